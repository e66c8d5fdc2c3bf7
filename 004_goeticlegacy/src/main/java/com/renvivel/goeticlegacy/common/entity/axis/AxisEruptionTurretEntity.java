/*
 * A Volcano subtype that mirrors combat state for clients instead of running its own loop. A
 * visual state with its start time comes in through syncVisualState, and a trimmed attack snapshot
 * comes in through syncAttacks; m_7378_ calls both when loading from the ForgeData sub-tag. The
 * getters read these values back out of synched data. ownedTick and m_6668_ are emptied, and death
 * hands off to AxisEruptionService.beginRemoval. While the state is DESCENDING the turret counts
 * as invulnerable and non-pickable, and its height grows from a small floor to 3.0 as it emerges.
 */
package com.renvivel.goeticlegacy.common.entity.axis;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.common.entities.neutral.Volcano;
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

public final class AxisEruptionTurretEntity extends Volcano {
    private static final EntityDataAccessor<Integer> VISUAL_STATE = SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> STATE_SINCE = SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<CompoundTag> ATTACK_STATE = SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_135042_);

    public AxisEruptionTurretEntity(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Volcano.setCustomAttributes()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22285_, 0.0);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Sources tagged f_268738_ are checked first and always get through, even while DESCENDING
        // or once m_213877_ is true.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        return this.m_213877_()
                || this.visualState() == AxisCombatData.TurretState.DESCENDING
                || source.m_269533_(DamageTypeTags.f_268745_) && this.m_5825_();
    }

    @Override
    public boolean m_5829_() {
        // This is tied to the visual state so a sinking turret stops being hit. m_6087_ reuses
        // this result.
        return this.m_6084_() && this.visualState() != AxisCombatData.TurretState.DESCENDING;
    }

    @Override
    public boolean m_6087_() {
        return this.m_5829_();
    }

    @Override
    public void ownedTick() {
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_144242_;
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // This runs only on the server and only when f_20890_ is set after super, so clients never
        // start the removal.
        if (this.f_20890_ && !this.m_9236_().f_46443_) {
            AxisEruptionService.beginRemoval(this, AxisCombatData.Reason.REMOVED);
        }
    }

    @Override
    protected void m_6668_(DamageSource source) {
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Initial synched values are EMERGING from time 0 and an empty attack tag.
        this.f_19804_.m_135372_(VISUAL_STATE, AxisCombatData.TurretState.EMERGING.ordinal());
        this.f_19804_.m_135372_(STATE_SINCE, 0L);
        this.f_19804_.m_135372_(ATTACK_STATE, new CompoundTag());
    }

    public AxisCombatData.TurretState visualState() {
        int index = this.f_19804_.m_135370_(VISUAL_STATE);
        // An ordinal outside the enum, such as -1, falls back to IDLE, not EMERGING.
        return index >= 0 && index < AxisCombatData.TurretState.values().length
                ? AxisCombatData.TurretState.values()[index]
                : AxisCombatData.TurretState.IDLE;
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

    public void syncAttacks(CompoundTag data) {
        // A fresh tag is built on each call and keeps only the four timestamps, ShellStep and
        // LoadedMask. Any other keys in data are never put into synched data.
        CompoundTag snapshot = new CompoundTag();
        for (String key : new String[] { "ShellSince", "WaveSince", "ReloadSince", "NextShellStep" }) {
            snapshot.m_128356_(key, AxisVolcanoCycle.since(data, key));
        }
        snapshot.m_128405_("ShellStep", data.m_128451_("ShellStep"));
        snapshot.m_128405_("LoadedMask", AxisVolcanoCycle.loadedMask(data));
        this.f_19804_.m_135381_(ATTACK_STATE, snapshot);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The ratio of age to emerging time is clamped to [0.05, 1]. A ratio of 0.25 gives height
        // 0.75, anything at or below 0.05 gives 0.15, and the width stays 2.75.
        float progress = Math.max(0.05F, Math.min(1.0F, this.getAge() / this.localEmergingTime()));
        return EntityDimensions.m_20395_(2.75F, 3.0F * progress);
    }

    @Override
    public AABB m_6921_() {
        // The box is widened by 1 horizontally and 3 vertically beyond the entity's own box.
        return this.m_20191_().m_82377_(1.0, 3.0, 1.0);
    }

    public void syncVisualState(AxisCombatData.TurretState state, long since) {
        this.f_19804_.m_135381_(VISUAL_STATE, state.ordinal());
        this.f_19804_.m_135381_(STATE_SINCE, since);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        CompoundTag data = tag.m_128469_("ForgeData");
        // A tag flagged AxisTurret without LedgerVersion gets base health and armor from
        // VolcanoConfig while keeping the same health fraction. For example, 50 of 100 with a
        // configured 200 becomes 100 of 200.
        if (!data.m_128441_("LedgerVersion") && data.m_128471_("AxisTurret")) {
            float fraction = this.m_21223_() / this.m_21233_();
            this.m_21051_(Attributes.f_22276_).m_22100_(VolcanoConfig.HEALTH.get());
            this.m_21051_(Attributes.f_22284_).m_22100_(VolcanoConfig.ARMOR.get());
            // m_21233_ is read after the new base value is set, so the fraction is applied to the
            // new maximum.
            this.m_21153_(this.m_21233_() * fraction);
        }
        AxisCombatData.TurretState state;
        try {
            // A state name that matches no TurretState constant throws, and the state falls back
            // to EMERGING.
            state = AxisCombatData.TurretState.valueOf(data.m_128461_("State"));
        } catch (IllegalArgumentException ignored) {
            state = AxisCombatData.TurretState.EMERGING;
        }
        this.syncVisualState(state, data.m_128454_("StateSince"));
        this.syncAttacks(data);
    }
}
