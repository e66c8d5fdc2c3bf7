/*
 * Defines a robe model for living entities: a static mesh of two mirrored side cloaks, a back
 * cloak and a necklace on a 64 by 64 texture, plus per-frame work that is handed entirely to a
 * SageClothModel built over the same baked root part. The prepare, finishFrame, renderLining and
 * draw methods hold no state of their own and only forward to that cloth model. Any ordering
 * needed between preparing, drawing and finishing a frame is therefore set by the cloth model.
 */
package com.renvivel.goeticlegacy.client.render.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.model.sage.cloth.SageClothModel;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public final class SageRobeModel extends EntityModel<LivingEntity> {
    private final ModelPart root;
    /**
     * Built from the same root this model receives; every public instance method except the empty
     * override forwards to it.
     */
    private final SageClothModel cloth;

    public SageRobeModel(ModelPart root) {
        this.root = root;
        this.cloth = new SageClothModel(root, false);
    }

    /**
     * Forwards the entity, the partial tick and the caller's body part unchanged; nothing is kept
     * on this model.
     */
    public void prepare(LivingEntity entity, float partial, ModelPart body) {
        this.cloth.prepare(entity, partial, body);
    }

    public void finishFrame() {
        this.cloth.finishFrame();
    }

    public void renderLining(PoseStack poses, VertexConsumer output) {
        // Full-bright packed light
        this.cloth.renderLining(poses, output, 15728880, 0);
    }

    /**
     * Pure static data: the mesh is rebuilt on each call and does not depend on any instance.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Pivot sits at (-4, 0, 2). Three of the five boxes have one size of 0 (8 by 22 by 0, 4 by
        // 22 by 0, 0 by 22 by 6), so they are flat panels hanging 22 units down.
        PartDefinition right_cloak = partdefinition.m_171599_("right_cloak", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171488_(-6.5F, -0.25F, -5.5F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
            .m_171514_(30, 0).m_171488_(-6.25F, 0.25F, -5.0F, 7.0F, 5.0F, 7.0F, new CubeDeformation(0.0F))
            .m_171514_(0, 36).m_171488_(-5.0F, 1.0F, -4.5F, 8.0F, 22.0F, 0.0F, new CubeDeformation(0.0F))
            .m_171514_(44, 12).m_171488_(-5.0F, 1.0F, 1.5F, 4.0F, 22.0F, 0.0F, new CubeDeformation(0.0F))
            .m_171514_(32, 12).m_171488_(-5.0F, 1.0F, -4.5F, 0.0F, 22.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-4.0F, 0.0F, 2.0F));

        // Child panel placed at (1, 1, 2.5) from the right cloak pivot and turned 0.1745 rad
        // (about 10°) on y and -0.6109 rad (about -35°) on z.
        right_cloak.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(40, 40).m_171488_(-8.5F, -11.0F, 0.0F, 11.0F, 11.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.0F, 1.0F, 2.5F, 0.0F, 0.1745F, -0.6109F));

        // Mirror of the right cloak across x = 0, with the same texture offsets: the right cloak's
        // first box spans -6.5 to 1.5 about pivot x -4, and this one spans -1.5 to 6.5 about pivot
        // x 4.
        PartDefinition left_cloak = partdefinition.m_171599_("left_cloak", CubeListBuilder.m_171558_().m_171514_(32, 12).m_171480_().m_171488_(5.0F, 1.0F, -4.5F, 0.0F, 22.0F, 6.0F, new CubeDeformation(0.0F)).m_171555_(false)
            .m_171514_(0, 26).m_171480_().m_171488_(-1.5F, -0.25F, -5.5F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).m_171555_(false)
            .m_171514_(30, 0).m_171480_().m_171488_(-0.75F, 0.25F, -5.0F, 7.0F, 5.0F, 7.0F, new CubeDeformation(0.0F)).m_171555_(false)
            .m_171514_(0, 36).m_171480_().m_171488_(-3.0F, 1.0F, -4.5F, 8.0F, 22.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false)
            .m_171514_(44, 12).m_171480_().m_171488_(1.0F, 1.0F, 1.5F, 4.0F, 22.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171419_(4.0F, 0.0F, 2.0F));

        // Negates the x offset and the y and z angles of cube_r1, so the two tilted panels match
        // across the centre.
        left_cloak.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(40, 40).m_171480_().m_171488_(-2.5F, -11.0F, 0.0F, 11.0F, 11.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-1.0F, 1.0F, 2.5F, 0.0F, -0.1745F, 0.6109F));

        // Holds no boxes itself; it only gives its child a pivot at (0, 1, 4).
        PartDefinition cloak = partdefinition.m_171599_("cloak", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 1.0F, 4.0F));

        // A 12 by 23 by 3 slab tilted 0.0436 rad (about 2.5°) on x.
        cloak.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-6.0F, -1.0F, -3.0F, 12.0F, 23.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0436F, 0.0F, 0.0F));

        // Five 2 by 2 by 2 beads at fixed offsets from a pivot at (0, 1.9, -0.2); the children
        // below add rotated beads and one pendant.
        PartDefinition necklace = partdefinition.m_171599_("necklace", CubeListBuilder.m_171558_().m_171514_(16, 36).m_171488_(-5.0F, -1.9F, 3.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
            .m_171514_(24, 36).m_171488_(-6.0F, -2.9F, 0.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
            .m_171514_(44, 34).m_171488_(-6.0F, -2.4F, -2.8F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
            .m_171514_(40, 51).m_171488_(2.0F, 0.1F, -4.825F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
            .m_171514_(48, 51).m_171488_(-1.0F, -0.9F, 4.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 1.9F, -0.2F));

        necklace.m_171599_("body_r5", CubeListBuilder.m_171558_().m_171514_(52, 12).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.0F, -0.9F, 4.2F, 0.0F, 1.5708F, 0.0F));

        necklace.m_171599_("body_r3", CubeListBuilder.m_171558_().m_171514_(16, 52).m_171488_(-1.0F, -1.5F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.0F, -0.9F, -1.8F, 0.0F, 3.1416F, 0.0F));

        necklace.m_171599_("body_r4", CubeListBuilder.m_171558_().m_171514_(52, 16).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.0F, -1.9F, 1.2F, 0.0F, 3.1416F, 0.0F));

        // The box is 6 by 6 by 6, but the -1.2 deformation pulls each face in by 1.2, so it draws
        // 6 - 2.4 = 3.6 units across.
        necklace.m_171599_("body_r1", CubeListBuilder.m_171558_().m_171514_(16, 40).m_171488_(-1.5F, -1.0F, -3.0F, 6.0F, 6.0F, 6.0F, new CubeDeformation(-1.2F)), PartPose.m_171423_(0.0F, 2.1F, -4.8F, 0.0F, -1.5708F, 0.0F));

        necklace.m_171599_("body_r2", CubeListBuilder.m_171558_().m_171514_(52, 20).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.0F, 1.1F, -3.825F, 0.0F, -1.5708F, 0.0F));

        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }

    /**
     * Left empty, so the limb, age and head arguments pose nothing here.
     */
    @Override
    public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // Drawing goes through the cloth model with every argument unchanged, not through root
        // directly.
        this.cloth.render(pose, vertices, light, overlay, red, green, blue, alpha);
    }
}
