// Stand-in for net.minecraft.client.model.geom.builders.PartDefinition (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A part of a model definition: its boxes, pose and named children. */
public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    /**
     * Children bake in the order they were added, where the game's class keeps them in a hash map
     * with no set order.
     */
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(new ArrayList<>(cubes.cubes()), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) {
            child.children.putAll(old.children);
        }
        return child;
    }

    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> bakedChildren = new LinkedHashMap<>();
        children.forEach((name, child) -> bakedChildren.put(name, child.m_171583_(texWidth, texHeight)));
        List<ModelPart.Cube> bakedCubes = new ArrayList<>();
        for (CubeDefinition cube : cubes) {
            bakedCubes.add(cube.bake(texWidth, texHeight));
        }
        ModelPart part = new ModelPart(bakedCubes, bakedChildren);
        part.m_233560_(partPose);
        part.m_171322_(partPose);
        return part;
    }
}
