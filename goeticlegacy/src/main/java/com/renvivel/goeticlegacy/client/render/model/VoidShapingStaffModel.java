/*
 * Builds a staff model whose head holds three nested orbs that spin separately from the body.
 * createBodyLayer lays out a Staff root offset 16 units on Y, a handle, decorative groups, and a
 * head3 holder with three orb cubes of equal size that differ only in deformation. The constructor
 * fetches each part by the same names. animate sets the orb angles from a tick count, because
 * m_6973_ does nothing. m_7695_ draws the whole Staff tree, while renderBody draws only the body
 * parts and leaves out head3.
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

public class VoidShapingStaffModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart Staff;

    private final ModelPart handle;
    private final ModelPart group2;
    private final ModelPart head3;
    /**
     * These three are public so code outside this class can reach each orb, for example to draw
     * them apart from renderBody. animate writes their angles.
     */
    public final ModelPart orb_inner;
    public final ModelPart orb_outer;
    public final ModelPart orb_mid;
    private final ModelPart group4;
    private final ModelPart group5;
    private final ModelPart group3;
    private final ModelPart group;
    private final ModelPart top;

    public VoidShapingStaffModel(ModelPart root) {
        // Every lookup name here must match a name given in createBodyLayer.
        this.Staff = root.m_171324_("Staff");
        this.handle = Staff.m_171324_("handle");
        this.group2 = Staff.m_171324_("group2");
        // The orbs hang under head3 rather than directly under Staff, so they are looked up
        // through head3.
        this.head3 = this.Staff.m_171324_("head3");
        this.orb_inner = this.head3.m_171324_("orb_inner");
        this.orb_outer = this.head3.m_171324_("orb_outer");
        this.orb_mid = this.head3.m_171324_("orb_mid");
        this.group4 = Staff.m_171324_("group4");
        this.group5 = Staff.m_171324_("group5");
        this.group3 = Staff.m_171324_("group3");
        this.group = Staff.m_171324_("group");
        this.top = Staff.m_171324_("top");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Staff is offset 16 units on Y, and every other part is placed relative to it. The handle
        // box runs from Y -16 to 6 (-16 + 22) inside it.
        PartDefinition Staff = partdefinition.m_171599_("Staff", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 16.0F, 0.0F));

        // handle
        Staff.m_171599_("handle", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171488_(0.0F, -16.0F, 0.0F, 1.0F, 22.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // group2
        PartDefinition group2 = Staff.m_171599_("group2", CubeListBuilder.m_171558_()
                .m_171514_(4, 10).m_171488_(-0.5F, -16.0F, -0.5F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .m_171514_(0, 23).m_171488_(-0.5F, 4.0F, -0.5F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // Each cube_r part of group2 is turned 0.7854 radians (45 degrees) about one axis. The
        // pivots lie between Y -12 and -16.5, near the handle's top end at -16.
        group2.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(18, 16).m_171488_(-2.8F, -2.0F, 0.5F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.5F, -12.3F, -0.5F, 0.0F, 0.0F, -0.7854F));
        group2.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(17, 0).m_171488_(-1.4F, -1.0F, 0.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.5F, -12.0F, -0.5F, 0.0F, 0.0F, -0.7854F));
        group2.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(14, 5).m_171480_().m_171488_(-0.5F, -1.0F, -2.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.5F, -14.5F, -0.5F, -0.7854F, 0.0F, 0.0F));
        group2.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(26, 4).m_171480_().m_171488_(-0.5F, -1.0F, 0.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.5F, -14.5F, 1.5F, 0.7854F, 0.0F, 0.0F));
        group2.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(20, 5).m_171480_().m_171488_(-2.0F, -1.0F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.5F, -14.5F, 0.5F, 0.0F, 0.0F, 0.7854F));
        group2.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(20, 5).m_171488_(0.0F, -1.0F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.5F, -14.5F, 0.5F, 0.0F, 0.0F, -0.7854F));
        // cube_r7 is a flat 5 by 1 by 5 slab turned 45 degrees about Y, pivoted at Y -16.5, just
        // past the handle's end at -16.
        group2.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(12, 10).m_171488_(-3.0F, -0.5F, -2.0F, 5.0F, 1.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5F, -16.5F, -0.2F, 0.0F, 0.7854F, 0.0F));

        // head3 - positions the 3 orbs; no model faces here
        PartDefinition head3 = Staff.m_171599_("head3", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        
        // Innermost orb
        head3.m_171599_("orb_inner", CubeListBuilder.m_171558_()
                .m_171514_(4, 0).m_171488_(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-0.8F)),
                PartPose.m_171419_(0.5F, -20.5F, 0.5F));
        
        // Outer orb
        head3.m_171599_("orb_outer", CubeListBuilder.m_171558_()
                .m_171514_(4, 0).m_171488_(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0.5F, -20.5F, 0.5F));
        
        // Middle orb
        head3.m_171599_("orb_mid", CubeListBuilder.m_171558_()
                .m_171514_(4, 0).m_171488_(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-0.2F)),
                PartPose.m_171419_(0.5F, -20.5F, 0.5F));

        // group4
        Staff.m_171599_("group4", CubeListBuilder.m_171558_()
                .m_171514_(12, 10).m_171488_(1.0F, 0.0F, 1.5071F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(2.0F, -19.0F, -1.0F));

        // group5
        PartDefinition group5 = Staff.m_171599_("group5", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.0F, -19.0F, -1.0F));
        // group5, group3 and group share group4's pivot of 2,-19,-1. Each holds the same 2 by 4
        // zero-depth box as group4, turned about Y by 1.5708, -1.5708 and 3.1416 (90, -90 and 180
        // degrees). Together with group4 they give four copies of that panel at different
        // headings.
        group5.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(12, 10).m_171488_(8.1569F, 23.0F, -0.7071F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.7929F, -23.0F, 7.1284F, 0.0F, 1.5708F, 0.0F));

        // group3
        PartDefinition group3 = Staff.m_171599_("group3", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.0F, -19.0F, -1.0F));
        // cube_r9 is the -90 degree copy; only its pivot and its Y turn differ from cube_r8.
        group3.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(12, 10).m_171488_(8.1569F, 23.0F, -0.7071F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.2061F, -23.0F, -4.1142F, 0.0F, -1.5708F, 0.0F));

        // group
        PartDefinition group = Staff.m_171599_("group", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.0F, -19.0F, -1.0F));
        // cube_r10 is the 180 degree copy of the same panel.
        group.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(12, 10).m_171488_(8.1569F, 23.0F, -0.7071F, 2.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.1213F, -23.0F, 0.801F, 0.0F, 3.1416F, 0.0F));

        // top
        PartDefinition top = Staff.m_171599_("top", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.5F, -19.5F, -0.5F));
        // All four top panels are turned -0.7854 about Y. cube_r11 and cube_r13 are 2 by 5 panels
        // with zero size in X; cube_r12 and cube_r14 are 5 by 2 panels with zero size in Z.
        top.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(4, 14).m_171488_(1.5F, -1.5F, -1.5F, 0.0F, 2.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.1199F, 2.0F, -2.5284F, 0.0F, -0.7854F, 0.0F));
        top.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(4, 19).m_171488_(-3.5F, -1.5F, -1.5F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.1206F, 2.0F, 4.5419F, 0.0F, -0.7854F, 0.0F));
        top.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(4, 14).m_171488_(1.5F, -1.5F, -1.5F, 0.0F, 2.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.4142F, 2.0F, 1.0071F, 0.0F, -0.7854F, 0.0F));
        // cube_r14 places its box far from its pivot, with the box at Y 27.5 and the pivot at -27.
        // These largely cancel, putting its box top at Y 0.5 within top, the same as cube_r12 (2 +
        // -1.5).
        top.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(4, 19).m_171488_(-0.7071F, 27.5F, -14.8995F, 5.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-11.0355F, -27.0F, 8.5071F, 0.0F, -0.7854F, 0.0F));

        // This layer uses a 32 by 32 texture, and offsets such as 26,4 and 0,23 above fall within
        // it.
        return LayerDefinition.m_171565_(meshdefinition, 32, 32);
    }

    @Override
    public void m_6973_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Static model; animation is applied explicitly via animate()
    }

    /**
     * animationTick comes from the caller. After the reset below, the orb angles depend only on
     * this call's tick, not on earlier calls.
     */
    public void animate(float animationTick) {
        // Reset all orb parts and re-apply rotations relative to base pose
        this.head3.m_171331_().forEach(ModelPart::m_233569_);
        // Scales the tick count. At tick 20 the value becomes 1.0, so orb_inner moves 2π (a full
        // turn) in each angle field, orb_mid moves -1.5π and orb_outer moves π.
        animationTick *= 0.05F;
        // Each orb spins at a different speed
        orb_inner.f_104203_ += 3.1415927F * animationTick * 2.0F;  // Fastest
        orb_inner.f_104204_ += 3.1415927F * animationTick * 2.0F;
        orb_inner.f_104205_ += 3.1415927F * animationTick * 2.0F;
        
        // Subtracting makes orb_mid turn the opposite way to the other two. At tick 10 it stands
        // at -0.75π from its base pose (10 × 0.05 × 1.5).
        orb_mid.f_104203_ -= 3.1415927F * animationTick * 1.5F;   // Counter-rotate
        orb_mid.f_104204_ -= 3.1415927F * animationTick * 1.5F;
        orb_mid.f_104205_ -= 3.1415927F * animationTick * 1.5F;
        
        orb_outer.f_104203_ += 3.1415927F * animationTick * 1.0F;  // Slowest
        orb_outer.f_104204_ += 3.1415927F * animationTick * 1.0F;
        orb_outer.f_104205_ += 3.1415927F * animationTick * 1.0F;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Draws the entire Staff tree, orbs included, with whatever angles animate last set.
        Staff.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    // Renders everything except the orb parts
    public void renderBody(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Drawing these seven parts one by one, instead of Staff, keeps head3 and its three orbs
        // out of this pass.
        handle.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        group2.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        group4.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        group5.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        group3.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        group.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        top.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
