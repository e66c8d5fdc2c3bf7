// Stand-in for net.minecraft.client.renderer.block.model.BlockElement (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

import java.util.Map;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

/** A box of a block model (corners in 0-16 units) with its faces. */
public class BlockElement {
    public final Vector3f f_111308_;
    public final Vector3f f_111309_;
    public final Map<Direction, BlockElementFace> f_111310_;
    public final BlockElementRotation f_111311_;
    public final boolean f_111312_;

    public BlockElement(Vector3f from, Vector3f to, Map<Direction, BlockElementFace> faces,
                        BlockElementRotation rotation, boolean shade) {
        this.f_111308_ = from;
        this.f_111309_ = to;
        this.f_111310_ = faces;
        this.f_111311_ = rotation;
        this.f_111312_ = shade;
    }
}
