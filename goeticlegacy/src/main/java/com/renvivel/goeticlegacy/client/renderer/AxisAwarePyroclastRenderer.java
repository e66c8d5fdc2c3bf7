/*
 * Renders the pyroclast projectile with a mortar model chosen by the role stored on the entity.
 * The constructor bakes one model, texture and pivot per role. render looks up the role and falls
 * back to the parent renderer when the role has no entry. Otherwise it orients the model along the
 * flight direction and draws it, adding a second glow pass for missiles.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.Polarice3.Goety.client.render.PyroclastRenderer;
import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarModel;
import com.renvivel.goeticlegacy.client.visual.volcano.VolcanoVisuals;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisPyroclastCarrier;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AxisAwarePyroclastRenderer extends PyroclastRenderer {
    /**
     * One visual per role; each model instance is shared by every entity with that role.
     */
    private final Map<AxisCombatData.ProjectileRole, Visual> visuals;

    public AxisAwarePyroclastRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.visuals = Map.of(
                AxisCombatData.ProjectileRole.SHELL, visual(context, AxisMortarLayers.MOTHER_SHELL, "mother_shell", 15.75F, false),
                AxisCombatData.ProjectileRole.SHELL2, visual(context, AxisMortarLayers.SUB_SHELL, "sub_shell", 22.0F, false),
                AxisCombatData.ProjectileRole.MISSILE, visual(context, AxisMortarLayers.MISSILE, "missile", 19.5F, true)
        );
    }

    private static Visual visual(EntityRendererProvider.Context context, ModelLayerLocation layer, String texture,
                                 float pivotY, boolean missile) {
        // Only the missile names glow parts, two children under bb_main; the shells get an empty
        // glow list, so renderPass draws all of their parts in the normal pass.
        ModelPart root = context.m_174023_(layer);
        List<ModelPart> glow = missile
                ? List.of(root.m_171324_("bb_main").m_171324_("cube_r4"), root.m_171324_("bb_main").m_171324_("cube_r5"))
                : List.of();
        return new Visual(new AxisMortarModel<>(root, glow),
                new ResourceLocation("goeticlegacy", "textures/entity/axis/geomancy/" + texture + ".png"),
                pivotY);
    }

    @Override
    public void render(Pyroclast entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        var role = ((AxisPyroclastCarrier) entity).axis$getRole();
        Visual visual = this.visuals.get(role);
        if (visual == null) {
            super.render(entity, yaw, partialTick, pose, buffers, packedLight);
            return;
        }
        pose.m_85836_();
        try {
            // Missiles are drawn larger than either shell.
            float scale = role == AxisCombatData.ProjectileRole.MISSILE ? 2.0F : 1.5F;
            pose.m_85841_(scale, scale, scale);
            // Point the model's +Y axis along the flight direction
            Vec3 velocity = VolcanoVisuals.direction(entity, partialTick);
            // A near-zero direction skips the rotation, leaving the model upright instead of
            // normalizing a zero vector.
            if (velocity.m_82556_() > 1.0e-8D) {
                Vec3 direction = velocity.m_82541_();
                pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F),
                        new Vector3f((float) direction.f_82479_, (float) direction.f_82480_,
                                (float) direction.f_82481_)));
            }
            // Y and Z are mirrored, then the model is shifted by −pivotY/16 along the mirrored Y;
            // for the missile, 19.5 becomes 1.21875.
            pose.m_85841_(1.0F, -1.0F, -1.0F);
            pose.m_252880_(0.0F, -visual.pivotY() / 16.0F, 0.0F);
            // The shared model is reset on every draw so that no pose from another caller carries
            // over.
            visual.model().resetPose();
            visual.model().renderPass(pose, buffers.m_6299_(RenderType.m_110458_(visual.texture())),
                    packedLight, OverlayTexture.f_118083_, false);
            if (role == AxisCombatData.ProjectileRole.MISSILE) {
                // The second pass uses another render type, fixed packed light 0xF000F0 and only
                // the glow parts.
                visual.model().renderPass(pose, buffers.m_6299_(RenderType.m_110488_(visual.texture())),
                        0xF000F0, OverlayTexture.f_118083_, true);
            }
        } finally {
            pose.m_85849_();
        }
    }

    @Override
    public void m_7392_(Entity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight) {
        // Routes the generic entry point to render; any entity passed here must be a Pyroclast.
        this.render((Pyroclast) entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private record Visual(AxisMortarModel<Pyroclast> model, ResourceLocation texture, float pivotY) {
    }
}
