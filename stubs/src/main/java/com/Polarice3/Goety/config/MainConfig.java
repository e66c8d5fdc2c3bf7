// Stand-in for the Goety mod's com.Polarice3.Goety.config.MainConfig (other mod; only what this add-on uses).
package com.Polarice3.Goety.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Goety's main settings; read through get(), which gives the default until the file is loaded. */
public class MainConfig {
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue WheelGuiMovement;
    public static final ForgeConfigSpec.IntValue MaxArcaSouls;
    public static final ForgeConfigSpec.IntValue MaxSouls;

    static {
        BUILDER.push("main");
        WheelGuiMovement = BUILDER.define("wheelGuiMovement", false);
        MaxArcaSouls = BUILDER.defineInRange("maxArcaSouls", 10000, 0, Integer.MAX_VALUE);
        MaxSouls = BUILDER.defineInRange("maxSouls", 10000, 0, Integer.MAX_VALUE);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }
}
