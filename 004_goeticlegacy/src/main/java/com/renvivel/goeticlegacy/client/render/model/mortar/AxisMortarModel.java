/*
 * Poses and draws one baked part tree for the mortar models. The constructor captures every part
 * and an optional glow subset. resetPose restores all parts. sample and sampleAttacks write poses
 * from keyframe clips and from the AxisVolcanoPose and AxisVolcanoCycle curves. renderPass draws
 * either the normal subset or the glow subset. Poses are stored in the shared parts themselves, so
 * each pose step writes over the one before it.
 */
package com.renvivel.goeticlegacy.client.render.model.mortar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoCycle;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoPose;

import java.util.List;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class AxisMortarModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root;
    /**
     * Every part of the tree, captured once here; resetPose and renderPass both walk this list.
     */
    private final List<ModelPart> parts;
    private final List<ModelPart> glow;
    private final Vector3f animationScratch = new Vector3f();

    public AxisMortarModel(ModelPart root, List<ModelPart> glow) {
        this.root = root;
        this.parts = root.m_171331_().toList();
        this.glow = List.copyOf(glow);
    }

    public ModelPart m_142109_() {
        return this.root;
    }

    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        resetPose();
    }

    public void resetPose() {
        parts.forEach(part -> {
            part.m_233569_();
            // Sets f_104207_ true on every part, undoing the value applyMagazine may have left on
            // empty slots.
            part.f_104207_ = true;
        });
    }

    /**
     * Samples the overlapping shell and wave attacks, resets loaded missiles whose launch
     * time has passed, then applies the reload state of the empty slots.
     */
    public void sampleAttacks(float shellAge, float waveAge, float reloadAge, int loadedMask) {
        sampleAttacks(shellAge, waveAge, reloadAge, loadedMask, 0L, 0L);
    }

    public void sampleAttacks(float shellAge, float waveAge, float reloadAge, int loadedMask, long shellSeed, long waveSeed) {
        ModelPart volcano = this.root.m_171324_("volcano");
        // A negative age skips that clip, so the shell and wave clips can be layered, and the wave
        // clip writes after the shell clip.
        if (shellAge >= 0.0F) {
            sample(AxisMortarAnimations.shoot, shellAge, shellSeed);
        }
        if (waveAge >= 0.0F) {
            sample(AxisMortarAnimations.missile_shoot, waveAge, waveSeed);
        }
        for (int slot = 0; slot < 4; slot++) {
            // Missile children "1" to "4" match slots 0 to 3 and mask bits 0 to 3; for example,
            // mask 0b0101 covers slots 0 and 2.
            if ((loadedMask & (1 << slot)) != 0 && waveAge >= AxisVolcanoCycle.launchOffset(slot)) {
                volcano.m_171324_(Integer.toString(slot + 1)).m_233569_();
            }
        }
        applyMagazine(reloadAge, loadedMask);
    }

    public void applyMagazine(float reloadAge, int loadedMask) {
        ModelPart volcano = this.root.m_171324_("volcano");
        for (int slot = 0; slot < 4; slot++) {
            if ((loadedMask & (1 << slot)) != 0) {
                continue;
            }
            ModelPart missile = volcano.m_171324_(Integer.toString(slot + 1));
            missile.f_104207_ = reloadAge > 0.0F;
            if (missile.f_104207_) {
                missile.m_233569_();
                float progress = AxisVolcanoCycle.reloadProgress(reloadAge);
                // Scale follows reload progress on all three axes, and y is pushed down by 3 × (1
                // − progress) from rest: progress 0.25 gives scale 0.25 and y +2.25, and progress
                // 1 gives full size at rest y.
                missile.f_233553_ = missile.f_233554_ = missile.f_233555_ = progress;
                missile.f_104201_ += 3.0F * (1.0F - progress);
            }
        }
    }

    /**
     * Samples the animation at the given age, clamped to the clip length, and writes
     * absolute positions for the volcano body or its supports.
     */
    public void sample(AnimationDefinition animation, float ageTicks) {
        sample(animation, ageTicks, 0L);
    }

    public void sample(AnimationDefinition animation, float ageTicks, long seed) {
        // The age is clamped to 0..clip length × 20 ticks, then multiplied by 50 to get
        // milliseconds; for a 2 s clip, age 50 clamps to 40 and is sampled at 2000.
        float clamped = Math.max(0.0F, Math.min(ageTicks, animation.f_232255_() * 20.0F));
        KeyframeAnimations.m_232319_(this, animation, (long)(clamped * 50.0F), 1.0F, this.animationScratch);
        ModelPart volcano = this.root.m_171324_("volcano");
        // Only the exact missile_shoot clip moves supports "5" to "8". Each is set to its initial
        // position plus the sampled offset, which replaces what the keyframes wrote, with Y
        // subtracted because the model's +Y points down.
        if (animation == AxisMortarAnimations.missile_shoot) {
            for (int slot = 0; slot < 4; slot++) {
                ModelPart support = volcano.m_171324_(Integer.toString(slot + 5));
                Vec3 offset = AxisVolcanoPose.support(slot, clamped, seed);
                support.f_104200_ = support.m_233566_().f_171405_ + (float) offset.f_82479_;
                support.f_104201_ = support.m_233566_().f_171406_ - (float) offset.f_82480_;
                support.f_104202_ = support.m_233566_().f_171407_ + (float) offset.f_82481_;
            }
        } else {
            AxisVolcanoPose.Phase phase = animation == AxisMortarAnimations.rise ? AxisVolcanoPose.Phase.RISE
                    : animation == AxisMortarAnimations.sink ? AxisVolcanoPose.Phase.SINK : AxisVolcanoPose.Phase.SHOOT;
            // The sampled pose is top-relative; convert to the model's
            // downward local +Y before applying it to the child origin.
            AxisVolcanoPose.Body sampled = AxisVolcanoPose.body(phase, clamped, seed);
            // These assignments replace, rather than add to, the volcano position and scale
            // written by the keyframes; an offsetY of 2 gives a local y of 22.
            volcano.f_104200_ = (float) sampled.offsetX();
            volcano.f_104201_ = 24.0F - (float) sampled.offsetY();
            volcano.f_104202_ = (float) sampled.offsetZ();
            volcano.f_233553_ = (float) sampled.scaleX();
            volcano.f_233554_ = (float) sampled.scaleY();
            volcano.f_233555_ = (float) sampled.scaleZ();
        }
    }

    public void renderPass(PoseStack pose, VertexConsumer vertices, int light, int overlay, boolean emissivePass) {
        try {
            for (ModelPart part : this.parts) {
                // f_233556_ is true exactly when a part's glow membership differs from the pass
                // kind: glow parts in the normal pass, and all other parts in the emissive pass.
                part.f_233556_ = emissivePass != this.glow.contains(part);
            }
            this.root.m_104306_(pose, vertices, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            // The flag is cleared even if drawing throws, so renderBase and the next pass see
            // every part unflagged.
            for (ModelPart part : this.parts) {
                part.f_233556_ = false;
            }
        }
    }

    public void renderBase(PoseStack pose, VertexConsumer vertices, int light, int overlay) {
        this.root.m_104301_(pose, vertices, light, overlay);
    }
}
