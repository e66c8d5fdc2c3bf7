package com.renvivel.goeticlegacy.client.visual.runtime;

import com.renvivel.goeticlegacy.client.visual.api.VisualHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * A live effect.
 *
 * <p>Playback owns every {@link VisualHandle} spawned for the layers of one definition, together
 * with its parameters, animation progress and retire state.
 */
public final class EffectInstance implements AutoCloseable {
    private final List<VisualHandle> handles = new ArrayList<>();
    private final RuntimeParameters parameters;
    private final int lifetimeTicks;
    private final long startTick;
    /**
     * NaN marks an unset state: no progress override, no retirement started, and no full charge
     * reached yet.
     */
    private float animationProgress = Float.NaN;
    private double tickAge;
    private double retireStart = Double.NaN;
    private int retireTicks;
    private float chargedAt = Float.NaN;
    private float chargeClockAge;
    private float chargeClockValue;
    private float previousCharge;

    /** Clock that runs faster while warmed up; a non-negative authoredChargeClock overrides it. */
    public float chargeClock(float age) {
        float authored = parameters.getScalar("authoredChargeClock", -1);
        if (authored >= 0) return authored;
        // motionAge freezes once retiring, so the clock stops advancing during retirement.
        float elapsed = Math.max(0, motionAge(age));
        float warmup = Math.max(0, Math.min(1, parameters.getScalar("warmup", 0)));
        // The clock only moves forward. Its rate uses the average of the previous and current
        // warmup: at full warmup the rate is 1.6, so 0.5 s adds 0.8.
        if (elapsed > chargeClockAge) {
            chargeClockValue += (elapsed - chargeClockAge)
                    * (1 + 1.2f * (previousCharge + warmup) * 0.5f);
            chargeClockAge = elapsed;
        }
        // Updated on every call, even when the clock did not advance.
        previousCharge = warmup;
        return chargeClockValue;
    }
    /** Brief dip-and-overshoot transient once warmup first reaches full; otherwise identity. */
    public float chargeAccent(float age) {
        // Latched only the first time warmup reaches 1 outside retirement, and never re-armed.
        if (Float.isNaN(chargedAt) && !isRetiring()
                && parameters.getScalar("warmup", 0) >= 1) chargedAt = age;
        if (Float.isNaN(chargedAt)) return 1;
        float since = motionAge(age) - chargedAt;
        if (since < 0 || since >= 0.24f) return 1;
        // Piecewise linear through 1 at 0 s, 0.72 at 0.07 s, 1.18 at 0.14 s and 1.0 at 0.24 s, so
        // it joins the identity without a jump.
        if (since < 0.07f) return 1 - 0.28f * since / 0.07f;
        if (since < 0.14f) return 0.72f + 0.46f * (since - 0.07f) / 0.07f;
        return 1.18f - 0.18f * (since - 0.14f) / 0.10f;
    }

    private EffectInstance(RuntimeParameters inputs, int lifetimeTicks, long startTick) {
        if (lifetimeTicks <= 0) throw new IllegalArgumentException("lifetime must be positive");
        this.parameters = inputs.copy();
        this.lifetimeTicks = lifetimeTicks;
        this.startTick = startTick;
    }

    /** Spawns every layer in order or closes any partial output. */
    public static EffectInstance start(WorldVisualRegistry registry, Object key, long age,
                                       EffectDefinition definition,
                                       RuntimeParameters inputs, int lifetimeTicks) {
        EffectInstance instance = new EffectInstance(inputs, lifetimeTicks, age);
        try {
            for (EffectDefinition.Layer layer : definition.layers()) {
                // Handles follow the layer order. If any spawn throws, the handles already spawned
                // are closed and the error is rethrown.
                instance.handles.add(registry.spawn(key, age, layer.object(instance)));
            }
            return instance;
        } catch (RuntimeException error) {
            instance.close();
            throw error;
        }
    }

    /** Parameter state of this playback, copied from the inputs at start. */
    public RuntimeParameters parameters() { return parameters; }
    public int lifetimeTicks() { return lifetimeTicks; }

    /** Fractional seconds since the start tick. */
    public float age(long worldAge, float partialTick) {
        // At 20 ticks per second, 30 ticks plus a partial tick of 0.5 gives 1.525 s. Ages before
        // the start tick clamp to 0.
        return Math.max(0, (float) (((double) (worldAge - startTick) + partialTick) / 20.0));
    }
    /** Normalized position in {@code [0, 1]}, or the set animation progress. */
    public float normalizedAge(float age) {
        return Float.isNaN(animationProgress)
                ? Math.max(0, Math.min(1, age * 20f / lifetimeTicks))
                : animationProgress;
    }

    /** Overrides the normalized age with a fixed progress, clamped to {@code [0, 1]}. */
    public void animationProgress(float progress) {
        if (!Float.isFinite(progress)) throw new IllegalArgumentException("Non-finite animation progress");
        animationProgress = Math.max(0, Math.min(1, progress));
    }

    public List<VisualHandle> handles() { return List.copyOf(handles); }
    /**
     * An instance with no handles counts as stopped, which includes any instance after close.
     */
    public boolean isStopped() { return handles.isEmpty() || handles.stream().allMatch(VisualHandle::isClosed); }
    /** Idempotently closes every handle. */
    public void stop() { close(); }

    /** Starts retirement; zero stops at once, otherwise the instance closes after the given ticks. */
    public void retire(int ticks) {
        // The range is validated before the zero shortcut, so a negative value never stops the
        // instance.
        if (ticks < 0 || ticks > 72000) throw new IllegalArgumentException("Retire ticks must be 0..72000");
        if (ticks == 0) { stop(); return; }
        // Retiring again, or retiring after a stop, leaves the first retire window unchanged.
        if (isStopped() || !Double.isNaN(retireStart)) return;
        retireStart = tickAge; retireTicks = ticks;
    }
    /** Age that freezes at the retire start once retirement begins. */
    public float motionAge(float age) { return Double.isNaN(retireStart) ? age : (float) retireStart; }

    /** True once retirement is in progress and has not yet closed the instance. */
    public boolean isRetiring() { return !isStopped() && !Double.isNaN(retireStart); }

    /** Linear 0..1 retire progress consumed by {@code $retire}. */
    public float retireProgress(float age) {
        return Double.isNaN(retireStart) ? 0 : (float)
                Math.max(0, Math.min(1, (age - retireStart) * 20 / retireTicks));
    }

    void tick(double age) {
        // tickAge never moves backwards, even if ticks arrive out of order.
        tickAge = Math.max(tickAge, age);
        // The epsilon absorbs floating-point drift, so the instance closes on its final tick
        // rather than one tick late.
        if (!Double.isNaN(retireStart) && (tickAge - retireStart) * 20 >= retireTicks - 1.0e-6) close();
    }
    /**
     * Clearing the list makes isStopped true and makes a repeated close a no-op.
     */
    @Override public void close() { handles.forEach(VisualHandle::close); handles.clear(); }
}
