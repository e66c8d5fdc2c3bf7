/*
 * Summoned servant whose life is bound to a lease tag that LanternSoulVizierSummons keeps for the
 * owning player under this entity's UUID. On each server tick it looks up the online owner and the
 * lease. If the owner is offline, dead, in another level or not eligible, or there is no lease,
 * the entity is discarded before the parent tick runs. While the lease holds, reconcile can turn
 * it once into a shadow: its stats are copied from the lease and its weapon look sits in the
 * synced VISUAL slot. A shadow throws swords on a cooldown and hits through a source tied to the
 * owner. Death and destroying removals report back to LanternSoulVizierSummons.
 */
package com.renvivel.goeticlegacy.common.entity;

import com.Polarice3.Goety.common.entities.hostile.illagers.Tormentor;
import com.Polarice3.Goety.common.entities.neutral.Minion;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulVizierSummons;
import com.renvivel.goeticlegacy.common.item.lantern.soul.VizierSoulDamageSource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class VizierSoulAuxiliary extends TormentorServant {
	/**
	 * Synced so clients can show the shadow name. It stays false until reconcile or load sets it.
	 */
	private static final EntityDataAccessor<Boolean> SHADOW = SynchedEntityData.m_135353_(VizierSoulAuxiliary.class,
			EntityDataSerializers.f_135035_);
	/**
	 * Item shown as the shadow's weapon and handed to each thrown sword; it is empty until it is
	 * set.
	 */
	private static final EntityDataAccessor<ItemStack> VISUAL = SynchedEntityData.m_135353_(VizierSoulAuxiliary.class,
			EntityDataSerializers.f_135033_);
	/**
	 * Attack copied from the lease. It is used as the ATTACK_DAMAGE base, as the melee amount and
	 * as sword damage. finite keeps it at 0 or above.
	 */
	private double frozenAttack;
	/**
	 * Ticks left until the next sword. It is reset to 40 after each throw and kept between 1 and
	 * 40 on load.
	 */
	private int swordCooldown = 40;
	/**
	 * Set on death or on a destroying removal, so combatDeath runs at most once.
	 */
	private boolean exiting;
	/**
	 * Copied from the lease; when true, a shadow scales the damage it takes by the config factor.
	 */
	private boolean correctedShadow;

	public VizierSoulAuxiliary(EntityType<? extends Minion> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder setCustomAttributes() {
		return Tormentor.setCustomAttributes();
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(SHADOW, false);
		this.f_19804_.m_135372_(VISUAL, ItemStack.f_41583_);
	}

	public boolean isShadow() {
		return this.f_19804_.m_135370_(SHADOW).booleanValue();
	}

	public ItemStack weaponVisual() {
		return this.f_19804_.m_135370_(VISUAL);
	}

	/**
	 * A shadow whose owner is found in this level shows a name carrying the owner's name. If the
	 * owner is not found there, it falls back to the unknown-owner key.
	 */
	@Override
	protected Component m_5677_() {
		if (!isShadow()) {
			return super.m_5677_();
		} else {
			Player owner = getOwnerId() == null ? null : this.m_9236_().m_46003_(getOwnerId());
			return owner instanceof Player
					? Component.m_237110_("entity.goeticlegacy.vizier_soul_shadow", new Object[]{owner.m_7755_()})
					: Component.m_237115_("entity.goeticlegacy.vizier_soul_shadow_unknown");
		}
	}

	/**
	 * Gives the main hand a fixed item with a drop chance of 0, so the item is never dropped on
	 * death.
	 */
	@Override
	protected void m_213945_(RandomSource random, DifficultyInstance difficulty) {
		m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
		m_21409_(EquipmentSlot.MAINHAND, 0.0F);
	}

	/**
	 * Returns null on the client (no server), when there is no owner id, or when the owner is not
	 * in the server's player list.
	 */
	public ServerPlayer onlineOwner() {
		return this.m_20194_() == null || getOwnerId() == null ? null : this.m_20194_().m_6846_().m_11259_(getOwnerId());
	}

	@Override
	public boolean hasLifespan() {
		return true;
	}

	/**
	 * Lifespan is read from the lease's "Life" int, and is 0 when the owner is offline or has no
	 * lease.
	 */
	public int getLifespan() {
		ServerPlayer owner = onlineOwner();
		CompoundTag lease = owner == null ? null : LanternSoulVizierSummons.lease(owner, this.m_20148_());
		return lease == null ? 0 : lease.m_128451_("Life");
	}

	/**
	 * Ignores the value, because getLifespan always reads it from the lease.
	 */
	@Override
	public void setLifespan(int lifespan) {
	}

	public void lifeSpanDamage() {
	}

	/**
	 * Runs its body only once: when the lease first says Shadow and this entity is not one yet.
	 * Values are clamped through finite, so Health NaN or 0.5 becomes 1.0 and Attack -3 becomes 0.
	 */
	public void reconcile(ServerPlayer owner, CompoundTag lease) {
		if (!isShadow() && lease.m_128471_("Shadow")) {
			// Empties every slot, so the shadow holds nothing; its look comes only from VISUAL.
			for (EquipmentSlot slot : EquipmentSlot.values()) {
				this.m_8061_(slot, ItemStack.f_41583_);
			}

			this.correctedShadow = lease.m_128471_("Corrected");
			this.frozenAttack = finite(lease.m_128459_("Attack"), 0.0D);
			this.m_21051_(Attributes.f_22276_).m_22100_(finite(lease.m_128459_("Health"), 1.0D));
			this.m_21051_(Attributes.f_22284_).m_22100_(finite(lease.m_128459_("Armor"), 0.0D));
			this.m_21051_(Attributes.f_22281_).m_22100_(this.frozenAttack);
			// An id that cannot be parsed gives null, which leaves VISUAL empty instead of
			// failing.
			ResourceLocation item = ResourceLocation.m_135820_(lease.m_128461_("Weapon"));
			this.f_19804_.m_135381_(VISUAL,
					item == null ? ItemStack.f_41583_ : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(item)));
			this.f_19804_.m_135381_(SHADOW, true);
			// Heals only after the new max health is set, so current health matches the lease
			// value.
			this.m_21153_(this.m_21233_());
		}
	}

	/**
	 * On the server, the lease checks run before super, so an entity that loses its lease is
	 * discarded without running the parent tick.
	 */
	public void m_8119_() {
		if (!this.m_9236_().f_46443_) {
			ServerPlayer owner = onlineOwner();
			CompoundTag lease = owner == null ? null : LanternSoulVizierSummons.lease(owner, this.m_20148_());
			if (owner != null && owner.m_6084_() && LanternSoulVizierSummons.leaseEligible(owner, lease)
					&& owner.m_9236_() == this.m_9236_() && lease != null) {
				reconcile(owner, lease);
				// Drops a target the servant may not attack before the sword check uses m_5448_.
				if (this.m_5448_() != null && !this.canAttackAsServant(this.m_5448_())) {
					this.m_6710_((LivingEntity) null);
				}

				// Because of the pre-decrement, a cooldown of 40 throws on the 40th eligible
				// shadow tick, then starts again at 40.
				if (isShadow() && --this.swordCooldown <= 0 && this.canAttackAsServant(this.m_5448_())) {
					this.swordCooldown = 40;
					VizierSoulSword sword = new VizierSoulSword(this.m_9236_(), this, owner, this.frozenAttack,
							weaponVisual());
					LivingEntity target = this.m_5448_();
					double dx = target.m_20185_() - this.m_20185_();
					double dz = target.m_20189_() - this.m_20189_();
					// Aims at one third of the target's height, measured from the sword's spawn y.
					double dy = target.m_20227_(0.3333333333333333D) - sword.m_20186_();
					// Adds lift of 0.2 times the horizontal distance to arc the sword: dx 3, dz 4
					// gives a distance of 5 and adds 1.0 upward. Speed is 1.6 with no spread.
					sword.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F, 0.0F);
					this.m_9236_().m_7967_(sword);
				}
			} else {
				// Failing any lease check removes the entity and returns, so super.m_8119_ never
				// runs.
				this.m_146870_();
				return;
			}
		}

		super.m_8119_();
	}

	/**
	 * A shadow hurts the target only if the owner is online, the target is living and may be
	 * attacked, and frozenAttack is positive. The short-circuit stops the hurt call when any of
	 * these fails.
	 */
	public boolean m_7327_(Entity target) {
		if (!isShadow()) {
			return super.m_7327_(target);
		} else {
			ServerPlayer owner = onlineOwner();
			return owner != null && target instanceof LivingEntity living && (this.canAttackAsServant(living) && this.frozenAttack > 0.0D
					&& target.m_6469_(new VizierSoulDamageSource(owner, this), (float) this.frozenAttack));
		}
	}

	public boolean m_6469_(DamageSource source, float amount) {
		// Dismissal removes the entity instead of damaging it, and reports that no damage was
		// taken.
		if (source.m_276093_(ModDamageSource.DISMISSED)) {
			this.m_146870_();
			return false;
		} else {
			// Only a corrected shadow scales damage: with a factor of 0.5, a hit of 10 becomes 5.
			return super.m_6469_(source,
					isShadow() && this.correctedShadow ? amount * (Config
							.read(Config.LANTERN_SOULS.vizierCorrectedShadowTaken)).floatValue() : amount);
		}
	}

	public void m_6667_(DamageSource source) {
		if (source.m_276093_(ModDamageSource.DISMISSED)) {
			this.m_146870_();
		} else {
			super.m_6667_(source);
			// Checked after super, so combatDeath runs only when super has marked the entity dead.
			// The exiting flag stops a second call.
			if (!this.m_9236_().f_46443_ && this.f_20890_ && !this.exiting) {
				this.exiting = true;
				LanternSoulVizierSummons.combatDeath(this, source);
			}
		}
	}

	public void m_142687_(Entity.RemovalReason reason) {
		// Only removal reasons that destroy the entity consume the lease, and only while the owner
		// is online. The exiting flag is set before super so a later death does not report again.
		if (!this.m_9236_().f_46443_ && reason.m_146965_()) {
			ServerPlayer owner = onlineOwner();
			if (owner != null) {
				LanternSoulVizierSummons.consume(owner, this.m_20148_());
			}

			this.exiting = true;
		}

		super.m_142687_(reason);
	}

	protected boolean m_6125_() {
		return false;
	}

	public boolean m_6149_() {
		return false;
	}

	/**
	 * Spawns no ItemEntity for any stack and returns null.
	 */
	public ItemEntity m_5552_(ItemStack stack, float heightOffset) {
		return null;
	}

	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128379_("VizierSoulShadow", isShadow());
		tag.m_128347_("VizierSoulAttack", this.frozenAttack);
		tag.m_128379_("VizierSoulCorrectedShadow", this.correctedShadow);
		tag.m_128405_("VizierSoulSwordCooldown", this.swordCooldown);
		// Saves the registry id of the visual item, which load parses back into VISUAL.
		tag.m_128359_("VizierSoulWeapon", BuiltInRegistries.f_257033_.m_7981_(weaponVisual().m_41720_()).toString());
	}

	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		this.f_19804_.m_135381_(SHADOW, tag.m_128471_("VizierSoulShadow"));
		this.frozenAttack = finite(tag.m_128459_("VizierSoulAttack"), 0.0D);
		this.correctedShadow = tag.m_128471_("VizierSoulCorrectedShadow");
		// Clamps the saved cooldown to 1..40: a missing value reads as 0, which becomes 1, so the
		// next eligible tick throws.
		this.swordCooldown = Math.max(1, Math.min(40, tag.m_128451_("VizierSoulSwordCooldown")));
		ResourceLocation item = ResourceLocation.m_135820_(tag.m_128461_("VizierSoulWeapon"));
		this.f_19804_
				.m_135381_(VISUAL, item == null ? ItemStack.f_41583_ : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(item)));
	}

	/**
	 * Non-finite values give the fallback; other values are raised to at least the fallback:
	 * finite(-2, 0) is 0, and finite(12.5, 0) is 12.5.
	 */
	private static double finite(double value, double fallback) {
		return Double.isFinite(value) ? Math.max(fallback, value) : fallback;
	}
}
