/*
 * Poses a mortar model from explicit animation ages rather than from entity state. The per-frame
 * setup hook only resets every part. Callers then drive sampleAttacks or sample directly. sample
 * applies one keyframe animation at a clamped age, then overwrites either the supports or the
 * volcano body with poses from AxisVolcanoPose. sampleAttacks layers the shell and missile
 * animations and finishes with applyMagazine for the four missile slots. renderPass draws the
 * whole tree once per pass, setting a per-part flag from membership in the glow list, and clears
 * that flag afterwards.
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

/**
 * Mortar model whose poses are sampled explicitly from animation ages rather
 * than from entity state. Parts listed as glow are drawn in a separate pass.
 */
public final class AxisMortarModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root;
    /**
     * Flattened part list, taken once in the constructor; resetPose and both loops in renderPass
     * iterate it.
     */
    private final List<ModelPart> parts;
    /**
     * Immutable copy, so later changes to the caller's list do not move parts between passes;
     * List.copyOf rejects null elements.
     */
    private final List<ModelPart> glow;
    /**
     * Scratch vector handed to every keyframe application so sampling does not allocate per part.
     */
    private final Vector3f animationScratch = new Vector3f();

    public AxisMortarModel(final ModelPart root, final List<ModelPart> glow) {
        this.root = root;
        this.parts = root.m_171331_().toList();
        this.glow = List.copyOf(glow);
    }

    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    @Override
    public void m_6973_(
            final T entity,
            final float limbSwing,
            final float limbSwingAmount,
            final float age,
            final float yaw,
            final float pitch) {
        // Entity state only resets the pose; attack poses are sampled explicitly.
        resetPose();
    }

    /**
     * Sets f_104207_ back to true on every part, undoing any false left on an empty slot by
     * applyMagazine in an earlier frame.
     */
    public void resetPose() {
        this.parts.forEach(part -> {
            part.m_233569_();
            part.f_104207_ = true;
        });
    }

    /**
     * Convenience overload that passes zero seeds to both procedural poses.
     */
    public void sampleAttacks(
            final float shootAge, final float missileAge, final float reloadAge, final int loadedMask) {
        this.sampleAttacks(shootAge, missileAge, reloadAge, loadedMask, 0L, 0L);
    }

    /**
     * Samples the shell and missile animations independently, resets every
     * loaded missile whose launch offset has passed, then applies the reload
     * state of the empty slots.
     */
    public void sampleAttacks(
            final float shootAge,
            final float missileAge,
            final float reloadAge,
            final int loadedMask,
            final long shellSeed,
            final long waveSeed) {
        final ModelPart volcano = this.root.m_171324_("volcano");
        // A negative age skips that animation entirely, leaving whatever pose the parts already
        // hold.
        if (shootAge >= 0.0F) {
            this.sample(AxisMortarAnimations.shoot, shootAge, shellSeed);
        }
        if (missileAge >= 0.0F) {
            this.sample(AxisMortarAnimations.missile_shoot, missileAge, waveSeed);
        }
        // Bit slot of loadedMask marks the child named slot + 1 as loaded: mask 0b0101 means
        // children "1" and "3". Once missileAge reaches that slot's launch offset, its m_233569_
        // call discards what missile_shoot applied to it.
        for (int slot = 0; slot < 4; ++slot) {
            if ((loadedMask & 1 << slot) != 0 && missileAge >= AxisVolcanoCycle.launchOffset(slot)) {
                volcano.m_171324_(Integer.toString(slot + 1)).m_233569_();
            }
        }
        // Runs last so the reload pose of empty slots wins over anything the animations wrote to
        // them.
        this.applyMagazine(reloadAge, loadedMask);
    }

    /**
     * Empty slots are shown only while reloading; their missiles grow in from
     * below as the reload progresses.
     */
    public void applyMagazine(final float reloadAge, final int loadedMask) {
        final ModelPart volcano = this.root.m_171324_("volcano");
        for (int slot = 0; slot < 4; ++slot) {
            // Loaded slots are skipped here; only their animated or reset pose applies.
            if ((loadedMask & 1 << slot) != 0) continue;
            final ModelPart missile = volcano.m_171324_(Integer.toString(slot + 1));
            // f_104207_ is true only for a positive reloadAge; at zero or below the slot is left
            // with it false and nothing else is changed.
            missile.f_104207_ = reloadAge > 0.0F;
            if (!missile.f_104207_) continue;
            // Resetting first keeps the += below from accumulating across frames.
            missile.m_233569_();
            final float scale = AxisVolcanoCycle.reloadProgress(reloadAge);
            missile.f_233553_ = scale;
            missile.f_233554_ = scale;
            missile.f_233555_ = scale;
            // Offset is 3 × (1 − scale): scale 0 adds 3, scale 0.25 adds 2.25, scale 1 adds
            // nothing.
            missile.f_104201_ += 3.0F * (1.0F - scale);
        }
    }


    /**
     * Same as the seeded overload with seed 0.
     */
    public void sample(final AnimationDefinition definition, final float ageTicks) {
        this.sample(definition, ageTicks, 0L);
    }

    /**
     * Applies one animation at the given age, clamped to its length, then
     * overrides the supports or the volcano body with their procedural poses.
     */
    public void sample(final AnimationDefinition definition, final float ageTicks, final long seed) {
        // Length is converted at 20 ticks per second: a 1.5 s animation gives 30, so age 40 clamps
        // to 30 and age −5 clamps to 0.
        final float duration = definition.f_232255_() * 20.0F;
        final float clampedAge = Math.max(0.0F, Math.min(ageTicks, duration));
        // One tick is 50 ms, so 12.5 ticks is applied as 625 ms; the cast truncates any fraction
        // of a millisecond.
        KeyframeAnimations.m_232319_(
                this,
                definition,
                (long) (clampedAge * 50.0F),
                1.0F,
                this.animationScratch);
        final ModelPart volcano = this.root.m_171324_("volcano");
        // For missile_shoot, children "5" to "8" are placed at their default offset plus the
        // procedural displacement, with Y subtracted. The method then returns, so the volcano
        // keeps its keyframed values.
        if (definition == AxisMortarAnimations.missile_shoot) {
            for (int slot = 0; slot < 4; ++slot) {
                final ModelPart support = volcano.m_171324_(Integer.toString(slot + 5));
                final Vec3 displacement = AxisVolcanoPose.support(slot, clampedAge, seed);
                support.f_104200_ = support.m_233566_().f_171405_ + (float) displacement.f_82479_;
                support.f_104201_ = support.m_233566_().f_171406_ - (float) displacement.f_82480_;
                support.f_104202_ = support.m_233566_().f_171407_ + (float) displacement.f_82481_;
            }
            return;
        }
        // rise and sink pick their own phase; every other definition, shoot included, uses SHOOT.
        final AxisVolcanoPose.Phase phase = definition == AxisMortarAnimations.rise
                ? AxisVolcanoPose.Phase.RISE
                : definition == AxisMortarAnimations.sink
                        ? AxisVolcanoPose.Phase.SINK
                        : AxisVolcanoPose.Phase.SHOOT;
        final AxisVolcanoPose.Body body = AxisVolcanoPose.body(phase, clampedAge, seed);
        // These assignments replace the keyframed position and scale of the volcano outright
        // rather than adding to them.
        volcano.f_104200_ = (float) body.offsetX();
        // Model Y grows downward, so the upward offset is subtracted from the
        // 24-unit rest height.
        volcano.f_104201_ = 24.0F - (float) body.offsetY();
        volcano.f_104202_ = (float) body.offsetZ();
        volcano.f_233553_ = (float) body.scaleX();
        volcano.f_233554_ = (float) body.scaleY();
        volcano.f_233555_ = (float) body.scaleZ();
    }

    public void renderPass(
            final PoseStack stack,
            final VertexConsumer consumer,
            final int light,
            final int overlay,
            final boolean glowPass) {
        try {
            for (final ModelPart part : this.parts) {
                // The flag ends up false exactly for parts of the current pass: glow parts when
                // glowPass is true, all others when it is false.
                part.f_233556_ = glowPass != this.glow.contains(part);
            }
            // All four trailing colour components are 1.
            this.root.m_104306_(stack, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            // The finally block clears every flag even if drawing throws, so renderBase and later
            // passes never see stale values.
            for (final ModelPart part : this.parts) {
                part.f_233556_ = false;
            }
        }
    }

    public void renderBase(
            final PoseStack stack, final VertexConsumer consumer, final int light, final int overlay) {
        // Draws the tree without touching the flags that renderPass sets.
        this.root.m_104301_(stack, consumer, light, overlay);
    }
}
