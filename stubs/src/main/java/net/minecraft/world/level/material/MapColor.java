// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor (host type; only what the mod uses).
package net.minecraft.world.level.material;

/** A colour blocks are shown with on maps. */
public class MapColor {
    public static final MapColor f_283869_ = new MapColor(0, 0);
    public static final MapColor f_283927_ = new MapColor(29, 0x191919);

    public final int f_283871_;
    public final int col;

    private MapColor(int id, int col) {
        this.f_283871_ = col;
        this.col = col;
    }
}
