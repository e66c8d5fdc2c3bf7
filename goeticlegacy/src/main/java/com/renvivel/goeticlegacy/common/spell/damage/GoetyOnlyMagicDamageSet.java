package com.renvivel.goeticlegacy.common.spell.damage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;

/**
 * Allowlist of Goety-relevant magic damage types.
 *
 * This set defines which damage types should be recognized as "magic" damage
 * for Layer 3 (player damage fallback) spell damage attribution.
 *
 * Strict allowlist, not broad "magic" tag matching, to avoid false positives
 * from unrelated mods.
 */
public class GoetyOnlyMagicDamageSet {

    /**
     * Set of message IDs for magic damage types from Goety spells.
     */
    private static final Set<String> MAGIC_DAMAGE_TYPES = new HashSet<>(Arrays.asList(
        // Goety projectile/aura
        "goety.magicBolt",
        "goety.iceBouquet",
        "goety.acid",
        "goety.spike",
        "goety.hellfire",
        "goety.indirectHellfire",
        "goety.magicFireball",
        "goety.fireBreath",
        "goety.frostBreath",
        "goety.bubbleStream",
        "goety.windBlast",

        // Goety element types
        "goety.fire_magic",
        "goety.frost",
        "goety.lightning_magic",
        "goety.shadow_flame",
        "goety.storm",
        "goety.lightning",
        "goety.shock",
        "goety.directShock",
        "goety.indirectShock",

        // Goety ice/freeze types
        "goety.directFreeze",
        "goety.indirectFreeze",
        "goety.ice_spike",

        // Goety water types
        "goety.directDrench",
        "goety.indirectDrench",
        "goety.drench",

        // Goety dark/necromantic types
        "goety.necromantic",
        "goety.wither_magic",
        "goety.witch_magic",

        // Goety generic magic types
        "goety.arcane",
        "goety.blood",
        "goety.corruption",
        "goety.eldritch",
        "goety.voided",

        // Goety special types
        "goety.soulLeech",
        "goety.lifeLeech",
        "goety.phobia",
        "goety.death",
        "goety.vengeful_eye",
        "goety.swarm",
        "goety.sword",
        "goety.summon",
        "goety.boiling",
        "goety.choke",
        "goety.doom",
        "goety.dismissed",
        "goety.drench",

        // Indirect magic
        "indirectMagic",
        "goety.loot_explode",
        "goety.loot_explode_owned",

        "magic"
    ));

    /**
     * Check if a damage source qualifies as Goety spell magic damage.
     *
     * @param source The damage source to check
     * @return true if the damage type matches the Goety spell allowlist
     */
    public static boolean matches(DamageSource source) {
        // A null source or a null message ID is never magic damage.
        if (source == null) {
            return false;
        }

        // Matching uses the source's message ID and is case-sensitive, both in the exact lookup
        // and in the substring fallback.
        String msgId = source.m_19385_();
        if (msgId == null) {
            return false;
        }

        // Check direct match first
        if (MAGIC_DAMAGE_TYPES.contains(msgId)) {
            return true;
        }

        // Defensive fallback: accept unseen Goety variants only in the goety namespace.
        // This avoids accidental coupling to message-id fragments from unrelated mods.
        for (String key : MAGIC_DAMAGE_TYPES) {
            // Example: an ID of "goety.magicBoltLarge" contains "goety.magicBolt" and matches.
            // "magic" and "indirectMagic" lack the prefix, so they match only exactly. Each miss
            // scans the whole set.
            if (key.startsWith("goety.") && msgId.contains(key)) {
                return true;
            }
        }

        return false;
    }

    private GoetyOnlyMagicDamageSet() {
        // Utility class, no instantiation
    }
}
