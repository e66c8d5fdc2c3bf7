/*
 * Declares a Forge config spec holding one list of effect IDs in an amethyst_brews section, and
 * checks effects against that list. The static block builds SPEC and UPGRADE_EFFECTS together, so
 * both exist as soon as the class loads. allowsUpgrade resolves an effect to its registry ID and
 * looks it up in the loaded list, or in DEFAULT_EFFECTS while the spec is not yet loaded.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Effect IDs eligible for goblet brew upgrades. The list is only an allow-list: an effect must
 * still be present in the consumed Goety brew before its existing level is promoted.
 */
public final class GobletBrewConfig {
    /** Default list of effect IDs allowed to upgrade. */
    public static final List<String> DEFAULT_EFFECTS = List.of(
            "goety:arrowmantic", "goety:bottling", "goety:corpse_eater", "goety:cursed",
            "goety:deflective", "goety:ender_flux", "goety:evil_eye", "goety:explosive",
            "goety:fiery_aura", "goety:fire_trail", "goety:flame_hands", "goety:flammable",
            "goety:flimsy", "goety:fortunate", "goety:freezing", "goety:frog_leg",
            "goety:frosty_aura", "goety:gold_touched", "goety:gravity_pulse", "goety:insect_bane",
            "goety:insight", "goety:leeching", "goety:necrosis", "goety:nyctophobia",
            "goety:photosynthesis", "goety:plunge", "goety:pressure", "goety:radiance",
            "goety:rallying", "goety:repulsive", "goety:sapped", "goety:save_effects",
            "goety:shielding", "goety:smiting", "goety:snow_skin", "goety:storms_wrath",
            "goety:sun_allergy", "goety:swift_swim", "goety:swirling", "goety:tripping",
            "goety:venomous_hands", "goety:void_touched", "goety:wild_rage",
            "minecraft:absorption", "minecraft:haste", "minecraft:health_boost", "minecraft:hunger",
            "minecraft:instant_damage", "minecraft:instant_health", "minecraft:jump_boost",
            "minecraft:levitation", "minecraft:luck", "minecraft:mining_fatigue", "minecraft:poison",
            "minecraft:regeneration", "minecraft:resistance", "minecraft:slowness", "minecraft:speed",
            "minecraft:strength", "minecraft:unluck", "minecraft:weakness", "minecraft:wither");

    public static final ForgeConfigSpec SPEC;
    /**
     * Each entry is checked by isEffectId. An empty list is accepted, and then no effect
     * qualifies.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> UPGRADE_EFFECTS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("amethyst_brews");
        UPGRADE_EFFECTS = builder.comment(
                "MobEffect registry IDs allowed to gain one level when drinking Goety BrewItem contents.",
                "Edit this list to add mod effects or remove defaults. Empty disables all upgrades.",
                "Only potion effects in Goety brews are eligible; vanilla/advanced potions and block brew effects never upgrade.",
                "Unknown IDs are harmless until their effect is installed. Levels remain bounded by common maxEffectLevel.")
                .defineListAllowEmpty(List.of("upgradeEffects"), DEFAULT_EFFECTS, GobletBrewConfig::isEffectId);
        // Popping before build closes the amethyst_brews section pushed above, so the list's path
        // becomes amethyst_brews.upgradeEffects.
        builder.pop();
        SPEC = builder.build();
    }

    private GobletBrewConfig() {}

    /**
     * Validates each list element. A value passes only if it is a String that contains a colon and
     * the ResourceLocation call on it returns non-null, so a bare entry like "speed" is rejected.
     */
    static boolean isEffectId(Object value) {
        return value instanceof String id && id.contains(":") && ResourceLocation.m_135820_(id) != null;
    }

    /** Returns true only for an explicitly whitelisted, registered MobEffect. */
    public static boolean allowsUpgrade(MobEffect effect) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        // Falls back to the defaults so the check still gives an answer before the config file is
        // loaded, instead of reading an unloaded value.
        List<? extends String> whitelist = SPEC.isLoaded() ? UPGRADE_EFFECTS.get() : DEFAULT_EFFECTS;
        // The match is an exact string comparison on namespace:path. "minecraft:speed" matches,
        // but "Minecraft:Speed" or an entry padded with spaces does not. An effect with no
        // registry key is never allowed.
        return id != null && whitelist.contains(id.toString());
    }
}
