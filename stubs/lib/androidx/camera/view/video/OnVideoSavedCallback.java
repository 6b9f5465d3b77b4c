// Stand-in for CameraX's old video API (not served at any version that has it; see README): how a
// recording reports its end. RtCameraController calls it from CameraX 1.5.3's finalize event.
package androidx.camera.view.video;

/** Told once per recording, on the executor given with it, whether the video was saved. */
public interface OnVideoSavedCallback {

    void onVideoSaved(OutputFileResults outputFileResults);

    /** videoCaptureError: the error code of CameraX 1.5.3's VideoRecordEvent.Finalize. */
    void onError(int videoCaptureError, String message, Throwable cause);
}
