/*
 * Replaces Goety's VolcanoRenderer drawing for AxisEruptionTurretEntity and passes every other
 * monolith to the parent unchanged. For a turret it resets one shared crystal model, then samples
 * its pose. In EMERGING and DESCENDING it plays the rise or sink animation at the time since the
 * visual state began. In any other state it plays the shell, wave and reload animations, each at
 * its own time since start, together with the loaded mask. Seeds built from the entity's m_20148_
 * value and a start tick vary the animation for each event. The model is then drawn twice with the
 * same pose: first a normally lit pass, then a pass at maximum packed light.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.Polarice3.Goety.client.render.VolcanoRenderer;
import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarAnimations;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarModel;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoPose;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class AxisMortarRenderer extends VolcanoRenderer {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "goeticlegacy", "textures/entity/axis/geomancy/mortar.png");
    private final AxisMortarModel<AbstractMonolith> crystalModel;

    public AxisMortarRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The model gets the whole MORTAR layer root plus two children of its "volcano" part,
        // looked up by name; a missing name fails here, when the renderer is built.
        var root = context.m_174023_(AxisMortarLayers.MORTAR);
        var volcano = root.m_171324_("volcano");
        this.crystalModel = new AxisMortarModel<>(root, List.of(
                volcano.m_171324_("cube_r8"), volcano.m_171324_("cube_r9")));
    }

    @Override
    public void render(AbstractMonolith entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // The cast to Object lets this pattern test compile however the two types are related at
        // compile time; any monolith that is not a turret gets the parent's rendering.
        if (!((Object) entity instanceof AxisEruptionTurretEntity turret)) {
            super.render(entity, yaw, partialTick, pose, buffers, packedLight);
            return;
        }
        // crystalModel is one instance shared by every turret this renderer draws, so the last
        // turret's sampled pose must be cleared before sampling this one.
        this.crystalModel.resetPose();
        // Example: the state began at tick 1000, the level is at 1012 and partialTick is 0.5, so
        // age = 12.5.
        float age = entity.m_9236_().m_46467_() - turret.visualStateSince() + partialTick;
        if (turret.visualState() == AxisCombatData.TurretState.EMERGING) {
            this.crystalModel.sample(AxisMortarAnimations.rise, age,
                    AxisVolcanoPose.seed(turret.m_20148_(), turret.visualStateSince()));
        } else if (turret.visualState() == AxisCombatData.TurretState.DESCENDING) {
            this.crystalModel.sample(AxisMortarAnimations.sink, age,
                    AxisVolcanoPose.seed(turret.m_20148_(), turret.visualStateSince()));
        } else {
            // Each attack time is worked out on its own, so a shell, a wave and a reload can be at
            // different points; one that never started arrives as −1.
            this.crystalModel.sampleAttacks(
                    attackAge(turret, turret.shellSince(), partialTick),
                    attackAge(turret, turret.waveSince(), partialTick),
                    attackAge(turret, turret.reloadSince(), partialTick), turret.loadedMask(),
                    AxisVolcanoPose.seed(turret.m_20148_(), turret.shellSince()),
                    AxisVolcanoPose.seed(turret.m_20148_(), turret.waveSince()));
        }
        // In the two transition states the magazine is also applied with −1 and the loaded mask;
        // in other states only sampleAttacks receives the mask.
        if (turret.visualState() == AxisCombatData.TurretState.EMERGING
                || turret.visualState() == AxisCombatData.TurretState.DESCENDING) {
            this.crystalModel.applyMagazine(-1F, turret.loadedMask());
        }
        pose.m_85836_();
        // try/finally keeps the m_85836_/m_85849_ pair balanced even if a render pass throws.
        try {
            pose.m_85841_(2F, 2F, 2F);
            pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
            // The −1 factors on x and y mirror the model after the 180° − yaw turn, and the −1.5 y
            // shift below is applied in that mirrored space.
            pose.m_85841_(-1F, -1F, 1F);
            pose.m_85837_(0D, -1.5D, 0D);
            this.crystalModel.renderPass(pose,
                    buffers.m_6299_(RenderType.m_110458_(TEXTURE)), packedLight,
                    OverlayTexture.f_118083_, false);
            // The second pass uses 0xF000F0, the maximum packed light, in place of packedLight, so
            // the parts drawn with true for the last argument glow whatever the surrounding light.
            this.crystalModel.renderPass(pose,
                    buffers.m_6299_(RenderType.m_110488_(TEXTURE)), 0xF000F0,
                    OverlayTexture.f_118083_, true);
        } finally {
            pose.m_85849_();
        }
    }

    private static float attackAge(AxisEruptionTurretEntity turret,
                                   long since, float partialTick) {
        // A negative start tick means no event is recorded and yields −1. Otherwise the result is
        // elapsed ticks: start 200, now 210, partial 0.25 gives 10.25.
        return since < 0 ? -1F
                : turret.m_9236_().m_46467_() - since + partialTick;
    }
}
