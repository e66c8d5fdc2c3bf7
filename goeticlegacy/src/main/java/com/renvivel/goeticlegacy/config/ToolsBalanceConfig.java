/*
 * Groups the tool item settings under a tools section, except the axis mundi entry, which is
 * written to the separate spells builder and so sits outside that section.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ToolsBalanceConfig {
    public final ItemConfig.AxisMundi axisMundi;
    public final ItemConfig.AxisMundiStaff axisMundiStaff;
    public final ItemConfig.WildBiomeStaffConfig wildBiomeStaff;

    public ToolsBalanceConfig(ForgeConfigSpec.Builder builder, ForgeConfigSpec.Builder spells) {
        builder.push("tools");
        this.axisMundi = new ItemConfig.AxisMundi(spells);
        this.axisMundiStaff = new ItemConfig.AxisMundiStaff(builder);
        this.wildBiomeStaff = new ItemConfig.WildBiomeStaffConfig(builder);
        builder.pop();
    }
}
