// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {}
}
