/*
 * Decides whether each Axis Mundi staff enhancement should run for a given stack. It combines a
 * staff check, a global config switch, a reflection probe of the installed Goety classes and a
 * per-feature config switch. isActive runs these in that order and stops at the first one that
 * fails. probe stores each feature's probe outcome in PROBE_CACHE so later calls reuse it instead
 * of repeating the reflection, while the config values are reread on every call. Only three
 * features have real probes; the rest pass the probe unconditionally and depend on config alone.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.renvivel.goeticlegacy.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Gates Axis Mundi secondary-spell upgrades from one source.
 *
 * <p>Every enhancement is both reflection-probed against the installed Goety version and
 * config-switchable. If the probe fails the enhancement silently no-ops, so a changed Goety
 * version degrades to "feature off" rather than a crash.</p>
 */
public final class AxisStaffEnhancement {
    /**
     * Keyed by feature; a missing key means not probed yet. A stored false is reused exactly like
     * true, so a failed probe keeps its feature off for the lifetime of this class.
     */
    private static final Map<Feature, Boolean> PROBE_CACHE = new EnumMap<>(Feature.class);

    private AxisStaffEnhancement() {
    }

    public enum Feature {
        MINISTROUS_FIXED_SQUAD,
        EARTH_FIST_TRIPLE_PUNCH,
        QUAKING_TWIN_TREMOR,
        SMACK_STONE_SHATTER,
        SCATTER_RING_MINES,
        ERUPTION_VOLCANO_ARRAY,
        BARRICADE_PIVOT_FORT,
        PULVERIZE_DEEP_CHAIN,
        BURROWING_MINER_FOCUS,
        SENSING_BOOST
    }

    /**
     * Read live from the config on each call; when false, isActive returns false for every feature
     * before any probe runs.
     */
    public static boolean masterEnabled() {
        return Config.AXIS_MUNDI.enableEnhance.get();
    }

    /**
     * @return true only when the held staff is the Axis Mundi, the master switch is on, the
     *         feature's individual switch is on, and the reflection probe vouched for it.
     */
    public static boolean isActive(ItemStack staff, Feature feature) {
        // Cheapest check first: a stack that is not the Axis Mundi returns false without touching
        // config or reflection.
        if (!AxisMundiStaffHelper.isAxisMundi(staff)) {
            return false;
        }
        if (!masterEnabled()) {
            return false;
        }
        // The probe runs before the per-feature switch, so it is triggered and cached even when
        // that feature's own switch is off.
        if (!probe(feature)) {
            return false;
        }
        // Example: Axis Mundi stack, master switch on, EARTH_FIST_TRIPLE_PUNCH probe passes, but
        // earthFistTriplePunch is false, so the result is false; setting that one switch to true
        // makes the result true. The switch expression has no default, so every new Feature
        // constant needs its own case here or the class will not compile.
        return switch (feature) {
            case MINISTROUS_FIXED_SQUAD -> Config.AXIS_MUNDI.ministrousFixedSquad.get();
            case EARTH_FIST_TRIPLE_PUNCH -> Config.AXIS_MUNDI.earthFistTriplePunch.get();
            case QUAKING_TWIN_TREMOR -> Config.AXIS_MUNDI.quakingTwinTremor.get();
            case SMACK_STONE_SHATTER -> Config.AXIS_MUNDI.smackStoneShatter.get();
            case SCATTER_RING_MINES -> Config.AXIS_MUNDI.scatterRingMines.get();
            case ERUPTION_VOLCANO_ARRAY -> Config.AXIS_MUNDI.eruptionVolcanoArray.get();
            case BARRICADE_PIVOT_FORT -> Config.AXIS_MUNDI.barricadePivotFort.get();
            case PULVERIZE_DEEP_CHAIN -> Config.AXIS_MUNDI.pulverizeDeepChain.get();
            case BURROWING_MINER_FOCUS -> Config.AXIS_MUNDI.burrowingMinerFocus.get();
            case SENSING_BOOST -> Config.AXIS_MUNDI.sensingBoost.get();
        };
    }

    /**
     * Overload taking the caster; the caster is not consulted.
     */
    public static boolean isActive(LivingEntity caster, ItemStack staff, Feature feature) {
        return isActive(staff, feature);
    }

    private static boolean probe(Feature feature) {
        Boolean cached = PROBE_CACHE.get(feature);
        if (cached != null) {
            return cached;
        }
        // On a cache miss the real probe runs once and its outcome, false included, is stored
        // before returning.
        boolean ok = probe0(feature);
        PROBE_CACHE.put(feature, ok);
        return ok;
    }

    /**
     * Uncached dispatch, reached only through probe, whose cache keeps these class and member
     * lookups from repeating.
     */
    private static boolean probe0(Feature feature) {
        return switch (feature) {
            case MINISTROUS_FIXED_SQUAD -> probeMinistrous();
            case EARTH_FIST_TRIPLE_PUNCH -> probeEarthFist();
            case QUAKING_TWIN_TREMOR -> probeQuaking();
            // The remaining features have no reflection probe.
            default -> true;
        };
    }

    /**
     * Passes only if the spell class, at least one listed public method name on it, both golem
     * classes and both public ModEntityType fields resolve; any missing piece yields false.
     */
    private static boolean probeMinistrous() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell");
            if (spell == null) {
                return false;
            }
            // At least one of the expected spell methods must be present.
            if (!hasAnyMethod(spell, "SpellResult", "commonResult", "buffSummon", "SummonDown",
                    "SummonSap", "setTarget", "summonAdvancement", "uponSummon", "playSound",
                    "GeoPower", "isShifting", "rightStaff")) {
                return false;
            }
            // The two golem entities summoned must still exist.
            if (cls("com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity") == null
                    || cls("com.Polarice3.Goety.common.entities.ally.golem.RedstoneMinistrosity") == null) {
                return false;
            }
            Class<?> modEntityType = cls("com.Polarice3.Goety.common.entities.ModEntityType");
            // Short-circuits, so the field lookups are skipped when ModEntityType is missing;
            // field sees only public fields, inherited ones included.
            return modEntityType != null && field(modEntityType, "STONE_MINISTROSITY") != null
                    && field(modEntityType, "REDSTONE_MINISTROSITY") != null;
        } catch (Throwable t) {
            // Catching Throwable turns linkage errors raised while resolving these classes into a
            // plain false, keeping the feature off instead of failing the caller.
            return false;
        }
    }

    /**
     * Requires the spell class with one matching method name, the EarthFist class with one of the
     * listed setters, and a public constructor with exactly three parameters. Parameter types are
     * not checked, so any three-argument public constructor passes.
     */
    private static boolean probeEarthFist() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell");
            if (spell == null) {
                return false;
            }
            if (!hasAnyMethod(spell, "SpellResult", "rayTrace", "getTarget", "getSoundSource", "playSound",
                    "rightStaff", "isShifting")) {
                return false;
            }
            Class<?> fist = cls("com.Polarice3.Goety.common.entities.projectiles.EarthFist");
            if (fist == null) {
                return false;
            }
            // EarthFist must expose at least one of these setters.
            if (!hasAnyMethod(fist, "setExtraDamage", "setWarmupDelayTicks", "setYRot")) {
                return false;
            }
            // A public 3-arg projectile constructor has to exist.
            for (Constructor<?> ctor : fist.getConstructors()) {
                if (ctor.getParameterCount() == 3) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Passes when QuakingSpell exposes any one of the listed public method names and SpellConfig
     * has a public QuakingDamage field.
     */
    private static boolean probeQuaking() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell");
            if (spell == null) {
                return false;
            }
            if (!hasAnyMethod(spell, "useSpell", "defaultCastDuration", "rightStaff", "isShifting", "arcTremor")) {
                return false;
            }
            Class<?> config = cls("com.Polarice3.Goety.config.SpellConfig");
            return config != null && field(config, "QuakingDamage") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The one-argument Class.forName also initializes the class, so a failing static initializer
     * lands in the catch and reads as an absent class.
     */
    private static Class<?> cls(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            return owner.getField(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Matches on name only, against getMethods, which lists public methods including inherited
     * ones, and returns on the first hit. For example, a class whose only match is a public
     * playSound inherited from a superclass still passes. Parameter and return types are ignored.
     */
    private static boolean hasAnyMethod(Class<?> owner, String... names) {
        if (owner == null) {
            return false;
        }
        for (Method m : owner.getMethods()) {
            for (String n : names) {
                if (m.getName().equals(n)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasStaticMethod(Class<?> owner, String name) {
        if (owner == null) {
            return false;
        }
        for (Method m : owner.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) {
                return true;
            }
        }
        return false;
    }
}
