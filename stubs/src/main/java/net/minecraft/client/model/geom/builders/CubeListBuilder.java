// Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Direction;

/** Collects box definitions, each with the texture offset and mirror flag in force when it was added. */
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder m_171480_() {
        return m_171555_(true);
    }

    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder m_171481_(float originX, float originY, float originZ, float dimX, float dimY, float dimZ) {
        return m_171488_(originX, originY, originZ, dimX, dimY, dimZ, CubeDeformation.f_171458_);
    }

    public CubeListBuilder m_171488_(float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
                                     CubeDeformation grow) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, originX, originY, originZ, dimX, dimY, dimZ, grow, mirror,
                EnumSet.allOf(Direction.class)));
        return this;
    }

    public CubeListBuilder m_271786_(float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
                                     Set<Direction> visibleFaces) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, originX, originY, originZ, dimX, dimY, dimZ,
                CubeDeformation.f_171458_, mirror, visibleFaces));
        return this;
    }

    /**
     * Returns the builder's live list, where the game's class gives an immutable copy;
     * PartDefinition copies it before keeping it.
     */
    List<CubeDefinition> cubes() {
        return cubes;
    }
}
