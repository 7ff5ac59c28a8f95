// Small working replacement of MPAndroidChart's Easing (not served here): the one easing curve the app uses.
package com.github.mikephil.charting.animation;

public class Easing {
    public interface EasingFunction {
        float getInterpolation(float input);
    }

    public static final EasingFunction EaseOutBounce = new EasingFunction() {
        @Override
        public float getInterpolation(float t) {
            float s = 7.5625f;
            if (t < 1 / 2.75f) return s * t * t;
            if (t < 2 / 2.75f) { t -= 1.5f / 2.75f; return s * t * t + 0.75f; }
            if (t < 2.5f / 2.75f) { t -= 2.25f / 2.75f; return s * t * t + 0.9375f; }
            t -= 2.625f / 2.75f;
            return s * t * t + 0.984375f;
        }
    };
}
