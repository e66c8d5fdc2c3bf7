/*
 * Finds and acts on a player's servants: getServants(Player) scans LivingEntity instances around
 * the player and keeps those that match an enabled ServantType and whose owner resolves to that
 * player. The filtering, healing and equipping helpers all build on that list. Ownership is tried
 * through IServant first, then reflective getOwner and getOwnerUUID methods, then TamableAnimal.
 * Each call rescans the world.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.utils.ServantUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GoetyServantHelper {
    /**
     * values() returns a fresh array on every call, so it is fetched once and reused by
     * isAnyServant.
     */
    private static final ServantType[] SERVANT_TYPES = ServantType.values();

    public static boolean isAffinity(LivingEntity servant, ServantAffinity affinity) {
        return affinity.matches(servant);
    }

    /**
     * Non-living entities are never servants. Types are tried in declaration order and the first
     * match returns true; a disabled type never matches.
     */
    public static boolean isAnyServant(Entity entity) {
        if (entity instanceof LivingEntity) {
            for (ServantType type : SERVANT_TYPES) {
                if (type.matches(entity)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static boolean isServantOfType(Entity entity, ServantType type) {
        return type.matches(entity);
    }

    public static List<LivingEntity> getServants(Player player, ServantAffinity affinity) {
        return getServants(player, (LivingEntity s) -> affinity.matches(s));
    }

    public static List<LivingEntity> getServantsOfType(Player player, ServantType type) {
        return getServants(player, (LivingEntity s) -> isServantOfType(s, type));
    }

    public static void forEachServant(Player player, ServantAffinity affinity, Consumer<LivingEntity> action) {
        getServants(player, affinity).forEach(action);
    }

    public static Player getOwnerPlayer(IServant servant) {
        if (servant.getTrueOwner() instanceof Player player) return player;
        return null;
    }

    /**
     * Searches the player's level in the area from player.m_20191_() passed through
     * m_82400_(64.0); each candidate must pass both the servant-type test and the ownership test.
     * The returned ArrayList is mutable.
     */
    public static List<LivingEntity> getServants(Player player) {
        List<LivingEntity> result = new ArrayList<>();
        player.m_9236_()
                .m_6443_(LivingEntity.class, player.m_20191_().m_82400_(64.0),
                        (LivingEntity e) -> isAnyServant(e) && isOwnedByPlayer(e, player))
                .forEach(result::add);
        return result;
    }

    /**
     * Stream.toList yields an unmodifiable list, unlike the unfiltered overload.
     */
    public static List<LivingEntity> getServants(Player player, Predicate<LivingEntity> filter) {
        return getServants(player).stream().filter(filter).toList();
    }

    public static List<LivingEntity> getUndeadServants(Player player) {
        return getServants(player, s -> s.m_6336_() == MobType.f_21641_);
    }

    public static boolean isIllagerServant(LivingEntity s) {
        return s.m_6336_() == MobType.f_21643_;
    }

    public static List<LivingEntity> getIllagerServants(Player player) {
        return getServants(player, GoetyServantHelper::isIllagerServant);
    }

    /**
     * Owners are compared by reference with ==, not by UUID; servants whose getTrueOwner both
     * return null also count as sharing an owner.
     */
    public static List<AbstractIllagerServant> getNearbyIllagers(AbstractIllagerServant s, double range) {
        return s.m_9236_()
                .m_6443_(AbstractIllagerServant.class, s.m_20191_().m_82400_(range),
                        e -> e.getTrueOwner() == s.getTrueOwner());
    }

    public static boolean isServant(LivingEntity entity) {
        return isAnyServant(entity);
    }

    /**
     * Ownership is decided by equal m_20148_ values, not object identity; a servant with no true
     * owner belongs to nobody.
     */
    public static boolean isOwnedBy(IServant servant, Player player) {
        if (servant.getTrueOwner() == null) return false;
        return servant.getTrueOwner().m_20148_().equals(player.m_20148_());
    }

    /**
     * The first conclusive check wins: a getOwner returning a Player decides the answer even when
     * it does not match. A non-Player owner, a missing method or any exception falls through to
     * getOwnerUUID, and a null UUID falls through to the TamableAnimal check. Anything left
     * unresolved counts as not owned.
     */
    public static boolean isOwnedByPlayer(Entity entity, Player player) {
        if (entity instanceof IServant servant) {
            return isOwnedBy(servant, player);
        }

        try {
            Method getOwnerMethod = entity.getClass().getMethod("getOwner");
            Object owner = getOwnerMethod.invoke(entity);
            if (owner instanceof Player ownerPlayer) {
                return ownerPlayer.m_20148_().equals(player.m_20148_());
            }
        } catch (Exception ignored) {
        }

        try {
            Method getOwnerUUIDMethod = entity.getClass().getMethod("getOwnerUUID");
            UUID ownerId = (UUID) getOwnerUUIDMethod.invoke(entity);
            if (ownerId != null) {
                return ownerId.equals(player.m_20148_());
            }
        } catch (Exception ignored) {
        }

        if (entity instanceof TamableAnimal tameable) {
            UUID ownerId = tameable.m_21805_();
            if (ownerId != null) {
                return ownerId.equals(player.m_20148_());
            }
        }

        return false;
    }

    /**
     * Does nothing for null, when m_21224_ is true, or when m_21223_ is already at or above
     * m_21233_; otherwise m_5634_ receives the full amount.
     */
    public static void healServant(LivingEntity servant, float amount) {
        if (servant == null || servant.m_21224_()) return;
        if (servant.m_21223_() >= servant.m_21233_()) return;
        servant.m_5634_(amount);
    }

    /**
     * percent is a fraction of m_21233_, not 0 to 100: with m_21233_ of 40 and percent 0.25,
     * healServant gets 10.
     */
    public static void healServantPercent(LivingEntity servant, float percent) {
        healServant(servant, servant.m_21233_() * percent);
    }

    public static void healServants(Player player, Predicate<LivingEntity> filter, float amount) {
        getServants(player, filter).forEach(s -> healServant(s, amount));
    }

    /**
     * Only Summoned entities and non-empty stacks are tried, with a null player and FAIL as the
     * fallback result; only an exact SUCCESS reports true. The stack passed is the result of
     * m_41777_, not the caller's stack.
     */
    public static boolean tryEquipItem(LivingEntity entity, ItemStack stack) {
        if (entity instanceof Summoned servant) {
            if (servant == null || stack.m_41619_()) return false;
            InteractionResult result = ServantUtil.equipServantArmor(null, servant, stack.m_41777_(), InteractionResult.FAIL);
            return result == InteractionResult.SUCCESS;
        } else {
            return false;
        }
    }

    public static void equipServants(List<LivingEntity> servants, ItemStack stack) {
        servants.forEach(s -> tryEquipItem(s, stack));
    }

    public static void forEachServant(Player player, Consumer<LivingEntity> action, Predicate<LivingEntity> filter) {
        getServants(player, filter).forEach(action);
    }

    public static void forEachUndead(Player player, Consumer<LivingEntity> action) {
        getUndeadServants(player).forEach(action);
    }
}
