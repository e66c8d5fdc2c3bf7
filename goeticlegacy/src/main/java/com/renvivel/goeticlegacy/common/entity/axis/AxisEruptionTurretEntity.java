/*
 * A turret built on Volcano that keeps its visual state, that state's start time and a snapshot of
 * its attack timeline in synced entity data, which the getters read. Server code pushes changes
 * through syncVisualState and syncAttacks. Loading rebuilds both from the ForgeData tag, then
 * recomputes the limited life through AxisVolcanoCycle, which ownedTick and saving also refresh.
 * Several overrides depend on whether the state is DESCENDING, the dimensions scale with age, and
 * a qualifying death hands removal to AxisEruptionService.
 */
package com.renvivel.goeticlegacy.common.entity.axis;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.common.entities.neutral.Volcano;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoCycle;
import com.renvivel.goeticlegacy.config.VolcanoConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeConfigSpec;

public final class AxisEruptionTurretEntity extends Volcano {
    /**
     * The state is stored as an enum ordinal so it fits an integer serializer; visualState maps it
     * back.
     */
    private static final EntityDataAccessor<Integer> VISUAL_STATE =
            SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> STATE_SINCE =
            SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_244073_);
    /**
     * One tag carries the whole attack timeline, so syncAttacks replaces it in a single update.
     */
    private static final EntityDataAccessor<CompoundTag> ATTACK_STATE =
            SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_135042_);

    public AxisEruptionTurretEntity(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Volcano.setCustomAttributes()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22285_, 0.0D);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Sources with the f_268738_ tag are rejected before any state check, so DESCENDING or
        // m_213877_ cannot override them.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        return this.m_213877_()
                || this.visualState() == AxisCombatData.TurretState.DESCENDING
                || source.m_269533_(DamageTypeTags.f_268745_) && this.m_5825_();
    }

    @Override
    public boolean m_5829_() {
        // A living turret returns false here once it starts DESCENDING; m_6087_ mirrors this
        // result.
        return this.m_6084_()
                && this.visualState() != AxisCombatData.TurretState.DESCENDING;
    }

    @Override
    public boolean m_6087_() {
        return this.m_5829_();
    }

    public void ownedTick() {
        syncLifespan();
    }

    private void syncLifespan() {
        // Runs only when f_46443_ is false and the persistent data carries the AxisTurret flag.
        // The remaining life is then derived from that data and the level's m_46467_ value.
        if (!this.m_9236_().f_46443_ && getPersistentData().m_128471_("AxisTurret")) {
            setLimitedLife(AxisVolcanoCycle.remainingLife(getPersistentData(), this.m_9236_().m_46467_()));
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // The lifespan is refreshed before the superclass writes the tag, so the saved limited
        // life is current.
        syncLifespan();
        super.m_7380_(tag);
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_144242_;
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // The superclass runs first. Removal is started only if f_20890_ is then set and f_46443_
        // is false.
        if (this.f_20890_ && !this.m_9236_().f_46443_) {
            AxisEruptionService.beginRemoval(this, AxisCombatData.Reason.REMOVED);
        }
    }

    // The turret drops no loot on death.
    @Override
    protected void m_6668_(DamageSource source) {
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // New turrets start EMERGING at time zero with an empty attack tag until the server syncs
        // real values.
        this.f_19804_.m_135372_(VISUAL_STATE, AxisCombatData.TurretState.EMERGING.ordinal());
        this.f_19804_.m_135372_(STATE_SINCE, 0L);
        this.f_19804_.m_135372_(ATTACK_STATE, new CompoundTag());
    }

    public AxisCombatData.TurretState visualState() {
        int value = this.f_19804_.m_135370_(VISUAL_STATE);
        // An ordinal outside the enum's range reads as IDLE rather than throwing.
        return value < 0 || value >= AxisCombatData.TurretState.values().length
                ? AxisCombatData.TurretState.IDLE
                : AxisCombatData.TurretState.values()[value];
    }

    public long visualStateSince() {
        return this.f_19804_.m_135370_(STATE_SINCE);
    }

    public long shellSince() {
        return AxisVolcanoCycle.since(this.f_19804_.m_135370_(ATTACK_STATE), "ShellSince");
    }

    public long nextShellStep() {
        return AxisVolcanoCycle.since(this.f_19804_.m_135370_(ATTACK_STATE), "NextShellStep");
    }

    public int shellStep() {
        return this.f_19804_.m_135370_(ATTACK_STATE).m_128451_("ShellStep");
    }

    public long waveSince() {
        return AxisVolcanoCycle.since(this.f_19804_.m_135370_(ATTACK_STATE), "WaveSince");
    }

    public long reloadSince() {
        return AxisVolcanoCycle.since(this.f_19804_.m_135370_(ATTACK_STATE), "ReloadSince");
    }

    public int loadedMask() {
        return AxisVolcanoCycle.loadedMask(this.f_19804_.m_135370_(ATTACK_STATE));
    }

    /** Copies the attack timeline from the given data into the synced attack snapshot. */
    public void syncAttacks(CompoundTag data) {
        // A fresh tag is built so only these six keys are synced, each normalised through
        // AxisVolcanoCycle.
        CompoundTag snapshot = new CompoundTag();
        for (String key : new String[] {
                "ShellSince",
                "WaveSince",
                "ReloadSince",
                "NextShellStep"
        }) {
            snapshot.m_128356_(key, AxisVolcanoCycle.since(data, key));
        }
        snapshot.m_128405_("ShellStep", data.m_128451_("ShellStep"));
        snapshot.m_128405_("LoadedMask", AxisVolcanoCycle.loadedMask(data));
        this.f_19804_.m_135381_(ATTACK_STATE, snapshot);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The progress is clamped to between 0.05 and 1, so the second dimension stays between
        // 0.15 and 3.0.
        float progress = Math.max(0.05F, Math.min(1.0F, getAge() / this.localEmergingTime()));
        return EntityDimensions.m_20395_(2.75F, 3.0F * progress);
    }

    @Override
    public AABB m_6921_() {
        // The box is grown by 1 horizontally and 3 vertically on each side.
        return this.m_20191_().m_82377_(1.0D, 3.0D, 1.0D);
    }

    /** Updates the synced visual state and the time it began. */
    public void syncVisualState(AxisCombatData.TurretState state, long since) {
        this.f_19804_.m_135381_(VISUAL_STATE, state.ordinal());
        this.f_19804_.m_135381_(STATE_SINCE, since);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        CompoundTag data = tag.m_128469_("ForgeData");
        // Only tags flagged AxisTurret that lack LedgerVersion get their two attribute bases
        // replaced from VolcanoConfig.
        if (!data.m_128441_("LedgerVersion") && data.m_128471_("AxisTurret")) {
            // The ratio is taken before the bases change and multiplied back afterwards. For
            // example, 50 of 100 becomes 75 if m_21233_ rises to 150.
            float fraction = this.m_21223_() / this.m_21233_();
            this.m_21051_(Attributes.f_22276_)
                    .m_22100_(Config.read((ForgeConfigSpec.ConfigValue<Double>) VolcanoConfig.HEALTH));
            this.m_21051_(Attributes.f_22284_)
                    .m_22100_(Config.read((ForgeConfigSpec.ConfigValue<Double>) VolcanoConfig.ARMOR));
            this.m_21153_(this.m_21233_() * fraction);
        }
        AxisCombatData.TurretState state;
        // A stored name that matches no constant falls back to EMERGING.
        try {
            state = AxisCombatData.TurretState.valueOf(data.m_128461_("State"));
        } catch (IllegalArgumentException ignored) {
            state = AxisCombatData.TurretState.EMERGING;
        }
        // The superclass load comes first. The state, attacks and lifespan are then rebuilt from
        // ForgeData in that order.
        this.syncVisualState(state, data.m_128454_("StateSince"));
        this.syncAttacks(data);
        this.syncLifespan();
    }
}
