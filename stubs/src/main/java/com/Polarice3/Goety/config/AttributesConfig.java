// Stand-in for the Goety mod's com.Polarice3.Goety.config.AttributesConfig (other mod; only what this add-on uses).
package com.Polarice3.Goety.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Goety's attributes settings; read through get(), which gives the default until the file is loaded. */
public class AttributesConfig {
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue IceGolemFollowRange;
    public static final ForgeConfigSpec.DoubleValue ApostleDamageCap;

    static {
        BUILDER.push("attributes");
        IceGolemFollowRange = BUILDER.defineInRange("iceGolemFollowRange", 32.0D, 0.0D, 2048.0D);
        ApostleDamageCap = BUILDER.defineInRange("apostleDamageCap", 20.0D, 0.0D, 2048.0D);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }
}
