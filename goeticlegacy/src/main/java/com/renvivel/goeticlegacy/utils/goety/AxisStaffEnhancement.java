/*
 * Decides whether each Axis Mundi staff enhancement may run, and reads the staff's level. isActive
 * passes only when the stack is an Axis Mundi staff, the master config switch is on, and that
 * feature's own toggle allows it. A one-time reflective probe must also confirm that the installed
 * Goety exposes the classes, fields and methods the enhancement relies on. Probe results are
 * cached per feature for the run, and features without a probe pass it automatically. The staff
 * level is read reflectively and clamped, with 1 as the fallback.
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

public final class AxisStaffEnhancement {
    private AxisStaffEnhancement() {}

    /**
     * Each constant maps to one config toggle in isActive, except METEOR and
     * STATUE_SUMMON_FORMATION, which have none; seven constants have a Goety probe.
     */
    public enum Feature {
        MINISTROUS_MASS_RECRUIT,
        EARTH_FIST_GRAVITY_CORE,
        QUAKING_RIFT,
        SMACK_STONE_SHOTGUN,
        SCATTER_RING_MINES,
        ERUPTION_MISSILE_TURRET,
        BARRICADE_OBSIDIAN_ARC,
        PULVERIZE_DEEP_CHAIN,
        BURROWING_MINER_FOCUS,
        CORRUPTION_BEAM,
        METEOR,
        THUNDERSTORM_METEOR,
        STELLAR_METEOR,
        METEOR_SHOWER_AMETHYST,
        STATUE_SUMMON_FORMATION
    }

    public static boolean masterEnabled() {
        return Config.read(Config.TOOLS.axisMundi.enableEnhance);
    }

    /**
     * The staff and master switch are tested before probe, so a feature is only probed, and its
     * result cached, once an Axis Mundi staff is checked with enhancements enabled.
     */
    public static boolean isActive(ItemStack staff, Feature feature) {
        if (!AxisMundiStaffHelper.isAxisMundi(staff)) return false;
        if (!masterEnabled()) return false;
        if (!probe(feature)) return false;
        // The switch expression must cover every constant, so a new Feature needs a case here or
        // compilation fails.
        return switch (feature) {
            case MINISTROUS_MASS_RECRUIT -> Config.read(Config.TOOLS.axisMundi.ministrousFixedSquad);
            case EARTH_FIST_GRAVITY_CORE -> Config.read(Config.TOOLS.axisMundi.earthFistTriplePunch);
            case QUAKING_RIFT -> Config.read(Config.TOOLS.axisMundi.quakingTwinTremor);
            case SMACK_STONE_SHOTGUN -> Config.read(Config.TOOLS.axisMundi.smackStoneShatter);
            case SCATTER_RING_MINES -> Config.read(Config.TOOLS.axisMundi.scatterRingMines);
            case ERUPTION_MISSILE_TURRET -> Config.read(Config.TOOLS.axisMundi.eruptionVolcanoArray);
            case BARRICADE_OBSIDIAN_ARC -> Config.read(Config.TOOLS.axisMundi.barricadePivotFort);
            case PULVERIZE_DEEP_CHAIN -> Config.read(Config.TOOLS.axisMundi.pulverizeDeepChain);
            case BURROWING_MINER_FOCUS -> Config.read(Config.TOOLS.axisMundi.burrowingMinerFocus);
            case CORRUPTION_BEAM -> Config.read(Config.TOOLS.axisMundi.corruptionBeam);
            // Has no toggle of its own: once the earlier checks pass, the base meteor is always
            // active.
            case METEOR -> true;
            case THUNDERSTORM_METEOR -> Config.read(Config.TOOLS.axisMundi.thunderstormMeteor);
            case STELLAR_METEOR -> Config.read(Config.TOOLS.axisMundi.stellarMeteor);
            case METEOR_SHOWER_AMETHYST -> Config.read(Config.TOOLS.axisMundi.meteorShowerAmethyst);
            // The statue formation also needs only the staff and the master switch, since its
            // probe defaults to true.
            case STATUE_SUMMON_FORMATION -> true;
        };
    }

    /**
     * The caster is ignored; the result is the same as for the two-argument form.
     */
    public static boolean isActive(LivingEntity caster, ItemStack staff, Feature feature) {
        return isActive(staff, feature);
    }

    /**
     * Calls a public no-argument getStaffLevel on the staff's item class by reflection. A null or
     * empty stack, a missing method, any thrown error or a non-numeric result gives 1. Numbers are
     * truncated to int and clamped to 0 through 10, so 12 becomes 10, -3 becomes 0 and 4.7 becomes
     * 4.
     */
    public static int getStaffLevel(ItemStack staff) {
        if (staff == null || staff.isEmpty()) return 1;
        try {
            Method m = staff.getItem().getClass().getMethod("getStaffLevel");
            Object v = m.invoke(staff.getItem());
            if (!(v instanceof Number n)) return 1;
            return Math.max(0, Math.min(10, n.intValue()));
        } catch (Throwable t) {
            return 1;
        }
    }

    public static int statueFormationLevel(ItemStack staff) {
        return getStaffLevel(staff);
    }

    /**
     * Holds one probe result per feature, false included, so a failed probe is not retried during
     * the run.
     */
    private static final Map<Feature, Boolean> PROBE_CACHE = new EnumMap<>(Feature.class);

    // Reflectively checks once per feature that the installed Goety exposes what the enhancement relies on.
    private static boolean probe(Feature feature) {
        Boolean cached = PROBE_CACHE.get(feature);
        if (cached != null) return cached;
        boolean result = probe0(feature);
        PROBE_CACHE.put(feature, result);
        return result;
    }

    /**
     * Only seven features are probed; the other eight, including every meteor variant, pass
     * without checks.
     */
    private static boolean probe0(Feature feature) {
        return switch (feature) {
            case MINISTROUS_MASS_RECRUIT -> probeMinistrous();
            case EARTH_FIST_GRAVITY_CORE -> probeEarthFist();
            case QUAKING_RIFT -> probeQuaking();
            case SCATTER_RING_MINES -> probeScatter();
            case PULVERIZE_DEEP_CHAIN -> probePulverize();
            case BURROWING_MINER_FOCUS -> probeBurrowing();
            case CORRUPTION_BEAM -> probeCorruption();
            default -> true;
        };
    }

    /**
     * Requires both beam classes and a public float field beamWidth on AbstractBeam; any
     * reflection error counts as a failed probe.
     */
    private static boolean probeCorruption() {
        try {
            Class<?> beam = cls("com.Polarice3.Goety.common.entities.projectiles.AbstractBeam");
            if (beam == null) return false;
            Class<?> corrupted = cls("com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam");
            if (corrupted == null) return false;
            if (beam.getField("beamWidth").getType() != float.class) return false;
            // hasAnyMethod succeeds when at least one listed name is a public method, inherited
            // ones included, so this passes if either getBeamWidth or tick exists.
            if (!hasAnyMethod(beam, "getBeamWidth", "tick")) return false;
            if (!hasAnyMethod(corrupted, "damageEntities")) return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Requires BurrowingSpell with at least one of the listed public methods, two public
     * SpellConfig fields and Forge's nested Tags$Blocks class.
     */
    private static boolean probeBurrowing() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell");
            if (spell == null) return false;
            if (!hasAnyMethod(spell,
                    "SpellResult",
                    "startSpell",
                    "stopSpell",
                    "canMineBlock",
                    "breakBlocks",
                    "destroyBlockProgress",
                    "resetMiningProgress")) return false;

            Class<?> config = cls("com.Polarice3.Goety.config.SpellConfig");
            if (config == null) return false;
            if (field(config, "BurrowingInitialSpeed") == null) return false;
            if (field(config, "CorruptedBeamDamage") == null) return false;

            if (cls("net.minecraftforge.common.Tags$Blocks") == null) return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Requires PulverizeSpell and PulverizeRecipe, each with at least one listed method, plus a
     * public PULVERIZE_TYPE field on ModRecipeSerializer.
     */
    private static boolean probePulverize() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.PulverizeSpell");
            if (spell == null) return false;
            if (!hasAnyMethod(spell, "blockResult", "rightBlock", "pulverize")) return false;

            Class<?> recipe = cls("com.Polarice3.Goety.common.crafting.PulverizeRecipe");
            if (recipe == null) return false;
            if (!hasAnyMethod(recipe, "getBlockResult", "getResultItem", "getId")) return false;

            Class<?> serializer = cls("com.Polarice3.Goety.common.crafting.ModRecipeSerializer");
            if (serializer == null) return false;
            if (field(serializer, "PULVERIZE_TYPE") == null) return false;

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Requires ScatterMine, ScatterSpell and Pyroclast, each with at least one of its listed
     * public methods.
     */
    private static boolean probeScatter() {
        try {
            Class<?> mine = cls("com.Polarice3.Goety.common.entities.projectiles.ScatterMine");
            if (mine == null) return false;
            if (!hasAnyMethod(mine, "tick", "trigger", "explodeDamage", "setOwner", "getExtraDamage")) return false;

            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.ScatterSpell");
            if (spell == null) return false;
            if (!hasAnyMethod(spell, "useSpell", "SpellResult", "stopSpell")) return false;

            Class<?> pyroclast = cls("com.Polarice3.Goety.common.entities.projectiles.Pyroclast");
            if (pyroclast == null) return false;
            if (!hasAnyMethod(pyroclast, "setPotency", "setNoGravity", "getPersistentData")) return false;

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Requires MinistrousSpell with any listed method, both Ministrosity golem classes, and public
     * STONE_MINISTROSITY and REDSTONE_MINISTROSITY fields on ModEntityType.
     */
    private static boolean probeMinistrous() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell");
            if (spell == null) return false;
            if (!hasAnyMethod(spell,
                    "SpellResult",
                    "commonResult",
                    "buffSummon",
                    "SummonDown",
                    "SummonSap",
                    "setTarget",
                    "summonAdvancement",
                    "uponSummon",
                    "playSound",
                    "GeoPower",
                    "isShifting",
                    "rightStaff")) return false;

            if (cls("com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity") == null) return false;
            if (cls("com.Polarice3.Goety.common.entities.ally.golem.RedstoneMinistrosity") == null) return false;

            Class<?> modEntityType = cls("com.Polarice3.Goety.common.entities.ModEntityType");
            if (modEntityType == null) return false;
            if (field(modEntityType, "STONE_MINISTROSITY") == null) return false;
            if (field(modEntityType, "REDSTONE_MINISTROSITY") == null) return false;

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean probeEarthFist() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell");
            if (spell == null) return false;
            if (!hasAnyMethod(spell,
                    "SpellResult",
                    "rayTrace",
                    "getTarget",
                    "getSoundSource",
                    "playSound",
                    "rightStaff",
                    "isShifting")) return false;

            Class<?> fist = cls("com.Polarice3.Goety.common.entities.projectiles.EarthFist");
            if (fist == null) return false;
            if (!hasAnyMethod(fist, "setExtraDamage", "setWarmupDelayTicks", "setYRot")) return false;

            // Beyond the named methods, EarthFist must have a public constructor taking exactly
            // three parameters; their types are not checked.
            boolean hasCtor3 = false;
            for (Constructor<?> ctor : fist.getConstructors()) {
                if (ctor.getParameterCount() == 3) {
                    hasCtor3 = true;
                    break;
                }
            }
            return hasCtor3;
        } catch (Throwable t) {
            return false;
        }
    }
    /**
     * Requires QuakingSpell with any listed method, and a public QuakingDamage field on
     * SpellConfig.
     */
    private static boolean probeQuaking() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell");
            if (spell == null) return false;
            if (!hasAnyMethod(spell,
                    "useSpell",
                    "defaultCastDuration",
                    "rightStaff",
                    "isShifting",
                    "arcTremor"
                    )) return false;

            Class<?> config = cls("com.Polarice3.Goety.config.SpellConfig");
            if (config == null) return false;
            if (field(config, "QuakingDamage") == null) return false;

            return true;
        } catch (Throwable t) {
            return false;
        }
    }
    /**
     * Class.forName loads and initializes the named class; any failure, including linkage errors,
     * returns null instead of propagating.
     */
    private static Class<?> cls(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * getField finds only public fields, inherited ones included; absence or any error gives null.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            return owner.getField(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A null owner fails. Otherwise the first public method whose name is in the list returns
     * true, and parameter lists are ignored.
     */
    private static boolean hasAnyMethod(Class<?> owner, String... names) {
        if (owner == null) return false;
        for (Method m : owner.getMethods()) {
            for (String n : names) {
                if (m.getName().equals(n)) return true;
            }
        }
        return false;
    }

    /**
     * True only when a public method of that name, declared or inherited, is static.
     */
    private static boolean hasStaticMethod(Class<?> owner, String name) {
        if (owner == null) return false;
        for (Method m : owner.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) return true;
        }
        return false;
    }

}
