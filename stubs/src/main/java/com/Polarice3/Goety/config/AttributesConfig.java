// Stand-in for com.Polarice3.Goety.config.AttributesConfig (host/library type; only what the mod uses).
package com.Polarice3.Goety.config;

public class AttributesConfig {
    public static class ApostleDamageCap {
    }
    public static class BlackguardServantDamage {
    }
    public static class IceGolemDamage {
    }
    public static class IceGolemFollowRange {
    }
    public static class PikerDamage {
    }
}
