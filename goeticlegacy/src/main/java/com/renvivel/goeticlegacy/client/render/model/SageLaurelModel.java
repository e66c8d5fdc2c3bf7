/*
 * Defines a laurel headpiece model whose mesh is one head part at pivot (0, 3, 0) carrying a band,
 * a small front piece and two side pieces tilted outward. Drawing passes the caller's pose,
 * buffer, light, overlay and colour straight to the baked root part, so every defined part is
 * drawn.
 */
package com.renvivel.goeticlegacy.client.render.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public final class SageLaurelModel extends EntityModel<LivingEntity> {
    private final ModelPart root;

    public SageLaurelModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // The band is 9 by 3 by 9 with a -0.2 deformation, so it draws 9 - 0.4 = 8.6 units wide;
        // the 2 by 3 by 1 piece starts at the band's front face, z -4.5.
        PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.5F, -10.0F, -4.5F, 9.0F, 3.0F, 9.0F, new CubeDeformation(-0.2F))
            .m_171514_(0, 24).m_171488_(-1.0F, -10.0F, -4.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 3.0F, 0.0F));

        // Right side piece pivots at x 4.5 and extends from -4 to 0 along x, turned 0.3491 rad
        // (about 20°) on z.
        head.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 12).m_171480_().m_171488_(-4.0F, -1.5F, -4.5F, 4.0F, 3.0F, 9.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(4.5F, -8.5F, 0.0F, 0.0F, 0.0F, 0.3491F));

        // Mirror of cube_r1: pivot at x -4.5, box from 0 to 4, and the opposite angle of -0.3491
        // rad.
        head.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(0, 12).m_171488_(0.0F, -1.5F, -4.5F, 4.0F, 3.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.5F, -8.5F, 0.0F, 0.0F, 0.0F, -0.3491F));

        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }

    /**
     * This is a static model, so no need to set rotation angles.
     * */
    @Override
    public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // Draws the whole root tree, so the head and both side pieces take the caller's light,
        // overlay and colour.
        this.root.m_104306_(pose, vertices, light, overlay, red, green, blue, alpha);
    }
}
