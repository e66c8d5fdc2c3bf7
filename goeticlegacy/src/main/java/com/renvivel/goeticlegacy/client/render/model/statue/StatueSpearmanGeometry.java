/*
 * Builds a fixed mesh for a statue-like figure holding a large flat weapon and returns it as a
 * LayerDefinition. createBodyLayer is the single entry point. It starts from the root
 * PartDefinition of a new MeshDefinition and hangs a "statue" part on it. From that part it builds
 * body and both legs. Head, armor, arms, skirt and cape are built from body, and the weapon
 * "piker" is built from the right arm. Each part's cube coordinates sit in its parent's frame
 * after the parent's pose, so moving a parent moves everything built from it. No state is kept
 * between calls, and each call builds a fresh definition.
 */
package com.renvivel.goeticlegacy.client.render.model.statue;

import java.util.Set;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;

/**
 * Holds only static members. The private constructor below stops outside code from creating
 * instances, so callers go straight to createBodyLayer.
 */
public final class StatueSpearmanGeometry {
    /**
     * Set.of gives an immutable set, so this one instance is shared by every 1x1x1 detail cube in
     * the weapon. Listing a direction twice would make Set.of throw during class initialization.
     * The set leaves out NORTH and SOUTH, the two z-facing directions. Along z, each detail cube
     * lies in the same one-unit-deep slab as the 32x32x1 plate it decorates.
     */
    private static final Set<Direction> WEAPON_DETAIL_SIDES = Set.of(
            Direction.DOWN,
            Direction.UP,
            Direction.WEST,
            Direction.EAST
    );

    /**
     * Builds the tree top-down, and a child can only be made from a PartDefinition that already
     * exists. Reordering is therefore safe only among siblings, never between a part and the parts
     * built from it. All parts hang below the root of meshdefinition, so the return line picks up
     * the whole tree.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Example of how the frames line up: both legs sit at y -12 in this frame, and each leg
        // cube spans y 0..12. The legs therefore cover statue y -12..0, ending at this part's
        // origin. The body is also posed at y -12, so its bottom meets the tops of the legs.
        PartDefinition statue = partdefinition.m_171599_("statue", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // The body cube spans y -13..0 above its pose, which is statue y -25..-12. Its z range of
        // -4..2 is exactly the z range the armor part ends up with. The -0.1 deformation pulls the
        // body's faces inside the armor's faces.
        PartDefinition body = statue.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(38, 14).m_171555_(false).m_171488_(-4.0F, -13.0F, -4.0F, 8.0F, 13.0F, 6.0F, new CubeDeformation(-0.1F)), PartPose.m_171419_(0.0F, -12.0F, 2.0F));
        // The head pose of y -12 plus the cube's y range of -11..-1 puts the head at body y
        // -23..-13. Its bottom therefore rests on the body's top face at -13.
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(96, 38).m_171555_(false).m_171488_(-4.0F, -11.0F, -4.5F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -12.0F, -0.5F));
        // The +24 pose cancels most of the cube's -36 start. The first helmet cube lands at head y
        // -12..0, x -5..5 and z -5.25..4.75, which encloses the head cube (y -11..-1, x -4..4, z
        // -4.5..3.5) on every side even after the -0.5 shrink. The second cube has an x size of 0,
        // so it is a flat sheet in the y-z plane. It is centred at x 0 and stands above the
        // helmet.
        PartDefinition head_parts = head.m_171599_("helmet", CubeListBuilder.m_171558_().m_171514_(88, 16).m_171555_(false).m_171488_(-5.0F, -36.0F, -3.75F, 10.0F, 12.0F, 10.0F, new CubeDeformation(-0.5F))
                .m_171514_(102, -13).m_171555_(false).m_171488_(0.0F, -43.0F, 0.75F, 0.0F, 12.0F, 13.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 86).m_171555_(false).m_171488_(-1.5F, -38.0F, -0.25F, 3.0F, 4.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 24.0F, -1.5F));
        // With the pose at z -5, the nose cube spans head z -6..-4. It therefore sticks out 1.5
        // units past the head's front face at -4.5.
        PartDefinition nose = head.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(20, 54).m_171555_(false).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, -5.0F));

        // Pose (4, 1, -3) shifts the cube to body x -5..5, y -12..1 and z -4..2. The armor is thus
        // 2 units wider than the body, ends 1 unit lower, and matches the body's depth.
        PartDefinition armor = body.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(0, 35).m_171555_(false).m_171488_(-9.0F, -13.0F, -1.0F, 10.0F, 13.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(4.0F, 1.0F, -3.0F));
        // Both cubes share the offset pair (0, 79) and are the same 5x4x3 size. The second calls
        // m_171480_() where the first calls m_171555_(false), and it sits at x -2.5..2.5 instead
        // of 3..8.
        PartDefinition upperBody_r1 = armor.m_171599_("upperBody_r1", CubeListBuilder.m_171558_().m_171514_(0, 79).m_171555_(false).m_171488_(3.0F, 1.2F, -0.5F, 5.0F, 4.0F, 3.0F, new CubeDeformation(-0.05F))
                .m_171514_(0, 79).m_171480_().m_171488_(-2.5F, 1.2F, -0.5F, 5.0F, 4.0F, 3.0F, new CubeDeformation(-0.05F)), PartPose.m_171423_(-6.75F, -14.0F, -0.5F, -0.43633354F, 0.0F, 0.0F));

        // Holds no cubes itself. Its pose (-5, -10, -1) is the shared pivot for the gauntlet,
        // shoulder and piker, so moving it moves the whole right arm including the weapon.
        // left_arm uses the same pose with x negated.
        PartDefinition right_arm = body.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, -10.0F, -1.0F));
        // The pose x of +1 moves the cube's x range of -4..0 to -3..1 in arm space. left_gauntlet
        // mirrors this, with x 0..4 and pose -1, giving -1..3.
        PartDefinition right_gauntlet = right_arm.m_171599_("right_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171555_(false).m_171488_(-4.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171419_(1.0F, -2.0F, 0.0F));
        // The left counterpart, leftArm_r3, uses the negated x position and the negated middle
        // pose value. It calls m_171480_() on the same offset pair (0, 64).
        PartDefinition rightArm_r3 = right_gauntlet.m_171599_("rightArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171555_(false).m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.5F, 11.5F, 0.0F, 0.0F, -1.5708F, 0.0F));
        PartDefinition rightArm_r2 = right_gauntlet.m_171599_("rightArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171555_(false).m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 73).m_171555_(false).m_171488_(-3.0F, 2.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, 1.5708F, 0.0F));
        // Holds no cubes and only carries a pose for rightArm_r1. Its mirror is left_shoulder2,
        // which has the same y, a negated x and a negated last value.
        PartDefinition right_shoulder = right_arm.m_171599_("right_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.34906584F));
        PartDefinition rightArm_r1 = right_shoulder.m_171599_("rightArm_r1", CubeListBuilder.m_171558_().m_171514_(108, 116).m_171555_(false).m_171488_(0.5F, -3.5F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.0F, 3.0F, 0.0F, -3.1416F, 0.0F, 3.1416F));

        // The plate's corner at x -19.47472 and y -18.57075 with size 32 puts its far edges at
        // 12.52528 and 13.42925. Every detail cube here shares the plate's fractional parts
        // (.47472/.52528 and .57075/.42925) and its z of -0.42045, so all of them sit on
        // whole-unit steps from the plate's edges. For example, 1.52528 is 12.52528 minus 11.
        // Every detail cube here uses the offset pair (16, 126).
        PartDefinition piker = right_arm.m_171599_("piker", CubeListBuilder.m_171558_().m_171514_(1, 93).m_171555_(false).m_171488_(-19.47472F, -18.57075F, -0.42045F, 32.0F, 32.0F, 1.0F, new CubeDeformation(0.0F))
                .m_171514_(16, 126).m_171555_(false).m_271786_(-10.47472F, -12.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-12.47472F, -10.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-11.47472F, -9.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-13.47472F, -9.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-8.47472F, -8.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-14.47472F, -8.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-7.47472F, -7.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-9.47472F, -7.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-6.47472F, -6.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-8.47472F, -6.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-5.47472F, -5.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-7.47472F, -5.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-4.47472F, -4.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-6.47472F, -4.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-3.47472F, -3.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-5.47472F, -3.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-2.47472F, -2.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-4.47472F, -2.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-3.47472F, -1.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-2.47472F, -0.57075F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(1.52528F, 1.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(-0.47472F, 1.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(0.52528F, 2.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(3.52528F, 3.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(1.52528F, 3.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(4.52528F, 4.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(2.52528F, 4.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(3.52528F, 5.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(6.52528F, 6.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(7.52528F, 7.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(5.52528F, 7.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(8.52528F, 8.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(6.52528F, 8.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(9.52528F, 9.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(7.52528F, 9.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(16, 126).m_171555_(false).m_271786_(8.52528F, 10.42925F, -0.42045F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171423_(-0.42045F, 7.67451F, 0.96107F, 1.5707964F, -0.7853982F, -1.5707964F));
        // The pose (12.52528, -2.57075, -0.42045) is the plate's right x edge, its vertical centre
        // (-18.57075 + 16), and its z. Integer cube coordinates therefore land on the plate's
        // grid. Worked example: the first cube at (-31, -16, 0) lands at piker (-18.47472,
        // -18.57075, -0.42045). That is one unit in from the plate's left edge, on its top edge,
        // and in the plate's slab.
        PartDefinition bone = piker.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(0, 126).m_171555_(false).m_271786_(-31.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(0, 126).m_171555_(false).m_271786_(-30.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(0, 126).m_171555_(false).m_271786_(-29.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(0, 126).m_171555_(false).m_271786_(-28.0F, -14.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(0, 126).m_171555_(false).m_271786_(-27.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(0, 126).m_171555_(false).m_271786_(-26.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(0, 126).m_171555_(false).m_271786_(-22.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(0, 126).m_171555_(false).m_271786_(-21.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(0, 126).m_171555_(false).m_271786_(-22.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.52528F, -2.57075F, -0.42045F));
        // bone2 through bone7 repeat bone's pose exactly, so all seven groups share one frame.
        // Changing one of those poses alone would move that group off the plate's grid. The groups
        // differ only in their cube positions and their offset pair: x is 0, 4, 8, 20, 12, 28 or
        // 24, and y is always 126.
        PartDefinition bone2 = piker.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(4, 126).m_171555_(false).m_271786_(-32.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(4, 126).m_171555_(false).m_271786_(-25.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(4, 126).m_171555_(false).m_271786_(-24.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(4, 126).m_171555_(false).m_271786_(-21.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(4, 126).m_171555_(false).m_271786_(-23.0F, -6.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(4, 126).m_171555_(false).m_271786_(-13.0F, 2.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(4, 126).m_171555_(false).m_271786_(-7.0F, 8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.52528F, -2.57075F, -0.42045F));
        PartDefinition bone3 = piker.m_171599_("bone3", CubeListBuilder.m_171558_().m_171514_(8, 126).m_171555_(false).m_271786_(-32.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-31.0F, -14.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-31.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-30.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-29.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-29.0F, -10.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-28.0F, -6.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-24.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-24.0F, -10.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-21.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-14.0F, 3.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(8, 126).m_171555_(false).m_271786_(-8.0F, 9.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.52528F, -2.57075F, -0.42045F));
        PartDefinition bone4 = piker.m_171599_("bone4", CubeListBuilder.m_171558_().m_171514_(20, 126).m_171555_(false).m_271786_(-28.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(20, 126).m_171555_(false).m_271786_(-28.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(20, 126).m_171555_(false).m_271786_(-27.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(20, 126).m_171555_(false).m_271786_(-26.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(20, 126).m_171555_(false).m_271786_(-28.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(20, 126).m_171555_(false).m_271786_(-27.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(20, 126).m_171555_(false).m_271786_(-24.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(20, 126).m_171555_(false).m_271786_(-23.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(20, 126).m_171555_(false).m_271786_(-21.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.52528F, -2.57075F, -0.42045F));
        PartDefinition bone5 = piker.m_171599_("bone5", CubeListBuilder.m_171558_().m_171514_(12, 126).m_171555_(false).m_271786_(-22.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(12, 126).m_171555_(false).m_271786_(-24.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(12, 126).m_171555_(false).m_271786_(-23.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(12, 126).m_171555_(false).m_271786_(-14.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(12, 126).m_171555_(false).m_271786_(-12.0F, 3.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(12, 126).m_171555_(false).m_271786_(-10.0F, 5.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.52528F, -2.57075F, -0.42045F));
        // Traced through the shared pose, bone6's cubes land near piker x 10.5..12.5 and y
        // 11.4..13.4. That is inside the plate's lower-right corner, which ends at 12.52528 and
        // 13.42925.
        PartDefinition bone6 = piker.m_171599_("bone6", CubeListBuilder.m_171558_().m_171514_(28, 126).m_171555_(false).m_271786_(-2.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(28, 126).m_171555_(false).m_271786_(-1.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(28, 126).m_171555_(false).m_271786_(-1.0F, 14.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.52528F, -2.57075F, -0.42045F));
        PartDefinition bone7 = piker.m_171599_("bone7", CubeListBuilder.m_171558_().m_171514_(24, 126).m_171555_(false).m_271786_(-2.0F, 13.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(24, 126).m_171555_(false).m_271786_(-1.0F, 13.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(24, 126).m_171555_(false).m_271786_(-3.0F, 14.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES)
                .m_171514_(24, 126).m_171555_(false).m_271786_(-3.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.52528F, -2.57075F, -0.42045F));

        // The pose y of -3 with the cube's y range of 0..10 makes the skirt span body y -3..7. It
        // hangs 7 units below the body's bottom face at 0, where the legs start.
        PartDefinition skirt = body.m_171599_("skirt", CubeListBuilder.m_171558_().m_171514_(32, 35).m_171555_(false).m_171488_(-5.0F, 0.0F, -2.5F, 10.0F, 10.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0F, -1.7F, 0.17453294F, 0.0F, 0.0F));
        PartDefinition left_arm = body.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, -10.0F, -1.0F));
        // The mirror of right_gauntlet: the same offset pair (32, 51) and size, with m_171480_()
        // in place of m_171555_(false), and with the x range and pose x flipped.
        PartDefinition left_gauntlet = left_arm.m_171599_("left_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171480_().m_171488_(0.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171419_(-1.0F, -2.0F, 0.0F));
        PartDefinition leftArm_r3 = left_gauntlet.m_171599_("leftArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171480_().m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.5F, 11.5F, 0.0F, 0.0F, 1.5708F, 0.0F));
        // Mirrors rightArm_r2: the same two cubes and offset pairs, with the middle pose value
        // negated.
        PartDefinition leftArm_r2 = left_gauntlet.m_171599_("leftArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171480_().m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 73).m_171480_().m_171488_(-3.0F, 2.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));
        PartDefinition left_shoulder = left_arm.m_171599_("left_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 0.0F, 0.0F));
        PartDefinition leftArm_r1 = left_shoulder.m_171599_("leftArm_r1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));
        // Pairs with right_shoulder: the same y of -3, a negated x and a negated last pose value.
        // leftArm_r4 below carries the cube that matches rightArm_r1.
        PartDefinition left_shoulder2 = left_arm.m_171599_("left_shoulder2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.0F, -3.0F, 0.0F, 0.0F, 0.0F, -0.34906584F));
        // Compared with rightArm_r1, the cube's x range flips from 0.5..4.5 to -4.5..-0.5, and the
        // last pose value changes sign.
        PartDefinition leftArm_r4 = left_shoulder2.m_171599_("leftArm_r4", CubeListBuilder.m_171558_().m_171514_(108, 116).m_171480_().m_171488_(-4.5F, -3.5F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.0F, 3.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));
        // The second cube starts at y 5.6 and is only 6 tall, so it covers the lower half of the
        // 12-tall leg. Its 0.5 deformation makes it stand out from the base cube. The third cube's
        // z of -2.75..-1.75 overlaps the leg's front face at z -2.
        PartDefinition left_leg = statue.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
                .m_171514_(56, 0).m_171480_().m_171488_(-2.0F, 5.6F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F))
                .m_171514_(0, 69).m_171480_().m_171488_(-2.0F, 4.25F, -2.75F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)), PartPose.m_171419_(2.0F, -12.0F, 1.0F));
        // Identical to left_leg except for pose x -2 instead of 2, and m_171555_(false) in place
        // of m_171480_(). The two legs together span statue x -4..4, the same width as the body.
        PartDefinition right_leg = statue.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171555_(false).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
                .m_171514_(56, 0).m_171555_(false).m_171488_(-2.0F, 5.6F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F))
                .m_171514_(0, 69).m_171555_(false).m_171488_(-2.0F, 4.25F, -2.75F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)), PartPose.m_171419_(-2.0F, -12.0F, 1.0F));
        PartDefinition cape = body.m_171599_("cape", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -12.5F, 3.0F));

        // Must run after every part is built, because the returned LayerDefinition wraps
        // meshdefinition together with its whole part tree.
        return LayerDefinition.m_171565_(meshdefinition, 128, 128);
    }

    /**
     * Private, so the class is never instantiated from outside. Its only behaviour is the static
     * createBodyLayer.
     */
    private StatueSpearmanGeometry() {
    }
}
