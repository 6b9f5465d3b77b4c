// Stand-in for CameraX's old video API (not served at any version that has it; see README): what a
// saved recording hands back.
package androidx.camera.view.video;

import android.net.Uri;

/** The saved video's location. */
public final class OutputFileResults {
    private final Uri mSavedUri;

    public OutputFileResults(Uri savedUri) {
        mSavedUri = savedUri;
    }

    public Uri getSavedUri() {
        return mSavedUri;
    }
}
