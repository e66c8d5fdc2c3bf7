// Stand-in for com.Polarice3.Goety.common.capabilities.soulenergy.FocusCooldown (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.capabilities.soulenergy;

public class FocusCooldown {
    public static class CooldownInstance {
    }
}
