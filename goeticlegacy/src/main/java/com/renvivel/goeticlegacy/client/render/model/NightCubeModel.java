package com.renvivel.goeticlegacy.client.render.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

/**
 * The Night Cube: one 10-unit cube standing on the origin (model Y 0 to -10), so the renderers'
 * 5-unit shift centres it. The outline is a second part with the very same box: drawn with a
 * less-or-equal depth test, its texture lies exactly over the body.
 */
public class NightCubeModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart body;
    private final ModelPart outline;

    public NightCubeModel(ModelPart root) {
        this.body = root.m_171324_("body");
        this.outline = root.m_171324_("outline");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-5.0F, -10.0F, -5.0F, 10.0F, 10.0F, 10.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        root.m_171599_("outline", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-5.0F, -10.0F, -5.0F, 10.0F, 10.0F, 10.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // A 10-unit cube unwraps to 40 x 20 texels.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /**
     * Left empty: the cube's motion comes from the renderers' pose, not from the model.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        renderBody(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    public void renderBody(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha) {
        body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    public void renderOutline(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {
        outline.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
