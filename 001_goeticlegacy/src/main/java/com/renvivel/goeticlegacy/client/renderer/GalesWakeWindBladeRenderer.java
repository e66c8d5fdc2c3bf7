/*
 * Draws a wind blade entity along with a trail that lasts across frames and is stored per blade in
 * a weak map. Each frame it computes a fade for spawn and expiry, or, after an impact, separate
 * short fades for the core and the trail. It also drops trails of removed blades or of blades in
 * another level. It then rotates the pose to the blade's yaw and pitch and passes everything to
 * GalesWakeRemoteBladeMesh.render. Visibility also counts the trail, so a trail that has left the
 * blade's box keeps the blade rendering.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeRemoteBladeMesh;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeEntity;
import com.renvivel.goeticlegacy.config.ClientConfig;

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
    /**
     * Trails are created the first time a blade renders; weak keys let an entry go once its entity
     * is collected, and the removeIf in render prunes entries earlier.
     */
    private final Map<GalesWakeWindBladeEntity, GalesWakeRemoteBladeMesh.Trail> trails =
            new WeakHashMap<>();

    public GalesWakeWindBladeRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean m_5523_(final GalesWakeWindBladeEntity blade,
                                final Frustum frustum,
                                final double cameraX, final double cameraY, final double cameraZ) {
        // The box is grown by 4 in each direction; if that misses the frustum, an existing trail
        // that is still visible keeps the blade rendering.
        return frustum.m_113029_(blade.m_20191_().m_82400_(4.0D))
                || trails.containsKey(blade) && trails.get(blade).visibleIn(frustum);
    }

    @Override
    public void m_7392_(final GalesWakeWindBladeEntity blade, final float yaw,
                       final float partialTick, final PoseStack pose,
                       final MultiBufferSource buffers, final int packedLight) {
        final float time = blade.f_19797_ + partialTick;
        // Ramps from about 0.33 at tick 0 up to 1 at tick 1.
        final float fadeIn = Math.min(1.0F, (time + 0.5F) / 1.5F);
        // Stays at 1 until tick 26, then falls to 0.5 at tick 28 and 0 at tick 30, and goes
        // negative after that.
        final float fadeOut = Math.min(1.0F, (30.0F - time) / 4.0F);
        final float fade = Math.min(fadeIn, fadeOut);
        // Entries are pruned against the blade being drawn, so trails from another level are
        // dropped when a blade in this level renders.
        trails.keySet().removeIf(other -> other.m_213877_()
                || other.m_9236_() != blade.m_9236_());
        final int impactTick = blade.impactTick();
        // Ticks since impact, clamped at 0; it stays 0 before any impact.
        final float impactTime = impactTick < 0 ? 0.0F : Math.max(0.0F,
                time - impactTick);
        // The spawn and expiry fade taken at the impact tick, held from then on and clamped to
        // 0..1.
        final float impactFade =
                impactTick < 0 ? 1.0F : Math.max(0.0F, Math.min(1.0F,
                        Math.min((impactTick + 0.5F) / 1.5F,
                                (30 - impactTick) / 4.0F)));
        // After impact the core fades over 2 ticks and the trail over 8. With impactTick 10 and
        // time 11, impactFade is 1, the core fade is 0.5 and the trail fade is 0.875.
        final float coreFade = impactTick < 0 ? fade
                : impactFade * Math.max(0.0F, 1.0F - impactTime / 2.0F);
        final float trailFade = impactTick < 0 ? fade
                : impactFade * Math.max(0.0F, 1.0F - impactTime / 8.0F);
        // Once both fades are zero, for example past tick 30 with no impact, this returns before
        // touching the pose or creating a trail.
        if (coreFade <= 0.0F && trailFade <= 0.0F) {
            return;
        }
        pose.m_85836_();
        // Yaw is negated around Y, then pitch is applied around X, so the matrix passed below
        // follows the blade's facing.
        pose.m_252781_(Axis.f_252436_.m_252977_(-blade.m_146908_()));
        pose.m_252781_(Axis.f_252529_.m_252977_(blade.m_146909_()));
        final PoseStack.Pose transform = pose.m_85850_();
        final Matrix4f matrix = transform.m_252922_();
        // impactTick < 0 tells the mesh the blade has not hit yet; the glint needs both an
        // enchanted blade and the client config flag.
        GalesWakeRemoteBladeMesh.render(buffers, matrix, blade.variant(),
                coreFade, trailFade, impactTick < 0,
                trails.computeIfAbsent(blade,
                        ignored -> new GalesWakeRemoteBladeMesh.Trail()),
                blade.m_20318_(partialTick), blade.m_146908_(), blade.m_146909_(),
                time, blade.m_9236_(),
                blade.enchanted()
                        && ClientConfig.GALES_WAKE_REMOTE_BLADE_GLINT.get());
        pose.m_85849_();
    }

    private static ResourceLocation texture(final String name) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/visual/vfx/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(final GalesWakeWindBladeEntity blade) {
        return CORE;
    }
}
