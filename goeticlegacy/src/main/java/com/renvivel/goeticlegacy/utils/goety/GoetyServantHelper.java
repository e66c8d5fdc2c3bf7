/*
 * Finds and acts on the living entities a player owns, treating Goety servants, owned tameables
 * and some optional-mod summons alike. getServants(Player) is the single world query: it gathers
 * LivingEntity instances around the player, with 64.0 given when building the area, and keeps
 * those that pass isAnyServant and isOwnedByPlayer. Every filtered, typed, heal and forEach helper
 * reuses that list. Ownership is decided by Goety's true owner first, then by public getOwner or
 * getOwnerUUID methods found by reflection and cached per class, then by the tameable owner id,
 * while per-mod matching is delegated to ServantType.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.entities.IOwned;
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
     * Caches the public getOwner and getOwnerUUID lookups per runtime class, so reflection runs
     * once per entity class rather than on every ownership check; either entry is null when the
     * class has no such public no-arg method.
     */
    private static final ClassValue<OwnerAccessors> OWNER_ACCESSORS = new ClassValue<>() {
        @Override
        protected OwnerAccessors computeValue(Class<?> type) {
            return new OwnerAccessors(findAccessor(type, "getOwner"), findAccessor(type, "getOwnerUUID"));
        }
    };

    /**
     * getMethod only sees public methods, inherited ones included; a missing method or a denied
     * lookup yields null, which isOwnedByPlayer reads as "skip this source".
     */
    private static Method findAccessor(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException | SecurityException ignored) {
            return null;
        }
    }

    public static boolean isAffinity(LivingEntity servant, ServantAffinity affinity) {
        return affinity.matches(servant);
    }

    /**
     * Broader than isAnyServant: any IOwned or TamableAnimal counts whatever its owner or config,
     * mod candidates are judged by class alone, and players are always excluded.
     */
    public static boolean isPossibleServant(Entity entity) {
        if (!(entity instanceof LivingEntity) || entity instanceof Player) {
            return false;
        } else {
            return entity instanceof IOwned || entity instanceof TamableAnimal || ServantType.isOptionalModCandidate(entity);
        }
    }

    /**
     * Checks run cheapest first; tameables count only when the config enables them and they carry
     * an owner id, and the two mod types apply their own loaded and config checks.
     */
    public static boolean isAnyServant(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return false;
        } else if (entity instanceof IServant) {
            return true;
        } else if (ServantType.VANILLA_TAMEABLE.matches(entity)) {
            return true;
        } else {
            return ServantType.IRON_SPELLS.matches(entity) || ServantType.MODULAR_GOLEMS.matches(entity);
        }
    }

    public static boolean isServantOfType(Entity entity, ServantType type) {
        return type.matches(entity);
    }

    public static List<LivingEntity> getServants(Player player, ServantAffinity affinity) {
        return getServants(player, s -> affinity.matches(s));
    }

    public static List<LivingEntity> getServantsOfType(Player player, ServantType type) {
        return getServants(player, s -> isServantOfType(s, type));
    }

    public static void forEachServant(Player player, ServantAffinity affinity, Consumer<LivingEntity> action) {
        getServants(player, affinity).forEach(action);
    }

    public static Player getOwnerPlayer(IServant servant) {
        if (servant.getTrueOwner() instanceof Player player) {
            return player;
        }
        return null;
    }

    /**
     * Returns a fresh mutable ArrayList, whereas the filtering overload below returns a
     * Stream.toList result, which cannot be changed.
     */
    public static List<LivingEntity> getServants(Player player) {
        List<LivingEntity> result = new ArrayList<>();
        player.m_9236_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(64.0),
                e -> isAnyServant(e) && isOwnedByPlayer(e, player)
        ).forEach(result::add);
        return result;
    }

    public static List<LivingEntity> getServants(Player player, Predicate<LivingEntity> filter) {
        return getServants(player).stream().filter(filter).toList();
    }

    public static List<LivingEntity> getUndeadServants(Player player) {
        // Keeps servants whose m_6336_ value is MobType.f_21641_; the servant and owner checks
        // have already run inside getServants.
        return getServants(player, s -> s.m_6336_() == MobType.f_21641_);
    }

    public static boolean isIllagerServant(LivingEntity s) {
        return s.m_6336_() == MobType.f_21643_;
    }

    public static List<LivingEntity> getIllagerServants(Player player) {
        return getServants(player, GoetyServantHelper::isIllagerServant);
    }

    /**
     * Owners are compared by reference, so servants whose getTrueOwner is null all match one
     * another, and the result is not limited to a player's servants.
     */
    public static List<AbstractIllagerServant> getNearbyIllagers(AbstractIllagerServant s, double range) {
        return s.m_9236_().m_6443_(
                AbstractIllagerServant.class,
                s.m_20191_().m_82400_(range),
                e -> e.getTrueOwner() == s.getTrueOwner()
        );
    }

    public static boolean isServant(LivingEntity entity) {
        return isAnyServant(entity);
    }

    /**
     * Compares owners by their m_20148_ ids rather than by reference, so a different instance with
     * the same id still matches.
     */
    public static boolean isOwnedBy(IServant servant, Player player) {
        if (servant.getTrueOwner() == null) {
            return false;
        }
        return servant.getTrueOwner().m_20148_().equals(player.m_20148_());
    }

    /**
     * An IServant result is final, even when false. Otherwise the sources are tried in order and
     * the first that gives an answer decides: a Player from getOwner, then a UUID from
     * getOwnerUUID, then the tameable owner id. A getOwner result that is not a Player, a non-UUID
     * result or an exception from invoke falls through to the next source.
     */
    public static boolean isOwnedByPlayer(Entity entity, Player player) {
        if (entity instanceof IServant servant) {
            return isOwnedBy(servant, player);
        }

        // Needed here because the instanceof test above is false for null, which would otherwise
        // reach entity.getClass().
        if (entity == null) {
            return false;
        }

        OwnerAccessors accessors = OWNER_ACCESSORS.get(entity.getClass());

        if (accessors.owner() != null) {
            try {
                if (accessors.owner().invoke(entity) instanceof Player ownerPlayer) {
                    return ownerPlayer.m_20148_().equals(player.m_20148_());
                }
            } catch (Exception ignored) {
            }
        }

        if (accessors.ownerUuid() != null) {
            try {
                if (accessors.ownerUuid().invoke(entity) instanceof UUID ownerId) {
                    return ownerId.equals(player.m_20148_());
                }
            } catch (Exception ignored) {
            }
        }

        if (entity instanceof TamableAnimal tameable) {
            UUID ownerId = tameable.m_21805_();
            if (ownerId != null) {
                return ownerId.equals(player.m_20148_());
            }
        }

        return false;
    }

    public static void healServant(LivingEntity servant, float amount) {
        if (servant == null || servant.m_21224_()) {
            return;
        }
        // Skips the call when m_21223_ already reaches m_21233_, as well as for a null servant or
        // when m_21224_ is true.
        if (servant.m_21223_() >= servant.m_21233_()) {
            return;
        }
        servant.m_5634_(amount);
    }

    /**
     * percent is a fraction of m_21233_: 0.25 with an m_21233_ of 20 heals 5. servant must be
     * non-null here, since m_21233_ is called before healServant's null check.
     */
    public static void healServantPercent(LivingEntity servant, float percent) {
        healServant(servant, servant.m_21233_() * percent);
    }

    public static void healServants(Player player, Predicate<LivingEntity> filter, float amount) {
        getServants(player, filter).forEach(s -> healServant(s, amount));
    }

    /**
     * Only Summoned entities can be equipped; any other entity, or a stack for which m_41619_ is
     * true, gives false. The m_41777_ result is passed instead of the caller's stack, with a null
     * player and FAIL as the default, and only SUCCESS counts as equipped.
     */
    public static boolean tryEquipItem(LivingEntity entity, ItemStack stack) {
        if (entity instanceof Summoned servant) {
            if (servant == null || stack.m_41619_()) {
                return false;
            }
            ItemStack stackCopy = stack.m_41777_();
            InteractionResult result = ServantUtil.equipServantArmor(null, servant, stackCopy, InteractionResult.FAIL);
            return result == InteractionResult.SUCCESS;
        } else {
            return false;
        }
    }

    /**
     * The outcome of each attempt is discarded, and the same stack is offered to every servant in
     * the list.
     */
    public static void equipServants(List<LivingEntity> servants, ItemStack stack) {
        servants.forEach(s -> tryEquipItem(s, stack));
    }

    public static void forEachServant(Player player, Consumer<LivingEntity> action, Predicate<LivingEntity> filter) {
        List<LivingEntity> servants = getServants(player, filter);
        servants.forEach(action);
    }

    public static void forEachUndead(Player player, Consumer<LivingEntity> action) {
        getUndeadServants(player).forEach(action);
    }

    /**
     * The pair of cached reflective accessors; either may be null, and isOwnedByPlayer tests each
     * before use.
     */
    private record OwnerAccessors(Method owner, Method ownerUuid) {
    }
}
