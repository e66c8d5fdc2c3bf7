/*
 * Declares the mod's loot-acquisition settings on a ForgeConfigSpec builder, in two sections:
 * shrine_loot and loot_acquisition. The constructor must run against the builder before the spec
 * is built, because each field is stored as a handle into that spec. Most probabilities go through
 * one helper that bounds them to [0, 1]. Counts, multipliers, the height limit and the weights use
 * their own ranges. Code elsewhere would read current values through the handles rather than
 * copying them here.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Has no state beyond the final handles set once in the constructor, and has no setters.
 */
public final class LootAcquisitionConfig {
    /**
     * Each handle returns the loaded value via get(), so edits made on disk are seen without
     * rebuilding this object.
     */
    public final ForgeConfigSpec.DoubleValue windUmbrellaChance;
    public final ForgeConfigSpec.DoubleValue galePlumeFanSupplyChance;
    public final ForgeConfigSpec.DoubleValue galePlumeFanTreasureChance;
    public final ForgeConfigSpec.DoubleValue galeChargeChance;
    /**
     * Both counts are bounded to 1..64 on their own, so the spec accepts a minimum above the
     * maximum, for example min 20 with max 5.
     */
    public final ForgeConfigSpec.IntValue galeChargeMinCount;
    public final ForgeConfigSpec.IntValue galeChargeMaxCount;
    public final ForgeConfigSpec.DoubleValue soaringSupplyChance;
    public final ForgeConfigSpec.DoubleValue soaringTreasureChance;
    public final ForgeConfigSpec.DoubleValue geomancyChance;
    public final ForgeConfigSpec.DoubleValue amethystChance;
    public final ForgeConfigSpec.DoubleValue goldenBookChance;
    /**
     * These multipliers are bounded to 0..10, not 0..1, so they can scale a chance above its base
     * value. That is why they skip the chance helper.
     */
    public final ForgeConfigSpec.DoubleValue goldenCoinChanceMultiplier;
    public final ForgeConfigSpec.DoubleValue goldenD10ChanceMultiplier;
    public final ForgeConfigSpec.DoubleValue tearsEndChance;
    public final ForgeConfigSpec.DoubleValue tearsEndTreasureChance;
    public final ForgeConfigSpec.DoubleValue nihilAppleChance;
    public final ForgeConfigSpec.DoubleValue nihilBottleChance;
    public final ForgeConfigSpec.DoubleValue nihilBottleTerminalChance;
    public final ForgeConfigSpec.DoubleValue wandPowerChance;
    public final ForgeConfigSpec.DoubleValue illWillChance;
    public final ForgeConfigSpec.DoubleValue croneGoldenCardChance;
    public final ForgeConfigSpec.DoubleValue shackTreasureGoldenCardChance;
    public final ForgeConfigSpec.DoubleValue shackLootGoldenCardChance;
    /**
     * Defaults to 32 within -2032..2032; "exclusive" means a container at Y 32 does not qualify
     * while one at Y 31 does.
     */
    public final ForgeConfigSpec.IntValue geomancyMaxYExclusive;
    /**
     * The three weights each range over 0..1,000,000 and are read together as one set. The
     * defaults 70, 25 and 5 sum to 100.
     */
    public final ForgeConfigSpec.IntValue wandWeightI;
    public final ForgeConfigSpec.IntValue wandWeightII;
    public final ForgeConfigSpec.IntValue wandWeightIII;

    public LootAcquisitionConfig(ForgeConfigSpec.Builder b) {
        // The comment and push make a table, so keys defined before the matching pop are stored as
        // shrine_loot.<name>.
        b.comment("Loot acquisition probabilities; 0 disables and 1 guarantees the applicable drop.",
                "战利品获取概率；0禁用，1保证对应掉落。").push("shrine_loot");
        windUmbrellaChance = chance(b, "windUmbrellaChance", 0.10, "Chance to find Wind Umbrella in shrine supply chests or secret urns.", "神祠普通箱或隐秘之瓮中出现烈风之伞的概率。");
        galePlumeFanSupplyChance = chance(b, "galePlumeFanSupplyChance", 0.05, "Chance to find Gale Plume Fan in shrine supply chests or secret urns.", "神祠普通箱或隐秘之瓮中出现烈风羽扇的概率。");
        galePlumeFanTreasureChance = chance(b, "galePlumeFanTreasureChance", 0.25, "Chance to find Gale Plume Fan in shrine treasure chests.", "神祠宝藏箱中出现烈风羽扇的概率。");
        galeChargeChance = chance(b, "galeChargeChance", 0.7, "Chance to find Gale Charge in shrine supply chests or secret urns.", "神祠普通箱或隐秘之瓮中出现烈风弹的概率。");
        // A separate comment call holds its text in the builder until the next define. It must
        // stay directly above the galeChargeMinCount define, or the text would attach to a
        // different key.
        b.comment("Gale Charge minimum count; reversed endpoints are sorted.", "烈风弹数量下限，含本数；上下限逆序时按升序使用。");
        galeChargeMinCount = b.defineInRange("galeChargeMinCount", 3, 1, 64);
        // Chaining comment then defineInRange has the same effect as the split form used just
        // above.
        galeChargeMaxCount = b.comment("Inclusive upper Gale Charge count endpoint; sorted with min if reversed.", "烈风弹数量上端点，含本数；与min逆序时按升序使用。").defineInRange("galeChargeMaxCount", 11, 1, 64);
        soaringSupplyChance = chance(b, "soaringSupplyChance", 0.05, "Chance to find Soaring Focus in shrine supply chests or secret urns.", "神祠普通箱或隐秘之瓮中出现腾跃聚晶的概率。");
        soaringTreasureChance = chance(b, "soaringTreasureChance", 0.25, "Chance to find Soaring Focus in shrine treasure chests.", "神祠宝藏箱中出现腾跃聚晶的概率。");
        // Closes shrine_loot. Without this pop, the later keys would nest inside that section.
        b.pop();
        // Opens a second table at the root, so these keys become loot_acquisition.<name>.
        b.comment("Other loot acquisition probabilities and weights.", "其它战利品获取概率及权重。").push("loot_acquisition");
        geomancyChance = chance(b, "geomancyChance", 0.10, "Chance to find Geomancy Scroll in Overworld containers below the configured height.", "主世界满足下方高度限制的容器战利品中出现大地卷轴的概率。");
        geomancyMaxYExclusive = b.comment("Geomancy Scroll loot requires container Y strictly below this height; includes chest minecarts.", "大地卷轴掉落要求容器方块Y坐标严格低于此值；包含矿车箱。").defineInRange("geomancyMaxYExclusive", 32, -2032, 2032);
        amethystChance = chance(b, "amethystChance", 0.005, "Chance to find Amethyst Pages in vanilla chest loot.", "原版箱子战利品中出现紫沁残篇的概率。");
        goldenBookChance = chance(b, "goldenBookChance", 0.02, "Chance to find Golden Book in vanilla chest loot.", "原版箱子战利品中出现黄金之书的概率。");
        // A value of 0 lies inside the range, which lets users turn this drop off without leaving
        // the allowed bounds.
        goldenCoinChanceMultiplier = b.comment("Multiplier for Fate Token spawn chances in Overworld vanilla chests; 0 disables.", "主世界原版箱子中命运筹码出现概率的倍率；0禁用。").defineInRange("goldenCoinChanceMultiplier", 1.0D, 0.0D, 10.0D);
        goldenD10ChanceMultiplier = b.comment("Multiplier for Golden D10 spawn chances in Overworld vanilla chests; 0 disables.", "主世界原版箱子中黄金十面骰出现概率的倍率；0禁用。").defineInRange("goldenD10ChanceMultiplier", 1.0D, 0.0D, 10.0D);
        tearsEndChance = chance(b, "tearsEndChance", 0.01, "Chance to find Tear's End in Nether fortress and bastion ordinary chests.", "下界要塞和堡垒普通箱中出现泣尽之石的概率。");
        tearsEndTreasureChance = chance(b, "tearsEndTreasureChance", 0.04, "Chance to find Tear's End in bastion treasure chests.", "堡垒宝藏箱中出现泣尽之石的概率。");
        nihilAppleChance = chance(b, "nihilAppleChance", 0.01, "Chance to find Fruit of Nihil in End city chests.", "末地城箱中出现虚无之果的概率。");
        nihilBottleChance = chance(b, "nihilBottleChance", 0.25, "Chance to find Bottle of Nihil in End City chests and ordinary Void Vaults outside the Final Terminal.", "末地城箱和终末永狱以外的普通虚空宝库中出现虚无之瓶的概率。");
        nihilBottleTerminalChance = chance(b, "nihilBottleTerminalChance", 0.85, "Final chance to find Bottle of Nihil in ordinary Void Vaults within the Final Terminal, determined by vault loot origin.", "终末永狱内普通虚空宝库中出现虚无之瓶的最终概率，按宝库战利品生成位置判断。");
        wandPowerChance = chance(b, "wandPowerChance", 0.20, "Chance to find Spell Amplification book in ancient city chests.", "远古城市箱中出现咒术增幅附魔书的概率。");
        // Held comment text again, which attaches to wandWeightI on the next line.
        b.comment("Relative weights for Spell Amplification I/II/III; nonnegative, with all zero explicitly disabling this book drop.", "咒术增幅 I/II/III 的相对权重；非负，全零明确禁用该书的掉落。");
        wandWeightI = b.defineInRange("wandWeightI", 70, 0, 1_000_000);
        wandWeightII = b.comment("Relative Spell Amplification II drop weight; all three zero disables the drop.", "咒术增幅II的相对掉落权重；三级全零时禁用掉落。").defineInRange("wandWeightII", 25, 0, 1_000_000);
        wandWeightIII = b.comment("Relative Spell Amplification III drop weight; all three zero disables the drop.", "咒术增幅III的相对掉落权重；三级全零时禁用掉落。").defineInRange("wandWeightIII", 5, 0, 1_000_000);
        illWillChance = chance(b, "illWillChance", 0.40, "Chance to find Ill Will in direct player kills of the Minister.", "玩家直接击杀灾厄教父的掉落中出现恶意之书的概率。");
        croneGoldenCardChance = chance(b, "croneGoldenCardChance", 0.20, "Chance to find a Golden Card in direct player kills of a Crone.", "玩家直接击杀巫婆的掉落中出现黄金牌的概率。");
        shackTreasureGoldenCardChance = chance(b, "shackTreasureGoldenCardChance", 0.25, "Chance to find a Golden Card in Blighted Shack treasure chests.", "朽坏木屋宝藏箱中出现黄金牌的概率。");
        shackLootGoldenCardChance = chance(b, "shackLootGoldenCardChance", 0.08, "Chance to find a Golden Card in ordinary Blighted Shack loot chests.", "朽坏木屋普通战利品箱中出现黄金牌的概率。");
        // Balances the second push so the builder returns to the root level for whatever is
        // defined after this constructor.
        b.pop();
    }

    /**
     * Attaches the English and Chinese lines as two comment lines on the same key. It then defines
     * a double bounded to 0.0..1.0 with the given default, so all keys built here share one range.
     */
    private static ForgeConfigSpec.DoubleValue chance(ForgeConfigSpec.Builder b, String name, double value, String en, String zh) {
        return b.comment(en, zh).defineInRange(name, value, 0.0D, 1.0D);
    }
}
