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

/**
 * Utility class for servant/minion queries and management.
 */
public class GoetyServantHelper {

    /**
     * Check if a servant belongs to a specific affinity.
     * Convenience wrapper around ServantAffinity.matches().
     * @param servant The entity to check
     * @param affinity The affinity to check for
     * @return True if servant matches the affinity
     */
    public static boolean isAffinity(LivingEntity servant, ServantAffinity affinity) {
        return affinity.matches(servant);
    }

    /**
     * Check if an entity is ANY type of servant.
     * Convenience overload that checks against all ServantType values.
     * @param entity The entity to check
     * @return True if entity is any type of enhanceable servant
     */
    public static boolean isAnyServant(Entity entity) {
        // Non-living entities are rejected first; every servant type is checked against the
        // original entity.
        if (!(entity instanceof LivingEntity livingEntity)) {
            return false;
        }
        for (ServantType type : ServantType.values()) {
            if (type.matches(entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a servant is of a specific type.
     * @param entity The entity to check
     * @param type The servant type to check for
     * @return True if entity matches the specified type
     */
    public static boolean isServantOfType(Entity entity, ServantType type) {
        return type.matches(entity);
    }

    /**
     * Get all servants of a specific affinity owned by the player.
     * @param player The player
     * @param affinity The affinity type to filter by
     * @return List of servants matching the affinity
     */
    public static List<LivingEntity> getServants(Player player, ServantAffinity affinity) {
        // Every getServants variant searches only within 64 blocks of the player, so servants
        // farther away are skipped.
        return getServants(player, s -> affinity.matches(s));
    }

    public static List<LivingEntity> getServantsOfType(Player player, ServantType type) {
        return getServants(player, s -> isServantOfType(s, type));
    }

    public static void forEachServant(Player player, ServantAffinity affinity, Consumer<LivingEntity> action) {
        getServants(player, affinity).forEach(action);
    }

    /**
     * Get the owner player for an IServant.
     *
     * @param servant The servant to get the owner for
     * @return The owner player, or null if owner is not a player or is null
     */
    public static Player getOwnerPlayer(IServant servant) {
        if (servant.getTrueOwner() instanceof Player player) {
            return player;
        }
        return null;
    }

    public static List<LivingEntity> getServants(Player player) {
        List<LivingEntity> result = new ArrayList<>();
        // The box grows by 64 blocks on every side, and both tests run inside the level query, so
        // the result holds only owned servants.
        player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(64.0),
                e -> isAnyServant(e) && isOwnedByPlayer(e, player))
                .forEach(result::add);
        return result;
    }

    public static List<LivingEntity> getServants(Player player, Predicate<LivingEntity> filter) {
        // toList returns an unmodifiable list, unlike the unfiltered overload, whose ArrayList can
        // be changed.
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

    public static List<AbstractIllagerServant> getNearbyIllagers(AbstractIllagerServant s, double range) {
        // Owners are compared by reference, so illagers with no owner match each other, and the
        // queried servant itself is included.
        return s.m_9236_().m_6443_(AbstractIllagerServant.class,
                s.m_20191_().m_82400_(range), e -> e.getTrueOwner() == s.getTrueOwner());
    }

    /**
     * Check if an entity is a servant.
     * Alias for isAnyServant for better readability.
     * @param entity The entity to check
     * @return true if the entity is a servant
     */
    public static boolean isServant(LivingEntity entity) {
        return isAnyServant(entity);
    }

    /**
     * Check if a servant is owned by a specific player.
     * @param servant The servant to check
     * @param player The player to check ownership for
     * @return true if the servant is owned by the player
     */
    public static boolean isOwnedBy(IServant servant, Player player) {
        if (servant.getTrueOwner() == null) {
            return false;
        }
        // Ownership is compared by UUID, so a player object from a reconnect still matches.
        return servant.getTrueOwner().m_20148_().equals(player.m_20148_());
    }

    /**
     * Checks run in order: IServant, a public getOwner, a public getOwnerUUID, then TamableAnimal;
     * the first source with a non-null answer decides.
     */
    private static boolean isOwnedByPlayer(Entity entity, Player player) {
        if (entity instanceof IServant servant) {
            return isOwnedBy(servant, player);
        }
        // Other summons exposing getOwner()
        try {
            // getMethod sees public methods only, and invoking it can throw or return a
            // non-player, which falls through to the next check.
            Method getOwnerMethod = entity.getClass().getMethod("getOwner");
            Object owner = getOwnerMethod.invoke(entity);
            if (owner instanceof Player ownerPlayer) {
                return ownerPlayer.m_20148_().equals(player.m_20148_());
            }
        } catch (Exception ignored) {
        }
        // Entities exposing getOwnerUUID()
        try {
            Method getOwnerUUIDMethod = entity.getClass().getMethod("getOwnerUUID");
            // A getOwnerUUID returning a non-UUID throws ClassCastException, which is swallowed,
            // so the next check runs.
            UUID ownerId = (UUID) getOwnerUUIDMethod.invoke(entity);
            if (ownerId != null) {
                return ownerId.equals(player.m_20148_());
            }
        } catch (Exception ignored) {
        }
        // Check TamableAnimal (wolves, etc)
        if (entity instanceof TamableAnimal tameable) {
            UUID ownerId = tameable.m_21805_();
            if (ownerId != null) {
                return ownerId.equals(player.m_20148_());
            }
        }
        return false;
    }

    /**
     * Heal a servant by a fixed amount.
     * @param servant The servant to heal
     * @param amount The amount to heal
     */
    public static void healServant(LivingEntity servant, float amount) {
        // Dead or null servants are skipped so healing never touches a corpse.
        if (servant == null || servant.m_21224_()) {
            return;
        }

        float currentHealth = servant.m_21223_();
        float maxHealth = servant.m_21233_();

        // Full-health servants return early; below full, amounts above the gap are passed on
        // unchanged.
        if (currentHealth >= maxHealth) {
            return;
        }

        servant.m_5634_(amount);
    }

    /**
     * Heal a servant by a percentage of their max health.
     * @param servant The servant to heal
     * @param percent The percentage to heal (0.0 to 1.0)
     */
    public static void healServantPercent(LivingEntity servant, float percent) {
        // With a max of 40 and percent 0.25, this heals 10; a null servant fails here before the
        // null check in healServant.
        float maxHealth = servant.m_21233_();
        float amount = maxHealth * percent;
        healServant(servant, amount);
    }

    /**
     * Heal all servants owned by a player.
     * @param player The player
     * @param filter Filter for which servants to heal
     * @param amount The amount to heal each servant
     */
    public static void healServants(Player player, Predicate<LivingEntity> filter, float amount) {
        getServants(player, filter).forEach(s -> healServant(s, amount));
    }

    /**
     * Attempt to equip a copy of a single item via ServantUtil.equipServantArmor.
     *
     * @param entity The servant to equip
     * @param stack  The item to equip
     * @return true if the servant successfully equipped the item
     */
    public static boolean tryEquipItem(LivingEntity entity, ItemStack stack) {
        if (!(entity instanceof Summoned servant)) {
            return false;
        }
        // The null check never fires after a successful instanceof; the empty stack test is what
        // rejects input.
        if (servant == null || stack.m_41619_()) {
            return false;
        }
        InteractionResult result = ServantUtil.equipServantArmor(
                null, // player - null since not player-initiated
                servant,
                stack.m_41777_(), // use copy to prevent accidental mutation
                InteractionResult.FAIL
        );
        // Only SUCCESS counts; other results, including the FAIL default, return false.
        return result == InteractionResult.SUCCESS;
    }

    public static void equipServants(List<LivingEntity> servants, ItemStack stack) {
        // Results are discarded, and every servant gets its own copy of the same stack.
        servants.forEach(s -> tryEquipItem(s, stack));
    }

    /**
     * Apply an action to all servants owned by a player that pass a filter.
     * @param player The player
     * @param action The action to apply to each servant
     * @param filter Filter for which servants to affect
     */
    public static void forEachServant(Player player, Consumer<LivingEntity> action, Predicate<LivingEntity> filter) {
        getServants(player, filter).forEach(action);
    }

    // Convenience method for undead
    public static void forEachUndead(Player player, Consumer<LivingEntity> action) {
        getUndeadServants(player).forEach(action);
    }
}
