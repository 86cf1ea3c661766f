// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Keeps its sinks; no frame is ever delivered to them. */
public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack() {
        super("video");
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
    }
}
