// Stand-in for the Goety mod's com.Polarice3.Goety.config.SpellConfig (other mod; only what this add-on uses).
package com.Polarice3.Goety.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Goety's spells settings; read through get(), which gives the default until the file is loaded. */
public class SpellConfig {
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue SpellDamageMultiplier;
    public static final ForgeConfigSpec.IntValue BurrowingInitialSpeed;
    public static final ForgeConfigSpec.BooleanValue PyroclastStun;
    public static final ForgeConfigSpec.IntValue OwnerHitKill;
    public static final ForgeConfigSpec.BooleanValue OwnerHitCommand;
    public static final ForgeConfigSpec.BooleanValue SpellExplosionDouble;
    public static final ForgeConfigSpec.DoubleValue DischargeDamage;
    public static final ForgeConfigSpec.DoubleValue DischargeMaxDamage;
    public static final ForgeConfigSpec.DoubleValue FireballDamage;
    public static final ForgeConfigSpec.DoubleValue FireBlastDamage;
    public static final ForgeConfigSpec.DoubleValue FireBlastMaxDamage;
    public static final ForgeConfigSpec.BooleanValue EnchantMultiCost;
    public static final ForgeConfigSpec.DoubleValue QuakingDamage;
    public static final ForgeConfigSpec.DoubleValue CorruptedBeamDamage;
    public static final ForgeConfigSpec.IntValue PotencyPower;

    static {
        BUILDER.push("spells");
        SpellDamageMultiplier = BUILDER.defineInRange("spellDamageMultiplier", 1.0D, 0.0D, 100.0D);
        BurrowingInitialSpeed = BUILDER.defineInRange("burrowingInitialSpeed", 1, 0, 100);
        PyroclastStun = BUILDER.define("pyroclastStun", false);
        OwnerHitKill = BUILDER.defineInRange("ownerHitKill", 0, 0, 2);
        OwnerHitCommand = BUILDER.define("ownerHitCommand", true);
        SpellExplosionDouble = BUILDER.define("spellExplosionDouble", false);
        DischargeDamage = BUILDER.defineInRange("dischargeDamage", 4.0D, 0.0D, 1000.0D);
        DischargeMaxDamage = BUILDER.defineInRange("dischargeMaxDamage", 8.0D, 0.0D, 1000.0D);
        FireballDamage = BUILDER.defineInRange("fireballDamage", 4.0D, 0.0D, 1000.0D);
        FireBlastDamage = BUILDER.defineInRange("fireBlastDamage", 4.0D, 0.0D, 1000.0D);
        FireBlastMaxDamage = BUILDER.defineInRange("fireBlastMaxDamage", 8.0D, 0.0D, 1000.0D);
        EnchantMultiCost = BUILDER.define("enchantMultiCost", false);
        QuakingDamage = BUILDER.defineInRange("quakingDamage", 4.0D, 0.0D, 1000.0D);
        CorruptedBeamDamage = BUILDER.defineInRange("corruptedBeamDamage", 4.0D, 0.0D, 1000.0D);
        PotencyPower = BUILDER.defineInRange("potencyPower", 1, 0, 100);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }
}
