/*
 * Holds the whitelist of effect ids that the goblet may upgrade, stored as strings under
 * amethyst_brews.upgradeEffects, and checks effects against it. The constructor assigns the static
 * UPGRADE_EFFECTS holder, so it must run before allowsUpgrade is called. A second construction
 * replaces the holder that every caller reads.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.common.ForgeConfigSpec;

public final class GobletBrewConfig {
    /**
     * This is an immutable default list. Its entries may name effects that are not installed, and
     * the validator accepts them because it checks only the form of each id.
     */
    public static final List<String> DEFAULT_EFFECTS = List.of("goety:arrowmantic", "goety:bottling",
            "goety:corpse_eater", "goety:cursed", "goety:deflective", "goety:ender_flux", "goety:evil_eye",
            "goety:explosive", "goety:fiery_aura", "goety:fire_trail", "goety:flame_hands", "goety:flammable",
            "goety:flimsy", "goety:fortunate", "goety:freezing", "goety:frog_leg", "goety:frosty_aura",
            "goety:gold_touched", "goety:gravity_pulse", "goety:insect_bane", "goety:insight", "goety:leeching",
            "goety:necrosis", "goety:nyctophobia", "goety:photosynthesis", "goety:plunge", "goety:pressure",
            "goety:radiance", "goety:rallying", "goety:repulsive", "goety:sapped", "goety:save_effects",
            "goety:shielding", "goety:smiting", "goety:snow_skin", "goety:storms_wrath", "goety:sun_allergy",
            "goety:swift_swim", "goety:swirling", "goety:tripping", "goety:venomous_hands", "goety:void_touched",
            "goety:wild_rage", "minecraft:absorption", "minecraft:haste", "minecraft:health_boost",
            "minecraft:hunger", "minecraft:instant_damage", "minecraft:instant_health", "minecraft:jump_boost",
            "minecraft:levitation", "minecraft:luck", "minecraft:mining_fatigue", "minecraft:poison",
            "minecraft:regeneration", "minecraft:resistance", "minecraft:slowness", "minecraft:speed",
            "minecraft:strength", "minecraft:unluck", "minecraft:weakness", "minecraft:wither");

    public static ForgeConfigSpec.ConfigValue<List<? extends String>> UPGRADE_EFFECTS;

    public GobletBrewConfig(ForgeConfigSpec.Builder builder) {
        builder.push("amethyst_brews");
        UPGRADE_EFFECTS = builder
                .comment(
                    "Goety brew potion-effect whitelist (modid:id); empty disables upgrades. Bounded by maxEffectLevel.",
                    "Excludes vanilla/advanced potions and block effects; unknown IDs take effect when installed.",
                    "Goety酿造药水效果白名单（modid:id）；空列表禁用，等级受紫晶杯的效果等级上限限制。",
                    "不含原版/高级药水和方块酿造效果；未知ID在对应效果安装后生效。")
                .defineListAllowEmpty(List.of("upgradeEffects"), DEFAULT_EFFECTS, GobletBrewConfig::isEffectId);
        builder.pop();
    }

    static boolean isEffectId(Object value) {
        // A colon is required, so a bare name such as "speed" is refused. The string must also
        // give a non-null result from the ResourceLocation parse helper.
        return value instanceof String id && id.contains(":") && ResourceLocation.m_135820_(id) != null;
    }

    /** Reads the current whitelist and checks the effect's registry id against it. */
    public static boolean allowsUpgrade(MobEffect effect) {
        // If the effect's registry key is null, the final check turns it into false.
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        List<? extends String> whitelist = Config.read(() -> UPGRADE_EFFECTS);
        // Matching is exact string equality against the list entries. For example, an effect keyed
        // minecraft:speed matches only the entry "minecraft:speed", found by a linear scan.
        return id != null && whitelist.contains(id.toString());
    }
}
