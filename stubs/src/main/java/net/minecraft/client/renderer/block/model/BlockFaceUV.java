// Stand-in for net.minecraft.client.renderer.block.model.BlockFaceUV (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

/** Texture coordinates (0-16) of a face and their rotation in degrees. */
public class BlockFaceUV {
    public float[] f_111387_;
    public final int f_111388_;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.f_111387_ = uvs;
        this.f_111388_ = rotation;
    }
}
