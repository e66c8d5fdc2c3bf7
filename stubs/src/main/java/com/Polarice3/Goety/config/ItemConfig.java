// Stand-in for the Goety mod's com.Polarice3.Goety.config.ItemConfig (other mod; only what this add-on uses).
package com.Polarice3.Goety.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Goety's items settings; read through get(), which gives the default until the file is loaded. */
public class ItemConfig {
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue TesseractCapacity;
    public static final ForgeConfigSpec.BooleanValue StaffOffhandBuff;
    public static final ForgeConfigSpec.IntValue GeoRobeDiscount;

    static {
        BUILDER.push("items");
        TesseractCapacity = BUILDER.defineInRange("tesseractCapacity", 8, 1, 64);
        StaffOffhandBuff = BUILDER.define("staffOffhandBuff", true);
        GeoRobeDiscount = BUILDER.defineInRange("geoRobeDiscount", 50, 0, 100);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }
}
