/*
 * Draws a wind blade and its wake, fading both in at spawn, out before age 30 and faster after
 * impact. Trail state for each blade sits in a weak map that each render prunes, fills lazily and
 * hands to the mesh helper. Culling also asks that trail, so the blade is still drawn while only
 * its wake is in view.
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

public final class GalesWakeWindBladeRenderer extends EntityRenderer<GalesWakeWindBladeEntity> {
    private static final ResourceLocation CORE = texture("slash_wind_core");
    /**
     * Weak keys let a trail go once its blade is no longer referenced.
     */
    private final Map<GalesWakeWindBladeEntity, GalesWakeRemoteBladeMesh.Trail> trails = new WeakHashMap<>();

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
        // Stay visible while the trail left behind is still on screen
        return frustum.m_113029_(entity.m_20191_().m_82400_(4.0))
                || trails.containsKey(entity) && trails.get(entity).visibleIn(frustum);
    }

    @Override
    public void m_7392_(
            GalesWakeWindBladeEntity entity,
            float yaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        float age = entity.f_19797_ + partialTick;
        // Age 0 gives 0.33, age 1 gives 1, age 28 gives 0.5 and age 30 gives 0; later ages go
        // negative.
        float fade = Math.min(1f, Math.min((age + .5f) / 1.5f, (30f - age) / 4f));
        // Drops trails of removed blades, or of blades in another level, without waiting for
        // garbage collection.
        trails.keySet()
                .removeIf(blade -> blade.m_213877_() || blade.m_9236_() != entity.m_9236_());

        int impactTick = entity.impactTick();
        float impactAge = impactTick < 0 ? 0f : Math.max(0f, age - impactTick);
        // Fade level the blade had at the impact tick, clamped to 0..1; the after-impact fade
        // starts from it.
        float impactBaseFade = impactTick < 0
                ? 1f
                : Math.max(0f, Math.min(1f,
                        Math.min((impactTick + .5f) / 1.5f,
                                (30 - impactTick) / 4f)));
        // The blade goes within 2 ticks of impact and the wake within 8: impact at tick 10 and age
        // 14 gives blade 0 and wake 0.5.
        float bladeFade = impactTick < 0 ? fade : impactBaseFade * Math.max(0f, 1f - impactAge / 2f);
        float wakeFade = impactTick < 0 ? fade : impactBaseFade * Math.max(0f, 1f - impactAge / 8f);
        // Returns before the pose push, so nothing needs popping and no trail is created.
        if (bladeFade <= 0 && wakeFade <= 0) {
            return;
        }

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        pose.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The flag marks a blade not yet impacted, and the position is interpolated by partial
        // tick.
        GalesWakeRemoteBladeMesh.render(
                buffers,
                matrix,
                entity.variant(),
                bladeFade,
                wakeFade,
                impactTick < 0,
                trails.computeIfAbsent(entity, ignored -> new GalesWakeRemoteBladeMesh.Trail()),
                entity.m_20318_(partialTick),
                entity.m_146908_(),
                entity.m_146909_(),
                age,
                entity.m_9236_());
        pose.m_85849_();
    }

    /**
     * Maps a name to textures/visual/vfx/<name>.png in the goeticlegacy namespace.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy",
                "textures/visual/vfx/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(GalesWakeWindBladeEntity entity) {
        return CORE;
    }
}
