/*
 * Lets a TotemicWall serve as an Axis barricade. It adds two synced flags, marked and blocking,
 * that AxisBarrierCarrier callers set and read. While the AxisBarrier key is in persistent data,
 * several behaviours change: the result of m_5829_ follows the blocking flag, touching mobs go to
 * AxisBarrierEngagement, and each tick runs the inherited step with activation forced on before
 * AxisBarricadeService.tick. Dismissal finishes the barricade through the service, other damage is
 * reduced by armor, and invulnerability is turned off. Walls without the key behave as plain
 * TotemicWalls, except that m_5829_ also follows the blocking flag once a wall is marked.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.common.entities.neutral.TotemicWall;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBarricadeService;
import com.renvivel.goeticlegacy.common.axis.AxisBarrierCarrier;
import com.renvivel.goeticlegacy.common.axis.AxisBarrierEngagement;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TotemicWall.class)
public abstract class AxisTotemicWallMixin extends AbstractMonolith implements AxisBarrierCarrier {
    /**
     * Both flags are registered against TotemicWall, start false in m_8097_ and live in f_19804_.
     * Both sides therefore read them through the same accessors.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> AXIS_MARKED = SynchedEntityData.m_135353_(TotemicWall.class, EntityDataSerializers.f_135035_);
    @Unique
    private static final EntityDataAccessor<Boolean> AXIS_BLOCKING = SynchedEntityData.m_135353_(TotemicWall.class, EntityDataSerializers.f_135035_);

    protected AxisTotemicWallMixin(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    /**
     * super runs first, so the parent's entries are defined before the two Axis flags are added.
     */
    @Override
    protected void m_8097_() {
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
    public void axis$setBlocking(boolean active) {
        this.f_19804_.m_135381_(AXIS_BLOCKING, active);
    }

    @Override
    public boolean axis$isBlocking() {
        return this.f_19804_.m_135370_(AXIS_BLOCKING);
    }

    @Override
    public boolean m_5829_() {
        // A wall with neither the marked flag nor the AxisBarrier key keeps the parent's answer.
        // If either is set, the answer is just the blocking flag, so a marked wall with blocking
        // false returns false.
        return (!this.f_19804_.m_135370_(AXIS_MARKED) && !this.getPersistentData().m_128441_("AxisBarrier")) ? super.m_5829_() : this.f_19804_.m_135370_(AXIS_BLOCKING);
    }

    @Override
    protected void m_7324_(Entity entity) {
        // Barrier walls skip the parent's handling completely. Where f_46443_ is false, only Mob
        // instances are handed to the engagement logic, and other entities get nothing.
        if (!this.getPersistentData().m_128441_("AxisBarrier")) {
            super.m_7324_(entity);
        } else if (!this.m_9236_().f_46443_ && entity instanceof Mob mob) {
            AxisBarrierEngagement.consider((TotemicWall) (Object) this, mob);
        }
    }

    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void axis$tick(CallbackInfo ci) {
        if (!this.m_9236_().f_46443_ && this.getPersistentData().m_128441_("AxisBarrier")) {
            // Run the base tick as if activated, then restore the real activation state
            boolean trueActive = this.isActivate();
            this.setActivate(true);
            super.m_8107_();
            // Restoring right after the inherited step keeps the forced value from sticking, so
            // the wall's own activation state survives the tick.
            this.setActivate(trueActive);
            // The service is skipped once m_213877_ reports true after the inherited step.
            if (!this.m_213877_()) {
                AxisBarricadeService.tick(this);
            }
            ci.cancel();
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void axis$dismiss(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Walls without the AxisBarrier key fall through to TotemicWall's own hurt.
        if (this.getPersistentData().m_128441_("AxisBarrier")) {
            if (source.m_276093_(ModDamageSource.DISMISSED)) {
                if (!this.m_9236_().f_46443_) {
                    AxisBarricadeService.finish(this, AxisCombatData.Reason.DISMISSED);
                }
                cir.setReturnValue(false);
            } else {
                // Armor scales incoming damage down
                float defense = (float) Math.max(0.0, this.m_21133_(Attributes.f_22284_));
                // The factor is 12 / (12 + armor). With 12 armor, 10 damage becomes 10 * 12 / 24 =
                // 5. With 0 armor nothing changes, and a negative armor value is clamped to 0
                // first. The call goes to AbstractMonolith's m_6469_, not TotemicWall's.
                cir.setReturnValue(super.m_6469_(source, amount * 12.0F / (12.0F + defense)));
            }
        }
    }

    /**
     * Decided at HEAD, so barrier walls are never reported invulnerable, whatever TotemicWall's
     * own check would return.
     */
    @Inject(method = "isInvulnerable", at = @At("HEAD"), cancellable = true)
    private void axis$damageable(CallbackInfoReturnable<Boolean> cir) {
        if (this.getPersistentData().m_128441_("AxisBarrier")) {
            cir.setReturnValue(false);
        }
    }
}
