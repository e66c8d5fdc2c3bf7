/*
 * Groups per-item passive settings; the nested WindBook class writes a wind_book section holding
 * two probability entries and keeps their handles for later reads.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ItemPassiveConfig {
    public static class WindBook {
        public final ForgeConfigSpec.DoubleValue lootChance;
        public final ForgeConfigSpec.DoubleValue treasureChance;

        public WindBook(ForgeConfigSpec.Builder builder) {
            builder.comment("Gale Book.", "烈风之书").push("wind_book");
            // Both chances are fractions from 0 to 1; this default of 0.0 means the legacy rule
            // never yields the book, while treasureChance defaults to 0.5, even odds.
            lootChance = builder.comment(
                    "Wind Book chance used by external data packs with the legacy chest-loot rule.",
                    "外部数据包使用旧箱子掉落规则时的烈风之书概率。"
            ).defineInRange("lootChance", 0.0D, 0.0D, 1.0D);
            treasureChance = builder.comment(
                    "Wind Book chance in Gale Shrine treasure chests.",
                    "烈风神祠宝藏箱中出现烈风之书的概率。"
            ).defineInRange("treasureChance", 0.5D, 0.0D, 1.0D);
            builder.pop();
        }
    }
}
