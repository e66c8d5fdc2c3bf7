// Stand-in for net.minecraft.client.model.HumanoidArmorModel (host/library type; only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/** The humanoid model used for worn armour. */
public class HumanoidArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(ModelPart root) {
        super(root);
    }

    /** The armour mesh: the humanoid mesh grown by the deformation, legs slightly smaller. */
    public static MeshDefinition m_269566_(CubeDeformation grow) {
        MeshDefinition mesh = HumanoidModel.m_170681_(grow, 0.0F);
        PartDefinition root = mesh.m_171576_();
        CubeDeformation legs = new CubeDeformation(grow.growX - 0.1F, grow.growY - 0.1F, grow.growZ - 0.1F);
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, legs),
                PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, legs),
                PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        return mesh;
    }
}
