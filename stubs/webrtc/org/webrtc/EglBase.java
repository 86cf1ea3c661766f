// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

/** One shared "EGL context"; nothing is drawn. */
public interface EglBase {
    interface Context {}

    Context getEglBaseContext();

    static EglBase create() {
        Context context = new Context() {};
        return () -> context;
    }
}
