/*
 * Classifies an entity as a servant of one source: Goety itself, the IRON_SPELLS and
 * MODULAR_GOLEMS optional mods, or owned vanilla tameables. Each constant pairs matches, which
 * tests one entity, with isEnabled, which tests only whether the source is active. Optional mods
 * are probed lazily: whether each is loaded is cached in a volatile tri-state int, the summon
 * interface is loaded by name on first need, and golem classes are recognised by package prefix
 * and read through reflected getOwnerUUID and isHostile, so no mod class is linked directly.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraftforge.fml.ModList;

public enum ServantType {
    GOETY {
        @Override
        public boolean matches(Entity entity) {
            return entity instanceof IServant;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    },

    IRON_SPELLS {
        @Override
        public boolean matches(Entity entity) {
            // The config is read inside matchesIronSpells after the loaded check, so the interface
            // is only resolved while the feature is enabled.
            return entity != null && matchesIronSpells(entity);
        }

        @Override
        public boolean isEnabled() {
            return isIronSpellsLoaded() && Config.read(Config.SERVANT_CONFIG.enableIronSpellsServants);
        }
    },

    MODULAR_GOLEMS {
        @Override
        public boolean matches(Entity entity) {
            // Ordered cheapest first: the cached loaded flag and the class-prefix test run before
            // the config read and the reflective calls in isGolemServant.
            return entity != null
                    && isModularGolemsLoaded()
                    && GOLEM_CANDIDATE_CLASS.get(entity.getClass())
                    && Config.read(Config.SERVANT_CONFIG.enableModularGolemsServants)
                    && isGolemServant(entity);
        }

        @Override
        public boolean isEnabled() {
            return isModularGolemsLoaded() && Config.read(Config.SERVANT_CONFIG.enableModularGolemsServants);
        }
    },

    VANILLA_TAMEABLE {
        @Override
        public boolean matches(Entity entity) {
            // isOwnedByPlayer here only requires some owner id; which player owns it is left to
            // callers such as GoetyServantHelper.isOwnedByPlayer.
            return entity instanceof TamableAnimal tameable
                    && Config.read(Config.SERVANT_CONFIG.enableVanillaTameableServants)
                    && isOwnedByPlayer(tameable);
        }

        @Override
        public boolean isEnabled() {
            return Config.read(Config.SERVANT_CONFIG.enableVanillaTameableServants);
        }
    };

    /**
     * Tri-state caches: 0 means not yet known, 1 loaded, -1 absent.
     */
    private static volatile int ironSpellsLoadedState;
    private static volatile int modularGolemsLoadedState;
    /**
     * Sentinel meaning "not looked up yet", kept apart from null, which records that the interface
     * class could not be found.
     */
    private static final Class<?> UNRESOLVED_INTERFACE = Void.class;
    private static volatile Class<?> ironSummonType = UNRESOLVED_INTERFACE;

    private static final ClassValue<Boolean> GOLEM_CANDIDATE_CLASS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Tests the class name only, so no golem class has to be loaded or linked, and the
            // answer is cached per class.
            return type.getName().startsWith("dev.xkmc.modulargolems.content.entity.common");
        }
    };

    private record GolemAccessors(Method owner, Method hostile) {
    }

    /**
     * Both methods must exist publicly on the class; if either is missing the class caches
     * Optional.empty and never counts as a golem servant.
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

    private static Class<?> resolveIronSummonInterface() {
        try {
            return Class.forName("io.redspace.ironsspellbooks.entity.mobs.IMagicSummon");
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    public abstract boolean matches(Entity entity);
    public abstract boolean isEnabled();

    /**
     * Used by GoetyServantHelper.isPossibleServant. While the config is off, resolution is
     * deferred and the sentinel stays, so a later enable still resolves the interface; the golem
     * branch needs only the loaded flag and the class prefix.
     */
    static boolean isOptionalModCandidate(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (isIronSpellsLoaded()) {
            Class<?> type = ironSummonType;
            if (type == UNRESOLVED_INTERFACE) {
                if (Config.read(Config.SERVANT_CONFIG.enableIronSpellsServants)) {
                    type = resolveIronSummonInterface();
                    ironSummonType = type;
                } else {
                    type = null;
                }
            }
            if (type != null && type.isInstance(entity)) {
                return true;
            }
        }
        return isModularGolemsLoaded() && GOLEM_CANDIDATE_CLASS.get(entity.getClass());
    }

    private static boolean matchesIronSpells(Entity entity) {
        if (!isIronSpellsLoaded()) {
            return false;
        }

        Class<?> type = ironSummonType;
        // First use: resolve, cache and test; the config was read just above, so this path does
        // not read it again.
        if (type == UNRESOLVED_INTERFACE) {
            if (!Config.read(Config.SERVANT_CONFIG.enableIronSpellsServants)) {
                return false;
            }
            type = resolveIronSummonInterface();
            ironSummonType = type;
            return type != null && type.isInstance(entity);
        }

        // Later calls read the config each time, so turning the option off takes effect without
        // clearing the cached class.
        return type != null && type.isInstance(entity) && Config.read(Config.SERVANT_CONFIG.enableIronSpellsServants);
    }

    private static boolean isIronSpellsLoaded() {
        int state = ironSpellsLoadedState;
        if (state != 0) {
            return state > 0;
        }
        ModList list = ModList.get();
        // A null ModList returns false without caching, so the check is retried on a later call.
        if (list == null) {
            return false;
        }
        boolean loaded = list.isLoaded("irons_spellbooks");
        ironSpellsLoadedState = loaded ? 1 : -1;
        return loaded;
    }

    private static boolean isModularGolemsLoaded() {
        int state = modularGolemsLoadedState;
        if (state != 0) {
            return state > 0;
        }
        ModList list = ModList.get();
        if (list == null) {
            return false;
        }
        boolean loaded = list.isLoaded("modulargolems");
        modularGolemsLoadedState = loaded ? 1 : -1;
        return loaded;
    }

    private static boolean isOwnedByPlayer(TamableAnimal tameable) {
        UUID ownerId = tameable.m_21805_();
        if (ownerId == null) {
            return false;
        }
        return true;
    }

    /**
     * An entity counts only with a non-null owner id and an isHostile that is not true; a null
     * isHostile counts as not hostile. Any failure in invoke or in the casts gives false.
     */
    private static boolean isGolemServant(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (!GOLEM_CANDIDATE_CLASS.get(entity.getClass())) {
            return false;
        }
        try {
            GolemAccessors accessors = GOLEM_ACCESSORS.get(entity.getClass()).orElse(null);
            if (accessors == null) {
                return false;
            }
            UUID ownerId = (UUID) accessors.owner().invoke(entity);
            if (ownerId == null) {
                return false;
            }
            Boolean isHostile = (Boolean) accessors.hostile().invoke(entity);
            return isHostile == null || !isHostile;
        } catch (Exception ignored) {
            return false;
        }
    }
}
