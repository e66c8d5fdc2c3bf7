/*
 * At the end of each LivingEntity tick, takes a snapshot of each effect listed by
 * DeteriorationVisualTracking. Each snapshot is compared with the one kept from the previous tick,
 * and publish is called for any effect whose snapshot changed.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.renvivel.goeticlegacy.common.spell.geomancy.DeteriorationVisualSnapshot;
import com.renvivel.goeticlegacy.common.spell.geomancy.DeteriorationVisualTracking;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class DeteriorationVisualTrackingMixin {
    /**
     * Holds three slots, indexed by each effect's position in effects(), so that list must have at
     * most three entries.
     */
    @Unique
    private final DeteriorationVisualSnapshot[] goeticlegacy$visualSnapshots
        = new DeteriorationVisualSnapshot[3];

    @Inject(method = "tick", at = @At("TAIL"))
    private void goeticlegacy$publishCommittedDeterioration(CallbackInfo callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Returns early when m_9236_().f_46443_ is true, so snapshots are only kept and published
        // when it is false.
        if (entity.m_9236_().f_46443_) {
            return;
        }

        List<MobEffect> effects = DeteriorationVisualTracking.effects();
        for (int index = 0; index < effects.size(); index++) {
            MobEffect type = effects.get(index);
            DeteriorationVisualSnapshot current
                = DeteriorationVisualTracking.snapshot(entity, type);
            DeteriorationVisualSnapshot previous = goeticlegacy$visualSnapshots[index];

            // When current is null, this publishes only if previous was not null. Otherwise
            // current.follows(previous) decides, and previous may itself be null. A null followed
            // by another null publishes nothing.
            if (current == null ? previous != null : !current.follows(previous)) {
                DeteriorationVisualTracking.publish(entity, type);
            }

            // Stored even when nothing was published, so the next tick compares against this
            // tick's state and a vanished effect is published only once.
            goeticlegacy$visualSnapshots[index] = current;
        }
    }
}
