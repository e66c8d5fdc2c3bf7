/*
 * Builds a layered armor mesh on top of the humanoid mesh and renders only the parts that match
 * one equipment slot. createBodyLayer builds the mesh, and the constructor then looks up six named
 * children from the root it is given and keeps them as fields. Two render paths share those parts.
 * m_7695_ chooses parts from the slot field, while renderGlowForSlot chooses them from its
 * argument and sets the f_104207_ flags on the halo, sock and boot parts. Those flags stay set
 * after the glow path, so later m_7695_ calls see whatever the last renderGlowForSlot call left.
 */
package com.renvivel.goeticlegacy.client.render.model;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * The root passed in must contain the armorHat, armorHalo, armorRightLeg, armorLeftLeg,
 * armorRightBoot and armorLeftBoot children that createBodyLayer adds, because the constructor
 * looks each of them up by name.
 */
public class HolyArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Read only by m_7695_ to choose a branch, and it starts as CHEST. HEAD, CHEST, LEGS and FEET
     * each have a branch; any other slot matches none, so nothing is passed to m_104306_. A null
     * value makes the switch throw a NullPointerException.
     */
    public EquipmentSlot slot = EquipmentSlot.CHEST;
    /**
     * Copied into haloPart.f_104204_'s sibling flag f_104207_ only by the HEAD branch of
     * renderGlowForSlot; it starts false.
     */
    public boolean renderHalo = false;
    /**
     * Child of f_102808_ that holds the crown cubes built as armorHat, together with their cube_r1
     * to cube_r11 children.
     */
    public final ModelPart hatPart;
    /**
     * Child of f_102808_ whose f_104204_ is set by m_6973_ and whose f_104207_ is changed by both
     * render paths.
     */
    public final ModelPart haloPart;
    /**
     * leftBoot and rightBoot hold armorLeftBoot and armorRightBoot; renderGlowForSlot sets their
     * f_104207_ to true for FEET and false for LEGS.
     */
    public final ModelPart leftBoot;
    public final ModelPart rightBoot;
    /**
     * leftSocks and rightSocks hold armorLeftLeg and armorRightLeg; renderGlowForSlot sets their
     * f_104207_ opposite to the boots: true for LEGS and false for FEET.
     */
    public final ModelPart leftSocks;
    public final ModelPart rightSocks;

    public HolyArmorModel(ModelPart root) {
        // super(root) runs first so that the f_102808_, f_102813_ and f_102814_ parts used by the
        // lookups below are already assigned.
        super(root);
        // Each name must match a child added under the same parent in createBodyLayer, so renaming
        // a child there also means renaming it here.
        this.hatPart = this.f_102808_.m_171324_("armorHat");
        this.haloPart = this.f_102808_.m_171324_("armorHalo");
        // The right-side sock and boot are both looked up through f_102813_ and the left-side ones
        // through f_102814_, matching where createBodyLayer attached the armorRight and armorLeft
        // children.
        this.rightSocks = this.f_102813_.m_171324_("armorRightLeg");
        this.leftSocks = this.f_102814_.m_171324_("armorLeftLeg");
        this.rightBoot = this.f_102813_.m_171324_("armorRightBoot");
        this.leftBoot = this.f_102814_.m_171324_("armorLeftBoot");
    }

    /**
     * Passes LayerDefinitions.f_171107_ to createBodyLayer; createOuterLayer differs only in
     * passing f_171106_.
     */
    public static LayerDefinition createInnerLayer() {
        return createBodyLayer(LayerDefinitions.f_171107_);
    }

    public static LayerDefinition createOuterLayer() {
        return createBodyLayer(LayerDefinitions.f_171106_);
    }

    /**
     * The deformation argument reaches only the m_170681_ call. Every armor cube below has its own
     * fixed CubeDeformation, so inner and outer layers differ only in what m_170681_ does with the
     * argument.
     */
    public static LayerDefinition createBodyLayer(CubeDeformation deformation) {
        MeshDefinition meshdefinition = HumanoidModel.m_170681_(deformation, 0.0F);
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // The seven base parts are declared again with empty CubeListBuilder.m_171558_() lists, so
        // the cubes come from the armor children attached to them below. Paired parts get mirrored
        // x offsets: -5 and 5 for the arms, -1.9 and 1.9 for the legs.
        PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // hat receives no children here.
        partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition rightArm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        PartDefinition leftArm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        PartDefinition rightLeg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        PartDefinition leftLeg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

        // armorHalo is one flat 16 by 0 by 16 cube centred on x and z and posed at y -18 relative
        // to head.
        head.m_171599_("armorHalo", CubeListBuilder.m_171558_().m_171514_(0, 21).m_171488_(-8.0F, -2.0F, -8.0F, 16.0F, 0.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -18.0F, 0.0F));

        // The crown pose offset of (16, -28, -16.5) largely cancels its cube coordinates. For
        // example, the 10 by 1 by 20 base cube spans x -21 to -11 and z 6.5 to 26.5, which becomes
        // x -5 to 5 and z -10 to 10 after the offset, at y -7.
        PartDefinition crownBridge = head.m_171599_("armorHat", CubeListBuilder.m_171558_().m_171514_(40, 73).m_171488_(-17.0F, 18.0F, 11.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.1F))
                .m_171514_(0, 58).m_171488_(-21.0F, 19.0F, 11.5F, 10.0F, 1.0F, 10.0F, new CubeDeformation(0.2F))
                .m_171514_(60, 0).m_171488_(-20.5F, 18.0F, 12.0F, 9.0F, 3.0F, 9.0F, new CubeDeformation(0.2F))
                .m_171514_(40, 58).m_171488_(-20.5F, 22.0F, 12.0F, 9.0F, 6.0F, 9.0F, new CubeDeformation(0.2F))
                .m_171514_(0, 0).m_171488_(-21.0F, 21.0F, 6.5F, 10.0F, 1.0F, 20.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(16.0F, -28.0F, -16.5F));

        // cube_r1 to cube_r11 hang from crownBridge, so their poses are in its shifted frame.
        // cube_r1 and cube_r2 are tilted by z rotations of opposite sign, -0.2182 and 0.1745.
        crownBridge.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(50, 37).m_171488_(0.0F, -0.5F, -11.0F, 5.0F, 1.0F, 20.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-11.25F, 21.5F, 17.5F, 0.0F, 0.0F, -0.2182F));

        crownBridge.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(0, 37).m_171488_(-5.0F, -0.5F, -11.0F, 5.0F, 1.0F, 20.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-20.75F, 21.5F, 17.5F, 0.0F, 0.0F, 0.1745F));

        // cube_r3 and cube_r4 are planes with depth 0 at the same height, 2 apart in x, with z
        // rotations of equal size and opposite sign.
        crownBridge.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(24, 73).m_171488_(-0.5F, -2.5F, -1.875F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-15.0F, 20.5F, 13.5F, 0.0F, 0.0F, -0.7854F));

        crownBridge.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(24, 69).m_171488_(-4.5F, -2.5F, -1.875F, 5.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-17.0F, 20.5F, 13.5F, 0.0F, 0.0F, 0.7854F));

        crownBridge.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(34, 73).m_171488_(-1.0F, -1.25F, -0.75F, 1.5F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-15.75F, 17.6965F, 24.8232F, 0.7854F, 0.0F, 0.0F));

        crownBridge.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(34, 69).m_171488_(-0.5F, -1.0F, -1.0F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.2F)),
                PartPose.m_171423_(-16.0F, 17.341F, 24.8232F, 0.7854F, 0.0F, 0.0F));

        // cube_r7 to cube_r9 all turn by -0.7854 about x. cube_r7 has width 0, so it is another
        // flat plane.
        crownBridge.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(16, 69).m_171488_(-1.75F, 0.75F, -1.0F, 0.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-14.25F, 12.5F, 24.5F, -0.7854F, 0.0F, 0.0F));

        crownBridge.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(64, 30).m_171488_(-2.25F, -0.25F, -1.0F, 3.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-15.25F, 12.0F, 22.0F, -0.7854F, 0.0F, 0.0F));

        crownBridge.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(0, 69).m_171488_(-3.25F, -5.0F, -0.75F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.1F)),
                PartPose.m_171423_(-14.75F, 14.5F, 16.5F, -0.7854F, 0.0F, 0.0F));

        crownBridge.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(64, 22).m_171488_(-2.5F, -1.5F, -2.5F, 5.0F, 3.0F, 5.0F, new CubeDeformation(0.1F)),
                PartPose.m_171423_(-16.0F, 15.1337F, 16.9223F, -0.3927F, 0.0F, 0.0F));

        crownBridge.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(64, 12).m_171488_(-3.75F, -1.0F, -3.25F, 7.0F, 3.0F, 7.0F, new CubeDeformation(0.1F)),
                PartPose.m_171423_(-15.75F, 17.0F, 16.25F, -0.2182F, 0.0F, 0.0F));

        // armorBody repeats the same 8 by 12 by 6 cube with deformations 0 and 0.25 and different
        // texture offsets, so the second shell sits 0.25 outside the first. The pose y of 4 moves
        // the cube range of -4 to 8 to 0 to 12 in the body frame.
        PartDefinition armorBody = body.m_171599_("armorBody", CubeListBuilder.m_171558_().m_171514_(66, 69).m_171488_(-4.0F, -4.0F, -3.0F, 8.0F, 12.0F, 6.0F, new CubeDeformation(0.0F))
                .m_171514_(66, 87).m_171488_(-4.0F, -4.0F, -3.0F, 8.0F, 12.0F, 6.0F, new CubeDeformation(0.25F))
                .m_171514_(94, 69).m_171488_(-5.0F, -4.0F, -3.5F, 10.0F, 5.0F, 7.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));

        armorBody.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(118, 89).m_171488_(-1.5F, -1.5F, -0.75F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(2.0F, -1.5F, -3.0F, 0.0F, 0.0F, -0.7854F));

        // cube_r13, cube_r16 and cube_r17 use negative deformations (-0.25 and -0.2) on the same 2
        // by 2 by 2 cube that cube_r14, cube_r15 and cube_r18 draw at deformation 0.
        armorBody.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(118, 85).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.25F)),
                PartPose.m_171423_(0.0F, 4.9805F, -3.25F, 0.0F, 0.0F, 0.7854F));

        armorBody.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(118, 85).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(114, 114).m_171488_(-1.5F, -1.5F, -0.75F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, -1.5F, -3.25F, 0.0F, 0.0F, 0.7854F));

        // cube_r15 to cube_r18 stack one cube with texture offset (117, 95) at y 5, 3.5, 2 and
        // 0.5, a step of 1.5.
        armorBody.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(117, 95).m_171488_(-1.0F, -1.0F, -0.75F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, 5.0F, -3.0F, 0.0F, 0.0F, 0.7854F));

        armorBody.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(117, 95).m_171488_(-1.0F, -1.0F, -0.75F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)),
                PartPose.m_171423_(0.0F, 3.5F, -3.0F, 0.0F, 0.0F, 0.7854F));

        armorBody.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(117, 95).m_171488_(-1.0F, -1.0F, -0.75F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)),
                PartPose.m_171423_(0.0F, 2.0F, -3.0F, 0.0F, 0.0F, 0.7854F));

        armorBody.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(117, 95).m_171488_(-1.0F, -1.0F, -0.75F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, 0.5F, -3.0F, 0.0F, 0.0F, 0.7854F));

        armorBody.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(120, 124).m_171488_(-2.5F, -1.5F, -0.75F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-2.0F, -1.5F, -3.0F, 0.0F, 0.0F, 0.7854F));

        // cube_r20 and cube_r21 mirror each other, with x poses -0.5 and 0.5, z rotations -0.2182
        // and 0.2182, and cube x ranges 0 to 5 and -5 to 0.
        armorBody.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(94, 94).m_171488_(0.0F, -1.0F, -3.5F, 5.0F, 6.0F, 7.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.5F, 7.5F, 0.0F, 0.0F, 0.0F, -0.2182F));

        armorBody.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(94, 81).m_171488_(-5.0F, -1.0F, -3.5F, 5.0F, 6.0F, 7.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.5F, 7.5F, 0.0F, 0.0F, 0.0F, 0.2182F));

        armorBody.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(67, 105).m_171488_(-4.0F, -0.5F, -2.0F, 9.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-0.5F, 6.0F, 2.5F, 0.3491F, 0.0F, 0.0F));

        // The right arm armor and its children mirror the left arm ones below. They share texture
        // offsets but negate x in poses and cube origins and negate z rotations; for example,
        // cube_r23 sits at x -6.0938 with 0.3927, while cube_r28 sits at 6.0938 with -0.3927.
        PartDefinition armorRightArm = rightArm.m_171599_("armorRightArm", CubeListBuilder.m_171558_().m_171514_(66, 115).m_171480_().m_171488_(-4.0F, -0.301F, -2.0F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.2F)).m_171555_(false)
                .m_171514_(100, 120).m_171488_(-4.75F, 5.949F, -2.5F, 5.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(1.0F, -1.699F, 0.0F));

        armorRightArm.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(114, 106).m_171488_(0.25F, -1.5F, -2.25F, 2.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-6.0938F, 6.7302F, -0.25F, 0.0F, 0.0F, 0.3927F));

        armorRightArm.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(82, 116).m_171480_().m_171488_(-2.0F, 0.5F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.1F)).m_171555_(false),
                PartPose.m_171423_(-2.0F, 3.699F, 0.0F, 0.0F, 0.0F, 0.3927F));

        armorRightArm.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(92, 107).m_171488_(-6.8217F, -1.0867F, -2.5F, 6.0F, 4.0F, 5.0F, new CubeDeformation(0.2F)),
                PartPose.m_171423_(1.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.3927F));

        // These sock parts each have a 4 by 12 by 4 cube at deformation 0.1 plus thinner bands at
        // -0.1: three bands on the right and two on the left.
        rightLeg.m_171599_("armorRightLeg", CubeListBuilder.m_171558_().m_171514_(0, 94).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.1F))
                .m_171514_(16, 110).m_171488_(-2.5F, 5.5F, -2.5F, 5.0F, 1.0F, 5.0F, new CubeDeformation(-0.1F))
                .m_171514_(16, 116).m_171488_(-2.5F, 4.0F, -2.5F, 5.0F, 1.0F, 5.0F, new CubeDeformation(-0.1F))
                .m_171514_(16, 94).m_171488_(-2.5F, -0.25F, -2.5F, 5.0F, 3.0F, 5.0F, new CubeDeformation(-0.1F)),
                PartPose.m_171419_(-0.1F, 0.0F, 0.0F));

        leftLeg.m_171599_("armorLeftLeg", CubeListBuilder.m_171558_().m_171514_(16, 102).m_171488_(-2.5F, -0.25F, -2.5F, 5.0F, 3.0F, 5.0F, new CubeDeformation(-0.1F))
                .m_171514_(16, 122).m_171488_(-2.5F, 2.75F, -2.5F, 5.0F, 1.0F, 5.0F, new CubeDeformation(-0.1F))
                .m_171514_(0, 110).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.1F)),
                PartPose.m_171419_(0.1F, 0.0F, 0.0F));

        // The boots hang from the same leg parts as the socks, so whether socks or boots show is
        // decided only by the f_104207_ flags. The main cube spans x -4.5 to -0.5 in the boot
        // frame, which becomes -2.35 to 1.65 in the leg frame after the 2.15 pose offset.
        PartDefinition armorRightBoot = rightLeg.m_171599_("armorRightBoot", CubeListBuilder.m_171558_().m_171514_(92, 27).m_171480_().m_171488_(-4.5F, 1.5F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.45F)).m_171555_(false)
                .m_171514_(108, 27).m_171488_(-5.0F, 6.7578F, -2.5F, 5.0F, 1.0F, 5.0F, new CubeDeformation(0.3F)),
                PartPose.m_171419_(2.15F, 4.25F, 0.0F));

        armorRightBoot.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(91, 37).m_171488_(-1.75F, -1.5F, -2.25F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.5F)),
                PartPose.m_171423_(-2.75F, 3.0F, -0.75F, 0.2618F, 0.0F, 0.0F));

        // This mirrors the right boot: the cube spans x 0.5 to 4.5, which becomes -1.65 to 2.35 in
        // the leg frame with the -2.15 offset.
        PartDefinition armorLeftBoot = leftLeg.m_171599_("armorLeftBoot", CubeListBuilder.m_171558_().m_171514_(92, 27).m_171488_(0.5F, 1.5F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.45F))
                .m_171514_(108, 27).m_171480_().m_171488_(0.0F, 6.7578F, -2.5F, 5.0F, 1.0F, 5.0F, new CubeDeformation(0.3F)).m_171555_(false),
                PartPose.m_171419_(-2.15F, 4.25F, 0.0F));

        armorLeftBoot.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(91, 37).m_171480_().m_171488_(-2.25F, -1.5F, -2.25F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.5F)).m_171555_(false),
                PartPose.m_171423_(2.75F, 3.0F, -0.75F, 0.2618F, 0.0F, 0.0F));

        PartDefinition armorLeftArm = leftArm.m_171599_("armorLeftArm", CubeListBuilder.m_171558_().m_171514_(66, 115).m_171488_(0.0F, -0.301F, -2.0F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.2F))
                .m_171514_(100, 120).m_171480_().m_171488_(-0.25F, 5.949F, -2.5F, 5.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171419_(-1.0F, -1.699F, 0.0F));

        armorLeftArm.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(114, 106).m_171480_().m_171488_(-2.25F, -1.5F, -2.25F, 2.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)).m_171555_(false),
                PartPose.m_171423_(6.0938F, 6.7302F, -0.25F, 0.0F, 0.0F, -0.3927F));

        armorLeftArm.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(82, 116).m_171488_(-2.0F, 0.5F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.1F)),
                PartPose.m_171423_(2.0F, 3.699F, 0.0F, 0.0F, 0.0F, -0.3927F));

        armorLeftArm.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(92, 107).m_171480_().m_171488_(0.8217F, -1.0867F, -2.5F, 6.0F, 4.0F, 5.0F, new CubeDeformation(0.2F)).m_171555_(false),
                PartPose.m_171423_(-1.5F, 1.0F, 0.0F, 0.0F, 0.0F, -0.3927F));

        // Every m_171514_ offset above stays below this 128 by 128 size; the largest, (120, 124),
        // is on cube_r19.
        return LayerDefinition.m_171565_(meshdefinition, 128, 128);
    }

    @Override
    public void m_6973_(LivingEntity pEntity, float pLimbSwing, float pLimbSwingAmount, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
        // The super call runs first, so the assignment below is the value of haloPart.f_104204_
        // once this method returns.
        super.m_6973_(pEntity, pLimbSwing, pLimbSwingAmount, pAgeInTicks, pNetHeadYaw, pHeadPitch);
        // The value grows by 0.025 per unit of pAgeInTicks with no wrap: for example, 1.0 at 40
        // and 2.5 at 100.
        this.haloPart.f_104204_ = pAgeInTicks * 0.025F;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Parts are chosen from the slot field rather than an argument. The colour, light and
        // overlay values go unchanged to m_104306_ on each chosen part, and parts outside the
        // branch are not called.
        switch (this.slot) {
            case HEAD -> {
                // The halo is drawn only by the glow pass
                boolean halo = this.haloPart.f_104207_;
                // Clearing the flag only for this call and then restoring the saved value keeps
                // the halo out of this path. It also leaves the value that renderGlowForSlot set
                // in place for its next call.
                this.haloPart.f_104207_ = false;
                this.f_102808_.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
                this.haloPart.f_104207_ = halo;
            }
            case CHEST -> {
                // CHEST uses f_102810_, f_102811_ and f_102812_, which are the three parts listed
                // after f_102808_ in m_5608_.
                this.f_102810_.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
                this.f_102811_.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
                this.f_102812_.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
            }
            // LEGS and FEET share one branch that passes both f_102814_ and f_102813_. Whether
            // socks or boots show here depends on the flags that renderGlowForSlot last left on
            // the four sock and boot parts.
            case LEGS, FEET -> {
                this.f_102814_.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
                this.f_102813_.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
            }
        }
    }

    public void renderGlowForSlot(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, EquipmentSlot slot) {
        // Parts are chosen from the slot argument, not the slot field. m_104301_ receives only
        // pose, consumer, light and overlay, so no colour values are passed. The flags set here
        // stay set after return and also affect the next m_7695_ call.
        switch (slot) {
            case HEAD -> {
                // Unlike the HEAD branch of m_7695_, nothing restores this flag, so the renderHalo
                // value carries over; when renderHalo is false, the halo is off in this path.
                this.haloPart.f_104207_ = this.renderHalo;
                this.f_102808_.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
            }
            case CHEST -> {
                this.f_102810_.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
                this.f_102811_.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
                this.f_102812_.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
            }
            // LEGS turns the socks on and the boots off, and FEET does the reverse. Each branch
            // sets all four flags because they share the leg parts. If it set fewer, a FEET call
            // after LEGS would keep the socks on alongside the boots.
            case LEGS -> {
                this.rightSocks.f_104207_ = true;
                this.leftSocks.f_104207_ = true;
                this.rightBoot.f_104207_ = false;
                this.leftBoot.f_104207_ = false;
                this.f_102814_.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
                this.f_102813_.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
            }
            case FEET -> {
                this.rightSocks.f_104207_ = false;
                this.leftSocks.f_104207_ = false;
                this.rightBoot.f_104207_ = true;
                this.leftBoot.f_104207_ = true;
                this.f_102814_.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
                this.f_102813_.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
            }
        }
    }

    @Override
    protected Iterable<ModelPart> m_5607_() {
        // Returns a fixed one-element list holding f_102808_. m_5608_ returns the other five, so
        // each of these six parts appears in exactly one list.
        return ImmutableList.of(this.f_102808_);
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return ImmutableList.of(this.f_102810_, this.f_102811_, this.f_102812_, this.f_102813_, this.f_102814_);
    }
}
