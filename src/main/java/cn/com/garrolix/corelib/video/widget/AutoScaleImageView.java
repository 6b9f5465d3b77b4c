/*
 * Focus marker for tap-to-focus: startAnim centres the view on a given point, plays the focus_anim
 * scale animation once, and hides the view when it ends.
 */
package cn.com.garrolix.corelib.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import cn.com.garrolix.corelib.R;

/**
 * description: 点击聚焦的ImageView
 */

public class AutoScaleImageView extends AppCompatImageView {

    private ScaleAnimation focusAnim;

    public AutoScaleImageView(Context context) {
        this(context, null);
    }

    public AutoScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    public void startAnim(int x, int y) {
        // isShown stays true while the marker is still visible from a previous tap, so taps during
        // a running animation are ignored.
        if (isShown()) {
            return;
        }

        if (focusAnim == null) {
            // Loaded once and reused. The listener sets GONE at the end, which lets the next
            // startAnim pass the isShown check.
            focusAnim = (ScaleAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.focus_anim);
            focusAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // INVISIBLE, unlike GONE, lets layout give the view a size while it stays hidden. The
        // posted task runs later, after that layout pass has had a chance to run.
        setVisibility(INVISIBLE);
        post(() -> {
            // Places the view so its centre is on (x, y). With an 80-pixel view and a tap at (300,
            // 500), the bounds are 260, 460, 340, 540.
            layout(x - getWidth() / 2, y - getHeight() / 2, x + getWidth() / 2, y + getHeight() / 2);
            startAnimation(focusAnim);
            setVisibility(VISIBLE);
        });
    }
}
