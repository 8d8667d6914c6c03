package app.animation;

/** Linear interpolation helpers for indicator animations. */
public final class AnimationMath {

    /** Moves from start to end by fraction, rounded to the nearest pixel. */
    public static int lerp(int start, int end, float fraction) {
        // Math.round rounds halves up: lerp(10, 20, 0.25f) is 10 + round(2.5) = 13.
        return start + Math.round(fraction * (end - start));
    }

    /**
     * Maps fraction from [startFraction, endFraction] onto [start, end]; before the range it
     * gives start, after it end.
     */
    public static float lerpRange(float start, float end, float startFraction, float endFraction,
                                  float fraction) {
        if (fraction < startFraction) {
            return start;
        }
        if (fraction > endFraction) {
            return end;
        }
        // Example: start 0, end 100, range 0.2 to 0.6 and fraction 0.4 give 50.
        return start + (end - start) * (fraction - startFraction) / (endFraction - startFraction);
    }
}
