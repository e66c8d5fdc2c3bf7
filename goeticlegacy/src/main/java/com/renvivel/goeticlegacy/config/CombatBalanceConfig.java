/*
 * Groups combat balance settings. The item sub-configs are defined under a combat section of the
 * first builder, while the holy armor settings go under a combat section of the separate items
 * builder.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CombatBalanceConfig {
    public final ItemConfig.BreakingStance breakingStance;
    public final ItemConfig.Bulwark bulwark;
    public final ItemConfig.WandPower wandPower;
    public final ItemConfig.InvulReduction invulReduction;
    public final HolyArmorConfig holyArmor;

    public CombatBalanceConfig(ForgeConfigSpec.Builder builder, ForgeConfigSpec.Builder items) {
        builder.push("combat");
        breakingStance = new ItemConfig.BreakingStance(builder);
        bulwark = new ItemConfig.Bulwark(builder);
        wandPower = new ItemConfig.WandPower(builder);
        invulReduction = new ItemConfig.InvulReduction(builder);
        // The items builder gets its own push and pop pair nested inside the outer one, so both
        // builders are left balanced on return.
        items.push("combat");
        holyArmor = new HolyArmorConfig(items);
        items.pop();
        builder.pop();
    }
}
