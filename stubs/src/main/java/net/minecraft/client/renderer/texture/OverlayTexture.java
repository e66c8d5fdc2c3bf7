// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int f_118083_ = pack(0, 10);
    public static final int NO_OVERLAY = f_118083_;

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
