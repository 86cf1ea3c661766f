// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/** Captures the screen the user allowed (the consent's result); like the camera capturer here, it produces no frames. */
public class ScreenCapturerAndroid {
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {}

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext, CapturerObserver capturerObserver) {}

    public void startCapture(int width, int height, int framerate) {}

    public void stopCapture() {}

    public void dispose() {}
}
