// Stand-in for CameraX's old video API (not served at any version that has it; see README): what a
// saved recording hands back.
package androidx.camera.view.video;

/** Handed to OnVideoSavedCallback.onVideoSaved; the caller keeps its own file. */
public final class OutputFileResults {
}
