/*
 * Draws a record-button shape: a white disc as wide as the view, with a red rounded rectangle over
 * it. Two integer animators drive the rectangle's inset and corner radius together, so the red
 * shape morphs between a near-full circle and a small square with slightly rounded corners.
 * onSizeChanged derives every geometry field from the width and builds the animators and the set
 * once. startAnim then resets their end points and runs the set; each update writes a field and
 * invalidates, so onDraw repaints from mPadding and mInnerRadius. startAnim needs a prior size
 * pass, because the set is null until then.
 */
package cn.com.garrolix.corelib.video.widget;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.com.garrolix.corelib.R;

/**
 * description: 用于录制视频的动画view
 */

public class AnimSwitchCircleRectangleView extends View {


    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private float mOutCircleRadius;
    private float mInnerRadius;
    private float mOriginInnerRadius;
    private float mOriginPadding;
    private float mPadding;
    private ValueAnimator mCircleToRectAnimator;
    private AnimatorSet mAnimatorSet;
    private RectF mRect;
    private ValueAnimator mScaleAnimator;
    private long mDuration;

    public AnimSwitchCircleRectangleView(Context context) {
        this(context, null);
    }

    public AnimSwitchCircleRectangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimSwitchCircleRectangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(context, R.color.white));
        mRect = new RectF();

        mDuration = 300;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;
        // All geometry scales with half the width. With w = 200 the radius is 100, and the red
        // shape starts inset 10 with corner radius 90, which makes it a circle of radius 90 inside
        // the white one.
        mOutCircleRadius = w / 2f;
        mOriginInnerRadius = mOutCircleRadius * 0.9f;
        mInnerRadius = mOriginInnerRadius;
        mOriginPadding = mOutCircleRadius * 0.1f;
        mPadding = mOriginPadding;

        initScaleAnimator();
        initShapeAnimator();
        initAnimatorSet();
    }

    public void setAnimDuration(long duration) {
        this.mDuration = duration;
        if (mAnimatorSet != null) {
            mAnimatorSet.setDuration(duration);
        }
    }

    private void initAnimatorSet() {
        // Guarded so later size changes keep the first animators; startAnim refreshes their end
        // values from the current fields anyway.
        if (mAnimatorSet == null) {
            mAnimatorSet = new AnimatorSet();
            // The set's duration overrides the durations given to both child animators.
            mAnimatorSet.setDuration(mDuration);
            mAnimatorSet.play(mScaleAnimator).with(mCircleToRectAnimator);
        }
    }

    private void initScaleAnimator() {
        if (mScaleAnimator == null) {
            // The inset grows from 0.1r to r minus 0.3r, which is 0.7r. With r = 100 it goes from
            // 10 to 70, leaving a 60-pixel square. Values are cast to int, so fractional pixels
            // are dropped.
            mScaleAnimator = ValueAnimator.ofInt((int) mOriginPadding, (int) (mOutCircleRadius - mOriginInnerRadius / 3f));
            mScaleAnimator.setDuration(mDuration);
            mScaleAnimator.addUpdateListener(animator -> {
                Integer value = (Integer) animator.getAnimatedValue();
                mPadding = value;
                invalidate();
            });
        }
    }

    private void initShapeAnimator() {
        if (mCircleToRectAnimator == null) {
            // The corner radius shrinks from 0.9r to 0.09r, which is 90 to 9 when r = 100, turning
            // the circle into a rounded square.
            mCircleToRectAnimator = ValueAnimator.ofInt((int) mOriginInnerRadius, (int) (mOriginInnerRadius / 10));
            mCircleToRectAnimator.setDuration(mDuration);
            mCircleToRectAnimator.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                mInnerRadius = value;
                invalidate();
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mOutCircleRadius, mOutCircleRadius, mOutCircleRadius, mPaint);
        //画矩形
        mRect.left = mPadding;
        mRect.top = mPadding;
        // Right and bottom mirror the inset so the rectangle stays centred.
        mRect.right = getWidth() - mRect.left;
        mRect.bottom = getHeight() - mRect.top;
        mPaint.setColor(Color.RED);
        canvas.drawRoundRect(mRect, mInnerRadius, mInnerRadius, mPaint);
    }

    public void reset() {
        mInnerRadius = mOriginInnerRadius;
        mPadding = mOriginPadding;
        // postInvalidate lets reset be called off the UI thread. It jumps straight back without
        // animation and does not stop a running set.
        postInvalidate();
    }

    /**
     * 开始动画
     *
     * @param isBegin 是否开始，false为倒放动画
     */
    public void startAnim(boolean isBegin) {
        if (isBegin) {
            mScaleAnimator.setIntValues((int) mOriginPadding, (int) (mOutCircleRadius - mOriginInnerRadius / 3f));
            mCircleToRectAnimator.setIntValues((int) mOriginInnerRadius, (int) (mOriginInnerRadius / 10));
        } else {
            // The reverse starts from the current values, so reversing midway continues smoothly
            // from wherever the shape is instead of jumping to the square first.
            mScaleAnimator.setIntValues((int) mPadding, (int) mOriginPadding);
            mCircleToRectAnimator.setIntValues((int) mInnerRadius, (int) mOriginInnerRadius);
        }
        mAnimatorSet.start();
    }
}
