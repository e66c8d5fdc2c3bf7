/*
 * A summoned servant whose life and stats come from a lease that LanternSoulVizierSummons keeps
 * for its online owner. On each server tick it looks up that lease and discards itself once the
 * lease or owner no longer qualifies; otherwise it calls reconcile to turn into a shadow when the
 * lease says so. A shadow has no equipment, uses fixed health, armor and attack, and fires a
 * VizierSoulSword at its target every 40 ticks. Its melee hits and sword hits deal
 * VizierSoulDamageSource credited to the owner. Death and removal are reported back to
 * LanternSoulVizierSummons, and the shadow state is saved with the entity and read back on load.
 */
package com.renvivel.goeticlegacy.common.entity;

import com.Polarice3.Goety.common.entities.hostile.illagers.Tormentor;
import com.Polarice3.Goety.common.entities.neutral.Minion;
import com.Polarice3.Goety.utils.ModDamageSource;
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
     * Synced to clients so client-side checks, such as the custom name, see the shadow state; only
     * reconcile and loading set it.
     */
    private static final EntityDataAccessor<Boolean> SHADOW = SynchedEntityData.m_135353_(VizierSoulAuxiliary.class, EntityDataSerializers.f_135035_);
    /**
     * Synced weapon item that sword projectiles copy for display; it stays empty until reconcile
     * or loading sets it.
     */
    private static final EntityDataAccessor<ItemStack> VISUAL = SynchedEntityData.m_135353_(VizierSoulAuxiliary.class, EntityDataSerializers.f_135033_);
    /**
     * Attack copied from the lease on conversion and used for both melee and sword damage; finite
     * keeps it at 0 or above.
     */
    private double frozenAttack;
    /**
     * Ticks until the next sword; it is reset to 40 after each throw and clamped to 1..40 when
     * loaded.
     */
    private int swordCooldown = 40;
    /**
     * Guards against reporting combatDeath twice; removal also sets it after it consumes the
     * lease.
     */
    private boolean exiting;
    /**
     * Copied from the lease's Corrected flag; while set, a shadow takes only 75% of incoming
     * damage.
     */
    private boolean correctedShadow;

    public VizierSoulAuxiliary(EntityType<? extends Minion> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder setCustomAttributes() { return Tormentor.setCustomAttributes(); }
    @Override protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SHADOW, false);
        this.f_19804_.m_135372_(VISUAL, ItemStack.f_41583_);
    }

    public boolean isShadow() { return this.f_19804_.m_135370_(SHADOW); }
    public ItemStack weaponVisual() { return this.f_19804_.m_135370_(VISUAL); }
    /**
     * A shadow is named after its owner when that player is found in this entity's level;
     * otherwise it uses the unknown-owner key.
     */
    @Override protected Component m_5677_() {
        if (!this.isShadow()) return super.m_5677_();
        Player owner = this.getOwnerId() == null ? null : this.m_9236_().m_46003_(this.getOwnerId());
        return owner instanceof Player ? Component.m_237110_("entity.goeticlegacy.vizier_soul_shadow", owner.m_7755_()) : Component.m_237115_("entity.goeticlegacy.vizier_soul_shadow_unknown");
    }

    /**
     * Equips a fixed main-hand item with a drop chance of 0, so that item is never dropped.
     */
    @Override protected void m_213945_(RandomSource random, DifficultyInstance difficulty) {
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
        this.m_21409_(EquipmentSlot.MAINHAND, 0);
    }

    /**
     * Null on the client (no server) or without an owner id; otherwise the owner only while that
     * player is in the server's player list.
     */
    public ServerPlayer onlineOwner() { return this.m_20194_() == null || this.getOwnerId() == null ? null : this.m_20194_().m_6846_().m_11259_(this.getOwnerId()); }
    @Override public boolean hasLifespan() { return true; }
    /**
     * Read from the lease's Life value on every call; it is 0 when the owner is offline or has no
     * lease for this UUID.
     */
    public int getLifespan() { ServerPlayer owner = this.onlineOwner(); CompoundTag lease = owner == null ? null : LanternSoulVizierSummons.lease(owner, this.m_20148_()); return lease == null ? 0 : lease.m_128451_("Life"); }
    /**
     * Ignored on purpose, because the lease is the only source of lifespan.
     */
    @Override public void setLifespan(int ticks) { }
    public void lifeSpanDamage() { }
    // Turns this unit into a shadow with the stats frozen in the lease, once the lease marks it as one.
    public void reconcile(ServerPlayer owner, CompoundTag lease) {
        if (this.isShadow() || !lease.m_128471_("Shadow")) return;
        // Clears every slot, including the main hand set at spawn, so a shadow shows its weapon
        // only through VISUAL.
        for (EquipmentSlot slot : EquipmentSlot.values()) this.m_8061_(slot, ItemStack.f_41583_);
        this.correctedShadow = lease.m_128471_("Corrected");
        // Lower bounds are 0 for attack and armor and 1 for health; a NaN health becomes 1 and a
        // stored armor of -5 becomes 0.
        this.frozenAttack = finite(lease.m_128459_("Attack"), 0.0);
        this.m_21051_(Attributes.f_22276_).m_22100_(finite(lease.m_128459_("Health"), 1.0));
        this.m_21051_(Attributes.f_22284_).m_22100_(finite(lease.m_128459_("Armor"), 0.0));
        this.m_21051_(Attributes.f_22281_).m_22100_(this.frozenAttack);
        var weapon = ResourceLocation.m_135820_(lease.m_128461_("Weapon"));
        this.f_19804_.m_135381_(VISUAL, weapon == null ? ItemStack.f_41583_ : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(weapon)));
        // The flag is set after the stats and visual, so isShadow is true only once the frozen
        // values are in place.
        this.f_19804_.m_135381_(SHADOW, true);
        // Heals to the new maximum, so the shadow starts at full lease health.
        this.m_21153_(this.m_21233_());
    }

    @Override public void m_8119_() {
        if (!this.m_9236_().f_46443_) {
            ServerPlayer owner = this.onlineOwner();
            CompoundTag lease = owner == null ? null : LanternSoulVizierSummons.lease(owner, this.m_20148_());
            // Any failed check discards the unit without a death: owner offline or dead, lease
            // ineligible or missing, or owner in another level.
            if (owner == null || !owner.m_6084_() || !LanternSoulVizierSummons.leaseEligible(owner, lease) || owner.m_9236_() != this.m_9236_() || lease == null) { this.m_146870_(); return; }
            this.reconcile(owner, lease);
            // Drops a target that servant rules no longer allow before the sword check runs.
            if (this.m_5448_() != null && !this.canAttackAsServant(this.m_5448_())) this.m_6710_(null);
            // The cooldown decrements on every shadow tick, even with no valid target. It can go
            // negative, for example 0, -1 and so on, so the sword fires on the first tick a valid
            // target appears.
            if (this.isShadow() && --this.swordCooldown <= 0 && this.canAttackAsServant(this.m_5448_())) {
                this.swordCooldown = 40; var projectile = new VizierSoulSword(this.m_9236_(), this, owner, this.frozenAttack, this.weaponVisual());
                // Aims at one third of the target's height, measured from the projectile's spawn
                // height.
                var target = this.m_5448_(); double dx = target.m_20185_() - this.m_20185_(), dz = target.m_20189_() - this.m_20189_(); double dy = target.m_20227_(0.3333333333333333) - projectile.m_20186_();
                // Adds 0.2 times the horizontal distance to lift the arc; a target 10 blocks away
                // adds 2 to dy. Speed is 1.6 with no spread.
                projectile.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F, 0.0F); this.m_9236_().m_7967_(projectile);
            }
        }
        super.m_8119_();
    }

    /**
     * A shadow deals exactly frozenAttack as owner-credited damage. The hit fails when the owner
     * is offline, the target is not living or not allowed, or the attack is 0.
     */
    @Override public boolean m_7327_(Entity target) {
        if (!this.isShadow()) return super.m_7327_(target);
        ServerPlayer owner = this.onlineOwner();
        return owner != null && target instanceof LivingEntity living && this.canAttackAsServant(living) && this.frozenAttack > 0.0
                && target.m_6469_(new VizierSoulDamageSource(owner, this), (float) this.frozenAttack);
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Dismissal damage discards the unit at once and reports no hurt.
        if (source.m_276093_(ModDamageSource.DISMISSED)) { this.m_146870_(); return false; }
        // A corrected shadow takes 75% of the damage, so 8 becomes 6.
        return super.m_6469_(source, this.isShadow() && this.correctedShadow ? amount * 0.75F : amount);
    }

    @Override public void m_6667_(DamageSource source) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) { this.m_146870_(); return; }
        super.m_6667_(source);
        // Runs after the inherited death handling, on the server only, and reports the combat
        // death at most once.
        if (!this.m_9236_().f_46443_ && this.f_20890_ && !this.exiting) { this.exiting = true; LanternSoulVizierSummons.combatDeath(this, source); }
    }

    @Override public void m_142687_(Entity.RemovalReason reason) {
        // For qualifying removal reasons, consumes the owner's lease for this UUID, then marks the
        // unit as exiting.
        if (!this.m_9236_().f_46443_ && reason.m_146965_()) {
            ServerPlayer owner = this.onlineOwner(); if (owner != null) LanternSoulVizierSummons.consume(owner, this.m_20148_()); this.exiting = true;
        }
        super.m_142687_(reason);
    }

    protected boolean m_6125_() { return false; }
    public boolean m_6149_() { return false; }
    /**
     * Returning null means no item entity is ever spawned for a drop.
     */
    @Override public ItemEntity m_5552_(ItemStack stack, float offset) { return null; }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("VizierSoulShadow", this.isShadow());
        tag.m_128347_("VizierSoulAttack", this.frozenAttack);
        tag.m_128379_("VizierSoulCorrectedShadow", this.correctedShadow);
        tag.m_128405_("VizierSoulSwordCooldown", this.swordCooldown);
        // Stores the registry id of the visual's item; reading it back recreates a one-item stack.
        tag.m_128359_("VizierSoulWeapon", BuiltInRegistries.f_257033_.m_7981_(this.weaponVisual().m_41720_()).toString());
    }

    @Override public void m_7378_(CompoundTag tag) {
        // Because SHADOW comes back true, reconcile later returns at once and the loaded
        // attributes stand.
        super.m_7378_(tag); this.f_19804_.m_135381_(SHADOW, tag.m_128471_("VizierSoulShadow")); this.frozenAttack = finite(tag.m_128459_("VizierSoulAttack"), 0.0);
        this.correctedShadow = tag.m_128471_("VizierSoulCorrectedShadow");
        // A stored value of 0 or below becomes 1, and anything above 40 becomes 40.
        this.swordCooldown = Math.max(1, Math.min(40, tag.m_128451_("VizierSoulSwordCooldown")));
        var weapon = ResourceLocation.m_135820_(tag.m_128461_("VizierSoulWeapon")); this.f_19804_.m_135381_(VISUAL, weapon == null ? ItemStack.f_41583_ : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(weapon)));
    }
    // Non-finite values fall back to the minimum; finite ones are clamped to at least it.
    private static double finite(double value, double fallback) { return Double.isFinite(value) ? Math.max(fallback, value) : fallback; }
}
