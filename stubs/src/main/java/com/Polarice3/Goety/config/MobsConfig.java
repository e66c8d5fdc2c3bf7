// Stand-in for com.Polarice3.Goety.config.MobsConfig (host/library type; only what the mod uses).
package com.Polarice3.Goety.config;

public class MobsConfig {
    public static class BossInvulnerabilityTime {
    }
    public static class ServantOwnedServantPlayerBenefit {
    }
}
