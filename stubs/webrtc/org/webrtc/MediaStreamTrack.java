// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

import java.util.UUID;

/** A track that carries no media; it only keeps its id and enabled flag. */
public class MediaStreamTrack {
    final String kind;
    /** The id the factory was given; a remote track gets a random one. */
    String id = UUID.randomUUID().toString();
    private boolean enabled = true;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {}
}
