/*
 * Plays back a recorded video whose path arrives in the launching intent, lets the user toggle
 * play and pause, and ends by returning a result code that tells the caller whether to use or
 * retake the clip. initViews reads the path, sizes the SurfaceVideoView and registers this
 * activity as its prepared, info, error, completion and click listener. onPrepared starts the
 * first playback, and onInfo, onCompletion and the lifecycle methods keep the play/pause icon in
 * step with the player. mNeedResume carries "paused by onPause" over to onResume.
 */
package cn.com.garrolix.xrm.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.xrm.R;

import com.galdavo.smallvideorecord2.DeviceUtils;
import com.galdavo.smallvideorecord2.MediaRecorderBase;
import com.galdavo.smallvideorecord2.StringUtils;
import com.galdavo.smallvideorecord2.SurfaceVideoView;

/**
 * 视频预览播放界面
 */
public class PreviewVideoActivity extends BaseActivity implements SurfaceVideoView.OnPlayStateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener
        , MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

    private String mPath;
    private String videoScreenshot;

    private SurfaceVideoView mVideoView;
    private View mLoading;
    private TextView mTxtUseVideo;
    private TextView mTxtRetakeVideo;
    private ImageView mPlayPauseImage;

    /**
     * 是否需要恢复播放
     */
    private boolean mNeedResume;

    /**
     * 是否初次播放
     */
    private boolean firstPlay = true;

    /**
     * Result codes for setResult; both are sent back with the launching intent, so the caller gets
     * its own extras back.
     */
    private final int RETAKE_VIDEO = 2222;
    private final int USE_VIDEO = 3333;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_preview_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception thrown while building the content view goes to processException instead of
        // escaping onCreate.
        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
    }

    /**
     * 获取屏幕宽度
     */
    public int getScreenWidth(Activity activity) {
        // Reads the default display's metrics and returns its width in pixels.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only a video that onPause stopped, so a clip the user paused stays paused;
        // clearing the flag first stops a later resume from restarting it.
        if (mVideoView != null && mNeedResume) {
            mNeedResume = false;
            // If the player was released in the background, reOpen reloads the file before start.
            if (mVideoView.isRelease()) {
                mVideoView.reOpen();
            }
            mVideoView.start();
            mPlayPauseImage.setImageDrawable(getDrawable(R.drawable.pause_circle));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mNeedResume = true;
            mVideoView.pause();
            mPlayPauseImage.setImageDrawable(getDrawable(R.drawable.angle_right_circle));
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after release makes the null checks in onPause and onResume skip the
        // player.
        if (mVideoView != null) {
            mVideoView.release();
            mVideoView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        mPath = intent.getStringExtra("video_uri");
        videoScreenshot = intent.getStringExtra("video_screenshot");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With no path the activity finishes before any view lookup, leaving mVideoView null,
        // which is why the lifecycle methods check for null.
        if (StringUtils.isEmpty(mPath)) {
            finish();
            return;
        }

        mVideoView = findViewById(R.id.videoview);

        // Height is width divided by the height/width ratio, i.e. width × WIDTH/HEIGHT; the float
        // cast stops integer division from truncating the ratio. For instance, a 1080-pixel width
        // and a ratio of 0.75 give 1440.
        int height = (int) (getScreenWidth(this) /
                (MediaRecorderBase.SMALL_VIDEO_HEIGHT / (float) MediaRecorderBase.SMALL_VIDEO_WIDTH));
        mVideoView.getLayoutParams().height = height;
        mVideoView.requestLayout();

        mLoading = findViewById(R.id.loading);
        mTxtUseVideo = findViewById(R.id.txt_use_videos);
        mTxtRetakeVideo = findViewById(R.id.txt_retake_vedio);
        mPlayPauseImage = findViewById(R.id.play_pause_video);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnPlayStateListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnClickListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnCompletionListener(this);
        mTxtUseVideo.setOnClickListener(this);
        mTxtRetakeVideo.setOnClickListener(this);
        mPlayPauseImage.setOnClickListener(this);
        findViewById(R.id.root).setOnClickListener(this);
        // Starts preparing the file; playback begins in onPrepared.
        mVideoView.setVideoPath(mPath);
    }

    /**
     * 视频信息回调
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                //开始渲染的时候令背景为空
                if (DeviceUtils.hasJellyBean()) {
                    mVideoView.setBackground(null);
                } else {
                    mVideoView.setBackgroundDrawable(null);
                }
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: //开始缓冲
                // The isFinishing check keeps the player untouched while the activity is closing;
                // the icon follows the pause or start.
                if (!isFinishing()) {
                    mVideoView.pause();
                    mPlayPauseImage.setImageDrawable(getDrawable(R.drawable.angle_right_circle));
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: //结束缓冲
                if (!isFinishing()) {
                    mVideoView.start();
                    mPlayPauseImage.setImageDrawable(getDrawable(R.drawable.pause_circle));
                }
                break;
        }
        return false;
    }

    /**
     * 播放完成回调
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!isFinishing()) {
            // Reloads the file so the next play tap starts from the beginning; firstPlay is
            // already false, so onPrepared will not start it again, and the icon shows play.
            mVideoView.reOpen();
            mPlayPauseImage.setImageDrawable(getDrawable(R.drawable.angle_right_circle));
        }
    }

    @Override
    public void onStateChanged(boolean isPlaying) {

    }

    @Override
    public void onClick(View v) {
        // Each id matches at most one of the separate if blocks.
        int id = v.getId();
        if (id == R.id.play_pause_video) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                mPlayPauseImage.setImageDrawable(getDrawable(R.drawable.angle_right_circle));
            } else {
                mVideoView.start();
                mPlayPauseImage.setImageDrawable(getDrawable(R.drawable.pause_circle));
            }
        }
        if (id == R.id.txt_retake_vedio) {
            setResult(RETAKE_VIDEO, getIntent());
            finish();
        }
        if (id == R.id.txt_use_videos) {
            setResult(USE_VIDEO, getIntent());
            finish();
        }
    }

    /**
     * 按下返回键回调
     */
    @Override
    public void onBackPressed() {
        // Pressing back is reported as a retake.
        setResult(RETAKE_VIDEO, getIntent());
        finish();
    }

    /**
     * 播放错误回调
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        return false;
    }

    /**
     * 准备就绪回调
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs after every prepare, including those after reOpen. Volume follows the system level
        // each time, but only the first prepare starts playback.
        mVideoView.setVolume(SurfaceVideoView.getSystemVolume(this));
        if (firstPlay) {
            firstPlay = false;
            mVideoView.start();
            mPlayPauseImage.setImageDrawable(getDrawable(R.drawable.pause_circle));
        }
        mLoading.setVisibility(View.GONE);
    }
}
