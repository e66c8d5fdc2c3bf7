/*
 * Short-lived arrow fired by ranged statues that can never be picked up. It stores the statue's
 * owner UUID and whether the statue was unbound. The hit filter uses these to spare the owner,
 * entities with that owner, allies and, for unbound shooters, other unbound statues. It removes
 * itself after 100 game ticks or on any hit, and it saves its expiry and owner data so a reloaded
 * arrow keeps the same rules.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.api.entities.IOwned;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/** Disposable projectile fired by ranged statues. */
public final class StatueGeomancyArrow extends AbstractArrow {
    /**
     * Owner of the shooting statue; when null, every owner check in the hit filter is skipped.
     */
    @Nullable
    private UUID sageOwnerId;
    /**
     * True when the shooter was not an owner-bound type; such arrows never hit another unbound
     * statue.
     */
    private boolean unboundShooter;

    /**
     * Absolute game time at which the arrow is removed.
     */
    private long expiresAt;

    public StatueGeomancyArrow(EntityType<? extends StatueGeomancyArrow> type, Level level) {
        super(type, level);
        f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        // Every arrow, including one created by the loader, starts with a 100-tick window that
        // load then replaces from the tag.
        expiresAt = level.m_46467_() + 100L;
    }

    public StatueGeomancyArrow(StatueEntity shooter) {
        this(ModEntities.STATUE_GEOMANCY_ARROW.get(), shooter.m_9236_());
        m_5602_(shooter);
        // Starts 0.1 below the shooter's eye height, at its x and z.
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
        sageOwnerId = shooter.getOwnerId();
        unboundShooter = !shooter.isOwnerBoundEntityType();
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // The base rule runs first, and each later check can only refuse the target.
        if (!super.m_5603_(target)) return false;

        // If the owner is not found in this level, the lookup gives null, the condition below
        // holds, and the arrow hits nothing.
        if (sageOwnerId != null && m_9236_() instanceof ServerLevel serverLevel) {
            Entity owner = serverLevel.m_8791_(sageOwnerId);
            // Only a living Sage or player owner lets the arrow hit, and never its allies
            if (!(owner instanceof SageEntity) && !(owner instanceof Player) || !owner.m_6084_()
                    || owner.m_7307_(target) || target.m_7307_(owner)) {
                return false;
            }
        }

        // Also refuses targets allied with the shooter statue itself, when the shooter is still
        // known.
        if (m_19749_() instanceof StatueEntity shooter
                && (shooter.m_7307_(target) || target.m_7307_(shooter))) {
            return false;
        }

        // Never hits the owner or anything that reports the same owner ID, whether or not they
        // count as allies.
        if (sageOwnerId != null && (sageOwnerId.equals(target.m_20148_())
                || target instanceof IOwned owned && sageOwnerId.equals(owned.getOwnerId()))) {
            return false;
        }

        return !(unboundShooter && target instanceof StatueEntity statue && !statue.isOwnerBoundEntityType());
    }

    @Override
    public void m_8119_() {
        // On the server, the arrow is removed once game time reaches expiresAt, or if expiresAt
        // lies more than 100 ticks ahead, which no fresh window allows; e.g. fired at 1000, it
        // goes on the first tick at or after 1100.
        if (!m_9236_().f_46443_
                && (m_9236_().m_46467_() >= expiresAt || expiresAt - m_9236_().m_46467_() > 100L)) {
            m_146870_();
            return;
        }
        super.m_8119_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Re-runs the hit filter before the base hit, and the arrow is removed after one entity
        // hit.
        if (m_9236_().f_46443_ || m_213877_() || !m_5603_(result.m_82443_())) return;
        super.m_5790_(result);
        m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        // On the server, block contact removes the arrow, so it never stays stuck in the ground.
        if (!m_9236_().f_46443_) m_146870_();
    }

    @Override
    protected ItemStack m_7941_() {
        // No item is returned, matching the disallowed pickup.
        return ItemStack.f_41583_;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("StatueArrowExpiresAt", expiresAt);
        tag.m_128379_("StatueUnboundShooter", unboundShooter);
        if (sageOwnerId != null) tag.m_128362_("StatueSageOwner", sageOwnerId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Forced again because the base load sets pickup from the tag.
        f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        // A tag without an expiry gets a fresh 100-tick window from the current time.
        expiresAt = tag.m_128441_("StatueArrowExpiresAt")
                ? tag.m_128454_("StatueArrowExpiresAt")
                : m_9236_().m_46467_() + 100L;
        unboundShooter = tag.m_128471_("StatueUnboundShooter");
        sageOwnerId = tag.m_128403_("StatueSageOwner") ? tag.m_128342_("StatueSageOwner") : null;
    }
}
