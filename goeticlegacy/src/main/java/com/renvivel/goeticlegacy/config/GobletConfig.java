/*
 * Defines the Amethyst Goblet limits under dionysus_goblet. These are the effect-level cap, the
 * drunkenness-level cap, the extra drunkenness chance and the extra damage taken per drunkenness
 * level, set up with one push and one matching pop.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public final class GobletConfig {
    public final IntValue maxEffectLevel;
    public final IntValue maxDrunkennessLevel;
    public final DoubleValue drunkennessChanceBonus;
    public final DoubleValue vulnerabilityPerLevel;

    public GobletConfig(ForgeConfigSpec.Builder b) {
        b.push("dionysus_goblet");
        maxEffectLevel = b
            .comment("Maximum potion effect level granted by the Amethyst Goblet; stronger existing effects are preserved.", "紫晶杯可提升的药水效果等级上限；保留已有更高等级效果。")
            .defineInRange("maxEffectLevel", 4, 1, 16);
        maxDrunkennessLevel = b
            .comment("Maximum Drunkenness level from drinking the Amethyst Goblet; each proc adds one level and preserves stronger effects.", "紫晶杯饮用触发的醉酒等级上限；每次触发增加一级，保留已有更高等级效果。")
            .defineInRange("maxDrunkennessLevel", 8, 1, 128);
        drunkennessChanceBonus = b
            .comment("Extra Drunkenness chance when drinking; added to the equipment-based chance, up to 100%.", "饮用触发醉酒的额外概率；与装备决定的基础概率合计不超过100%。")
            .defineInRange("drunkennessChanceBonus", 0.25D, 0D, 1D);
        vulnerabilityPerLevel = b
            .comment("Additional fraction of damage taken per level of drunkenness.", "每级醉酒额外增加的承伤比例。")
            .defineInRange("vulnerabilityPerLevel", 0.20D, 0D, 10D);
        b.pop();
    }
}
