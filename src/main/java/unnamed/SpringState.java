/*
 * Animates a value that can appear, vanish or be swapped with a half-turn flip. A damped spring
 * moves position toward targetAngle, alpha eases from baseValue to blend, displayValue eases from
 * scaleStart to scaleTarget, and fadeAlpha falls after each swap. applyState first advances every
 * track to the given time through step, then decides how the new value enters. step must then be
 * called with each later time so that a pending value is committed once the flip passes its
 * boundary.
 */
package unnamed;

public final class SpringState {
    public static final double ANGULAR_FREQUENCY = Math.sqrt(35.0);
    public Object currentValue;
    public Object anchor;
    public Object pendingValue;
    public double position;
    public double velocity;
    public int turns;
    public double lastChangeTime;
    public double alpha;
    public Double delayUntil;
    public double blend;
    public double baseValue;
    public double lastUpdateTime;
    public double displayValue;
    public double scaleStart;
    public double scaleTarget;
    public double transitionStart;
    public double transitionDuration;
    public double fadeAlpha;
    public double targetAngle;
    public double lastTime;

    public static void applyState(SpringState state, Object value, Object tag, double ratio, double time, boolean animate) {
        state.step(time);
        // With animate false, every track jumps to its end state. A non-null value is fully
        // shown with its scale from requirePositive(ratio), a null one is hidden with scale 1,
        // and no transition runs.
        if (!animate) {
            state.currentValue = value;
            state.pendingValue = null;
            state.anchor = value == null ? null : tag;
            state.position = 0.0;
            state.targetAngle = 0.0;
            state.velocity = 0.0;
            state.turns = 0;
            state.lastChangeTime = Double.NEGATIVE_INFINITY;
            state.fadeAlpha = 0.0;
            state.delayUntil = null;
            double endValue = value != null ? 1.0 : 0.0;
            state.alpha = endValue;
            state.baseValue = endValue;
            state.blend = endValue;
            state.lastUpdateTime = time;
            double nextValue = value != null ? EasingCurves.requirePositive(ratio) : 1.0;
            state.displayValue = nextValue;
            state.scaleStart = nextValue;
            state.scaleTarget = nextValue;
            state.transitionDuration = 0.0;
            return;
        }
        Object currentAnchor = state.anchor;
        if (value == null) {
            // Hiding starts only if something is shown, pending, or present without a running
            // delay. delayUntil marks the start so step can drop the value 0.25 later, while alpha
            // fades from its current level to 0.
            if (currentAnchor != null || (state.pendingValue != null) || ((state.delayUntil == null) && (state.currentValue != null))) {
                state.anchor = null;
                state.pendingValue = null;
                state.delayUntil = Double.valueOf(time);
                state.baseValue = state.alpha;
                state.blend = 0.0;
                state.lastUpdateTime = time;
                return;
            }
            return;
        }
        boolean hasPreviousAnchor = currentAnchor != null;
        boolean sameAnchor = hasPreviousAnchor && Utils.equalsNullSafe(currentAnchor, tag);
        state.anchor = tag;
        state.delayUntil = null;
        // With no previous anchor, the value is set at once with the spring at rest, alpha fades
        // in to 1 and the scale eases over 0.25.
        if (!hasPreviousAnchor) {
            state.position = 0.0;
            state.targetAngle = 0.0;
            state.velocity = 0.0;
            state.turns = 0;
            state.lastChangeTime = Double.NEGATIVE_INFINITY;
            state.fadeAlpha = 0.0;
            state.currentValue = value;
            state.pendingValue = null;
            state.baseValue = state.alpha;
            state.blend = 1.0;
            state.lastUpdateTime = time;
            state.startTransition(ratio, time, 0.25);
            return;
        }
        // During a flip only the queued value is replaced, so rapid changes add no further
        // half-turns.
        if (state.pendingValue != null) {
            state.pendingValue = value;
            state.startTransition(ratio, time, 0.3);
            return;
        }
        if (sameAnchor) {
            state.currentValue = value;
            double nextValue2 = EasingCurves.requirePositive(ratio);
            state.displayValue = nextValue2;
            state.scaleStart = nextValue2;
            state.scaleTarget = nextValue2;
            state.transitionDuration = 0.0;
            return;
        }
        state.pendingValue = value;
        // A different anchor queues the value and moves the spring target by a further -180
        // degrees; step commits it at the boundary.
        state.targetAngle -= 180.0;
        state.startTransition(ratio, time, 0.3);
    }

    public final void step(double time) {
        double delta = Math.max(0.0, time - this.lastTime);
        this.lastTime = time;
        if ((this.position != this.targetAngle) || (this.velocity != 0.0)) {
            // Closed-form underdamped spring. displacement is the distance from targetAngle,
            // decay holds e^(-5·delta) and b the sine coefficient, so
            // position = target + e^(-5t)(x0·cos(ωt) + b·sin(ωt)) with ω = √35. The next line is
            // its derivative.
            double displacement = this.position - this.targetAngle;
            double decay = Math.exp(delta * -5.0);
            double d = delta * ANGULAR_FREQUENCY;
            double b = (5.0 * displacement + this.velocity) / ANGULAR_FREQUENCY;
            this.position = this.targetAngle + (decay * ((displacement * Math.cos(d)) + (Math.sin(d) * b)));
            this.velocity = decay * ((-5.0 * ((displacement * Math.cos(d)) + (b * Math.sin(d)))) + (ANGULAR_FREQUENCY * ((-displacement * Math.sin(d)) + (b * Math.cos(d)))));
            // Example: targetAngle -180 with turns 0 gives nextTurns -1 and boundary -90, so the
            // pending value is committed once position reaches -81 or below; the 9-degree margin
            // commits it slightly early.
            int nextTurns = (int) (Math.signum(this.targetAngle) * Math.floor((Math.abs(this.targetAngle / 180.0) + 0.5)));
            double turnBoundary = (nextTurns + this.turns) * 90.0;
            boolean crossedBoundary = (nextTurns > this.turns && this.position >= turnBoundary - 9.0)
                    || (nextTurns < this.turns && this.position <= turnBoundary + 9.0);
            Object nextValue;
            if (this.pendingValue != null && (crossedBoundary)) {
                nextValue = pendingValue;
                this.pendingValue = null;
                this.turns = nextTurns;
                this.lastChangeTime = time;
                this.currentValue = nextValue;
            }
            if ((Math.abs(this.position - this.targetAngle) < 0.01) && (Math.abs(this.velocity) < 0.01)) {
                this.position = this.targetAngle;
                this.velocity = 0.0;
            }
        }
        double dur = (time - this.lastUpdateTime) / 0.25;
        double t = EasingCurves.solveEase(dur, false);
        this.alpha = this.baseValue + ((this.blend - this.baseValue) * t);
        Double delay = this.delayUntil;
        // Once a hide's 0.25 fade has ended, the value is dropped, the spring is reset and the
        // scale eases back toward 1, timed from the fade's end rather than from now.
        if ((delay != null) && (time >= delay + 0.25)) {
            this.currentValue = null;
            this.delayUntil = null;
            this.position = 0.0;
            this.targetAngle = 0.0;
            this.velocity = 0.0;
            this.turns = 0;
            this.lastChangeTime = Double.NEGATIVE_INFINITY;
            this.fadeAlpha = 0.0;
            this.startTransition(1.0, (delay + 0.25), 0.25);
        }
        double dur2 = (time - this.transitionStart) / this.transitionDuration;
        double t2 = 1.0;
        // A zero duration would divide by zero, so the scale takes its target directly.
        if (this.transitionDuration != 0.0) {
            t2 = EasingCurves.solveEase(dur2, false);
        }
        this.displayValue = this.scaleStart + ((this.scaleTarget - this.scaleStart) * t2);
        // A lastChangeTime of negative infinity makes this ratio positive infinity.
        double dur3 = (time - this.lastChangeTime) / 0.15;
        double t3 = EasingCurves.solveEase(dur3, true);
        this.fadeAlpha = 1.0 - t3;
    }

    public final void startTransition(double ratio, double time, double duration) {
        this.scaleStart = this.displayValue;
        this.scaleTarget = EasingCurves.requirePositive(ratio);
        this.transitionStart = time;
        this.transitionDuration = duration;
    }
}
