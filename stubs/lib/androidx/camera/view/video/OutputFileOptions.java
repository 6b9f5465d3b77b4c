// Stand-in for CameraX's old video API (not served at any version that has it; see README): where a
// recording is written. RtCameraController turns it into CameraX 1.5.3's FileOutputOptions.
package androidx.camera.view.video;

import java.io.File;

/** The file a video recording is saved to. */
public final class OutputFileOptions {
    private final File mFile;

    private OutputFileOptions(File file) {
        mFile = file;
    }

    public static Builder builder(File file) {
        return new Builder(file);
    }

    public File getFile() {
        return mFile;
    }

    public static final class Builder {
        private final File mFile;

        Builder(File file) {
            mFile = file;
        }

        public OutputFileOptions build() {
            return new OutputFileOptions(mFile);
        }
    }
}
