/*
 * Records one video of bounded length through a CameraX controller, then plays it back looped so
 * the user can confirm or cancel it. onCreate reads the "max_second" limit and builds the views,
 * the controller and a countdown timer. The record button either starts recordVideo and the timer,
 * or cancels the timer and stops recording; the timer's onFinish stops recording at the limit. The
 * controller's save callback hands the file to onFileSaved, which starts playback on the
 * TextureView. Confirm returns the recording's UUID, and cancel deletes the file and restores the
 * live preview; isOnPause, second and mOutputFilePath are shared between these paths.
 */
package cn.com.garrolix.corelib.video;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ZoomState;
import androidx.camera.view.CameraController;
import androidx.camera.view.PreviewView;
import androidx.camera.view.RtCameraController;
import androidx.camera.view.video.OnVideoSavedCallback;
import androidx.camera.view.video.OutputFileOptions;
import androidx.camera.view.video.OutputFileResults;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;

import cn.com.garrolix.corelib.R;
import com.blankj.utilcode.util.ScreenUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.video.widget.AnimSwitchCircleRectangleView;
import cn.com.garrolix.corelib.video.widget.AutoScaleImageView;
import cn.com.garrolix.corelib.video.widget.BottomConfirmLayout;
import cn.com.garrolix.corelib.video.widget.TypeListener;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtVideoRecorderActivity extends FragmentActivity{
    //默认最大录制秒数
    private static final int DEFAULT_MAX_SECOND = 15;
    //时间间隔
    private static final int TIME_INTERVAL = 1000;
    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private String TAG = getClass().getSimpleName();
    private ViewGroup mHeader;
    private PreviewView mPreviewView;
    private TextureView mTextureView;
    private AutoScaleImageView mFocusImg;
    private ViewGroup mBottom;
    private ImageButton mCameraSwitchBtn;
    private TextView mTimeTv;
    private TextView mZoomRatioTv;
    private TextView mBottomZoomRatioTv;
    private BottomConfirmLayout mBottomConfirmLayout;
    private AnimSwitchCircleRectangleView mOnOffView;


    private CountDownTimer mCountDownTimer;
    private RtCameraController mRtCameraController;

    /**
     * Filled in only once controller initialisation completes; until then it keeps the int
     * default. It drives camera switching, playback mirroring and photo metadata.
     */
    private int mLensFacing;
    private boolean isTorchOpened;
    /**
     * Seconds counted by timer ticks for the elapsed-time label; stopRecord sets it back to zero.
     */
    private int second;
    private int mMaxSecond = DEFAULT_MAX_SECOND;
    private MediaPlayer mMediaPlayer;
    private String mOutputFilePath;
    private String mCurrentVideoId;

    /**
     * Set by onPause so the save caused by stopping there is discarded; cleared by the next
     * recordVideo or after that discard.
     */
    private boolean isOnPause = false;
    /**
     * True only after takePicture runs and until the next recordVideo; while true, onFileSaved
     * shows no playback.
     */
    private boolean isTakingPicture;
    /**
     * Runs photo-capture callbacks; shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        if (getIntent() != null) {
            // A missing extra, zero or a negative value falls back to 15, so "max_second" = 0
            // still gives a 15 second limit.
            mMaxSecond = getIntent().getIntExtra("max_second", DEFAULT_MAX_SECOND);
            if (mMaxSecond <= 0) {
                mMaxSecond = DEFAULT_MAX_SECOND;
            }
        }
        mExecutorService = Executors.newSingleThreadExecutor();
        initViews();
        // CameraX answers hasCamera only once the controller's initialisation has finished.
        mRtCameraController.getInitializationFuture().addListener(() -> mLensFacing = getLensFacing(), this::runOnUiThread);
        // Must follow the extra read above, because the timer's duration is fixed from mMaxSecond
        // when it is built.
        initCountDownTimer();
    }

    protected void initViews() {
        mHeader = findViewById(R.id.video_recorder_header);
        mBottom = findViewById(R.id.bottom);
        // Get the view of PreviewView from the layout
        mPreviewView = findViewById(R.id.camera_preview);
        mRtCameraController = new RtCameraController(RtVideoRecorderActivity.this);

        // Binding to this activity's lifecycle lets the controller open and close the camera with
        // the activity.
        mRtCameraController.bindToLifecycle(RtVideoRecorderActivity.this);
        mRtCameraController.setOnPinchToZoomListener(data -> changeZoomRatio(data));
        // mFocusImg is assigned further down, but the lambda reads the field only when a tap
        // arrives, after initViews has finished.
        mRtCameraController.setOnTapToFocusListener((x, y) -> mFocusImg.startAnim((int) x, (int) y));
        mRtCameraController.setEnabledUseCases(CameraController.VIDEO_CAPTURE);
        mPreviewView.setController(mRtCameraController);

        mTextureView = findViewById(R.id.video_textureView);
        // Covers the case where a video is saved before the surface exists: playback starts here
        // once it becomes available.
        mTextureView.setSurfaceTextureListener(surfaceTextureListener);
        mFocusImg = findViewById(R.id.focus_img);
        mCameraSwitchBtn = findViewById(R.id.camera_switch_btn);

        mTimeTv = findViewById(R.id.time_tv);
        mZoomRatioTv = findViewById(R.id.zoom_ratio_tv);
        mBottomZoomRatioTv = findViewById(R.id.bottom_zoom_ratio_tv);
        // Starting label before any pinch; changeZoomRatio overwrites it.
        mBottomZoomRatioTv.setText("1X");

        mBottomConfirmLayout = findViewById(R.id.bottom_confirm_Layout);
        mBottomConfirmLayout.setTypeListener(new TypeListener() {
            @Override
            public void cancel() {
                onCancelMedia();
                // onCancelMedia runs first so playback is stopped and the UI reset before the last
                // saved file is deleted.
                FileUtils.delete(mOutputFilePath);
            }

            @Override
            public void confirm() {
                //finish当前页面并返回数据
                Intent intent = new Intent();
                // The id is the UUID from recordVideo, which is also the file's base name in the
                // attachment directory.
                intent.putExtra("video_id", mCurrentVideoId);
                setResult(RESULT_OK, intent);
                RtVideoRecorderActivity.this.finish();
            }
        });
        updateCameraUi();
        mOnOffView = findViewById(R.id.record_control_view);
        mOnOffView.setOnClickListener(view -> {
            // The animation gets the state the button is about to enter, so true when a recording
            // is starting.
            mOnOffView.startAnim(!mRtCameraController.isRecording());
            if (!mRtCameraController.isRecording()) {
                recordVideo();
                mCountDownTimer.start();
            } else {
                mCountDownTimer.cancel();
                // The confirm layout appears before the save arrives; playback begins only when
                // onVideoSaved reports the file.
                mBottom.setVisibility(View.GONE);
                mBottomConfirmLayout.setVisibility(View.VISIBLE);
                mBottomConfirmLayout.startTypeBtnAnimator();
                this.stopRecord();
            }
        });
        mCameraSwitchBtn.setOnClickListener(view -> {
            if (this.mRtCameraController.isRecording()) {
                ToastUtils.shortToast(this, "录制视频中不可切换摄像头");
                return;
            }
            // Any value other than FRONT, including UNKNOWN, switches to FRONT.
            if (mLensFacing == CameraSelector.LENS_FACING_FRONT) {
                mLensFacing = CameraSelector.LENS_FACING_BACK;
            } else {
                mLensFacing = CameraSelector.LENS_FACING_FRONT;
            }
            mRtCameraController.setCameraSelector(new CameraSelector.Builder().requireLensFacing(mLensFacing).build());
        });
        findViewById(R.id.torch_img).setOnClickListener(view -> {
            try {
                // The flag flips before the null check, so it toggles even when the controller is
                // absent.
                isTorchOpened = !isTorchOpened;
                if (mRtCameraController != null) {
                    mRtCameraController.enableTorch(isTorchOpened);
                    Log.i("RtMediaRecorderActivity", "-initViews-->torch state: " + mRtCameraController.getTorchState());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        findViewById(R.id.cancel_tv).setOnClickListener(view -> {
            onCancelMedia();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        Log.w("RtMediaRecorderActivity", "----onBackPressed------>");
        mCountDownTimer.cancel();
        onCancelMedia();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Set before onCancelMedia stops recording, so onVideoSaved deletes the save that this
        // stop produces.
        isOnPause = true;
        mCountDownTimer.cancel();
        onCancelMedia();
        super.onPause();
    }

    private void initCountDownTimer() {
        // Total duration in milliseconds with one tick per second, for example 15 × 1000 = 15000
        // ms.
        mCountDownTimer = new CountDownTimer(mMaxSecond * 1000, TIME_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                StringBuilder time = new StringBuilder();
                second++;
                // The guard stops the label from passing the limit if extra ticks arrive.
                if (second <= mMaxSecond) {
                    // Formats as mm:ss with zero padding: second = 75 gives minute 1, sec 15, so
                    // "01:15", and second = 9 gives "00:09".
                    int minute = second / 60;
                    int sec = second % 60;
                    if (minute < 10) {
                        time.append("0" + minute);
                    } else {
                        time.append(minute);
                    }
                    time.append(":");
                    if (sec < 10) {
                        time.append("0" + sec);
                    } else {
                        time.append(sec);
                    }
                    mTimeTv.setText(time.toString());
                }
            }

            @Override
            public void onFinish() {
                Log.w("RtMediaRecorderActivity", "CountDownTimer--->onFinish--->");
                // The controller is still recording here, so the button animates back to its idle
                // shape.
                mOnOffView.startAnim(!mRtCameraController.isRecording());
                mBottom.setVisibility(View.GONE);
                mBottomConfirmLayout.setVisibility(View.VISIBLE);
                mBottomConfirmLayout.startTypeBtnAnimator();
                RtVideoRecorderActivity.this.stopRecord();
            }
        };
    }

    public void onCancelMedia() {
        // Playback is stopped before resetState so the TextureView is hidden when the preview is
        // shown again.
        stopVideoPlay();
        resetState();
    }

    private void resetState() {
        try {
            // Any exception from stopping is only logged, so the view reset below always runs.
            stopRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHeader.setVisibility(View.VISIBLE);
        mBottom.setVisibility(View.VISIBLE);
        mTimeTv.setText("00:00");
        mOnOffView.reset();
        mPreviewView.setVisibility(View.VISIBLE);
        mBottomConfirmLayout.setVisibility(View.GONE);
    }

    private void changeZoomRatio(LiveData<ZoomState> data) {
        StringBuilder sb = new StringBuilder();
        // Keeps one decimal, so a ratio of 2.345 is shown as "2.3X".
        String zoomRatio = String.format("%.1f", data.getValue().getZoomRatio());
        if (!TextUtils.isEmpty(zoomRatio)){
            mZoomRatioTv.setText(sb.append(zoomRatio).append("X").toString());
            mZoomRatioTv.setVisibility(View.VISIBLE);
            // The bottom label copies the text just set on the top label.
            mBottomZoomRatioTv.setText(mZoomRatioTv.getText());
        }
    }

    public void recordVideo() {
        isTakingPicture = false;
        isOnPause = false;
        // A fresh id for each recording; it names the .mp4 file and is returned on confirm.
        mCurrentVideoId = UUID.randomUUID().toString();
        // The "attachment" folder sits in the app's external files directory and is created if it
        // is missing.
        String dirPath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "attachment";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = cn.com.garrolix.corelib.utils.FileUtils.createFile(dirPath, mCurrentVideoId + ".mp4");
        OutputFileOptions options = OutputFileOptions.builder(file).build();
        mRtCameraController.setEnabledUseCases(CameraController.VIDEO_CAPTURE);
        // Each recording gets its own single-thread executor, so this callback never runs on the
        // UI thread. It is shut down once the recording has reported its end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        mRtCameraController.startRecording(options, executor, new OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(OutputFileResults outputFileResults) {
                // Each callback shuts its executor down, so every recording's thread ends after
                // its single result.
                executor.shutdown();
                // onPause sets isOnPause and stops recording, so the save that stop produces is
                // deleted and not reported. The flag is cleared here and when the next recording
                // starts, so the next recording is kept.
                if (RtVideoRecorderActivity.this.isFinishing() || isOnPause) {
                    FileUtils.delete(file);
                    isOnPause = false;
                    return;
                }
                // Kept for later deletion on cancel and for playback, including a restart from the
                // surface listener.
                mOutputFilePath = file.getAbsolutePath();
                RtVideoRecorderActivity.this.onFileSaved(Uri.fromFile(file));
            }

            @Override
            public void onError(int videoCaptureError, String message, Throwable cause) {
                executor.shutdown();
                Log.i(TAG, message);
                // No video was saved, so there is nothing to confirm: the screen returns to recording.
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        mCountDownTimer.cancel();
                        onCancelMedia();
                    }
                });
            }
        });
    }


    private void stopRecord() {
        // Cleared here so the next recording's label counts from zero.
        second = 0;
        mRtCameraController.stopRecording();
    }

    /**
     * Runs on the callback executor thread: the broadcast and media scan happen there, and view
     * work is posted to the UI thread below.
     */
    private void onFileSaved(Uri savedUri) {
        // Implicit broadcasts are ignored on API level 24+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Update the gallery saved image
            Intent mediaScanIntent = new Intent("android.hardware.action.NEW_PICTURE", savedUri);
            sendBroadcast(mediaScanIntent);
        }

        // Derived from the file extension, so a ".mp4" path maps to its video MIME type.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(savedUri.getPath()));

        // If the folder selected is an external media directory, this is
        // unnecessary but otherwise other apps will not be able to access our
        // images unless we scan them using [MediaScannerConnection]
        MediaScannerConnection.scanFile(
                getApplicationContext(),
                new String[]{new File(savedUri.getPath()).getAbsolutePath()},
                new String[]{mimeType},
                (path, uri) -> {
                    Log.d(TAG, "Image capture scanned into media store: $uri" + uri);
                }
        );

        runOnUiThread(() -> {
            mTimeTv.setText("00:00");
            mHeader.setVisibility(View.GONE);
            // A saved video plays back looped on the TextureView until it is confirmed or dropped.
            if (!isTakingPicture) {
                // Playback is mirrored for the front camera before the view is shown.
                transformsTextureView(mTextureView);
                mTextureView.setVisibility(View.VISIBLE);
                // If the surface is not ready yet, surfaceTextureListener starts playback when it
                // becomes available.
                if (mTextureView.isAvailable()) {
                    startVideoPlay(mOutputFilePath);
                }
            }
        });
    }

    private void startVideoPlay(String path) {
        try {
            // A single player is reused: reset clears the previous source before the new one is
            // set.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }
            // Content URIs need the context-based data source; plain file paths use the string
            // overload.
            if (cn.com.garrolix.corelib.utils.FileUtils.isContent(path)) {
                mMediaPlayer.setDataSource(this, Uri.parse(path));
            } else {
                mMediaPlayer.setDataSource(path);
            }
            mMediaPlayer.setSurface(new Surface(mTextureView.getSurfaceTexture()));
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Resizes the view once the video's real dimensions are known.
            mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                updateVideoViewSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            });

            mMediaPlayer.setOnPreparedListener(mp -> {
                // Playback starts only after asynchronous preparation completes, then loops until
                // stopVideoPlay.
                mMediaPlayer.start();
            });
            mMediaPlayer.setLooping(true);

            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopVideoPlay() {
        // The player is released only while it is playing; the view is hidden in every case.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mTextureView.setVisibility(View.GONE);
    }

    private void updateVideoViewSize(float videoWidth, float videoHeight) {
        // Only landscape video is resized: height = videoHeight / videoWidth × view width, so
        // 1920×1080 in a 1080-pixel-wide view gives 607 pixels, centred.
        if (videoWidth > videoHeight) {
            int height = (int) (videoHeight / videoWidth * mTextureView.getWidth());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mTextureView.setLayoutParams(params);
        }
    }

    private void updateCameraUi() {
        ViewGroup parent = (ViewGroup) mPreviewView.getParent();
        // Re-adding at index 0 draws the preview beneath every sibling view.
        parent.removeView(mPreviewView);
        //should add this view to bottom to keep mCameraSwitchBtn on top
        parent.addView(mPreviewView, 0);
    }

    private int getLensFacing() {
        // The back camera is preferred, then the front; UNKNOWN is returned only when neither is
        // found.
        if (hasBackCamera()) {
            return CameraSelector.LENS_FACING_BACK;
        } else if (hasFrontCamera()) {
            return CameraSelector.LENS_FACING_FRONT;
        }
        return CameraSelector.LENS_FACING_UNKNOWN;
    }

    private boolean hasBackCamera() {
        try {
            // Any throwable, such as a query made before initialisation completes, is treated as
            // no camera.
            return mRtCameraController.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean hasFrontCamera() {
        try {
            return mRtCameraController.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private void transformsTextureView(TextureView textureView) {
        Matrix matrix = new Matrix();
        int height = ScreenUtils.getScreenHeight();
        int width = ScreenUtils.getScreenWidth();
        // Scaling about the screen centre mirrors the view horizontally for the front camera; the
        // back camera gets a unit scale that clears any earlier mirror.
        if (mLensFacing == CameraSelector.LENS_FACING_FRONT) {
            //反向
            matrix.postScale(-1f, 1, width * 1f / 2, height * 1f / 2);
        } else {
            matrix.postScale(1f, 1, width * 1f / 2, height * 1f / 2);
        }
        textureView.setTransform(matrix);
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Also reached when the view is first laid out, which can happen before any video path
            // exists.
            startVideoPlay(mOutputFilePath);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the photo executor; recording executors shut themselves down in their callbacks.
        mExecutorService.shutdown();
        super.onDestroy();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        // Releases the player if it is still playing and hides the playback view.
        stopVideoPlay();
    }

    public void takePicture() {
        // Set first so onFileSaved shows no video playback for the photo.
        isTakingPicture = true;
        // Named by the current time in milliseconds inside the app's external pictures directory.
        File photoFile = new File(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                System.currentTimeMillis() + ".jpeg"
        );
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Mirror image when using the front camera
        metadata.setReversedHorizontal(mLensFacing == CameraSelector.LENS_FACING_FRONT);
        ImageCapture.OutputFileOptions outputOptions =
                new ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build();
        mRtCameraController.takePicture(outputOptions, mExecutorService, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                Uri savedUri = outputFileResults.getSavedUri();
                // Falls back to a file URI when the result carries no URI.
                if (savedUri == null) {
                    savedUri = Uri.fromFile(photoFile);
                }
                mOutputFilePath = photoFile.getAbsolutePath();
                RtVideoRecorderActivity.this.onFileSaved(savedUri);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                // A failed photo is only logged; the UI stays as it is.
                Log.e(TAG, "Photo capture failed: " + exception.getMessage(), exception);
            }
        });
    }
}
