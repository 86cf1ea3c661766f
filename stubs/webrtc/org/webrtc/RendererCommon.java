// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {}

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
