/*
 * A SurfaceView that owns at most one MediaPlayer at a time and plays the file or URL in mPath on
 * its surface. setVideoPath and reOpen both go through openVideo, which releases any current
 * player, builds a new one, wires its callbacks and starts asynchronous preparation. The prepared
 * callback is what makes the player usable: it sets mPrepared, applies any stored volume and, if
 * start() was requested meanwhile, begins playback. mPrepared, mStartWhenPrepared and mVolume are
 * shared between the public methods and the player callbacks. The surface callbacks attach the
 * display when the surface appears and release the player when it goes.
 */
package com.galdavo.smallvideorecord2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 视频播放控件: a SurfaceView showing a MediaPlayer that plays one file or URL.
 * The player prepares as soon as a path is set and draws once the surface exists; it is released
 * with the surface (e.g. in the background), so callers reopen it (isRelease, reOpen).
 */
public class SurfaceVideoView extends SurfaceView implements SurfaceHolder.Callback {

    /** Told each time playback starts or stops. */
    public interface OnPlayStateListener {
        void onStateChanged(boolean isPlaying);
    }

    /**
     * The current player, or null before the first open and after release(); openVideo replaces it
     * with a new instance each time.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Set only while the surface exists; openVideo attaches it if it is already there, otherwise
     * surfaceCreated attaches it later.
     */
    private SurfaceHolder mSurfaceHolder;
    private String mPath;
    /**
     * True from the prepared callback until release or an error; start and isPlaying check it so
     * no playback call reaches a player that has not finished preparing.
     */
    private boolean mPrepared;
    /** start() came before preparation ended: playback begins when it does. */
    private boolean mStartWhenPrepared;
    /**
     * -1 means no volume was ever set; any value of 0 or more is applied to each new player once
     * it is prepared, so setVolume(0) before setVideoPath still mutes the video.
     */
    private float mVolume = -1;

    private OnPlayStateListener mOnPlayStateListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    public SurfaceVideoView(Context context) {
        this(context, null);
    }

    public SurfaceVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfaceVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registers this view for its own surface lifecycle, which drives display attachment and
        // release.
        getHolder().addCallback(this);
    }

    public void setVideoPath(String path) {
        mPath = path;
        // Preparation starts right away, even if the surface does not exist yet.
        openVideo();
    }

    /** Opens the same path again from its start, paused. */
    public void reOpen() {
        openVideo();
    }

    private void openVideo() {
        // release() also clears mStartWhenPrepared, so a start() made before opening is forgotten
        // and the new player waits paused.
        release();
        // With no path there is no player afterwards, and isRelease() returns true.
        if (mPath == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        // Assigned before the callbacks are wired so the prepared callback can compare its player
        // against the current one.
        mMediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mVolume >= 0) {
                mp.setVolume(mVolume, mVolume);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // Starts only if start() was called during preparation and this player is still the
            // current one; start() repeats the mPrepared and isPlaying checks.
            if (mStartWhenPrepared && mMediaPlayer == mp && !mp.isPlaying()) {
                start();
            }
        });
        player.setOnCompletionListener(mp -> {
            // mPrepared stays true after completion, so a later start() is passed straight to the
            // player.
            notifyPlayState(false);
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Clearing mPrepared makes start and isPlaying ignore this player until it is
            // reopened. Returning false from onError makes MediaPlayer call the completion
            // listener as well.
            mPrepared = false;
            notifyPlayState(false);
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        });
        player.setOnInfoListener((mp, what, extra) ->
                mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra));
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setScreenOnWhilePlaying(true);
        // If the surface is not created yet, surfaceCreated attaches it when it appears.
        if (mSurfaceHolder != null) {
            player.setDisplay(mSurfaceHolder);
        }
        try {
            player.setDataSource(mPath);
            // Returns at once; readiness arrives through the prepared listener above.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    public void start() {
        // Set even when the player is not ready, so the prepared callback can start playback
        // later.
        mStartWhenPrepared = true;
        // Skipped while already playing, so listeners are not told twice.
        if (mMediaPlayer != null && mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            notifyPlayState(true);
        }
    }

    public void pause() {
        // Cancels a start still waiting on preparation.
        mStartWhenPrepared = false;
        if (isPlaying()) {
            mMediaPlayer.pause();
            notifyPlayState(false);
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    /** No player: never opened, or released. */
    public boolean isRelease() {
        return mMediaPlayer == null;
    }

    public void release() {
        mStartWhenPrepared = false;
        if (mMediaPlayer != null) {
            // Read first because isPlaying() turns false once the player is nulled.
            boolean wasPlaying = isPlaying();
            mMediaPlayer.release();
            mMediaPlayer = null;
            // The next player must wait for its own prepared callback.
            mPrepared = false;
            if (wasPlaying) {
                notifyPlayState(false);
            }
        }
    }

    /** Volume of both channels, 0 to 1; kept for players opened later. */
    public void setVolume(float volume) {
        // Kept even without a player so the next openVideo applies it when prepared.
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /** The media stream's volume as a fraction of its maximum, 0 to 1. */
    public static float getSystemVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A maximum of zero or less returns 0 instead of dividing; for example, level 5 of a
        // maximum 15 gives about 0.333.
        return max <= 0 ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max;
    }

    private void notifyPlayState(boolean isPlaying) {
        if (mOnPlayStateListener != null) {
            mOnPlayStateListener.onStateChanged(isPlaying);
        }
    }

    public void setOnPlayStateListener(OnPlayStateListener listener) {
        mOnPlayStateListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so players opened later can be attached in openVideo.
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        // Releasing with the surface means that, when the surface comes back, the caller must
        // reOpen, which starts again paused at the beginning.
        release();
    }
}
