/*
 * Turns Goety scatter mines whose owner AxisScatterService reports as enhanced into "mother"
 * mines. A mother mine gets a larger trigger box, a single pulse particle, a tripled lifetime and
 * a custom burst in place of the normal trigger. The mother flag lives in synced entity data so
 * client-side event handling can see it. It is also copied into persistent data so a reload
 * restores it through readAdditionalSaveData. Boss-placed mines carry extra persistent keys: each
 * server tick resolves their owner and lets AxisScatterService decide whether the mine waits, is
 * discarded, explodes or carries on.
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
     * Synced boolean marking a mother mine; while it is false, every injected branch below returns
     * early and the target behaves unchanged.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> axis$scatterMother = SynchedEntityData.m_135353_(ScatterMine.class, EntityDataSerializers.f_135035_);
    /**
     * Applied once per mine, so a mine with 200 life ticks becomes round(200 * 3.0) = 600.
     */
    @Unique
    private static final double axis$MOTHER_LIFETIME_MULTIPLIER = 3.0;

    protected ScatterMineMixin(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Registers the flag with a default of false after the target's own entries, so every mine
     * starts as an ordinary one.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void axis$defineMother(CallbackInfo ci) { this.f_19804_.m_135372_(axis$scatterMother, false); }

    @Override public boolean axis$isScatterMother() { return this.f_19804_.m_135370_(axis$scatterMother); }
    @Override public void axis$setScatterMother(boolean mother) { this.f_19804_.m_135381_(axis$scatterMother, mother); }

    @Inject(method = "setOwner", at = @At("TAIL"), remap = false)
    private void axis$markMother(LivingEntity owner, CallbackInfo ci) {
        // A null owner or an already-marked mine is left alone, so setting the owner again never
        // clears the flag.
        if (owner == null || axis$isScatterMother()) return;
        if (!AxisScatterService.enhanced(owner)) return;
        axis$setScatterMother(true);
        // The persistent copy is what lets the flag come back when the mine is loaded.
        this.getPersistentData().m_128379_("AxisScatterMother", true);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void axis$loadMother(CompoundTag tag, CallbackInfo ci) {
        // Accepts the key either at the top level of the saved tag or nested under ForgeData; the
        // flag is only ever set on load, never cleared.
        if (tag.m_128471_("AxisScatterMother") || tag.m_128469_("ForgeData").m_128471_("AxisScatterMother")) axis$setScatterMother(true);
    }

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;inflate(DDD)Lnet/minecraft/world/phys/AABB;")
    )
    private AABB axis$sensitiveBox(AABB box, double x, double y, double z, Operation<AABB> original) {
        // Ordinary mines keep the target's inflate values; mothers use one radius from the
        // configured sensitive radius and the mine's extra radius, halved vertically, so size 4
        // gives inflate(4, 2, 4).
        if (!axis$isScatterMother()) return original.call(box, x, y, z);
        double size = AxisScatterService.sensitiveRadius(Config.read(Config.TOOLS.axisMundi.scatterSensitiveRadius), ((ScatterMine)(Object) this).getExtraRadius());
        return original.call(box, size, size / 2.0, size);
    }

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;sendParticles(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I")
    )
    private int axis$motherPulse(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                 int count, double dx, double dy, double dz, double speed, Operation<Integer> original) {
        // For mothers, each sendParticles call in tick becomes one AxisMinePulseOption particle
        // sized to the same radius as the trigger box, with count 1 and no spread or speed.
        if (!axis$isScatterMother()) return original.call(level, particle, x, y, z, count, dx, dy, dz, speed);
        double size = AxisScatterService.sensitiveRadius(Config.read(Config.TOOLS.axisMundi.scatterSensitiveRadius), ((ScatterMine)(Object) this).getExtraRadius());
        return original.call(level, new AxisMinePulseOption((float) size), x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void axis$extendLifetime(CallbackInfo ci) {
        // Cancelling at this point skips the target's whole tick for that tick.
        if (!axis$isScatterMother()) return;
        ScatterMine self = (ScatterMine)(Object) this;
        if (!(self.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag data = self.getPersistentData();
        // Boss-placed mines follow their owner's state before the one-time lifetime extension.
        if (data.m_128425_("AxisBossMineExpires", 99)) {
            LivingEntity owner = axis$resolveBossOwner(level, self, data);
            // loaded requires the owner to be in this same level and to be the very object the
            // level returns for the owner's id; valid adds further checks on the owner, and for a
            // SageEntity it also requires PHASE_ONE.
            boolean loaded = owner != null && owner.m_9236_() == level && !owner.m_213877_() && level.m_8791_(owner.m_20148_()) == owner;
            boolean valid = loaded && owner.m_6084_() && (!(owner instanceof SageEntity sage) || sage.currentPhase() == SagePhase.PHASE_ONE && !sage.m_21525_());
            // WAIT_OWNER freezes the mine for this tick, DISCARD removes it, and EXPLODE triggers
            // it, which for a mother runs the burst below; any other result falls through to the
            // lifetime step.
            switch (AxisScatterService.bossMineTick(data, level.m_46467_(), loaded, valid)) {
                case WAIT_OWNER -> { ci.cancel(); return; }
                case DISCARD -> { self.m_146870_(); ci.cancel(); return; }
                case EXPLODE -> { self.trigger(); ci.cancel(); return; }
                default -> {}
            }
        }
        // The saved AxisScatterLifeExtended marker keeps the multiplier from applying on every
        // tick or again after a reload.
        if (data.m_128471_("AxisScatterLifeExtended")) return;
        data.m_128379_("AxisScatterLifeExtended", true);
        self.lifeTicks = (int) Math.round(self.lifeTicks * axis$MOTHER_LIFETIME_MULTIPLIER);
    }

    /**
     * Without a stored AxisBossMineOwner id, returns the current owner. With one, it returns null
     * unless the level finds a living entity for that id, and it reassigns the owner when it
     * differs, which re-enters the setOwner hook above.
     */
    @Unique
    private LivingEntity axis$resolveBossOwner(ServerLevel level, ScatterMine self, CompoundTag data) {
        if (!data.m_128403_("AxisBossMineOwner")) return self.getOwner();
        Entity loaded = level.m_8791_(data.m_128342_("AxisBossMineOwner"));
        if (!(loaded instanceof LivingEntity living)) return null;
        if (self.getOwner() != living) self.setOwner(living);
        return living;
    }

    @Inject(method = "handleEntityEvent", at = @At("HEAD"), cancellable = true)
    private void axis$motherVisuals(byte id, CallbackInfo ci) {
        if (!axis$isScatterMother()) return;
        ScatterMine self = (ScatterMine)(Object) this;
        // Event 4 plays AxisScatterVisuals.minePulse instead of the target's handling; event 6
        // sets growTick to 1, the same value the server sets after a successful burst.
        if (id == 4) { AxisScatterVisuals.minePulse(self.m_9236_(), self.m_20208_(0.5), self.m_20187_(), self.m_20262_(0.5), self.m_9236_().f_46441_); ci.cancel(); }
        else if (id == 6) { self.growTick = 1; ci.cancel(); }
    }

    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$burst(CallbackInfo ci) {
        // For mothers the target's trigger never runs: the cancel at the end applies even on a
        // client level, where nothing else happens.
        if (!axis$isScatterMother()) return;
        ScatterMine self = (ScatterMine)(Object) this;
        if (self.m_9236_() instanceof ServerLevel level) {
            CompoundTag data = self.getPersistentData();
            LivingEntity owner = axis$resolveBossOwner(level, self, data);
            boolean foreignBossLifetime = data.m_128425_("AxisBossMineExpires", 99);
            boolean validOwner = owner != null && !owner.m_213877_() && owner.m_6084_()
                    && level.m_8791_(owner.m_20148_()) == owner
                    && (!(owner instanceof SageEntity sage) || sage.currentPhase() == SagePhase.PHASE_ONE && !sage.m_21525_());
            // A boss-lifetime mine whose owner fails the checks is removed without a burst;
            // otherwise a successful burst broadcasts event 6 and restarts growTick.
            if (foreignBossLifetime && !validOwner) {
                self.m_146870_();
            } else if (AxisScatterService.burst(level, self, owner)) {
                level.m_7605_(self, (byte) 6);
                self.growTick = 1;
            }
        }
        ci.cancel();
    }
}
