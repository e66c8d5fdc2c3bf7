/*
 * Decides whether an entity counts as a servant by checking it against four kinds, each pairing a
 * detection test with an on/off switch. matches runs the switch first and the test only when the
 * switch is on, and isEnabled exposes the switch alone. Switches read Config and ModList on every
 * call, so config changes take effect without a restart. Modular Golems and Iron's Spells entities
 * are found by class name and reflection instead of imported types.
 */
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

public enum ServantType {
    /**
     * Always on; any entity implementing Goety's IServant matches.
     */
    GOETY(
            entity -> entity instanceof IServant,
            () -> true
    ),

    /**
     * On only with the config flag set and irons_spellbooks loaded. The test checks the flag again
     * before the reflective lookup.
     */
    IRON_SPELLS(
            entity -> {
                if (!Config.SERVANT_CONFIG.enableIronSpellsServants.get()) {
                    return false;
                }
                return isIronSpellsSummon(entity);
            },
            () -> Config.SERVANT_CONFIG.enableIronSpellsServants.get() &&
                  isModLoaded("irons_spellbooks")
    ),

    MODULAR_GOLEMS(
            entity -> {
                if (!Config.SERVANT_CONFIG.enableModularGolemsServants.get()) {
                    return false;
                }
                return isGolemServant(entity);
            },
            () -> Config.SERVANT_CONFIG.enableModularGolemsServants.get() &&
                  isModLoaded("modulargolems")
    ),

    /**
     * Needs only the config flag, with no mod check. Any tamable animal that has an owner matches.
     */
    VANILLA_TAMEABLE(
            entity -> {
                if (!Config.SERVANT_CONFIG.enableVanillaTameableServants.get()) {
                    return false;
                }
                return entity instanceof TamableAnimal tameable && isOwnedByPlayer(tameable);
            },
            () -> Config.SERVANT_CONFIG.enableVanillaTameableServants.get()
    );

    /**
     * Detection test, run only after isEnabledSupplier has returned true.
     */
    private final Predicate<Entity> checkFunction;
    /**
     * Evaluated on each call, not once when the enum is created.
     */
    private final BooleanSupplier isEnabledSupplier;

    ServantType(Predicate<Entity> checkFunction, BooleanSupplier isEnabledSupplier) {
        this.checkFunction = checkFunction;
        this.isEnabledSupplier = isEnabledSupplier;
    }

    public boolean matches(Entity entity) {
        if (!isEnabledSupplier.getAsBoolean()) {
            return false;
        }
        return checkFunction.test(entity);
    }


    public boolean isEnabled() {
        return isEnabledSupplier.getAsBoolean();
    }

    private static boolean isModLoaded(String modId) {
        // Returns false when ModList.get() is null, so the check never throws while the mod list
        // is unavailable.
        return ModList.get() != null && ModList.get().isLoaded(modId);
    }

    private static boolean isOwnedByPlayer(TamableAnimal tameable) {
        // Any non-null owner counts, whoever it is; the owner is not checked to be a player.
        UUID ownerId = tameable.m_21805_();
        if (ownerId == null) return false;

        return true;
    }

    // Heuristic detection of Modular Golems owned servants without hard dependency on API types
    private static boolean isGolemServant(Entity entity) {
        if (entity == null) return false;
        // The package prefix check stops other mods' entities from being called reflectively for
        // getOwnerUUID or isHostile.
        String className = entity.getClass().getName();

        // Only treat entities from the Modular Golems mod as their servants
        if (!className.startsWith("dev.xkmc.modulargolems.content.entity.common")) return false;

        try {
            // Must have an owner
            Method getOwnerMethod = entity.getClass().getMethod("getOwnerUUID");
            UUID ownerId = (UUID) getOwnerMethod.invoke(entity);
            if (ownerId == null) return false;

            // Exclude golems that are flagged as hostile
            Method isHostileMethod = entity.getClass().getMethod("isHostile");
            Boolean isHostile = (Boolean) isHostileMethod.invoke(entity);
            // A null result counts as not hostile; only an explicit true excludes the golem.
            if (isHostile != null && isHostile) return false;

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Detection of Iron's Spells magic summons by interface name
    private static boolean isIronSpellsSummon(Entity entity) {
        if (entity == null) return false;

        try {
            // Check if entity implements IMagicSummon interface by name
            Class<?> interfaceClass = Class.forName("io.redspace.ironsspellbooks.entity.mobs.IMagicSummon");
            return interfaceClass.isInstance(entity);
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
