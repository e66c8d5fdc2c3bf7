/*
 * Renders the golden book item. The ordinary item call always draws the closed model, while
 * drawOpen and drawOpenGlow draw it opened by a fraction, split into a fixed core plus four parts,
 * each turned about its own hinge. Both the plain and the glow paths turn a short name into a
 * goeticlegacy inventory model location, look up the baked model and draw each of its render
 * passes. parts hands each part name and its transformed pose back to whichever draw routine the
 * caller chose. The glow path wraps the vertex sink so that every colour written to it is scaled
 * by a tint.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.texture.GoldenPrivateMaterialModels;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.slf4j.Logger;

public final class GoldenBookItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Names already warned about. add returns false for a repeat, so a missing model is logged
     * once per name instead of on every frame.
     */
    private static final Set<String> MISSING_LOGGED = new HashSet<>();
    private static final float COVER_OPEN_ANGLE = 85.0F;
    private static final float LEAF_OPEN_ANGLE = 80.0F;
    /**
     * Default glow render type, handed to GoldenPrivateMaterialModels.glow for each render pass.
     */
    private static final RenderType GLOW_TYPE =
            RenderType.m_234338_(TextureAtlas.f_118259_);

    public GoldenBookItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        // The display context is ignored, so every context draws the same closed model.
        draw("item/golden_book", stack, pose, buffers, light, overlay);
    }

    /**
     * Draws the book opened by {@code open}, with each cover and leaf hinged separately;
     * at zero the closed item model is drawn instead.
     */
    static void drawOpen(ItemStack stack, float open, PoseStack pose,
                         MultiBufferSource buffers, int light, int overlay) {
        // A zero or negative open value falls back to the single closed model instead of the split
        // parts.
        if (open <= 0.0F) {
            draw("item/golden_book", stack, pose, buffers, light, overlay);
            return;
        }
        // The lambda keeps stack, buffers, light and overlay fixed and only swaps in each part's
        // name and transformed pose.
        parts(open, pose, (name, transformed) -> draw(name, stack, transformed, buffers, light, overlay));
    }

    /**
     * Draws the model again through the glow render type, with vertex colours scaled by the given tint.
     */
    static void drawGlow(String name, ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                         int light, int overlay, float red, float green, float blue, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        // A leading item/ is dropped to form the path, so item/golden_book becomes
        // goeticlegacy:golden_book with the inventory variant. Names without that prefix are used
        // as they are.
        String modelPath = name.startsWith("item/") ? name.substring("item/".length()) : name;
        ModelResourceLocation location = new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", modelPath), "inventory");
        BakedModel model = mc.m_91304_().m_119422_(location);
        // A lookup result equal to m_119409_ counts as not found and is skipped silently here,
        // unlike draw, which logs it.
        if (model == mc.m_91304_().m_119409_()) return;
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            // Each pass gets the render type chosen by GoldenPrivateMaterialModels, and its buffer
            // is wrapped so that colours pass through the tint before reaching it.
            RenderType glow = GoldenPrivateMaterialModels.glow(pass, stack, GLOW_TYPE);
            VertexConsumer consumer = tinted(buffers.m_6299_(glow), red, green, blue, alpha);
            mc.m_91291_().m_115189_(pass, stack, light, overlay, pose, consumer);
        }
    }

    /** Glow counterpart of {@link #drawOpen}. */
    static void drawOpenGlow(ItemStack stack, float open, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay,
                             float red, float green, float blue, float alpha) {
        if (open <= 0.0F) {
            drawGlow("item/golden_book", stack, pose, buffers, light, overlay, red, green, blue, alpha);
            return;
        }
        parts(open, pose, (name, transformed) ->
                drawGlow(name, stack, transformed, buffers, light, overlay, red, green, blue, alpha));
    }

    /**
     * The core is drawn at the caller's pose without extra transforms. The four parts follow in a
     * fixed order, with hinge x and z given in sixteenths, as the division by 16 in hinged shows.
     */
    static void parts(float open, PoseStack pose, BiConsumer<String, PoseStack> draw) {
        draw.accept("item/golden_book_scene_core", pose);
        // The applied turn is openAngle times open minus bakedAngle. At open 1 the left cover
        // turns by -85 - (-60) = -25 degrees, and at open 0.5 it turns by -42.5 + 60 = 17.5
        // degrees.
        hinged("left", 8.0, 13.0, -60.0F, -85.0F, open, pose, draw);
        hinged("right", 8.0, 13.0, 60.0F, 85.0F, open, pose, draw);
        hinged("leaf_left", 9.0, 14.0, 50.0F, 80.0F, open, pose, draw);
        hinged("leaf_right", 7.0, 14.0, -50.0F, -80.0F, open, pose, draw);
    }

    private static void hinged(String part, double x, double z, float bakedAngle,
                               float openAngle, float open, PoseStack pose,
                               BiConsumer<String, PoseStack> draw) {
        pose.m_85836_();
        // Moving to the hinge point, rotating and moving back turns the part about an
        // Axis.f_252436_ line through (x/16, 0.5, z/16). For the left cover that point is (0.5,
        // 0.5, 0.8125).
        pose.m_85837_(x / 16.0, 0.5, z / 16.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(openAngle * open - bakedAngle));
        pose.m_85837_(-x / 16.0, -0.5, -z / 16.0);
        draw.accept("item/golden_book_scene_" + part, pose);
        pose.m_85849_();
    }

    /**
     * Draws each render pass of the named model once for every render type that pass reports. The
     * buffer for each comes from ItemRenderer.m_115222_, with the stack's m_41790_ value passed
     * through.
     */
    static void draw(String name, ItemStack stack, PoseStack pose,
                     MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        String modelPath = name.startsWith("item/") ? name.substring("item/".length()) : name;
        ModelResourceLocation location = new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", modelPath), "inventory");
        BakedModel model = mc.m_91304_().m_119422_(location);
        if (model == mc.m_91304_().m_119409_()) {
            // A model that is not found draws nothing, and its name is warned about only the first
            // time.
            if (MISSING_LOGGED.add(name)) LOGGER.warn("[GoldenBook] missing baked model {}", name);
            return;
        }

        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            for (RenderType type : pass.getRenderTypes(stack, false)) {
                mc.m_91291_().m_115189_(pass, stack, light, overlay, pose,
                        ItemRenderer.m_115222_(buffers, type, false, stack.m_41790_()));
            }
        }
    }

    /**
     * Returns a wrapper that forwards every call to delegate and returns itself, so chained calls
     * stay on the wrapper. Only the two four-int colour methods change their arguments, with each
     * channel scaled by its own factor.
     */
    private static VertexConsumer tinted(VertexConsumer delegate, float red, float green,
                                         float blue, float alpha) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                delegate.m_5483_(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
                delegate.m_252986_(matrix, x, y, z);
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int r, int g, int b, int a) {
                delegate.m_6122_(scale(r, red), scale(g, green), scale(b, blue), scale(a, alpha));
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
                delegate.m_7421_(u, v);
                return this;
            }

            @Override
            public VertexConsumer m_7122_(int u, int v) {
                delegate.m_7122_(u, v);
                return this;
            }

            @Override
            public VertexConsumer m_7120_(int u, int v) {
                delegate.m_7120_(u, v);
                return this;
            }

            @Override
            public VertexConsumer m_5601_(float x, float y, float z) {
                delegate.m_5601_(x, y, z);
                return this;
            }

            @Override
            public void m_5752_() {
                delegate.m_5752_();
            }

            @Override
            public void m_7404_(int r, int g, int b, int a) {
                delegate.m_7404_(scale(r, red), scale(g, green), scale(b, blue), scale(a, alpha));
            }

            @Override
            public void m_141991_() {
                delegate.m_141991_();
            }
        };
    }

    /**
     * Rounds value times factor and clamps the result to 0..255. For example, 200 at 1.5 gives
     * 300, which clamps to 255, 200 at 0.5 gives 100, and any negative factor gives 0.
     */
    private static int scale(int value, float factor) {
        return Math.max(0, Math.min(255, Math.round(value * factor)));
    }
}
