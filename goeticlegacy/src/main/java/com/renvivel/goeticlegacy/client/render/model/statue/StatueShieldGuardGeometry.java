package com.renvivel.goeticlegacy.client.render.model.statue;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only the static mesh definition of the shield guard statue: the body, head, arms, legs,
 * skirt and cape of the spearman and archer statues (same parts, pivots and texture offsets),
 * with a tower shield on the left arm instead of a weapon.
 */
public final class StatueShieldGuardGeometry {
    /**
     * The class has only static members and is never instantiated.
     */
    private StatueShieldGuardGeometry() {
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partDefinition = meshDefinition.m_171576_();

        // The statue pivot at y 24 is the ground line; every other part hangs below it.
        PartDefinition statue = partDefinition.m_171599_("statue", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        PartDefinition body = statue.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(38, 14).m_171555_(false).m_171488_(-4.0F, -13.0F, -4.0F, 8.0F, 13.0F, 6.0F, new CubeDeformation(-0.1F)), PartPose.m_171419_(0.0F, -12.0F, 2.0F));

        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(96, 38).m_171555_(false).m_171488_(-4.0F, -11.0F, -4.5F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -12.0F, -0.5F));
        // The 24 offset undoes the head and body offsets, so the helmet box sits at head y -12
        // to 0, trimmed by 0.5 to just outside the head box.
        head.m_171599_("helmet", CubeListBuilder.m_171558_().m_171514_(88, 16).m_171555_(false).m_171488_(-5.0F, -36.0F, -4.0F, 10.0F, 12.0F, 10.0F, new CubeDeformation(-0.5F)), PartPose.m_171419_(0.0F, 24.0F, -1.5F));
        head.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(20, 54).m_171555_(false).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, -5.0F));

        body.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(0, 35).m_171555_(false).m_171488_(-9.0F, -13.0F, -1.0F, 10.0F, 13.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(4.0F, 1.0F, -3.0F));

        PartDefinition right_arm = body.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, -10.0F, -1.0F));
        PartDefinition right_gauntlet = right_arm.m_171599_("right_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171555_(false).m_171488_(-4.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171419_(1.0F, -2.0F, 0.0F));
        right_gauntlet.m_171599_("rightArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171555_(false).m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.5F, 11.5F, 0.0F, 0.0F, -1.5708F, 0.0F));
        right_gauntlet.m_171599_("rightArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171555_(false).m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, 1.5708F, 0.0F));
        PartDefinition right_shoulder = right_arm.m_171599_("right_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 0.0F, 0.0F));
        right_shoulder.m_171599_("rightArm_r1", CubeListBuilder.m_171558_().m_171514_(0, 54).m_171555_(false).m_171488_(0.5F, -3.5F, -3.0F, 4.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, 3.1416F));

        body.m_171599_("skirt", CubeListBuilder.m_171558_().m_171514_(32, 35).m_171555_(false).m_171488_(-5.0F, 0.0F, -2.5F, 10.0F, 10.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0F, -1.7F, 0.17453294F, 0.0F, 0.0F));

        // The left side mirrors the right: same texture offsets, negated x offsets and y/z turns.
        PartDefinition left_arm = body.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, -10.0F, -1.0F));
        PartDefinition left_gauntlet = left_arm.m_171599_("left_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171480_().m_171488_(0.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171419_(-1.0F, -2.0F, 0.0F));
        left_gauntlet.m_171599_("leftArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171480_().m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.5F, 11.5F, 0.0F, 0.0F, 1.5708F, 0.0F));
        left_gauntlet.m_171599_("leftArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171480_().m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));
        PartDefinition left_shoulder = left_arm.m_171599_("left_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 0.0F, 0.0F));
        left_shoulder.m_171599_("leftArm_r1", CubeListBuilder.m_171558_().m_171514_(0, 54).m_171480_().m_171488_(-4.5F, -3.5F, -3.0F, 4.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));
        // The shield stands on the outer side of the left forearm, its pivot at the grip so the
        // clips turn it about the hand: 1 wide, 16 tall, 12 deep (front to back).
        left_arm.m_171599_("shield", CubeListBuilder.m_171558_().m_171514_(80, 64).m_171555_(false).m_171488_(0.0F, -8.0F, -6.0F, 1.0F, 16.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(3.5F, 6.0F, 0.0F));

        // The legs hang from statue rather than body, so a body pose does not move them.
        statue.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(56, 0).m_171480_().m_171488_(-2.0F, 5.6F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(2.0F, -12.0F, 1.0F));
        statue.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171555_(false).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(56, 0).m_171555_(false).m_171488_(-2.0F, 5.6F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(-2.0F, -12.0F, 1.0F));
        // Empty anchor for the cloth cape, as in the other statues.
        body.m_171599_("cape", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -12.5F, 3.0F));

        // The texture offsets are laid out for a 128x128 sheet; the shield takes 26 x 28 texels
        // from (80, 64).
        return LayerDefinition.m_171565_(meshDefinition, 128, 128);
    }
}
