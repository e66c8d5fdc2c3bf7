/*
 * Builds the nested part tree and box geometry for a statue figure and returns it as a
 * LayerDefinition from one static method. Parts nest as follows: statue holds body and both legs;
 * body holds head, armor, right and left arms, skirt and cape; head holds helmet and nose; the
 * right arm also holds the bow, which has five bone children. Each child's pose is relative to its
 * parent, so absolute positions are sums along that chain. Each call builds a new mesh, and the
 * only field is an immutable direction set, so no mutable state is shared.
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
 * Static holder with no instance state.
 */
public final class StatueArcherGeometry {
    /**
     * Passed with every one-unit bow cube. It names four of the six directions and leaves out
     * NORTH and SOUTH, the two z faces. The bow's cubes sit inside the same one-unit-deep z slab
     * as the bow plate.
     */
    private static final Set<Direction> WEAPON_DETAIL_SIDES = Set.of(
        Direction.DOWN,
        Direction.UP,
        Direction.WEST,
        Direction.EAST
    );

    /**
     * Private so that no instance is ever made.
     */
    private StatueArcherGeometry() {
    }

    /**
     * A fresh MeshDefinition is built on each call, so repeated calls never share parts. The
     * string given with each part is its key in the tree, so renaming one changes how that part is
     * found.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partDefinition = meshDefinition.m_171576_();

        // statue is an empty pivot at y 24. Body sits at y -12 under it, so the body pivot is at
        // absolute y 12. The legs' boxes run 0..12 from that same height, spanning 12..24, and the
        // body box (-13..0) spans -1..12, so they meet at 12.
        PartDefinition statue = partDefinition.m_171599_("statue", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // The -0.1 deformation pulls each face in by 0.1, so the 8x13x6 box renders as
        // 7.8x12.8x5.8.
        PartDefinition body = statue.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(38, 14).m_171555_(false).m_171488_(-4.0F, -13.0F, -4.0F, 8.0F, 13.0F, 6.0F, new CubeDeformation(-0.1F)), PartPose.m_171419_(0.0F, -12.0F, 2.0F));

        // Summing the chain, the head pivot is at absolute (0, 0, 1.5): 24 - 12 - 12 for y and 2 -
        // 0.5 for z. The head box then spans y -11..-1 and z -3..5.
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(96, 38).m_171555_(false).m_171488_(-4.0F, -11.0F, -4.5F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -12.0F, -0.5F));

        // The +24 in the pose cancels the box's -36 origin. The helmet pivot is at absolute y 24,
        // so its box spans -12..0 and, after the -0.5 shrink, x -4.5..4.5 and z -3.5..5.5. That
        // encloses the head's x -4..4, y -11..-1 and z -3..5. The second box has zero height: it
        // is a flat 16x16 sheet at absolute y -6.
        PartDefinition helmet = head.m_171599_("helmet", CubeListBuilder.m_171558_().m_171514_(88, 16).m_171555_(false).m_171488_(-5.0F, -36.0F, -4.0F, 10.0F, 12.0F, 10.0F, new CubeDeformation(-0.5F)).m_171514_(80, 112).m_171555_(false).m_171488_(-8.0F, -30.0F, -7.0F, 16.0F, 0.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 24.0F, -1.5F));
        // A quarter turn about y turns this box's 12-wide x extent along z. Its pivot is at
        // absolute y 24 - 34.5 = -10.5, so its 7-unit height spans -14..-7. That reaches 2 above
        // the helmet box's top at -12.
        helmet.m_171599_("v2_cube_0", CubeListBuilder.m_171558_().m_171514_(0, 69).m_171555_(false).m_171488_(-6.0F, -3.5F, -1.0F, 12.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -34.5F, 1.0F, 0.0F, 1.5707964F, 0.0F));
        // The pivot at z -5 puts the box at z -6..-4 in the head frame. The head's front face is
        // at -4.5, so the nose stands out by 1.5.
        head.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(20, 54).m_171555_(false).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, -5.0F));

        // The pivot offset shifts the box into the body frame at x -5..5, y -12..1 and z -4..2.
        // That is one unit wider than the body on each x side over the same z range.
        body.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(0, 35).m_171555_(false).m_171488_(-9.0F, -13.0F, -1.0F, 10.0F, 13.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(4.0F, 1.0F, -3.0F));

        // An empty pivot grouping the gauntlet, shoulder and bow, so that any pose change on
        // right_arm carries all three. left_arm mirrors it at x +5.
        PartDefinition right_arm = body.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, -10.0F, -1.0F));
        // The -0.01 deformation shrinks the box very slightly; the left gauntlet uses the same
        // value.
        PartDefinition right_gauntlet = right_arm.m_171599_("right_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171555_(false).m_171488_(-4.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171419_(1.0F, -2.0F, 0.0F));

        // Rotated a quarter turn about y so its 6-wide x extent lies along z. The left counterpart
        // uses the opposite angle and x offset.
        right_gauntlet.m_171599_("rightArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171555_(false).m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.5F, 11.5F, 0.0F, 0.0F, -1.5708F, 0.0F));

        right_gauntlet.m_171599_("rightArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171555_(false).m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition right_shoulder = right_arm.m_171599_("right_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 0.0F, 0.0F));
        // Half turns about both x and z negate x and z while leaving y alone. The box at x
        // 0.5..4.5 therefore ends at -4.5..-0.5, which is absolute x -8.5..-4.5 from the pivot at
        // -5 + 1. That places the pad outside the body's -4..4.
        right_shoulder.m_171599_("rightArm_r1", CubeListBuilder.m_171558_().m_171514_(0, 54).m_171555_(false).m_171488_(0.5F, -3.5F, -3.0F, 4.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, 3.1416F));

        // The plate is 18x18x1. Every one-unit cube shares its z start (-0.42647) and depth, so
        // all lie in one slab. The fractional coordinates are cancelled by the pose: the plate
        // corner at -12.32353 plus the pivot's 0.32353 is -12, and z -0.42647 plus 1.42647 is 1.
        // All cubes share the integer pair 16, 126 before their boxes. The rotation is a quarter
        // turn about x and z with an eighth turn about y.
        PartDefinition bow = right_arm.m_171599_("bow", CubeListBuilder.m_171558_().m_171514_(16, 126).m_171555_(false).m_271786_(-4.32353F, -6.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-5.32353F, -6.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-6.32353F, -6.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-7.32353F, -6.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-8.32353F, -6.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-4.32353F, -5.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-7.32353F, -5.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-8.32353F, -5.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-9.32353F, -5.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-10.32353F, -5.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-3.32353F, -4.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-9.32353F, -4.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-10.32353F, -4.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-3.32353F, -3.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(0.67647F, -0.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(-0.32353F, -0.02941F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(2.67647F, 0.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(1.67647F, 0.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(2.67647F, 1.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(2.67647F, 2.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(2.67647F, 3.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(1.67647F, 3.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(2.67647F, 4.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(1.67647F, 4.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(1.67647F, 5.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(0.67647F, 5.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(1.67647F, 6.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(16, 126).m_171555_(false).m_271786_(0.67647F, 6.97059F, -0.42647F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(0, 107).m_171555_(false).m_171488_(-12.32353F, -8.02941F, -0.42647F, 18.0F, 18.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.32353F, 8.02941F, 1.42647F, 1.5707964F, -0.7853982F, 1.5707964F));
        // Each bone pivot at 12.67647, 0.97059, -0.42647 puts its integer cubes back onto the
        // bow's grid. For example, the cube at (-16, -7, 0) lands at (-3.32353, -6.02941,
        // -0.42647) in bow coordinates, the same lattice as the bow's own cubes.
        bow.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(8, 126).m_171555_(false).m_271786_(-16.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(8, 126).m_171555_(false).m_271786_(-15.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(8, 126).m_171555_(false).m_271786_(-12.0F, -2.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(8, 126).m_171555_(false).m_271786_(-10.0F, -1.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(8, 126).m_171555_(false).m_271786_(-9.0F, 6.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(8, 126).m_171555_(false).m_271786_(-23.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.67647F, 0.97059F, -0.42647F));
        bow.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(0, 126).m_171555_(false).m_271786_(-23.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(0, 126).m_171555_(false).m_271786_(-24.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(0, 126).m_171555_(false).m_271786_(-18.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(0, 126).m_171555_(false).m_271786_(-9.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(0, 126).m_171555_(false).m_271786_(-8.0F, 6.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(0, 126).m_171555_(false).m_271786_(-8.0F, 7.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.67647F, 0.97059F, -0.42647F));
        bow.m_171599_("bone3", CubeListBuilder.m_171558_().m_171514_(12, 126).m_171555_(false).m_271786_(-25.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(12, 126).m_171555_(false).m_271786_(-25.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(12, 126).m_171555_(false).m_271786_(-16.0F, -6.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(12, 126).m_171555_(false).m_271786_(-11.0F, -1.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(12, 126).m_171555_(false).m_271786_(-9.0F, 8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(12, 126).m_171555_(false).m_271786_(-10.0F, 8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.67647F, 0.97059F, -0.42647F));
        bow.m_171599_("bone4", CubeListBuilder.m_171558_().m_171514_(4, 126).m_171555_(false).m_271786_(-24.0F, -6.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(4, 126).m_171555_(false).m_271786_(-19.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(4, 126).m_171555_(false).m_271786_(-15.0F, -4.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(4, 126).m_171555_(false).m_271786_(-14.0F, -3.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(4, 126).m_171555_(false).m_271786_(-13.0F, -2.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(4, 126).m_171555_(false).m_271786_(-9.0F, 2.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(4, 126).m_171555_(false).m_271786_(-11.0F, 7.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.67647F, 0.97059F, -0.42647F));
        // Ten cubes step one unit in x and one in y each time, from (-22, -4) to (-13, 5), forming
        // a single diagonal run.
        bow.m_171599_("bone5", CubeListBuilder.m_171558_().m_171514_(20, 126).m_171555_(false).m_271786_(-22.0F, -4.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-21.0F, -3.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-20.0F, -2.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-19.0F, -1.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-18.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-17.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-16.0F, 2.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-15.0F, 3.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-14.0F, 4.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES).m_171514_(20, 126).m_171555_(false).m_271786_(-13.0F, 5.0F, 0.0F, 1.0F, 1.0F, 1.0F, WEAPON_DETAIL_SIDES), PartPose.m_171419_(12.67647F, 0.97059F, -0.42647F));

        // The x rotation of 0.17453294 radians tilts the skirt about ten degrees.
        body.m_171599_("skirt", CubeListBuilder.m_171558_().m_171514_(32, 35).m_171555_(false).m_171488_(-5.0F, 0.0F, -2.5F, 10.0F, 10.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0F, -1.7F, 0.17453294F, 0.0F, 0.0F));

        // Mirror of right_arm. The x offsets and y rotation signs of every child are negated,
        // while the integer pairs, sizes and y/z values are reused.
        PartDefinition left_arm = body.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, -10.0F, -1.0F));
        // The left side calls m_171480_ where the right side passes false to m_171555_. The box
        // runs x 0..4 instead of -4..0.
        PartDefinition left_gauntlet = left_arm.m_171599_("left_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171480_().m_171488_(0.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171419_(-1.0F, -2.0F, 0.0F));
        left_gauntlet.m_171599_("leftArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171480_().m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.5F, 11.5F, 0.0F, 0.0F, 1.5708F, 0.0F));
        left_gauntlet.m_171599_("leftArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171480_().m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));
        PartDefinition left_shoulder = left_arm.m_171599_("left_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 0.0F, 0.0F));
        // The rotation signs mirror the right shoulder, so this box at x -4.5..-0.5 flips to
        // 0.5..4.5, outward on the left side.
        left_shoulder.m_171599_("leftArm_r1", CubeListBuilder.m_171558_().m_171514_(0, 54).m_171480_().m_171488_(-4.5F, -3.5F, -3.0F, 4.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));
        // Each leg has two boxes. The second is inflated by 0.5 and covers y 5.6..11.6, the lower
        // half of the 12-high leg. The left and right legs differ only in the sign of the pivot x
        // (2 and -2) and the mirroring call.
        statue.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(56, 0).m_171480_().m_171488_(-2.0F, 5.6F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(2.0F, -12.0F, 1.0F));
        statue.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171555_(false).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(56, 0).m_171555_(false).m_171488_(-2.0F, 5.6F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(-2.0F, -12.0F, 1.0F));
        // The cape has no boxes, only a pivot. It sits at absolute z 2 + 3 = 5, one unit behind
        // the body box's back face at z 4, and at y -0.5.
        body.m_171599_("cape", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -12.5F, 3.0F));

        // Every integer pair given to m_171514_ above stays below the 128 by 128 passed here; the
        // largest is 126.
        return LayerDefinition.m_171565_(meshDefinition, 128, 128);
    }
}
