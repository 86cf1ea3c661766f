// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

/** Sends its m-line's local track; a changed track is sent without a new negotiation. */
public class RtpSender {
    private final PeerConnection connection;
    private final PeerConnection.Section section;

    RtpSender(PeerConnection connection, PeerConnection.Section section) {
        this.connection = connection;
        this.section = section;
    }

    public MediaStreamTrack track() {
        synchronized (connection) {
            return section.local;
        }
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        synchronized (connection) {
            section.local = track;
            return true;
        }
    }
}
