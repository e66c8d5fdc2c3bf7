package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.Polarice3.Goety.api.entities.IOwned;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * The lance a mounted Sage Cavalry throws. It deals the damage set by the thrower on its first
 * entity hit, never hits the thrower's allies or anything sharing the thrower's owner, and is
 * removed on any hit or after 100 ticks.
 */
public final class SageCavalryLanceEntity extends AbstractArrow {
    private float damage;
    @Nullable
    private UUID throwerOwnerId;
    /**
     * Game time at which the lance is removed, 100 ticks after creation.
     */
    private long expiresAt;

    public SageCavalryLanceEntity(EntityType<? extends SageCavalryLanceEntity> type, Level level) {
        super(type, level);
        f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        expiresAt = level.m_46467_() + 100L;
    }

    public void setDamage(float damage) {
        this.damage = Math.max(0.0F, damage);
    }

    public float damage() {
        return damage;
    }

    @Override
    public void m_5602_(@Nullable Entity owner) {
        super.m_5602_(owner);
        throwerOwnerId = owner instanceof IOwned owned ? owned.getOwnerId() : null;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        if (!super.m_5603_(target)) return false;
        Entity thrower = m_19749_();
        if (thrower != null && (thrower == target || thrower.m_7307_(target) || target.m_7307_(thrower))) {
            return false;
        }
        // Never hits the thrower's owner or anything with the same owner id.
        return throwerOwnerId == null || !throwerOwnerId.equals(target.m_20148_())
                && !(target instanceof IOwned owned && throwerOwnerId.equals(owned.getOwnerId()));
    }

    @Override
    public void m_8119_() {
        // A remaining time above 100 means game time went back or a saved expiry lies too far
        // ahead, so the lance is removed.
        if (!m_9236_().f_46443_
                && (m_9236_().m_46467_() >= expiresAt || expiresAt - m_9236_().m_46467_() > 100L)) {
            m_146870_();
            return;
        }
        super.m_8119_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (m_9236_().f_46443_ || m_213877_() || !m_5603_(result.m_82443_())) return;
        Entity target = result.m_82443_();
        Entity thrower = m_19749_();
        target.m_6469_(m_269291_().m_269104_(this, thrower instanceof LivingEntity living ? living : null), damage);
        m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (!m_9236_().f_46443_) m_146870_();
    }

    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("CavalryLanceDamage", damage);
        tag.m_128356_("CavalryLanceExpiresAt", expiresAt);
        if (throwerOwnerId != null) tag.m_128362_("CavalryLanceOwner", throwerOwnerId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        damage = Math.max(0.0F, tag.m_128457_("CavalryLanceDamage"));
        // Saves without the tag get a fresh 100-tick window.
        expiresAt = tag.m_128441_("CavalryLanceExpiresAt")
                ? tag.m_128454_("CavalryLanceExpiresAt")
                : m_9236_().m_46467_() + 100L;
        throwerOwnerId = tag.m_128403_("CavalryLanceOwner") ? tag.m_128342_("CavalryLanceOwner") : null;
    }
}
