/*
 * Registers the night_cube section with a single list of sacrifice recipe strings, and fixes the
 * per-second soul cost and the duration as constants. The list validator accepts any String entry
 * that contains a semicolon.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class NightCubeRecipeConfig {
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> sacrificeRecipes;
    public static final int sacrificeSoulCostPerSecond = 1;
    public static final int sacrificeDurationSeconds = 3;

    public NightCubeRecipeConfig(ForgeConfigSpec.Builder builder) {
        builder.push("night_cube");
        // The validator checks only for a String with a semicolon, so an entry like "a;b" passes
        // even though it lacks the three-part format given in the description.
        sacrificeRecipes = builder.comment("Recipes: modid:item_id;maxTimes;slotsPerSacrifice (0 times = unlimited; slots >= 1).", "Apply with /reload or restart; rule mismatches fail running rituals without refunds.", "配方格式：modid:item_id;maxTimes;slotsPerSacrifice；次数0为无限，槽位至少1。", "修改后/reload或重启；进行中的仪式规则不匹配时失败且不退款。")
                .defineList("sacrificeRecipes", List.of("goety:void_echo;1;1", "goety:night_beacon;1;1", "goety:ominous_orb;1;1", "goeticlegacy:old_world_echo;1;1", "goeticlegacy:sage_core;1;1", "goeticlegacy:gale_ingot;1;1", "goety:crone_hat;1;1", "goeticlegacy:golden_book;1;1"), entry -> entry instanceof String value && value.contains(";"));
        builder.pop();
    }
}
