/*
 * Turns the Geomancy status effects on a client-side entity into per-kind frames that carry a
 * level, the remaining ticks and an infinite flag. debuffs first gates on the entity and level. It
 * then keeps only effects of the DETERIORATION, EARTHBOUND and STAR_FRACTURE kinds and passes each
 * to sample, which drops expired effects.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusEffect;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Samples the Geomancy debuffs currently active on a client-side entity. */
public final class SageStatusPresentation {
    private SageStatusPresentation() {
    }

    public record EffectFrame(long level, int remainingSegmentTicks, boolean infinite) {
    }

    public static Optional<EffectFrame> sample(
            MobEffectInstance actualEffect, boolean alive, boolean currentWorld
    ) {
        if (!alive || !currentWorld || actualEffect == null) {
            return Optional.empty();
        }
        final boolean infinite = actualEffect.m_267577_();
        final int remaining = actualEffect.m_19557_();
        // A finite effect with zero or negative remaining ticks yields nothing, while an infinite
        // one is kept whatever its remaining count.
        if (!infinite && remaining <= 0) {
            return Optional.empty();
        }
        // The reported level is m_19564_() plus one, widened to long, so 0 becomes 1.
        return Optional.of(new EffectFrame(
                actualEffect.m_19564_() + 1L,
                remaining,
                infinite
        ));
    }

    public static Map<GeomancyStatusEffect.Kind, EffectFrame> debuffs(
            LivingEntity entity, Level currentLevel
    ) {
        // Any failed gate returns an empty immutable map rather than null.
        if (entity == null || currentLevel == null || !currentLevel.f_46443_
                || entity.m_9236_() != currentLevel || !entity.m_6084_() || entity.m_213877_()) {
            return Map.of();
        }
        final EnumMap<GeomancyStatusEffect.Kind, EffectFrame> frames =
                new EnumMap<>(GeomancyStatusEffect.Kind.class);
        for (MobEffectInstance actual : entity.m_21220_()) {
            if (!(actual.m_19544_() instanceof GeomancyStatusEffect dedicated)) {
                continue;
            }
            // Other kinds are skipped. If two instances share a kind, the later one in iteration
            // order replaces the earlier frame.
            switch (dedicated.kind()) {
                case DETERIORATION, EARTHBOUND, STAR_FRACTURE ->
                        sample(actual, true, true)
                                .ifPresent(frame -> frames.put(dedicated.kind(), frame));
                default -> {
                }
            }
        }
        // The caller receives an unmodifiable copy, not the working EnumMap.
        return Map.copyOf(frames);
    }
}
