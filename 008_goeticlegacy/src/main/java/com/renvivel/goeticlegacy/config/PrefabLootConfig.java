/*
 * Declares the prefab_loot section of a Forge config spec: three blueprint drop chances, each
 * clamped to 0..1, and a list of loot-table IDs that picks which tables use the third chance. All
 * four values are defined in the constructor between one push and its matching pop, so an instance
 * has to be built while the caller's builder is still being assembled into a spec.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public class PrefabLootConfig {
    public final ForgeConfigSpec.DoubleValue vanillaChestChance;
    public final ForgeConfigSpec.DoubleValue goetyChestChance;
    public final ForgeConfigSpec.DoubleValue treasurePouchChance;
    /**
     * An element is accepted only if it is a String containing a colon, so an entry such as
     * gameplay/treasure_pouch without a namespace fails the element validator.
     */
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> treasurePouchIds;

    public PrefabLootConfig(ForgeConfigSpec.Builder builder) {
        builder.comment(
                "Chance of obtaining any blueprint; selection is weighted by each blueprint's dropWeight.",
                "获得任意蓝图的概率；具体蓝图按各自dropWeight加权抽取。"
        ).push("prefab_loot");

        this.vanillaChestChance = builder.comment(
                "Blueprint chance for chests/ tables outside Goety namespaces; 0 disables, 1 guarantees.",
                "非Goety命名空间下chests/箱表的蓝图概率；0禁用，1必出。"
        ).defineInRange("vanillaChestChance", 0.05, 0.0, 1.0);

        this.goetyChestChance = builder.comment(
                "Blueprint chance for chests/ tables whose namespace contains goety; 0 disables, 1 guarantees.",
                "命名空间含goety的chests/箱表蓝图概率；0禁用，1必出。"
        ).defineInRange("goetyChestChance", 0.10, 0.0, 1.0);

        this.treasurePouchChance = builder.comment(
                "Blueprint chance for treasurePouchIds tables; 0 disables, 1 guarantees.",
                "treasurePouchIds所列战利品表的蓝图概率；0禁用，1必出。"
        ).defineInRange("treasurePouchChance", 0.45, 0.0, 1.0);

        this.treasurePouchIds = builder.comment(
                "Loot-table IDs using treasurePouchChance, in modid:path format.",
                "使用treasurePouchChance概率的战利品表ID，格式为modid:path。"
        ).defineList(
                "treasurePouchIds",
                List.of("goety:gameplay/treasure_pouch"),
                value -> value instanceof String entry && entry.contains(":")
        );

        // Closes the prefab_loot section; without it, whatever the caller defines next on this
        // builder would be nested inside prefab_loot.
        builder.pop();
    }
}
