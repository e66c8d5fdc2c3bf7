/*
 * Builds the golem statue's part tree and packs it with a 128 by 128 texture sheet. Every part
 * hangs off an "all" pivot. The torso ("bone3") carries the head, both three-segment arms and an
 * empty "cape" point, while the legs hang directly from "all". StatueModel looks these parts up by
 * their string names to place paws, eye, head and cape, so renaming a part breaks those paths.
 */
package com.renvivel.goeticlegacy.client.render.model.statue;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds a single static factory; the private constructor keeps it from being instantiated.
 */
public final class StatueGolemGeometry {
    private StatueGolemGeometry() {
    }

    /**
     * Each child's pose offset is measured from its parent's pivot, so positions add down the
     * tree: "all" sits at y 24, body at 24 − 12 = 12, bone3 at 12 − 10 = 2 and head at 2 − 9 = −7.
     * Each box is given as a corner offset from its pivot, then a size.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // "all" holds no boxes; it only gives every other part one shared pivot, which the anchor
        // methods in StatueModel apply right after the root.
        PartDefinition all = root.m_171599_("all", CubeListBuilder.m_171558_(),
            PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // The body box runs from x −4 to 4, so it is centred on its pivot in x.
        PartDefinition body = all.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(40, 54).m_171555_(false)
                .m_171488_(-4.0F, -4.5F, -3.5F, 8.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(0.0F, -12.0F, 0.0F));

        // The torso box spans x −6.5 to 6.5 and y −16 to 0, rising 16 units from its pivot, so the
        // arm pivots at x ±6.5 sit on its side faces.
        PartDefinition bone3 = body.m_171599_("bone3", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171555_(false)
                .m_171488_(-6.5F, -16.0F, -4.0F, 13.0F, 16.0F, 8.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(0.0F, -10.0F, -1.5F));

        bone3.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 41).m_171555_(false)
                .m_171488_(-3.5F, -12.0F, -4.0F, 7.0F, 18.0F, 4.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(0.0F, -9.0F, -4.0F));

        // Each arm segment's pivot sits at the bottom edge of its parent's box: the shoulder box
        // spans y −4 to 4, so upper_right pivots at y 4, and the upper box spans y 0 to 11, so
        // bottem_right pivots at y 11.
        PartDefinition rightArm = bone3.m_171599_("right_arm", CubeListBuilder.m_171558_()
                .m_171514_(0, 24).m_171555_(false)
                .m_171488_(-7.0F, -4.0F, -4.5F, 7.0F, 8.0F, 9.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(-6.5F, -13.0F, 0.0F));

        PartDefinition upperRight = rightArm.m_171599_("upper_right", CubeListBuilder.m_171558_()
                .m_171514_(22, 54).m_171555_(false)
                .m_171488_(-2.0F, 0.0F, -2.5F, 4.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(-3.0F, 4.0F, 0.0F));

        // The two extra boxes share one texture region and differ only in z (−3 and 1), giving two
        // parallel 2 by 9 by 2 bars on the outer side of the lower segment.
        PartDefinition bottemRight = upperRight.m_171599_("bottem_right", CubeListBuilder.m_171558_()
                .m_171514_(32, 24).m_171555_(false)
                .m_171488_(-3.5F, 0.0F, -3.5F, 7.0F, 11.0F, 7.0F, new CubeDeformation(0.0F))
                .m_171514_(64, 6).m_171555_(false)
                .m_171488_(-4.5F, 6.0F, -3.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(64, 6).m_171555_(false)
                .m_171488_(-4.5F, 6.0F, 1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(-0.5F, 11.0F, 0.0F));

        // The paw plate is 0.04 thick, spanning z −0.02 to 0.02 so it is centred on its pivot
        // plane. Its box runs y −15 to 0, so with a pivot at y 21 it covers y 6 to 21 in the lower
        // segment's space. cube_paw2 to cube_paw4 repeat the same box inline.
        CubeListBuilder paw = CubeListBuilder.m_171558_()
            .m_171514_(60, 18)
            .m_171488_(-3.5F, -15.0F, -0.02F, 7.0F, 15.0F, 0.04F, new CubeDeformation(0.0F));
        // Paws are numbered 1–2 on the right and 3–4 on the left. applyPawTransform turns its
        // index 0–3 into these names by adding one, so the numbering has to stay in step with that
        // method.
        bottemRight.m_171599_("cube_paw1", paw, PartPose.m_171419_(-5.0F, 21.0F, -2.0F));
        bottemRight.m_171599_("cube_paw2", CubeListBuilder.m_171558_()
                .m_171514_(60, 18)
                .m_171488_(-3.5F, -15.0F, -0.02F, 7.0F, 15.0F, 0.04F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(-5.0F, 21.0F, 2.0F));

        // The left side mirrors the right in x: every pivot and box x flips sign. For example, the
        // shoulder box −7..0 becomes 0..7, pivots −6.5/−3/−0.5/−5 become 6.5/3/0.5/5, and the
        // finger bars −4.5..−2.5 become 2.5..4.5.
        PartDefinition leftArm = bone3.m_171599_("left_arm", CubeListBuilder.m_171558_()
                .m_171514_(0, 24).m_171480_()
                .m_171488_(0.0F, -4.0F, -4.5F, 7.0F, 8.0F, 9.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(6.5F, -13.0F, 0.0F));

        PartDefinition upperLeft = leftArm.m_171599_("upper_left", CubeListBuilder.m_171558_()
                .m_171514_(22, 54).m_171480_()
                .m_171488_(-2.0F, 0.0F, -2.5F, 4.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(3.0F, 4.0F, 0.0F));

        PartDefinition bottemLeft = upperLeft.m_171599_("bottem_left", CubeListBuilder.m_171558_()
                .m_171514_(32, 24).m_171480_()
                .m_171488_(-3.5F, 0.0F, -3.5F, 7.0F, 11.0F, 7.0F, new CubeDeformation(0.0F))
                .m_171514_(66, 6).m_171480_()
                .m_171488_(2.5F, 6.0F, -3.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(66, 6).m_171480_()
                .m_171488_(2.5F, 6.0F, 1.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(0.5F, 11.0F, 0.0F));
        bottemLeft.m_171599_("cube_paw3", CubeListBuilder.m_171558_()
                .m_171514_(60, 18).m_171480_()
                .m_171488_(-3.5F, -15.0F, -0.02F, 7.0F, 15.0F, 0.04F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(5.0F, 21.0F, -2.0F));
        bottemLeft.m_171599_("cube_paw4", CubeListBuilder.m_171558_()
                .m_171514_(60, 18).m_171480_()
                .m_171488_(-3.5F, -15.0F, -0.02F, 7.0F, 15.0F, 0.04F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(5.0F, 21.0F, 2.0F));

        // "bone4" is a square ring of four bars, 2 units thick, spanning 10 by 10 in x and z
        // (sides at x −5..−3 and 3..5, ends at z −5..−3 and 3..5). A 4-unit cube sits at its
        // centre, and the whole ring is offset −7.5 in y from the body.
        body.m_171599_("bone4", CubeListBuilder.m_171558_()
                .m_171514_(22, 42).m_171555_(false)
                .m_171488_(-5.0F, -1.0F, -5.0F, 2.0F, 2.0F, 10.0F, new CubeDeformation(0.0F))
                .m_171514_(46, 42).m_171555_(false)
                .m_171488_(3.0F, -1.0F, -5.0F, 2.0F, 2.0F, 10.0F, new CubeDeformation(0.0F))
                .m_171514_(42, 18).m_171555_(false)
                .m_171488_(-3.0F, -1.0F, -5.0F, 6.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(62, 0).m_171555_(false)
                .m_171488_(-3.0F, -1.0F, 3.0F, 6.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(60, 33).m_171555_(false)
                .m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(0.0F, -7.5F, -1.5F));

        // The legs attach to "all", not "body", so body and torso animation does not carry them.
        // Each box is 13 tall and hangs from a pivot at y −13, so with "all" at 24 the feet end at
        // 24 − 13 + 13 = 24.
        all.m_171599_("right_leg", CubeListBuilder.m_171558_()
                .m_171514_(42, 0).m_171555_(false)
                .m_171488_(-2.5F, 0.0F, -2.5F, 5.0F, 13.0F, 5.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(-3.5F, -13.0F, -1.5F));

        all.m_171599_("left_leg", CubeListBuilder.m_171558_()
                .m_171514_(42, 0).m_171480_()
                .m_171488_(-2.5F, 0.0F, -2.5F, 5.0F, 13.0F, 5.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(3.5F, -13.0F, -1.5F));

        // "cape" has no boxes. It only provides a point at 0, −25, 4 from the torso pivot, which
        // applyClothAnchor walks to.
        bone3.m_171599_("cape", CubeListBuilder.m_171558_(),
            PartPose.m_171419_(0.0F, -25.0F, 4.0F));

        // UV offsets above were chosen against this 128 by 128 sheet, so changing the size moves
        // where every box samples its texture.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }
}
