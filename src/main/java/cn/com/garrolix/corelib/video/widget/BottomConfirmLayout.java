/*
 * Bar with a cancel and a confirm button for a taken photo, each forwarding its click to a
 * TypeListener. Its size is fixed at construction from the screen width and orientation, then
 * forced in onMeasure. startTypeBtnAnimator shows the buttons sliding out from the middle, and
 * resetCaptureLayout hides them again.
 */
package cn.com.garrolix.corelib.video.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.ScreenUtils;

/**
 * description: 拍照处理后放弃或者保存的按钮
 */

public class BottomConfirmLayout extends FrameLayout {

    private final int layoutWidth;
    private final int buttonSize;
    private final int layoutHeight;
    private TypeListener typeListener;
    private TypeButton returnBtn;
    private TypeButton confirmBtn;


    public BottomConfirmLayout(Context context) {
        this(context, null);
    }

    public BottomConfirmLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomConfirmLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Screen width and orientation are read once here, so a rotation changes the layout only
        // if a new instance is built.
        int screenWidth = ScreenUtils.getScreenWidth();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutWidth = screenWidth;
        } else {
            layoutWidth = screenWidth / 2;
        }

        // With a 1080-pixel portrait screen, buttonSize = 240 and height = 240 + 48 * 2 + 100 =
        // 436, using integer division throughout.
        buttonSize = (int) (layoutWidth / 4.5f);
        layoutHeight = buttonSize + buttonSize / 5 * 2 + 100;
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Parent measure specs are ignored; the bar always reports the size computed in the
        // constructor.
        setMeasuredDimension(layoutWidth, layoutHeight);
    }

    public void setTypeListener(TypeListener typeListener) {
        this.typeListener = typeListener;
    }


    private void initView() {
        setWillNotDraw(false);
        // 1: return button type
        returnBtn = new TypeButton(getContext(), TypeButton.TYPE_CANCEL, buttonSize);
        FrameLayout.LayoutParams leftLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        leftLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // A left margin of layoutWidth/4 - buttonSize/2 puts a buttonSize-wide button's centre at
        // a quarter of the width. For a 1080 width that is 270 - 120 = 150, with the centre at
        // 270.
        leftLayoutParams.setMargins(layoutWidth / 4 - buttonSize / 2, 0, 0, 0);
        returnBtn.setLayoutParams(leftLayoutParams);
        returnBtn.setOnClickListener(v -> {
            // The null check makes clicks before setTypeListener do nothing.
            if (typeListener != null) {
                typeListener.cancel();
            }
        });

        // 2: confirm button type
        confirmBtn = new TypeButton(getContext(), TypeButton.TYPE_CONFIRM, buttonSize);
        LayoutParams rightLayoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rightLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // Mirrored with a right margin, so a buttonSize-wide confirm button is centred at three
        // quarters of the width.
        rightLayoutParams.setMargins(0, 0, layoutWidth / 4 - buttonSize / 2, 0);
        confirmBtn.setLayoutParams(rightLayoutParams);
        confirmBtn.setOnClickListener(v -> {
            if (typeListener != null) {
                typeListener.confirm();
            }
        });
        addView(returnBtn);
        addView(confirmBtn);
    }

    public void startTypeBtnAnimator() {
        returnBtn.setVisibility(VISIBLE);
        confirmBtn.setVisibility(VISIBLE);
        // Clicks stay blocked until the 500 ms slide ends, when the listener turns them back on.
        returnBtn.setClickable(false);
        confirmBtn.setClickable(false);
        // Each button starts shifted a quarter width toward the middle. With the margins above,
        // both begin at the centre and slide apart to their places.
        ObjectAnimator returnAnimator = ObjectAnimator.ofFloat(returnBtn, "translationX",
                layoutWidth / 4, 0);
        ObjectAnimator confirmAnimator = ObjectAnimator.ofFloat(confirmBtn, "translationX",
                -layoutWidth / 4, 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(returnAnimator, confirmAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                returnBtn.setClickable(true);
                confirmBtn.setClickable(true);
            }
        });
        set.setDuration(500);
        set.start();
    }

    public void resetCaptureLayout() {
        // GONE hides both buttons until startTypeBtnAnimator makes them visible again.
        returnBtn.setVisibility(GONE);
        confirmBtn.setVisibility(GONE);
    }

}
