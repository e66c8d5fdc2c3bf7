/*
 * Decides whether each Axis Mundi staff enhancement is switched on by running three checks in
 * order: the stack must be an Axis Mundi staff, the master config toggle must be on, and a
 * reflective probe must find the Goety classes, methods and fields that feature needs. Only after
 * all three pass is the feature's own config flag read. Probe results are computed once per
 * feature and kept in PROBE_CACHE for the life of the class. Every probe loads classes by name and
 * catches Throwable, so a missing class or member yields false rather than an error. getStaffLevel
 * separately reads a level from the staff's item by reflection, clamped to 0..10.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.config.MeteorConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class AxisStaffEnhancement {
    /**
     * Entries appear lazily the first time probe is called for a feature. Both true and false
     * results are stored, so a failed probe is never retried.
     */
    private static final Map<Feature, Boolean> PROBE_CACHE = new EnumMap<>(Feature.class);

    private AxisStaffEnhancement() {
    }

    /**
     * Keys both switches below. isActive's switch has no default and must name every constant,
     * while probe0 falls back to true for constants it does not list.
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

    /**
     * This global toggle is read on every isActive call and overrides all per-feature flags.
     */
    public static boolean masterEnabled() {
        return Config.AXIS_MUNDI.enableEnhance.get();
    }

    /**
     * The probe runs only after the staff check and the master toggle pass, so a feature's probe
     * is first computed when an Axis Mundi staff asks for it with enhancements enabled. Example:
     * for METEOR with the master toggle on, probe0 takes its default and returns true, so the
     * result is MeteorConfig.AXIS_ENHANCED.
     */
    public static boolean isActive(ItemStack staff, Feature feature) {
        if (!AxisMundiStaffHelper.isAxisMundi(staff)) {
            return false;
        }
        if (!masterEnabled()) {
            return false;
        }
        if (!probe(feature)) {
            return false;
        }
        return switch (feature) {
            case MINISTROUS_MASS_RECRUIT -> Config.AXIS_MUNDI.ministrousFixedSquad.get();
            case EARTH_FIST_GRAVITY_CORE -> Config.AXIS_MUNDI.earthFistTriplePunch.get();
            case QUAKING_RIFT -> Config.AXIS_MUNDI.quakingTwinTremor.get();
            case SMACK_STONE_SHOTGUN -> Config.AXIS_MUNDI.smackStoneShatter.get();
            case SCATTER_RING_MINES -> Config.AXIS_MUNDI.scatterRingMines.get();
            case ERUPTION_MISSILE_TURRET -> Config.AXIS_MUNDI.eruptionVolcanoArray.get();
            case BARRICADE_OBSIDIAN_ARC -> Config.AXIS_MUNDI.barricadePivotFort.get();
            case PULVERIZE_DEEP_CHAIN -> Config.AXIS_MUNDI.pulverizeDeepChain.get();
            case BURROWING_MINER_FOCUS -> Config.AXIS_MUNDI.burrowingMinerFocus.get();
            case CORRUPTION_BEAM -> Config.AXIS_MUNDI.corruptionBeam.get();
            // METEOR reads its flag from MeteorConfig rather than from Config.AXIS_MUNDI like the
            // others.
            case METEOR -> MeteorConfig.AXIS_ENHANCED.get();
            case THUNDERSTORM_METEOR -> Config.AXIS_MUNDI.thunderstormMeteor.get();
            case STELLAR_METEOR -> Config.AXIS_MUNDI.stellarMeteor.get();
            case METEOR_SHOWER_AMETHYST -> Config.AXIS_MUNDI.meteorShowerAmethyst.get();
            // This feature has no flag of its own, so it is active whenever the first three checks
            // pass.
            case STATUE_SUMMON_FORMATION -> true;
        };
    }

    /**
     * Same as {@link #isActive(ItemStack, Feature)}; the caster is not used.
     *
     * @param caster who cast (unused)
     * @param staff instrument stack
     * @param feature branch key
     */
    public static boolean isActive(LivingEntity caster, ItemStack staff, Feature feature) {
        return isActive(staff, feature);
    }

    /**
     * A null stack, or one for which m_41619_ is true, gives 1. Otherwise it looks up a public
     * no-arg getStaffLevel on the item's runtime class and invokes it; a non-Number result or any
     * thrown error also gives 1.
     */
    public static int getStaffLevel(ItemStack staff) {
        if (staff == null || staff.m_41619_()) {
            return 1;
        }

        try {
            Method method = staff.m_41720_().getClass().getMethod("getStaffLevel");
            Object value = method.invoke(staff.m_41720_());
            if (!(value instanceof Number number)) {
                return 1;
            }
            // intValue truncates first and the clamp is applied after. For example, 12.7 becomes
            // 12 and then 10, and -3 becomes 0. A level of 0 is reachable here even though every
            // fallback returns 1.
            return Math.max(0, Math.min(10, number.intValue()));
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Delegates unchanged, so the formation level has the same clamping and fallbacks as
     * getStaffLevel.
     */
    public static int statueFormationLevel(ItemStack staff) {
        return getStaffLevel(staff);
    }

    /**
     * Memoizes probe0 per feature, so the reflection cost is paid once.
     */
    private static boolean probe(Feature feature) {
        Boolean cached = PROBE_CACHE.get(feature);
        if (cached != null) {
            return cached;
        }

        boolean result = probe0(feature);
        PROBE_CACHE.put(feature, result);
        return result;
    }

    /**
     * Only seven features have a probe. All the others are treated as present, and whether they
     * are active depends on config alone.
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
            // Features without a reflective probe are always available.
            default -> true;
        };
    }

    /**
     * Checks that Goety's {@code AbstractBeam} (float {@code beamWidth} field, {@code getBeamWidth} or {@code tick})
     * and {@code CorruptedBeam} ({@code damageEntities}) are present.
     */
    private static boolean probeCorruption() {
        try {
            Class<?> abstractBeam = cls("com.Polarice3.Goety.common.entities.projectiles.AbstractBeam");
            if (abstractBeam == null) {
                return false;
            }
            Class<?> corruptedBeam = cls("com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam");
            if (corruptedBeam == null) {
                return false;
            }
            // getField sees only public fields, including inherited ones. A missing field throws,
            // and the catch below turns that into false.
            if (abstractBeam.getField("beamWidth").getType() != float.class) {
                return false;
            }
            // hasAnyMethod matches by name only, so any overload of either name is enough.
            if (!hasAnyMethod(abstractBeam, "getBeamWidth", "tick")) {
                return false;
            }
            return hasAnyMethod(corruptedBeam, "damageEntities");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks that {@code BurrowingSpell} exposes any of its mining methods, that {@code SpellConfig} has the
     * {@code BurrowingInitialSpeed} and {@code CorruptedBeamDamage} fields, and that Forge's block tags exist.
     */
    private static boolean probeBurrowing() {
        try {
            Class<?> burrowingSpell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell");
            if (burrowingSpell == null) {
                return false;
            }
            // Passing needs just one of these public method names to exist; "SpellResult" is
            // matched as a method name like the rest.
            if (!hasAnyMethod(burrowingSpell,
                "SpellResult", "startSpell", "stopSpell", "canMineBlock",
                "breakBlocks", "destroyBlockProgress", "resetMiningProgress")) {
                return false;
            }
            Class<?> spellConfig = cls("com.Polarice3.Goety.config.SpellConfig");
            if (spellConfig == null
                || field(spellConfig, "BurrowingInitialSpeed") == null
                || field(spellConfig, "CorruptedBeamDamage") == null) {
                return false;
            }
            // Tags$Blocks is the binary name of a nested class, which Class.forName requires.
            Class<?> tagsBlocks = cls("net.minecraftforge.common.Tags$Blocks");
            return tagsBlocks != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks the pulverize classes:
     * <ul>
     *   <li>{@code PulverizeSpell} with any of {@code blockResult}, {@code rightBlock}, {@code pulverize}.</li>
     *   <li>{@code PulverizeRecipe} with any of {@code getBlockResult}, {@code getResultItem}, {@code getId}.</li>
     *   <li>{@code ModRecipeSerializer.PULVERIZE_TYPE}.</li>
     * </ul>
     */
    private static boolean probePulverize() {
        try {
            Class<?> pulverizeSpell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.PulverizeSpell");
            if (pulverizeSpell == null) {
                return false;
            }
            if (!hasAnyMethod(pulverizeSpell, "blockResult", "rightBlock", "pulverize")) {
                return false;
            }
            Class<?> pulverizeRecipe = cls("com.Polarice3.Goety.common.crafting.PulverizeRecipe");
            if (pulverizeRecipe == null) {
                return false;
            }
            if (!hasAnyMethod(pulverizeRecipe, "getBlockResult", "getResultItem", "getId")) {
                return false;
            }
            Class<?> recipeSerializer = cls("com.Polarice3.Goety.common.crafting.ModRecipeSerializer");
            // field returns null instead of throwing, so a missing PULVERIZE_TYPE gives false
            // through the null check.
            return recipeSerializer != null && field(recipeSerializer, "PULVERIZE_TYPE") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks the scatter classes:
     * <ul>
     *   <li>{@code ScatterMine} with any of {@code tick}, {@code trigger}, {@code explodeDamage},
     *       {@code setOwner}, {@code getExtraDamage}.</li>
     *   <li>{@code ScatterSpell} with any of {@code useSpell}, {@code SpellResult}, {@code stopSpell}.</li>
     *   <li>{@code Pyroclast} with any of {@code setPotency}, {@code setNoGravity}, {@code getPersistentData}.</li>
     * </ul>
     */
    private static boolean probeScatter() {
        try {
            Class<?> scatterMine = cls("com.Polarice3.Goety.common.entities.projectiles.ScatterMine");
            if (scatterMine == null) {
                return false;
            }
            if (!hasAnyMethod(scatterMine, "tick", "trigger", "explodeDamage", "setOwner", "getExtraDamage")) {
                return false;
            }
            Class<?> scatterSpell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.ScatterSpell");
            if (scatterSpell == null) {
                return false;
            }
            if (!hasAnyMethod(scatterSpell, "useSpell", "SpellResult", "stopSpell")) {
                return false;
            }
            Class<?> pyroclast = cls("com.Polarice3.Goety.common.entities.projectiles.Pyroclast");
            // The && short-circuits, so a missing Pyroclast class skips the method check.
            return pyroclast != null && hasAnyMethod(pyroclast, "setPotency", "setNoGravity", "getPersistentData");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks the ministrosity classes:
     * <ul>
     *   <li>{@code MinistrousSpell} with any of its summon methods.</li>
     *   <li>{@code StoneMinistrosity} and {@code RedstoneMinistrosity} classes.</li>
     *   <li>{@code ModEntityType.STONE_MINISTROSITY} / {@code REDSTONE_MINISTROSITY} fields.</li>
     * </ul>
     */
    private static boolean probeMinistrous() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell");
            if (spell == null) {
                return false;
            }
            if (!hasAnyMethod(spell,
                "SpellResult", "commonResult", "buffSummon", "SummonDown", "SummonSap",
                "setTarget", "summonAdvancement", "uponSummon", "playSound",
                "GeoPower", "isShifting", "rightStaff")) {
                return false;
            }
            // Both ministrosity classes only need to load; their members are not inspected.
            if (cls("com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity") == null) {
                return false;
            }
            if (cls("com.Polarice3.Goety.common.entities.ally.golem.RedstoneMinistrosity") == null) {
                return false;
            }
            // Both entity-type fields must be public to be found by field.
            Class<?> entityTypes = cls("com.Polarice3.Goety.common.entities.ModEntityType");
            return entityTypes != null
                && field(entityTypes, "STONE_MINISTROSITY") != null
                && field(entityTypes, "REDSTONE_MINISTROSITY") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks the earth fist classes:
     * <ul>
     *   <li>{@code EarthFistSpell} with any of its cast methods.</li>
     *   <li>{@code EarthFist} with any of {@code setExtraDamage} / {@code setWarmupDelayTicks} / {@code setYRot}
     *       and a public 3-arg constructor.</li>
     * </ul>
     */
    private static boolean probeEarthFist() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell");
            if (spell == null) {
                return false;
            }
            if (!hasAnyMethod(spell,
                "SpellResult", "rayTrace", "getTarget", "getSoundSource", "playSound",
                "rightStaff", "isShifting")) {
                return false;
            }
            Class<?> earthFist = cls("com.Polarice3.Goety.common.entities.projectiles.EarthFist");
            if (earthFist == null) {
                return false;
            }
            if (!hasAnyMethod(earthFist, "setExtraDamage", "setWarmupDelayTicks", "setYRot")) {
                return false;
            }
            // Only the number of parameters on public constructors is checked, not their types.
            boolean hasThreeArgCtor = false;
            for (Constructor<?> ctor : earthFist.getConstructors()) {
                if (ctor.getParameterCount() == 3) {
                    hasThreeArgCtor = true;
                    break;
                }
            }
            if (!hasThreeArgCtor) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks the quaking classes:
     * <ul>
     *   <li>{@code QuakingSpell} with any of {@code useSpell} / {@code defaultCastDuration} / {@code rightStaff} /
     *       {@code isShifting} / {@code arcTremor}.</li>
     *   <li>{@code SpellConfig.QuakingDamage} field.</li>
     * </ul>
     */
    private static boolean probeQuaking() {
        try {
            Class<?> spell = cls("com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell");
            if (spell == null) {
                return false;
            }
            if (!hasAnyMethod(spell,
                "useSpell", "defaultCastDuration", "rightStaff", "isShifting", "arcTremor")) {
                return false;
            }
            // SpellConfig is looked up again rather than shared with probeBurrowing, so each probe
            // stands alone.
            Class<?> spellConfig = cls("com.Polarice3.Goety.config.SpellConfig");
            if (spellConfig == null) {
                return false;
            }
            return field(spellConfig, "QuakingDamage") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Any failure, including a linkage error, gives null, so callers null-check instead of
     * handling ClassNotFoundException. One-argument Class.forName also initializes the class it
     * loads.
     */
    private static Class<?> cls(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns null for a missing or non-public field, including lookups on inherited fields that
     * fail.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            return owner.getField(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * getMethods includes inherited public methods, so a name declared only on a superclass also
     * satisfies the check. A null owner gives false. The first name match ends the search.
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

    /**
     * Returns true only for a public static method with exactly this name, inherited or declared.
     */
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
