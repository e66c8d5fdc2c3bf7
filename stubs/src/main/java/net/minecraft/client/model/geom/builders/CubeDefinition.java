// Stand-in for net.minecraft.client.model.geom.builders.CubeDefinition (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

import java.util.Set;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/** One box of a part definition, baked into a ModelPart.Cube for a texture size. */
public final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float originX, originY, originZ, dimX, dimY, dimZ;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final Set<Direction> visibleFaces;

    CubeDefinition(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY,
                   float dimZ, CubeDeformation grow, boolean mirror, Set<Direction> visibleFaces) {
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.grow = grow;
        this.mirror = mirror;
        this.visibleFaces = visibleFaces;
    }

    /**
     * Passes the texture size as given; the game's version first multiplies it by a per-cube
     * texture scale.
     */
    ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, dimX, dimY, dimZ, grow.growX, grow.growY,
                grow.growZ, mirror, texWidth, texHeight, visibleFaces);
    }
}
