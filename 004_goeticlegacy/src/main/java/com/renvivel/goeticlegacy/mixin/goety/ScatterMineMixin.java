package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.ScatterMine;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisMinePulseOption;
import com.renvivel.goeticlegacy.common.axis.AxisScatterCarrier;
import com.renvivel.goeticlegacy.common.axis.AxisScatterService;
import com.renvivel.goeticlegacy.common.axis.AxisScatterVisuals;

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
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks Scatter Mines of enhanced casters as mothers. A mother gets a trigger box and pulse
 * particle sized by the sensitive radius, a longer lifetime, its own visuals and a burst in place
 * of Goety's trigger; other mines keep Goety's behaviour.
 */
@Mixin(ScatterMine.class)
public abstract class ScatterMineMixin extends Entity implements AxisScatterCarrier {
    /**
     * Synced data, so clients see mother state for visuals and sounds. It must be defined in
     * defineSynchedData before any get or set.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> axis$scatterMother = SynchedEntityData.m_135353_(
            ScatterMine.class, EntityDataSerializers.f_135035_);
    /**
     * Example: a mine with 200 life ticks lives 600 once marked as a mother.
     */
    @Unique
    private static final double axis$MOTHER_LIFETIME_MULTIPLIER = 3.0D;

    protected ScatterMineMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void axis$defineMother(CallbackInfo ci) {
        // Every mine defines the entry as false, so reads on ordinary mines always have a value.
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
        // A null owner or an already-marked mine is skipped, so marking happens at most once.
        if (owner == null || axis$isScatterMother()) return;
        if (AxisScatterService.enhanced(owner)) {
            axis$setScatterMother(true);
            // The mother flag is also kept in the entity's persistent data.
            this.getPersistentData().m_128379_("AxisScatterMother", true);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void axis$loadMother(CompoundTag tag, CallbackInfo ci) {
        // Restores the synced marker only when the loaded tag has AxisScatterMother set; otherwise
        // it stays false.
        if (tag.m_128471_("AxisScatterMother")) axis$setScatterMother(true);
    }

    // A mother's trigger box follows the sensitive radius instead of Goety's inflate.
    @Redirect(method = "tick", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/phys/AABB;inflate(DDD)Lnet/minecraft/world/phys/AABB;"))
    private AABB axis$sensitiveBox(AABB box, double x, double y, double z) {
        // Non-mothers get the inflate call with Goety's own arguments.
        if (!axis$isScatterMother()) return box.m_82377_(x, y, z);
        double size = AxisScatterService.sensitiveRadius(Config.AXIS_MUNDI.scatterSensitiveRadius.get(),
                ((ScatterMine) (Object) this).getExtraRadius()); // mine upgrades keep applying
        // Vertical reach is half the horizontal. Example: size 4 inflates by 4, 2, 4.
        return box.m_82377_(size, size / 2.0D, size);
    }

    /**
     * A mother sends a single {@link AxisMinePulseOption} carrying the sensitive radius in place of
     * Goety's particles.
     */
    @Redirect(method = "tick", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;sendParticles"
                    + "(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I"))
    private int axis$motherPulse(ServerLevel level, ParticleOptions type, double x, double y, double z,
                                 int count, double dx, double dy, double dz, double speed) {
        // Non-mothers send Goety's particles unchanged.
        if (!axis$isScatterMother()) return level.m_8767_(type, x, y, z, count, dx, dy, dz, speed);
        double size = AxisScatterService.sensitiveRadius(Config.AXIS_MUNDI.scatterSensitiveRadius.get(),
                ((ScatterMine) (Object) this).getExtraRadius());
        // One particle with zero spread and speed; the pulse option itself carries the size.
        return level.m_8767_(new AxisMinePulseOption((float) size), x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Multiplies a mother's lifetime on the server. Applied once: a flag in the persistent data
     * keeps it from being applied again.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void axis$extendLifetime(CallbackInfo ci) {
        // Mothers only, and only on the server, which owns lifeTicks.
        if (!axis$isScatterMother()) return;
        ScatterMine self = (ScatterMine) (Object) this;
        if (self.m_9236_().f_46443_) return;
        CompoundTag data = self.getPersistentData();
        // The flag lives in persistent data, which is saved with the entity, so a reloaded mother
        // is not extended again.
        if (data.m_128471_("AxisScatterLifeExtended")) return;
        data.m_128379_("AxisScatterLifeExtended", true);
        // Rounded back to int, e.g. 150 ticks becomes 450.
        self.lifeTicks = (int) Math.round(self.lifeTicks * axis$MOTHER_LIFETIME_MULTIPLIER);
    }

    @Inject(method = "handleEntityEvent", at = @At("HEAD"), cancellable = true)
    private void axis$motherVisuals(byte id, CallbackInfo ci) {
        if (!axis$isScatterMother()) return;
        ScatterMine self = (ScatterMine) (Object) this;
        if (id == 4) { // the mother's own pulse visuals instead of Goety's
            AxisScatterVisuals.minePulse(self.m_9236_(), self.m_20208_(0.5D), self.m_20187_(),
                    self.m_20262_(0.5D), self.m_9236_().f_46441_);
            ci.cancel();
        } else if (id == 6) { // sent by the burst
            // Mirrors the server setting growTick in axis$burst, so client growth starts together
            // with the burst.
            self.growTick = 1; // growth starts at the burst
            ci.cancel();
        }
    }

    /**
     * A mother bursts instead of running Goety's trigger.
     */
    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$burst(CallbackInfo ci) {
        if (!axis$isScatterMother()) return;
        ScatterMine self = (ScatterMine) (Object) this;
        if (self.m_9236_() instanceof ServerLevel level) {
            // Event 6 tells clients to start growth; it is sent before the burst runs.
            level.m_7605_(self, (byte) 6);
            AxisScatterService.burst(level, self, self.getOwner());
            self.growTick = 1;
        }
        // Cancelled on both sides, so Goety's trigger never runs for a mother, even on the client.
        ci.cancel();
    }

}
