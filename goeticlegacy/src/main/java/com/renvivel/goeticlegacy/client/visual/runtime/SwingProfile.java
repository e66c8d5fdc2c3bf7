package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/// Bounded procedural swing and slash interval.
///
/// `recoverTicks` and `playTicks` must lie in `[1, 200]` and `impactTicks` in `[0, playTicks]`.
/// The slash interval must stay within `[0, 1]` and be ordered, while `planeDegrees`,
/// `fromDegrees` and `toDegrees` must be finite and bounded to 360 degrees.
public record SwingProfile(
        ResourceLocation id,
        int recoverTicks,
        int playTicks,
        int impactTicks,
        float fromDegrees,
        float toDegrees,
        float slashFrom,
        float slashTo,
        ResourceLocation effect,
        float planeDegrees
) {
    /**
     * Constructor without a plane angle; planeDegrees defaults to 0.
     */
    public SwingProfile(ResourceLocation id, int recoverTicks, int playTicks, int impactTicks,
            float fromDegrees, float toDegrees, float slashFrom, float slashTo, ResourceLocation effect) {
        this(id, recoverTicks, playTicks, impactTicks, fromDegrees, toDegrees, slashFrom, slashTo, effect, 0F);
    }

    public SwingProfile {
        Objects.requireNonNull(id);
        Objects.requireNonNull(effect);
        // Impact may fall on tick 0 or exactly on the last play tick.
        if (recoverTicks <= 0 || recoverTicks > 200 || playTicks <= 0 || playTicks > 200 || impactTicks < 0 || impactTicks > playTicks) {
            throw new IllegalArgumentException("Invalid swing timing");
        }
        // Finiteness is checked alongside the comparisons because NaN would slip past every range
        // test.
        if (!Float.isFinite(planeDegrees) || !Float.isFinite(fromDegrees) || !Float.isFinite(toDegrees)
                || Math.abs(planeDegrees) > 360f || Math.abs(fromDegrees) > 360f || Math.abs(toDegrees) > 360f
                || !Float.isFinite(slashFrom) || !Float.isFinite(slashTo) || slashFrom < 0F || slashTo > 1F || slashFrom >= slashTo) {
            throw new IllegalArgumentException("Invalid swing range");
        }
    }
}
