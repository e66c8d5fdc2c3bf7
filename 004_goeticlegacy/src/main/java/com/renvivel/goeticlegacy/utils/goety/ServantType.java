package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraftforge.fml.ModList;

/**
 * 统一 Goety 与多个召唤自模组的"自身召唤物"识别规则。
 */
public enum ServantType {
    /**
     * Enum of the summon sources. Each has a predicate for one entity and a supplier that says
     * whether the type applies at all.
     */
    GOETY(
            entity -> entity instanceof IServant,
            () -> true  // Goety 总是启用
    ),
    IRON_SPELLS(
            entity -> {
                if (!Config.SERVANT_CONFIG.enableIronSpellsServants.get()) {
                    return false;
                }
                return isIronSpellsSummon(entity);
            },
            () -> Config.SERVANT_CONFIG.enableIronSpellsServants.get()
                    && isModLoaded("irons_spellbooks")
    ),
    MODULAR_GOLEMS(
            entity -> {
                if (!Config.SERVANT_CONFIG.enableModularGolemsServants.get()) {
                    return false;
                }
                // Check if the entity is a golem servant (non-hostile and has owner)
                return isGolemServant(entity);
            },
            () -> Config.SERVANT_CONFIG.enableModularGolemsServants.get()
                    && isModLoaded("modulargolems")
    ),
    VANILLA_TAMEABLE(
            entity -> {
                if (!Config.SERVANT_CONFIG.enableVanillaTameableServants.get()) {
                    return false;
                }
                // Inline tameable check for runtime entities
                return entity instanceof TamableAnimal tameable
                        && isOwnedByPlayer(tameable);
            },
            () -> Config.SERVANT_CONFIG.enableVanillaTameableServants.get()
    );

    private final Predicate<Entity> checkFunction;
    private final BooleanSupplier isEnabledSupplier;

    ServantType(Predicate<Entity> checkFunction, BooleanSupplier isEnabledSupplier) {
        this.checkFunction = checkFunction;
        this.isEnabledSupplier = isEnabledSupplier;
    }

    /**
     * 检查实体是否属于该召唤物类型。
     *
     * @param entity 要检查的实体
     * @return 如果属于该类型且配置启用，返回 true
     */
    public boolean matches(Entity entity) {
        // The enablement check runs first, so the reflective predicates run only when their mod
        // and config are active.
        if (!isEnabledSupplier.getAsBoolean()) {
            return false;
        }
        return checkFunction.test(entity);
    }

    /**
     * 检查该召唤物类型是否启用（配置 + mod 加载）。
     */
    public boolean isEnabled() {
        return isEnabledSupplier.getAsBoolean();
    }

    /**
     * 检查 mod 是否已加载。
     */
    private static boolean isModLoaded(String modId) {
        // ModList.get() can be null before mod loading finishes. That case counts as not loaded.
        return ModList.get() != null && ModList.get().isLoaded(modId);
    }

    /**
     * 检查 tameable 实体是否有所有者。
     *
     * @param tameable 驯服的生物
     * @return 如果有所有者 UUID，返回 true
     */
    private static boolean isOwnedByPlayer(TamableAnimal tameable) {
        // Only nullness is checked here. The owner the id names is never looked up.
        var ownerId = tameable.m_21805_();
        if (ownerId == null) {
            return false;
        }
        return true;
    }

    /**
     * 检查实体是否是 ModularGolems 的非敌对、有主人的傀儡。
     */
    private static boolean isGolemServant(Entity entity) {
        // Check if entity is from ModularGolems by checking class name
        if (entity == null) {
            return false;
        }
        String className = entity.getClass().getName();
        // Prefix match, so classes in subpackages of this package also pass.
        if (!className.startsWith("dev.xkmc.modulargolems.content.entity.common")) {
            return false;
        }

        // Try to get owner from entity via reflection
        try {
            // getMethod finds only public methods, including inherited ones. A missing method, a
            // failed invoke or a bad cast all land in the catch and give false.
            Method getOwnerMethod = entity.getClass().getMethod("getOwnerUUID");
            UUID ownerId = (UUID) getOwnerMethod.invoke(entity);
            if (ownerId == null) {
                return false;
            }

            // Check if golem is non-hostile
            Method isHostileMethod = entity.getClass().getMethod("isHostile");
            Boolean isHostile = (Boolean) isHostileMethod.invoke(entity);
            // A null result counts as non-hostile.
            return isHostile == null || !isHostile;
        } catch (Exception e) {
            // If reflection fails, assume it's not a golem servant
            return false;
        }
    }

    /**
     * 检查实体是否是 Iron Spells 的魔法召唤物。
     *
     * @param entity 要检查的实体
     * @return 如果是 Iron Spells 魔法召唤物，返回 true
     */
    private static boolean isIronSpellsSummon(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            // The class is looked up on every call, with no caching.
            Class<?> interfaceClass = Class.forName("io.redspace.ironsspellbooks.entity.mobs.IMagicSummon");
            return interfaceClass.isInstance(entity);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
