/*
 * Client-side model for the mounted cavalry: a horse rig whose saddle carries an armoured rider,
 * built as one part tree and driven by keyframe clips. createBodyLayer defines the tree and its
 * 256x256 texture layout, and the constructor fetches parts by the same names along the same
 * parent chains. Each frame the setup method picks a clip from the entity's state and movement and
 * poses every part from it. It then layers a horse gait, combat horse motion and a mounted look on
 * top, in that order, each adding to the pose the previous step left. The anchor methods replay a
 * part's parent chain into a PoseStack so other renderers can attach effects to the animated pose,
 * and rendering draws the horse_reference subtree.
 */
package com.renvivel.goeticlegacy.client.render.model.cavalry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Holds references to the parts it animates or anchors; part poses are mutable state shared
 * between the setup method, the anchor methods and rendering within a frame.
 */
public final class SageCavalryMountedModel extends HierarchicalModel<SageCavalryEntity> {
	/**
	 * Root of the baked tree; returned as the model root and applied first in every anchor chain.
	 */
	private final ModelPart root;
	/**
	 * Flat list of every part under root, root included, so applyAnimation can reset the whole rig
	 * to its baked pose before each clip is applied.
	 */
	private final List<ModelPart> parts;
	/**
	 * Reused vector handed to each keyframe evaluation so none is allocated per channel per frame;
	 * its contents mean nothing between calls.
	 */
	private final Vector3f animationScratch = new Vector3f();
	public static final ModelLayerLocation LAYER_LOCATION = ModModelLayers.SAGE_CAVALRY_MOUNTED;
	/**
	 * Top of the horse rig: every visible part hangs below it, it is the only part rendered
	 * directly, and applyMountedLook rolls it about z to lean into turns.
	 */
	private final ModelPart horse_reference;
	private final ModelPart horse_body;
	private final ModelPart horse_tail;
	private final ModelPart horse_saddle;
	/**
	 * Carries the rider on the saddle, so any horse_body or horse_saddle motion moves the rider
	 * with it.
	 */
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
	private final ModelPart horse_head;
	private final ModelPart horse_left_ear;
	private final ModelPart horse_right_ear;
	private final ModelPart horse_mane;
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
	 * The four phase-two anchors hold no cubes; they only mark frames that the applyPhaseTwo
	 * methods resolve for attached effects.
	 */
	private final ModelPart phase2CapeAnchor;
	private final ModelPart phase2BodyShardsAnchor;
	private final ModelPart phase2HeadShardsAnchor;
	private final ModelPart phase2HorseShardsAnchor;

	/**
	 * Fetches each part by the name createBodyLayer gave it, walking the same parent chain, so a
	 * renamed or re-parented part in the layer must be changed here too or the lookup fails when
	 * the model is constructed.
	 */
	public SageCavalryMountedModel(ModelPart root) {
		// The render-type factory is fixed here; each draw gets the type it builds for the texture
		// passed in.
		super(RenderType::m_110452_);
		this.root = root;
		// Snapshot taken once after baking; applyAnimation iterates it on every call.
		this.parts = root.m_171331_().toList();
		this.horse_reference = root.m_171324_("horse_reference");
		this.horse_body = this.horse_reference.m_171324_("horse_body");
		this.horse_tail = this.horse_body.m_171324_("horse_tail");
		this.horse_saddle = this.horse_body.m_171324_("horse_saddle");
		this.rider_root = this.horse_saddle.m_171324_("rider_root");
		this.statue = this.rider_root.m_171324_("statue");
		this.body = this.statue.m_171324_("body");
		this.head = this.body.m_171324_("head");
		this.helmet = this.head.m_171324_("helmet");
		this.nose = this.head.m_171324_("nose");
		this.armor = this.body.m_171324_("armor");
		this.upperBody_r1 = this.armor.m_171324_("upperBody_r1");
		this.right_arm = this.body.m_171324_("right_arm");
		this.right_gauntlet = this.right_arm.m_171324_("right_gauntlet");
		this.rightArm_r3 = this.right_gauntlet.m_171324_("rightArm_r3");
		this.rightArm_r2 = this.right_gauntlet.m_171324_("rightArm_r2");
		this.right_shoulder = this.right_arm.m_171324_("right_shoulder");
		this.rightArm_r1 = this.right_shoulder.m_171324_("rightArm_r1");
		this.piker = this.right_arm.m_171324_("piker");
		this.bone = this.piker.m_171324_("bone");
		this.bone2 = this.piker.m_171324_("bone2");
		this.bone3 = this.piker.m_171324_("bone3");
		this.bone4 = this.piker.m_171324_("bone4");
		this.bone5 = this.piker.m_171324_("bone5");
		this.bone6 = this.piker.m_171324_("bone6");
		this.bone7 = this.piker.m_171324_("bone7");
		this.skirt = this.body.m_171324_("skirt");
		this.left_arm = this.body.m_171324_("left_arm");
		this.left_gauntlet = this.left_arm.m_171324_("left_gauntlet");
		this.leftArm_r3 = this.left_gauntlet.m_171324_("leftArm_r3");
		this.leftArm_r2 = this.left_gauntlet.m_171324_("leftArm_r2");
		this.left_shoulder = this.left_arm.m_171324_("left_shoulder");
		this.leftArm_r1 = this.left_shoulder.m_171324_("leftArm_r1");
		this.left_shoulder2 = this.left_arm.m_171324_("left_shoulder2");
		this.leftArm_r4 = this.left_shoulder2.m_171324_("leftArm_r4");
		this.shield = this.left_arm.m_171324_("shield");
		this.left_leg = this.statue.m_171324_("left_leg");
		this.left_knee = this.left_leg.m_171324_("left_knee");
		this.left_skirt_plate = this.left_leg.m_171324_("left_skirt_plate");
		this.right_leg = this.statue.m_171324_("right_leg");
		this.right_knee = this.right_leg.m_171324_("right_knee");
		this.right_skirt_plate = this.right_leg.m_171324_("right_skirt_plate");
		this.horse_head_parts = this.horse_reference.m_171324_("horse_head_parts");
		this.horse_head = this.horse_head_parts.m_171324_("horse_head");
		this.horse_left_ear = this.horse_head.m_171324_("horse_left_ear");
		this.horse_right_ear = this.horse_head.m_171324_("horse_right_ear");
		this.horse_mane = this.horse_head_parts.m_171324_("horse_mane");
		this.horse_upper_mouth = this.horse_head_parts.m_171324_("horse_upper_mouth");
		this.horse_left_saddle_mouth = this.horse_head_parts.m_171324_("horse_left_saddle_mouth");
		this.horse_right_saddle_mouth = this.horse_head_parts.m_171324_("horse_right_saddle_mouth");
		this.horse_left_saddle_line = this.horse_head_parts.m_171324_("horse_left_saddle_line");
		this.horse_right_saddle_line = this.horse_head_parts.m_171324_("horse_right_saddle_line");
		this.horse_head_saddle = this.horse_head_parts.m_171324_("horse_head_saddle");
		this.horse_mouth_saddle_wrap = this.horse_head_parts.m_171324_("horse_mouth_saddle_wrap");
		this.horse_left_hind_leg = this.horse_reference.m_171324_("horse_left_hind_leg");
		this.horse_right_hind_leg = this.horse_reference.m_171324_("horse_right_hind_leg");
		this.horse_left_front_leg = this.horse_reference.m_171324_("horse_left_front_leg");
		this.horse_right_front_leg = this.horse_reference.m_171324_("horse_right_front_leg");
		// The phase-two anchors come from three different parents (body, head, horse_body),
		// matching where createBodyLayer placed them; the anchor methods below replay exactly
		// those chains.
		this.phase2CapeAnchor = this.body.m_171324_("phase2_cape_anchor");
		this.phase2BodyShardsAnchor = this.body.m_171324_("phase2_body_shards_anchor");
		this.phase2HeadShardsAnchor = this.head.m_171324_("phase2_head_shards_anchor");
		this.phase2HorseShardsAnchor = this.horse_body.m_171324_("phase2_horse_shards_anchor");
	}

	/**
	 * Builds the rig as a single tree: horse_reference holds the horse body, head group and four
	 * legs, the saddle under horse_body holds rider_root, and the rider's statue, body, arms, legs
	 * and anchors descend from there. Each pose is an offset, and optionally a rotation in
	 * radians, relative to its parent.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// Offset carried by every part below, so changing it shifts the whole rig, rider included.
		PartDefinition horse_reference = partdefinition.m_171599_("horse_reference", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

		// Two overlapping boxes with different inflation form an inner body and a slightly larger
		// outer shell from separate texture regions. The two zero-width boxes are flat side
		// panels; the second is mirrored, and mirroring is switched off again so no later box
		// inherits it.
		PartDefinition horse_body = horse_reference.m_171599_("horse_body", CubeListBuilder.m_171558_().m_171514_(0, 160).m_171488_(-5.0F, -8.0F, -17.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(0.05F))
		.m_171514_(0, 222).m_171488_(-5.0F, -8.0F, -17.0F, 10.0F, 11.0F, 22.0F, new CubeDeformation(0.2F))
		.m_171514_(82, 234).m_171488_(-5.3555F, -7.0F, -8.5F, 0.0F, 13.0F, 8.0F, new CubeDeformation(0.0F))
		.m_171514_(82, 234).m_171480_().m_171488_(5.3555F, -7.0F, -8.5F, 0.0F, 13.0F, 8.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171419_(0.0F, -13.0F, 5.0F));
		// Empty child at the body's own origin with a zero pose; it exists only as the frame for
		// applyPhaseTwoHorseShardsAnchor.
		horse_body.m_171599_("phase2_horse_shards_anchor", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		// Tail hangs from the body's rear at a fixed tilt; applyCombatHorseMotion swings it about
		// z from this baked pose.
		PartDefinition horse_tail = horse_body.m_171599_("horse_tail", CubeListBuilder.m_171558_().m_171514_(42, 164).m_171488_(-1.5F, 0.0F, 0.0F, 3.0F, 14.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -5.0F, 2.0F, 0.5236F, 0.0F, 0.0F));

		// Saddle sits at the body origin with no rotation, so rider_root below it follows
		// horse_body directly.
		PartDefinition horse_saddle = horse_body.m_171599_("horse_saddle", CubeListBuilder.m_171558_().m_171514_(26, 128).m_171488_(-5.0F, -8.0F, -9.0F, 10.0F, 9.0F, 9.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// rider_root and statue together give a net offset of (0, 2, -6.5) from the saddle, since
		// -8.5 + 10.5 = 2; all rider parts are placed relative to statue.
		PartDefinition rider_root = horse_saddle.m_171599_("rider_root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -8.5F, -6.5F));

		PartDefinition statue = rider_root.m_171599_("statue", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 10.5F, 0.0F));

		// The negative deformation shrinks the torso box by 0.1 on every side.
		PartDefinition body = statue.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(38, 14).m_171488_(-4.0F, -13.0F, -4.0F, 8.0F, 13.0F, 6.0F, new CubeDeformation(-0.1F)), PartPose.m_171419_(0.0F, -12.0F, 2.0F));

		// Head is a child of body, so body yaw added in applyMountedLook also turns the head; the
		// head's own yaw only adds the remainder.
		PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(96, 38).m_171488_(-4.0F, -11.0F, -4.5F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -12.0F, -0.5F));

		// This baked cape frame sits up and back from the body origin, while applyRiderCapeAnchor
		// uses a fixed translation after body instead, so the two cape frames are not the same
		// point.
		body.m_171599_("phase2_cape_anchor", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -12.5F, 3.0F));

		body.m_171599_("phase2_body_shards_anchor", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		head.m_171599_("phase2_head_shards_anchor", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		// The helmet's +24 y offset is cancelled by its boxes: the main box spans y -36 to -24,
		// which lands at -12 to 0 in head space, around the head box's -11 to -1. Moving the
		// offset without moving the boxes displaces the helmet.
		PartDefinition helmet = head.m_171599_("helmet", CubeListBuilder.m_171558_().m_171514_(88, 16).m_171488_(-5.0F, -36.0F, -3.75F, 10.0F, 12.0F, 10.0F, new CubeDeformation(-0.5F))
		.m_171514_(102, -13).m_171488_(0.0F, -43.0F, 0.75F, 0.0F, 12.0F, 13.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 86).m_171488_(-1.5F, -38.0F, -0.25F, 3.0F, 4.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 24.0F, -1.5F));

		PartDefinition nose = head.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(20, 54).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, -5.0F));

		// The armor box spans x -9 to 1 at offset x 4, so -5 to 5 in body space: centred on the
		// torso and wider than the torso's -4 to 4.
		PartDefinition armor = body.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(0, 35).m_171488_(-9.0F, -13.0F, -1.0F, 10.0F, 13.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(4.0F, 1.0F, -3.0F));

		// Two identical shoulder blocks, the second mirrored, both tilted back by the same x
		// rotation.
		PartDefinition upperBody_r1 = armor.m_171599_("upperBody_r1", CubeListBuilder.m_171558_().m_171514_(0, 79).m_171488_(3.0F, 1.2F, -0.5F, 5.0F, 4.0F, 3.0F, new CubeDeformation(-0.05F))
		.m_171514_(0, 79).m_171480_().m_171488_(-2.5F, 1.2F, -0.5F, 5.0F, 4.0F, 3.0F, new CubeDeformation(-0.05F)).m_171555_(false), PartPose.m_171423_(-6.75F, -14.0F, -0.5F, -0.4363F, 0.0F, 0.0F));

		// The arm pivot holds no cubes; its visible pieces are children, so rotating right_arm
		// carries the gauntlet, shoulder and piker together.
		PartDefinition right_arm = body.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171423_(-5.0F, -10.0F, -1.0F, -1.1856F, 0.8936F, 0.2289F));

		PartDefinition right_gauntlet = right_arm.m_171599_("right_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171488_(-4.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171419_(1.0F, -2.0F, 0.0F));

		PartDefinition rightArm_r3 = right_gauntlet.m_171599_("rightArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.5F, 11.5F, 0.0F, 0.0F, -1.5708F, 0.0F));

		PartDefinition rightArm_r2 = right_gauntlet.m_171599_("rightArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 73).m_171488_(-3.0F, 2.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, 1.5708F, 0.0F));

		PartDefinition right_shoulder = right_arm.m_171599_("right_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.3491F));

		PartDefinition rightArm_r1 = right_shoulder.m_171599_("rightArm_r1", CubeListBuilder.m_171558_().m_171514_(108, 116).m_171488_(0.5F, -3.5F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.0F, 3.0F, 0.0F, -3.1416F, 0.0F, 3.1416F));

		// A large 32x32x1 flat box plus a run of 1x1x1 cubes sharing one texture offset; the pose
		// rotates the whole sheet into place on the right arm.
		PartDefinition piker = right_arm.m_171599_("piker", CubeListBuilder.m_171558_().m_171514_(1, 93).m_171488_(-19.4747F, -18.5708F, -0.4204F, 32.0F, 32.0F, 1.0F, new CubeDeformation(0.0F))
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
		.m_171514_(16, 126).m_171488_(8.5253F, 10.4292F, -0.4204F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.4204F, 7.6745F, 3.9611F, 1.5708F, -0.7854F, -1.5708F));

		// bone through bone7 share the same offset inside piker, and each uses its own texture
		// offset. They overlay the sheet as separately named groups of 1x1x1 cubes that a clip can
		// move, rotate or scale one group at a time.
		PartDefinition bone = piker.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(0, 126).m_171488_(-31.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 126).m_171488_(-30.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 126).m_171488_(-29.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 126).m_171488_(-28.0F, -14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 126).m_171488_(-27.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 126).m_171488_(-26.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 126).m_171488_(-22.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 126).m_171488_(-21.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 126).m_171488_(-22.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

		PartDefinition bone2 = piker.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(4, 126).m_171488_(-32.0F, -16.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(4, 126).m_171488_(-25.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(4, 126).m_171488_(-24.0F, -12.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(4, 126).m_171488_(-21.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(4, 126).m_171488_(-23.0F, -6.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(4, 126).m_171488_(-13.0F, 2.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(4, 126).m_171488_(-7.0F, 8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

		PartDefinition bone3 = piker.m_171599_("bone3", CubeListBuilder.m_171558_().m_171514_(8, 126).m_171488_(-32.0F, -15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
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
		.m_171514_(8, 126).m_171488_(-8.0F, 9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

		PartDefinition bone4 = piker.m_171599_("bone4", CubeListBuilder.m_171558_().m_171514_(20, 126).m_171488_(-28.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(20, 126).m_171488_(-28.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(20, 126).m_171488_(-27.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(20, 126).m_171488_(-26.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(20, 126).m_171488_(-28.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(20, 126).m_171488_(-27.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(20, 126).m_171488_(-24.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(20, 126).m_171488_(-23.0F, -5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(20, 126).m_171488_(-21.0F, -7.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

		PartDefinition bone5 = piker.m_171599_("bone5", CubeListBuilder.m_171558_().m_171514_(12, 126).m_171488_(-22.0F, -11.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(12, 126).m_171488_(-24.0F, -9.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(12, 126).m_171488_(-23.0F, -8.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(12, 126).m_171488_(-14.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(12, 126).m_171488_(-12.0F, 3.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(12, 126).m_171488_(-10.0F, 5.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

		PartDefinition bone6 = piker.m_171599_("bone6", CubeListBuilder.m_171558_().m_171514_(28, 126).m_171488_(-2.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(28, 126).m_171488_(-1.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(28, 126).m_171488_(-1.0F, 14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

		PartDefinition bone7 = piker.m_171599_("bone7", CubeListBuilder.m_171558_().m_171514_(24, 126).m_171488_(-2.0F, 13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(24, 126).m_171488_(-1.0F, 13.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(24, 126).m_171488_(-3.0F, 14.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(24, 126).m_171488_(-3.0F, 15.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(12.5253F, -2.5708F, -0.4204F));

		// Two stacked boxes from the same texture region: a full-width band and a narrower strip
		// below it.
		PartDefinition skirt = body.m_171599_("skirt", CubeListBuilder.m_171558_().m_171514_(32, 35).m_171488_(-5.0F, 0.0F, -2.5F, 10.0F, 3.0F, 6.0F, new CubeDeformation(0.0F))
		.m_171514_(32, 35).m_171488_(-4.0F, 3.0F, -2.5F, 8.0F, 1.5F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -3.0F, -1.7F));

		// The left arm mirrors the right arm's x offset but not its rotation, so the two arms
		// start in different poses.
		PartDefinition left_arm = body.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171423_(5.0F, -10.0F, -1.0F, -0.9997F, 0.1103F, -0.1475F));

		// Left-side pieces reuse the right side's texture regions, with mirroring switched on for
		// each box and off again after it.
		PartDefinition left_gauntlet = left_arm.m_171599_("left_gauntlet", CubeListBuilder.m_171558_().m_171514_(32, 51).m_171480_().m_171488_(0.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(-0.01F)).m_171555_(false), PartPose.m_171419_(-1.0F, -2.0F, 0.0F));

		PartDefinition leftArm_r3 = left_gauntlet.m_171599_("leftArm_r3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171480_().m_171488_(-3.0F, -1.0F, -2.0F, 6.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(3.5F, 11.5F, 0.0F, 0.0F, 1.5708F, 0.0F));

		PartDefinition leftArm_r2 = left_gauntlet.m_171599_("leftArm_r2", CubeListBuilder.m_171558_().m_171514_(64, 33).m_171480_().m_171488_(-3.0F, 6.5F, -4.5F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false)
		.m_171514_(0, 73).m_171480_().m_171488_(-3.0F, 2.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// left_shoulder and leftArm_r1 hold no cubes; the visible left shoulder piece is
		// leftArm_r4 under left_shoulder2.
		PartDefinition left_shoulder = left_arm.m_171599_("left_shoulder", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 0.0F, 0.0F));

		PartDefinition leftArm_r1 = left_shoulder.m_171599_("leftArm_r1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));

		PartDefinition left_shoulder2 = left_arm.m_171599_("left_shoulder2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.0F, -3.0F, 0.0F, 0.0F, 0.0F, -0.3491F));

		PartDefinition leftArm_r4 = left_shoulder2.m_171599_("leftArm_r4", CubeListBuilder.m_171558_().m_171514_(108, 116).m_171480_().m_171488_(-4.5F, -3.5F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.1F)).m_171555_(false), PartPose.m_171423_(0.0F, 3.0F, 0.0F, -3.1416F, 0.0F, -3.1416F));

		// The shield's face and centre boss are its own boxes, and the three rotated children add
		// angled strips and a turned boss piece. Those children have no fields, so they move only
		// with the shield.
		PartDefinition shield = left_arm.m_171599_("shield", CubeListBuilder.m_171558_().m_171514_(218, 80).m_171488_(-0.4268F, -10.5F, -4.0F, 1.0F, 21.0F, 8.0F, new CubeDeformation(0.0F))
		.m_171514_(244, 90).m_171488_(0.3232F, -1.5F, -1.5F, 1.0F, 3.0F, 3.0F, new CubeDeformation(-0.4F)), PartPose.m_171423_(4.4268F, 9.5F, 4.0F, 1.034F, 0.145F, 0.413F));

		PartDefinition shield_4_r1 = shield.m_171599_("shield_4_r1", CubeListBuilder.m_171558_().m_171514_(236, 104).m_171488_(0.0F, -10.5F, 0.0F, 1.0F, 21.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5732F, 0.0F, -4.0F, 0.0F, -2.618F, 0.0F));

		PartDefinition shield_3_r1 = shield.m_171599_("shield_3_r1", CubeListBuilder.m_171558_().m_171514_(236, 80).m_171488_(-1.0F, -10.5F, 0.0F, 1.0F, 21.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5732F, 0.0F, 4.0F, 0.0F, -0.5236F, 0.0F));

		PartDefinition shield_1_r1 = shield.m_171599_("shield_1_r1", CubeListBuilder.m_171558_().m_171514_(244, 80).m_171488_(-0.5F, -2.5F, -2.5F, 1.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.3232F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// Legs hang from statue, not body, so torso yaw from applyMountedLook does not turn them;
		// the thigh and knee rotations on the right leg mirror the left in sign.
		PartDefinition left_leg = statue.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 4.25F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(5.5F, -12.0F, 1.0F, -0.9599F, 0.0F, -0.6109F));

		PartDefinition left_knee = left_leg.m_171599_("left_knee", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 7.75F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
		.m_171514_(56, 0).m_171480_().m_171488_(-2.0F, 1.35F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)).m_171555_(false)
		.m_171514_(0, 69).m_171480_().m_171488_(-2.0F, 0.0F, -2.75F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)).m_171555_(false), PartPose.m_171423_(0.0F, 4.25F, 0.0F, 0.8635F, -0.4891F, 0.3819F));

		// The skirt plates sit on the thighs with a zero pose, so they follow the thigh's rotation
		// but not the knee's.
		PartDefinition left_skirt_plate = left_leg.m_171599_("left_skirt_plate", CubeListBuilder.m_171558_().m_171514_(32, 35).m_171488_(2.1F, 0.0F, -3.2F, 0.6F, 7.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition right_leg = statue.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 4.25F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-5.5F, -12.0F, 1.0F, -0.9599F, 0.0F, 0.6109F));

		PartDefinition right_knee = right_leg.m_171599_("right_knee", CubeListBuilder.m_171558_().m_171514_(48, 51).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 7.75F, 4.0F, new CubeDeformation(0.0F))
		.m_171514_(56, 0).m_171488_(-2.0F, 1.35F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F))
		.m_171514_(0, 69).m_171488_(-2.0F, 0.0F, -2.75F, 4.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)), PartPose.m_171423_(0.0F, 4.25F, 0.0F, 0.8635F, 0.4891F, -0.3819F));

		PartDefinition right_skirt_plate = right_leg.m_171599_("right_skirt_plate", CubeListBuilder.m_171558_().m_171514_(32, 35).m_171488_(-2.7F, 0.0F, -3.2F, 0.6F, 7.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// The neck and head group is tilted about x, and every head piece is a child, so
		// applyCombatHorseMotion nods and turns them together.
		PartDefinition horse_head_parts = horse_reference.m_171599_("horse_head_parts", CubeListBuilder.m_171558_().m_171514_(0, 163).m_171488_(-2.05F, -6.0F, -2.0F, 4.0F, 12.0F, 7.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 192).m_171488_(-2.05F, -6.0F, 0.0F, 4.0F, 12.0F, 5.0F, new CubeDeformation(0.2F)), PartPose.m_171423_(0.0F, -20.0F, -12.0F, 0.5236F, 0.0F, 0.0F));

		PartDefinition horse_head = horse_head_parts.m_171599_("horse_head", CubeListBuilder.m_171558_().m_171514_(0, 141).m_171488_(-3.0F, -11.0F, -2.0F, 6.0F, 5.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition horse_left_ear = horse_head.m_171599_("horse_left_ear", CubeListBuilder.m_171558_().m_171514_(19, 144).m_171488_(0.55F, -13.0F, 4.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(-0.001F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition horse_right_ear = horse_head.m_171599_("horse_right_ear", CubeListBuilder.m_171558_().m_171514_(19, 144).m_171488_(-2.55F, -13.0F, 4.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(-0.001F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition horse_mane = horse_head_parts.m_171599_("horse_mane", CubeListBuilder.m_171558_().m_171514_(56, 164).m_171488_(-1.0F, -11.0F, 5.01F, 2.0F, 16.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition horse_upper_mouth = horse_head_parts.m_171599_("horse_upper_mouth", CubeListBuilder.m_171558_().m_171514_(0, 153).m_171488_(-2.0F, -11.0F, -7.0F, 4.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition horse_left_saddle_mouth = horse_head_parts.m_171599_("horse_left_saddle_mouth", CubeListBuilder.m_171558_().m_171514_(29, 133).m_171488_(2.0F, -9.0F, -6.0F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition horse_right_saddle_mouth = horse_head_parts.m_171599_("horse_right_saddle_mouth", CubeListBuilder.m_171558_().m_171514_(29, 133).m_171488_(-3.0F, -9.0F, -6.0F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// The reins are zero-width planes rotated by -0.5236 about x, cancelling the group's
		// +0.5236 tilt on the same axis, so they stay level relative to horse_reference.
		PartDefinition horse_left_saddle_line = horse_head_parts.m_171599_("horse_left_saddle_line", CubeListBuilder.m_171558_().m_171514_(32, 130).m_171488_(3.1F, -6.0F, -8.0F, 0.0F, 3.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.5236F, 0.0F, 0.0F));

		PartDefinition horse_right_saddle_line = horse_head_parts.m_171599_("horse_right_saddle_line", CubeListBuilder.m_171558_().m_171514_(32, 130).m_171488_(-3.1F, -6.0F, -8.0F, 0.0F, 3.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.5236F, 0.0F, 0.0F));

		PartDefinition horse_head_saddle = horse_head_parts.m_171599_("horse_head_saddle", CubeListBuilder.m_171558_().m_171514_(1, 129).m_171488_(-3.0F, -11.0F, -1.9F, 6.0F, 5.0F, 6.0F, new CubeDeformation(0.22F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition horse_mouth_saddle_wrap = horse_head_parts.m_171599_("horse_mouth_saddle_wrap", CubeListBuilder.m_171558_().m_171514_(19, 128).m_171488_(-2.0F, -11.0F, -4.0F, 4.0F, 5.0F, 2.0F, new CubeDeformation(0.2F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// Each horse leg pairs a base box with a 0.1-inflated overlay from another texture region;
		// on the left legs only the base box is mirrored.
		PartDefinition horse_left_hind_leg = horse_reference.m_171599_("horse_left_hind_leg", CubeListBuilder.m_171558_().m_171514_(48, 149).m_171480_().m_171488_(-3.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
		.m_171514_(65, 148).m_171488_(-3.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.1F)), PartPose.m_171419_(4.0F, -10.0F, 7.0F));

		PartDefinition horse_right_hind_leg = horse_reference.m_171599_("horse_right_hind_leg", CubeListBuilder.m_171558_().m_171514_(48, 149).m_171488_(-1.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.0F))
		.m_171514_(65, 148).m_171488_(-1.0F, -1.01F, -1.0F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.1F)), PartPose.m_171419_(-4.0F, -10.0F, 7.0F));

		PartDefinition horse_left_front_leg = horse_reference.m_171599_("horse_left_front_leg", CubeListBuilder.m_171558_().m_171514_(48, 149).m_171480_().m_171488_(-3.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
		.m_171514_(65, 148).m_171488_(-3.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.1F)), PartPose.m_171419_(4.0F, -10.0F, -10.0F));

		PartDefinition horse_right_front_leg = horse_reference.m_171599_("horse_right_front_leg", CubeListBuilder.m_171558_().m_171514_(48, 149).m_171488_(-1.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.0F))
		.m_171514_(65, 148).m_171488_(-1.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, new CubeDeformation(0.1F)), PartPose.m_171419_(-4.0F, -10.0F, -10.0F));

		// The 256x256 texture size must match the sheet bound at render time for the UV offsets
		// above to land correctly.
		return LayerDefinition.m_171565_(meshdefinition, 256, 256);
	}

	/**
	 * Hands the baked root to the base class, which searches it by part name when applying
	 * keyframe channels.
	 */
	@Override
	public ModelPart m_142109_() {
		return root;
	}

	/**
	 * Per-frame pose pipeline, and the order matters because each later step adds to what earlier
	 * ones left. The clip resets and poses every part, the gait resets and re-poses only the horse
	 * bones, combat motion adds offsets to horse parts, and the look adds yaw to body and head and
	 * roll to horse_reference.
	 */
	@Override
	public void m_6973_(SageCavalryEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Fractional part of ageInTicks, used as the partial tick for interpolation; e.g. 123.4
		// gives 0.4.
		float partial = Mth.m_14187_(ageInTicks);
		// While riding a living mount, the mount's walk-animation speed at this partial tick
		// drives clip choice and gait; otherwise the rider's own limbSwingAmount is used.
		float movement = entity.m_20202_() instanceof LivingEntity mount ? mount.f_267362_.m_267711_(partial) : limbSwingAmount;
		AnimationDefinition animation = animationFor(entity, movement);
		// The action age gets the same fraction added so one-shot clips advance smoothly between
		// ticks; e.g. 6 action ticks at fraction 0.4 gives 6.4.
		float actionAge = entity.actionAgeTicks() + Mth.m_14187_(ageInTicks);
		// Looping clips run on the continuous ageInTicks, while one-shot clips run on the remapped
		// action age and so start from their first frame whenever the action age starts again.
		applyAnimation(animation, animation.f_232256_() ? ageInTicks : actionClipTicks(entity, animation, actionAge));
		applyMovingHorseGait(ageInTicks, movement);
		applyCombatHorseMotion(entity);
		// Look and lean are skipped while the death counter is nonzero and during AWAKENING, so
		// those poses come from the clip, gait and combat motion alone.
		if (entity.m_20202_() instanceof LivingEntity mount && entity.f_20919_ == 0 && entity.state() != StatueEntityState.AWAKENING) {
			// The mount's yaw interpolated between its previous and current tick values by the
			// partial tick.
			float yaw = Mth.m_14189_(partial, mount.f_19859_, mount.m_146908_());
			// Head yaw relative to the mount, wrapped into -180 to 180; e.g. a head at 170 on a
			// mount at -170 gives 340, wrapped to -20.
			float look = Mth.m_14177_(Mth.m_14189_(partial, entity.f_20886_, entity.f_20885_) - yaw);
			// The third argument is the mount's wrapped yaw change over the last tick, which
			// applyMountedLook uses as the turn rate for leaning.
			applyMountedLook(look, entity.state() == StatueEntityState.CHARGE, Mth.m_14177_(mount.m_146908_() - mount.f_19859_), movement);
		}
	}

	/**
	 * Splits the relative look yaw between torso and head and leans the horse into turns;
	 * everything is added to the current rotations, so it must run after the clip has posed the
	 * parts. Example, not charging, relativeYaw 30: total 30, the torso takes 15 degrees, the head
	 * the other 15, and as the head's child position adds both it faces 30. Charging with the same
	 * input: total 10, torso 2, head 8.
	 */
	void applyMountedLook(float relativeYaw, boolean charging, float turnDegrees, float movement) {
		// Charging narrows the allowed look from ±40 to ±10 degrees, and the torso share below
		// from ±20 to ±2.
		float total = Mth.m_14036_(relativeYaw, charging ? -10.0F : -40.0F, charging ? 10.0F : 40.0F);
		float torso = Mth.m_14036_(total * 0.5F, charging ? -2.0F : -20.0F, charging ? 2.0F : 20.0F);
		// Degrees are converted to radians before they are added to the part yaw.
		body.f_104204_ += torso * (float) (Math.PI / 180.0);
		head.f_104204_ += (total - torso) * (float) (Math.PI / 180.0);
		// The lean grows with both turn rate and movement and is capped at ±0.055 rad; e.g. 5
		// degrees at movement 0.5 gives 0.03, while 20 degrees gives 0.12, capped to 0.055. A
		// mount with zero movement never leans.
		float lean = Mth.m_14036_(turnDegrees * movement * 0.012F, -0.055F, 0.055F);
		horse_reference.f_104205_ += lean;
	}

	/**
	 * Built once when the class initializes; it holds only horse_ channels, so
	 * applyMovingHorseGait never touches rider bones.
	 */
	static final AnimationDefinition HORSE_GAIT = horseGait();

	// Keeps only the horse channels of the walk clip so the gait can be layered over any rider animation.
	private static AnimationDefinition horseGait() {
		AnimationDefinition source = SageCavalryMountedAnimations.preview_walk;
		// Length copied from the walk clip and the result marked looping, so the gait repeats
		// whether or not the source loops.
		AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(source.f_232255_()).m_232274_();
		source.f_232257_().forEach((bone, channels) -> {
			// Bones are matched by the horse_ prefix, so horse_reference and every horse part
			// channel are kept and all rider channels are dropped; a horse bone renamed without
			// the prefix silently leaves the gait.
			if (bone.startsWith("horse_")) channels.forEach(channel -> builder.m_232279_(bone, channel));
		});
		return builder.m_232282_();
	}

	/**
	 * Swaps the horse bones' clip pose for a weighted walk cycle while moving; at movement 0.01 or
	 * below it returns at once, leaving the clip's horse pose intact.
	 */
	void applyMovingHorseGait(float age, float movement) {
		if (movement <= 0.01F) return;
		// Resetting only the gait's bones discards what the rider clip set on them, while rider
		// bones keep their clip pose; names not found in the tree are skipped.
		HORSE_GAIT.f_232257_().keySet().forEach(bone -> m_233393_(bone).ifPresent(ModelPart::m_233569_));
		// Time is age in milliseconds (50 per tick), sped up 1.5x above movement 0.35, the same
		// threshold animationFor uses for the run clip. The weight is movement doubled and capped
		// at 1, e.g. 0.2 gives 0.4 and 0.5 or more gives full strength.
		KeyframeAnimations.m_232319_(this, HORSE_GAIT, (long) (age * 50.0F * (movement > 0.35F ? 1.5F : 1.0F)), Mth.m_14036_(movement * 2.0F, 0.0F, 1.0F), animationScratch);
	}

	// Remaps the action age so the clip reaches its strike frame on the entity's hit tick.
	private static float actionClipTicks(SageCavalryEntity entity, AnimationDefinition animation, float age) {
		// Lance thrust: the first 8 action ticks cover clip ticks 0 to 11.666, and the next 12
		// cover 11.666 to 20. E.g. age 4 gives 5.833, age 8 gives 11.666, age 14 gives 15.833, and
		// age 20 or more stays at 20.
		if (animation == SageCavalryMountedAnimations.preview_lance_thrust) {
			int hit = 8; int end = 20;
			return age <= hit ? 11.666F * Mth.m_14036_(age / hit, 0.0F, 1.0F)
				: Mth.m_14179_(Mth.m_14036_((age - hit) / (end - hit), 0.0F, 1.0F), 11.666F, 20.0F);
		}
		// Charge: a 14-tick windup maps to clip ticks 0 to 11.334, and the next 28 ticks stretch
		// to 120. E.g. age 7 gives 5.667, age 28 gives 65.667, and age 42 or more stays at 120;
		// applyAnimation still caps one-shot clips at their length.
		if (animation == SageCavalryMountedAnimations.preview_charge) {
			int windup = 14; int end = windup + 28;
			return age <= windup ? 11.334F * Mth.m_14036_(age / windup, 0.0F, 1.0F)
				: Mth.m_14179_(Mth.m_14036_((age - windup) / (end - windup), 0.0F, 1.0F), 11.334F, 120.0F);
		}
		// Any other clip plays at the raw action age.
		return age;
	}

	/**
	 * Poses the model from a named clip without an entity; unknown names fall back to idle.
	 * Seconds become ticks, so 1.5 seconds gives 30, capped by applyAnimation for one-shot clips.
	 */
	public void applyPreviewPose(String pose, float seconds) {
		var animation = switch (pose) {
			case "walk" -> SageCavalryMountedAnimations.preview_walk;
			case "charge" -> SageCavalryMountedAnimations.preview_charge;
			default -> SageCavalryMountedAnimations.preview_idle;
		};
		applyAnimation(animation, seconds * 20.0F);
	}

	/**
	 * Replays the transforms from root down to body, following the parent chain built in
	 * createBodyLayer, then adds a fixed offset, leaving the PoseStack in a frame that follows the
	 * animated torso. Poses are read as they stand at call time, so the result matches what is
	 * drawn only after that frame's setup has run.
	 */
	public void applyRiderCapeAnchor(PoseStack poses) {
		root.m_104299_(poses);
		horse_reference.m_104299_(poses);
		horse_body.m_104299_(poses);
		horse_saddle.m_104299_(poses);
		rider_root.m_104299_(poses);
		statue.m_104299_(poses);
		body.m_104299_(poses);
		// A fixed translation in the stack's current frame after the body transform rather than a
		// baked part; the phase-two cape uses phase2_cape_anchor instead.
		poses.m_252880_(0.0F, -0.5F, 2.15F);
	}

	/**
	 * Same chain as the rider cape down to body, then the baked phase2_cape_anchor offset.
	 */
	public void applyPhaseTwoCapeAnchor(PoseStack poses) {
		root.m_104299_(poses);
		horse_reference.m_104299_(poses);
		horse_body.m_104299_(poses);
		horse_saddle.m_104299_(poses);
		rider_root.m_104299_(poses);
		statue.m_104299_(poses);
		body.m_104299_(poses);
		phase2CapeAnchor.m_104299_(poses);
	}

	/**
	 * Ends at an anchor with a zero baked pose, so the result is the body frame itself unless a
	 * clip moves the anchor.
	 */
	public void applyPhaseTwoBodyShardsAnchor(PoseStack poses) {
		root.m_104299_(poses);
		horse_reference.m_104299_(poses);
		horse_body.m_104299_(poses);
		horse_saddle.m_104299_(poses);
		rider_root.m_104299_(poses);
		statue.m_104299_(poses);
		body.m_104299_(poses);
		phase2BodyShardsAnchor.m_104299_(poses);
	}

	/**
	 * The head anchor lies under head, so head is applied too; this frame picks up the look yaw
	 * added to both body and head.
	 */
	public void applyPhaseTwoHeadShardsAnchor(PoseStack poses) {
		root.m_104299_(poses);
		horse_reference.m_104299_(poses);
		horse_body.m_104299_(poses);
		horse_saddle.m_104299_(poses);
		rider_root.m_104299_(poses);
		statue.m_104299_(poses);
		body.m_104299_(poses);
		head.m_104299_(poses);
		phase2HeadShardsAnchor.m_104299_(poses);
	}

	/**
	 * The horse anchor sits under horse_body, so the chain stops there and no rider transform is
	 * applied.
	 */
	public void applyPhaseTwoHorseShardsAnchor(PoseStack poses) {
		root.m_104299_(poses);
		horse_reference.m_104299_(poses);
		horse_body.m_104299_(poses);
		phase2HorseShardsAnchor.m_104299_(poses);
	}

	/**
	 * Adds a one-shot lunge to the horse during melee, shield bash and charge; other states return
	 * with no change. Offsets depend only on action age and are added on top of the clip and gait.
	 */
	private void applyCombatHorseMotion(SageCavalryEntity entity) {
		StatueEntityState state = entity.state();
		if (state != StatueEntityState.MELEE_ATTACK && state != StatueEntityState.SHIELD_BASH && state != StatueEntityState.CHARGE) return;
		// Charge spreads the motion over 30 ticks, the other attacks over 20.
		float duration = state == StatueEntityState.CHARGE ? 30.0F : 20.0F;
		// Progress is held to 0..1, so after the duration both sines are zero and the horse
		// returns to its underlying pose.
		float progress = Mth.m_14036_(entity.actionAgeTicks() / duration, 0.0F, 1.0F);
		// impact rises from 0 to 1 at mid-action and back to 0, and cycle makes one full swing,
		// positive in the first half and negative in the second. E.g. melee at tick 5: progress
		// 0.25, impact about 0.707, cycle 1; at tick 10 impact is 1 and cycle 0.
		float impact = Mth.m_14031_(progress * (float) Math.PI);
		float cycle = Mth.m_14031_(progress * (float) Math.PI * 2.0F);
		// At peak impact the body pitches by -0.075 rad and the neck group by +0.105.
		horse_body.f_104203_ += -0.075F * impact; horse_head_parts.f_104203_ += 0.105F * impact; horse_head_parts.f_104204_ += 0.035F * cycle;
		// Front legs swing opposite each other, and each hind leg opposite the front leg on its
		// side, giving a diagonal stride; e.g. cycle 1 adds 0.16 to the left front and 0.12 to the
		// right hind.
		horse_tail.f_104205_ += 0.09F * cycle; horse_left_front_leg.f_104203_ += 0.16F * cycle; horse_right_front_leg.f_104203_ -= 0.16F * cycle;
		horse_left_hind_leg.f_104203_ -= 0.12F * cycle; horse_right_hind_leg.f_104203_ += 0.12F * cycle;
	}

	/**
	 * State is checked before movement and the first match wins: charge, then melee or shield bash
	 * (both use the lance thrust), then blocking, which picks walk-guard when moving and
	 * raise-shield when still. Otherwise above 0.35 runs, above 0.01 walks, and anything else
	 * idles; e.g. movement 0.2 gives the walk clip.
	 */
	private static AnimationDefinition animationFor(SageCavalryEntity entity, float movement) {
		StatueEntityState state = entity.state();
		if (state == StatueEntityState.CHARGE) return SageCavalryMountedAnimations.preview_charge;
		if (state == StatueEntityState.MELEE_ATTACK || state == StatueEntityState.SHIELD_BASH) return SageCavalryMountedAnimations.preview_lance_thrust;
		if (state == StatueEntityState.BLOCKING) return movement > 0.01F ? SageCavalryMountedAnimations.preview_walk_guard : SageCavalryMountedAnimations.preview_raise_shield;
		if (movement > 0.35F) return SageCavalryMountedAnimations.preview_run_lance;
		if (movement > 0.01F) return SageCavalryMountedAnimations.preview_walk;
		return SageCavalryMountedAnimations.preview_idle;
	}

	/**
	 * Every part is reset first, so the clip's values replace the previous frame's pose instead of
	 * adding to it.
	 */
	private void applyAnimation(AnimationDefinition animation, float ageTicks) {
		for (ModelPart part : parts) part.m_233569_();
		// Negative ages count as 0, and one-shot clips hold their last frame past their length in
		// ticks (seconds x 20); e.g. a 1.5-second clip stops at 30 ticks.
		float ticks = animation.f_232256_() ? Math.max(0.0F, ageTicks) : Math.min(Math.max(0.0F, ageTicks), animation.f_232255_() * 20.0F);
		// 50 ms per tick, truncated to whole milliseconds; e.g. 30 ticks gives 1500 ms.
		long millis = (long) (ticks * 50.0F);
		// Full weight 1.0, unlike the gait's movement-based weight.
		KeyframeAnimations.m_232319_(this, animation, millis, 1.0F, animationScratch);
	}

	/**
	 * Draws only the horse_reference subtree; every part defined in createBodyLayer descends from
	 * it, so the whole rig is drawn, but root's own transform is not applied here even though the
	 * anchor methods apply it.
	 */
	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		horse_reference.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
