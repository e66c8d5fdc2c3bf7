/*
 * Builds and draws a staff model made of named parts. createBodyLayer defines the mesh, the
 * constructor looks up the same part names from the root it is given, and the render methods draw
 * either the whole Staff or one of its subgroups. animate adds time-based rotation to the gem and
 * spiral fields, which are the same ModelPart objects the render methods draw, so it has to run
 * before rendering for that frame to show the turn. Body, gem and spiral have separate render
 * calls, so a caller can draw each one with its own vertex consumer, light and color.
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

/**
 * T is not used by any shown member; the empty m_6973_ takes a plain Entity.
 */
public class WildBiomeStaffModel<T extends Entity> extends EntityModel<T> {
	private final ModelPart root;
	private final ModelPart Staff;
	private final ModelPart handle;
	private final ModelPart gem;
	private final ModelPart chains;
	private final ModelPart spiral;

	/**
	 * Each lookup name must match a name registered in createBodyLayer. Staff is fetched from
	 * root, while the other four are fetched from Staff because they were added under it. Head,
	 * middle, bottem and the cube_r parts get no fields and are reached only by drawing their
	 * parent.
	 */
	public WildBiomeStaffModel(ModelPart root) {
		this.root = root;
		this.Staff = root.m_171324_("Staff");
		this.handle = Staff.m_171324_("handle");
		this.gem = Staff.m_171324_("gem");
		this.chains = Staff.m_171324_("chains");
		this.spiral = Staff.m_171324_("spiral");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// Staff has no boxes and sits at the origin; every other part hangs beneath it, so it
		// serves as their common parent.
		PartDefinition Staff = partdefinition.m_171599_("Staff", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// Handle and chains use the same offset (2, 31, -2), so their boxes line up with each
		// other.
		PartDefinition handle = Staff.m_171599_("handle", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.0F, 31.0F, -2.0F));

		// The head offset of -45 places it at y = 31 - 45 = -14 relative to Staff. The rotations
		// of cube_r1 to cube_r8 are multiples of π/8: 0.3927 = π/8, 0.7854 = π/4, 1.1781 = 3π/8
		// and 1.9635 = 5π/8.
		PartDefinition head = handle.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(38, 30).m_171488_(-3.0F, 12.0F, 1.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-1.0F, -45.0F, 0.0F));

		PartDefinition cube_r1 = head.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(38, 36).m_171488_(-2.0F, 0.0F, 0.0F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.0F, 12.0F, 1.0F, 0.0F, 0.0F, 1.9635F));

		PartDefinition cube_r2 = head.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(12, 38).m_171488_(-2.0F, -1.0F, 0.0F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.0F, 12.0F, 1.0F, 0.0F, 0.0F, 1.1781F));

		PartDefinition cube_r3 = head.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(38, 32).m_171488_(-2.0F, -1.0F, 0.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.0F, 13.0F, 1.0F, 0.0F, 0.0F, 0.3927F));

		PartDefinition cube_r4 = head.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(38, 34).m_171488_(-3.0F, -1.0F, 0.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.0F, 13.0F, 1.0F, 0.0F, 0.0F, -0.3927F));

		PartDefinition cube_r5 = head.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(0, 38).m_171488_(-3.0F, -1.0F, 0.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.0F, 14.0F, 1.0F, 0.0F, 0.0F, -0.7854F));

		PartDefinition cube_r6 = head.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(36, 28).m_171488_(-2.0F, -1.0F, 0.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 14.0F, 1.0F, 0.0F, 0.0F, 0.7854F));

		PartDefinition cube_r7 = head.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(36, 22).m_171488_(-1.0F, -1.0F, -2.0F, 1.0F, 1.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 14.0F, 2.0F, 0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r8 = head.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(36, 16).m_171488_(-1.0F, -1.0F, -3.0F, 1.0F, 1.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 14.0F, 1.0F, -0.7854F, 0.0F, 0.0F));

		PartDefinition middle = handle.m_171599_("middle", CubeListBuilder.m_171558_().m_171514_(60, 0).m_171488_(-2.0F, -32.0F, 1.0F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition bottem = handle.m_171599_("bottem", CubeListBuilder.m_171558_().m_171514_(26, 36).m_171488_(0.0F, -10.0F, 0.0F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-3.0F, -1.0F, 0.0F));

		// The gem box runs from -1.5 to 1.5 on every axis around the gem offset, so adding
		// rotation to gem turns the box about its own centre.
		PartDefinition gem = Staff.m_171599_("gem", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.5F, -5.5F, -0.5F));

		PartDefinition gem_cube = gem.m_171599_("gem_cube", CubeListBuilder.m_171558_().m_171514_(26, 30).m_171488_(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition chains = Staff.m_171599_("chains", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.0F, 31.0F, -2.0F));

		// cube_r11 and cube_r12 are turned π/4 and 3π/4 on their second angle, π/2 apart, and each
		// one carries two boxes.
		PartDefinition cube_r11 = chains.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(22, 15).m_171488_(0.4142F, -5.0F, -3.0F, 1.0F, 9.0F, 6.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 19).m_171488_(0.4142F, -27.0F, -5.0F, 1.0F, 9.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.0F, -11.0F, 2.0F, 0.0F, 0.7854F, 0.0F));

		PartDefinition cube_r12 = chains.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(22, 0).m_171488_(0.4142F, -5.0F, -3.0F, 1.0F, 9.0F, 6.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 0).m_171488_(0.4142F, -27.0F, -5.0F, 1.0F, 9.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.0F, -11.0F, 2.0F, 0.0F, 2.3562F, 0.0F));

		// Spiral shares the gem's x and z offsets of 0.5 and -0.5, and both of its rings are
		// centred on that point.
		PartDefinition spiral = Staff.m_171599_("spiral", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.5F, 4.0F, -0.5F));

		PartDefinition spiral_outer = spiral.m_171599_("spiral_outer", CubeListBuilder.m_171558_().m_171514_(11, 40).m_171488_(-5.5F, -2.0F, -5.5F, 11.0F, 1.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition spiral_inner = spiral.m_171599_("spiral_inner", CubeListBuilder.m_171558_().m_171514_(0, 56).m_171488_(-3.5F, -0.5F, -3.5F, 7.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		return LayerDefinition.m_171565_(meshdefinition, 64, 64);
	}

	@Override
	public void m_6973_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	public void animate(float tickCount) {
		root.m_171331_().forEach(ModelPart::m_233569_);
		// Worked example: tickCount 20 becomes 1.0, so gem gains π and spiral gains 0.3π ≈ 0.942.
		// These are += additions onto whatever f_104204_ holds after the m_233569_ pass above. The
		// rotation therefore grows linearly with the tickCount passed in, rather than building up
		// across calls.
		tickCount *= 0.05f;
		// Gem spins at full speed, the spiral at 30% of it
		this.gem.f_104204_ += (3.1415927F * tickCount * 1.0f);
		this.spiral.f_104204_ += (3.1415927F * tickCount * 0.3f);
	}

	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer,
						int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Draws the whole tree, gem and spiral included, with a single set of light and color
		// values.
		Staff.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public void renderBody(PoseStack poseStack, VertexConsumer vertexConsumer,
						   int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Staff's m_104299_ is applied to poseStack before its children are drawn, and the whole
		// step is bracketed by m_85836_ and m_85849_. Handle and chains are drawn together because
		// they share one offset.
		poseStack.m_85836_();
		Staff.m_104299_(poseStack);
		this.handle.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		this.chains.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		poseStack.m_85849_();
	}

	public void renderGem(PoseStack poseStack, VertexConsumer vertexConsumer,
						  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Follows the same bracket and Staff step as renderBody, but draws only the gem subtree.
		poseStack.m_85836_();
		Staff.m_104299_(poseStack);
		this.gem.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		poseStack.m_85849_();
	}

	public void renderSpiral(PoseStack poseStack, VertexConsumer vertexConsumer,
							 int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Follows the same bracket and Staff step again and draws only the two spiral rings.
		poseStack.m_85836_();
		Staff.m_104299_(poseStack);
		this.spiral.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		poseStack.m_85849_();
	}

}
