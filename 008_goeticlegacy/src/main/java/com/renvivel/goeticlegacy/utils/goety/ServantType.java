/*
 * Defines the kinds of entity counted as servants, each pairing a membership test with an enabled
 * check; matches runs the enabled check first, so a disabled kind never reaches its test. Config
 * values are read on every call. Checks for other mods go through reflection or a mod-loaded
 * guard, and reflective lookups are resolved once and reused.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraftforge.fml.ModList;

public enum ServantType {
    /**
     * Goety servants are always enabled.
     */
    GOETY(
            entity -> entity instanceof IServant,
            () -> true
    ),

    IRON_SPELLS(
            entity -> {
                if (!Config.read(Config.SERVANT_CONFIG.enableIronSpellsServants)) return false;
                return isIronSpellsSummon(entity);
            },
            () -> Config.read(Config.SERVANT_CONFIG.enableIronSpellsServants) 
                    && isModLoaded("irons_spellbooks")
    ),

    MODULAR_GOLEMS(
            entity -> {
                if (!Config.read(Config.SERVANT_CONFIG.enableModularGolemsServants)) return false;
                return isGolemServant(entity);
            },
            () -> Config.read(Config.SERVANT_CONFIG.enableModularGolemsServants)
                    && isModLoaded("modulargolems")
    ),

    /**
     * Any TamableAnimal with a non-null owner UUID matches, whichever player owns it;
     * GoetyServantHelper.getServants adds the per-player ownership test.
     */
    VANILLA_TAMEABLE(
            entity -> {
                if (!Config.read(Config.SERVANT_CONFIG.enableVanillaTameableServants)) return false;
                return entity instanceof TamableAnimal tameable && isOwnedByPlayer(tameable);
            },
            () -> Config.read(Config.SERVANT_CONFIG.enableVanillaTameableServants)
    );

    private final Predicate<Entity> checkFunction;
    private final BooleanSupplier isEnabledSupplier;

    ServantType(Predicate<Entity> checkFunction, BooleanSupplier isEnabledSupplier) {
        this.checkFunction = checkFunction;
        this.isEnabledSupplier = isEnabledSupplier;
    }

    public boolean matches(Entity entity) {
        if (!isEnabledSupplier.getAsBoolean()) return false;
        return checkFunction.test(entity);
    }

    public boolean isEnabled() {
        return isEnabledSupplier.getAsBoolean();
    }

    /**
     * Returns false when ModList.get() is null instead of throwing.
     */
    private static boolean isModLoaded(String modId) {
        return ModList.get() != null
                && ModList.get().isLoaded(modId);
    }

    private static boolean isOwnedByPlayer(TamableAnimal tameable) {
        UUID ownerId = tameable.m_21805_();
        if (ownerId == null) return false;
        return true;
    }

    private record GolemAccessors(Method owner, Method hostile) {
    }

    /**
     * Looks up getOwnerUUID and isHostile once per entity class and caches the pair; if either is
     * missing the class maps to empty and is rejected on every later call without repeating the
     * lookup.
     */
    private static final ClassValue<Optional<GolemAccessors>> GOLEM_ACCESSORS = new ClassValue<>() {
        @Override
        protected Optional<GolemAccessors> computeValue(Class<?> type) {
            try {
                return Optional.of(new GolemAccessors(
                        type.getMethod("getOwnerUUID"),
                        type.getMethod("isHostile")
                ));
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return Optional.empty();
            }
        }
    };

    /**
     * The package-name check skips reflection for unrelated entities. A golem counts only when it
     * has an owner UUID and isHostile is false or null; for example, owner set and isHostile true
     * gives false. Any exception during invocation also yields false.
     */
    private static boolean isGolemServant(Entity entity) {
        if (entity == null) return false;

        String className = entity.getClass().getName();
        if (!className.startsWith("dev.xkmc.modulargolems.content.entity.common")) {
            return false;
        }

        try {
            GolemAccessors accessors = GOLEM_ACCESSORS.get(entity.getClass()).orElse(null);
            if (accessors == null) return false;

            UUID ownerId = (UUID) accessors.owner().invoke(entity);
            if (ownerId == null) return false;

            Boolean isHostile = (Boolean) accessors.hostile().invoke(entity);
            return isHostile == null || !isHostile;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * TYPE is resolved on first use of this holder class, and stays null when the interface class
     * is absent, in which case no entity matches.
     */
    private static final class IronSummonInterface {
        private static final Class<?> TYPE = resolve();

        private static Class<?> resolve() {
            try {
                return Class.forName("io.redspace.ironsspellbooks.entity.mobs.IMagicSummon");
            } catch (ClassNotFoundException ignored) {
                return null;
            }
        }
    }

    private static boolean isIronSpellsSummon(Entity entity) {
        if (entity == null) return false;
        Class<?> interfaceClass = IronSummonInterface.TYPE;
        return interfaceClass != null && interfaceClass.isInstance(entity);
    }
}
