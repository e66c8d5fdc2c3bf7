/*
 * Lets a totemic bomb act as an Axis barrier. Two synced flags, marked and blocking, decide
 * collision: an unmarked bomb without the AxisBarrier tag behaves as before, while a barrier bomb
 * is solid only while blocking. On the server, a tagged bomb's own aiStep is replaced by the
 * parent's plus an AxisBarricadeService tick, and dismissal damage ends the barrier through the
 * service. Every explosion first calls the service's chain-explosion preparation.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.common.entities.neutral.TotemicBomb;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBarricadeService;
import com.renvivel.goeticlegacy.common.axis.AxisBarrierCarrier;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TotemicBomb.class)
public abstract class AxisTotemicBombMixin extends AbstractMonolith implements AxisBarrierCarrier {
    /**
     * Set through axis$markBarrier and never cleared in this class; once set, it switches
     * collision to the blocking rule.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> AXIS_MARKED =
            SynchedEntityData.m_135353_(TotemicBomb.class, EntityDataSerializers.f_135035_);
    /**
     * Written through axis$setBlocking, and used as the collision result for barrier bombs.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> AXIS_BLOCKING =
            SynchedEntityData.m_135353_(TotemicBomb.class, EntityDataSerializers.f_135035_);

    protected AxisTotemicBombMixin(EntityType<? extends Owned> type, Level level) {
        super((EntityType) type, level);
    }

    /**
     * Both flags start false and are registered after the parent's entries.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(AXIS_MARKED, false);
        f_19804_.m_135372_(AXIS_BLOCKING, false); }
    @Override public void axis$markBarrier() { f_19804_.m_135381_(AXIS_MARKED, true); }
    @Override public boolean axis$isBarrier() { return f_19804_.m_135370_(AXIS_MARKED); }
    @Override public void axis$setBlocking(boolean value) { f_19804_.m_135381_(AXIS_BLOCKING, value); }
    @Override public boolean axis$isBlocking() { return f_19804_.m_135370_(AXIS_BLOCKING); }

    // Barrier bombs collide only while they are blocking.
    @Override
    public boolean m_5829_() {
        // Either the marked flag or the AxisBarrier tag on its own is enough to switch to the
        // blocking rule.
        return (!f_19804_.m_135370_(AXIS_MARKED) && !getPersistentData().m_128441_("AxisBarrier"))
                ? super.m_5829_() : f_19804_.m_135370_(AXIS_BLOCKING);
    }

    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void axis$tick(CallbackInfo ci) {
        // Clients and untagged bombs run the normal aiStep.
        if (m_9236_().f_46443_ || !getPersistentData().m_128441_("AxisBarrier")) {
            return;
        }
        super.m_8107_(); // Runs the parent aiStep in place of the bomb's own.
        // The service tick is skipped if the parent step removed the bomb.
        if (!m_213877_()) {
            AxisBarricadeService.tick(this);
        }
        ci.cancel();
    }

    @Inject(method = "explode", at = @At("HEAD"), remap = false)
    private void axis$resetChainInvulnerability(CallbackInfo ci) {
        // Runs for every bomb, barrier or not, before the explosion body.
        AxisBarricadeService.prepareChainExplosion((TotemicBomb) (Object) this);
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void axis$dismiss(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Only dismissal damage on a tagged bomb is intercepted: the server ends the barrier with
        // reason DISMISSED and both sides report no damage taken, while all other damage passes
        // through.
        if (getPersistentData().m_128441_("AxisBarrier") && source.m_276093_(ModDamageSource.DISMISSED)) {
            if (!m_9236_().f_46443_) {
                AxisBarricadeService.finish(this, AxisCombatData.Reason.DISMISSED);
            }
            cir.setReturnValue(false);
        }
    }
}
