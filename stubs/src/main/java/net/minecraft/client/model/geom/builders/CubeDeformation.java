// Stand-in for net.minecraft.client.model.geom.builders.CubeDeformation (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

/** How far a cube grows (or shrinks) on each axis beyond its size. */
public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F);

    public final float growX;
    public final float growY;
    public final float growZ;

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }
}
