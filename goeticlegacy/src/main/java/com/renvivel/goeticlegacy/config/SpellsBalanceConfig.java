/*
 * Defines balance numbers for geomancy spells and the player Arcane Tower across two builders.
 * Spell values go into the first builder under spells.geomancy.<spell>, and tower values go into
 * serverBuilder under entities.tower.player. Each section is pushed as a dotted path and closed
 * with pop(3), which returns both builders to the level they were at on entry. The constructor
 * must run while both builders are open, and each builder is then built into its own spec.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SpellsBalanceConfig {
    public final ForgeConfigSpec.DoubleValue starfallSmallMeteorDamage;
    public final ForgeConfigSpec.DoubleValue starfallTrueFraction;
    public final ForgeConfigSpec.DoubleValue starfallTruePerPotency;
    public final ForgeConfigSpec.DoubleValue starfallOrdinaryBase;
    public final ForgeConfigSpec.DoubleValue starfallOrdinaryFraction;
    public final ForgeConfigSpec.DoubleValue starfallPoolTrueFraction;
    public final ForgeConfigSpec.DoubleValue starfallPoolOrdinaryFraction;
    public final ForgeConfigSpec.DoubleValue arcaneTowerHealth;
    public final ForgeConfigSpec.DoubleValue arcaneTowerAttackDamage;
    public final ForgeConfigSpec.DoubleValue arcaneTowerHealFraction;
    public final ForgeConfigSpec.DoubleValue arcaneTowerGuardMultiplier;
    public final ForgeConfigSpec.DoubleValue smackStoneBaseDamage;
    public final ForgeConfigSpec.DoubleValue thunderstormBaseDamage;
    public final ForgeConfigSpec.DoubleValue earthFistBaseDamage;
    public final ForgeConfigSpec.DoubleValue scatterBaseDamage;
    public final ForgeConfigSpec.DoubleValue quakingBaseDamage;
    public final ForgeConfigSpec.DoubleValue burrowingEntityDamage;

    public SpellsBalanceConfig(ForgeConfigSpec.Builder builder, ForgeConfigSpec.Builder serverBuilder) {
        // push with a dotted string opens three levels: spells, geomancy and smack_stone. That is
        // why pop(3) follows; a plain pop() would leave the builder two levels deep and nest the
        // next spell inside spells.geomancy.
        builder.comment("Smack Stone", "落石").push("spells.geomancy.smack_stone");
        this.smackStoneBaseDamage = builder.comment("Smack Stone base damage.", "落石基础伤害。")
                .defineInRange("baseDamage", 4.0, 0.0, 1_000_000.0);
        builder.pop(3);

        builder.comment("Thunderstorm", "雷暴").push("spells.geomancy.thunderstorm");
        this.thunderstormBaseDamage = builder.comment("Axis Thunderstorm base damage.", "枢轴雷暴基础伤害。")
                .defineInRange("baseDamage", 5.0, 0.0, 1_000_000.0);
        builder.pop(3);

        builder.comment("Earth Fist", "大地之拳").push("spells.geomancy.earth_fist");
        this.earthFistBaseDamage = builder.comment("Earth Fist base damage.", "大地之拳基础伤害。")
                .defineInRange("baseDamage", 6.0, 0.0, 1_000_000.0);
        builder.pop(3);

        builder.comment("Scatter", "散射").push("spells.geomancy.scatter");
        this.scatterBaseDamage = builder.comment("Scatter base damage.", "散射基础伤害。")
                .defineInRange("baseDamage", 6.0, 0.0, 1_000_000.0);
        builder.pop(3);

        builder.comment("Quaking", "震荡").push("spells.geomancy.quaking");
        this.quakingBaseDamage = builder.comment("Quaking base damage.", "震荡基础伤害。")
                .defineInRange("baseDamage", 4.0, 0.0, 1_000_000.0);
        builder.pop(3);

        builder.comment("Burrowing", "穿凿").push("spells.geomancy.burrowing");
        // The field is named burrowingEntityDamage, but the key is baseDamage, like every other
        // spell section.
        this.burrowingEntityDamage = builder.comment("Burrowing base damage to creatures.", "穿凿对生物的基础伤害。")
                .defineInRange("baseDamage", 4.0, 0.0, 1_000_000.0);
        builder.pop(3);

        builder.comment("Starfall Focus", "星落聚晶").push("spells.geomancy.starfall");
        this.starfallSmallMeteorDamage = builder.comment("Player Starfall small-meteor damage.", "玩家星落的小流星伤害。")
                .defineInRange("smallMeteorDamage", 8.0, 0.0, 2048.0);
        // As a fraction of target maximum health, the default 0.08 is 8%; against a target with
        // 200 maximum health that corresponds to 16.
        this.starfallTrueFraction = builder.comment(
                        "Starfall main-hit true damage as a fraction of target maximum health.",
                        "星落主击真实伤害，占目标最大生命的比例。")
                .defineInRange("trueFraction", 0.08, 0.0, 1.0);
        this.starfallTruePerPotency = builder.comment(
                        "Additional Starfall true-damage multiplier per potency level.",
                        "星落每级强效增加的真实伤害倍率。")
                .defineInRange("truePerPotency", 0.10, 0.0, 10.0);
        // The ordinary part has both a flat base and a max-health fraction. With the defaults,
        // ordinaryBase is 24, and ordinaryFraction 0.18 against 200 maximum health corresponds to
        // 36.
        this.starfallOrdinaryBase = builder.comment("Starfall main-hit ordinary base damage.", "星落主击普通伤害基础值。")
                .defineInRange("ordinaryBase", 24.0, 0.0, 2048.0);
        this.starfallOrdinaryFraction = builder.comment(
                        "Starfall main-hit ordinary damage as a fraction of target maximum health.",
                        "星落主击普通伤害，占目标最大生命的比例。")
                .defineInRange("ordinaryFraction", 0.18, 0.0, 1.0);
        // Each pool pulse is a separate fraction: with the default 0.02, a target with 200 maximum
        // health corresponds to 4 per pulse, for both the true part and the ordinary part.
        this.starfallPoolTrueFraction = builder.comment(
                        "Starfall pool true damage per pulse as a fraction of target maximum health.",
                        "星落腐蚀池每次真实伤害，占目标最大生命的比例。")
                .defineInRange("poolTrueFraction", 0.02, 0.0, 1.0);
        this.starfallPoolOrdinaryFraction = builder.comment(
                        "Starfall pool ordinary damage per pulse as a fraction of target maximum health.",
                        "星落腐蚀池每次普通伤害，占目标最大生命的比例。")
                .defineInRange("poolOrdinaryFraction", 0.02, 0.0, 1.0);
        builder.pop(3);

        // Tower values go to serverBuilder, so they land in a different spec from the spell
        // numbers above. The pop(3) below matches the three levels entities, tower and player.
        serverBuilder.comment("--- Player arcane tower ---", "--- 玩家奥术之塔 ---").push("entities.tower.player");
        this.arcaneTowerHealth = serverBuilder.comment("Player Arcane Tower core health when summoned.", "玩家奥术之塔召唤时的核心生命。")
                .defineInRange("health", 100.0, 1.0, 1024.0);
        this.arcaneTowerAttackDamage = serverBuilder.comment("Player Arcane Tower damage per laser hit.", "玩家奥术之塔每次激光命中的伤害。")
                .defineInRange("attackDamage", 9.0, 0.0, 2048.0);
        this.arcaneTowerHealFraction = serverBuilder.comment(
                        "Player Arcane Tower healing per pulse as a fraction of owner maximum health.",
                        "玩家奥术之塔每次治疗，占主人最大生命的比例。")
                .defineInRange("healFraction", 0.015, 0.0, 1.0);
        // The description says the multipliers compound, so two active towers at the default 0.50
        // give 0.5 × 0.5 = 0.25 of incoming damage. The upper bound of 1.0 keeps a tower from
        // raising the multiplier above 1.
        this.arcaneTowerGuardMultiplier = serverBuilder.comment(
                        "Owner incoming-damage multiplier per active protection tower; multiple towers multiply.",
                        "每座生效保护塔使主人承受伤害的倍率；多座相乘。")
                .defineInRange("guardMultiplier", 0.50, 0.0, 1.0);
        // Restores serverBuilder to its entry level so that the caller's later definitions are not
        // nested under entities.tower.player.
        serverBuilder.pop(3);
    }
}
