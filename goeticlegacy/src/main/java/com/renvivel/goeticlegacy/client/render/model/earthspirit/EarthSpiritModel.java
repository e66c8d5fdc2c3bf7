/*
 * Earth spirit model: a three-bar frame and a two-cube body with shards, all under an "all" part.
 * Each frame it picks an animation from the spirit's lifecycle state and samples it at an age.
 * Parts that the animation has scaled to zero are hidden. In the consumed state it also moves
 * "all" toward the absorption target, using the vector from EarthSpiritAbsorptionPose and a
 * progress value read back from the sampled animation.
 */
package com.renvivel.goeticlegacy.client.render.model.earthspirit;

import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLifecycle;

import java.util.List;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class EarthSpiritModel extends HierarchicalModel<EarthSpiritEntity> {
    private final ModelPart root;
    /**
     * Every part from the root's part stream, captured once. applyAnimation uses it to reset and
     * re-hide parts on each call.
     */
    private final java.util.List<ModelPart> parts;
    /**
     * Reused on every sampling call instead of allocating a vector per frame.
     */
    private final Vector3f animationScratch = new Vector3f();

    public EarthSpiritModel(ModelPart root) {
        super(RenderType::m_234338_);
        this.root = root;
        this.parts = root.m_171331_().toList();
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // "all" is the part applyAbsorption reads for progress and moves toward the target.
        PartDefinition all = partdefinition.m_171599_("all", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 9.0F, 0.0F));

        // The three bars are 120 degrees (2.0944 rad) apart. bone3 and bone4 sit at (±7.7942,
        // 4.5), which is 9·cos30° and 9·sin30°, so all three bars lie 9 units from the frame's
        // centre.
        PartDefinition bone = all.m_171599_("bone", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6545F));

        bone.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(0, 60).m_171488_(-4.5F, -1.0F, -1.0F, 9.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -9.0F, 0.0F));

        PartDefinition bone3 = bone.m_171599_("bone3", CubeListBuilder.m_171558_(), PartPose.m_171419_(-7.7942F, 4.5F, 0.0F));

        bone3.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 60).m_171488_(-4.5F, -10.0F, -1.0F, 9.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(7.7942F, -4.5F, 0.0F, 0.0F, 0.0F, -2.0944F));

        PartDefinition bone4 = bone.m_171599_("bone4", CubeListBuilder.m_171558_(), PartPose.m_171419_(7.7942F, 4.5F, 0.0F));

        bone4.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(0, 60).m_171488_(-4.5F, -10.0F, -1.0F, 9.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.7942F, -4.5F, 0.0F, 0.0F, 0.0F, 2.0944F));

        // Two nested cubes, 8 and 9 units wide, sharing one centre.
        PartDefinition body = all.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 18).m_171488_(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
                        .m_171514_(0, 0).m_171488_(-4.5F, -4.5F, -4.5F, 9.0F, 9.0F, 9.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        body.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(8, 34).m_171488_(-0.5F, -1.5F, -0.5F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.5F, -0.5F, -0.5F, -0.3719F, -0.3775F, 1.4245F));

        body.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(32, 28).m_171488_(-1.5F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.5F, 1.5F, -1.5F, 0.3712F, 0.1313F, 1.8573F));

        body.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(24, 34).m_171488_(-1.0F, -2.5F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.1093F, 2.6441F, 4.3042F, -0.7025F, -0.2615F, -1.1691F));

        body.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(16, 34).m_171488_(-1.0F, -2.5F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.1093F, 4.6441F, 4.3042F, 0.4737F, -0.0803F, 0.6351F));

        body.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(36, 0).m_171488_(-1.0F, -1.5F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.8432F, -5.6822F, 1.6554F, 0.2055F, -0.6524F, 0.2192F));

        body.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(0, 34).m_171488_(-1.0F, -2.5F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.1093F, -4.3559F, 0.3042F, 0.2405F, 0.5713F, -0.7677F));

        body.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(32, 18).m_171488_(-1.5F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.5F, -6.5F, 3.0F, -0.1745F, 0.0F, -0.4363F));

        // UV offsets above address a 64×64 texture.
        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(
        EarthSpiritEntity spirit, float limbSwing, float limbSwingAmount, float ageInTicks,
        float netHeadYaw, float headPitch) {
        // The fraction of a tick beyond the spirit's tick count, clamped to 0..1.
        float partialTick = Mth.m_14036_(ageInTicks - spirit.f_19797_, 0.0F, 1.0F);
        EarthSpiritLifecycle.State state = spirit.lifecycleState();
        AnimationDefinition animation = animationFor(
            state, spirit.deathAnimationStarted(), spirit.longDeathAnimation());
        // Idle runs on the continuous render age. Terminal animations run on the spirit's own
        // terminal age counter, so they play from their own start.
        double age = animation == EarthSpiritAnimations.idle
            ? (double) ageInTicks
            : spirit.terminalAnimationAge() + partialTick;

        if (state == EarthSpiritLifecycle.State.CONSUMED) {
            applyAbsorption(
                EarthSpiritAbsorptionPose.relativeTarget(spirit, partialTick), age);
        } else {
            applyAnimation(animation, age);
        }
    }

    /**
     * CONSUMED always maps to absorbed. DEAD maps to die1 or die2 only once the death animation
     * has started; before that, and in every other state, the result is idle.
     */
    static AnimationDefinition animationFor(
        EarthSpiritLifecycle.State state, boolean deathStarted, boolean longDeath) {
        if (state == EarthSpiritLifecycle.State.CONSUMED) {
            return EarthSpiritAnimations.absorbed;
        }
        if (state == EarthSpiritLifecycle.State.DEAD && deathStarted) {
            return longDeath ? EarthSpiritAnimations.die1 : EarthSpiritAnimations.die2;
        }
        return EarthSpiritAnimations.idle;
    }

    /**
     * Progress comes from the z offset that the absorbed clip gives "all": z / -77, clamped to
     * -0.25..1, so a z of -38.5 gives 0.5. The target is rotated into the model's facing frame and
     * scaled by 26.67, which is 16 pixels per block divided by the 0.6 scale from applyScale.
     * Example: target (0,0,1) has yaw 0, so targetZ = -26.67, and at progress 0.5 z becomes
     * -13.33. X and z are overwritten, while y is added to the animated height.
     */
    void applyAbsorption(Vec3 relativeTarget, double ageTicks) {
        applyAnimation(EarthSpiritAnimations.absorbed, ageTicks);
        ModelPart all = this.root.m_171324_("all");
        float progress = Mth.m_14036_(all.f_104202_ / -77.0F, -0.25F, 1.0F);
        double yaw = Math.toRadians(EarthSpiritAbsorptionPose.facingYaw(relativeTarget));
        double pixelsPerBlock = 26.66666560702858D;
        double targetX = (relativeTarget.f_82479_ * Math.cos(yaw)
            + relativeTarget.f_82481_ * Math.sin(yaw)) * pixelsPerBlock;
        double targetZ = (relativeTarget.f_82479_ * Math.sin(yaw)
            - relativeTarget.f_82481_ * Math.cos(yaw)) * pixelsPerBlock;
        double targetY = 24.016D - relativeTarget.f_82480_ * pixelsPerBlock;
        all.f_104200_ = (float) (targetX * progress);
        all.f_104201_ += (float) ((targetY + 2.0D) * progress);
        all.f_104202_ = (float) (targetZ * progress);
    }

    /**
     * Resets each part's pose and shows it again, so offsets and hiding from the previous frame
     * don't carry over.
     */
    void applyAnimation(AnimationDefinition animation, double ageTicks) {
        for (ModelPart part : this.parts) {
            part.m_233569_();
            part.f_104207_ = true;
        }

        // Negative ages count as 0, and a non-looping clip is capped at its length in ticks
        // (seconds × 20).
        double ticks = Math.max(0.0D, ageTicks);
        if (!animation.f_232256_()) {
            ticks = Math.min(ticks, animation.f_232255_() * 20.0D);
        }

        // At or past the end of a non-looping clip, the time becomes its length in whole
        // milliseconds rounded up, so sampling lands on the final keyframe. Otherwise each tick is
        // 50 ms: for a 1.5 s clip, tick 10 gives 500 and any age from 30 on gives 1500.
        long millis = !animation.f_232256_() && ticks >= animation.f_232255_() * 20.0D
            ? (long) Math.ceil(animation.f_232255_() * 1_000.0D)
            : (long) (ticks * 50.0D);
        KeyframeAnimations.m_232319_(this, animation, millis, 1.0F, this.animationScratch);

        // Hide parts the animation has collapsed to zero scale on any axis.
        for (ModelPart part : this.parts) {
            if (Math.abs(part.f_233553_) < 1.0E-5F || Math.abs(part.f_233554_) < 1.0E-5F
                || Math.abs(part.f_233555_) < 1.0E-5F) {
                // A hidden part stays hidden only until the next call resets it.
                part.f_104207_ = false;
            }
        }
    }
}
