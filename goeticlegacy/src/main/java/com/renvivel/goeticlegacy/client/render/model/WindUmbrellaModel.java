/*
 * Builds and draws an umbrella whose twelve canopy ribs fold between closed and open.
 * createBodyLayer defines a total root with a rod, a handle and a face holder, and adds twelve rib
 * groups named bone1 to bone12, each with its own Y turn. The constructor collects those twelve
 * into boneGroups in name order. render takes an openness value, sets every rib's angle from it
 * through applyAnimation, then draws the whole tree. The class extends no model base class, so
 * render is its only way to draw.
 */
package com.renvivel.goeticlegacy.client.render.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class WindUmbrellaModel {
    private final ModelPart total;
    /**
     * Holds bone1 to bone12 at indexes 0 to 11. applyAnimation writes each one's angle before
     * every draw.
     */
    private final ModelPart[] boneGroups;

    /**
     * The rib angle when fully closed is -1.1345 radians, about -65 degrees; fully open is 0.
     */
    private static final float BONE_CLOSE_X = -1.1345F;

    public WindUmbrellaModel(ModelPart root) {
        this.total = root.m_171324_("total");
        ModelPart face = this.total.m_171324_("face");
        this.boneGroups = new ModelPart[12];
        // The count of 12 and the name pattern must agree with the loop in createBodyLayer, which
        // numbers the ribs from 1, hence i + 1.
        for (int i = 0; i < 12; i++) {
            this.boneGroups[i] = face.m_171324_("bone" + (i + 1));
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        PartDefinition total = partdefinition.m_171599_("total", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 3.0F, 0.0F));
        // cube_r1 holds three small boxes stacked between Y -19 and -10, turned 90 degrees about
        // Y.
        total.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(50, 6).m_171488_(-1.0F, -19.0F, -1.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(42, 34).m_171488_(-1.5F, -18.0F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171514_(42, 29).m_171488_(-1.5F, -12.0F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 1.5708F, 0.0F));

        PartDefinition rod = total.m_171599_("rod", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        rod.m_171599_("rod_r1", CubeListBuilder.m_171558_().m_171514_(30, 29).m_171488_(-0.5F, -22.0F, -0.5F, 1.0F, 40.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.7854F, 0.0F));
        // handle hangs at Y 18, the rod's lower end, since rod_r1 runs from -22 to 18 (-22 + 40).
        PartDefinition handle = rod.m_171599_("handle", CubeListBuilder.m_171558_().m_171514_(42, 39).m_171488_(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 18.0F, 0.0F));
        handle.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(48, 46).m_171488_(-1.0F, 0.0F, 0.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 5.0F, 0.4641F, 2.0944F, 0.0F, 0.0F));
        handle.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(40, 46).m_171488_(-1.0F, 0.0F, 0.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, -1.0F, 0.9168F, -0.0266F, -0.0346F));

        // face sits at Y -17, so the ribs pivot near the top of the rod.
        PartDefinition face = total.m_171599_("face", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -17.0F, 0.0F));

        // Y rotation of each of the 12 ribs, in 30 degree steps
        float[] yRotations = {
                0.0F,
                0.5236F,
                1.0472F,
                1.5708F,
                2.0944F,
                2.618F,
                3.1416F,
                -0.5236F,
                -1.0472F,
                -1.5708F,
                -2.0944F,
                -2.618F
        };

        // i runs from 0 to 11 while names run from 1 to 12. Entry i of yRotations sets that rib's
        // heading; for example, bone4 gets 1.5708, which is 90 degrees.
        for (int i = 0; i < 12; i++) {
            int idx = i + 1;
            float yRot = yRotations[i];

            // applyAnimation later overwrites one angle of this bone part on every render. The
            // canopy panel, bracket and rods under it then swing together as one rib.
            PartDefinition bone = face.m_171599_("bone" + idx, CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, yRot, 0.0F));
            bone.m_171599_("face_r" + idx, CubeListBuilder.m_171558_().m_171514_(0, 29).m_171488_(-7.5F, 0.0F, 0.5F, 15.0F, 29.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -1.0F, 0.0F, 1.3526F, 0.2618F, 0.0F));

            // bone_N, with an underscore, is a separate child of boneN; the constructor fetches
            // only boneN.
            PartDefinition bracket = bone.m_171599_("bone_" + idx, CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.2094F, 0.0F, 0.0F));
            bracket.m_171599_("short_r" + idx, CubeListBuilder.m_171558_().m_171514_(40, 29).m_171488_(0.0F, 0.0F, -0.5F, 0.0F, 16.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -1.0F, 16.0F, -1.1694F, 0.0F, 0.0F));
            bracket.m_171599_("long_r" + idx, CubeListBuilder.m_171558_().m_171514_(34, 29).m_171488_(-1.0F, 0.0F, -0.5F, 2.0F, 32.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -1.0F, 0.0F, 1.5708F, 0.0F, 0.0F));
        }

        return LayerDefinition.m_171565_(meshdefinition, 128, 128);
    }

    /**
     * The rib angle is set right before drawing, so each call shows the openness passed to it.
     */
    public void render(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha, float openness) {
        applyAnimation(openness);
        total.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    private void applyAnimation(float openness) {
        // openness is held between 0 and 1 by m_14036_, so out-of-range values give the fully
        // closed or fully open pose.
        float p = Mth.m_14036_(openness, 0.0F, 1.0F);
        // The angle is linear between closed and open: p of 0 gives -1.1345, p of 0.5 gives
        // -0.56725, and p of 1 gives 0.
        float xRot = (1.0F - p) * BONE_CLOSE_X;
        for (ModelPart bone : boneGroups) {
            // All twelve ribs get the same angle; their different headings come from the Y turn
            // set in createBodyLayer.
            bone.f_104203_ = xRot;
        }
    }
}
