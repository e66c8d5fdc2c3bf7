// Stand-in for com.Polarice3.Goety.config.MainConfig (host/library type; only what the mod uses).
package com.Polarice3.Goety.config;

public class MainConfig {
    public static class MaxArcaSouls {
    }
    public static class WheelGuiMovement {
    }
}
