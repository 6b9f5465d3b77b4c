/*
 * Drives PreviewVideoActivity under Robolectric with a small cache file that ShadowMediaPlayer
 * reports as a 3000 ms clip. Each test builds the activity with the path in the "video_uri" extra
 * and runs the main looper for 200 ms. It then checks playback on the SurfaceVideoView and the
 * result the activity finishes with. The use button returns code 3333 with the path, and back
 * returns 2222. A missing extra, or a data source the player throws on, makes the activity finish
 * at once.
 */
package cn.com.garrolix.xrm.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galdavo.smallvideorecord2.SurfaceVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import cn.com.garrolix.xrm.R;

@RunWith(RobolectricTestRunner.class)
public class PreviewVideoActivityTest {

    /** A 3 s video file; Robolectric's media player is told its length. */
    private String videoFile() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These bytes are never decoded, because the shadow player takes the clip's length
            // from the MediaInfo registered below and not from the file.
            out.write(new byte[1024]);
        }
        // Registers a 3000 ms duration and a 100 ms preparation delay, keyed by the same absolute
        // path that the activity later hands to the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 100));
        return file.getAbsolutePath();
    }

    private PreviewVideoActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewVideoActivity.class);
        if (path != null) {
            intent.putExtra("video_uri", path);
        }
        PreviewVideoActivity activity = Robolectric.buildActivity(PreviewVideoActivity.class, intent).setup().get();
        // Running 200 ms lets the 100 ms preparation delay pass, so the player is prepared and
        // started before a test inspects it. This is still far short of the 3000 ms end of the
        // clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    @Test
    public void playsPausesAndUseReturns3333() throws IOException {
        String path = videoFile();
        PreviewVideoActivity activity = open(path);
        SurfaceVideoView video = activity.findViewById(R.id.videoview);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        // One button toggles playback: the first click pauses the video and the second resumes it.
        activity.findViewById(R.id.play_pause_video).performClick();
        assertFalse(video.isPlaying());
        activity.findViewById(R.id.play_pause_video).performClick();
        assertTrue(video.isPlaying());

        activity.findViewById(R.id.txt_use_videos).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(3333, shadowOf(activity).getResultCode());
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("video_uri"));
    }

    @Test
    public void endsPausedAndPlaysAgainThenBackReturns2222() throws IOException {
        PreviewVideoActivity activity = open(videoFile());
        SurfaceVideoView video = activity.findViewById(R.id.videoview);
        // Four more seconds on top of the 200 ms already run in open goes past the 3000 ms end, so
        // completion has fired. Playback has stopped, but the activity stays open until back is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(video.isPlaying());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.play_pause_video).performClick();
        assertTrue(video.isPlaying());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(2222, shadowOf(activity).getResultCode());
    }

    @Test
    public void noVideoUriOrAnUnreadableVideoFinishes() throws IOException {
        // Without the extra, the activity finishes during setup, before any player is involved.
        assertTrue(open(null).isFinishing());

        String path = videoFile();
        // Registered after videoFile has added the normal media info, this makes the shadow player
        // throw when the activity sets this path as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        assertTrue(open(path).isFinishing());
    }
}
