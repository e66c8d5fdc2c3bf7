// Stand-in for com.Polarice3.Goety.config.SpellConfig (host/library type; only what the mod uses).
package com.Polarice3.Goety.config;

public class SpellConfig {
    public static class BurrowingInitialSpeed {
    }
    public static class CorruptedBeamDamage {
    }
    public static class DischargeDamage {
    }
    public static class DischargeMaxDamage {
    }
    public static class EarthFistDamage {
    }
    public static class EnchantMultiCost {
    }
    public static class FireBlastDamage {
    }
    public static class FireBlastMaxDamage {
    }
    public static class FireballDamage {
    }
    public static class OwnerHitCommand {
    }
    public static class OwnerHitKill {
    }
    public static class PotencyPower {
    }
    public static class PyroclastStun {
    }
    public static class QuakingDamage {
    }
    public static class ScatterMineDamage {
    }
    public static class SpellExplosionDouble {
    }
    public static class SummonDown {
    }
}
