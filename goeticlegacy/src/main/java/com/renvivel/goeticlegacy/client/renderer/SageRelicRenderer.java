/*
 * Draws a floating relic item that bobs in place. As pickup progresses, the relic slides toward
 * the entity picking it up and shrinks to nothing. Pickup progress is smoothed with a smoothstep
 * curve, and the same eased value drives the travel, the SageMaterialVisuals effect and the item
 * scale. A public overload draws the item with the same spin at full size.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.sage.SageMaterialVisuals;
import com.renvivel.goeticlegacy.common.entity.sage.SageRelicEntity;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class SageRelicRenderer extends EntityRenderer<SageRelicEntity> {

    public SageRelicRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The bounding box is inflated by two blocks for the frustum test, so the bob and the slide
     * toward the picker are not culled early.
     */
    @Override
    public boolean m_5523_(SageRelicEntity relic, Frustum frustum, double x, double y,
            double z) {
        return relic.m_6000_(x, y, z)
                && frustum.m_113029_(relic.m_20191_().m_82400_(2d));
    }

    @Override
    public void m_7392_(SageRelicEntity relic, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        try {
            // Converts game ticks plus the partial tick into seconds at 20 ticks per second.
            float seconds = (relic.m_9236_().m_46467_() + partial) / 20f;
            boolean soul = relic.item().m_150930_(ModItems.SAGE_CORE.get());
            // Bobs 0.035 up and down; a sage core runs 1.4 radians out of phase with other items.
            double bob = Math.sin(seconds * 0.82 + (soul ? 1.4 : 0.0)) * 0.035;
            pose.m_85837_(relic.offset(), bob, 0d);

            // Smoothstep toward the entity picking the relic up
            float taken = relic.pickupProgress(partial);
            // Smoothstep: taken 0.25 gives 0.15625 and taken 0.5 gives 0.5, so motion starts and
            // ends gently.
            float eased = taken * taken * (3f - 2f * taken);
            // Without a resolved target, the relic stays in place but still shrinks.
            Entity target = relic.m_9236_().m_6815_(relic.pickupTarget());
            if (target != null) {
                // The earlier translation is subtracted, so at eased 1 the relic reaches 65% of
                // the target's height.
                double x = target.m_20185_() - relic.m_20185_() - relic.offset();
                double y = target.m_20186_() + target.m_20206_() * 0.65 - relic.m_20186_() - bob;
                double z = target.m_20189_() - relic.m_20189_();
                pose.m_85837_(x * eased, y * eased, z * eased);
            }
            SageMaterialVisuals.submitRelic(pose, seconds, 1f - eased, soul);
            renderItem(relic.item(), pose, buffers, seconds, 1f - eased);
        } finally {
            pose.m_85849_();
        }
    }

    public static void renderItem(ItemStack stack, PoseStack pose,
            MultiBufferSource buffers, float seconds) {
        renderItem(stack, pose, buffers, seconds, 1f);
    }

    private static void renderItem(ItemStack stack, PoseStack pose,
            MultiBufferSource buffers, float seconds, float openness) {
        // Skips the draw once the item has practically shrunk to nothing.
        if (openness <= 0.001f)
            return;
        pose.m_85836_();
        try {
            pose.m_252781_(Axis.f_252436_.m_252961_(seconds * 0.23f));
            pose.m_252781_(Axis.f_252403_.m_252961_(0.12f));
            // Scale 1.76 at full openness, falling to zero as pickup completes.
            pose.m_85841_(1.76f * openness, 1.76f * openness, 1.76f * openness);
            boolean amethyst = stack.m_150930_(ModItems.GEOMANCY_AMETHYST.get());
            pose.m_252880_(amethyst ? 0.034375f : 0f,
                    amethyst ? -0.684375f : -0.01582125f,
                    amethyst ? -0.0359375f : -0.03125f);
            // Uses the fixed packed light 0xF000F0, so the item ignores the world light passed in.
            Minecraft.m_91087_().m_91291_().m_269128_(stack,
                    ItemDisplayContext.GROUND, 0xF000F0,
                    OverlayTexture.f_118083_, pose, buffers, null, 0);
        } finally {
            pose.m_85849_();
        }
    }

    @Override
    public ResourceLocation m_5478_(SageRelicEntity relic) {
        // Returns the shared texture atlas.
        return TextureAtlas.f_118259_;
    }
}
