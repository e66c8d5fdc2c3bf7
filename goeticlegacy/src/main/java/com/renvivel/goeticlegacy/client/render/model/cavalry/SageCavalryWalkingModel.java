/*
 * Defines and animates the walking form of the sage cavalry entity. createBodyLayer builds a part
 * tree on a 256x128 texture, with everything under one statue part, and the constructor fetches
 * those same parts back from the baked root by their string names. Each frame m_6973_ reads the
 * entity's StatueEntityState, picks an AnimationDefinition and a time in ticks, and applyAnimation
 * resets every part before applying the keyframes. The apply*Anchor methods replay parent
 * transforms into a PoseStack so a caller can draw at the posed body or head, which only matches
 * the frame after m_6973_ has posed the parts.
 */
package com.renvivel.goeticlegacy.client.render.model.cavalry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.common.entity.cavalry.CavalryActions;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;

import java.util.List;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

/**
 * One instance is posed and drawn for each entity in turn, so every frame must fully rewrite part
 * poses and the piker visibility rather than rely on earlier values.
 */
public final class SageCavalryWalkingModel extends HierarchicalModel<SageCavalryEntity> {
	/**
	 * The baked root passed to the constructor; m_142109_ returns it as the hierarchy that
	 * keyframe animations search.
	 */
	private final ModelPart root;
	/**
	 * Every part under the root, collected once in the constructor so applyAnimation can reset all
	 * of them without walking the tree each frame.
	 */
	private final List<ModelPart> parts;
	/**
	 * Shared scratch vector passed to every keyframe call, so posing creates no new vector per
	 * frame.
	 */
	private final Vector3f animationScratch = new Vector3f();
	/**
	 * Alias of the layer constant in ModModelLayers, kept on the model so renderers can reach it
	 * through this class.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = ModModelLayers.SAGE_CAVALRY_WALKING;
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
	/**
	 * Only part whose visibility and scale are changed directly in code, outside the keyframe
	 * animations.
	 */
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
	private final ModelPart right_leg;
	/**
	 * Anchor parts have no cubes; they only supply a transform for the phase-two anchor methods to
	 * apply.
	 */
	private final ModelPart phase2CapeAnchor;
	private final ModelPart phase2BodyShardsAnchor;
	private final ModelPart phase2HeadShardsAnchor;

	/**
	 * Each lookup name here must match a name given in createBodyLayer, and each child must be
	 * fetched from the parent it was added to, or the lookup for that part fails.
	 */
	public SageCavalryWalkingModel(ModelPart root) {
		super(RenderType::m_110452_);
		this.root = root;
		// The list covers the whole tree, including shield_4_r1, shield_3_r1 and shield_1_r1,
		// which have no field of their own.
		this.parts = root.m_171331_().toList();

		this.statue = root.m_171324_("statue");
		this.body = statue.m_171324_("body");
		this.head = body.m_171324_("head");
		this.helmet = head.m_171324_("helmet");
		this.nose = head.m_171324_("nose");
		this.armor = body.m_171324_("armor");
		this.upperBody_r1 = armor.m_171324_("upperBody_r1");
		this.right_arm = body.m_171324_("right_arm");
		this.right_gauntlet = right_arm.m_171324_("right_gauntlet");
		this.rightArm_r3 = right_gauntlet.m_171324_("rightArm_r3");
		this.rightArm_r2 = right_gauntlet.m_171324_("rightArm_r2");
		this.right_shoulder = right_arm.m_171324_("right_shoulder");
		this.rightArm_r1 = right_shoulder.m_171324_("rightArm_r1");
		this.piker = right_arm.m_171324_("piker");
		this.bone = piker.m_171324_("bone");
		this.bone2 = piker.m_171324_("bone2");
		this.bone3 = piker.m_171324_("bone3");
		this.bone4 = piker.m_171324_("bone4");
		this.bone5 = piker.m_171324_("bone5");
		this.bone6 = piker.m_171324_("bone6");
		this.bone7 = piker.m_171324_("bone7");
		this.skirt = body.m_171324_("skirt");
		this.left_arm = body.m_171324_("left_arm");
		this.left_gauntlet = left_arm.m_171324_("left_gauntlet");
		this.leftArm_r3 = left_gauntlet.m_171324_("leftArm_r3");
		this.leftArm_r2 = left_gauntlet.m_171324_("leftArm_r2");
		this.left_shoulder = left_arm.m_171324_("left_shoulder");
		this.leftArm_r1 = left_shoulder.m_171324_("leftArm_r1");
		this.left_shoulder2 = left_arm.m_171324_("left_shoulder2");
		this.leftArm_r4 = left_shoulder2.m_171324_("leftArm_r4");
		this.shield = left_arm.m_171324_("shield");
		this.left_leg = statue.m_171324_("left_leg");
		this.right_leg = statue.m_171324_("right_leg");
		// The three anchors are looked up under body and head because createBodyLayer adds them
		// there, not under statue.
		this.phase2CapeAnchor = body.m_171324_("phase2_cape_anchor");
		this.phase2BodyShardsAnchor = body.m_171324_("phase2_body_shards_anchor");
		this.phase2HeadShardsAnchor = head.m_171324_("phase2_head_shards_anchor");
	}

	/**
	 * Units are model pixels with Y pointing down, so negative Y offsets move parts upward from
	 * their parent's pivot.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// Statue sits at Y 24 and the legs at Y -12 inside it, so leg pivots land 12 units above
		// the model origin and the 12-tall leg boxes reach down to it.
		PartDefinition statue = partdefinition.m_171599_("statue", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

		// The negative deformation shrinks every face inward by 0.1, so the 8x13x6 torso box is
		// drawn as about 7.8x12.8x5.8.
		PartDefinition body = statue.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(38, 14).m_171488_(-4.0F, -13.0F, -4.0F, 8.0F, 13.0F, 6.0F, new CubeDeformation(-0.1F)), PartPose.m_171419_(0.0F, -12.0F, 2.0F));

		// Head pivot is 12 up from the body pivot, matching the top of the 13-tall torso box that
		// starts at Y -13.
		PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(96, 38).m_171488_(-4.0F, -11.0F, -4.5F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -12.0F, -0.5F));
		// Only this anchor has a non-zero offset, so applyPhaseTwoCapeAnchor ends 12.5 up and 3
		// back from the body pivot, while the shard anchors leave the body or head transform
		// unchanged.
		body.m_171599_("phase2_cape_anchor", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -12.5F, 3.0F));
		body.m_171599_("phase2_body_shards_anchor", CubeListBuilder.m_171558_(), PartPose.f_171404_);
		head.m_171599_("phase2_head_shards_anchor", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		// Helmet is offset down 24 while its boxes start at Y -36, so the main box spans Y -12 to
		// 0 in head space around the head box; the second box has zero width, making a flat crest.
		head.m_171599_("helmet", CubeListBuilder.m_171558_().m_171514_(88, 16).m_171488_(-5.0F, -36.0F, -3.75F, 10.0F, 12.0F, 10.0F, new CubeDeformation(-0.5F))
				.m_171514_(102, -13).m_171488_(0.0F, -43.0F, 0.75F, 0.0F, 12.0F, 13.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 86).m_171488_(-1.5F, -38.0F, -0.25F, 3.0F, 4.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 24.0F, -1.5F));

		head.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(20, 54).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, -5.0F));

		// Armor pivot is shifted by (4, 1, -3), so its box from X -9 to 1 lands at X -5 to 5 in
		// body space, one unit wider per side than the torso.
		PartDefinition armor = body.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(0, 35).m_171488_(-9.0F, -13.0F, -1.0F, 10.0F, 13.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(4.0F, 1.0F, -3.0F));

		// The second box is the mirrored copy of the first texture region, giving a left and right
		// pair; the part is tilted by -0.4363 radians about X.
		armor.m_171599_("upperBody_r1", CubeListBuilder.m_171558_().m_171514_(0, 79).m_171488_(3.0F, 1.2F, -0.5F, 5.0F, 4.0F, 3.0F, new CubeDeformation(-0.05F))
				.m_171514_(0, 79).m_171480_().m_171488_(-2.5F, 1.2F, -0.5F, 5.0F, 4.0F, 3.0F, new CubeDeformation(-0.05F)).m_171555_(false), PartPose.m_171423_(-6.75F, -14.0F, -0.5F, -0.4363F, 0.0F, 0.0F));

		// Both arm parts carry no cubes of their own; they are pivots 5 units either side of the
		// body centre that the gauntlet, shoulder and weapon parts hang from.
		PartDefinition right_arm = body.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, -10.0F, -1.0F));

		// Right-side boxes run from X -4 to 0 and left-side ones from 0 to 4 with mirrored UVs, so
		// the two gauntlets are reflections of each other about the body's centre line.
		PartDefinition right_gauntlet = right_arm.m_171599_("right_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171488_(-4.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171419_(1.0F, -2.0F, 0.0F));

		right_gauntlet.m_171599_("rightArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.5F, 11.5F, 0.0F, 0.0F, -1.5708F, 0.0F));

		right_gauntlet.m_171599_("rightArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 73).m_171488_(-3.0F, 2.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, 1.5708F, 0.0F));

		// The right shoulder is rolled by +0.3491 radians about Z and left_shoulder2 by -0.3491,
		// tilting the pauldrons outward symmetrically.
		PartDefinition right_shoulder = right_arm.m_171599_("right_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.3491F));

		right_shoulder.m_171599_("rightArm_r1", CubeListBuilder.m_171558_().m_171514_(108, 116).m_171488_(0.5F, -3.5F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.0F, 3.0F, 0.0F, -3.1416F, 0.0F, 3.1416F));

		// A 32x32x1 plate plus single-unit cubes at texture (16, 126), all on the same Z slab from
		// -0.4204 to 0.5796, turned by pi/2, -pi/4 and -pi/2 on the pivot inside the right arm.
		PartDefinition piker = right_arm.m_171599_("piker", CubeListBuilder.m_171558_().m_171514_(1, 93).m_171488_(-19.4747F, -18.5707F, -0.4204F, 32.0F, 32.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-10.4747F, -12.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-12.4747F, -10.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-11.4747F, -9.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-13.4747F, -9.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-8.4747F, -8.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-14.4747F, -8.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-7.4747F, -7.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-9.4747F, -7.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-6.4747F, -6.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-8.4747F, -6.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-5.4747F, -5.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-7.4747F, -5.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-4.4747F, -4.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-6.4747F, -4.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-3.4747F, -3.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-5.4747F, -3.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-2.4747F, -2.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(-4.4747F, -2.5707F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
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
				.m_171514_(16, 126).m_171488_(6.5253F, 6.4293F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(7.5253F, 7.4293F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(5.5253F, 7.4293F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(8.5253F, 8.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(6.5253F, 8.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(9.5253F, 9.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(7.5253F, 9.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(16, 126).m_171488_(8.5253F, 10.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.4204F, 7.6745F, 0.9611F, 1.5708F, -0.7854F, -1.5708F));

		// Every bone part shares the pivot (12.5253, -2.5707), the plate's right edge at its
		// vertical middle; for example the cube at (-31, -16) lands at (-18.4747, -18.5707), the
		// plate's top-left corner.
		piker.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(0, 126).m_171488_(-31.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 126).m_171488_(-30.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 126).m_171488_(-29.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 126).m_171488_(-28.0F, -14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 126).m_171488_(-27.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 126).m_171488_(-26.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 126).m_171488_(-22.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 126).m_171488_(-21.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 126).m_171488_(-22.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5707F, -0.4204F));

		// Each bone group uses its own texture origin on row 126, so the single-unit cubes in one
		// group all sample the same texels and differ from the other groups.
		piker.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(4, 126).m_171488_(-32.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(4, 126).m_171488_(-25.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(4, 126).m_171488_(-24.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(4, 126).m_171488_(-21.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(4, 126).m_171488_(-23.0F, -6.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(4, 126).m_171488_(-13.0F, 2.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(4, 126).m_171488_(-7.0F, 8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5707F, -0.4204F));

		piker.m_171599_("bone3", CubeListBuilder.m_171558_().m_171514_(8, 126).m_171488_(-32.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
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
				.m_171514_(8, 126).m_171488_(-8.0F, 9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5707F, -0.4204F));

		piker.m_171599_("bone4", CubeListBuilder.m_171558_().m_171514_(20, 126).m_171488_(-28.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(20, 126).m_171488_(-28.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(20, 126).m_171488_(-27.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(20, 126).m_171488_(-26.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(20, 126).m_171488_(-28.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(20, 126).m_171488_(-27.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(20, 126).m_171488_(-24.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(20, 126).m_171488_(-23.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(20, 126).m_171488_(-21.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5707F, -0.4204F));

		piker.m_171599_("bone5", CubeListBuilder.m_171558_().m_171514_(12, 126).m_171488_(-22.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(12, 126).m_171488_(-24.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(12, 126).m_171488_(-23.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(12, 126).m_171488_(-14.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(12, 126).m_171488_(-12.0F, 3.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(12, 126).m_171488_(-10.0F, 5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5707F, -0.4204F));

		piker.m_171599_("bone6", CubeListBuilder.m_171558_().m_171514_(28, 126).m_171488_(-2.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(28, 126).m_171488_(-1.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(28, 126).m_171488_(-1.0F, 14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5707F, -0.4204F));

		piker.m_171599_("bone7", CubeListBuilder.m_171558_().m_171514_(24, 126).m_171488_(-2.0F, 13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(24, 126).m_171488_(-1.0F, 13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(24, 126).m_171488_(-3.0F, 14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(24, 126).m_171488_(-3.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5707F, -0.4204F));

		// The skirt hangs from 3 units above the body pivot and is tipped forward 0.1745 radians
		// about X.
		body.m_171599_("skirt", CubeListBuilder.m_171558_().m_171514_(32, 35).m_171488_(-5.0F, 0.0F, -2.5F, 10.0F, 10.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0F, -1.7F, 0.1745F, 0.0F, 0.0F));

		PartDefinition left_arm = body.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, -10.0F, -1.0F));

		// Left parts call m_171480_ before each box to mirror its texture and m_171555_(false)
		// after it, so boxes added later in the same chain are not mirrored.
		PartDefinition left_gauntlet = left_arm.m_171599_("left_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171480_().m_171488_(0.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)).m_171555_(false), PartPose.m_171419_(-1.0F, -2.0F, 0.0F));

		left_gauntlet.m_171599_("leftArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171480_().m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(3.5F, 11.5F, 0.0F, 0.0F, 1.5708F, 0.0F));

		left_gauntlet.m_171599_("leftArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171480_().m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false)
				.m_171514_(0, 73).m_171480_().m_171488_(-3.0F, 2.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		PartDefinition left_shoulder = left_arm.m_171599_("left_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 0.0F, 0.0F));

		// Empty part whose only content is a rotation of -pi about X and Z; it draws nothing.
		left_shoulder.m_171599_("leftArm_r1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));

		PartDefinition left_shoulder2 = left_arm.m_171599_("left_shoulder2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.0F, -3.0F, 0.0F, 0.0F, 0.0F, -0.3491F));

		left_shoulder2.m_171599_("leftArm_r4", CubeListBuilder.m_171558_().m_171514_(108, 116).m_171480_().m_171488_(-4.5F, -3.5F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.1F)).m_171555_(false), PartPose.m_171423_(0.0F, 3.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));

		// The shield pivot sits 4.4268 right of the left arm so the plate, spanning X -0.4268 to
		// 0.5732, has its inner face 4 units from the arm pivot.
		PartDefinition shield = left_arm.m_171599_("shield", CubeListBuilder.m_171558_().m_171514_(218, 80).m_171488_(-0.4268F, -10.5F, -4.0F, 1.0F, 21.0F, 8.0F, new CubeDeformation(0.0F))
				.m_171514_(244, 90).m_171488_(0.3232F, -1.5F, -1.5F, 1.0F, 3.0F, 3.0F, new CubeDeformation(-0.4F)), PartPose.m_171419_(4.4268F, 9.5F, 1.0F));

		// Side strips are pinned to the plate's outer face (X 0.5732) at its two edges, Z -4 and Z
		// 4, and swung by -2.618 and -0.5236 radians, which is 150 and 30 degrees.
		shield.m_171599_("shield_4_r1", CubeListBuilder.m_171558_().m_171514_(236, 104).m_171488_(0.0F, -10.5F, 0.0F, 1.0F, 21.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5732F, 0.0F, -4.0F, 0.0F, -2.618F, 0.0F));

		shield.m_171599_("shield_3_r1", CubeListBuilder.m_171558_().m_171514_(236, 80).m_171488_(-1.0F, -10.5F, 0.0F, 1.0F, 21.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5732F, 0.0F, 4.0F, 0.0F, -0.5236F, 0.0F));

		// The 5x5 boss is turned 45 degrees about X so it shows as a diamond over the smaller
		// square box at the same centre.
		shield.m_171599_("shield_1_r1", CubeListBuilder.m_171558_().m_171514_(244, 80).m_171488_(-0.5F, -2.5F, -2.5F, 1.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.3232F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Legs hang from statue, not body, so body keyframes move the torso, arms and head without
		// dragging the legs.
		statue.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
				.m_171514_(56, 0).m_171480_().m_171488_(-2.0F, 5.6F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)).m_171555_(false)
				.m_171514_(0, 69).m_171480_().m_171488_(-2.0F, 4.25F, -2.75F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)).m_171555_(false), PartPose.m_171419_(2.0F, -12.0F, 1.0F));

		statue.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
				.m_171514_(56, 0).m_171488_(-2.0F, 5.6F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F))
				.m_171514_(0, 69).m_171488_(-2.0F, 4.25F, -2.75F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)), PartPose.m_171419_(-2.0F, -12.0F, 1.0F));
		// The 256x128 texture size must match the texture bound by the renderer, or every texture
		// offset above samples the wrong texels.
		return LayerDefinition.m_171565_(meshdefinition, 256, 128);
	}

	@Override
	public ModelPart m_142109_() {
		return root;
	}

	/**
	 * Parent transforms are applied from root down to body because each one composes with the
	 * current PoseStack top; the fixed translate then works in body space with no anchor part of
	 * its own.
	 */
	public void applyRiderCapeAnchor(PoseStack poseStack) {
		root.m_104299_(poseStack);
		statue.m_104299_(poseStack);
		body.m_104299_(poseStack);
		poseStack.m_252880_(0.0F, -0.5F, 2.15F);
	}

	/**
	 * Unlike the rider anchor, the final step comes from the phase2_cape_anchor part, so its
	 * offset can be changed in createBodyLayer or by keyframes.
	 */
	public void applyPhaseTwoCapeAnchor(PoseStack poseStack) {
		root.m_104299_(poseStack);
		statue.m_104299_(poseStack);
		body.m_104299_(poseStack);
		phase2CapeAnchor.m_104299_(poseStack);
	}

	public void applyPhaseTwoBodyShardsAnchor(PoseStack poseStack) {
		root.m_104299_(poseStack);
		statue.m_104299_(poseStack);
		body.m_104299_(poseStack);
		phase2BodyShardsAnchor.m_104299_(poseStack);
	}

	/**
	 * Head must be applied after body because the head anchor is its child; skipping it would
	 * leave shards at the body pivot instead of following the head's animated rotation.
	 */
	public void applyPhaseTwoHeadShardsAnchor(PoseStack poseStack) {
		root.m_104299_(poseStack);
		statue.m_104299_(poseStack);
		body.m_104299_(poseStack);
		head.m_104299_(poseStack);
		phase2HeadShardsAnchor.m_104299_(poseStack);
	}

	/**
	 * Runs every frame before rendering; this is the only entry point that moves parts, so anchor
	 * methods called before it see the previous entity's pose.
	 */
	@Override
	public void m_6973_(SageCavalryEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// RANGED_CHARGE bypasses animationFor and the piker reset below; it layers FOOT_THROW over
		// the idle loop instead of picking one animation.
		if (entity.state() == StatueEntityState.RANGED_CHARGE) {
			applyAnimation(SageCavalryWalkingAnimations.walking_idle, ageInTicks);
			// Adds only the fractional tick of ageInTicks to the action's whole tick count; for
			// actionAgeTicks 10 and ageInTicks 105.4 this gives 10.4.
			float actionAge = entity.actionAgeTicks() + ageInTicks - (float)Math.floor(ageInTicks);
			// Ticks become seconds and the seconds are capped at 3.20833 before converting to
			// milliseconds; 10.4 ticks gives 520 ms, and any age past about 64.2 ticks holds at
			// 3208 ms.
			KeyframeAnimations.m_232319_(this, CavalryAnimationAdapters.FOOT_THROW, Math.round(Math.min(3.20833f, actionAge / 20.0f) * 1000.0f), 1.0f, animationScratch);
			// Runs after both animations, so the piker is always drawn at unit scale in this state
			// whatever the keyframes set.
			piker.f_233555_ = piker.f_233554_ = piker.f_233553_ = 1.0f;
			// Visibility is decided per frame from the state and action age, so the piker can be
			// shown or hidden part-way through the action.
			piker.f_104207_ = CavalryActions.hasWeapon(entity.state(), actionAge);
			return;
		}

		// Required because the RANGED_CHARGE branch may have hidden the piker on this shared
		// instance during an earlier render.
		piker.f_104207_ = true;
		AnimationDefinition animation = animationFor(entity, limbSwingAmount);
		// The three looping poses run on the entity's age so they stay continuous; one-shot
		// animations use stateAge so they start from zero when the action begins.
		float time = animation == SageCavalryWalkingAnimations.walking_idle
				|| animation == SageCavalryWalkingAnimations.walking_walk
				|| animation == SageCavalryWalkingAnimations.walk_with_shield
				? ageInTicks
				: stateAge(entity, ageInTicks);
		applyAnimation(animation, time);
	}

	/**
	 * Returns ticks since the current action began, including the partial tick, except for
	 * BLOCKING.
	 */
	private static float stateAge(SageCavalryEntity entity, float ageInTicks) {
		if (entity.state() == StatueEntityState.BLOCKING) {
			// Caps at 21 ticks, which matches the threshold in animationFor, so raise_shield
			// freezes on its frame at 21 ticks; m_21252_ is whole ticks, so this path has no
			// partial-tick smoothing.
			return Math.min(21, entity.m_21252_());
		}
		return entity.actionAgeTicks() + ageInTicks - (float)Math.floor(ageInTicks);
	}

	/**
	 * Checks run in a fixed order and the first match wins; any state not listed, such as idle or
	 * walking, falls through to the movement test at the end.
	 */
	private static AnimationDefinition animationFor(SageCavalryEntity entity, float limbSwingAmount) {
		StatueEntityState state = entity.state();
		if (state == StatueEntityState.DEAD) {
			return SageCavalryWalkingAnimations.walking_die;
		}
		if (state == StatueEntityState.SHIELD_RELEASE) {
			return SageCavalryWalkingAnimations.release_shield;
		}
		if (state == StatueEntityState.CHARGE) {
			return SageCavalryWalkingAnimations.walking_lance_charge;
		}
		// Both attack states share one choice, made only by entity.m_6117_(), between
		// attack_with_shield and walking_lance_attack.
		if (state == StatueEntityState.MELEE_ATTACK || state == StatueEntityState.SHIELD_BASH) {
			return entity.m_6117_() ? SageCavalryWalkingAnimations.attack_with_shield : SageCavalryWalkingAnimations.walking_lance_attack;
		}
		if (state == StatueEntityState.BLOCKING) {
			// Below 21 ticks the raise always plays, even while moving, so the raise finishes
			// before walk_with_shield can take over.
			if (entity.m_21252_() < 21) {
				return SageCavalryWalkingAnimations.raise_shield;
			}
			// Once the raise is done and the entity stands still (limbSwingAmount at most 0.01),
			// raise_shield is returned again and stateAge holds it at its 21-tick frame.
			return limbSwingAmount > 0.01f ? SageCavalryWalkingAnimations.walk_with_shield : SageCavalryWalkingAnimations.raise_shield;
		}
		if (state == StatueEntityState.AWAKENING) {
			return SageCavalryWalkingAnimations.awake;
		}
		// Limb swing above 0.01 counts as moving; exactly 0.01 or less keeps the idle loop.
		return limbSwingAmount > 0.01f ? SageCavalryWalkingAnimations.walking_walk : SageCavalryWalkingAnimations.walking_idle;
	}

	/**
	 * Takes time in ticks, unlike the RANGED_CHARGE call, which passes milliseconds directly.
	 */
	private void applyAnimation(AnimationDefinition animation, float ageTicks) {
		// Every part goes back to its default pose first so values from the previous frame or
		// previous animation do not carry into this one.
		for (ModelPart part : parts) {
			part.m_233569_();
		}
		// Non-looping animations are clamped to their length in ticks
		float animationTicks = animation.f_232256_() ? Math.max(0.0f, ageTicks) : Math.min(Math.max(0.0f, ageTicks), animation.f_232255_() * 20.0f);
		// One tick is 50 ms, so 20 ticks gives 1000 ms; the cast truncates any fraction of a
		// millisecond.
		long millis = (long)(animationTicks * 50.0f);
		KeyframeAnimations.m_232319_(this, animation, millis, 1.0f, animationScratch);
	}

	/**
	 * Draws the statue subtree only, which holds every visible cube; the empty anchor parts under
	 * it contribute no geometry.
	 */
	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		statue.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
