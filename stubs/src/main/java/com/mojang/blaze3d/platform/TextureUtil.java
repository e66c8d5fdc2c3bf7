// Stand-in for com.mojang.blaze3d.platform.TextureUtil (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
        GlStateManager._deleteTexture(id);
    }
}
