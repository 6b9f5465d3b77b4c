/*
 * TextView that hides itself. Becoming visible starts a countdown, 2000 ms by default, whose
 * finish sets the view GONE; hiding it cancels and drops the timer.
 */
package cn.com.garrolix.corelib.video.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * description: 自动消失的TextView
 */

public class AutoDismissTextView extends AppCompatTextView {

    private long millisInFuture;
    private long countDownInterval;
    private CountDownTimer countDownTimer;


    public AutoDismissTextView(Context context) {
        this(context, null);
    }

    public AutoDismissTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoDismissTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        millisInFuture = 2000;
        countDownInterval = 1000;
    }

    /**
     * Takes effect only once the current timer is dropped, because an existing timer is reused.
     * Hide the view first for a new value to apply.
     */
    public void setMillisInFuture(long millisInFuture) {
        this.millisInFuture = millisInFuture;
    }

    /**
     * The interval only sets how often onTick runs, and onTick does nothing, so it never changes
     * when the view hides.
     */
    public void setCountDownInterval(long countDownInterval) {
        this.countDownInterval = countDownInterval;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == GONE || visibility == INVISIBLE) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // The timer is discarded here so the next show builds one with the current settings.
            countDownTimer = null;
        } else {
            if (countDownTimer == null) {
                countDownTimer = createTimer(millisInFuture, countDownInterval);
            }
            // Cancelling before start makes each repeated VISIBLE call restart the full countdown
            // rather than leave the old one running.
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

    private CountDownTimer createTimer(long millisInFuture, long countDownInterval) {
        return new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Going through setVisibility also clears the timer via the hide branch.
                setVisibility(GONE);
            }
        };
    }
}
