/*
 * Builds and poses one model of a horse with a rider statue carrying a lance and shield, all parts
 * hanging under a single root. createBodyLayer defines the part tree and its boxes on a 256 by 256
 * texture, and the constructor walks the same tree by name to keep a handle on each part. On each
 * setup call, the entity's state, action age, speed and shield use pick one base clip. That clip
 * is sampled after resetting every part, then throw, shield and lance-visibility overlays are
 * added, and the horse legs go back to rest when the horse stands still. The render override draws
 * horse_reference with its descendants, while renderLance and the anchor methods replay chains of
 * part transforms onto a PoseStack so other renderers can attach to the lance hand, rider body,
 * head or horse body.
 */
package com.renvivel.goeticlegacy.client.render.model.cavalry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.entity.cavalry.CavalryActions;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Extends the hierarchical model so keyframe clips find parts by name under the root this class
 * returns. The rider and lance are parts of the same tree as the horse, so anything that moves
 * horse_body or horse_saddle carries the whole rider with it.
 */
public final class SageCavalryV2Model extends HierarchicalModel<SageCavalryEntity> {
    /**
     * The part passed to the constructor. It is returned as the root, reset in full by sample, and
     * is the first transform in every anchor chain.
     */
    private final ModelPart modelRoot;
    /**
     * Handles below are fetched once from the baked tree and then changed in place every frame;
     * each name mirrors a part declared in createBodyLayer under the same parent.
     */
    private final ModelPart horse_reference;
    private final ModelPart horse_body;
    private final ModelPart horse_tail;
    private final ModelPart horse_saddle;
    private final ModelPart rider_root;
    private final ModelPart statue;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart helmet;
    private final ModelPart nose;
    private final ModelPart armor;
    private final ModelPart upperBody_r1;
    private final ModelPart right_arm;
    private final ModelPart right_gauntlet;
    private final ModelPart rightArm_r3;
    private final ModelPart rightArm_r2;
    private final ModelPart right_shoulder;
    private final ModelPart rightArm_r1;
    private final ModelPart piker;
    private final ModelPart bone;
    private final ModelPart bone2;
    private final ModelPart bone3;
    private final ModelPart bone4;
    private final ModelPart bone5;
    private final ModelPart bone6;
    private final ModelPart bone7;
    private final ModelPart skirt;
    private final ModelPart left_arm;
    private final ModelPart left_gauntlet;
    private final ModelPart leftArm_r3;
    private final ModelPart leftArm_r2;
    private final ModelPart left_shoulder;
    private final ModelPart leftArm_r1;
    private final ModelPart left_shoulder2;
    private final ModelPart leftArm_r4;
    private final ModelPart shield;
    private final ModelPart left_leg;
    private final ModelPart left_knee;
    private final ModelPart left_skirt_plate;
    private final ModelPart right_leg;
    private final ModelPart right_knee;
    private final ModelPart right_skirt_plate;
    private final ModelPart horse_head_parts;
    private final ModelPart horse_mane;
    private final ModelPart horse_head;
    private final ModelPart horse_left_ear;
    private final ModelPart horse_right_ear;
    private final ModelPart horse_upper_mouth;
    private final ModelPart horse_left_saddle_mouth;
    private final ModelPart horse_right_saddle_mouth;
    private final ModelPart horse_left_saddle_line;
    private final ModelPart horse_right_saddle_line;
    private final ModelPart horse_head_saddle;
    private final ModelPart horse_mouth_saddle_wrap;
    private final ModelPart horse_left_hind_leg;
    private final ModelPart horse_right_hind_leg;
    private final ModelPart horse_left_front_leg;
    private final ModelPart horse_right_front_leg;

    /**
     * Walks the baked tree parent by parent, so each lookup depends on the one before it:
     * horse_body must be fetched before horse_tail, horse_saddle before rider_root, and so on.
     * Every string must equal the name used in createBodyLayer under the same parent, or that
     * child lookup fails when the model is built. The three shield_*_r1 children get no field;
     * they are reached only through shield.
     */
    public SageCavalryV2Model(ModelPart root) {
        modelRoot = root;
        horse_reference = root.m_171324_("horse_reference");
        horse_body = horse_reference.m_171324_("horse_body");
        horse_tail = horse_body.m_171324_("horse_tail");
        horse_saddle = horse_body.m_171324_("horse_saddle");
        rider_root = horse_saddle.m_171324_("rider_root");
        statue = rider_root.m_171324_("statue");
        body = statue.m_171324_("body");
        head = body.m_171324_("head");
        helmet = head.m_171324_("helmet");
        nose = head.m_171324_("nose");
        armor = body.m_171324_("armor");
        upperBody_r1 = armor.m_171324_("upperBody_r1");
        right_arm = body.m_171324_("right_arm");
        right_gauntlet = right_arm.m_171324_("right_gauntlet");
        rightArm_r3 = right_gauntlet.m_171324_("rightArm_r3");
        rightArm_r2 = right_gauntlet.m_171324_("rightArm_r2");
        right_shoulder = right_arm.m_171324_("right_shoulder");
        rightArm_r1 = right_shoulder.m_171324_("rightArm_r1");
        piker = right_arm.m_171324_("piker");
        bone = piker.m_171324_("bone");
        bone2 = piker.m_171324_("bone2");
        bone3 = piker.m_171324_("bone3");
        bone4 = piker.m_171324_("bone4");
        bone5 = piker.m_171324_("bone5");
        bone6 = piker.m_171324_("bone6");
        bone7 = piker.m_171324_("bone7");
        skirt = body.m_171324_("skirt");
        left_arm = body.m_171324_("left_arm");
        left_gauntlet = left_arm.m_171324_("left_gauntlet");
        leftArm_r3 = left_gauntlet.m_171324_("leftArm_r3");
        leftArm_r2 = left_gauntlet.m_171324_("leftArm_r2");
        left_shoulder = left_arm.m_171324_("left_shoulder");
        leftArm_r1 = left_shoulder.m_171324_("leftArm_r1");
        left_shoulder2 = left_arm.m_171324_("left_shoulder2");
        leftArm_r4 = left_shoulder2.m_171324_("leftArm_r4");
        shield = left_arm.m_171324_("shield");
        left_leg = statue.m_171324_("left_leg");
        left_knee = left_leg.m_171324_("left_knee");
        left_skirt_plate = left_leg.m_171324_("left_skirt_plate");
        right_leg = statue.m_171324_("right_leg");
        right_knee = right_leg.m_171324_("right_knee");
        right_skirt_plate = right_leg.m_171324_("right_skirt_plate");
        horse_head_parts = horse_body.m_171324_("horse_head_parts");
        horse_mane = horse_head_parts.m_171324_("horse_mane");
        horse_head = horse_head_parts.m_171324_("horse_head");
        horse_left_ear = horse_head.m_171324_("horse_left_ear");
        horse_right_ear = horse_head.m_171324_("horse_right_ear");
        horse_upper_mouth = horse_head.m_171324_("horse_upper_mouth");
        horse_left_saddle_mouth = horse_head.m_171324_("horse_left_saddle_mouth");
        horse_right_saddle_mouth = horse_head.m_171324_("horse_right_saddle_mouth");
        horse_left_saddle_line = horse_head.m_171324_("horse_left_saddle_line");
        horse_right_saddle_line = horse_head.m_171324_("horse_right_saddle_line");
        horse_head_saddle = horse_head.m_171324_("horse_head_saddle");
        horse_mouth_saddle_wrap = horse_head.m_171324_("horse_mouth_saddle_wrap");
        horse_left_hind_leg = horse_reference.m_171324_("horse_left_hind_leg");
        horse_right_hind_leg = horse_reference.m_171324_("horse_right_hind_leg");
        horse_left_front_leg = horse_reference.m_171324_("horse_left_front_leg");
        horse_right_front_leg = horse_reference.m_171324_("horse_right_front_leg");
    }

    /**
     * Declares the full mesh: one empty horse_reference group holds the horse body and the four
     * horse legs, and the rider chain hangs off the saddle. Coordinates are in model pixels, and
     * each pose gives a part's pivot relative to its parent. A CubeDeformation grows or shrinks a
     * box without moving its texture mapping.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Pivot is 24 pixels down the y axis, and the horse offsets below are measured from here;
        // the body pivot at y -13 therefore ends up at y 24 - 13 = 11 in root space.
        PartDefinition horse_reference = partdefinition.m_171599_("horse_reference", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // Two boxes start from the same corner: the 0.2-inflated one at texture row 222 is one
        // pixel taller and wraps the 0.05 one as an outer shell. The two zero-width planes at x
        // -5.3555 and 5.3555 are flat panels, one on each flank, sharing texture offset 82, 234.
        PartDefinition horse_body = horse_reference.m_171599_("horse_body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 160).m_171488_(-5.0F, -8.0F, -11.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(0.05F))
                        .m_171514_(0, 222).m_171488_(-5.0F, -8.0F, -11.0F, 10.0F, 11.0F, 22.0F, new CubeDeformation(0.2F))
                        .m_171514_(82, 234).m_171488_(-5.3555F, -7.0F, -2.5F, 0.0F, 13.0F, 8.0F, new CubeDeformation(0.0F))
                        .m_171514_(82, 234).m_171480_().m_171488_(5.3555F, -7.0F, -2.5F, 0.0F, 13.0F, 8.0F, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171419_(0.0F, -13.0F, -1.0F));

        // The tail pivots at the rear top of the body and is tilted 0.5236 radians about x, so it
        // hangs back at an angle rather than straight down.
        PartDefinition horse_tail = horse_body.m_171599_("horse_tail", CubeListBuilder.m_171558_()
                        .m_171514_(42, 164).m_171488_(-1.5F, 0.0F, 0.0F, 3.0F, 14.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, -5.0F, 8.0F, 0.5236F, 0.0F, 0.0F));

        // The saddle is a child of horse_body, so anything that moves the body also moves the
        // saddle and the rider built on it.
        PartDefinition horse_saddle = horse_body.m_171599_("horse_saddle", CubeListBuilder.m_171558_()
                        .m_171514_(26, 128).m_171488_(-5.0F, -8.0F, -9.0F, 10.0F, 9.0F, 9.0F, new CubeDeformation(0.5F)),
                PartPose.m_171419_(0.0F, 0.0F, 6.0F));

        // rider_root and statue are empty groups: -8.5 then +10.5 on y nets 2 pixels, plus -6.5 on
        // z, so statue sits at (0, 2, -6.5) from the saddle pivot. Clips can move either group to
        // shift the whole rider.
        PartDefinition rider_root = horse_saddle.m_171599_("rider_root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -8.5F, -6.5F));

        PartDefinition statue = rider_root.m_171599_("statue", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 10.5F, 0.0F));

        // The torso box is shrunk by 0.1 on every side. Head, armor, arms and skirt are its
        // children, while the legs hang from statue, so bending the torso leaves the legs where
        // they are.
        PartDefinition body = statue.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(38, 14).m_171488_(-4.0F, -13.0F, -4.0F, 8.0F, 13.0F, 6.0F, new CubeDeformation(-0.1F)),
                PartPose.m_171419_(0.0F, -12.0F, 2.0F));

        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(96, 38).m_171488_(-4.0F, -11.0F, -4.5F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, -12.0F, -0.5F));

        // The helmet pivot is 24 pixels below the head pivot, while its boxes start at -36 to -43.
        // The boxes therefore land 12 to 19 pixels above the head pivot, and any helmet keyframe
        // rotates about a point far below the visible helmet.
        PartDefinition helmet = head.m_171599_("helmet", CubeListBuilder.m_171558_()
                        .m_171514_(88, 16).m_171488_(-5.0F, -36.0F, -3.75F, 10.0F, 12.0F, 10.0F, new CubeDeformation(-0.5F))
                        .m_171514_(102, -13).m_171488_(0.0F, -43.0F, 0.75F, 0.0F, 12.0F, 13.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 86).m_171488_(-1.5F, -38.0F, -0.25F, 3.0F, 4.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 24.0F, -1.5F));

        PartDefinition nose = head.m_171599_("nose", CubeListBuilder.m_171558_()
                        .m_171514_(20, 54).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 0.0F, -5.0F));

        PartDefinition armor = body.m_171599_("armor", CubeListBuilder.m_171558_()
                        .m_171514_(0, 35).m_171488_(-9.0F, -13.0F, -1.0F, 10.0F, 13.0F, 6.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(4.0F, 1.0F, -3.0F));

        PartDefinition upperBody_r1 = armor.m_171599_("upperBody_r1", CubeListBuilder.m_171558_()
                        .m_171514_(0, 79).m_171488_(3.0F, 1.2F, -0.5F, 5.0F, 4.0F, 3.0F, new CubeDeformation(-0.05F))
                        .m_171514_(0, 79).m_171480_().m_171488_(-2.5F, 1.2F, -0.5F, 5.0F, 4.0F, 3.0F, new CubeDeformation(-0.05F)).m_171555_(false),
                PartPose.m_171423_(-6.75F, -14.0F, -0.5F, -0.4363F, 0.0F, 0.0F));

        // right_arm carries no boxes of its own. It is the pivot for gauntlet, shoulder and lance,
        // so its starting rotation on all three axes also sets the lance's resting angle.
        PartDefinition right_arm = body.m_171599_("right_arm", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.0F, -10.0F, -1.0F, -1.1856F, 0.8936F, 0.2289F));

        PartDefinition right_gauntlet = right_arm.m_171599_("right_gauntlet", CubeListBuilder.m_171558_()
                        .m_171514_(32, 51).m_171488_(-4.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)),
                PartPose.m_171419_(1.0F, -2.0F, 0.0F));

        PartDefinition rightArm_r3 = right_gauntlet.m_171599_("rightArm_r3", CubeListBuilder.m_171558_()
                        .m_171514_(0, 64).m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-3.5F, 11.5F, 0.0F, 0.0F, -1.5708F, 0.0F));

        PartDefinition rightArm_r2 = right_gauntlet.m_171599_("rightArm_r2", CubeListBuilder.m_171558_()
                        .m_171514_(64, 33).m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 73).m_171488_(-3.0F, 2.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition right_shoulder = right_arm.m_171599_("right_shoulder", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.3491F));

        PartDefinition rightArm_r1 = right_shoulder.m_171599_("rightArm_r1", CubeListBuilder.m_171558_()
                        .m_171514_(108, 116).m_171488_(0.5F, -3.5F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.1F)),
                PartPose.m_171423_(0.0F, 3.0F, 0.0F, -3.1416F, 0.0F, 3.1416F));

        // The lance is a 32 by 32 by 1 flat panel plus single-pixel boxes, all at depth -0.4204.
        // Its pivot offset is the value applyProjectileMeshAnchor later cancels, and its bone
        // children are drawn only while piker itself is visible.
        PartDefinition piker = right_arm.m_171599_("piker", CubeListBuilder.m_171558_()
                        .m_171514_(1, 93).m_171488_(-19.4747F, -18.5708F, -0.4204F, 32.0F, 32.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-10.4747F, -12.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-12.4747F, -10.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-11.4747F, -9.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-13.4747F, -9.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-8.4747F, -8.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-14.4747F, -8.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-7.4747F, -7.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-9.4747F, -7.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-6.4747F, -6.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-8.4747F, -6.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-5.4747F, -5.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-7.4747F, -5.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-4.4747F, -4.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-6.4747F, -4.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-3.4747F, -3.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-5.4747F, -3.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-2.4747F, -2.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-4.4747F, -2.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-3.4747F, -1.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-2.4747F, -0.5708F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(1.5253F, 1.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(-0.4747F, 1.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(0.5253F, 2.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(3.5253F, 3.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(1.5253F, 3.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(4.5253F, 4.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(2.5253F, 4.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(3.5253F, 5.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(6.5253F, 6.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(7.5253F, 7.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(5.5253F, 7.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(8.5253F, 8.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(6.5253F, 8.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(9.5253F, 9.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(7.5253F, 9.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(16, 126).m_171488_(8.5253F, 10.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.4204F, 7.6745F, -0.0389F, 1.5708F, -0.7854F, -1.5708F));

        // All seven bone groups share the pivot (12.5253, -2.5708, -0.4204) in piker space and
        // differ only in the texture column their unit boxes use. They move with piker unless a
        // clip targets them by name.
        PartDefinition bone = piker.m_171599_("bone", CubeListBuilder.m_171558_()
                        .m_171514_(0, 126).m_171488_(-31.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 126).m_171488_(-30.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 126).m_171488_(-29.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 126).m_171488_(-28.0F, -14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 126).m_171488_(-27.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 126).m_171488_(-26.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 126).m_171488_(-22.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 126).m_171488_(-21.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 126).m_171488_(-22.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

        PartDefinition bone2 = piker.m_171599_("bone2", CubeListBuilder.m_171558_()
                        .m_171514_(4, 126).m_171488_(-32.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(4, 126).m_171488_(-25.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(4, 126).m_171488_(-24.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(4, 126).m_171488_(-21.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(4, 126).m_171488_(-23.0F, -6.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(4, 126).m_171488_(-13.0F, 2.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(4, 126).m_171488_(-7.0F, 8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

        PartDefinition bone3 = piker.m_171599_("bone3", CubeListBuilder.m_171558_()
                        .m_171514_(8, 126).m_171488_(-32.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-31.0F, -14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-31.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-30.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-29.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-29.0F, -10.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-28.0F, -6.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-24.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-24.0F, -10.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-21.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-14.0F, 3.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(8, 126).m_171488_(-8.0F, 9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

        PartDefinition bone4 = piker.m_171599_("bone4", CubeListBuilder.m_171558_()
                        .m_171514_(20, 126).m_171488_(-28.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(20, 126).m_171488_(-28.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(20, 126).m_171488_(-27.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(20, 126).m_171488_(-26.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(20, 126).m_171488_(-28.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(20, 126).m_171488_(-27.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(20, 126).m_171488_(-24.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(20, 126).m_171488_(-23.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(20, 126).m_171488_(-21.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

        PartDefinition bone5 = piker.m_171599_("bone5", CubeListBuilder.m_171558_()
                        .m_171514_(12, 126).m_171488_(-22.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(12, 126).m_171488_(-24.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(12, 126).m_171488_(-23.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(12, 126).m_171488_(-14.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(12, 126).m_171488_(-12.0F, 3.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(12, 126).m_171488_(-10.0F, 5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

        PartDefinition bone6 = piker.m_171599_("bone6", CubeListBuilder.m_171558_()
                        .m_171514_(28, 126).m_171488_(-2.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(28, 126).m_171488_(-1.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(28, 126).m_171488_(-1.0F, 14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

        PartDefinition bone7 = piker.m_171599_("bone7", CubeListBuilder.m_171558_()
                        .m_171514_(24, 126).m_171488_(-2.0F, 13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(24, 126).m_171488_(-1.0F, 13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(24, 126).m_171488_(-3.0F, 14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .m_171514_(24, 126).m_171488_(-3.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

        PartDefinition skirt = body.m_171599_("skirt", CubeListBuilder.m_171558_()
                        .m_171514_(32, 35).m_171488_(-5.0F, 0.0F, -2.5F, 10.0F, 3.0F, 6.0F, new CubeDeformation(0.0F))
                        .m_171514_(32, 35).m_171488_(-4.0F, 3.0F, -2.5F, 8.0F, 1.5F, 6.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, -3.0F, -1.7F));

        PartDefinition left_arm = body.m_171599_("left_arm", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.0F, -10.0F, -1.0F, -0.9997F, 0.1103F, -0.1475F));

        PartDefinition left_gauntlet = left_arm.m_171599_("left_gauntlet", CubeListBuilder.m_171558_()
                        .m_171514_(32, 51).m_171480_().m_171488_(0.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)).m_171555_(false),
                PartPose.m_171419_(-1.0F, -2.0F, 0.0F));

        PartDefinition leftArm_r3 = left_gauntlet.m_171599_("leftArm_r3", CubeListBuilder.m_171558_()
                        .m_171514_(0, 64).m_171480_().m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(3.5F, 11.5F, 0.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition leftArm_r2 = left_gauntlet.m_171599_("leftArm_r2", CubeListBuilder.m_171558_()
                        .m_171514_(64, 33).m_171480_().m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false)
                        .m_171514_(0, 73).m_171480_().m_171488_(-3.0F, 2.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

        PartDefinition left_shoulder = left_arm.m_171599_("left_shoulder", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-1.0F, 0.0F, 0.0F));

        PartDefinition leftArm_r1 = left_shoulder.m_171599_("leftArm_r1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));

        PartDefinition left_shoulder2 = left_arm.m_171599_("left_shoulder2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.0F, -3.0F, 0.0F, 0.0F, 0.0F, -0.3491F));

        PartDefinition leftArm_r4 = left_shoulder2.m_171599_("leftArm_r4", CubeListBuilder.m_171558_()
                        .m_171514_(108, 116).m_171480_().m_171488_(-4.5F, -3.5F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.1F)).m_171555_(false),
                PartPose.m_171423_(0.0F, 3.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));

        PartDefinition shield = left_arm.m_171599_("shield", CubeListBuilder.m_171558_()
                        .m_171514_(218, 80).m_171488_(-0.4268F, -10.5F, -4.0F, 1.0F, 21.0F, 8.0F, new CubeDeformation(0.0F))
                        .m_171514_(244, 90).m_171488_(0.3232F, -1.5F, -1.5F, 1.0F, 3.0F, 3.0F, new CubeDeformation(-0.4F)),
                PartPose.m_171423_(4.4268F, 9.5F, 4.0F, 1.034F, 0.145F, 0.413F));

        // This child and the next two have no field; they exist only in the tree, are posed and
        // drawn through shield, and clips can still address them by these names.
        PartDefinition shield_4_r1 = shield.m_171599_("shield_4_r1", CubeListBuilder.m_171558_()
                        .m_171514_(236, 104).m_171488_(0.0F, -10.5F, 0.0F, 1.0F, 21.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.5732F, 0.0F, -4.0F, 0.0F, -2.618F, 0.0F));

        PartDefinition shield_3_r1 = shield.m_171599_("shield_3_r1", CubeListBuilder.m_171558_()
                        .m_171514_(236, 80).m_171488_(-1.0F, -10.5F, 0.0F, 1.0F, 21.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.5732F, 0.0F, 4.0F, 0.0F, -0.5236F, 0.0F));

        PartDefinition shield_1_r1 = shield.m_171599_("shield_1_r1", CubeListBuilder.m_171558_()
                        .m_171514_(244, 80).m_171488_(-0.5F, -2.5F, -2.5F, 1.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.3232F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Legs are children of statue, not body, and mirror each other with x at 5.5 and -5.5 and
        // z rotation at -0.6109 and 0.6109. The knee below each leg adds its own rotation, with
        // the y and z signs flipped between sides.
        PartDefinition left_leg = statue.m_171599_("left_leg", CubeListBuilder.m_171558_()
                        .m_171514_(48, 51).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 4.25F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(5.5F, -12.0F, 1.0F, -0.9599F, 0.0F, -0.6109F));

        PartDefinition left_knee = left_leg.m_171599_("left_knee", CubeListBuilder.m_171558_()
                        .m_171514_(48, 51).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 7.75F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
                        .m_171514_(56, 0).m_171480_().m_171488_(-2.0F, 1.35F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)).m_171555_(false)
                        .m_171514_(0, 69).m_171480_().m_171488_(-2.0F, 0.0F, -2.75F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)).m_171555_(false),
                PartPose.m_171423_(0.0F, 4.25F, 0.0F, 0.8635F, -0.4891F, 0.3819F));

        PartDefinition left_skirt_plate = left_leg.m_171599_("left_skirt_plate", CubeListBuilder.m_171558_()
                        .m_171514_(32, 35).m_171488_(2.1F, 0.0F, -3.2F, 0.6F, 7.0F, 6.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        PartDefinition right_leg = statue.m_171599_("right_leg", CubeListBuilder.m_171558_()
                        .m_171514_(48, 51).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 4.25F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-5.5F, -12.0F, 1.0F, -0.9599F, 0.0F, 0.6109F));

        PartDefinition right_knee = right_leg.m_171599_("right_knee", CubeListBuilder.m_171558_()
                        .m_171514_(48, 51).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 7.75F, 4.0F, new CubeDeformation(0.0F))
                        .m_171514_(56, 0).m_171488_(-2.0F, 1.35F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F))
                        .m_171514_(0, 69).m_171488_(-2.0F, 0.0F, -2.75F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)),
                PartPose.m_171423_(0.0F, 4.25F, 0.0F, 0.8635F, 0.4891F, -0.3819F));

        PartDefinition right_skirt_plate = right_leg.m_171599_("right_skirt_plate", CubeListBuilder.m_171558_()
                        .m_171514_(32, 35).m_171488_(-2.7F, 0.0F, -3.2F, 0.6F, 7.0F, 6.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Head parts hang from the front top of horse_body (z -11), tilted 0.5236 about x; the
        // mane, head and all harness pieces inherit that tilt.
        PartDefinition horse_head_parts = horse_body.m_171599_("horse_head_parts", CubeListBuilder.m_171558_()
                        .m_171514_(0, 163).m_171488_(-2.05F, -6.0F, -2.0F, 4.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 192).m_171488_(-2.05F, -6.0F, 0.0F, 4.0F, 12.0F, 5.0F, new CubeDeformation(0.2F)),
                PartPose.m_171423_(0.0F, -7.0F, -11.0F, 0.5236F, 0.0F, 0.0F));

        PartDefinition horse_mane = horse_head_parts.m_171599_("horse_mane", CubeListBuilder.m_171558_()
                        .m_171514_(56, 164).m_171488_(-1.0F, -11.0F, 5.01F, 2.0F, 16.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        PartDefinition horse_head = horse_head_parts.m_171599_("horse_head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 141).m_171488_(-3.0F, -4.0F, -1.0F, 6.0F, 5.0F, 7.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, -7.0F, -1.0F));

        // Each head accessory is offset by (0, 7, 1), which cancels horse_head's (0, -7, -1).
        // Their boxes therefore use horse_head_parts coordinates while still following any
        // horse_head rotation.
        PartDefinition horse_left_ear = horse_head.m_171599_("horse_left_ear", CubeListBuilder.m_171558_()
                        .m_171514_(19, 144).m_171488_(0.55F, -13.0F, 4.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(-0.001F)),
                PartPose.m_171419_(0.0F, 7.0F, 1.0F));

        PartDefinition horse_right_ear = horse_head.m_171599_("horse_right_ear", CubeListBuilder.m_171558_()
                        .m_171514_(19, 144).m_171488_(-2.55F, -13.0F, 4.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(-0.001F)),
                PartPose.m_171419_(0.0F, 7.0F, 1.0F));

        PartDefinition horse_upper_mouth = horse_head.m_171599_("horse_upper_mouth", CubeListBuilder.m_171558_()
                        .m_171514_(0, 153).m_171488_(-2.0F, -11.0F, -7.0F, 4.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 7.0F, 1.0F));

        PartDefinition horse_left_saddle_mouth = horse_head.m_171599_("horse_left_saddle_mouth", CubeListBuilder.m_171558_()
                        .m_171514_(29, 133).m_171488_(2.0F, -9.0F, -6.0F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 7.0F, 1.0F));

        PartDefinition horse_right_saddle_mouth = horse_head.m_171599_("horse_right_saddle_mouth", CubeListBuilder.m_171558_()
                        .m_171514_(29, 133).m_171488_(-3.0F, -9.0F, -6.0F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 7.0F, 1.0F));

        // The rein planes add -0.5236 about x on top of the head_parts tilt of 0.5236, so with the
        // head at rest they lie level with the horse body.
        PartDefinition horse_left_saddle_line = horse_head.m_171599_("horse_left_saddle_line", CubeListBuilder.m_171558_()
                        .m_171514_(32, 130).m_171488_(3.1F, -6.0F, -8.0F, 0.0F, 3.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, 7.0F, 1.0F, -0.5236F, 0.0F, 0.0F));

        PartDefinition horse_right_saddle_line = horse_head.m_171599_("horse_right_saddle_line", CubeListBuilder.m_171558_()
                        .m_171514_(32, 130).m_171488_(-3.1F, -6.0F, -8.0F, 0.0F, 3.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, 7.0F, 1.0F, -0.5236F, 0.0F, 0.0F));

        PartDefinition horse_head_saddle = horse_head.m_171599_("horse_head_saddle", CubeListBuilder.m_171558_()
                        .m_171514_(1, 129).m_171488_(-3.0F, -11.0F, -1.9F, 6.0F, 5.0F, 6.0F, new CubeDeformation(0.22F)),
                PartPose.m_171419_(0.0F, 7.0F, 1.0F));

        PartDefinition horse_mouth_saddle_wrap = horse_head.m_171599_("horse_mouth_saddle_wrap", CubeListBuilder.m_171558_()
                        .m_171514_(19, 128).m_171488_(-2.0F, -11.0F, -4.0F, 4.0F, 5.0F, 2.0F, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0.0F, 7.0F, 1.0F));

        // The four horse legs belong to horse_reference, not horse_body, so body and saddle
        // keyframes never drag them; suppressStationaryHorseLegs resets exactly these four parts.
        // Each leg stacks a 0.1-inflated second box over the first as an outer layer.
        PartDefinition horse_left_hind_leg = horse_reference.m_171599_("horse_left_hind_leg", CubeListBuilder.m_171558_()
                        .m_171514_(48, 149).m_171480_().m_171488_(-3.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
                        .m_171514_(65, 148).m_171488_(-3.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.1F)),
                PartPose.m_171419_(4.0F, -10.0F, 7.0F));

        PartDefinition horse_right_hind_leg = horse_reference.m_171599_("horse_right_hind_leg", CubeListBuilder.m_171558_()
                        .m_171514_(48, 149).m_171488_(-1.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.0F))
                        .m_171514_(65, 148).m_171488_(-1.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.1F)),
                PartPose.m_171419_(-4.0F, -10.0F, 7.0F));

        PartDefinition horse_left_front_leg = horse_reference.m_171599_("horse_left_front_leg", CubeListBuilder.m_171558_()
                        .m_171514_(48, 149).m_171480_().m_171488_(-3.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
                        .m_171514_(65, 148).m_171488_(-3.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.1F)),
                PartPose.m_171419_(4.0F, -10.0F, -10.0F));

        PartDefinition horse_right_front_leg = horse_reference.m_171599_("horse_right_front_leg", CubeListBuilder.m_171558_()
                        .m_171514_(48, 149).m_171488_(-1.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.0F))
                        .m_171514_(65, 148).m_171488_(-1.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.1F)),
                PartPose.m_171419_(-4.0F, -10.0F, -10.0F));

        // Bakes the mesh against a 256 by 256 texture. For example, shield_1_r1 at u 244 with a 1
        // by 5 by 5 box spans 2 × (5 + 1) = 12 texels, reaching exactly 256, so offsets cannot
        // move further right without a larger sheet.
        return LayerDefinition.m_171565_(meshdefinition, 256, 256);
    }

    @Override
    public void m_6973_(SageCavalryEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The fractional part of ageInTicks is the partial tick: 123.4 gives 123.4 - 123 = 0.4.
        // That fraction is added to the action age and to the block-use tick count, so both
        // advance smoothly between ticks.
        float partialTick = ageInTicks - (float) Math.floor(ageInTicks);
        poseFor(entity.state(), entity.actionAgeTicks() + partialTick, limbSwingAmount, entity.m_6117_(), entity.m_21252_() + partialTick, limbSwing, ageInTicks);
    }

    /**
     * Builds the pose in a fixed order: pick and sample one base clip, which resets every part,
     * then add the ranged throw, the shield raise and lance visibility, then rest the horse legs.
     * The order matters because sample wipes all earlier changes, while the later steps build on
     * the base clip.
     */
    public void poseFor(StatueEntityState state, float actionTick, float horizontalSpeed, boolean raisedShield, float blockTick, float limbPhase, float ageInTicks) {
        AnimationDefinition clip;

        // RANGED_CHARGE still uses the ordinary walk or idle clip below; the throw overlay gated
        // by this flag is what sets that state apart.
        boolean ranged = state == StatueEntityState.RANGED_CHARGE;
        // The same 0.01 threshold is used in suppressStationaryHorseLegs, so any speed that counts
        // as walking here also keeps the horse legs in their clip pose.
        boolean walking = horizontalSpeed > 0.01F;
        // States not listed, such as BLOCKING, fall to default: walk_guard when walking with the
        // shield raised, plain walk when walking without it, idle otherwise.
        clip = switch (state) {
            case CHARGE -> SageCavalryV2Animations.preview_charge;
            case MELEE_ATTACK -> SageCavalryV2Animations.preview_lance_thrust;
            case SHIELD_BASH -> SageCavalryV2Animations.preview_idle_lifthorse;
            case RANGED_CHARGE -> walking ? SageCavalryV2Animations.preview_walk : SageCavalryV2Animations.preview_idle;
            case SHIELD_RELEASE -> SageCavalryV2Animations.preview_lower_shield;
            case DEAD -> SageCavalryV2Animations.die;
            default -> walking ? (raisedShield ? SageCavalryV2Animations.preview_walk_guard : SageCavalryV2Animations.preview_walk) : SageCavalryV2Animations.preview_idle;
        };

        // Looping clips are timed by motion: while walking, limbPhase / 2, so a phase of 6 samples
        // 3 seconds in; while standing, ageInTicks / 20 converts ticks to seconds. Non-looping
        // clips run from the current action: CHARGE takes its time from
        // CavalryActions.chargeSeconds, and any other state uses actionTick / 20, so tick 30
        // samples 1.5 seconds.
        float sampleTime = clip.f_232256_() ? (walking ? limbPhase / 2.0F : ageInTicks / 20.0F) : state == StatueEntityState.CHARGE ? CavalryActions.chargeSeconds(actionTick) : actionTick / 20.0F;
        // Only the two walk clips blend by speed, clamped to 0..1. A speed of 0.4 applies the walk
        // at 0.4 weight and a speed of 2 at full weight; every other clip is applied at weight 1.
        float sampleWeight = (clip == SageCavalryV2Animations.preview_walk || clip == SageCavalryV2Animations.preview_walk_guard) ? Mth.m_14036_(horizontalSpeed, 0.0F, 1.0F) : 1.0F;
        // Non-looping clips hold their final pose once they run past their length.
        float clampedTime = Math.min(clip.f_232256_() ? Float.MAX_VALUE : clip.f_232255_(), sampleTime);
        // With a non-looping clip 2 seconds long and a sampleTime of 3.5, clampedTime is 2.0 and
        // the last frame holds; looping clips pass through unchanged because their cap is
        // Float.MAX_VALUE.
        sample(clip, clampedTime, sampleWeight);
        // These overlays do not reset anything, so their keys add onto whatever the walk or idle
        // clip already set.
        if (ranged) {
            // The throw runs at 1.5 times action speed and stops at the length of throw_in_charge:
            // actionTick 10 gives 10 / 20 × 1.5 = 0.75 seconds, sampled as 750 milliseconds.
            float throwTime = Math.min(SageCavalryV2Animations.throw_in_charge.f_232255_(), actionTick / 20.0F * 1.5F);
            KeyframeAnimations.m_232319_(this, CavalryAnimationAdapters.MOUNTED_THROW, Math.round(throwTime * 1000.0F), 1.0F, this.animationScratch);
            // The legs follow at a third of the throw's rate, actionTick / 40, so tick 10 gives
            // 0.25 seconds against the throw's 0.75, under the same cap.
            float legTime = Math.min(SageCavalryV2Animations.throw_in_charge.f_232255_(), actionTick / 40.0F);
            KeyframeAnimations.m_232319_(this, CavalryAnimationAdapters.MOUNTED_THROW_LEGS_SLOW, Math.round(legTime * 1000.0F), 1.0F, this.animationScratch);
        }
        // Needs both the raised-shield flag and a BLOCKING or MELEE_ATTACK state; raising the
        // shield in any other state leaves the left arm to the base clip alone.
        if (raisedShield && (state == StatueEntityState.BLOCKING || state == StatueEntityState.MELEE_ATTACK)) {
            // Resets the left arm's part tree first, so the shield clip replaces, rather than adds
            // to, whatever the base clip (for example the lance thrust) put on that arm.
            this.left_arm.m_171331_().forEach(ModelPart::m_233569_);
            // The shield raise follows the block-use time and holds at 0.79167 seconds: blockTick
            // 10 samples 500 milliseconds, while blockTick 30 would be 1.5 seconds but is capped,
            // giving 792.
            KeyframeAnimations.m_232319_(this, CavalryAnimationAdapters.MOUNTED_SHIELD, Math.round(Math.min(0.79167F, blockTick / 20.0F) * 1000.0F), 1.0F, this.animationScratch);
        }
        // In RANGED_CHARGE the lance's scale is forced back to 1 on every axis after the overlays.
        // Its visibility, which also hides its bone children, comes from CavalryActions.hasWeapon
        // for the current action tick.
        if (state == StatueEntityState.RANGED_CHARGE) {
            this.piker.f_233553_ = this.piker.f_233554_ = this.piker.f_233555_ = 1.0F;
            this.piker.f_104207_ = CavalryActions.hasWeapon(state, actionTick);
        }
        // Runs last so the leg reset overrides every clip and overlay applied above.
        suppressStationaryHorseLegs(state, horizontalSpeed);
    }

    /**
     * At or below 0.01 speed, puts the four legs back to rest so a non-walking clip, for example
     * CHARGE at zero speed, cannot leave them mid-stride. SHIELD_BASH is exempt and keeps whatever
     * leg motion its clip applied.
     */
    private void suppressStationaryHorseLegs(StatueEntityState state, float horizontalSpeed) {
        if (horizontalSpeed > 0.01F || state == StatueEntityState.SHIELD_BASH) {
            return;
        }
        // Standing still: put the horse legs back into their rest pose.
        this.horse_left_hind_leg.m_233569_();
        this.horse_right_hind_leg.m_233569_();
        this.horse_left_front_leg.m_233569_();
        this.horse_right_front_leg.m_233569_();
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        horse_reference.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public ModelPart m_142109_() {
        return modelRoot;
    }

    /**
     * Samples a clip at full weight. Like the private overload, it resets every part first, so it
     * discards any pose built before it.
     */
    public void sample(AnimationDefinition animation, float seconds) {
        sample(animation, seconds, 1.0F);
    }

    /**
     * Every part goes back to its default pose and is made visible before sampling, so nothing
     * from the previous frame, such as a lance hidden in RANGED_CHARGE, carries over. Seconds are
     * rounded to whole milliseconds, so 1.5004 seconds becomes 1500.
     */
    private void sample(AnimationDefinition animation, float seconds, float weight) {
        this.modelRoot.m_171331_().forEach(part -> {
            part.m_233569_();
            part.f_104207_ = true;
        });
        KeyframeAnimations.m_232319_(this, animation, Math.round(seconds * 1000.0F), weight, this.animationScratch);
    }

    /**
     * Scratch vector handed to every keyframe call on this model as working space for interpolated
     * values.
     */
    private final Vector3f animationScratch = new Vector3f();

    /**
     * Replays the chain from the root to the rider's body and then right_arm, the direct parent of
     * piker. Rendering piker afterwards adds the lance's own pose, which is how renderLance draws
     * a held lance.
     */
    public void applyWeaponHandAnchor(PoseStack poseStack) {
        riderBodyAnchor(poseStack);
        this.right_arm.m_104299_(poseStack);
    }

    /**
     * Draws only the lance subtree, either in the rider's hand when held or around its own pivot
     * when not. The pose pushed here is popped in the finally block, and the lance's visibility
     * and scale are put back there. A failing draw therefore cannot leave a shifted stack, or
     * change how the next full render shows the lance.
     */
    public void renderLance(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float alpha, boolean held) {
        poseStack.m_85836_();
        // Remember the lance's visibility and scale so they can be restored afterwards.
        boolean pikerVisible = this.piker.f_104207_;
        float px = this.piker.f_233553_, py = this.piker.f_233554_, pz = this.piker.f_233555_;
        try {
            if (held) {
                // Held lance: the full chain down to right_arm, with piker's own transform added
                // during its render.
                applyWeaponHandAnchor(poseStack);
            } else {
                applyProjectileMeshAnchor(poseStack);
            }
            // Forced visible and full size for this draw only, whatever poseFor set, for example a
            // lance hidden in RANGED_CHARGE.
            this.piker.f_104207_ = true;
            this.piker.f_233553_ = this.piker.f_233554_ = this.piker.f_233555_ = 1.0F;
            // Draws the lance part together with its child parts.
            this.piker.m_104306_(poseStack, buffer, light, overlay, r, g, b, alpha);
        } finally {
            this.piker.f_104207_ = pikerVisible;
            this.piker.f_233553_ = px;
            this.piker.f_233554_ = py;
            this.piker.f_233555_ = pz;
            poseStack.m_85849_();
        }
    }

    /**
     * Translates by the negative of piker's pivot offset in blocks. Rendering piker then adds that
     * offset back, so the two cancel and the lance rotates and scales around the current stack
     * origin. With the defined pivot (-0.4204, 7.6745, -0.0389), the translation is about (0.0263,
     * -0.4797, 0.0024).
     */
    public void applyProjectileMeshAnchor(PoseStack poseStack) {
        poseStack.m_252880_(-this.piker.f_104200_ / 16.0F, -this.piker.f_104201_ / 16.0F, -this.piker.f_104202_ / 16.0F);
    }

    /**
     * Applies each ancestor transform in the tree's parent-to-child order, from modelRoot through
     * body. Leaving one out or swapping two would place any attached renderer away from the
     * animated torso.
     */
    private void riderBodyAnchor(PoseStack poseStack) {
        this.modelRoot.m_104299_(poseStack);
        this.horse_reference.m_104299_(poseStack);
        this.horse_body.m_104299_(poseStack);
        this.horse_saddle.m_104299_(poseStack);
        this.rider_root.m_104299_(poseStack);
        this.statue.m_104299_(poseStack);
        this.body.m_104299_(poseStack);
    }

    /**
     * After the body transform, moves -12.5 / 16 = -0.78125 on y and 0.1875, which is 3 pixels, on
     * z, in block units.
     */
    public void applyPhaseTwoCapeAnchor(PoseStack poseStack) {
        riderBodyAnchor(poseStack);
        poseStack.m_252880_(0.0F, -12.5F / 16.0F, 0.1875F);
    }

    /**
     * Uses the torso frame with no further offset.
     */
    public void applyPhaseTwoBodyShardsAnchor(PoseStack poseStack) {
        riderBodyAnchor(poseStack);
    }

    /**
     * Adds the head's own transform to the torso chain, then moves -0.125, two pixels, on z.
     */
    public void applyPhaseTwoHeadShardsAnchor(PoseStack poseStack) {
        riderBodyAnchor(poseStack);
        this.head.m_104299_(poseStack);
        poseStack.m_252880_(0.0F, 0.0F, -0.125F);
    }

    /**
     * Stops at horse_body, so this anchor follows the horse and ignores saddle and rider
     * transforms, then shifts -4.5 / 16 = -0.28125 on z.
     */
    public void applyPhaseTwoHorseShardsAnchor(PoseStack poseStack) {
        this.modelRoot.m_104299_(poseStack);
        this.horse_reference.m_104299_(poseStack);
        this.horse_body.m_104299_(poseStack);
        poseStack.m_252880_(0.0F, 0.0F, -4.5F / 16.0F);
    }
}
