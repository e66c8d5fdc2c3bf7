/*
 * Defines the prefab_loot config section with three blueprint drop chances, each range-checked to
 * 0.0–1.0: one for vanilla chest tables, one for goety chest tables and one for listed pouch
 * tables. It also holds the list of pouch table ids that the third chance applies to. The
 * constructor pushes the section with its explanatory header, defines the four values in order and
 * pops the section.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 预制建筑蓝图战利品表注入配置 — 三层级蓝图爆率递增系统。
 * <p>
 * 建筑蓝图按照爆率系统提供三个层级的战利品注入，每一层级独立控制：
 * <ul>
 *   <li>Tier 1: 原版箱子（{@code *:chests/*}，不含 goety）</li>
 *   <li>Tier 2: Goety 系列箱子（命名空间含 goety）</li>
 *   <li>Tier 3: 宝藏袋 / 自定义战利品表</li>
 * </ul>
 */
public class PrefabLootConfig {

    // ═══════════════════════════════════════════════════════
    // Tier 1: 原版箱子
    // ═══════════════════════════════════════════════════════

    public final ForgeConfigSpec.DoubleValue vanillaChestChance;

    // ═══════════════════════════════════════════════════════
    // Tier 2: Goety 系列箱子
    // ═══════════════════════════════════════════════════════

    public final ForgeConfigSpec.DoubleValue goetyChestChance;

    // ═══════════════════════════════════════════════════════
    // Tier 3: 宝藏袋 / 自定义战利品表
    // ═══════════════════════════════════════════════════════

    public final ForgeConfigSpec.DoubleValue treasurePouchChance;
    /**
     * Ids of loot tables that use treasurePouchChance, such as "goety:gameplay/treasure_pouch".
     */
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> treasurePouchIds;

    public PrefabLootConfig(ForgeConfigSpec.Builder builder) {
        // Per the formula in this header, take the Tier 3 default of 0.45 and a total weight of
        // 100. Then emptyWeight = 100 · 0.55 / 0.45 ≈ 122.2, so some blueprint drops with 100 /
        // 222.2 = 45%, and a weight-20 blueprint with about 9%. At 1.0, emptyWeight is 0 and a
        // blueprint always drops.
        builder.comment(
                "蓝图按照三个层级注入战利品表：",
                "  Tier 1 - 原版箱子（*:chests/*，不含 goety）",
                "  Tier 2 - Goety 系列箱子（命名空间含 goety）",
                "  Tier 3 - 宝藏袋 / 自定义战利品表",
                "",
                "爆率计算公式：",
                "  每个蓝图按自身 dropWeight 参与加权随机，",
                "  概率 = 该蓝图dropWeight / (所有蓝图dropWeight之和 + emptyWeight)",
                "  其中 emptyWeight = 总权重 * (1 - chance) / chance",
                "",
                "示例：dropWeight=20 的蓝图在 5% 爆率下：",
                "  假设总权重=100 → emptyWeight=1900 → 单蓝图概率 ≈ 20/2000 ≈ 1%",
                "",
                "建议值：",
                "  vanillaChestChance:  0.05 (5%)  → 平均 20 个箱子出 1 张",
                "  goetyChestChance:    0.15 (15%) → 平均 6-7 个箱子出 1 张",
                "  treasurePouchChance: 0.66 (66%) → 平均 1.5 个袋子出 1 张",
                ""
        ).push("prefab_loot");

        // A file value outside 0.0–1.0 fails the range check. The default 0.05 means, by the
        // header formula, about one blueprint per 20 vanilla chests.
        vanillaChestChance = builder
                .comment(
                        "Tier 1: 原版箱子的蓝图爆率 (0.0=关闭, 1.0=必出)",
                        "作用于所有命名空间不含 \"goety\" 且路径以 chests/ 开头的战利品表",
                        "[默认: 0.05]"
                )
                .defineInRange("vanillaChestChance", 0.05, 0.0, 1.0);

        // The default 0.1 gives roughly one blueprint per 10 goety chests by the same formula.
        goetyChestChance = builder
                .comment(
                        "Tier 2: Goety 系列箱子的蓝图爆率 (0.0=关闭, 1.0=必出)",
                        "作用于命名空间含 \"goety\" 且路径以 chests/ 开头的战利品表",
                        "[默认: 0.1]"
                )
                .defineInRange("goetyChestChance", 0.1, 0.0, 1.0);

        // The default 0.45 gives about one blueprint per 2.2 listed pouches.
        treasurePouchChance = builder
                .comment(
                        "Tier 3: 宝藏袋/自定义战利品表的蓝图爆率 (0.0=关闭, 1.0=必出)",
                        "作用于下方 treasurePouchIds 列表中的战利品表 ID",
                        "[默认: 0.45]"
                )
                .defineInRange("treasurePouchChance", 0.45, 0.0, 1.0);

        // Entries must be Strings containing a colon, so a bare path such as "treasure_pouch" is
        // rejected.
        treasurePouchIds = builder
                .comment(
                        "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                        " 宝藏袋战利品表 ID 列表",
                        "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                        "",
                        "在此列表中的战利品表 ID 会应用 Tier 3 的爆率。",
                        "格式：\"modid:path\"，一行一个。",
                        "",
                        "默认值：",
                        "  \"goety:gameplay/treasure_pouch\" — Goety 宝藏袋",
                        "",
                        "你可以加入其他模组的宝藏袋/奖励袋 ID：",
                        "  \"irons_spellbooks:gameplay/reward_pouch\"",
                        "  \"cataclysm:gameplay/loot_bag\"",
                        ""
                )
                .defineList("treasurePouchIds",
                        List.of("goety:gameplay/treasure_pouch"),
                        entry -> entry instanceof String s && s.contains(":"));

        // Closes prefab_loot, pairing with the push at the top of the constructor.
        builder.pop();
    }
}
