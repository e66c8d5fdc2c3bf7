/*
 * Draws the wind blade entity by passing fade levels, orientation and a per-entity trail object to
 * GalesWakeRemoteBladeMesh. Trails are kept in a WeakHashMap keyed by entity, so entries can
 * disappear once an entity is no longer referenced. Each frame also prunes removed or other-level
 * blades. The culling check keeps a blade drawn while its trail is still in view, even after its
 * box leaves the frustum. Fading follows the entity's age and, after an impact, shortens to 2
 * ticks for the blade and 8 for the wake.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeRemoteBladeMesh;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class GalesWakeWindBladeRenderer
        extends EntityRenderer<GalesWakeWindBladeEntity> {
    private static final ResourceLocation CORE = texture("slash_wind_core");
    private final Map<GalesWakeWindBladeEntity,
            GalesWakeRemoteBladeMesh.Trail> trails = new WeakHashMap<>();

    public GalesWakeWindBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean m_5523_(
            GalesWakeWindBladeEntity entity,
            Frustum frustum,
            double cameraX,
            double cameraY,
            double cameraZ) {
        // Visible if the bounding box, grown by 4 blocks on each side, meets the frustum, or if
        // this blade's trail reports itself visible.
        return frustum.m_113029_(
                entity.m_20191_().m_82400_(4.0D))
                || trails.containsKey(entity)
                && trails.get(entity)
                .visibleIn(frustum);
    }

    @Override
    public void m_7392_(
            GalesWakeWindBladeEntity entity,
            float yaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        // Age in ticks with the frame fraction, e.g. tick 12 at partialTick 0.25 gives 12.25.
        float age = entity.f_19797_ + partialTick;
        // Fade-in over about 1.5 ticks and fade-out over the last 4 before age 30: age 0 gives
        // 0.33, age 1 gives 1, age 28 gives 0.5; past 30 the value goes negative.
        float fade = Math.min(1.0F, Math.min(
                (age + 0.5F) / 1.5F,
                (30.0F - age) / 4.0F));
        // Drops trails whose blade reports m_213877_ or sits in a different level from the blade
        // now rendering, so stale trails do not build up.
        trails.keySet().removeIf(blade ->
                blade.m_213877_()
                        || blade.m_9236_()
                        != entity.m_9236_());
        // A negative impact tick means no impact yet; every impact term below falls back to the
        // normal fade.
        int impactTick = entity.impactTick();
        float impactAge = impactTick < 0
                ? 0.0F
                : Math.max(0.0F, age - impactTick);
        // The normal fade evaluated at the impact tick, clamped to 0..1, so the blade starts its
        // impact fade from the brightness it had when it hit.
        float impactBaseFade =
                impactTick < 0
                        ? 1.0F
                        : Math.max(0.0F, Math.min(
                                1.0F, Math.min(
                                        (impactTick + 0.5F)
                                                / 1.5F,
                                        (30 - impactTick)
                                                / 4.0F)));
        // Example with impactTick 10 (base 1): at age 11 the blade is 0.5 and the wake 0.875; at
        // age 12 the blade is 0 and the wake 0.75.
        float bladeFade = impactTick < 0
                ? fade
                : impactBaseFade
                * Math.max(0.0F,
                1.0F - impactAge / 2.0F);
        float wakeFade = impactTick < 0
                ? fade
                : impactBaseFade
                * Math.max(0.0F,
                1.0F - impactAge / 8.0F);
        // Nothing to draw once both parts have fully faded.
        if (bladeFade <= 0.0F
                && wakeFade <= 0.0F) {
            return;
        }
        pose.m_85836_();
        // Yaw is applied first and then pitch, so the mesh receives a matrix in the blade's own
        // orientation; the push here is undone by the pop after rendering.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                -entity.m_146908_()));
        pose.m_252781_(Axis.f_252529_.m_252977_(
                entity.m_146909_()));
        Matrix4f matrix =
                pose.m_85850_().m_252922_();
        GalesWakeRemoteBladeMesh.render(
                buffers,
                matrix,
                entity.variant(),
                bladeFade,
                wakeFade,
                impactTick < 0,
                trails.computeIfAbsent(
                        entity,
                        ignored -> new GalesWakeRemoteBladeMesh.Trail()),
                entity.m_20318_(partialTick),
                entity.m_146908_(),
                entity.m_146909_(),
                age,
                entity.m_9236_(),
                entity.enchanted());
        pose.m_85849_();
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy",
                "textures/visual/vfx/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(
            GalesWakeWindBladeEntity entity) {
        // Always the same core texture, whatever the entity's variant.
        return CORE;
    }
}
