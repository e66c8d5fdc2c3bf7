/*
 * Declares the prefab_entity config section with one list, capturableEntities, of entity type ids
 * the prefab system may capture. The constructor pushes the section, defines the list with six
 * default ids and pops the section again.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 可被预制建筑系统捕获的实体类型白名单。
 * 未在此列表中的实体在快照/捕获时将被忽略，防止 NBT 残留导致异常。
 */
public class PrefabEntityConfig {

    public final ForgeConfigSpec.ConfigValue<List<? extends String>> capturableEntities;

    public PrefabEntityConfig(ForgeConfigSpec.Builder builder) {
        builder.comment(
                "控制哪些实体类型可以被预制建筑系统捕获（创建蓝图/收回建筑时）。",
                "格式: modid:entity_type，例如 minecraft:painting",
                "",
                "支持的实体必须是不依赖运行时状态的纯装饰实体。",
                "白名单外的实体在快照时将被忽略，避免 NBT 残留导致崩溃。"
        ).push("prefab_entity");

        // Each entry must be a String containing a colon, so "minecraft:painting" passes and
        // "painting" is rejected. An empty list is allowed, which would leave nothing capturable.
        capturableEntities = builder.comment(
                "可被预制建筑蓝图捕获的实体列表。",
                "默认包含：原版画/物品展示框/荧光展示框/盔甲架 + Goety 的 haunted 版本",
                "添加其他模组实体前请确认其 NBT 不包含动态引用（UUID、Passengers 等）"
        ).defineListAllowEmpty("capturableEntities", () -> List.of(
                "minecraft:item_frame",
                "minecraft:glow_item_frame",
                "minecraft:painting",
                "minecraft:armor_stand",
                "goety:haunted_painting",
                "goety:haunted_armor_stand"
        ), s -> s instanceof String && ((String) s).contains(":"));

        // Closes the section opened by push above; the two must stay paired, or later definitions
        // would land inside prefab_entity.
        builder.pop();
    }
}
