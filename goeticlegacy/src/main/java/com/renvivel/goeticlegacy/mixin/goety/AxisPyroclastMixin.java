/*
 * Gives the pyroclast projectile an optional volcano role that hands its behaviour to
 * AxisVolcanoProjectiles. The role lives in synced entity data, is mirrored by name into
 * persistent data, and is saved and loaded with the entity. With role NONE every injection returns
 * early and the projectile acts as before. With any other role, its own tick, hit, direct-hit and
 * explode logic is cancelled. AxisVolcanoProjectiles then decides finishing, missile steering and
 * shell acceleration from state kept in persistent data.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisPyroclastCarrier;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoProjectiles;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Pyroclast.class)
public abstract class AxisPyroclastMixin extends ThrowableProjectile implements AxisPyroclastCarrier {
    /**
     * Synced integer holding the role's id, so clients see the role too.
     */
    @Unique
    private static final EntityDataAccessor<Integer> axis$role = SynchedEntityData.m_135353_(Pyroclast.class,
            EntityDataSerializers.f_135028_);

    protected AxisPyroclastMixin(EntityType<? extends ThrowableProjectile> type, Level level) {
        super((EntityType) type, level);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void axis$defineRole(CallbackInfo ci) {
        // Registered with NONE as default, so fresh pyroclasts start without a role.
        this.f_19804_.m_135372_(axis$role, AxisCombatData.ProjectileRole.NONE.id());
    }

    @Override
    public AxisCombatData.ProjectileRole axis$getRole() {
        return AxisCombatData.ProjectileRole.fromId(this.f_19804_.m_135370_(axis$role));
    }

    @Override
    public void axis$setRole(AxisCombatData.ProjectileRole role) {
        this.f_19804_.m_135381_(axis$role, role.id());
        if (role == AxisCombatData.ProjectileRole.NONE) {
            this.getPersistentData().m_128473_("AxisProjectileRole");
        } else {
            this.getPersistentData().m_128359_("AxisProjectileRole", role.name());
        }
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void axis$saveRole(CompoundTag tag, CallbackInfo ci) {
        // NONE is not written, so loading a tag without this key falls back to the persistent
        // name.
        if (this.axis$getRole() != AxisCombatData.ProjectileRole.NONE) {
            tag.m_128405_("AxisSyncedRole", this.axis$getRole().id());
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void axis$loadRole(CompoundTag tag, CallbackInfo ci) {
        // Type 99 matches any numeric tag. Without the numeric id, the role comes from the name
        // kept under ForgeData. setRole runs for whichever role results, re-syncing both copies.
        this.axis$setRole(tag.m_128425_("AxisSyncedRole", 99)
                ? AxisCombatData.ProjectileRole.fromId(tag.m_128451_("AxisSyncedRole"))
                : AxisCombatData.ProjectileRole.fromSavedName(tag.m_128469_("ForgeData").m_128461_("AxisProjectileRole")));
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void axis$tick(CallbackInfo ci) {
        AxisCombatData.ProjectileRole role = this.axis$getRole();
        if (role == AxisCombatData.ProjectileRole.NONE) {
            return;
        }

        // Pyroclast's own tick body is skipped. The role-specific steps run only on the server,
        // while the parent tick at the end runs on both sides.
        ci.cancel();
        if (this.m_213877_()) {
            return;
        }

        if (this.m_9236_() instanceof ServerLevel server) {
            CompoundTag data = this.getPersistentData();
            long now = server.m_46467_();
            // The first server tick stamps an expiry 100 ticks ahead. It lives in persistent data,
            // so later ticks do not reset it.
            if (!data.m_128441_("AxisExpires")) {
                data.m_128356_("AxisExpires", now + 100L);
            }

            // Returning here skips the parent tick, so a finished projectile does not move again
            // this tick.
            if (AxisVolcanoProjectiles.shouldFinish(role, data, now, this.m_20184_().f_82480_)) {
                AxisVolcanoProjectiles.finish((Pyroclast) (Object) this);
                return;
            }

            if (role == AxisCombatData.ProjectileRole.MISSILE) {
                this.axis$steer(server);
            } else if (role == AxisCombatData.ProjectileRole.SHELL2) {
                // Second-stage shells fly without gravity. Their velocity is recomputed each tick
                // from their age since AxisBorn and the ground-scatter flag, and the impulse flag
                // pushes the new motion to clients.
                this.m_20242_(true);
                this.m_20256_(AxisVolcanoProjectiles.accelerateChild(
                        this.m_20184_(),
                        now - data.m_128454_("AxisBorn"),
                        data.m_128471_("AxisGroundScatter")
                ));
                this.f_19812_ = true;
            } else {
                // Roles other than MISSILE and SHELL2 fall under gravity.
                this.m_20242_(false);
            }
        }

        super.m_8119_();
    }

    @Unique
    private void axis$steer(ServerLevel level) {
        long now = level.m_46467_();
        long turnAt = this.getPersistentData().m_128454_("AxisTurnAt");
        if (now < turnAt) {
            return;
        }

        LivingEntity target = AxisVolcanoProjectiles.missileTarget((Pyroclast) (Object) this, level);
        if (target == null) {
            return;
        }

        turnAt = this.getPersistentData().m_128454_("AxisTurnAt");
        this.m_20256_(AxisVolcanoProjectiles.steerMissile(
                this.m_20184_(),
                this.m_20182_(),
                target.m_20191_().m_82399_(),
                target.m_20184_(),
                now - turnAt,
                this.getPersistentData().m_128451_("AxisSlot")
        ));
        this.f_19812_ = true;
    }

    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void axis$ignoreCarrier(Entity candidate, CallbackInfoReturnable<Boolean> cir) {
        // Projectiles with a role never hit the entity whose UUID is stored as AxisTurret. Without
        // that key, normal hit rules apply.
        if (this.axis$getRole() != AxisCombatData.ProjectileRole.NONE && this.getPersistentData().m_128403_("AxisTurret")
                && candidate.m_20148_().equals(this.getPersistentData().m_128342_("AxisTurret"))) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void axis$impact(HitResult hit, CallbackInfo ci) {
        if (this.axis$getRole() == AxisCombatData.ProjectileRole.NONE) {
            return;
        }

        ci.cancel();
        // Cancelled on both sides, but only the server moves the projectile to the impact point
        // and finishes it. A removed projectile is skipped.
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }

        this.m_146884_(AxisVolcanoProjectiles.impactPosition(hit));
        AxisVolcanoProjectiles.finish((Pyroclast) (Object) this, hit);
    }

    @Inject(method = "hitEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$directHit(Entity target, CallbackInfo ci) {
        if (this.axis$getRole() == AxisCombatData.ProjectileRole.NONE) {
            return;
        }

        // A direct entity hit finishes through the hit-aware path without moving to an impact
        // position.
        ci.cancel();
        AxisVolcanoProjectiles.finish((Pyroclast) (Object) this, new EntityHitResult(target));
    }

    @Inject(method = "explode", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$burst(CallbackInfo ci) {
        if (this.axis$getRole() == AxisCombatData.ProjectileRole.NONE) {
            return;
        }

        // Explosion is replaced by the no-hit finish, the same call the expiry check uses.
        ci.cancel();
        AxisVolcanoProjectiles.finish((Pyroclast) (Object) this);
    }
}
