// Stand-in for net.minecraft.client.model.geom.builders.MeshDefinition (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

import java.util.List;
import net.minecraft.client.model.geom.PartPose;

/** The root of a model definition. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(List.of(), PartPose.f_171404_);

    public PartDefinition m_171576_() {
        return root;
    }
}
