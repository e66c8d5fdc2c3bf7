/*
 * Draws eruption turret entities as an animated crystal mortar model in place of the volcano
 * renderer's usual model; any other monolith goes to the parent renderer unchanged. Each frame the
 * shared model's pose is reset. During the emerging and descending states it is filled from a rise
 * or sink animation. Otherwise it is filled from three attack timelines (shell, wave, reload) plus
 * the loaded mask. The model is then drawn twice with the same transform: once with normal
 * lighting and once through a glow render type at full brightness. m_7392_ passes the generic
 * entity call on to render.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.Polarice3.Goety.client.render.VolcanoRenderer;
import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarAnimations;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarModel;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarRenderTypes;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoPose;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class AxisMortarRenderer extends VolcanoRenderer {
    private static final ResourceLocation TEXTURE = new ResourceLocation("goeticlegacy",
            "textures/entity/axis/geomancy/mortar.png");
    /**
     * Built once and shared by every turret this renderer draws, so each frame must reset its pose
     * before sampling.
     */
    private final AxisMortarModel<AbstractMonolith> crystalModel;

    public AxisMortarRenderer(final EntityRendererProvider.Context context) {
        super(context);
        final ModelPart root =
                context.m_174023_(AxisMortarLayers.MORTAR);
        final ModelPart volcano = root.m_171324_("volcano");
        // The animated parts are the root plus the volcano part's cube_r8 and cube_r9 children.
        this.crystalModel = new AxisMortarModel<>(root, List.of(
                volcano.m_171324_("cube_r8"), volcano.m_171324_("cube_r9")
        ));
    }

    @Override
    public void render(final AbstractMonolith monolith, final float entityYaw,
                       final float partialTick, final PoseStack pose,
                       final MultiBufferSource buffers, final int packedLight) {
        if (!(monolith instanceof final AxisEruptionTurretEntity mortar)) {
            super.render(monolith, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }
        this.crystalModel.resetPose();
        // Ticks since the current visual state began; game time 1005, state start 1000 and partial
        // tick 0.25 give 5.25.
        final float age = monolith.m_9236_().m_46467_() - mortar.visualStateSince()
                + partialTick;
        if (mortar.visualState() == AxisCombatData.TurretState.EMERGING) {
            // The seed's inputs are the entity UUID and the state's start tick, and both stay
            // fixed while the state lasts.
            this.crystalModel.sample(AxisMortarAnimations.rise, age,
                    AxisVolcanoPose.seed(mortar.m_20148_(), mortar.visualStateSince()));
        } else if (mortar.visualState() == AxisCombatData.TurretState.DESCENDING) {
            this.crystalModel.sample(AxisMortarAnimations.sink, age,
                    AxisVolcanoPose.seed(mortar.m_20148_(), mortar.visualStateSince()));
        } else {
            // Each attack timeline gets its own age, or -1 when that event has no start tick.
            this.crystalModel.sampleAttacks(
                    attackAge(mortar, mortar.shellSince(), partialTick),
                    attackAge(mortar, mortar.waveSince(), partialTick),
                    attackAge(mortar, mortar.reloadSince(), partialTick),
                    mortar.loadedMask(),
                    AxisVolcanoPose.seed(mortar.m_20148_(), mortar.shellSince()),
                    AxisVolcanoPose.seed(mortar.m_20148_(), mortar.waveSince()));
        }
        if (mortar.visualState() == AxisCombatData.TurretState.EMERGING
                || mortar.visualState() == AxisCombatData.TurretState.DESCENDING) {
            // While rising or sinking, the magazine is set with -1 instead of an attack age.
            this.crystalModel.applyMagazine(-1.0F, mortar.loadedMask());
        }
        pose.m_85836_();
        // try/finally keeps the push and pop matched even if a render pass throws.
        try {
            pose.m_85841_(2.0F, 2.0F, 2.0F);
            // Scale by 2, turn to face 180 - yaw, then apply the usual entity-model flip of X and
            // Y and the 1.5 downward offset.
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            pose.m_85837_(0.0, -1.5, 0.0);
            this.crystalModel.renderPass(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)),
                    packedLight, OverlayTexture.f_118083_, false);
            // The second pass uses packed light 15728880, the maximum block and sky light, and
            // sets the last flag to true for the glow pass.
            this.crystalModel.renderPass(pose,
                    buffers.m_6299_(AxisMortarRenderTypes.glow(TEXTURE)), 15728880,
                    OverlayTexture.f_118083_, true);
        } finally {
            pose.m_85849_();
        }
    }

    private static float attackAge(final AxisEruptionTurretEntity mortar, final long since,
                                   final float partialTick) {
        // A negative start tick means the event has never started, which is reported as -1;
        // otherwise game time 1010, start 1000 and partial tick 0.5 give 10.5.
        return since < 0L ? -1.0F : mortar.m_9236_().m_46467_() - since + partialTick;
    }

    // Routes the generic entity render call to the monolith overload.
    @Override
    public void m_7392_(final Entity entity, final float entityYaw, final float partialTick,
                        final PoseStack pose, final MultiBufferSource buffers, final int packedLight) {
        render((AbstractMonolith) entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
