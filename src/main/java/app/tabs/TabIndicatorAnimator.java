package app.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.animation.AnimationMath;

import com.google.android.material.tabs.TabIndicatorInterpolator;
import com.google.android.material.tabs.TabLayout;

/**
 *  A Animator for a TabIndicator.
 */
public class TabIndicatorAnimator extends TabIndicatorInterpolator {
    /**
     * Read on every offset update; 0 selects the stretch animation and any other value selects the
     * fade.
     */
    public final int mode;

    /**
     * Creates a new instance with the given mode.
     * @param mode 0 stretches the indicator between the tabs, any other value fades it out and back in.
     */
    public TabIndicatorAnimator(int mode) {
        this.mode = mode;
    }

    @Override
    public void updateIndicatorForOffset(TabLayout tabs, View startTitle, View endTitle, float fraction, Drawable tabIndicator) {
        // Each branch writes only the horizontal bounds and keeps the drawable's current top and
        // bottom.
        switch (mode) {
            case 0:
                // The left and right edges move at different speeds, so the indicator stretches
                // while it travels.
                RectF startIndicator = TabIndicatorInterpolator.calculateIndicatorWidthForTab(tabs, startTitle);
                RectF endIndicator = TabIndicatorInterpolator.calculateIndicatorWidthForTab(tabs, endTitle);

                float leftFraction;
                float rightFraction;
                // At fraction 0.5 the slower edge is at about 29% of its travel (1 - cos(PI/4) ≈
                // 0.293) and the leading edge at about 71% (sin(PI/4) ≈ 0.707), so the indicator
                // is widest mid-way. Both edges reach 1 at fraction 1.
                if (startIndicator.left < endIndicator.left) {
                    // we are animating right.
                    leftFraction = easeInSine(fraction);
                    rightFraction = (float) (Math.sin(fraction * Math.PI / 2D));
                } else {
                    // we are animating left.
                    leftFraction = (float) (Math.sin(fraction * Math.PI / 2D));
                    rightFraction = (float) (1D - Math.cos(fraction * Math.PI / 2D));
                }

                // The edges are cast to int before interpolation, so fractional pixel positions
                // are dropped.
                tabIndicator.setBounds(
                        AnimationMath.lerp((int) startIndicator.left, (int) endIndicator.left, leftFraction),
                        tabIndicator.getBounds().top,
                        AnimationMath.lerp((int) startIndicator.right, (int) endIndicator.right, rightFraction),
                        tabIndicator.getBounds().bottom);
                break;
            default:
                // True for the first half of the offset, where the indicator stays on the start
                // tab; from 0.5 on it jumps to the end tab.
                final boolean animateRight = fraction < 0.5f;

                final RectF finalTitle = TabIndicatorInterpolator.calculateIndicatorWidthForTab(
                        tabs,
                        animateRight ? startTitle : endTitle);
                final float startAlpha = animateRight
                        ? AnimationMath.lerpRange(1, 0, 0, 0.5f, fraction)
                        : AnimationMath.lerpRange(0, 1, 0.5f, 1, fraction);

                tabIndicator.setBounds(
                        (int) finalTitle.left,
                        tabIndicator.getBounds().top,
                        (int) finalTitle.right,
                        tabIndicator.getBounds().bottom);
                // Scales the fade value to the drawable's 0..255 alpha, e.g. a value of 0.5 gives
                // 127.
                tabIndicator.setAlpha((int) (255 * startAlpha));
                break;
        }
    }

    /**
     * Sine ease-in: 1 - cos(input * PI / 2).
     * @param input The input in the range [0,1].
     * @return The easeInSine interpolated value.
     */
    public static float easeInSine(float input) {
        // Gives 0 at input 0, about 0.293 at 0.5 and 1 at 1.
        return (float) (1.0 - Math.cos(input * Math.PI / 2D));
    }
}
