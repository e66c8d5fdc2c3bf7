/*
 * Builds and draws a four-pane glass box for a lantern. createBodyLayer defines a part named glass
 * holding two panes facing along Z and two facing along X on a 64 by 64 texture. The constructor
 * keeps the glass part from the root it is given, and m_7695_ looks up each pane by name and draws
 * it with its own small translation. m_6973_ is empty, so the panes never move. The pane names in
 * createBodyLayer and the lookups in m_7695_ must match.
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
import net.minecraft.world.entity.Entity;

public class NeroticLanternModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart glass;

    public NeroticLanternModel(ModelPart root) {
        this.glass = root.m_171324_("glass");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The glass
        PartDefinition glass = root.m_171599_("glass", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Front/back panes (facing along Z)
        glass.m_171599_("z_a", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(5.0F, 7.0F, 0.0F, 5.0F, 7.0F, 1.0F, new CubeDeformation(-0.625F, -0.4375F, -0.25F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // z_b sits 4 units further along Z than z_a. Both use texture offset 0,0 and the same
        // negative deformation, which shrinks each cube inward on all three axes.
        glass.m_171599_("z_b", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(5.0F, 7.0F, 4.0F, 5.0F, 7.0F, 1.0F, new CubeDeformation(-0.625F, -0.4375F, -0.25F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Side panes (facing along X)
        glass.m_171599_("x_a", CubeListBuilder.m_171558_().m_171514_(0, 52).m_171488_(5.0F, 7.0F, 0.0F, 1.0F, 7.0F, 5.0F, new CubeDeformation(-0.25F, -0.4375F, -0.625F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // x_b sits 4 units further along X than x_a (9 against 5), mirroring the z pair, and the
        // side panes take texture row 52.
        glass.m_171599_("x_b", CubeListBuilder.m_171558_().m_171514_(0, 52).m_171488_(9.0F, 7.0F, 0.0F, 1.0F, 7.0F, 5.0F, new CubeDeformation(-0.25F, -0.4375F, -0.625F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // The texture is addressed as 64 by 64, so the offsets 0,0 and 0,52 used above fall inside
        // it.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, 
                              int packedLight, 
                              int packedOverlay,
                              float red, float green, float blue, float alpha) {
        // To avoid Z-fighting between overlapping corners, render each quad with a slight offset
        // Farther quads (lower Z) slightly nudged back, closer quads slightly nudged forward
        poseStack.m_85836_();
        // z_a, the pane at Z 0, moves 0.005 toward lower Z. z_b, at Z 4, then moves +0.005, so the
        // pair ends up 0.01 further apart in total.
        poseStack.m_252880_(0.0F, 0.0F, -0.005F);
        glass.m_171324_("z_a").m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        // Closing the bracket before the next pane keeps z_a's offset from adding to z_b's.
        // Without it, z_b would end at a net offset of 0 (-0.005 + 0.005).
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, 0.0F, 0.005F);
        glass.m_171324_("z_b").m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The same scheme applies along X: x_a at X 5 moves -0.005 and x_b at X 9 moves +0.005.
        poseStack.m_252880_(-0.005F, 0.0F, 0.0F);
        glass.m_171324_("x_a").m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252880_(0.005F, 0.0F, 0.0F);
        glass.m_171324_("x_b").m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();
    }
}
