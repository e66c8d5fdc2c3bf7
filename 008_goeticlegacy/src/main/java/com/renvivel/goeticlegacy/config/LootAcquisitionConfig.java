/*
 * Registers the loot-related entries of a Forge config spec and keeps the returned value handles
 * in final fields for other code to query. The constructor fills two sibling sections in order:
 * shrine chest and urn entries under shrine_loot, then every other drop under loot_acquisition.
 * Each probability goes through the chance helper, which bounds it to 0..1 and attaches an English
 * and a Chinese description. Counts and weights use their own integer ranges. Each push is matched
 * by a pop, so the second section is not nested inside the first.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class LootAcquisitionConfig {
    public final ForgeConfigSpec.DoubleValue windUmbrellaChance;
    public final ForgeConfigSpec.DoubleValue galePlumeFanSupplyChance;
    public final ForgeConfigSpec.DoubleValue galePlumeFanTreasureChance;
    public final ForgeConfigSpec.DoubleValue galeChargeChance;
    /**
     * The min and max counts are defined separately with the same 1..64 range, and nothing here
     * ties one to the other, so a file may hold min 20 and max 5 as well as the defaults 3 and 11.
     */
    public final ForgeConfigSpec.IntValue galeChargeMinCount;
    public final ForgeConfigSpec.IntValue galeChargeMaxCount;
    public final ForgeConfigSpec.DoubleValue soaringSupplyChance;
    public final ForgeConfigSpec.DoubleValue soaringTreasureChance;
    public final ForgeConfigSpec.DoubleValue geomancyChance;
    public final ForgeConfigSpec.DoubleValue amethystChance;
    public final ForgeConfigSpec.DoubleValue goldenBookChance;
    public final ForgeConfigSpec.DoubleValue tearsEndChance;
    public final ForgeConfigSpec.DoubleValue tearsEndTreasureChance;
    public final ForgeConfigSpec.DoubleValue voidAppleChance;
    public final ForgeConfigSpec.DoubleValue wandPowerChance;
    public final ForgeConfigSpec.DoubleValue illWillChance;
    /**
     * Its range is -2032..2032. Per its description the bound is exclusive, so with the default 32
     * a container at Y 31 qualifies and one at Y 32 does not.
     */
    public final ForgeConfigSpec.IntValue geomancyMaxYExclusive;
    /**
     * The three weights are relative shares rather than probabilities. The defaults 70, 25 and 5
     * sum to 100, which makes levels I, II and III 70%, 25% and 5% of this book's drops.
     */
    public final ForgeConfigSpec.IntValue wandWeightI;
    public final ForgeConfigSpec.IntValue wandWeightII;
    public final ForgeConfigSpec.IntValue wandWeightIII;

    public LootAcquisitionConfig(ForgeConfigSpec.Builder builder) {
        // Keys defined until the pop take this section as a prefix, for example
        // shrine_loot.windUmbrellaChance.
        builder.comment("Loot acquisition probabilities; 0 disables and 1 guarantees the applicable drop.", "战利品获取概率；0禁用，1保证对应掉落。").push("shrine_loot");
        windUmbrellaChance = chance(builder, "windUmbrellaChance", 0.1,
                "Chance to find Wind Umbrella in shrine supply chests or secret urns.",
                "神祠普通箱或隐秘之瓮中出现烈风之伞的概率。");
        galePlumeFanSupplyChance = chance(builder, "galePlumeFanSupplyChance", 0.05,
                "Chance to find Gale Plume Fan in shrine supply chests or secret urns.",
                "神祠普通箱或隐秘之瓮中出现烈风羽扇的概率。");
        galePlumeFanTreasureChance = chance(builder, "galePlumeFanTreasureChance", 0.25,
                "Chance to find Gale Plume Fan in shrine treasure chests.",
                "神祠宝藏箱中出现烈风羽扇的概率。");
        galeChargeChance = chance(builder, "galeChargeChance", 0.7,
                "Chance to find Gale Charge in shrine supply chests or secret urns.",
                "神祠普通箱或隐秘之瓮中出现烈风弹的概率。");
        // A builder comment is held until the next define call, so this text belongs to
        // galeChargeMinCount on the following line.
        builder.comment("Gale Charge minimum count; reversed endpoints are sorted.", "烈风弹数量下限，含本数；上下限逆序时按升序使用。");
        galeChargeMinCount = builder.defineInRange("galeChargeMinCount", 3, 1, 64);
        galeChargeMaxCount = builder.comment("Inclusive upper Gale Charge count endpoint; sorted with min if reversed.", "烈风弹数量上端点，含本数；与min逆序时按升序使用。")
                .defineInRange("galeChargeMaxCount", 11, 1, 64);
        soaringSupplyChance = chance(builder, "soaringSupplyChance", 0.05,
                "Chance to find Soaring Focus in shrine supply chests or secret urns.",
                "神祠普通箱或隐秘之瓮中出现腾跃聚晶的概率。");
        soaringTreasureChance = chance(builder, "soaringTreasureChance", 0.25,
                "Chance to find Soaring Focus in shrine treasure chests.",
                "神祠宝藏箱中出现腾跃聚晶的概率。");
        builder.pop();

        // This is opened after the pop of shrine_loot, so it sits beside that section and not
        // inside it.
        builder.comment("Other loot acquisition probabilities and weights.", "其它战利品获取概率及权重。").push("loot_acquisition");
        geomancyChance = chance(builder, "geomancyChance", 0.1,
                "Chance to find Geomancy Scroll in Overworld containers below the configured height.",
                "主世界满足下方高度限制的容器战利品中出现大地卷轴的概率。");
        geomancyMaxYExclusive = builder.comment("Geomancy Scroll loot requires container Y strictly below this height; includes chest minecarts.", "大地卷轴掉落要求容器方块Y坐标严格低于此值；包含矿车箱。")
                .defineInRange("geomancyMaxYExclusive", 32, -2032, 2032);
        amethystChance = chance(builder, "amethystChance", 0.005,
                "Chance to find Amethyst Pages in vanilla chest loot.",
                "原版箱子战利品中出现紫沁残篇的概率。");
        goldenBookChance = chance(builder, "goldenBookChance", 0.02,
                "Chance to find Golden Book in vanilla chest loot.",
                "原版箱子战利品中出现黄金之书的概率。");
        tearsEndChance = chance(builder, "tearsEndChance", 0.01,
                "Chance to find Tear's End in Nether fortress and bastion ordinary chests.",
                "下界要塞和堡垒普通箱中出现泣尽之石的概率。");
        tearsEndTreasureChance = chance(builder, "tearsEndTreasureChance", 0.04,
                "Chance to find Tear's End in bastion treasure chests.",
                "堡垒宝藏箱中出现泣尽之石的概率。");
        voidAppleChance = chance(builder, "voidAppleChance", 0.01,
                "Chance to find Void Apple in End city chests.",
                "末地城箱中出现虚无之果的概率。");
        wandPowerChance = chance(builder, "wandPowerChance", 0.2,
                "Chance to find Spell Amplification book in ancient city chests.",
                "远古城市箱中出现咒术增幅附魔书的概率。");
        // This pending comment attaches to wandWeightI. Levels II and III carry their own text on
        // their define calls.
        builder.comment("Relative weights for Spell Amplification I/II/III; nonnegative, with all zero explicitly disabling this book drop.", "咒术增幅 I/II/III 的相对权重；非负，全零明确禁用该书的掉落。");
        wandWeightI = builder.defineInRange("wandWeightI", 70, 0, 1_000_000);
        wandWeightII = builder.comment("Relative Spell Amplification II drop weight; all three zero disables the drop.", "咒术增幅II的相对掉落权重；三级全零时禁用掉落。").defineInRange("wandWeightII", 25, 0, 1_000_000);
        wandWeightIII = builder.comment("Relative Spell Amplification III drop weight; all three zero disables the drop.", "咒术增幅III的相对掉落权重；三级全零时禁用掉落。").defineInRange("wandWeightIII", 5, 0, 1_000_000);
        illWillChance = chance(builder, "illWillChance", 0.4,
                "Chance to find Ill Will in direct player kills of the Minister.",
                "玩家直接击杀灾厄教父的掉落中出现恶意之书的概率。");
        builder.pop();
    }

    /**
     * Chains comment and defineInRange on one builder, so each probability key gets its two
     * description lines and the fixed 0.0 to 1.0 bounds.
     */
    private static ForgeConfigSpec.DoubleValue chance(ForgeConfigSpec.Builder builder, String key, double value, String english, String chinese) {
        return builder.comment(english, chinese).defineInRange(key, value, 0.0D, 1.0D);
    }

}
