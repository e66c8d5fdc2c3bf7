/*
 * A turret built on Volcano. Its visual state, state start time and attack timing are set from
 * outside through syncVisualState and syncAttacks. Each is kept in a synced data slot, and the
 * getters read them back from there. The limited life is recomputed from persistent data in
 * ownedTick, before saving and after loading. That happens only when f_46443_ is not set and the
 * AxisTurret flag is present. Loading also resets two attributes from VolcanoConfig for AxisTurret
 * data that lacks LedgerVersion.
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
	/**
	 * Holds a TurretState ordinal, not the enum itself; visualState turns it back into a constant.
	 */
	private static final EntityDataAccessor<Integer> VISUAL_STATE = SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Long> STATE_SINCE = SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_244073_);
	/**
	 * Holds one tag with the four timestamps, ShellStep and LoadedMask; syncAttacks replaces it as
	 * a whole.
	 */
	private static final EntityDataAccessor<CompoundTag> ATTACK_STATE = SynchedEntityData.m_135353_(AxisEruptionTurretEntity.class, EntityDataSerializers.f_135042_);

	public AxisEruptionTurretEntity(EntityType<? extends Owned> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Sets three attributes on top of setCustomAttributes: f_22276_ to 100, f_22284_ to 6 and
		// f_22285_ to 0. For qualifying saved data, m_7378_ later replaces the first two with
		// config values.
		return setCustomAttributes().m_22268_(Attributes.f_22276_, 100.0D).m_22268_(Attributes.f_22284_, 6.0D).m_22268_(Attributes.f_22285_, 0.0D);
	}

	@Override
	public boolean m_6673_(DamageSource source) {
		// This check runs first, so sources tagged f_268738_ get false even while DESCENDING or
		// when m_213877_ holds.
		if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
		// && binds tighter than ||, so the f_268745_ tag test only counts together with m_5825_;
		// DESCENDING or m_213877_ alone give true.
		return this.m_213877_() || this.visualState() == AxisCombatData.TurretState.DESCENDING
				|| source.m_269533_(DamageTypeTags.f_268745_) && this.m_5825_();
	}

	@Override
	public boolean m_5829_() {
		// Uses the same DESCENDING test as the damage check, and m_6087_ returns this same value.
		return this.m_6084_() && this.visualState() != AxisCombatData.TurretState.DESCENDING;
	}

	@Override
	public boolean m_6087_() {
		return this.m_5829_();
	}

	public void ownedTick() {
		syncLifespan();
	}

	private void syncLifespan() {
		// Without the AxisTurret flag, or when f_46443_ is set, the current limited life is left
		// as it is. Otherwise it is derived from the persistent data and the current game time
		// through AxisVolcanoCycle.remainingLife.
		if (!this.m_9236_().f_46443_ && this.getPersistentData().m_128471_("AxisTurret")) {
			setLimitedLife(AxisVolcanoCycle.remainingLife(this.getPersistentData(), this.m_9236_().m_46467_()));
		}
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// Runs before the superclass writes its data, so the life that gets saved matches the game
		// time at the moment of saving.
		syncLifespan();
		super.m_7380_(compound);
	}

	@Override
	protected SoundEvent m_7975_(DamageSource source) {
		return SoundEvents.f_144242_;
	}

	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		// f_20890_ is read after the superclass call, so beginRemoval runs only if that call left
		// it set, and never when f_46443_ is set.
		if (this.f_20890_ && !this.m_9236_().f_46443_) AxisEruptionService.beginRemoval(this, AxisCombatData.Reason.REMOVED);
	}

	// Turrets drop no death loot.
	@Override
	protected void m_6668_(DamageSource source) {
	}

	@Override
	protected void m_8097_() {
		// These defaults stand until the first sync: EMERGING, time 0 and an empty attack tag,
		// which the getters read through AxisVolcanoCycle.
		super.m_8097_();
		this.f_19804_.m_135372_(VISUAL_STATE, AxisCombatData.TurretState.EMERGING.ordinal());
		this.f_19804_.m_135372_(STATE_SINCE, 0L);
		this.f_19804_.m_135372_(ATTACK_STATE, new CompoundTag());
	}

	public AxisCombatData.TurretState visualState() {
		int index = this.f_19804_.m_135370_(VISUAL_STATE);
		// An out-of-range ordinal, such as -1, gives IDLE instead of an array index exception.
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
		// Builds a fresh tag that holds only these six keys, so nothing else in data reaches the
		// synced value. The four times pass through AxisVolcanoCycle.since and the mask through
		// loadedMask.
		CompoundTag snapshot = new CompoundTag();
		for (String key : new String[]{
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
		// Clamps progress to between 0.05 and 1. The height is 3 times progress, so it ranges from
		// 0.15 to 3.0, and the width stays 2.75.
		float progress = Math.max(0.05F, Math.min(1.0F, this.getAge() / localEmergingTime()));
		return EntityDimensions.m_20395_(2.75F, 3.0F * progress);
	}

	@Override
	public AABB m_6921_() {
		// Grows the box by 1, 3 and 1 on each side, so even the shortest box of 0.15 spans more
		// than the full 3.0 height.
		return this.m_20191_().m_82377_(1.0D, 3.0D, 1.0D);
	}

	public void syncVisualState(AxisCombatData.TurretState state, long since) {
		// The ordinal and the time are written together, so visualState and visualStateSince
		// always change at once.
		this.f_19804_.m_135381_(VISUAL_STATE, state.ordinal());
		this.f_19804_.m_135381_(STATE_SINCE, since);
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Reads the persistent values straight from the ForgeData sub-tag of the loaded compound.
		CompoundTag data = compound.m_128469_("ForgeData");
		// Takes the health fraction before the maximum changes and reapplies it after. For
		// example, 50 of 100 with a configured 150 becomes 75.
		if (!data.m_128441_("LedgerVersion") && data.m_128471_("AxisTurret")) {
			float fraction = this.m_21223_() / this.m_21233_();
			this.m_21051_(Attributes.f_22276_).m_22100_(VolcanoConfig.HEALTH.get());
			this.m_21051_(Attributes.f_22284_).m_22100_(VolcanoConfig.ARMOR.get());
			this.m_21153_(this.m_21233_() * fraction);
		}
		AxisCombatData.TurretState state;
		// An absent or unknown State name makes valueOf throw, and the turret then falls back to
		// EMERGING.
		try {
			state = AxisCombatData.TurretState.valueOf(data.m_128461_("State"));
		} catch (IllegalArgumentException ignored) {
			state = AxisCombatData.TurretState.EMERGING;
		}
		// The synced slots are filled from the saved data after super has loaded, and only then is
		// the life recomputed.
		this.syncVisualState(state, data.m_128454_("StateSince"));
		this.syncAttacks(data);
		syncLifespan();
	}
}
