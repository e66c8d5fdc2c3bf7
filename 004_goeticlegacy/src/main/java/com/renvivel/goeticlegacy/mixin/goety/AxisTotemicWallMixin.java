/*
 * Turns a Goety TotemicWall whose persistent data has an AxisBarrier entry into a barrier run by
 * AxisBarricadeService. Two synced boolean flags, marked and blocking, are added to the entity and
 * exposed through AxisBarrierCarrier, and the overridden m_5829_ reads them. While the entry is
 * present, server ticks replace the wall's own aiStep with the superclass step plus a service
 * tick. Damage is scaled down by potency, a dismissal damage type ends the barrier, and the
 * invulnerability check is forced to false.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.common.entities.neutral.TotemicWall;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBarricadeService;
import com.renvivel.goeticlegacy.common.axis.AxisBarrierCarrier;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;

import net.minecraft.nbt.CompoundTag;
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

@Mixin(TotemicWall.class)
public abstract class AxisTotemicWallMixin extends AbstractMonolith implements AxisBarrierCarrier {
    @Unique
    private static final EntityDataAccessor<Boolean> AXIS_MARKED = SynchedEntityData.m_135353_(TotemicWall.class, EntityDataSerializers.f_135035_);

    @Unique
    private static final EntityDataAccessor<Boolean> AXIS_BLOCKING = SynchedEntityData.m_135353_(TotemicWall.class, EntityDataSerializers.f_135035_);

    protected AxisTotemicWallMixin(EntityType<? extends Owned> type, Level level) {
        super((EntityType) type, level);
    }

    @Override
    protected void m_8097_() {
        // The super call runs first so the parent's synced entries are defined; both flags start
        // false, so an unmarked wall without the persistent entry falls through to the parent's
        // answer in m_5829_.
        super.m_8097_();
        this.f_19804_.m_135372_(AXIS_MARKED, false);
        this.f_19804_.m_135372_(AXIS_BLOCKING, false);
    }

    @Override
    public void axis$markBarrier() {
        this.f_19804_.m_135381_(AXIS_MARKED, true);
    }

    @Override
    public boolean axis$isBarrier() {
        return this.f_19804_.m_135370_(AXIS_MARKED);
    }

    @Override
    public void axis$setBlocking(boolean on) {
        this.f_19804_.m_135381_(AXIS_BLOCKING, on);
    }

    @Override
    public boolean axis$isBlocking() {
        return this.f_19804_.m_135370_(AXIS_BLOCKING);
    }

    @Override
    public boolean m_5829_() {
        // A barrier is recognised either by the synced mark or by the AxisBarrier persistent
        // entry, so a wall with only one of the two still answers with its blocking flag; marked
        // with blocking false gives false whatever the parent would say.
        return (f_19804_.m_135370_(AXIS_MARKED) || getPersistentData().m_128441_("AxisBarrier"))
                ? f_19804_.m_135370_(AXIS_BLOCKING)
                : super.m_5829_();
    }

    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void axis$tick(CallbackInfo ci) {
        // Skipped on the client and for ordinary walls, which then run TotemicWall's own aiStep
        // unchanged.
        if (this.m_9236_().f_46443_ || !getPersistentData().m_128441_("AxisBarrier")) return;
        boolean oldActivated = this.isActivate();
        // The activate flag is forced on for the superclass step and then restored, so the step
        // runs as for an active wall while the stored state is left as it was.
        this.setActivate(true);
        super.m_8107_();
        this.setActivate(oldActivated);
        // The service is not ticked when m_213877_ reports true after the step.
        if (!this.m_213877_()) {
            AxisBarricadeService.tick(this);
        }
        // Cancelling skips TotemicWall's own aiStep body for barriers.
        ci.cancel();
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void axis$dismiss(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (!getPersistentData().m_128441_("AxisBarrier")) return;
        // Dismissal is handled before any damage: on the server the service finishes the barrier
        // with reason DISMISSED, and on both sides the hit reports false.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            if (!this.m_9236_().f_46443_) {
                AxisBarricadeService.finish(this, AxisCombatData.Reason.DISMISSED);
            }
            cir.setReturnValue(false);
        } else {
            CompoundTag tag = getPersistentData().m_128469_("AxisBarrier");
            int potency = tag.m_128451_("Potency");
            // Worked numbers: potency 0, or any negative value clamped to 0, gives 12 and scales
            // damage by 12/24, a half; potency 12 gives 24 and scales it by 12/36, a third.
            float effectivePotency = 12 + Math.max(0, potency);
            amount = amount * 12.0F / (12.0F + effectivePotency);
            // The reduced amount goes to the superclass's hurt, so TotemicWall's own hurt body is
            // bypassed for barriers.
            cir.setReturnValue(super.m_6469_(source, amount));
        }
    }

    @Inject(method = "isInvulnerable", at = @At("HEAD"), cancellable = true)
    private void axis$damageable(CallbackInfoReturnable<Boolean> cir) {
        if (getPersistentData().m_128441_("AxisBarrier")) {
            // Barriers are always reported damageable, so the scaled hurt path above can take
            // effect.
            cir.setReturnValue(false);
        }
    }
}
