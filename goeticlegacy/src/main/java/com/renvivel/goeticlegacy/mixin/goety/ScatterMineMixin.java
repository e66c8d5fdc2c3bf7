/*
 * Turns scatter mines laid by an enhanced owner into "mother" mines. A mother has a larger trigger
 * box, a single scaled pulse particle, a tripled lifetime, and a custom burst in place of the
 * normal trigger. The mother flag lives in synced entity data for clients and in persistent data
 * for saves; setOwner sets it and readAdditionalSaveData restores it. Mines carrying an
 * AxisBossMineExpires tag are also gated each tick on their owner's state through
 * AxisScatterService.bossMineTick. Entity event 6 tells clients a burst happened, so growTick
 * resets on both sides.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.ScatterMine;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisMinePulseOption;
import com.renvivel.goeticlegacy.common.axis.AxisScatterCarrier;
import com.renvivel.goeticlegacy.common.axis.AxisScatterService;
import com.renvivel.goeticlegacy.common.axis.AxisScatterVisuals;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScatterMine.class)
public abstract class ScatterMineMixin extends Entity implements AxisScatterCarrier {

    /**
     * This synced boolean is registered against ScatterMine so clients can choose the mother
     * visuals in handleEntityEvent. Its default of false is set in defineSynchedData.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> axis$scatterMother = SynchedEntityData.m_135353_(
            ScatterMine.class,
            EntityDataSerializers.f_135035_);

    /**
     * This is applied once to lifeTicks, so 200 ticks become 600.
     */
    @Unique
    private static final double axis$MOTHER_LIFETIME_MULTIPLIER = 3.0D;

    protected ScatterMineMixin(EntityType<?> type, Level level) {
        super((EntityType) type, level);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void axis$defineMother(CallbackInfo ci) {
        this.f_19804_.m_135372_(axis$scatterMother, false);
    }

    @Override
    public boolean axis$isScatterMother() {
        return this.f_19804_.m_135370_(axis$scatterMother);
    }

    @Override
    public void axis$setScatterMother(boolean mother) {
        this.f_19804_.m_135381_(axis$scatterMother, mother);
    }

    @Inject(method = "setOwner", at = @At("TAIL"), remap = false)
    private void axis$markMother(LivingEntity owner, CallbackInfo ci) {
        // Marking happens only once, and only for a non-null owner that
        // AxisScatterService.enhanced accepts. The early return on an existing mother also stops
        // re-marking when axis$resolveBossOwner rebinds the owner through setOwner.
        if (owner == null || this.axis$isScatterMother()) return;
        if (!AxisScatterService.enhanced(owner)) return;
        this.axis$setScatterMother(true);
        // The mark is written to persistent data so it survives saving, since synced entity data
        // is not stored with the entity.
        this.getPersistentData().m_128379_("AxisScatterMother", true);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void axis$loadMother(CompoundTag nbt, CallbackInfo ci) {
        // The tag is accepted either at the top level or inside the nested ForgeData compound.
        if (nbt.m_128471_("AxisScatterMother")
                || nbt.m_128469_("ForgeData").m_128471_("AxisScatterMother")) {
            this.axis$setScatterMother(true);
        }
    }

    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/AABB;inflate(DDD)Lnet/minecraft/world/phys/AABB;"))
    private AABB axis$sensitiveBox(AABB base, double x, double y, double z, Operation<AABB> original) {
        if (!this.axis$isScatterMother()) {
            return original.call(base, x, y, z);
        }
        var mine = (ScatterMine) (Object) this;
        // Mothers replace the inflate amounts with a radius taken from config and the mine's extra
        // radius, using half of it vertically. A scale of 4 inflates the box by 4, 2 and 4.
        double scale = AxisScatterService.sensitiveRadius(
                Config.AXIS_MUNDI.scatterSensitiveRadius.get(),
                mine.getExtraRadius());
        return original.call(base, scale, scale / 2.0D, scale);
    }

    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;sendParticles(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I"))
    private int axis$motherPulse(ServerLevel level, ParticleOptions particle, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed, Operation<Integer> original) {
        if (!this.axis$isScatterMother()) {
            return original.call(level, particle, x, y, z, count, dx, dy, dz, speed);
        }
        var mine = (ScatterMine) (Object) this;
        double scale = AxisScatterService.sensitiveRadius(
                Config.AXIS_MUNDI.scatterSensitiveRadius.get(),
                mine.getExtraRadius());
        // Mothers swap the original particles for one AxisMinePulseOption sized to the sensitive
        // radius, with count 1 and no spread or speed, so the pulse matches the trigger box.
        return original.call(level, new AxisMinePulseOption((float) scale), x, y, z, 1, 0D, 0D, 0D, 0D);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void axis$extendLifetime(CallbackInfo ci) {
        if (!this.axis$isScatterMother()) return;

        var mine = (ScatterMine) (Object) this;
        if (!(mine.m_9236_() instanceof ServerLevel level)) return;

        var persistent = mine.getPersistentData();
        // 99 matches any numeric tag type
        if (persistent.m_128425_("AxisBossMineExpires", 99)) {
            var owner = this.axis$resolveBossOwner(level, mine, persistent);
            // ready means the resolved owner is in this level, is not removed, and looking it up
            // in the level by its id gives back this same instance. bossReady also needs the owner
            // alive and, for a SageEntity, in PHASE_ONE with the m_21525_ check false.
            boolean ready = owner != null
                    && owner.m_9236_() == level
                    && !owner.m_213877_()
                    && level.m_8791_(owner.m_20148_()) == owner;
            boolean bossReady = ready
                    && owner.m_6084_()
                    && (!(owner instanceof SageEntity sage)
                    || sage.currentPhase() == SagePhase.PHASE_ONE && !sage.m_21525_());
            switch (AxisScatterService.bossMineTick(persistent, level.m_46467_(), ready, bossReady)) {
                case WAIT_OWNER -> {
                    // Cancelling the whole tick leaves the mine idle until bossMineTick stops
                    // answering WAIT_OWNER.
                    ci.cancel();
                    return;
                }
                case DISCARD -> {
                    mine.m_146870_();
                    ci.cancel();
                    return;
                }
                case EXPLODE -> {
                    // trigger is handled by axis$burst below, because only mothers reach this
                    // code.
                    mine.trigger();
                    ci.cancel();
                    return;
                }
                default -> {
                }
            }
        }

        // The persistent flag makes the multiplier apply once per mine, including across reloads,
        // instead of compounding on every tick.
        if (persistent.m_128471_("AxisScatterLifeExtended")) return;

        persistent.m_128379_("AxisScatterLifeExtended", true);
        mine.lifeTicks = (int) Math.round(mine.lifeTicks * axis$MOTHER_LIFETIME_MULTIPLIER);
    }

    @Unique
    private LivingEntity axis$resolveBossOwner(ServerLevel level, ScatterMine mine, CompoundTag persistent) {
        // Without a stored owner id, the mine's current owner is used. A stored id that finds no
        // living entity yields null. A found owner is rebound to the mine when it differs.
        if (!persistent.m_128403_("AxisBossMineOwner")) return mine.getOwner();
        var entity = level.m_8791_(persistent.m_128342_("AxisBossMineOwner"));
        if (!(entity instanceof LivingEntity owner)) return null;
        if (mine.getOwner() != owner) {
            mine.setOwner(owner);
        }
        return owner;
    }

    @Inject(method = "handleEntityEvent", at = @At("HEAD"), cancellable = true)
    private void axis$motherVisuals(byte id, CallbackInfo ci) {
        if (!this.axis$isScatterMother()) return;

        var mine = (ScatterMine) (Object) this;
        // Event 4 plays AxisScatterVisuals.minePulse instead of the default handling. Event 6,
        // broadcast by axis$burst, sets growTick to 1 on the client as the server does. Other ids
        // fall through to the original code.
        if (id == 4) {
            AxisScatterVisuals.minePulse(
                    mine.m_9236_(),
                    mine.m_20208_(0.5D),
                    mine.m_20187_(),
                    mine.m_20262_(0.5D),
                    mine.m_9236_().f_46441_);
            ci.cancel();
        } else if (id == 6) {
            mine.growTick = 1;
            ci.cancel();
        }
    }

    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$burst(CallbackInfo ci) {
        if (!this.axis$isScatterMother()) return;

        var mine = (ScatterMine) (Object) this;
        if (mine.m_9236_() instanceof ServerLevel level) {
            var persistent = mine.getPersistentData();
            var owner = this.axis$resolveBossOwner(level, mine, persistent);
            // A boss mine is removed without bursting when its owner is missing, removed, not
            // alive, or no longer the instance the level finds. The same happens when the owner is
            // a Sage outside PHASE_ONE or with m_21525_ true.
            if (persistent.m_128425_("AxisBossMineExpires", 99)
                    && (owner == null
                    || owner.m_213877_()
                    || !owner.m_6084_()
                    || level.m_8791_(owner.m_20148_()) != owner
                    || owner instanceof SageEntity sage
                    && (sage.currentPhase() != SagePhase.PHASE_ONE || sage.m_21525_()))) {
                mine.m_146870_();
            } else if (AxisScatterService.burst(level, mine, owner)) {
                level.m_7605_(mine, (byte) 6);
                mine.growTick = 1;
            }
        }
        // The original trigger never runs for a mother, on either side.
        ci.cancel();
    }
}
