package androidx.camera.video;

import android.net.Uri;

/**
 * Test helper in CameraX's package: the finalize event the Recorder sends when a recording to a
 * file is saved (its factories are package-private). No camera records under Robolectric.
 */
public final class RecordEvents {

    public static VideoRecordEvent saved(FileOutputOptions options) {
        AudioStats audio = AudioStats.of(AudioStats.AUDIO_STATE_DISABLED, null, AudioStats.AUDIO_AMPLITUDE_NONE, 0);
        return VideoRecordEvent.finalize(options, RecordingStats.of(1_000_000_000L, options.getFile().length(), audio),
                OutputResults.of(Uri.fromFile(options.getFile())));
    }

    private RecordEvents() {
    }
}
