/*
 * Declares the loot-related entries of a Forge config spec in two sections: shrine_loot for shrine
 * chest and urn drops, and loot_acquisition for other container, Nether, End, ancient city and
 * kill drops. The constructor pushes each section, defines its entries and pops back out, so the
 * caller's builder ends at the same nesting level it started at. Every probability goes through
 * one helper that fixes its range to 0–1 and attaches an English and a Chinese comment line.
 * Counts, heights and weights use integer ranges instead. Callers read the resulting value handles
 * from the public final fields.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec.Builder;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public final class LootAcquisitionConfig {
    /**
     * Each handle is assigned once in the constructor; the number passed to define is only its
     * default, and the live value comes from the loaded config.
     */
    public final DoubleValue windUmbrellaChance;
    public final DoubleValue galePlumeFanSupplyChance;
    public final DoubleValue galePlumeFanTreasureChance;
    public final DoubleValue galeChargeChance;
    public final IntValue galeChargeMinCount;
    public final IntValue galeChargeMaxCount;
    public final DoubleValue soaringSupplyChance;
    public final DoubleValue soaringTreasureChance;
    public final DoubleValue geomancyChance;
    public final DoubleValue amethystChance;
    public final DoubleValue goldenBookChance;
    public final DoubleValue tearsEndChance;
    public final DoubleValue tearsEndTreasureChance;
    public final DoubleValue nihilAppleChance;
    public final DoubleValue nihilBottleChance;
    public final DoubleValue nihilBottleTerminalChance;
    public final DoubleValue wandPowerChance;
    public final DoubleValue illWillChance;
    public final IntValue geomancyMaxYExclusive;
    public final IntValue wandWeightI;
    public final IntValue wandWeightII;
    public final IntValue wandWeightIII;

    public LootAcquisitionConfig(Builder builder) {
        // The bilingual strings become comment lines on the shrine_loot section itself, and push
        // keeps every entry up to the matching pop nested under that key.
        builder.comment("Loot acquisition probabilities; 0 disables and 1 guarantees the applicable drop.",
                "战利品获取概率；0禁用，1保证对应掉落。").push("shrine_loot");
        windUmbrellaChance = chance(builder, "windUmbrellaChance", 0.10,
                "Chance to find Wind Umbrella in shrine supply chests or secret urns.",
                "神祠普通箱或隐秘之瓮中出现烈风之伞的概率。");
        galePlumeFanSupplyChance = chance(builder, "galePlumeFanSupplyChance", 0.05,
                "Chance to find Gale Plume Fan in shrine supply chests or secret urns.",
                "神祠普通箱或隐秘之瓮中出现烈风羽扇的概率。");
        galePlumeFanTreasureChance = chance(builder, "galePlumeFanTreasureChance", 0.25,
                "Chance to find Gale Plume Fan in shrine treasure chests.", "神祠宝藏箱中出现烈风羽扇的概率。");
        galeChargeChance = chance(builder, "galeChargeChance", 0.70,
                "Chance to find Gale Charge in shrine supply chests or secret urns.", "神祠普通箱或隐秘之瓮中出现烈风弹的概率。");
        // The builder holds this standalone comment until the next define, so it attaches to
        // galeChargeMinCount; inserting another define between these two lines would move the
        // comment onto the wrong entry.
        builder.comment("Gale Charge minimum count; reversed endpoints are sorted.", "烈风弹数量下限，含本数；上下限逆序时按升序使用。");
        // Both count bounds accept 1 to 64 independently, so a min of 11 with a max of 3 passes
        // validation here; the spec does not enforce min ≤ max.
        galeChargeMinCount = builder.defineInRange("galeChargeMinCount", 3, 1, 64);
        galeChargeMaxCount = builder.comment("Inclusive upper Gale Charge count endpoint; sorted with min if reversed.",
                "烈风弹数量上端点，含本数；与min逆序时按升序使用。").defineInRange("galeChargeMaxCount", 11, 1, 64);
        soaringSupplyChance = chance(builder, "soaringSupplyChance", 0.05,
                "Chance to find Soaring Focus in shrine supply chests or secret urns.", "神祠普通箱或隐秘之瓮中出现腾跃聚晶的概率。");
        soaringTreasureChance = chance(builder, "soaringTreasureChance", 0.25,
                "Chance to find Soaring Focus in shrine treasure chests.", "神祠宝藏箱中出现腾跃聚晶的概率。");
        // Popping before the next push makes loot_acquisition a sibling of shrine_loot rather than
        // a child of it.
        builder.pop();
        builder.comment("Other loot acquisition probabilities and weights.", "其它战利品获取概率及权重。").push("loot_acquisition");
        geomancyChance = chance(builder, "geomancyChance", 0.10,
                "Chance to find Geomancy Scroll in Overworld containers below the configured height.",
                "主世界满足下方高度限制的容器战利品中出现大地卷轴的概率。");
        // The integer range is ±2032. Under the strictly-below rule it describes, the default 32
        // admits a container at Y 31 but not one at Y 32.
        geomancyMaxYExclusive = builder.comment(
                "Geomancy Scroll loot requires container Y strictly below this height; includes chest minecarts.",
                "大地卷轴掉落要求容器方块Y坐标严格低于此值；包含矿车箱。").defineInRange("geomancyMaxYExclusive", 32, -2032, 2032);
        amethystChance = chance(builder, "amethystChance", 0.005, "Chance to find Amethyst Pages in vanilla chest loot.",
                "原版箱子战利品中出现紫沁残篇的概率。");
        goldenBookChance = chance(builder, "goldenBookChance", 0.02, "Chance to find Golden Book in vanilla chest loot.",
                "原版箱子战利品中出现黄金之书的概率。");
        tearsEndChance = chance(builder, "tearsEndChance", 0.01,
                "Chance to find Tear's End in Nether fortress and bastion ordinary chests.",
                "下界要塞和堡垒普通箱中出现泣尽之石的概率。");
        tearsEndTreasureChance = chance(builder, "tearsEndTreasureChance", 0.04,
                "Chance to find Tear's End in bastion treasure chests.", "堡垒宝藏箱中出现泣尽之石的概率。");
        nihilAppleChance = chance(builder, "nihilAppleChance", 0.01,
                "Chance to find Fruit of Nihil in End city chests.", "末地城箱中出现虚无之果的概率。");
        nihilBottleChance = chance(builder, "nihilBottleChance", 0.25,
                "Chance to find Bottle of Nihil in End City chests and ordinary Void Vaults outside the Final Terminal.",
                "末地城箱和终末永狱以外的普通虚空宝库中出现虚无之瓶的概率。");
        nihilBottleTerminalChance = chance(builder, "nihilBottleTerminalChance", 0.40,
                "Final chance to find Bottle of Nihil in ordinary Void Vaults within the Final Terminal, determined by vault loot origin.",
                "终末永狱内普通虚空宝库中出现虚无之瓶的最终概率，按宝库战利品生成位置判断。");
        wandPowerChance = chance(builder, "wandPowerChance", 0.20,
                "Chance to find Spell Amplification book in ancient city chests.", "远古城市箱中出现咒术增幅附魔书的概率。");
        // Like the count comment above, this comment is held by the builder and lands on
        // wandWeightI, the next entry defined.
        builder.comment(
                        "Relative weights for Spell Amplification I/II/III; nonnegative, with all zero explicitly disabling this book drop.",
                        "咒术增幅 I/II/III 的相对权重；非负，全零明确禁用该书的掉落。");
        // Each weight is bounded 0 to 1,000,000, so the three together total at most 3,000,000,
        // well inside int range. The defaults 70, 25 and 5 sum to exactly 100.
        wandWeightI = builder.defineInRange("wandWeightI", 70, 0, 1_000_000);
        wandWeightII = builder.comment(
                        "Relative Spell Amplification II drop weight; all three zero disables the drop.",
                        "咒术增幅II的相对掉落权重；三级全零时禁用掉落。")
                .defineInRange("wandWeightII", 25, 0, 1_000_000);
        wandWeightIII = builder.comment(
                        "Relative Spell Amplification III drop weight; all three zero disables the drop.",
                        "咒术增幅III的相对掉落权重；三级全零时禁用掉落。")
                .defineInRange("wandWeightIII", 5, 0, 1_000_000);
        illWillChance = chance(builder, "illWillChance", 0.40,
                "Chance to find Ill Will in direct player kills of the Minister.", "玩家直接击杀灾厄教父的掉落中出现恶意之书的概率。");
        // Closes loot_acquisition and balances the second push, leaving the builder where the
        // caller handed it over.
        builder.pop();
    }

    /**
     * Builds every probability entry: bounds are fixed to [0, 1] as doubles, and the two language
     * strings go in as separate comment lines, English first, then Chinese.
     */
    private static DoubleValue chance(Builder builder, String key, double value, String english, String chinese) {
        return builder.comment(english, chinese).defineInRange(key, value, 0D, 1D);
    }
}
