// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1.0;

    AudioTrack() {
        super("audio");
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
