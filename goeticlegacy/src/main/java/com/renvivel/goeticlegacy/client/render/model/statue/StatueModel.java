/*
 * Poses statue entities each frame from keyframe clips and offers anchor methods that push the
 * transforms of the animated parts onto a PoseStack, for attaching bow, paws, eye, head or cape.
 * One class serves every StatueRole: the role picks the render type, scale, clip table and the
 * part paths the anchors walk. Each frame, setupAnim chooses a clip and time, and apply resets
 * every part before sampling it. The anchor methods read whatever pose the last apply left,
 * pushing transforms from the root down to the target part.
 */
package com.renvivel.goeticlegacy.client.render.model.statue;

import com.mojang.blaze3d.vertex.PoseStack;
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
    /**
     * Used for every role except GOLEM, which scale() gives 1.1 instead.
     */
    public static final float SCALE = 0.85F;
    /**
     * Halves playback of both walk clips, so 2 s of walking samples the clip at 1 s.
     */
    private static final float WALK_PLAYBACK_SPEED = 0.5F;

    private final ModelPart root;
    private final StatueRole role;
    /**
     * Every descendant part, gathered once so apply can reset all of them before each sample.
     */
    private final List<ModelPart> parts;
    /**
     * Parts from root to bow in parent-to-child order. The list is empty for any role but ARCHER,
     * which makes applyBowSocket leave the stack unchanged.
     */
    private final List<ModelPart> bowPath;
    /**
     * Reused buffer handed to the keyframe step on every apply, so sampling does not create a new
     * vector each frame.
     */
    private final Vector3f scratch = new Vector3f();

    public StatueModel(ModelPart root, StatueRole role) {
        // GOLEM gets one render type factory; every other role shares the other.
        super(role == StatueRole.GOLEM ? RenderType::m_110458_ : RenderType::m_110452_);
        this.root = root;
        this.role = role;
        parts = root.m_171331_().toList();
        if (role == StatueRole.ARCHER) {
            // The archer tree must contain statue → body → right_arm → bow; these lookups run once
            // here rather than on every render.
            ModelPart statue = root.m_171324_("statue");
            bowPath = List.of(root, statue, statue.m_171324_("body"),
                statue.m_171324_("body").m_171324_("right_arm"),
                statue.m_171324_("body").m_171324_("right_arm").m_171324_("bow"));
        } else {
            bowPath = List.of();
        }
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    public float scale() {
        return role == StatueRole.GOLEM ? 1.1F : SCALE;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Fraction of the current tick. For example, ageInTicks 105.4 with tickCount 105 gives
        // 0.4; the clamp keeps it within 0..1 whatever the gap.
        float partial = Mth.m_14036_(ageInTicks - entity.f_19797_, 0.0F, 1.0F);
        // While a statue that is not DEAD is portalExiting, it plays walk regardless of state,
        // timed from the game time stored under "Start". For example, 40 ticks after Start with
        // partial 0.5 gives 40.5 / 20 = 2.025 s, which apply halves to about 1.01 s. The return
        // keeps the state clip from overwriting it.
        if (entity.state() != StatueEntityState.DEAD && entity.portalExiting()) {
            apply("walk", (entity.m_9236_().m_46467_()
                - entity.transitProjection().m_128454_("Start") + partial) / 20.0F);
            return;
        }
        // Otherwise the clip and time come from the projection, given the action age in ticks plus
        // partial, total age in seconds, a quartered limbSwing, and a moving flag that is set once
        // limbSwingAmount exceeds 0.04.
        StatueAnimationProjection.Frame frame = StatueAnimationProjection.sample(
            entity.state(), entity.actionAgeTicks() + partial, ageInTicks / 20.0F,
            limbSwing / 4.0F, limbSwingAmount > 0.04F, entity.phaseTwo());
        apply(frame.clip(), frame.seconds());
    }

    public void applyStaticPose() {
        // Rest pose: the first frame of the role's awake clip.
        apply("awake", 0.0F);
    }

    public void applyBowSocket(PoseStack poses) {
        for (ModelPart part : bowPath) {
            part.m_104299_(poses);
        }
    }

    /**
     * Index 0–1 selects the right arm, 2–3 the left; for example, paw 2 gives side "left" and part
     * "cube_paw3". The check throws before anything is pushed, so a bad call leaves the stack as
     * it was.
     */
    public void applyPawTransform(PoseStack poses, int paw) {
        if (role != StatueRole.GOLEM || paw < 0 || paw > 3) {
            throw new IllegalArgumentException("Golem paw: " + paw);
        }
        // Transforms must go from the root down, one level at a time, because each one applies on
        // top of the one before; skipping or reordering a level puts the paw in the wrong place.
        root.m_104299_(poses);
        ModelPart all = root.m_171324_("all");
        all.m_104299_(poses);
        ModelPart body = all.m_171324_("body");
        body.m_104299_(poses);
        ModelPart torso = body.m_171324_("bone3");
        torso.m_104299_(poses);
        String side = paw < 2 ? "right" : "left";
        ModelPart arm = torso.m_171324_(side + "_arm");
        arm.m_104299_(poses);
        ModelPart upper = arm.m_171324_("upper_" + side);
        upper.m_104299_(poses);
        ModelPart lower = upper.m_171324_("bottem_" + side);
        lower.m_104299_(poses);
        lower.m_171324_("cube_paw" + (paw + 1)).m_104299_(poses);
    }

    public void applyEyeSocket(PoseStack poses) {
        if (role != StatueRole.GOLEM) {
            throw new IllegalStateException("Eye socket is only authored for the golem");
        }
        ModelPart all = root.m_171324_("all");
        ModelPart body = all.m_171324_("body");
        ModelPart bone3 = body.m_171324_("bone3");
        ModelPart head = bone3.m_171324_("head");
        root.m_104299_(poses);
        all.m_104299_(poses);
        body.m_104299_(poses);
        bone3.m_104299_(poses);
        head.m_104299_(poses);
        // This offset is applied after the head transform, so it is measured in the head's own
        // rotated and scaled space.
        poses.m_252880_(-0.03125F, 9.0F / 96.0F, -0.253125F);
    }

    /**
     * The golem's head sits under bone3, while other roles keep the head directly under body,
     * hence the branch. With head false, the chain stops at the torso (bone3 for the golem, body
     * otherwise).
     */
    public void applyPhaseTwoAnchor(PoseStack poses, boolean head) {
        root.m_104299_(poses);
        ModelPart statue = root.m_171324_(role == StatueRole.GOLEM ? "all" : "statue");
        statue.m_104299_(poses);
        ModelPart body = statue.m_171324_("body");
        body.m_104299_(poses);
        if (role == StatueRole.GOLEM) {
            body.m_171324_("bone3").m_104299_(poses);
            if (head) {
                body.m_171324_("bone3").m_171324_("head").m_104299_(poses);
            }
        } else if (head) {
            body.m_171324_("head").m_104299_(poses);
        }
    }

    /**
     * Same walk as applyPhaseTwoAnchor, but it ends at "cape": under bone3 for the golem, under
     * body for every other role.
     */
    public void applyClothAnchor(PoseStack poses) {
        root.m_104299_(poses);
        ModelPart statue = root.m_171324_(role == StatueRole.GOLEM ? "all" : "statue");
        statue.m_104299_(poses);
        ModelPart body = statue.m_171324_("body");
        body.m_104299_(poses);
        if (role == StatueRole.GOLEM) {
            body.m_171324_("bone3").m_104299_(poses);
            body.m_171324_("bone3").m_171324_("cape").m_104299_(poses);
        } else {
            body.m_171324_("cape").m_104299_(poses);
        }
    }

    public void apply(String clip, float seconds) {
        // Resets every part first so each frame starts from the default pose instead of building
        // on the previous frame's offsets.
        parts.forEach(ModelPart::m_233569_);
        AnimationDefinition animation = animation(clip);
        // Negative times are clamped to zero.
        float time = Math.max(0.0F, seconds);
        if ("walk".equals(clip) || "walk_raising_shield".equals(clip)) {
            time *= WALK_PLAYBACK_SPEED;
        }
        // Non-looping clips are capped at their length and hold the last frame, so 3 s into a 2 s
        // clip samples at 2 s. Looping clips get the raw time.
        if (!animation.f_232256_()) {
            time = Math.min(time, animation.f_232255_());
        }
        // Seconds become whole milliseconds: 1.25 s gives 1250.
        KeyframeAnimations.m_232319_(this, animation, Math.round(time * 1000.0F), 1.0F, scratch);
    }

    /**
     * Each role has its own clip names, and any name not listed falls back to that role's idle.
     * For example, the shield guard's attack is "attack1", so "attack" gives it idle. CAVALRY
     * ignores the name and always gets the spearman idle.
     */
    private AnimationDefinition animation(String name) {
        return switch (role) {
            case GOLEM -> switch (name) {
                case "awake" -> StatueGolemAnimations.awaken;
                case "idle" -> StatueGolemAnimations.idle;
                case "walk" -> StatueGolemAnimations.walk;
                case "light_attack" -> StatueGolemAnimations.light_attack;
                case "heavy_attack" -> StatueGolemAnimations.heavy_attack;
                case "spin" -> StatueGolemAnimations.spin;
                case "laser" -> StatueGolemAnimations.laser;
                case "die" -> StatueGolemAnimations.die;
                default -> StatueGolemAnimations.idle;
            };
            case SPEARMAN -> switch (name) {
                case "awake" -> StatueSpearmanAnimations.awake;
                case "walk" -> StatueSpearmanAnimations.walk;
                case "attack" -> StatueSpearmanAnimations.attack;
                case "charge" -> StatueSpearmanAnimations.charge;
                case "die" -> StatueSpearmanAnimations.die;
                default -> StatueSpearmanAnimations.idle;
            };
            case SHIELD_GUARD -> switch (name) {
                case "awake" -> StatueShieldGuardAnimations.awake;
                case "walk" -> StatueShieldGuardAnimations.walk;
                case "walk_raising_shield" -> StatueShieldGuardAnimations.walk_raising_shield;
                case "attack1" -> StatueShieldGuardAnimations.attack1;
                case "charge" -> StatueShieldGuardAnimations.charge;
                case "raise_shield" -> StatueShieldGuardAnimations.raise_shield;
                case "release_shield" -> StatueShieldGuardAnimations.release_shield;
                case "die" -> StatueShieldGuardAnimations.die;
                default -> StatueShieldGuardAnimations.idle;
            };
            case ARCHER -> switch (name) {
                case "awake" -> StatueArcherAnimations.awake;
                case "walk" -> StatueArcherAnimations.walk;
                case "attack" -> StatueArcherAnimations.attack;
                case "die" -> StatueArcherAnimations.die;
                default -> StatueArcherAnimations.idle;
            };
            case CAVALRY -> StatueSpearmanAnimations.idle;
        };
    }
}
