/*
 * Declares the volcano turret settings under spells.geomancy.volcano and stores each handle in a
 * static field. The constructor must therefore run on the spec builder before any field is read,
 * and building it a second time replaces the handles. The damage entries mix one base value with
 * multipliers that are applied elsewhere.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class VolcanoConfig {
    public static ForgeConfigSpec.IntValue PLAYER_LIMIT;
    public static ForgeConfigSpec.DoubleValue HEALTH, ARMOR, BASE_DAMAGE, CHILD_DAMAGE, DEFENSE_DAMAGE;

    public VolcanoConfig(ForgeConfigSpec.Builder builder) {
        builder.comment("--- Volcano ---", "--- 火山 ---").push("spells.geomancy.volcano");
        PLAYER_LIMIT = builder.comment("Volcano turret limit per player.", "每名玩家的火山炮台数量上限。")
                .defineInRange("playerLimit", 2, 1, 128);
        HEALTH = builder.comment("New volcano turret base maximum health.", "新火山炮台的基础最大生命。")
                .defineInRange("health", 100.0D, 1.0D, 100000.0D);
        ARMOR = builder.comment("Volcano turret base armor points.", "火山炮台基础护甲点数。")
                .defineInRange("armor", 6.0D, 0.0D, 30.0D);
        BASE_DAMAGE = builder.comment("Volcano primary projectile base damage.", "火山主弹基础伤害。")
                .defineInRange("baseDamage", 6.0D, 0.0D, 100000.0D);
        CHILD_DAMAGE = builder.comment("Volcano child projectile damage multiplier relative to the primary.", "火山子弹伤害相对主弹的倍率。")
                .defineInRange("childDamage", 0.45D, 0.0D, 100.0D);
        DEFENSE_DAMAGE = builder.comment("Volcano defensive attack damage multiplier.", "火山防卫攻击的伤害倍率。")
                .defineInRange("defenseDamage", 0.75D, 0.0D, 100.0D);
        // The dotted path pushed three nested sections, so three pops return the builder to the
        // level it started at.
        builder.pop(3);
    }
}
