/*
 * Drives the statue entities' keyframe animations and exposes anchor transforms for renders
 * attached to them. m_6973_ picks a clip and a time from the entity's void-death, portal and
 * action state, then apply resets every part and plays that clip from the role's animation table.
 * The socket and anchor methods walk fixed child chains from the root, multiplying each part's
 * current transform into a PoseStack, so they reflect whichever pose was applied last and belong
 * after it. Golem chains run through "all" and "bone3", while the other roles' chains run through
 * "statue".
 */
package com.renvivel.goeticlegacy.client.render.model.statue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidDeathVisuals;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import java.util.List;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class StatueModel<T extends StatueEntity> extends HierarchicalModel<T> {
    public static final float SCALE = 0.85F;
    private static final float WALK_PLAYBACK_SPEED = 0.5F;

    private final ModelPart root;
    private final StatueRole role;
    private final List<ModelPart> parts;
    private final List<ModelPart> bowPath;
    /**
     * Reused as the keyframe scratch vector on every apply call, so one model instance shares it
     * across all entities it animates.
     */
    private final Vector3f scratch = new Vector3f();
    /**
     * Golems get a different render-type factory from every other role. The full part list is
     * captured once for the per-frame resets. Only the archer resolves the bow chain; every other
     * role keeps an empty chain, so applyBowSocket leaves the pose untouched for them.
     */
    public StatueModel(ModelPart root, StatueRole role) {
        super(role == StatueRole.GOLEM ? RenderType::m_110458_ : RenderType::m_110452_);
        this.root = root;
        this.role = role;
        parts = root.m_171331_().toList();
        if (role == StatueRole.ARCHER) {
            ModelPart statue = root.m_171324_("statue");
            ModelPart body = statue.m_171324_("body");
            bowPath = List.of(root, statue, body, body.m_171324_("right_arm"), body.m_171324_("right_arm").m_171324_("bow"));
        } else {
            bowPath = List.of();
        }
    }
    @Override public ModelPart m_142109_() { return root; }

    /** Render scale for this role's model. */
    public float scale() { return role == StatueRole.GOLEM ? 1.1F : SCALE; }
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Recovers the frame's partial tick from ageInTicks: a tick count of 100 with ageInTicks
        // 100.4 gives 0.4, and the clamp keeps the result within 0..1.
        float partial = Mth.m_14036_(ageInTicks - entity.f_19797_, 0.0F, 1.0F);
        // While the void-death visual is latched, the statue holds its idle clip and skips all
        // state-driven animation.
        if (VoidDeathVisuals.latched(entity)) {
            apply("idle", ageInTicks / 20.0F);
            return;
        }
        // A living statue leaving through a portal walks, timed from the transit start.
        if (entity.state() != StatueEntityState.DEAD && entity.portalExiting()) {
            // Seconds since the transit's Start game time: game time 140, Start 100 and partial
            // 0.5 give 40.5 / 20 = 2.025 seconds.
            apply("walk", (entity.m_9236_().m_46467_() - entity.transitProjection().m_128454_("Start") + partial) / 20.0F);
            return;
        }
        // All other cases defer clip choice to the projection. It receives the action time in
        // ticks plus the partial, the idle time in seconds, limb swing divided by four, and a
        // moving flag that turns true once limbSwingAmount exceeds 0.04.
        StatueAnimationProjection.Frame frame = StatueAnimationProjection.sample(
                entity.state(), entity.actionAgeTicks() + partial, ageInTicks / 20.0F,
                limbSwing / 4.0F, limbSwingAmount > 0.04F, entity.phaseTwo());
        apply(frame.clip(), frame.seconds());
    }

    /**
     * Holds the awake clip at its first frame, giving a fixed pose that needs no entity.
     */
    public void applyStaticPose() {
        apply("awake", 0.0F);
    }

    public void applyBowSocket(PoseStack pose) {
        for (ModelPart part : bowPath) part.m_104299_(pose);
    }

    /** Applies the transform chain down to golem paw 0..3 (0-1 on the right arm, 2-3 on the left). */
    public void applyPawTransform(PoseStack pose, int paw) {
        // Paws 0 and 1 hang from the right arm and 2 and 3 from the left, so paw 2 resolves
        // left_arm, upper_left, bottem_left and cube_paw3. Non-golem roles and out-of-range
        // indices throw before the pose is touched.
        if (role != StatueRole.GOLEM || paw < 0 || paw > 3) throw new IllegalArgumentException("Golem paw: " + paw);
        root.m_104299_(pose);
        ModelPart all = root.m_171324_("all"); all.m_104299_(pose);
        ModelPart body = all.m_171324_("body"); body.m_104299_(pose);
        ModelPart bone3 = body.m_171324_("bone3"); bone3.m_104299_(pose);
        String side = paw < 2 ? "right" : "left";
        ModelPart arm = bone3.m_171324_(side + "_arm"); arm.m_104299_(pose);
        ModelPart upper = arm.m_171324_("upper_" + side); upper.m_104299_(pose);
        ModelPart lower = upper.m_171324_("bottem_" + side); lower.m_104299_(pose);
        lower.m_171324_("cube_paw" + (paw + 1)).m_104299_(pose);
    }

    /** Applies the transform chain to the golem's eye position on the head. */
    public void applyEyeSocket(PoseStack pose) {
        if (role != StatueRole.GOLEM) throw new IllegalStateException("Eye socket is only authored for the golem");
        ModelPart all = root.m_171324_("all");
        ModelPart body = all.m_171324_("body"), bone3 = body.m_171324_("bone3"), head = bone3.m_171324_("head");
        root.m_104299_(pose); all.m_104299_(pose); body.m_104299_(pose);
        bone3.m_104299_(pose); head.m_104299_(pose);
        // Fixed offset from the head part's pivot, applied after the head transform so the eye
        // point turns with the head.
        pose.m_252880_(-0.03125F, 0.09375F, -0.253125F);
    }


    /** Applies the transform chain to the phase-two anchor on the torso or, if requested, the head. */
    public void applyPhaseTwoAnchor(PoseStack pose, boolean head) {
        root.m_104299_(pose);
        ModelPart statue = root.m_171324_(role == StatueRole.GOLEM ? "all" : "statue");
        statue.m_104299_(pose);
        ModelPart body = statue.m_171324_("body");
        body.m_104299_(pose);
        // Golems pass through bone3 for both the torso and the head anchor; other roles stop at
        // body unless the head is requested.
        if (role == StatueRole.GOLEM) {
            ModelPart torso = body.m_171324_("bone3");
            torso.m_104299_(pose);
            if (head) torso.m_171324_("head").m_104299_(pose);
        } else if (head) body.m_171324_("head").m_104299_(pose);
    }

    public void applyClothAnchor(PoseStack pose) {
        root.m_104299_(pose);
        ModelPart statue = root.m_171324_(role == StatueRole.GOLEM ? "all" : "statue");
        statue.m_104299_(pose);
        ModelPart body = statue.m_171324_("body");
        body.m_104299_(pose);
        // The cape sits under bone3 on golems and directly under body on every other role.
        if (role == StatueRole.GOLEM) body.m_171324_("bone3").m_171324_("cape").m_104299_(pose);
        else body.m_171324_("cape").m_104299_(pose);
    }

    public void apply(String clip, float seconds) {
        // Every part is reset first because the keyframe call adds onto the current pose; without
        // the reset, offsets would compound with the previous frame's.
        parts.forEach(ModelPart::m_233569_);
        AnimationDefinition animation = animation(clip);
        // Negative times clamp to zero, and the two walk clips play at half speed, so 3 seconds
        // samples 1.5.
        float applied = Math.max(0.0F, seconds);
        if ("walk".equals(clip) || "walk_raising_shield".equals(clip)) {
            applied *= WALK_PLAYBACK_SPEED;
        }
        // Non-looping clips stop at their length and hold the last frame: a 2-second die clip
        // asked for 5 seconds samples 2.
        if (!animation.f_232256_()) applied = Math.min(applied, animation.f_232255_());
        // Time is passed as whole milliseconds, so 1.5 seconds becomes 1500.
        KeyframeAnimations.m_232319_(this, animation, Math.round(applied * 1000.0F), 1.0F, scratch);
    }

    private AnimationDefinition animation(String clip) {
        // Unknown clip names fall back to the role's idle clip. Cavalry always uses the spearman
        // idle, and golems map "awake" to their awaken clip.
        return switch (role) {
            case SPEARMAN -> switch (clip) {
                case "attack" -> StatueSpearmanAnimations.attack;
                case "charge" -> StatueSpearmanAnimations.charge;
                case "walk" -> StatueSpearmanAnimations.walk;
                case "die" -> StatueSpearmanAnimations.die;
                case "awake" -> StatueSpearmanAnimations.awake;
                default -> StatueSpearmanAnimations.idle;
            };
            case CAVALRY -> StatueSpearmanAnimations.idle;
            case ARCHER -> switch (clip) {
                case "attack" -> StatueArcherAnimations.attack;
                case "walk" -> StatueArcherAnimations.walk;
                case "die" -> StatueArcherAnimations.die;
                case "awake" -> StatueArcherAnimations.awake;
                default -> StatueArcherAnimations.idle;
            };
            case GOLEM -> switch (clip) {
                case "light_attack" -> StatueGolemAnimations.light_attack;
                case "heavy_attack" -> StatueGolemAnimations.heavy_attack;
                case "spin" -> StatueGolemAnimations.spin;
                case "laser" -> StatueGolemAnimations.laser;
                case "walk" -> StatueGolemAnimations.walk;
                case "die" -> StatueGolemAnimations.die;
                case "awake" -> StatueGolemAnimations.awaken;
                default -> StatueGolemAnimations.idle;
            };
            case SHIELD_GUARD -> switch (clip) {
                case "attack1" -> StatueShieldGuardAnimations.attack1;
                case "charge" -> StatueShieldGuardAnimations.charge;
                case "walk" -> StatueShieldGuardAnimations.walk;
                case "walk_raising_shield" -> StatueShieldGuardAnimations.walk_raising_shield;
                case "raise_shield" -> StatueShieldGuardAnimations.raise_shield;
                case "release_shield" -> StatueShieldGuardAnimations.release_shield;
                case "die" -> StatueShieldGuardAnimations.die;
                case "awake" -> StatueShieldGuardAnimations.awake;
                default -> StatueShieldGuardAnimations.idle;
            };
        };
    }
}
