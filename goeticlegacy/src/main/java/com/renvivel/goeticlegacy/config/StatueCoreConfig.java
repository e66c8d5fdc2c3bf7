/*
 * Defines the statue core's soul costs and its healing rate under blocks.statue_core, with each
 * handle published through a static field that the constructor sets. The private price helper
 * gives every cost the same bilingual comment and the same range. The constructor must run on the
 * builder before any of the fields is read.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/// Soul prices for statue repair and revival; these are fixed and ignore spell equipment discounts.
public final class StatueCoreConfig {
    public static ForgeConfigSpec.IntValue WAKE_INFANTRY, WAKE_CAVALRY, WAKE_GOLEM, REBUILD_INFANTRY, REBUILD_CAVALRY, REBUILD_GOLEM, HORSE_REPAIR, HEAL_PULSES_PER_SOUL;

    public StatueCoreConfig(ForgeConfigSpec.Builder builder) {
        builder.comment("--- Statue core ---", "Prices are fixed; spell equipment discounts do not apply.",
                        "--- 石像核心 ---", "价格为固定灵魂消耗，不受法术装备折扣影响。")
                .push("blocks.statue_core");
        WAKE_INFANTRY = price(builder, "wakeInfantry", 10, "Wake an infantry statue.", "唤醒步兵石像的灵魂消耗。");
        WAKE_CAVALRY = price(builder, "wakeCavalry", 20, "Wake a cavalry statue.", "唤醒骑兵石像的灵魂消耗。");
        WAKE_GOLEM = price(builder, "wakeGolem", 30, "Wake a stone golem statue.", "唤醒石傀儡石像的灵魂消耗。");
        REBUILD_INFANTRY = price(builder, "rebuildInfantry", 50, "Rebuild an infantry statue.", "重建步兵石像的灵魂消耗。");
        REBUILD_CAVALRY = price(builder, "rebuildCavalry", 100, "Rebuild a cavalry statue.", "重建骑兵石像的灵魂消耗。");
        REBUILD_GOLEM = price(builder, "rebuildGolem", 150, "Rebuild a stone golem statue.", "重建石傀儡石像的灵魂消耗。");
        HORSE_REPAIR = price(builder, "repairHorse", 50, "Repair a stone horse.", "修复石马的灵魂消耗。");
        // With the default of 2, one soul pays for two pulses. The minimum of 1 means a soul
        // always buys at least one pulse.
        HEAL_PULSES_PER_SOUL = builder.comment("Healing pulses bought per soul; each heals one member by up to 1% max HP. Unused paid pulses remain.",
                        "每灵魂购买的治疗脉冲数；每次最多治疗一名成员1%最大生命，已付未用脉冲保留。")
                .defineInRange("healPulsesPerSoul", 2, 1, 100);
        // Two pops undo the two sections pushed by the dotted path blocks.statue_core.
        builder.pop(2);
    }

    /**
     * The allowed range is 0 to 1,000,000 souls, so a cost of 0 is accepted.
     */
    private static ForgeConfigSpec.IntValue price(ForgeConfigSpec.Builder builder, String key, int value, String english, String chinese) {
        return builder.comment(english, chinese).defineInRange(key, value, 0, 1_000_000);
    }
}
