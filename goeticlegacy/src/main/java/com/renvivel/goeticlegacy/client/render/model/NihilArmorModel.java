/*
 * Defines a humanoid armor mesh with extra plates and a cloth cape, and draws only the parts that
 * belong to the slot being rendered. The expected order is prepareArmorPose to copy the wearer's
 * pose, then setArmorSlot to pick the slot, then rendering. setArmorSlot stores the wearer and
 * slot that rendering passes to NihilArmorVisuals.captureArmor, and clearMaterialContext resets
 * them. If the capture does not take over, visitArmor walks each visible part tree and tags every
 * cube as plain, plate or cape. drawCube then sends cape cubes to the SageClothModel, and other
 * cubes draw themselves; because the visitor is public, the same walk can feed a different drawing
 * callback.
 */
package com.renvivel.goeticlegacy.client.render.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.model.sage.cloth.SageClothModel;
import com.renvivel.goeticlegacy.client.visual.nihilarmor.NihilArmorVisuals;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;

public class NihilArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Mirrors the body, cloth and cape nesting built in createBodyLayer, so the cloth simulation
     * is bound to the same part that the cape field and visitPart's "/cloth/cape" check refer to.
     */
    private static final String CAPE_PATH = "/body/cloth/cape";

	/**
	 * These lookups run as field initializers after super(root), so the inherited part fields are
	 * already set. Each child name must exist in the layer that createBodyLayer builds.
	 */
	private final ModelPart breastplate = this.f_102810_.m_171324_("cube_r13");
	private final ModelPart waist = this.f_102810_.m_171324_("waist");
	private final ModelPart cloth = this.f_102810_.m_171324_("cloth");
	private final ModelPart cape = this.cloth.m_171324_("cape");
	/**
	 * Both legs have children named "boot" and "tasset", so the same name resolves to a separate
	 * part under each leg.
	 */
	private final ModelPart rightBoot = this.f_102813_.m_171324_("boot");
	private final ModelPart leftBoot = this.f_102814_.m_171324_("boot");
	private final ModelPart rightTasset = this.f_102813_.m_171324_("tasset");
	private final ModelPart leftTasset = this.f_102814_.m_171324_("tasset");
    private final SageClothModel capeCloth;
    /**
     * The wearer and slot for the current draw. They are null between setArmorSlot calls, and the
     * wearer is also null whenever the slot is null.
     */
    private LivingEntity materialWearer;
    private EquipmentSlot materialSlot;

	public NihilArmorModel(ModelPart root) {
		super(root);
        capeCloth = SageClothModel.voidCape(root, CAPE_PATH);
	}

    /**
     * The inner and outer layers both build a fresh copy of the same mesh, so one model shape
     * serves both armor layers.
     */
    public static LayerDefinition createInnerLayer() {
        return NihilArmorModel.createBodyLayer();
    }

    public static LayerDefinition createOuterLayer() {
        return NihilArmorModel.createBodyLayer();
    }

	public static LayerDefinition createBodyLayer() {
		var meshdefinition = new MeshDefinition();
		var partdefinition = meshdefinition.m_171576_();

		// All cubes sit on a 128 by 128 texture (see the return below). Inflating the cubes by
		// 0.25 to 0.6 keeps the armor shells outside the wearer's own skin.
		var head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171488_(-4.5F, -9.0F, -4.0F, 9.0F, 9.0F, 9.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		head.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 54).m_171488_(-1.0F, -10.0F, -6.5F, 2.0F, 4.0F, 10.0F, new CubeDeformation(0.25F)), PartPose.m_171423_(0.0F, -2.0F, 2.5F, 0.6109F, 0.0F, 0.0F));

		// This empty pivot carries only a rotation, so that cube_r4 is turned as a group around
		// it. visitPart treats "/bone/cube_r4" as a head plate.
		var bone = head.m_171599_("bone", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -4.5F, -3.0F, 1.8326F, 0.0F, 0.0F));

		bone.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(36, 26).m_171488_(-4.5F, -4.5F, -4.5F, 9.0F, 6.0F, 9.0F, new CubeDeformation(0.25F)), PartPose.m_171423_(0.0F, 0.0F, -1.25F, -1.5708F, 0.0F, 0.7854F));

		var horns = head.m_171599_("horns", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// The horn cubes come in left and right pairs: cube_r5 and cube_r10 differ only in the
		// sign of their x offset and their y and z rotation, and cube_r6/cube_r8 and
		// cube_r7/cube_r9 follow the same pattern.
		horns.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(72, 10).m_171480_().m_171488_(-1.5F, -3.0F, -1.5F, 3.0F, 6.0F, 3.0F, new CubeDeformation(0.15F)).m_171555_(false), PartPose.m_171423_(5.25F, -8.2F, 2.0F, -0.6318F, -0.1841F, -0.2451F));

		horns.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(58, 20).m_171488_(-0.5F, -0.5F, -1.0F, 1.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.6699F, -15.848F, 4.5566F, -0.5044F, -0.5747F, -0.1553F));

		horns.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(72, 27).m_171488_(-1.5F, -3.0F, -1.5F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.15F)), PartPose.m_171423_(5.6472F, -11.2175F, 4.1858F, 0.0F, 0.0F, 0.48F));

		horns.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(46, 73).m_171488_(-0.5F, -2.5F, -1.0F, 1.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.6699F, -15.848F, 4.5566F, -0.5044F, 0.5747F, 0.1553F));

		horns.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(72, 19).m_171488_(-0.5F, -3.0F, -1.5F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.15F)), PartPose.m_171423_(-5.6472F, -11.2175F, 4.1858F, 0.0F, 0.0F, -0.48F));

		horns.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(72, 10).m_171488_(-1.5F, -3.0F, -1.5F, 3.0F, 6.0F, 3.0F, new CubeDeformation(0.15F)), PartPose.m_171423_(-5.25F, -8.2F, 2.0F, -0.6318F, 0.1841F, 0.2451F));

		// The four stacked arm cubes reuse some texture regions with different inflation. left_arm
		// further down repeats them at the same texture offsets, with the x placements flipped and
		// the pivot at +5 instead of -5.
		var right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(16, 69).m_171488_(-3.0F, -1.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.4F)).m_171514_(66, 50).m_171488_(-3.0F, -1.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.3F)).m_171514_(32, 69).m_171488_(-4.0F, 4.0F, -2.0F, 3.0F, 5.0F, 4.0F, new CubeDeformation(0.5F)).m_171514_(42, 20).m_171488_(-3.0F, 6.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.26F)), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

		right_arm.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(24, 59).m_171488_(-1.5F, -2.0F, -3.0F, 6.0F, 4.0F, 6.0F, new CubeDeformation(0.5F)).m_171514_(42, 10).m_171488_(-3.5F, -2.25F, -3.5F, 8.0F, 3.0F, 7.0F, new CubeDeformation(0.5F)), PartPose.m_171423_(-4.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.2181F));

		// The legs carry no cubes of their own. Everything drawn on a leg hangs from boot or
		// tasset, which lets setArmorSlot show either one alone.
		var right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

		right_leg.m_171599_("boot", CubeListBuilder.m_171558_().m_171514_(0, 68).m_171488_(-2.0F, 6.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.f_171404_);

		var rightTasset = right_leg.m_171599_("tasset", CubeListBuilder.m_171558_().m_171514_(48, 59).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F, new CubeDeformation(0.3F)), PartPose.f_171404_);

		rightTasset.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(64, 68).m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.6F)), PartPose.m_171423_(-1.1F, 2.0F, 0.0F, 0.0F, 0.0F, 0.2618F));

		var body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(36, 41).m_171488_(-4.5F, 0.0F, -3.0F, 9.0F, 12.0F, 6.0F, new CubeDeformation(0.25F)), PartPose.f_171404_);

		// The waist and its children are the only body pieces shown for the LEGS slot;
		// setArmorSlot hides the body's own cubes in that case.
		var waist = body.m_171599_("waist", CubeListBuilder.m_171558_().m_171514_(42, 0).m_171488_(-5.0F, 10.0F, -3.5F, 10.0F, 3.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.f_171404_);

		// cube_r12 and cube_r14 are zero-depth panels at the same pivot, tilted by opposite z
		// angles of plus and minus 0.0873. visitPart tags them as plain cubes, because only
		// "/waist" itself counts as a plate.
		waist.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(28, 44).m_171480_().m_171488_(-0.5F, -4.5F, 0.0F, 3.0F, 11.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.0F, 16.0F, -3.6328F, 0.0F, 0.0F, -0.0873F));

		body.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(0, 44).m_171488_(-5.0F, 0.0F, -3.0F, 10.0F, 6.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171423_(0.0F, 1.0F, -3.0F, 0.4363F, 0.0F, 0.0F));

		waist.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(28, 44).m_171488_(-2.5F, -4.5F, 0.0F, 3.0F, 11.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 16.0F, -3.6328F, 0.0F, 0.0F, 0.0873F));

		waist.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(24, 55).m_171488_(-1.5F, -1.5F, -2.0F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.5F)), PartPose.m_171423_(0.0F, 11.5F, -1.25F, 0.0F, 0.0F, 0.7854F));

		var cloth = body.m_171599_("cloth", CubeListBuilder.m_171558_().m_171514_(64, 59).m_171488_(-2.0F, -3.5F, -1.5F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(66, 41).m_171488_(5.0F, -3.5F, -1.5F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-2.5F, 3.0F, -2.5F));

		// The cape has its own small forward tilt on x. Its cube is drawn through
		// capeCloth.drawBackCape rather than directly, so this box mostly supplies the texture
		// region and the pivot.
		cloth.m_171599_("cape", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-9.5F, -1.0F, -1.5F, 19.0F, 24.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.5F, -2.0F, 6.0F, 0.1309F, 0.0F, 0.0F));

		var left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(16, 69).m_171480_().m_171488_(-1.0F, -1.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.4F)).m_171555_(false).m_171514_(66, 50).m_171480_().m_171488_(-1.0F, -1.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.3F)).m_171555_(false).m_171514_(32, 69).m_171480_().m_171488_(1.0F, 4.0F, -2.0F, 3.0F, 5.0F, 4.0F, new CubeDeformation(0.5F)).m_171555_(false).m_171514_(42, 20).m_171480_().m_171488_(-1.0F, 6.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.26F)).m_171555_(false), PartPose.m_171419_(5.0F, 2.0F, 0.0F));

		left_arm.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(24, 59).m_171480_().m_171488_(-4.5F, -2.0F, -3.0F, 6.0F, 4.0F, 6.0F, new CubeDeformation(0.5F)).m_171555_(false).m_171514_(42, 10).m_171480_().m_171488_(-4.5F, -2.25F, -3.5F, 8.0F, 3.0F, 7.0F, new CubeDeformation(0.5F)).m_171555_(false), PartPose.m_171423_(4.0F, -2.0F, 0.0F, 0.0F, 0.0F, -0.2181F));

		var left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

		left_leg.m_171599_("boot", CubeListBuilder.m_171558_().m_171514_(0, 68).m_171480_().m_171488_(-2.0F, 6.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.5F)).m_171555_(false), PartPose.f_171404_);

		var leftTasset = left_leg.m_171599_("tasset", CubeListBuilder.m_171558_().m_171514_(48, 59).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F, new CubeDeformation(0.3F)).m_171555_(false), PartPose.f_171404_);

		leftTasset.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(64, 68).m_171480_().m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.6F)).m_171555_(false), PartPose.m_171423_(1.1F, 2.0F, 0.0F, 0.0F, 0.0F, -0.2618F));

		// The hat part has no cubes, so visiting the "hat" section draws nothing even when
		// setArmorSlot makes it visible for HEAD.
		partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
		return LayerDefinition.m_171565_(meshdefinition, 128, 128);
	}

    /**
     * Copies seven fields and the poses of the seven parts from the wearer's model, so the armor
     * follows the wearer's animation. It must run before rendering each frame, because
     * setArmorSlot changes only visibility flags, not poses.
     */
    public void prepareArmorPose(HumanoidModel<?> wearer, LivingEntity entity) {
        this.f_102610_ = wearer.f_102610_;
        this.f_102817_ = wearer.f_102817_;
        this.f_102609_ = wearer.f_102609_;
        this.f_102608_ = wearer.f_102608_;
        this.f_102818_ = wearer.f_102818_;
        this.f_102816_ = wearer.f_102816_;
        this.f_102815_ = wearer.f_102815_;
        this.f_102808_.m_104315_(wearer.f_102808_);
        this.f_102809_.m_104315_(wearer.f_102809_);
        this.f_102810_.m_104315_(wearer.f_102810_);
        this.f_102811_.m_104315_(wearer.f_102811_);
        this.f_102812_.m_104315_(wearer.f_102812_);
        this.f_102813_.m_104315_(wearer.f_102813_);
        this.f_102814_.m_104315_(wearer.f_102814_);
    }

    public void setArmorSlot(EquipmentSlot slot, LivingEntity entity) {
        // Ends any cloth frame still open and drops the previous wearer before the new slot is
        // applied.
        this.clearMaterialContext();
        this.materialWearer = slot == null ? null : entity;
        this.materialSlot = slot;
        boolean chest = slot == EquipmentSlot.CHEST;
        boolean legs = slot == EquipmentSlot.LEGS;
        boolean feet = slot == EquipmentSlot.FEET;
        // The visibility flags by slot are as follows. HEAD shows the head and hat. CHEST shows
        // the body with its own cubes, the breastplate, the cloth and both arms. LEGS shows the
        // body with its own cubes skipped, plus the waist, the tassets and the legs. FEET shows
        // the legs and boots. A null slot hides every root part.
        this.f_102808_.f_104207_ = this.f_102809_.f_104207_ = slot == EquipmentSlot.HEAD;
        this.f_102810_.f_104207_ = chest || legs;
        // For example, with LEGS the body root stays visible so that the waist subtree can be
        // reached, but visitPart skips any cube whose part has f_233556_ set. The body's own
        // 9x12x6 cube and the hidden breastplate and cloth are therefore not drawn, and only the
        // waist pieces appear.
        this.f_102810_.f_233556_ = !chest;
        this.breastplate.f_104207_ = this.cloth.f_104207_ = this.f_102811_.f_104207_ = this.f_102812_.f_104207_ = chest;
        this.waist.f_104207_ = this.rightTasset.f_104207_ = this.leftTasset.f_104207_ = legs;
        this.rightBoot.f_104207_ = this.leftBoot.f_104207_ = feet;
        this.f_102813_.f_104207_ = this.f_102814_.f_104207_ = legs || feet;
        // If the entity is an AbstractClientPlayer and all the player checks pass, including the
        // one against PlayerModelPart.CAPE and a non-null result, the model's own cape is hidden
        // for CHEST.
        boolean nativeCape = entity instanceof AbstractClientPlayer player
                && player.m_108555_() && player.m_36170_(PlayerModelPart.CAPE)
                && player.m_108561_() != null;
        this.cape.f_104207_ = chest && !nativeCape;
        // The cloth state is prepared only when the cape will actually be drawn and there is an
        // entity whose motion it can follow. It uses the current partial tick from the Minecraft
        // instance.
        if (this.cape.f_104207_ && entity != null) {
            this.capeCloth.prepare(entity, Minecraft.m_91087_().getPartialTick(), null);
        }
    }

    /**
     * Call this after the armor has been drawn, so the cloth frame is finished and no wearer
     * reference is kept until the next setArmorSlot.
     */
    public void clearMaterialContext() {
        this.capeCloth.finishFrame();
        this.materialWearer = null;
        this.materialSlot = null;
    }

    @Override
    public void m_7695_(PoseStack poses, VertexConsumer output, int light, int overlay, float red, float green,
                        float blue, float alpha) {
        // When the capture reports that it handled this wearer and slot, nothing is drawn here.
        // The material context from setArmorSlot must therefore be set before this call.
        if (NihilArmorVisuals.captureArmor(this, this.materialWearer, this.materialSlot, poses)) return;
        visitArmor(poses, (pose, cube, kind, isCape) -> {
            drawCube(pose, cube, isCape, output, light, overlay, red, green, blue, alpha);
        });
    }

    @FunctionalInterface
    public interface ArmorCubeVisitor { void draw(PoseStack.Pose pose, ModelPart.Cube cube, int kind, boolean isCape); }

    /**
     * The sections are visited in a fixed order. Both arms share the "arm" label and both legs
     * share "leg", which is all the classification in visitPart needs.
     */
    public void visitArmor(PoseStack poses, ArmorCubeVisitor visitor) {
        visitPart(f_102808_, "head", poses, visitor);
        visitPart(f_102809_, "hat", poses, visitor);
        visitPart(f_102810_, "body", poses, visitor);
        visitPart(f_102811_, "arm", poses, visitor);
        visitPart(f_102812_, "arm", poses, visitor);
        visitPart(f_102813_, "leg", poses, visitor);
        visitPart(f_102814_, "leg", poses, visitor);
    }

    private static void visitPart(ModelPart root, String section, PoseStack poses, ArmorCubeVisitor visitor) {
        // A hidden root skips its whole tree, including the pose stack work.
        if (!root.f_104207_) return;
        PoseStack.Pose entry = poses.m_85850_();
        try {
            // path is empty for the root's own cubes. Otherwise it is a slash-led chain of child
            // names. For example, "/cloth/cape" becomes "cloth/cape" and then ["cloth","cape"],
            // and the walk goes from the root to cloth and then to cape.
            root.m_171309_(poses, (pose, path, index, cube) -> {
                ModelPart part = root;
                if (!path.isEmpty())
                    for (String child : path.substring(1).split("/")) {
                        part = part.m_171324_(child);
                        // Any hidden part along the path hides this cube, even if the traversal
                        // still reports it.
                        if (!part.f_104207_) return;
                    }
                // This check applies only to the part that owns the cube. It is how the LEGS slot
                // draws the waist without drawing the body's own shell.
                if (part.f_233556_) return;
                boolean isCape = section.equals("body") && path.equals("/cloth/cape");
                boolean platePart = switch (section) {
                    // Only listed paths count as plates. In the head section, "/horns/cube_r5" is
                    // a plate, but "/cube_r1" falls through as kind 0. In the leg section,
                    // "/tasset" is a plate, but its child "/tasset/cube_r11" is not.
                    case "head" -> path.isEmpty() || path.equals("/bone/cube_r4") || path.startsWith("/horns/");
                    case "body" -> path.isEmpty() || path.equals("/waist") || path.equals("/cube_r13") || isCape;
                    case "arm" -> true;
                    case "leg" -> path.equals("/boot") || path.equals("/tasset");
                    default -> false;
                };
                visitor.draw(pose, cube, isCape ? 2 : (platePart ? 1 : 0), isCape);
            });
        } finally {
            // Restore the pose stack to its depth on entry.
            while (poses.m_85850_() != entry) poses.m_85849_();
        }
    }

    public void drawCube(PoseStack.Pose pose, ModelPart.Cube cube, boolean isCape, VertexConsumer output, int light,
                         int overlay, float red, float green, float blue, float alpha) {
        // Cape cubes are drawn by the cloth model, so the cape can take its simulated shape. Every
        // other cube is drawn as built in createBodyLayer.
        if (isCape) {
            capeCloth.drawBackCape(pose, cube, output, light, overlay, red, green, blue, alpha);
        } else {
            cube.m_171332_(pose, output, light, overlay, red, green, blue, alpha);
        }
    }

}
