/*
 * Drives the video recorder screen under Robolectric with no camera present. Each test opens the
 * activity with a 2-second limit. Tests that need a finished video swap the activity's private
 * camera controller for one that records nothing but captures the output options and event
 * listener into recordedTo and recorderListener, then feed it a saved event. Time passes only when
 * the main looper is idled, so each step idles it before checking views.
 */
package cn.com.garrolix.corelib.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.RecordEvents;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.RtCameraController;
import androidx.camera.view.video.AudioConfig;
import androidx.core.util.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import cn.com.garrolix.corelib.R;

@RunWith(RobolectricTestRunner.class)
public class RtVideoRecorderActivityTest {

    private ActivityController<RtVideoRecorderActivity> screen;
    private RtVideoRecorderActivity activity;
    private FileOutputOptions recordedTo;
    private Consumer<VideoRecordEvent> recorderListener;

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RtVideoRecorderActivity.class)
                .putExtra("max_second", 2);
        screen = Robolectric.buildActivity(RtVideoRecorderActivity.class, intent).setup();
        activity = screen.get();
    }

    private void recordUntilMaxSecond() {
        activity.findViewById(R.id.record_control_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling once after the click must already show the first second.
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.time_tv)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // At the limit the confirm bar replaces the bottom controls.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_confirm_Layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom).getVisibility());
    }

    private void recordAndSave() throws Exception {
        open();
        saveARecording();
    }

    /** No camera records here: CameraX's recorder is replaced by one that keeps the listener it is given. */
    private void saveARecording() throws Exception {
        // The field is replaced after setup but before the record click, so startRecording reaches
        // the override.
        Field field = RtVideoRecorderActivity.class.getDeclaredField("mRtCameraController");
        field.setAccessible(true);
        field.set(activity, new RtCameraController(activity) {
            @Override
            public Recording startRecording(FileOutputOptions options, AudioConfig audioConfig, Executor executor,
                                            Consumer<VideoRecordEvent> listener) {
                recordedTo = options;
                recorderListener = listener;
                return null;
            }
        });
        recordUntilMaxSecond();
        // The saved event carries the same options the activity passed, so it reports the file the
        // activity chose.
        recorderListener.accept(RecordEvents.saved(recordedTo));
        // One more second of looper time lets posted work hide the header.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.video_recorder_header).getVisibility());
    }

    @Test
    public void opensWithControlsAndStopsAtMaxSecondWithoutACamera() throws Exception {
        open();
        for (int id : new int[]{R.id.camera_preview, R.id.cancel_tv, R.id.torch_img, R.id.camera_switch_btn,
                R.id.record_control_view, R.id.bottom_zoom_ratio_tv}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_confirm_Layout).getVisibility());
        // CameraX starts with its Camera2 implementation and finds no camera here.
        Field field = RtVideoRecorderActivity.class.getDeclaredField("mRtCameraController");
        field.setAccessible(true);
        RtCameraController controller = (RtCameraController) field.get(activity);
        // Waits at most 5 s for CameraX to finish starting, so hasCamera answers from a completed
        // camera lookup.
        controller.getInitializationFuture().get(5, TimeUnit.SECONDS);
        assertFalse(controller.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA));
        activity.findViewById(R.id.record_control_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.time_tv)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Stopped at max second, the recorder reports from its own thread that it recorded nothing:
        // there is no video to confirm, and the screen returns to recording.
        for (int i = 0; i < 50 && !activity.findViewById(R.id.bottom).isShown(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.findViewById(R.id.bottom).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_confirm_Layout).getVisibility());
    }

    @Test
    public void confirmSendsTheSavedVideosId() throws Exception {
        recordAndSave();
        File file = recordedTo.getFile();
        // The video lands in a directory named attachment.
        assertEquals("attachment", file.getParentFile().getName());

        ((ViewGroup) activity.findViewById(R.id.bottom_confirm_Layout)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result's video_id is the file name without its .mp4 ending.
        assertEquals(file.getName(), shadowOf(activity).getResultIntent().getStringExtra("video_id") + ".mp4");
    }

    @Test
    public void aPauseWithoutARecordingKeepsTheNextRecording() throws Exception {
        open();
        // Pausing and resuming before any recording must not stop the next recording from being
        // saved.
        screen.pause().resume();
        saveARecording();
        assertTrue(recordedTo.getFile().exists());
    }

    @Test
    public void cancelDeletesTheSavedVideo() throws Exception {
        recordAndSave();
        // The fake controller writes nothing, so the file exists only because the activity created
        // it.
        assertTrue(recordedTo.getFile().exists());

        ((ViewGroup) activity.findViewById(R.id.bottom_confirm_Layout)).getChildAt(0).performClick();
        // Cancelling deletes the file and leaves the screen open and ready to record again.
        assertFalse(recordedTo.getFile().exists());
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_confirm_Layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_recorder_header).getVisibility());
    }
}
