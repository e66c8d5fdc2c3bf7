/*
 * Defines the parts of a robe layer and hands all of its drawing to one SageClothModel built over
 * the same part tree. createBodyLayer builds right and left cloak halves that mirror each other, a
 * back cloak and a necklace, each with rotated child parts. The render methods and prepare and
 * finishFrame forward their arguments to the cloth object, so any state shared between calls lives
 * there and not here.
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

/**
 * Apart from the part tree and the cloth object this class holds nothing, so a change to how the
 * robe moves or draws belongs in SageClothModel.
 */
public final class SageRobeModel extends EntityModel<LivingEntity> {
    private final ModelPart root;
    private final SageClothModel cloth;

    public SageRobeModel(ModelPart root) {
        this.root = root;
        // The cloth object is built from the same root this model stores, so both refer to one
        // part tree; the false flag is passed unchanged to its constructor.
        this.cloth = new SageClothModel(root, false);
    }

    public void prepare(LivingEntity entity, float partialTick, ModelPart frameRoot) {
        this.cloth.prepare(entity, partialTick, frameRoot);
    }

    public void finishFrame() {
        this.cloth.finishFrame();
    }

    // The lining is drawn at full brightness.
    public void renderLining(PoseStack poseStack, VertexConsumer liningConsumer) {
        // Only the pose stack and the consumer come from the caller; the light value and an
        // overlay of 0 are fixed here, and no colour arguments are passed.
        this.cloth.renderLining(poseStack, liningConsumer, 0x00F000F0, 0);
    }

    public void renderBodyAndLining(
            PoseStack poseStack,
            VertexConsumer bodyConsumer,
            VertexConsumer liningConsumer,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Unlike renderLining, the caller's light, overlay and colour reach the cloth object here,
        // along with two consumers, in a single call.
        this.cloth.renderWithLining(poseStack, bodyConsumer, liningConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Builds four top-level parts under the mesh root (right_cloak, left_cloak, cloak and
     * necklace), and each of them holds rotated child parts named cube_r1 to cube_r3 or body_r1 to
     * body_r5.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.m_171576_();
        PartDefinition rightCloth = root.m_171599_("right_cloak", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171488_(-6.5F, -0.25F, -5.5F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(30, 0).m_171488_(-6.25F, 0.25F, -5.0F, 7.0F, 5.0F, 7.0F, new CubeDeformation(0.0F)).m_171514_(0, 36).m_171488_(-5.0F, 1.0F, -4.5F, 8.0F, 22.0F, 0.0F, new CubeDeformation(0.0F)).m_171514_(44, 12).m_171488_(-5.0F, 1.0F, 1.5F, 4.0F, 22.0F, 0.0F, new CubeDeformation(0.0F)).m_171514_(32, 12).m_171488_(-5.0F, 1.0F, -4.5F, 0.0F, 22.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-4.0F, 0.0F, 2.0F));
        rightCloth.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(40, 40).m_171488_(-8.5F, -11.0F, 0.0F, 11.0F, 11.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.0F, 1.0F, 2.5F, 0.0F, 0.1745F, -0.6109F));
        // left_cloak uses the same five texture offsets and box sizes as right_cloak, in a
        // different order, with x offsets moved to the other side; its pose uses x 4 instead of
        // -4, and its child's last two pose values are negated (0.1745 and -0.6109 become -0.1745
        // and 0.6109), so the two halves mirror each other.
        PartDefinition leftCloth = root.m_171599_("left_cloak", CubeListBuilder.m_171558_().m_171514_(32, 12).m_171480_().m_171488_(5.0F, 1.0F, -4.5F, 0.0F, 22.0F, 6.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(0, 26).m_171480_().m_171488_(-1.5F, -0.25F, -5.5F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(30, 0).m_171480_().m_171488_(-0.75F, 0.25F, -5.0F, 7.0F, 5.0F, 7.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(0, 36).m_171480_().m_171488_(-3.0F, 1.0F, -4.5F, 8.0F, 22.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(44, 12).m_171480_().m_171488_(1.0F, 1.0F, 1.5F, 4.0F, 22.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171419_(4.0F, 0.0F, 2.0F));
        leftCloth.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(40, 40).m_171480_().m_171488_(-2.5F, -11.0F, 0.0F, 11.0F, 11.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-1.0F, 1.0F, 2.5F, 0.0F, -0.1745F, 0.6109F));
        // cloak has an empty cube list, so all of its geometry comes from the child cube_r3.
        PartDefinition cloak = root.m_171599_("cloak", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 1.0F, 4.0F));
        cloak.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-6.0F, -1.0F, -3.0F, 12.0F, 23.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0436F, 0.0F, 0.0F));
        PartDefinition necklace = root.m_171599_("necklace", CubeListBuilder.m_171558_().m_171514_(16, 36).m_171488_(-5.0F, -1.9F, 3.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(24, 36).m_171488_(-6.0F, -2.9F, 0.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(44, 34).m_171488_(-6.0F, -2.4F, -2.8F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(40, 51).m_171488_(2.0F, 0.1F, -4.825F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(48, 51).m_171488_(-1.0F, -0.9F, 4.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 1.9F, -0.2F));
        necklace.m_171599_("body_r5", CubeListBuilder.m_171558_().m_171514_(52, 12).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.0F, -0.9F, 4.2F, 0.0F, 1.5708F, 0.0F));
        necklace.m_171599_("body_r3", CubeListBuilder.m_171558_().m_171514_(16, 52).m_171488_(-1.0F, -1.5F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.0F, -0.9F, -1.8F, 0.0F, 3.1416F, 0.0F));
        necklace.m_171599_("body_r4", CubeListBuilder.m_171558_().m_171514_(52, 16).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.0F, -1.9F, 1.2F, 0.0F, 3.1416F, 0.0F));
        // body_r1 is the only box in the layer with a nonzero deformation: -1.2 on a 6 by 6 by 6
        // box, where every other cube uses 0.
        necklace.m_171599_("body_r1", CubeListBuilder.m_171558_().m_171514_(16, 40).m_171488_(-1.5F, -1.0F, -3.0F, 6.0F, 6.0F, 6.0F, new CubeDeformation(-1.2F)), PartPose.m_171423_(0.0F, 2.1F, -4.8F, 0.0F, -1.5708F, 0.0F));
        necklace.m_171599_("body_r2", CubeListBuilder.m_171558_().m_171514_(52, 20).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.0F, 1.1F, -3.825F, 0.0F, -1.5708F, 0.0F));
        return LayerDefinition.m_171565_(meshDefinition, 64, 64);
    }

    /**
     * The body is empty, so the limb, age and head arguments have no effect on this model's parts.
     */
    @Override
    public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        // Forwards to the cloth object's single-consumer render, unlike renderBodyAndLining, which
        // passes two consumers.
        this.cloth.render(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
