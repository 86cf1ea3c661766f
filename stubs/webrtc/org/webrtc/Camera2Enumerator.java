// Stand-in for org.webrtc (the real library's native part cannot load on a desktop JVM); no media.
package org.webrtc;

/** Lists one fake front camera, "0"; its capturer produces no frames. */
public class Camera2Enumerator {
    private static final String FRONT = "0";

    public Camera2Enumerator(android.content.Context context) {}

    public String[] getDeviceNames() {
        return new String[] {FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}
            @Override public void startCapture(int width, int height, int framerate) {}
            @Override public void stopCapture() {}
            @Override public void dispose() {}

            // With a single camera there is nothing to switch to, as with the real capturer.
            @Override public void switchCamera(CameraSwitchHandler handler) {
                if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
            }
        };
    }
}
