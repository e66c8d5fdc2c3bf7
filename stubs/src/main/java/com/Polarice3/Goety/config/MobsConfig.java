// Stand-in for the Goety mod's com.Polarice3.Goety.config.MobsConfig (other mod; only what this add-on uses).
package com.Polarice3.Goety.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Goety's mobs settings; read through get(), which gives the default until the file is loaded. */
public class MobsConfig {
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue BossInvulnerabilityTime;
    public static final ForgeConfigSpec.BooleanValue ServantOwnedServantPlayerBenefit;
    public static final ForgeConfigSpec.IntValue SummonLifespan;

    static {
        BUILDER.push("mobs");
        BossInvulnerabilityTime = BUILDER.defineInRange("bossInvulnerabilityTime", 20, 0, Integer.MAX_VALUE);
        ServantOwnedServantPlayerBenefit = BUILDER.define("servantOwnedServantPlayerBenefit", true);
        SummonLifespan = BUILDER.defineInRange("summonLifespan", 1200, 1, Integer.MAX_VALUE);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }
}
