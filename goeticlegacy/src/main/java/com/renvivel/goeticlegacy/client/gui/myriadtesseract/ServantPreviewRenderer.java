/*
 * Draws a mob preview scaled to fit a GUI box. render() zeroes a set of entity fields, picks a
 * scale from the entity's size, and draws through InventoryScreen.m_280432_ under a pushed pose
 * rotated 180 degrees and then by the given yaw. For StatueEntity previews, PortraitBounds from
 * preview.portraitBounds() replace the size-based fit and shift the anchor. measure() produces
 * such bounds by running the entity's renderer once into a BoundsConsumer that keeps only vertex
 * extents, and PortraitBounds turns those extents into a height, a yaw-dependent width and a
 * centre.
 */
package com.renvivel.goeticlegacy.client.gui.myriadtesseract;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Mob;

import org.joml.Quaternionf;

public final class ServantPreviewRenderer {
    private ServantPreviewRenderer() {
    }

    public static void render(
            GuiGraphics graphics,
            ServantPreview preview,
            float left,
            float top,
            float width,
            float height,
            float yaw,
            float portraitScale) {
        if (preview == null || preview.entity() == null) {
            return;
        }

        Mob entity = preview.entity();
        // Zeroing these fields on each call makes every draw start from the same values, whatever
        // earlier frames left on the entity.
        entity.f_20884_ = 0.0F;
        entity.f_20883_ = 0.0F;
        entity.f_20886_ = 0.0F;
        entity.f_20885_ = 0.0F;
        entity.m_146922_(0.0F);
        entity.f_19859_ = 0.0F;
        entity.m_146926_(0.0F);
        entity.f_19860_ = 0.0F;
        // Fits by m_20205_ and m_20206_, floored at 0.45 and 0.65 to limit the scale of tiny
        // entities; a 60 by 90 box with sizes 0.6 and 1.8 gives min(100, 50) = 50, times
        // portraitScale.
        float scale = Math.min(width / Math.max(0.45F, entity.m_20205_()), height / Math.max(0.65F, entity.m_20206_()))
                * portraitScale;
        // Only statues use measured bounds; their width depends on yaw, so the fit follows the
        // turned model.
        PortraitBounds bounds = entity instanceof StatueEntity ? preview.portraitBounds() : null;
        if (bounds != null) {
            scale = Math.min(width / bounds.width(yaw), height / bounds.height()) * portraitScale;
        }
        // A zero or negative portraitScale or box size leaves nothing to draw.
        if (scale <= 0.0F) {
            return;
        }

        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // Truncated to an int of at least 1 because the draw call takes an integer scale; the
        // anchor uses the same value so offset and model stay in proportion.
        int drawScale = Math.max(1, (int) scale);
        // Without bounds the entity is drawn at the box's top-left point; with bounds the anchor
        // moves by the scaled model centre and lowest Y.
        float anchorX = left + (bounds == null ? 0.0F : drawScale * bounds.centerX(yaw));
        float anchorY = top + (bounds == null ? 0.0F : drawScale * bounds.minY());
        pose.m_252880_(anchorX, anchorY, 0.0F);
        Quaternionf rootRotation = Axis.f_252403_.m_252977_(180.0F).mul(Axis.f_252436_.m_252977_(yaw));
        // The finally block pops the pose even if drawing throws, keeping the GUI pose stack
        // balanced.
        try {
            InventoryScreen.m_280432_(graphics, 0, 0, drawScale, rootRotation, null, entity);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Model-space extents recorded by BoundsConsumer during measure().
     */
    record PortraitBounds(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        float height() {
            return maxY - minY;
        }

        /**
         * Width of the box along screen X after the yaw turn: with an X span of 1 and a Z span of
         * 0.5, yaw 0 gives 1 and yaw 90 gives 0.5.
         */
        float width(float yaw) {
            double radians = Math.toRadians(yaw);
            return (float) (Math.abs(Math.cos(radians)) * (maxX - minX) + Math.abs(Math.sin(radians)) * (maxZ - minZ));
        }

        /**
         * X of the box centre after rotating by yaw, used to offset the anchor.
         */
        float centerX(float yaw) {
            double radians = Math.toRadians(yaw);
            return (float) (Math.cos(radians) * (minX + maxX) * 0.5 + Math.sin(radians) * (minZ + maxZ) * 0.5);
        }
    }

    /**
     * Returns null when no vertex was recorded, leaving infinite extents, or when the model has no
     * X or Y extent.
     */
    static PortraitBounds measure(Mob entity) {
        BoundsConsumer consumer = new BoundsConsumer();
        PoseStack pose = new PoseStack();
        // Render the model once into a consumer that only records vertex extents.
        Minecraft.m_91087_().m_91290_().m_114382_(entity)
                .m_7392_(entity, 0.0F, 0.0F, pose, renderType -> consumer, 15728880);
        float width = consumer.maxX - consumer.minX;
        float height = consumer.maxY - consumer.minY;
        if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0.0F || height <= 0.0F) {
            return null;
        }
        return new PortraitBounds(consumer.minX, consumer.maxX, consumer.minY, consumer.maxY, consumer.minZ, consumer.maxZ);
    }

    /**
     * Only m_5483_ updates the extents; every other method ignores its arguments, and each
     * chainable one returns this.
     */
    private static final class BoundsConsumer implements VertexConsumer {
        /**
         * Opposite infinities let the first vertex set both the minimum and the maximum.
         */
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            minX = Math.min(minX, (float) x);
            maxX = Math.max(maxX, (float) x);
            minY = Math.min(minY, (float) y);
            maxY = Math.max(maxY, (float) y);
            minZ = Math.min(minZ, (float) z);
            maxZ = Math.max(maxZ, (float) z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
