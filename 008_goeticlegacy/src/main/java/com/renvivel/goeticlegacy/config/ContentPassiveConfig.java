/*
 * Defines one config entry: the chance, from 0 to 1 and 0.5 by default, that a Brood Mother drops
 * the Spider Specimen Book. The entry sits in a spider_specimen_book section, which the
 * constructor opens and closes around it.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ContentPassiveConfig {
    public static class SpiderSpecimenBook {
        public final ForgeConfigSpec.DoubleValue lootChance;

        public SpiderSpecimenBook(ForgeConfigSpec.Builder smallBuilder) {
            smallBuilder.comment("Spider Specimen Book.", "蜘蛛标本册")
                    .push("spider_specimen_book");

            lootChance = smallBuilder
                .comment("Probability of a Brood Mother dropping the Spider Specimen Book, from 0 to 1.",
                    "击杀育母蜘蛛掉落蜘蛛标本册的概率（0.0~1.0）")
                .defineInRange("lootChance", 0.5d, 0.0d, 1.0d);

            smallBuilder.pop();
        }
    }
}
