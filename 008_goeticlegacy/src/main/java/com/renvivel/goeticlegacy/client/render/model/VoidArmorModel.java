/*
 * Builds the part tree of an armour set with two swinging braids under the helmet and a two-piece
 * cape under the chest cloth, and animates the braids and cape from the wearer's movement.
 * createBodyLayer defines the parts by string name, and the constructor looks them up again by the
 * same names, so a renamed part must be changed in both places. setArmorSlot chooses which parts
 * show and stores the wearer and slot. m_7695_ then reads those two fields, and
 * clearMaterialContext resets them. prepareArmorPose and m_6973_ both end in animateSecondary,
 * which rewrites the braid and cape angles from speed, turning and time.
 */
package com.renvivel.goeticlegacy.client.render.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.voidarmor.VoidArmorVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;

/**
 * One instance can serve every armour slot, because setArmorSlot switches part groups on and off
 * instead of using separate meshes.
 */
public class VoidArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Wearer and slot last given to setArmorSlot; m_7695_ passes them to
     * VoidArmorVisuals.captureArmor. Both are null after clearMaterialContext or after a null
     * slot.
     */
    private LivingEntity materialWearer;
    private EquipmentSlot materialSlot;
    public final ModelPart head;
	public final ModelPart tail;
	public final ModelPart tailSegment1;
	public final ModelPart tailSegment2;
    /**
     * The four braid joints that animateBraid rotates: each base is the root_sway part of a braid
     * and each tip is its tip_sway child, all created by addBraidChain.
     */
    private final ModelPart tail1Base;
    private final ModelPart tail1Tip;
    private final ModelPart tail2Base;
    private final ModelPart tail2Tip;
	public final ModelPart hat;
	public final ModelPart body;
	public final ModelPart cube_r1;
	public final ModelPart bottom;
	public final ModelPart breast;
	public final ModelPart cloth;
	public final ModelPart cape;
	public final ModelPart cape1;
	public final ModelPart right_arm;
	public final ModelPart cube_r3;
	public final ModelPart rightShoulder;
	public final ModelPart left_arm;
	public final ModelPart cube_r5;
	public final ModelPart leftShoulder;
	public final ModelPart right_leg;
	public final ModelPart left_leg;

	/**
	 * Every lookup path here must match a name given in createBodyLayer or addBraidChain; the
	 * braid joints are two levels under the tail segments "1" and "2", inside a braid_frame part.
	 */
	public VoidArmorModel(ModelPart root) {
		super(root);
		this.head = root.m_171324_("head");
		this.tail = this.head.m_171324_("tail");
		this.tailSegment1 = this.tail.m_171324_("1");
		this.tailSegment2 = this.tail.m_171324_("2");
        // braid_frame itself is not kept, since only root_sway and tip_sway receive angles.
        this.tail1Base = this.tailSegment1.m_171324_("braid_frame").m_171324_("root_sway");
        this.tail1Tip = this.tail1Base.m_171324_("tip_sway");
        this.tail2Base = this.tailSegment2.m_171324_("braid_frame").m_171324_("root_sway");
        this.tail2Tip = this.tail2Base.m_171324_("tip_sway");
		this.hat = root.m_171324_("hat");
		this.body = root.m_171324_("body");
		this.cube_r1 = this.body.m_171324_("cube_r1");
		this.bottom = this.body.m_171324_("bottom");
		this.breast = this.body.m_171324_("breast");
		this.cloth = this.body.m_171324_("cloth");
		this.cape = this.cloth.m_171324_("cape");
		this.cape1 = this.cape.m_171324_("cape1");
		this.right_arm = root.m_171324_("right_arm");
		this.cube_r3 = this.right_arm.m_171324_("cube_r3");
		this.rightShoulder = this.right_arm.m_171324_("rightShoulder");
		this.left_arm = root.m_171324_("left_arm");
		this.cube_r5 = this.left_arm.m_171324_("cube_r5");
		this.leftShoulder = this.left_arm.m_171324_("leftShoulder");
		this.right_leg = root.m_171324_("right_leg");
		this.left_leg = root.m_171324_("left_leg");
	}

	/**
	 * The inner and outer layers return the same mesh as createBodyLayer, so both layer
	 * registrations get identical geometry.
	 */
	public static LayerDefinition createInnerLayer() {
		return createBodyLayer();
	}

	public static LayerDefinition createOuterLayer() {
		return createBodyLayer();
	}

	/**
	 * The texture coordinates used throughout assume the 128 by 128 size passed at the end of this
	 * method.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-5.0F, -9.0F, -4.5F, 10.0F, 9.0F, 9.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition cube2_r1 = head.m_171599_("cube2_r1", CubeListBuilder.m_171558_().m_171514_(24, 59).m_171488_(-1.0F, -6.0F, -4.0F, 6.0F, 3.0F, 6.0F, new CubeDeformation(0.0F))
		.m_171514_(38, 74).m_171488_(0.0F, -5.0F, -3.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.0F, -7.0F, -1.0F, -0.5236F, 0.0F, 0.0F));

		PartDefinition helmet_top_r1 = head.m_171599_("helmet_top_r1", CubeListBuilder.m_171558_().m_171514_(0, 18).m_171488_(-5.0F, -9.0F, -4.5F, 11.0F, 4.0F, 9.0F, new CubeDeformation(0.25F)), PartPose.m_171423_(-0.5F, 1.0F, -5.0F, -0.2618F, 0.0F, 0.0F));

		PartDefinition helmet_mouse_r1 = head.m_171599_("helmet_mouse_r1", CubeListBuilder.m_171558_().m_171514_(51, 92).m_171488_(-1.0F, -3.0F, -4.5F, 6.0F, 3.0F, 6.0F, new CubeDeformation(0.25F)), PartPose.m_171423_(-2.5F, 0.0F, -4.0F, 0.2618F, -0.7854F, -0.1745F));

		// The tail part has no cubes of its own and only groups the two braid segments under the
		// head, so the braids follow the head pose.
		PartDefinition tail = head.m_171599_("tail", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// Segment "1" sits 1.5 units to one side with a small roll, and segment "2" mirrors it at
		// +1.5 with the opposite roll.
		PartDefinition tailSegment1Def = tail.m_171599_("1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.5F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0873F));
        addBraidChain(tailSegment1Def, "cube3_r1", "cube4_r1");

		PartDefinition tailSegment2Def = tail.m_171599_("2", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.5F, 0.0F, 0.0F, 0.0F, 0.0F, -0.0873F));
        addBraidChain(tailSegment2Def, "cube3_r2", "cube4_r2");

		// The hat part has no cubes, but the constructor and prepareArmorPose still need it to
		// exist.
		PartDefinition hat = partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 31).m_171488_(-5.0F, 0.0F, -3.0F, 10.0F, 12.0F, 6.0F, new CubeDeformation(0.25F))
		.m_171514_(32, 31).m_171488_(-5.0F, 0.0F, -3.0F, 10.0F, 12.0F, 6.0F, new CubeDeformation(0.5F))
		.m_171514_(38, 68).m_171488_(-2.0F, 8.0F, -4.0F, 4.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(40, 29).m_171488_(-1.0F, 12.0F, -4.0F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition cube_r1 = body.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(82, 6).m_171488_(-2.0F, 0.0F, 0.0F, 4.0F, 8.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 12.0F, -3.5F, -0.0436F, 0.0F, 0.0F));

		PartDefinition bottom = body.m_171599_("bottom", CubeListBuilder.m_171558_().m_171514_(38, 0).m_171488_(-5.0F, 0.0F, -2.0F, 10.0F, 11.0F, 5.0F, new CubeDeformation(0.3F)), PartPose.m_171423_(0.0F, 10.0F, 0.0F, 0.2182F, 0.0F, 0.0F));

		PartDefinition breast = body.m_171599_("breast", CubeListBuilder.m_171558_().m_171514_(64, 16).m_171488_(-2.0F, -3.0F, -1.5F, 9.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-2.5F, 3.0F, -3.5F));

		PartDefinition cloth = body.m_171599_("cloth", CubeListBuilder.m_171558_().m_171514_(64, 38).m_171488_(-2.0F, -3.5F, -1.5F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
		.m_171514_(64, 38).m_171488_(5.0F, -3.5F, -1.5F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-2.5F, 3.0F, -2.5F));

		PartDefinition cape = cloth.m_171599_("cape", CubeListBuilder.m_171558_().m_171514_(0, 62).m_171488_(-4.5F, -1.0F, -0.5F, 9.0F, 10.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.5F, -2.0F, 6.0F, 0.1309F, 0.0F, 0.0F));

		PartDefinition cape1 = cape.m_171599_("cape1", CubeListBuilder.m_171558_().m_171514_(48, 65).m_171488_(-4.5F, 0.0F, -0.5F, 9.0F, 8.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 9.0F, 0.0F, 0.1745F, 0.0F, 0.0F));

		// The first cube is mirrored through m_171480_, and m_171555_(false) switches mirroring
		// off again, so only that cube is affected.
		PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(16, 77).m_171480_().m_171488_(-3.0F, -1.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.4F)).m_171555_(false)
		.m_171514_(54, 76).m_171488_(-3.0F, -1.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.3F))
		.m_171514_(80, 24).m_171488_(-4.0F, 4.0F, -2.0F, 3.0F, 5.0F, 4.0F, new CubeDeformation(0.5F))
		.m_171514_(82, 0).m_171488_(-3.0F, 6.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.26F))
		, PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

		PartDefinition cube_r3 = right_arm.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(24, 49).m_171480_().m_171488_(-2.5F, -1.0F, -3.0F, 7.0F, 4.0F, 6.0F, new CubeDeformation(0.15F)).m_171555_(false), PartPose.m_171423_(-4.0F, -2.0F, 0.0F, 0.0F, 0.0F, -0.4363F));

		// This joint is rotated about half a turn on both X and Z, and its child turns back by
		// about half a turn on Y, so the shoulder cubes end up reoriented relative to the arm.
		PartDefinition rightShoulder = right_arm.m_171599_("rightShoulder", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.0F, -0.25F, 0.0F, -3.1416F, 0.0F, 3.0543F));

		PartDefinition rightShoulder_r1 = rightShoulder.m_171599_("rightShoulder_r1", CubeListBuilder.m_171558_().m_171514_(8, 111).m_171480_().m_171488_(-3.0F, -2.5F, -3.0F, 6.0F, 7.0F, 6.0F, new CubeDeformation(0.1F)).m_171555_(false)
		.m_171514_(9, 98).m_171480_().m_171488_(-3.0F, -2.5F, -3.0F, 6.0F, 7.0F, 6.0F, new CubeDeformation(-0.25F)).m_171555_(false), PartPose.m_171423_(-0.5F, -0.5F, 0.0F, 0.0F, 3.1416F, 0.0F));

		PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(16, 77).m_171488_(-1.0F, -1.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.4F))
		.m_171514_(54, 76).m_171480_().m_171488_(-1.0F, -1.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.3F)).m_171555_(false)
		.m_171514_(80, 24).m_171480_().m_171488_(1.0F, 4.0F, -2.0F, 3.0F, 5.0F, 4.0F, new CubeDeformation(0.5F)).m_171555_(false)
		.m_171514_(82, 0).m_171480_().m_171488_(-1.0F, 6.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.26F)).m_171555_(false), PartPose.m_171419_(5.0F, 2.0F, 0.0F));

		PartDefinition cube_r5 = left_arm.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(24, 49).m_171488_(-4.5F, -1.0F, -3.0F, 7.0F, 4.0F, 6.0F, new CubeDeformation(0.5F)), PartPose.m_171423_(4.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.4363F));

		PartDefinition leftShoulder = left_arm.m_171599_("leftShoulder", CubeListBuilder.m_171558_().m_171514_(9, 98).m_171488_(-3.5F, -3.0F, -3.0F, 6.0F, 7.0F, 6.0F, new CubeDeformation(-0.25F))
		.m_171514_(9, 111).m_171488_(-3.5F, -3.0F, -3.0F, 6.0F, 7.0F, 6.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(2.0F, -0.25F, 0.0F, 0.0F, 0.0F, 0.0873F));

		PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 73).m_171488_(-2.0F, 6.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F))
		.m_171514_(64, 24).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F, new CubeDeformation(0.3F))
		.m_171514_(70, 76).m_171480_().m_171488_(-2.1F, 0.0F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.5F)).m_171555_(false)
		, PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

		PartDefinition armorRightLegCloth_r1 = right_leg.m_171599_("armorRightLegCloth_r1", CubeListBuilder.m_171558_().m_171514_(50, 49).m_171480_().m_171488_(-2.4F, 0.0F, -2.5F, 5.0F, 11.0F, 5.0F, new CubeDeformation(0.13F)).m_171555_(false), PartPose.m_171423_(-0.1F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0873F));

		PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(70, 76).m_171488_(-1.9F, 0.0F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.5F))
		.m_171514_(0, 73).m_171480_().m_171488_(-2.0F, 6.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)).m_171555_(false)
		.m_171514_(64, 24).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F, new CubeDeformation(0.3F)).m_171555_(false)
		, PartPose.m_171419_(1.9F, 12.0F, 0.0F));

		PartDefinition armorLeftLegCloth_r1 = left_leg.m_171599_("armorLeftLegCloth_r1", CubeListBuilder.m_171558_().m_171514_(50, 49).m_171488_(-2.6F, 0.0F, -2.5F, 5.0F, 11.0F, 5.0F, new CubeDeformation(0.12F)), PartPose.m_171423_(0.1F, 0.0F, 0.0F, 0.0F, 0.0F, -0.0873F));

		// The part names created above are what the constructor later asks for.
		return LayerDefinition.m_171565_(meshdefinition, 128, 128);
	}

    /**
     * Builds one braid as a chain: an empty frame pitched back at the braid's anchor, a root_sway
     * joint carrying the inner sheet, and a tip_sway joint carrying the outer sheet. The two cube
     * names differ per braid so that sibling names stay distinct.
     */
    private static void addBraidChain(PartDefinition braid, String innerName, String outerName) {
        // The value -0.7854 is used both as the frame pitch and to work out the tip pivot below,
        // so changing it moves the frame and the tip pivot together.
        float braidPitch = -0.7854f;
        float sinPitch = (float) Math.sin(braidPitch);
        float cosPitch = (float) Math.cos(braidPitch);
        PartDefinition braidFrame = braid.m_171599_("braid_frame", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0f, -9.0f, 3.0f, braidPitch, 0.0f, 0.0f));
        // root_sway is moved 4 units back along Z, and the inner sheet is moved +4 again, so the
        // sheet stays in place while the joint pivots 4 units forward of it.
        PartDefinition rootSway = braidFrame.m_171599_("root_sway", CubeListBuilder.m_171558_(),
            PartPose.m_171419_(0.0f, 0.0f, -4.0f));
        rootSway.m_171599_(innerName, CubeListBuilder.m_171558_().m_171514_(70, 47)
            .m_171488_(1.0f, -6.0f, -4.0f, 0.0f, 6.0f, 7.0f, new CubeDeformation(0.0f)),
            PartPose.m_171419_(-1.0f, 0.0f, 4.0f));
        // The Y and Z of this pivot equal the point (y 1, z 3) rotated about X by -braidPitch,
        // plus 4 to cancel root_sway's -4 Z offset. With sin = -0.7071 and cos = 0.7071 this gives
        // y = 0.7071 - 2.1213 = -1.414 and z = 0.7071 + 2.1213 + 4 = 6.828.
        PartDefinition tipSway = rootSway.m_171599_("tip_sway", CubeListBuilder.m_171558_(),
            PartPose.m_171419_(0.0f, cosPitch + 3.0f * sinPitch, -sinPitch + 3.0f * cosPitch + 4.0f));
        tipSway.m_171599_(outerName, CubeListBuilder.m_171558_().m_171514_(68, 0)
            .m_171488_(1.0f, -4.0f, 0.0f, 0.0f, 8.0f, 7.0f, new CubeDeformation(0.0f)),
            PartPose.m_171419_(-1.0f, 0.0f, 0.0f));
    }

    /**
     * Runs the inherited limb posing first, then overwrites the braid and cape angles, so the
     * secondary motion always sits on top of the base pose.
     */
    @Override
    public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        animateSecondary(entity, limbSwing, limbSwingAmount, ageInTicks);
    }

    /**
     * Copies the wearer model's seven fields and the poses of its seven top-level parts, so the
     * armour matches the body it covers. It then runs the secondary animation with values read
     * from the entity itself instead of the caller.
     */
    public void prepareArmorPose(HumanoidModel<?> wearer, LivingEntity entity) {
        this.f_102610_ = wearer.f_102610_;
        this.f_102817_ = wearer.f_102817_;
        this.f_102609_ = wearer.f_102609_;
        this.f_102608_ = wearer.f_102608_;
        this.f_102818_ = wearer.f_102818_;
        this.f_102816_ = wearer.f_102816_;
        this.f_102815_ = wearer.f_102815_;
        // Only the top-level parts are copied, which leaves the tail, cape and shoulder children
        // with the angles this class sets.
        this.head.m_104315_(wearer.f_102808_);
        this.hat.m_104315_(wearer.f_102809_);
        this.body.m_104315_(wearer.f_102810_);
        this.right_arm.m_104315_(wearer.f_102811_);
        this.left_arm.m_104315_(wearer.f_102812_);
        this.right_leg.m_104315_(wearer.f_102813_);
        this.left_leg.m_104315_(wearer.f_102814_);

        // Adding the partial tick to the tick count f_19797_ keeps the wind waves continuous
        // between ticks, in the same way as the interpolated f_267362_ readings passed with it.
        float partialTick = Minecraft.m_91087_().m_91296_();
        animateSecondary(
            entity,
            entity.f_267362_.m_267590_(partialTick),
            entity.f_267362_.m_267711_(partialTick),
            entity.f_19797_ + partialTick
        );
    }

    /**
     * Each flag below depends only on the slot. For HEAD only head and hat are shown. For CHEST
     * the body, cube_r1, breast, cloth, both arms and normally the cape are shown. For LEGS the
     * body and bottom are shown, with f_233556_ also set on body. For FEET only the legs are
     * shown. A null slot shows nothing.
     */
    public void setArmorSlot(EquipmentSlot slot, LivingEntity wearer) {
        // The wearer is stored only when a slot is given, so captureArmor never receives a wearer
        // without a slot.
        this.materialWearer = slot == null ? null : wearer;
        this.materialSlot = slot;

        this.head.f_104207_ = this.hat.f_104207_ = slot == EquipmentSlot.HEAD;
        this.body.f_104207_ = slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS;
        // body is shown for both CHEST and LEGS, but this second flag is set only for LEGS, while
        // bottom stays visible as its child.
        this.body.f_233556_ = slot == EquipmentSlot.LEGS;
        this.cube_r1.f_104207_ = this.breast.f_104207_ = this.cloth.f_104207_ = slot == EquipmentSlot.CHEST;
        this.right_arm.f_104207_ = this.left_arm.f_104207_ = slot == EquipmentSlot.CHEST;
        this.bottom.f_104207_ = slot == EquipmentSlot.LEGS;
        this.right_leg.f_104207_ = this.left_leg.f_104207_ = slot == EquipmentSlot.FEET;
        // This is true only for a client player for which m_108555_ is true, whose CAPE model part
        // is enabled and whose m_108561_ is non-null. Any other entity gives false.
        boolean hasNativeChestplateCape = wearer instanceof AbstractClientPlayer player
            && player.m_108555_()
            && player.m_36170_(PlayerModelPart.CAPE)
            && player.m_108561_() != null;
        // For a chest slot, the cape and its lower panel are shown only when that player check
        // fails.
        this.cape.f_104207_ = this.cape1.f_104207_ = slot == EquipmentSlot.CHEST && !hasNativeChestplateCape;
    }

    /**
     * Resets the stored wearer and slot without changing part visibility, so m_7695_ later passes
     * nulls to captureArmor.
     */
    public void clearMaterialContext() {
        this.materialWearer = null;
        this.materialSlot = null;
    }

    /**
     * The limb swing amount is limited to 0..1 here, so the tail and cape code can scale by motion
     * without going past full strength.
     */
    private void animateSecondary(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks) {
        float motion = Mth.m_14036_(limbSwingAmount, 0.0f, 1.0f);
        animateTail(entity, limbSwing, motion, ageInTicks);
        animateCape(entity, limbSwing, motion, ageInTicks);
    }

    /**
     * Both cape parts go through m_233569_ first, so each frame's angles are computed fresh and
     * not added to the previous ones. Every angle is bounded, so extreme velocity cannot flip the
     * cape.
     */
    private void animateCape(LivingEntity entity, float limbSwing, float motion, float ageInTicks) {
        this.cape.m_233569_();
        this.cape1.m_233569_();

        // Body yaw is in degrees and changes to radians here, so the two trig terms can split
        // horizontal velocity into a part along the body and a part across it.
        float bodyYawRad = entity.f_20883_ * ((float) Math.PI / 180.0f);
        Vec3 velocity = entity.m_20184_();
        // The along-body part is tripled and limited to -0.25..1, so moving backward can lower the
        // cape only slightly. For example, a forward speed of 0.2 gives 0.6.
        float forwardVelocity = Mth.m_14036_((float) (-velocity.f_82479_ * Mth.m_14031_(bodyYawRad)
            + velocity.f_82481_ * Mth.m_14089_(bodyYawRad)) * 3.0f, -0.25f, 1.0f);
        float lateralVelocity = Mth.m_14036_((float) (velocity.f_82479_ * Mth.m_14089_(bodyYawRad)
            + velocity.f_82481_ * Mth.m_14031_(bodyYawRad)) * 3.0f, -1.0f, 1.0f);
        // The per-tick change in body yaw goes through m_14177_, is converted to radians and
        // limited to ±0.35. A 10 degree turn gives about 0.175.
        float turnVelocity = Mth.m_14177_(entity.f_20883_ - entity.f_20884_);
        float turnInertia = Mth.m_14036_(turnVelocity * ((float) Math.PI / 180.0f), -0.35f, 0.35f);
        // Negative vertical velocity raises the cape and positive velocity lowers it. At -0.5 the
        // value is 0.225, while any value above 0.71 is capped at 0.32.
        float verticalAccel = Mth.m_14036_((float) -velocity.f_82480_ * 0.45f, -0.12f, 0.32f);
        // Two slow waves with unrelated rates give a wind motion of at most about ±0.05 that does
        // not repeat on a short cycle.
        float breeze = Mth.m_14031_(ageInTicks * 0.093f) * 0.032f
            + Mth.m_14031_(ageInTicks * 0.157f + 0.8f) * 0.018f;
        float runSway = Mth.m_14031_(limbSwing * 0.65f) * motion * 0.085f;
        // Only forward movement lifts the cape. At forward 0.6, motion 1 and no vertical speed,
        // the lift is 0.228 + 0.16 = 0.388.
        float trailLift = Math.max(0.0f, forwardVelocity) * 0.38f + motion * 0.16f + verticalAccel;
        // 0.1309 is the cape's build pitch, so a motionless entity keeps about that angle plus the
        // breeze. 0.16 is added while m_6047_ is true.
        float leanTrail = 0.1309f + trailLift + breeze + runSway
            + (entity.m_6047_() ? 0.16f : 0.0f);

        // Following the example above, the lean is about 0.52 and stays within 0.035..0.95.
        this.cape.f_104203_ = Mth.m_14036_(leanTrail, 0.035f, 0.95f);
        this.cape.f_104204_ = Mth.m_14036_(-lateralVelocity * 0.11f - turnInertia * 0.65f
            + Mth.m_14031_(ageInTicks * 0.071f) * (0.018f + motion * 0.04f), -0.30f, 0.30f);
        this.cape.f_104205_ = Mth.m_14036_(lateralVelocity * 0.055f + turnInertia * 0.22f, -0.14f, 0.14f);
        // The lower panel starts from its own build pitch of 0.1745 and takes about a third of the
        // lift. Its waves lag the upper panel, and it subtracts part of runSway so the two pieces
        // bend against each other.
        this.cape1.f_104203_ = Mth.m_14036_(0.1745f + trailLift * 0.32f
            + Mth.m_14031_(ageInTicks * 0.093f - 0.85f) * (0.055f + motion * 0.09f)
            + Mth.m_14031_(limbSwing * 0.65f - 1.0f) * motion * 0.13f
            - runSway * 0.28f, -0.10f, 0.62f);
    }

    /**
     * Both braids receive the same movement and turn inertia. Only their phase differs, so they
     * react together to turning while their idle sway stays out of step.
     */
    private void animateTail(LivingEntity entity, float limbSwing, float motion, float ageInTicks) {
        double speed = entity.m_20184_().m_165924_();
        // Horizontal speed and limb motion together make a 0..1 strength. A speed of 0.1 with
        // motion 1 gives 0.5 + 0.45, which is 0.95.
        float movement = Mth.m_14036_((float) speed * 5.0f + motion * 0.45f, 0.0f, 1.0f);
        float headYawRad = entity.m_6080_() * ((float) Math.PI / 180.0f);
        float lateralVelocity = (float) (entity.m_20184_().f_82479_ * Mth.m_14089_(headYawRad)
            + entity.m_20184_().f_82481_ * Mth.m_14031_(headYawRad));
        // The head yaw change per tick is limited to ±25 degrees before it becomes inertia, so a
        // fast camera swing cannot whip the braids past that limit.
        float turnVelocity = Mth.m_14036_(Mth.m_14177_(entity.f_20885_ - entity.f_20886_), -25.0f, 25.0f);
        // The braids swing opposite to the turn: 20 degrees per tick gives -20 × 0.01745 × 0.5 =
        // -0.175, plus at most ±0.18 from sideways velocity.
        float inertia = -turnVelocity * ((float) Math.PI / 180.0f) * 0.5f
            - Mth.m_14036_(lateralVelocity * 3.0f, -1.0f, 1.0f) * 0.18f;

        animateBraid(this.tail1Base, this.tail1Tip, limbSwing, motion, movement, ageInTicks, inertia, 0.0f);
        // The 0.55 phase offset shifts this braid's waves and run swing, so the two braids are
        // never in lockstep.
        animateBraid(this.tail2Base, this.tail2Tip, limbSwing, motion, movement, ageInTicks, inertia, 0.55f);
    }

    /**
     * Only the yaw of the root and tip joints is set, after m_233569_ resets each one. The root is
     * limited to ±0.46 and the tip to ±0.48.
     */
    private static void animateBraid(ModelPart root, ModelPart tip, float limbSwing,
                                     float motion, float movement, float ageInTicks, float inertia,
                                     float phaseOffset) {
        root.m_233569_();
        tip.m_233569_();

        float wind = ageInTicks * 0.085f + phaseOffset;
        // The root wave is a main wave plus a faster one at 0.28 strength, so the motion is not a
        // plain sine.
        float rootWave = Mth.m_14031_(wind)
            + Mth.m_14031_(ageInTicks * 0.137f + phaseOffset + 1.2f) * 0.28f;
        float tipWave = Mth.m_14031_(wind - 1.1f)
            + Mth.m_14031_(ageInTicks * 0.137f + phaseOffset + 0.1f) * 0.28f;
        // Limb swing drives a stride motion scaled by motion, so it fades to zero when the wearer
        // stands still.
        float runSwing = Mth.m_14031_(limbSwing * 0.6f + phaseOffset * 0.4f) * motion;

        // Idle sway strength grows from 0.055 at rest to 0.175 at full movement, and turn inertia
        // is added unscaled.
        root.f_104204_ = Mth.m_14036_(rootWave * (0.055f + movement * 0.12f)
            + runSwing * 0.09f + inertia, -0.46f, 0.46f);
        // The tip subtracts 35% of the root's final yaw, so it trails the root. A root yaw of 0.2
        // takes 0.07 off the tip.
        tip.f_104204_ = Mth.m_14036_(tipWave * (0.12f + movement * 0.18f)
            + Mth.m_14031_(limbSwing * 0.6f + phaseOffset * 0.4f - 1.0f) * motion * 0.12f
            + inertia * 0.85f - root.f_104204_ * 0.35f, -0.48f, 0.48f);
    }

    /**
     * When VoidArmorVisuals.captureArmor returns true, this model draws nothing itself. Otherwise
     * each of the seven top-level parts is drawn with the given light, overlay and colour.
     */
    @Override
    public void m_7695_(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer vertexConsumer,
                         int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (VoidArmorVisuals.captureArmor(this, this.materialWearer, this.materialSlot, poseStack)) {
            return;
        }

        // The tail, cape, shoulders and other child parts are drawn through these top-level parts,
        // so they need no calls of their own.
        head.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		hat.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        right_arm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        left_arm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        right_leg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        left_leg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
