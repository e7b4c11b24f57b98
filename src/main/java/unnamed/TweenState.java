/*
 * Eases a 24-float vector from start to target over duration, and update writes the blend into
 * current. setTarget calls update first so that current holds the present position. It then copies
 * that position into start, copies the new target in and restarts the clock, so a retarget
 * mid-flight carries on without a jump.
 */
package unnamed;

import java.util.Arrays;

public final class TweenState {
    public InterpolatorFunction defaultInterpolator;
    public InterpolatorFunction alternateInterpolator;
    public float[] start;
    public float[] target;
    public float[] current;

    public long startTime;

    public long duration;

    public boolean finished;

    public final void update(long currentTimeMs) {
        if (finished) return;

        float elapsed = currentTimeMs - startTime;
        float t;
        if (duration == 0) t = 1.0f;
        else {
            // Example: a duration of 300 with 150 elapsed gives t 0.5; times before startTime or
            // past the end clamp to 0 or 1.
            t = elapsed / duration;
            t = Math.max(0f, Math.min(1f, t));
        }

        // 时长为 900 毫秒时改用备用缓动曲线
        InterpolatorFunction easeFunc;

        boolean usingDefault = duration != 900L;

        easeFunc = usingDefault ? defaultInterpolator : alternateInterpolator;

        float easedT = (float) easeFunc.applyAsDouble(t);

        // Only the first 24 elements are blended, so every array needs at least that many.
        for (int i = 0; i < 24; i++) {
            current[i] = start[i] + (target[i] - start[i]) * easedT;
        }
    }

    /**
     * 将状态转换到新的目标值
     * @param newTarget 新的目标值
     * @param currentTimeMs 当前时间戳（毫秒）
     * @param duration 过渡时长
     * @return 是否实际触发了状态转换（如果已停在相同的目标值上则返回 false）
     */
    public final boolean setTarget(float[] newTarget, long currentTimeMs, long duration) {
        float[] current = this.current;
        update(currentTimeMs);
        boolean isSettled = !finished && (currentTimeMs - startTime >= this.duration);

        // 已停在相同的目标值上，无需转换
        if (isSettled && Arrays.equals(current, newTarget)) {
            return false;
        }

        int len = 24;
        // 保存当前位置作为起点
        BezierLookup.copyArray(current, this.start, len);
        // 设置新目标
        BezierLookup.copyArray(newTarget, this.target, len);
        // 重置时间
        this.startTime = currentTimeMs;
        this.duration = duration;
        this.finished = false;
        return true;
    }
}
