/*
 * Shrinks a three-cycle sine wave by dividing each value by the number of the cycle it falls in.
 */
package io.any.copy.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;

public class ShakeInterpolator extends CycleInterpolator {
    public ShakeInterpolator() {
        super(3f);
    }

    public ShakeInterpolator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public float getInterpolation(float input) {
        float interpolation = super.getInterpolation(input);
        // With the no-argument constructor, input 0.4 gives sin(2.4π)≈0.95 in round ceil(1.2)=2,
        // so 0.48; input 0 gives round 0 and is returned undivided.
        int cycleRound = (int) Math.ceil(3f * input);
        return cycleRound > 0 ? interpolation / cycleRound : interpolation;
    }
}
