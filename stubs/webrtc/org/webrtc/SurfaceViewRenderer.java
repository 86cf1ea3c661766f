// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

import android.view.View;

/** A plain, empty view; it draws nothing. */
public class SurfaceViewRenderer extends View implements VideoSink {
    public SurfaceViewRenderer(android.content.Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

    public void setMirror(boolean mirror) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void release() {}
}
