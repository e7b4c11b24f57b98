/*
 * Adapts one of two WaveformView interpolators to DoubleUnaryOperator, narrowing the input to
 * float and widening the result back to double.
 */
package unnamed;

import java.util.function.DoubleUnaryOperator;

/**
 * Exposes the fixed {@link WaveformView} interpolators as a {@link DoubleUnaryOperator}.
 */
public final class InterpolatorFunction implements DoubleUnaryOperator {
    public final int kind;

    public InterpolatorFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final double applyAsDouble(double input) {
        // Kind 0 selects EASE_OUT; every other kind selects EASE_OUT_CUBIC.
        switch (this.kind) {
            default:
                return WaveformView.EASE_OUT_CUBIC_INTERPOLATOR.getInterpolation((float) input);
            case 0:
                return WaveformView.EASE_OUT_INTERPOLATOR.getInterpolation((float) input);
        }
    }
}
