/*
 * Sword projectile thrown by shadow VizierSoulAuxiliary units, owned by the summoning player and
 * tied to the firing unit's lease. Attack and weapon look are fixed when it is created. On an
 * entity hit it deals that attack as owner-credited VizierSoulDamageSource, then always discards
 * itself. Each server tick it discards itself after 100 ticks, or once the owner or the source
 * lease no longer qualifies. Targets exclude allies, the owner, non-living entities, and players
 * or player-owned mobs unless PvP allows the hit.
 */
package com.renvivel.goeticlegacy.common.entity;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.entities.projectiles.SwordProjectile;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulVizierSummons;
import com.renvivel.goeticlegacy.common.item.lantern.soul.VizierSoulDamageSource;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public final class VizierSoulSword extends SwordProjectile {
    /**
     * Damage fixed at firing; later changes to the unit do not affect swords already in flight.
     */
    private float snapshotAttack;
    /**
     * UUID of the firing unit, looked up in the owner's leases each tick; when null, the sword is
     * discarded on its next server tick.
     */
    private UUID sourceUnit;
    public VizierSoulSword(EntityType<? extends AbstractArrow> type, Level level) { super((EntityType) type, level); this.f_36705_ = Pickup.DISALLOWED; }
    public VizierSoulSword(Level level, VizierSoulAuxiliary source, ServerPlayer owner, double attack, ItemStack weapon) {
        // Spawns at the unit's mid-height, and its owner is the player rather than the unit, so
        // every ownership check uses the player.
        this((EntityType) ModEntities.VIZIER_SOUL_SWORD.get(), level); this.m_6034_(source.m_20185_(), source.m_20227_(0.5), source.m_20189_()); this.m_5602_(owner);
        // Copies only the item type of the weapon, so an empty weapon stays empty.
        this.sourceUnit = source.m_20148_(); this.snapshotAttack = (float) attack; this.setItem(weapon.m_41619_() ? ItemStack.f_41583_ : new ItemStack(weapon.m_41720_()));
    }

    protected void m_5790_(EntityHitResult hit) {
        // Damage needs the server side, a live player owner, a target that passes the filter and a
        // finite positive snapshot.
        if (!this.m_9236_().f_46443_ && this.m_19749_() instanceof ServerPlayer owner && owner.m_6084_() && this.m_5603_(hit.m_82443_()) && Float.isFinite(this.snapshotAttack) && this.snapshotAttack > 0.0F)
            hit.m_82443_().m_6469_(new VizierSoulDamageSource(owner, this), this.snapshotAttack);
        // Discards on every entity hit, even when no damage was dealt.
        this.m_146870_();
    }

    @Override protected boolean m_5603_(Entity target) {
        if (!(this.m_19749_() instanceof ServerPlayer owner) || !owner.m_6084_() || !(target instanceof LivingEntity living) || !living.m_6084_() || MobUtil.areAllies(owner, target) || target == owner) return false;
        // A player can be hit only when the server allows PvP and the owner can harm that player.
        if (living instanceof Player player && (!owner.f_8924_.m_129799_() || !owner.m_7099_(player))) return false;
        // Player-owned targets may only be hit when PvP allows it.
        return !(living instanceof IOwned owned) || !(owned.getMasterOwner() instanceof Player ownedPlayer) || owner.f_8924_.m_129799_() && owner.m_7099_(ownedPlayer) ? super.m_5603_(target) : false;
    }

    @Override public void m_8119_() {
        // Also ends the sword when the owner object is no longer the one registered in the player
        // list under its UUID.
        if (!this.m_9236_().f_46443_ && (this.f_19797_ >= 100 || !(this.m_19749_() instanceof ServerPlayer owner) || !owner.m_6084_()
                || owner.f_8924_.m_6846_().m_11259_(owner.m_20148_()) != owner || !LanternSoulVizierSummons.activeEligible(owner) || this.sourceUnit == null
                || LanternSoulVizierSummons.lease(owner, this.sourceUnit) == null)) { this.m_146870_(); return; }
        super.m_8119_();
    }

    protected boolean m_142470_(Player player) { return false; }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128350_("VizierSoulAttack", this.snapshotAttack); if (this.sourceUnit != null) tag.m_128362_("VizierSoulSource", this.sourceUnit); }
    /**
     * Pickup is forced back to disallowed after loading; a missing source UUID makes the sword
     * discard itself on its next server tick.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.snapshotAttack = tag.m_128457_("VizierSoulAttack"); this.sourceUnit = tag.m_128403_("VizierSoulSource") ? tag.m_128342_("VizierSoulSource") : null; this.f_36705_ = Pickup.DISALLOWED; }
}
