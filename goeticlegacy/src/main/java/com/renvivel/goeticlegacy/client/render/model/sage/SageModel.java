/*
 * Defines the sage's block geometry and poses it from the entity's current action, its finale
 * timeline, or live walking and look input, then hands all drawing to the cloth model. Each posing
 * path starts by resetting every part, then samples one or more keyframe animations onto the
 * parts; the phase-transition handoff and the finale outro also capture one pose and blend toward
 * another through SagePoseBlend. The per-frame setup method also prepares the cloth for the frame,
 * or just finishes the cloth frame when simulation is off or the entity is not a sage. Rendering
 * wraps consumers in a door clipper whenever a doorway plane is set, and the body render paths
 * scale alpha by the stored opacity. The anchor helpers walk the same part hierarchy on a pose
 * stack to turn part positions into points in the caller's space.
 */
package com.renvivel.goeticlegacy.client.render.model.sage;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.sage.cloth.SageClothModel;
import com.renvivel.goeticlegacy.client.visual.sage.SageDoorClipper;
import com.renvivel.goeticlegacy.client.visual.sage.SageTransitionTimeline;
import com.renvivel.goeticlegacy.common.entity.sage.SageAction;
import com.renvivel.goeticlegacy.common.entity.sage.SageCastPoseClock;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePoseSource;
import com.renvivel.goeticlegacy.common.entity.sage.SageProjectionEntity;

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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The entity type must be both a living entity and a pose source, so one model serves the sage
 * itself and any pose source that echoes it, such as its projection.
 */
public final class SageModel<T extends LivingEntity & SagePoseSource>
        extends HierarchicalModel<T> {
    /**
     * Animation ticks per unit of limb swing, about 3.33; a limb swing of 6.0 maps to 20 ticks,
     * one second into the walk clip, so the walk cycle follows distance moved rather than elapsed
     * time.
     */
    private static final float WALK_TICKS_PER_LIMB_UNIT = 20.0F / 6.0F;
    /**
     * Limb swing amount at which walking fully replaces idle; an amount of 0.15 gives each clip a
     * weight of 0.5, and anything at or above 0.3 gives walk a weight of 1.
     */
    private static final float FULL_WALK_SPEED = 0.3F;

    public static final ModelLayerLocation LAYER_LOCATION = ModModelLayers.SAGE;

    private final ModelPart root;
    /**
     * All drawing goes through this cloth model instead of rendering the part tree directly.
     */
    private final SageClothModel cloth;
    /**
     * Cleared by disableClothSimulation, and nothing here sets it back to true.
     */
    private boolean clothSimulationEnabled = true;
    /**
     * Every part in the tree, the root included, captured once at construction; resetPose and the
     * pose blend both iterate this same list.
     */
    private final List<ModelPart> parts;
    private final SagePoseBlend poseBlend;
    /**
     * Working vector reused by every keyframe sample on this model instance.
     */
    private final Vector3f animationScratch = new Vector3f();
    /**
     * Null means no clipping; once set, the plane applies to every render call until it is
     * replaced.
     */
    private SageDoorClipper.Plane doorwayPlane;
    private float opacity = 1.0F;

    private final ModelPart bone;
    private final ModelPart all;
    private final ModelPart body;
    private final ModelPart necklace;
    private final ModelPart body_r5;
    private final ModelPart body_r3;
    private final ModelPart body_r4;
    private final ModelPart body_r1;
    private final ModelPart body_r2;
    private final ModelPart cloak;
    private final ModelPart head;
    private final ModelPart right_eyebrow;
    private final ModelPart left_eyebrow;
    private final ModelPart right_cloak;
    private final ModelPart right_arm;
    private final ModelPart left_cloak;
    private final ModelPart left_arm;
    private final ModelPart right_leg;
    private final ModelPart left_leg;
    private final ModelPart staff;
    private final ModelPart handle;
    private final ModelPart bone2;
    private final ModelPart bone3;
    private final ModelPart orb;
    private final ModelPart orb2;

    /**
     * Each child name looked up below must exist in the layer built by createBodyLayer, at the
     * same parent, or construction fails.
     */
    public SageModel(ModelPart root) {
        super(RenderType::m_110452_);
        this.root = root;
        this.cloth = new SageClothModel(root, true);
        this.parts = root.m_171331_().toList();
        // Built from the finished part list, so it covers exactly the parts that resetPose resets.
        this.poseBlend = new SagePoseBlend(parts);
        this.bone = root.m_171324_("bone");
        this.all = bone.m_171324_("all");
        this.body = all.m_171324_("body");
        this.necklace = body.m_171324_("necklace");
        this.body_r5 = necklace.m_171324_("body_r5");
        this.body_r3 = necklace.m_171324_("body_r3");
        this.body_r4 = necklace.m_171324_("body_r4");
        this.body_r1 = necklace.m_171324_("body_r1");
        this.body_r2 = necklace.m_171324_("body_r2");
        this.cloak = body.m_171324_("cloak");
        this.head = body.m_171324_("head");
        this.right_eyebrow = head.m_171324_("right_eyebrow");
        this.left_eyebrow = head.m_171324_("left_eyebrow");
        this.right_cloak = body.m_171324_("right_cloak");
        this.right_arm = body.m_171324_("right_arm");
        this.left_cloak = body.m_171324_("left_cloak");
        this.left_arm = body.m_171324_("left_arm");
        this.right_leg = all.m_171324_("right_leg");
        this.left_leg = all.m_171324_("left_leg");
        this.staff = root.m_171324_("staff");
        this.handle = staff.m_171324_("handle");
        this.bone2 = handle.m_171324_("bone2");
        this.bone3 = handle.m_171324_("bone3");
        this.orb = staff.m_171324_("orb");
        this.orb2 = staff.m_171324_("orb2");
    }

    /**
     * Builds the mesh on a 128 by 128 texture; the part names and parent links here are the ones
     * the constructor and the keyframe animations look up.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();
        // Base of the body hierarchy, placed 24 units down the Y axis; every body part hangs below
        // it, while the staff hangs directly off the root.
        PartDefinition bone = partdefinition.m_171599_("bone", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        PartDefinition all = bone.m_171599_("all", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        PartDefinition body = all.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171488_(-4.0F, -13.0F, -3.0F, 8.0F, 13.0F, 6.0F, new CubeDeformation(0.0F))
        .m_171514_(28, 65).m_171488_(-4.5F, -3.0F, -3.5F, 9.0F, 2.0F, 7.0F, new CubeDeformation(-0.2F))
        .m_171514_(84, 93).m_171488_(-1.5F, -3.5F, -4.0F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
        .m_171514_(0, 27).m_171488_(-4.5F, -3.0F, -3.5F, 9.0F, 14.0F, 7.0F, new CubeDeformation(-0.4F)), PartPose.m_171419_(0.0F, -13.0F, 0.0F));
        // This cube and the next form a mirrored pair, with the same texture offset and opposite
        // translation, Y rotation and Z rotation.
        body.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(84, 25).m_171480_().m_171488_(-2.5F, -11.0F, 0.0F, 11.0F, 11.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(3.0F, -12.0F, 4.5F, 0.0F, -0.1745F, 0.6109F));
        body.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(84, 25).m_171488_(-8.5F, -11.0F, 0.0F, 11.0F, 11.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.0F, -12.0F, 4.5F, 0.0F, 0.1745F, -0.6109F));
        PartDefinition necklace = body.m_171599_("necklace", CubeListBuilder.m_171558_().m_171514_(0, 92).m_171488_(-5.0F, -1.9F, 3.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(8, 92).m_171488_(-6.0F, -2.9F, 0.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(68, 92).m_171488_(-6.0F, -2.4F, -2.8F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(16, 93).m_171488_(2.0F, 0.1F, -4.825F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(24, 93).m_171488_(-1.0F, -0.9F, 4.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -11.1F, -0.2F));
        necklace.m_171599_("body_r5", CubeListBuilder.m_171558_().m_171514_(32, 93).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.0F, -0.9F, 4.2F, 0.0F, 1.5708F, 0.0F));
        necklace.m_171599_("body_r3", CubeListBuilder.m_171558_().m_171514_(40, 93).m_171488_(-1.0F, -1.5F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.0F, -0.9F, -1.8F, 0.0F, 3.1416F, 0.0F));
        necklace.m_171599_("body_r4", CubeListBuilder.m_171558_().m_171514_(48, 93).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.0F, -1.9F, 1.2F, 0.0F, 3.1416F, 0.0F));
        necklace.m_171599_("body_r1", CubeListBuilder.m_171558_().m_171514_(20, 74).m_171488_(-1.5F, -1.0F, -3.0F, 6.0F, 6.0F, 6.0F, new CubeDeformation(-1.2F)), PartPose.m_171423_(0.0F, 2.1F, -4.8F, 0.0F, -1.5708F, 0.0F));
        necklace.m_171599_("body_r2", CubeListBuilder.m_171558_().m_171514_(76, 93).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.0F, 1.1F, -3.825F, 0.0F, -1.5708F, 0.0F));
        PartDefinition cloak = body.m_171599_("cloak", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -12.0F, 4.0F));
        cloak.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-6.0F, -1.0F, -3.0F, 12.0F, 24.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0436F, 0.0F, 0.0F));
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(30, 0).m_171488_(-4.0F, -12.0F, -4.0F, 8.0F, 12.0F, 8.0F, new CubeDeformation(0.0F))
        .m_171514_(32, 42).m_171488_(-4.5F, -10.0F, -4.5F, 9.0F, 3.0F, 9.0F, new CubeDeformation(-0.2F))
        .m_171514_(94, 4).m_171488_(-1.0F, -10.0F, -4.5F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
        .m_171514_(32, 30).m_171488_(-4.5F, -3.0F, -4.25F, 9.0F, 3.0F, 9.0F, new CubeDeformation(0.0F))
        .m_171514_(62, 13).m_171488_(-1.0F, -3.0F, -6.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
        .m_171514_(88, 73).m_171488_(-3.0F, -2.0F, -5.0F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -13.0F, 0.0F));
        head.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(72, 13).m_171480_().m_171488_(-4.0F, -1.5F, -4.5F, 4.0F, 3.0F, 9.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(4.5F, -8.5F, 0.0F, 0.0F, 0.0F, 0.3491F));
        head.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(72, 13).m_171488_(0.0F, -1.5F, -4.5F, 4.0F, 3.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.5F, -8.5F, 0.0F, 0.0F, 0.0F, -0.3491F));
        head.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(88, 70).m_171488_(-4.5F, -1.5F, 0.0F, 9.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -8.5F, 4.5F, -0.3491F, 0.0F, 0.0F));
        head.m_171599_("right_eyebrow", CubeListBuilder.m_171558_().m_171514_(40, 91).m_171488_(-1.75F, 0.0F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
        .m_171514_(94, 0).m_171488_(-1.75F, -1.0F, -0.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-3.25F, -5.0F, -4.5F));
        head.m_171599_("left_eyebrow", CubeListBuilder.m_171558_().m_171514_(94, 2).m_171488_(-1.25F, -1.0F, -0.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
        .m_171514_(50, 91).m_171488_(-2.25F, 0.0F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(3.25F, -5.0F, -4.5F));
        body.m_171599_("right_cloak", CubeListBuilder.m_171558_().m_171514_(28, 54).m_171488_(-7.5F, -0.25F, -6.5F, 9.0F, 2.0F, 9.0F, new CubeDeformation(0.0F))
        .m_171514_(62, 0).m_171488_(-7.25F, 0.25F, -6.0F, 8.0F, 5.0F, 8.0F, new CubeDeformation(0.0F))
        .m_171514_(68, 30).m_171488_(-6.0F, 1.0F, -5.5F, 8.0F, 23.0F, 0.0F, new CubeDeformation(0.0F))
        .m_171514_(78, 70).m_171488_(-6.0F, 1.0F, 1.5F, 5.0F, 23.0F, 0.0F, new CubeDeformation(0.0F))
        .m_171514_(64, 54).m_171488_(-6.0F, 1.0F, -5.5F, 0.0F, 23.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-4.0F, -13.0F, 2.0F));
        body.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(20, 86).m_171488_(-3.5F, 6.0F, -2.5F, 5.0F, 2.0F, 5.0F, new CubeDeformation(0.0F))
        .m_171514_(44, 74).m_171488_(-3.0F, -3.0F, -2.0F, 4.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-5.0F, -10.0F, 0.0F));
        // Mirrors right_cloak: the same texture offsets with mirrored UVs and X extents reflected
        // across the body.
        body.m_171599_("left_cloak", CubeListBuilder.m_171558_().m_171514_(28, 54).m_171480_().m_171488_(-1.5F, -0.25F, -6.5F, 9.0F, 2.0F, 9.0F, new CubeDeformation(0.0F)).m_171555_(false)
        .m_171514_(62, 0).m_171480_().m_171488_(-0.75F, 0.25F, -6.0F, 8.0F, 5.0F, 8.0F, new CubeDeformation(0.0F)).m_171555_(false)
        .m_171514_(68, 30).m_171480_().m_171488_(-2.0F, 1.0F, -5.5F, 8.0F, 23.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false)
        .m_171514_(78, 70).m_171480_().m_171488_(1.0F, 1.0F, 1.5F, 5.0F, 23.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false)
        .m_171514_(64, 54).m_171480_().m_171488_(6.0F, 1.0F, -5.5F, 0.0F, 23.0F, 7.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171419_(4.0F, -13.0F, 2.0F));
        body.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(20, 86).m_171480_().m_171488_(-1.5F, 6.0F, -2.5F, 5.0F, 2.0F, 5.0F, new CubeDeformation(0.0F)).m_171555_(false)
        .m_171514_(44, 74).m_171480_().m_171488_(-1.0F, -3.0F, -2.0F, 4.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171419_(5.0F, -10.0F, 0.0F));
        all.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(78, 53).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-2.0F, -13.0F, 0.0F));
        all.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(78, 53).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171419_(2.0F, -13.0F, 0.0F));
        // The staff is a sibling of bone rather than a child of an arm, so body animations move it
        // only through its own keyframes.
        PartDefinition staff = partdefinition.m_171599_("staff", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 2.0F, -15.0F));
        PartDefinition handle = staff.m_171599_("handle", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        PartDefinition bone2 = handle.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(60, 84).m_171488_(-1.0F, 3.4344F, -1.0F, 2.0F, 17.0F, 2.0F, new CubeDeformation(-0.2F))
        .m_171514_(72, 25).m_171488_(-1.5F, 20.4344F, -1.5F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.5F));
        bone2.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(60, 68).m_171488_(0.125F, -0.875F, -0.25F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.75F, 18.9969F, -0.25F, 0.0F, 0.0F, 0.7854F));
        bone2.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(60, 65).m_171488_(-0.875F, -0.875F, -0.25F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.75F, 18.9969F, -0.25F, 0.0F, 0.0F, -0.7854F));
        bone2.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(92, 93).m_171488_(-0.875F, -0.875F, -0.75F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.1F))
        .m_171514_(94, 8).m_171488_(-0.875F, -0.875F, -0.25F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.3F)), PartPose.m_171423_(-0.25F, 22.2469F, -0.5F, 0.0F, 0.0F, -0.7854F));
        bone2.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(88, 88).m_171488_(-1.25F, -3.0F, -0.75F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.25F, 3.9969F, -0.25F, 0.0F, 0.0F, 0.7854F));
        bone2.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(88, 83).m_171488_(-1.25F, -3.0F, -0.75F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.0F, 3.7469F, -0.25F, 0.0F, 0.0F, -0.7854F));
        PartDefinition bone3 = handle.m_171599_("bone3", CubeListBuilder.m_171558_().m_171514_(32, 20).m_171488_(-5.0F, -1.2F, -4.3F, 10.0F, 0.0F, 10.0F, new CubeDeformation(0.0F))
        .m_171514_(84, 36).m_171488_(-5.0F, -6.2F, 0.7F, 10.0F, 10.0F, 0.0F, new CubeDeformation(0.0F))
        .m_171514_(0, 67).m_171488_(0.0F, -6.2F, -4.3F, 0.0F, 10.0F, 10.0F, new CubeDeformation(0.0F))
        .m_171514_(88, 79).m_171488_(-1.5F, 5.0F, -1.0F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
        .m_171514_(0, 87).m_171488_(-2.0F, 4.0F, -1.5F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -10.0F, 0.0F));
        bone3.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(68, 88).m_171488_(-3.0F, -1.25F, -0.75F, 3.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.0F, 5.9969F, 0.25F, 0.0F, 0.0F, -0.7854F));
        bone3.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(68, 84).m_171488_(-0.25F, -1.25F, -0.75F, 3.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.0F, 5.9969F, 0.25F, 0.0F, 0.0F, 0.7854F));
        // The orb group whose X position the finale outro offsets and whose scale the buff
        // placeholder pulses.
        PartDefinition orb = staff.m_171599_("orb", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -10.0F, 0.0F));
        orb.m_171599_("cube_outline_r1", CubeListBuilder.m_171558_().m_171514_(116, 114).m_171488_(1.0F, 0.0F, 0.0F, -1.0F, -3.0F, -1.0F, new CubeDeformation(-0.5F))
        .m_171514_(28, 48).m_171488_(0.0F, -3.0F, -1.0F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.2F)), PartPose.m_171423_(0.25F, 1.0F, 1.75F, 0.0F, -0.3927F, 0.0F));
        orb.m_171599_("cube_outline_r2", CubeListBuilder.m_171558_().m_171514_(116, 114).m_171488_(1.0F, 0.0F, 0.0F, -1.0F, -2.0F, -1.0F, new CubeDeformation(-0.6F))
        .m_171514_(60, 71).m_171488_(0.0F, -2.0F, -1.0F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.4F)), PartPose.m_171423_(0.75F, 1.0F, 0.5F, 0.0F, 0.3927F, 0.0F));
        orb.m_171599_("cube_outline_r3", CubeListBuilder.m_171558_().m_171514_(116, 114).m_171488_(1.0F, 0.0F, 1.0F, -2.0F, -4.0F, -2.0F, new CubeDeformation(-0.5F))
        .m_171514_(20, 67).m_171488_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.2F)), PartPose.m_171423_(0.25F, 1.0F, 0.5F, 0.0F, 0.0F, -0.3927F));
        PartDefinition orb2 = staff.m_171599_("orb2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.5F));
        orb2.m_171599_("cube_outline_r4", CubeListBuilder.m_171558_().m_171514_(87, 116).m_171488_(1.125F, 1.125F, 0.75F, -2.25F, -2.25F, -1.5F, new CubeDeformation(-0.5F)), PartPose.m_171423_(0.0F, -0.2531F, 0.0F, 0.0F, 0.0F, -0.7854F));
        orb2.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(94, 52).m_171488_(-0.875F, -0.875F, -0.75F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.2F)), PartPose.m_171423_(-0.25F, -0.2531F, 0.25F, 0.0F, 0.0F, -0.7854F));
        orb2.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(84, 46).m_171488_(-3.0F, 0.0F, -3.0F, 6.0F, 0.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -0.25F, 0.0F, 0.0F, 0.7854F, 0.0F));
        return LayerDefinition.m_171565_(meshdefinition, 128, 128);
    }

    /**
     * Keyframe sampling finds parts by name beneath this root.
     */
    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Fraction of the current tick from the render age, clamped to 0 through 1; an age of
        // 120.4 at tick count 120 gives 0.4.
        float partialTick = Mth.m_14036_(ageInTicks - entity.f_19797_, 0.0F, 1.0F);
        // A projection with an owner takes its limb swing from the owner's walk state, so its walk
        // cycle stays in step with the owner's.
        if (entity instanceof SageProjectionEntity projection && projection.owner() != null) {
            SageEntity owner = projection.owner();
            limbSwing = owner.f_267362_.m_267590_(partialTick);
            limbSwingAmount = owner.f_267362_.m_267711_(partialTick);
        }
        // The finale timeline overrides the current action and ignores limb swing and look input
        // entirely.
        if (entity instanceof SageEntity body && body.finaleActive()) {
            applyFinale(entity.actionAgeTicks() + partialTick);
            if (clothSimulationEnabled) {
                // The final cloth flag turns true once the finale reaches tick 1450, the same tick
                // at which applyFinale switches to the outro.
                cloth.prepare(entity, partialTick, null, entity.actionAgeTicks() + partialTick >= 1450.0F);
            } else {
                cloth.finishFrame();
            }
            return;
        }
        // Look input is passed through here, but applyPresentation applies it only for idle and
        // walk.
        applyPresentation(entity.currentAction(), presentationActionAge(entity, partialTick), 0.0F, limbSwing, limbSwingAmount, netHeadYaw, headPitch);
        // Only a sage drives the cloth simulation; a projection, or any sage once simulation is
        // disabled, just closes the cloth frame.
        if (clothSimulationEnabled && entity instanceof SageEntity) {
            cloth.prepare(entity, partialTick, null, entity.currentAction() == SageAction.DEATH_FINAL);
        } else {
            cloth.finishFrame();
        }
    }

    /**
     * Poses the model for the entity's current action frame, or for the
     * finale while it is active.
     */
    public void applyAction(T entity, float partialTick) {
        // Same timeline choice as the per-frame setup, but without limb swing, look input or any
        // cloth work.
        if (entity instanceof SageEntity body && body.finaleActive()) {
            applyFinale(entity.actionAgeTicks() + Mth.m_14036_(partialTick, 0.0F, 1.0F));
            return;
        }
        applyAction(entity.currentAction(), presentationActionAge(entity, partialTick), 0.0F);
    }

    /**
     * Turns the entity's action age plus the clamped partial tick into the age the animations are
     * sampled at, routing it through the owning sage's cast clock where one applies.
     */
    private static double presentationActionAge(SagePoseSource entity, float partialTick) {
        double age = authoritativeActionAge(entity) + Mth.m_14036_(partialTick, 0.0F, 1.0F);
        SageEntity sage = entity instanceof SageEntity body ? body
                : entity instanceof SageProjectionEntity echo ? echo.owner() : null;
        // The sage itself always samples through its own cast clock.
        if (entity == sage) {
            return SageCastPoseClock.sample(sage, age);
        }
        // For an echo of a basic attack, the echo's age is sampled on the owner's clock, so both
        // share its timing.
        if (sage != null && SageCombatTuning.isBasicAttack(sage.currentSpell())) {
            return SageCastPoseClock.sample(sage, age);
        }
        // With no owning sage the raw age is used; otherwise the echo's own action is sampled
        // against the owner's action length, end time minus start time, with no timing argument on
        // this path.
        return sage == null ? age : SageCastPoseClock.sample(entity.currentAction(),
                age, sage.actionEndGameTime() - sage.actionStartGameTime(),
                entity == sage && SageCombatTuning.isBeam(sage.currentSpell())
                        ? SageCombatTuning.timing(sage.currentSpell()) : null);
    }

    /**
     * A negative start time counts as no action started yet and yields age 0, so the pose holds
     * the first frame instead of using a stale age.
     */
    private static int authoritativeActionAge(SagePoseSource entity) {
        return entity.actionStartGameTime() < 0L ? 0 : entity.actionAgeTicks();
    }

    /**
     * Drives ordinary locomotion as live input. The idle and walk animations
     * are blended by the limb swing amount, and the head follows the look
     * direction.
     */
    void applyPresentation(SageAction action, double actionAge, float partialTick,
                           float limbSwing, float limbSwingAmount,
                           float netHeadYaw, float headPitch) {
        // Every other action is posed entirely by its own animation, with no blending against
        // walking and no look input.
        if (action != SageAction.IDLE && action != SageAction.WALK) {
            applyAction(action, actionAge, partialTick);
            return;
        }
        // Sampling adds weighted offsets onto the parts, so the pose must start from rest or the
        // values would pile up across frames.
        resetPose();
        double ageTicks = Math.max(0.0, actionAge + Mth.m_14036_(partialTick, 0.0F, 1.0F));
        // Example: a limb swing amount of 0.09 gives a walk weight of 0.3 and an idle weight of
        // 0.7; at 0.3 or above, idle has weight 0 and is skipped.
        float walkWeight = Mth.m_14036_(limbSwingAmount / FULL_WALK_SPEED, 0.0F, 1.0F);
        sampleAnimation(SageAnimations.idle, ageTicks, 1.0F - walkWeight);
        // Negative limb swing is clamped to 0, so the walk clip never samples before its first
        // frame.
        sampleAnimation(SageAnimations.walk, Math.max(0.0, limbSwing) * WALK_TICKS_PER_LIMB_UNIT, walkWeight);
        // Live look input is applied only to idle and walk poses.
        head.f_104204_ += Mth.m_14036_(netHeadYaw, -45.0F, 45.0F) * 0.017453292F;
        // Yaw is clamped to plus or minus 45 degrees and pitch to plus or minus 25, then converted
        // to radians; a yaw of 60 becomes 45, about 0.785 radians, added to the sampled head
        // rotation.
        head.f_104203_ += Mth.m_14036_(headPitch, -25.0F, 25.0F) * 0.017453292F;
    }

    /**
     * Poses one action at a fixed age; the age is clamped to at least 0 after adding the partial
     * tick.
     */
    void applyAction(SageAction action, double actionAge, float partialTick) {
        resetPose();
        double ageTicks = Math.max(0.0, actionAge + Mth.m_14036_(partialTick, 0.0F, 1.0F));
        // Blink holds at tick 18 of the shared portal-entry-behind clip instead of playing it
        // through.
        if (action == SageAction.BLINK) {
            ageTicks = Math.min(18.0, ageTicks);
        }
        // Phase transition is handled here because animationFor returns null for it.
        if (action == SageAction.PHASE_TRANSITION) {
            sampleAnimation(SageAnimations.phaseTransition, ageTicks, 1.0F);
            // From tick 150 on, the transition pose is captured, replaced by the first idle frame,
            // and blended back by the handoff weight for the age in seconds; at tick 160 that
            // argument is 8.0.
            if (ageTicks >= 150.0) {
                poseBlend.capture();
                resetPose();
                sampleAnimation(SageAnimations.idle, 0.0, 1.0F);
                poseBlend.blendToCurrent(SageTransitionTimeline.handoff((float) ageTicks / 20.0F));
            }
            return;
        }
        // A finished death holds the outro at tick 50, the same frame the finale outro stops at.
        if (action == SageAction.DEATH_FINAL) {
            sampleAnimation(SageAnimations.finaleOutro, 50.0, 1.0F);
            return;
        }
        // Actions with no clip fall back to procedural placeholder poses.
        AnimationDefinition animation = animationFor(action);
        if (animation != null) {
            sampleAnimation(animation, ageTicks, 1.0F);
        } else {
            applyPlaceholder(action, (float) ageTicks);
        }
    }

    /**
     * Finale timeline: intro for ticks 0 to 100, loop until tick 1450, then a 50-tick outro that
     * eases out of the loop pose.
     */
    void applyFinale(double ageTicks) {
        resetPose();
        double age = Math.max(0.0, ageTicks);
        if (age < 100.0) {
            sampleAnimation(SageAnimations.finaleIntro, age, 1.0F);
            return;
        }
        if (age < 1450.0) {
            // The loop restarts its own clock at tick 100, so finale tick 350 samples the loop at
            // 250.
            sampleAnimation(SageAnimations.finaleLoop, age - 100.0, 1.0F);
            return;
        }
        // The outro age stops at 50, so the pose holds its last frame from tick 1500 on.
        double outro = Math.min(50.0, age - 1450.0);
        // Blend weight from the outro age in seconds; tick 1460 gives an outro of 10 and an
        // argument of 0.5.
        float blend = SageTransitionTimeline.ease(0.0F, 0.35F, (float) outro / 20.0F);
        // While the blend is below 1, the loop pose at the same finale age is captured before the
        // outro is sampled.
        if (blend < 1.0F) {
            // Capture the finale loop pose to blend from into the outro.
            sampleAnimation(SageAnimations.finaleLoop, age - 100.0, 1.0F);
            poseBlend.capture();
            resetPose();
        }
        // Sampled after the reset, so the outro pose replaces rather than adds to the captured
        // loop pose.
        sampleAnimation(SageAnimations.finaleOutro, outro, 1.0F);
        // The orb gets a 12-unit X offset scaled by one minus a second ease; when that ease
        // reaches 1 the offset is gone.
        orb.f_104200_ += 12.0F * (1.0F - SageTransitionTimeline.ease(0.5F, 0.75F, (float) outro / 20.0F));
        // The orb offset is applied before blending, so it is blended together with the rest of
        // the outro pose.
        if (blend < 1.0F) {
            poseBlend.blendToCurrent(blend);
        }
    }

    /**
     * Adds one clip's pose to the current part values at the given weight.
     */
    private void sampleAnimation(AnimationDefinition animation, double ageTicks, float weight) {
        // A zero weight skips the call entirely, which is how a fully weighted walk leaves idle
        // unsampled.
        if (weight <= 0.0F) {
            return;
        }
        // A non-looping clip is held at its last frame: a length of 2 seconds caps the age at 40
        // ticks.
        double sampleTicks = animation.f_232256_()
                ? ageTicks : Math.min(ageTicks, animation.f_232255_() * 20.0);
        // Ticks become milliseconds at 50 ms per tick, so 40 ticks sample at 2000.
        KeyframeAnimations.m_232319_(this, animation, (long) (sampleTicks * 50.0), weight, animationScratch);
    }

    /**
     * Maps each action to its clip, with null where the pose is built another way.
     */
    private static AnimationDefinition animationFor(SageAction action) {
        return switch (action) {
            case IDLE -> SageAnimations.idle;
            case AMETHYST_IDLE -> SageAnimations.amethystIdle;
            case PORTAL_ENTRY -> SageAnimations.portalEntry;
            case WALK -> SageAnimations.walk;
            case CAST_LONG_1 -> SageAnimations.castLong1;
            case CAST_LONG_2 -> SageAnimations.castLong2;
            case GROUND_SLAM -> SageAnimations.groundSlam;
            case CAST_LONG_3 -> SageAnimations.castLong3;
            case PHASE_TRANSITION -> null; // sampled directly in applyAction
            case CAST_SHORT -> SageAnimations.castShort;
            case EYE_LASER -> SageAnimations.eyeLaser;
            case STAFF_SWING -> SageAnimations.staffSwing;
            // Blink shares the portal-entry-behind clip; applyAction stops it at tick 18.
            case PORTAL_ENTRY_BEHIND, BLINK -> SageAnimations.portalEntryBehind;
            case PORTAL_EXIT -> SageAnimations.portalExit;
            case GUARD -> SageAnimations.guard;
            // These actions have no clip; the ones without a placeholder case, such as hurt, stay
            // at the rest pose.
            case BUFF_SELF, DEBUFF_TARGET, HURT, DEATH_FINAL -> null;
        };
    }

    /** Procedural stand-in poses for actions without an animation. */
    private void applyPlaceholder(SageAction action, float ageTicks) {
        // The pulse swings between 0 and 1 with a period of about 18 ticks, since 0.35 radians per
        // tick takes about 17.95 ticks to cover a full turn.
        float pulse = 0.5F + 0.5F * Mth.m_14031_(ageTicks * 0.35F);
        switch (action) {
            // Tilts the staff and raises the orb by up to 2 units while scaling it up to 1.18
            // times in step with the pulse.
            case BUFF_SELF -> {
                staff.f_104203_ = -0.5F;
                orb.f_104201_ -= 2.0F * pulse;
                orb.f_233553_ = 1.0F + 0.18F * pulse;
                orb.f_233554_ = 1.0F + 0.18F * pulse;
                orb.f_233555_ = 1.0F + 0.18F * pulse;
            }
            // Fixed pose with no time dependence: staff and head turned, both arms raised by
            // different amounts.
            case DEBUFF_TARGET -> {
                staff.f_104204_ = -0.55F;
                right_arm.f_104203_ = -0.95F;
                left_arm.f_104203_ = -0.55F;
                head.f_104204_ = -0.25F;
            }
            case DEATH_FINAL -> {
                all.f_104203_ = 0.9F;
                staff.f_104203_ = 0.9F;
                body.f_104201_ += Math.min(8.0F, ageTicks * 0.4F);
            }
            default -> {}
        }
    }

    /**
     * Returns every part to its initial pose and shows it, because keyframe sampling only adds
     * offsets.
     */
    private void resetPose() {
        for (ModelPart part : parts) {
            part.m_233569_();
            // Visibility is restored on every reset, so any part hidden during a frame reappears
            // on the next pose.
            part.f_104207_ = true;
        }
    }

    /**
     * Passing null turns clipping off for later render calls.
     */
    public void setDoorwayPlane(SageDoorClipper.Plane plane) {
        this.doorwayPlane = plane;
    }

    /** Presentation-frame opacity multiplier, clamped to [0, 1]. */
    public void setOpacity(float value) {
        // The value persists across frames until set again; 1.4 is stored as 1.0 and -0.2 as 0.0.
        this.opacity = Mth.m_14036_(value, 0.0F, 1.0F);
    }

    /** Poses the model at a fixed frame of the blink animation for an afterimage. */
    public void applyBlinkAfterimage() {
        // Always tick 12 of the blink clip, before blink's 18-tick hold, with no partial tick.
        applyAction(SageAction.BLINK, 12.0, 0.0F);
    }

    /**
     * Centre of the body's own first cube in the caller's coordinate space,
     * read from the current model hierarchy.
     */
    public Vector3f bodyCentre(PoseStack source) {
        // The transforms from root down to body go on a pushed level that is popped in the finally
        // block, so the caller's stack ends unchanged even if a step throws.
        source.m_85836_();
        try {
            root.m_104299_(source);
            bone.m_104299_(source);
            all.m_104299_(source);
            body.m_104299_(source);
            // With body's first cube spanning X from -4 to 4, Y from -13 to 0 and Z from -3 to 3,
            // the local centre is (0, -0.40625, 0) before the matrix moves it.
            return directCentre(body, source.m_85850_().m_252922_());
        } finally {
            source.m_85849_();
        }
    }

    /** Torso, head, left arm, right arm, then left and right leg. */
    public Vector3f[] deathAnchors(PoseStack source) {
        // Filled as index 0 torso, 1 head, 2 left arm, 3 right arm, 4 left leg, 5 right leg.
        Vector3f[] result = new Vector3f[6];
        source.m_85836_();
        try {
            root.m_104299_(source);
            bone.m_104299_(source);
            all.m_104299_(source);
            // The legs are children of all, so they are sampled before the body transform is added
            // to the shared level; each gets its own push and pop.
            ModelPart[] legs = { left_leg, right_leg };
            for (int i = 0; i < legs.length; i++) {
                source.m_85836_();
                legs[i].m_104299_(source);
                result[i + 4] = directCentre(legs[i], source.m_85850_().m_252922_());
                source.m_85849_();
            }
            // Only the body's own cube is sampled, so its children do not
            // shift the torso anchor.
            body.m_104299_(source);
            // The body transform stays on the outer level, so the head and arms below inherit it;
            // the single pop in finally removes it together with the rest.
            result[0] = directCentre(body, source.m_85850_().m_252922_());
            // Head and arms are children of body, each sampled inside its own push and pop so one
            // does not carry into the next.
            ModelPart[] limbs = { head, left_arm, right_arm };
            for (int i = 0; i < limbs.length; i++) {
                source.m_85836_();
                limbs[i].m_104299_(source);
                result[i + 1] = directCentre(limbs[i], source.m_85850_().m_252922_());
                source.m_85849_();
            }
        } finally {
            source.m_85849_();
        }
        return result;
    }

    /**
     * Centre of a part's own first cube, taken from its raw bounds and moved by the given matrix;
     * the fresh pose stack only drives the visit.
     */
    private static Vector3f directCentre(ModelPart part, Matrix4f matrix) {
        Vector3f centre = new Vector3f();
        part.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
            // An empty path means a cube of this part rather than of a child, and index 0 selects
            // its first cube.
            if (path.isEmpty() && index == 0) {
                // Averaging min and max and dividing by 16 is the same as dividing the sum by 32:
                // a span from -13 to 0 gives -0.40625.
                centre.set((cube.f_104335_ + cube.f_104338_) / 32.0F,
                        (cube.f_104336_ + cube.f_104339_) / 32.0F,
                        (cube.f_104337_ + cube.f_104340_) / 32.0F);
            }
        });
        // The stored matrix already holds the part's own transform, so this maps the local centre
        // into the caller's space.
        return matrix.transformPosition(centre);
    }

    private static Vector3f subtreeCentre(ModelPart part) {
        PoseStack poses = new PoseStack();
        Vector3f low = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f high = new Vector3f(Float.NEGATIVE_INFINITY);
        part.m_171309_(poses, (pose, path, index, cube) -> {
            for (float x : new float[] { cube.f_104335_, cube.f_104338_ }) {
                for (float y : new float[] { cube.f_104336_, cube.f_104339_ }) {
                    for (float z : new float[] { cube.f_104337_, cube.f_104340_ }) {
                        Vector3f point = pose.m_252922_().transformPosition(new Vector3f(
                                x / 16.0F, y / 16.0F, z / 16.0F));
                        low.min(point);
                        high.max(point);
                    }
                }
            }
        });
        return low.add(high).mul(0.5F);
    }

    /** Applies the transforms down to the head, then moves to the seal point. */
    public void applyHeadSealPose(PoseStack poses) {
        // Nothing is pushed or popped here; the caller must bracket the call, and the transforms
        // through the head stay on its stack afterwards.
        root.m_104299_(poses);
        bone.m_104299_(poses);
        all.m_104299_(poses);
        body.m_104299_(poses);
        head.m_104299_(poses);
        // Offset to the seal point, then flip X and Y.
        poses.m_252880_(0.0F, -0.375F, 0.0F);
        poses.m_85841_(-1.0F, -1.0F, 1.0F);
    }

    /**
     * Lets a caller close the cloth frame when the model is not set up through the usual per-frame
     * path.
     */
    public void finishClothFrame() {
        cloth.finishFrame();
    }

    /**
     * Turns simulation off for the rest of this model's life and closes the current cloth frame at
     * once.
     */
    public void disableClothSimulation() {
        clothSimulationEnabled = false;
        cloth.finishFrame();
    }

    public void renderCloakLining(PoseStack poses, VertexConsumer consumer) {
        // The lining takes the doorway clipping but not the opacity multiplier, unlike the body
        // render paths.
        VertexConsumer clipped = doorwayPlane == null
                ? consumer : new SageDoorClipper(consumer, doorwayPlane);
        // Full-bright light, no overlay.
        cloth.renderLining(poses, clipped, 15728880, OverlayTexture.f_118083_);
    }

    /**
     * Draws the body and the lining in one cloth pass to separate consumers, each clipped by the
     * doorway plane when one is set.
     */
    public void renderBodyAndLining(PoseStack poseStack, VertexConsumer bodyConsumer,
                                    VertexConsumer liningConsumer, int packedLight, int packedOverlay,
                                    float red, float green, float blue, float alpha) {
        VertexConsumer submittedBody = doorwayPlane == null
                ? bodyConsumer : new SageDoorClipper(bodyConsumer, doorwayPlane);
        VertexConsumer submittedLining = doorwayPlane == null
                ? liningConsumer : new SageDoorClipper(liningConsumer, doorwayPlane);
        // Opacity scales the alpha; an alpha of 0.8 at opacity 0.5 submits 0.4.
        cloth.renderWithLining(poseStack, submittedBody, submittedLining, packedLight,
                packedOverlay, red, green, blue, alpha * opacity);
    }

    /**
     * The standard render entry; the whole model, the cloak included, is drawn through the cloth
     * model with the clipped consumer and the scaled alpha.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight,
                        int packedOverlay, float red, float green, float blue, float alpha) {
        VertexConsumer submitted = doorwayPlane == null
                ? vertexConsumer : new SageDoorClipper(vertexConsumer, doorwayPlane);
        cloth.render(poseStack, submitted, packedLight, packedOverlay, red, green, blue, alpha * opacity);
    }
}
