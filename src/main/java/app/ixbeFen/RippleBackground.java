/*
 * Draws a pulsing circle behind the layout's content. The constructor builds one oval child view
 * and one animator set that grows it from half to full size while fading it out, repeating every
 * 1.5 seconds. startRippleAnimation and stopRippleAnimation show or hide that child and start or
 * cancel the set. A flag makes repeated starts or stops do nothing.
 */
package app.ixbeFen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/** A layout that shows a growing, fading circle behind its children while the ripple runs. */
public class RippleBackground extends RelativeLayout {
    private final View ripple;
    private final AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Mirrors whether the set was started here, so the start and stop calls need not ask the
     * animator.
     */
    private boolean animationRunning = false;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x6626A69A);
        ripple = new View(context);
        ripple.setBackground(circle);
        ripple.setVisibility(INVISIBLE);
        // Added in the constructor, before any inflated children, so it is drawn first and stays
        // under them; MATCH_PARENT makes the circle fill the layout.
        addView(ripple, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        animatorSet.playTogether(repeat(ObjectAnimator.ofFloat(ripple, "scaleX", 0.5f, 1f)),
                repeat(ObjectAnimator.ofFloat(ripple, "scaleY", 0.5f, 1f)),
                repeat(ObjectAnimator.ofFloat(ripple, "alpha", 1f, 0f)));
        animatorSet.setDuration(1500);
    }

    /**
     * Animator has no repeat count, so each child animator is set to repeat forever; the set's
     * 1500 ms duration then applies to every cycle.
     */
    private static Animator repeat(ValueAnimator animator) {
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    public void startRippleAnimation() {
        if (!animationRunning) {
            ripple.setVisibility(VISIBLE);
            animatorSet.start();
            animationRunning = true;
        }
    }

    public void stopRippleAnimation() {
        if (animationRunning) {
            // Cancelling leaves the circle at whatever scale and alpha it had, so it is hidden
            // too.
            animatorSet.cancel();
            ripple.setVisibility(INVISIBLE);
            animationRunning = false;
        }
    }

    public boolean isRippleAnimationRunning() {
        return animationRunning;
    }
}
