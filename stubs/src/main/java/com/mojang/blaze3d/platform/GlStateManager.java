// Stand-in for com.mojang.blaze3d.platform.GlStateManager (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static class DestFactor {
    }
    public static class SourceFactor {
    }
}
