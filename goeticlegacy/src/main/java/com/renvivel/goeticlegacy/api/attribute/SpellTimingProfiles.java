/*
 * Static registry that maps a concrete spell class to its timing profile. The static initializer
 * fills it. Goety and addon spells are listed by class name and loaded reflectively without being
 * initialized. Names that are absent or incompatible are logged and skipped, so only the classes
 * actually present get profiles. Lookups use the exact runtime class of the spell. Registering the
 * same class twice throws.
 */
package com.renvivel.goeticlegacy.api.attribute;

import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.spells.storm.SurgingSpell;
import com.renvivel.goeticlegacy.common.spell.MeteorSpell;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central, explicit registry of spell timing profiles.
 */
public final class SpellTimingProfiles {
    private static final Logger LOG = LoggerFactory.getLogger(SpellTimingProfiles.class);
    /**
     * Keys are exact classes. A spell subclass does not inherit its parent's profile.
     */
    private static final Map<Class<? extends ISpell>, SpellTimingProfile> PROFILES = new ConcurrentHashMap<>();

    static {
        // Meteor gets cast bounds with a 1-tick floor and a quarter-of-base floor, and no interval
        // bounds.
        register(MeteorSpell.class, new SpellTimingProfile(new TimingBounds(1, 0.25), null));
        // An empty package suffix means the classes sit directly in the base Goety spells package.
        registerAvailableCast("",
                "BulwarkSpell", "FangSpell", "IllusionSpell", "IronHideSpell",
                "MagicBoltSpell", "ShockwaveSpell", "SonicBoomSpell",
                "SoulBoltSpell", "SoulHealSpell", "SpikeSpell",
                "WeakeningSpell", "SwordSpell", "TeethSpell", "VexSpell");
        registerAvailableCast("abyss",
                "BioMineSpell", "BouncyBubbleSpell", "ElderCurseSpell", "GuardianSpell",
                "GulfTentacleSpell", "TidalSpell");
        registerAvailableCast("frost",
                "ChillHideSpell", "FrostNovaSpell", "HailSpell",
                "IceChunkSpell", "IceGolemSpell", "IceSpikeSpell", "IceStormSpell");
        registerAvailableCast("geomancy",
                "BarricadeSpell", "EarthFistSpell", "EruptionSpell", "MinistrousSpell",
                "SensingSpell", "SmackStoneSpell", "TemblorClapSpell");
        registerAvailableCast("necromancy",
                "BlackguardSpell", "HauntedSkullSpell", "IceBouquetSpell", "PhantomSpell",
                "ReaperSpell", "SkeletonSpell", "VanguardSpell", "WraithSpell", "ZombieSpell");
        registerAvailableCast("nether",
                "BlazeSpell", "FireballSpell", "FireBlastSpell", "GhastSpell",
                "HoggingSpell", "LavaballSpell", "MagmaSpell", "WitherSkullSpell");
        registerAvailableCast("storm",
                "BoltingSpell", "DischargeSpell", "ElectroOrbSpell", "LightningSpell",
                "MonsoonSpell", "SpriteSpell", "ThunderboltSpell");
        registerAvailableCast("utility",
                "CommandSpell", "CraftingSpell", "GlowLightSpell", "SoulLightSpell");
        registerAvailableCast("void_spells",
                "BlastlingSpell", "BlinkSpell", "CallSpell", "EnderChestSpell",
                "EndWalkSpell", "RecallSpell", "SnarelingSpell", "TroopSpell",
                "VoidBombSpell", "WatchlingSpell");
        registerAvailableCast("wild",
                "BlossomSpell", "CarrionSpell", "EntanglingSpell", "GrappleSpell",
                "HuntingSpell", "LeapingSpell", "MaulingSpell", "OvergrowthSpell",
                "PoisonDartSpell", "SlimySpell", "WhisperSpell");
        registerAvailableCast("wind",
                "CushionSpell", "CycloneSpell", "LaunchSpell", "RazorWindSpell",
                "UpdraftSpell", "WindBlastSpell", "WindHornSpell");
        // These candidates come from the addon's base package. Classes missing from the current
        // mod set only produce a debug log.
        registerAvailableAddonCast("",
                "AccessFocusSpell", "ChipFocusSpell", "FairyFocusSpell", "FateDiceFocusSpell",
                "GhostMissileSpell", "MushroomMissileSpell", "ShulkerMissileSpell",
                "StarlessNightSpell", "TormentSpell", "WololoSpell");
        registerAvailableAddonCast("abyss", "NewGulfTentacleSpell");
        registerAvailableAddonCast("geo", "InfestationSpell", "MarbleSpell");
        registerAvailableAddonCast("necromancy",
                "ChampionSpell", "DeathRaySpell", "DeepdarkVerminFocusSpell", "ShatteredFocusSpell");
        registerAvailableAddonCast("nether",
                "BloodRainSpell", "BurningShieldFocusSpell",
                "ChasingFlameFocusSpell", "GreatMeteorFocusSpell");
        registerAvailableAddonCast("void_spells", "StareSpell");
        registerAvailableAddonCast("wild", "CreeperSpell", "KillerSpell", "MooshroomSpell", "SwampMineSpell");
        registerAvailableAddonCast("wind", "DesertPlaguesSpell");
        // A single candidate given by its full class name, so it skips the prefix building.
        registerAvailableCastName("com.mega.revelationfix.common.spell.nether.HereticSpell");
        // Surging is registered as charge-up only, not as a cast.
        register(SurgingSpell.class, new SpellTimingProfile(null, null, new TimingBounds(4, 0.25)));
    }

    private SpellTimingProfiles() {}

    // Register only the candidate Goety/addon classes actually present in this dependency set.
    private static void registerAvailableCast(String packageSuffix, String... simpleNames) {
        // Prepends the Goety spells base package to each simple name.
        registerAvailableCastFrom("com.Polarice3.Goety.common.magic.spells.", packageSuffix, simpleNames);
    }

    private static void registerAvailableAddonCast(String packageSuffix, String... simpleNames) {
        registerAvailableCastFrom("com.k1sak1.goetyawaken.common.magic.spells.", packageSuffix, simpleNames);
    }

    private static void registerAvailableCastFrom(
            String base, String packageSuffix, String... simpleNames) {
        // Example: base "com.Polarice3.Goety.common.magic.spells." with suffix "frost" gives the
        // prefix "com.Polarice3.Goety.common.magic.spells.frost.". "HailSpell" is then appended to
        // that prefix.
        String prefix = packageSuffix.isEmpty() ? base : base + packageSuffix + ".";
        for (String simpleName : simpleNames) {
            registerAvailableCastName(prefix + simpleName);
        }
    }

    private static void registerAvailableCastName(String name) {
        try {
            // Passing false loads the class without running its static initializers. asSubclass
            // throws ClassCastException when the class does not implement ISpell.
            Class<? extends ISpell> type = Class.forName(name, false, SpellTimingProfiles.class.getClassLoader())
                    .asSubclass(ISpell.class);
            // Every reflectively found spell gets cast bounds of 4 ticks and a 0.25 fraction. With
            // base 40, upstream 40 and a requested rate of 8, TimingBounds clamps the rate to 4.
            // That requests 10 ticks against a floor of max(4, 10) = 10, so the result is 10.
            register(type, new SpellTimingProfile(new TimingBounds(4, 0.25), null));
        } catch (ClassNotFoundException exception) {
            LOG.debug("Spell timing candidate absent from this mod combination: {}", name);
        } catch (LinkageError | ClassCastException exception) {
            // LinkageError covers a class that exists but cannot be linked against the loaded
            // dependencies. These cases are logged with the stack trace and the class is skipped.
            LOG.warn("Skipping incompatible spell timing candidate: {}", name, exception);
        }
    }

    /** Register a complete profile for a concrete spell class. */
    public static void register(Class<? extends ISpell> type, SpellTimingProfile profile) {
        if (type == null || profile == null) {
            throw new IllegalArgumentException("Null timing profile");
        }
        // putIfAbsent makes the duplicate check atomic. A duplicate listed in the static block
        // would make initialization of this class fail.
        if (PROFILES.putIfAbsent(type, profile) != null) {
            throw new IllegalStateException("Timing profile already registered for " + type.getName());
        }
    }

    /** Register the channel-output interval bounds for a charging spell. */
    public static void registerChannelInterval(Class<? extends IChargingSpell> type, TimingBounds bounds) {
        if (bounds == null) {
            throw new IllegalArgumentException("Null channel interval bounds");
        }
        // A channel spell gets interval bounds only. Its cast and castUp bounds stay null.
        register(type, new SpellTimingProfile(null, bounds));
    }

    /** Register charge-up-only bounds for a charging spell. */
    public static void registerCastUp(Class<? extends IChargingSpell> type, TimingBounds bounds) {
        if (bounds == null) {
            throw new IllegalArgumentException("Null cast-up bounds");
        }
        // A cast-up spell gets castUp bounds only. Its cast and interval bounds stay null.
        register(type, new SpellTimingProfile(null, null, bounds));
    }

    /** Return the registered profile, or {@link SpellTimingProfile#UNSUPPORTED}. */
    public static SpellTimingProfile get(ISpell spell) {
        // A null spell and any unregistered runtime class both give UNSUPPORTED, whose bounds are
        // all null.
        return spell == null ? SpellTimingProfile.UNSUPPORTED : PROFILES.getOrDefault(spell.getClass(), SpellTimingProfile.UNSUPPORTED);
    }
}
