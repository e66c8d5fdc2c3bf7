/*
 * Draws the golden book item from baked models looked up by name in the goeticlegacy namespace
 * under the inventory variant. The closed state draws one shell model. An opened state draws a
 * core plus four parts, each rotated about its own vertical hinge by parts and hinged. Both the
 * normal and the glow paths share that part layout through a callback. The glow paths send every
 * quad to one render type through a wrapper that scales vertex colours. The only shared mutable
 * state is the static set of model paths already reported missing.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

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
     * Holds each missing model path after its first warning, so repeated frames do not flood the
     * log. It only grows.
     */
    private static final Set<String> MISSING_LOGGED = new HashSet<>();
    static final float LEAF_ANGLE = 80f;
    private static final float COVER_ANGLE = 85f;
    // Render type of the tinted glow pass.
    private static final RenderType GLOW_TYPE = RenderType.m_234338_(TextureAtlas.f_118259_);

    public GoldenBookItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    // Always draws the closed shell, whatever the display context.
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        draw("item/golden_library_model", stack, pose, buffers, light, overlay);
    }

    // Closed, the baked closed shell draws whole; otherwise the core and the hinged
    // covers and leaves draw separately, opened by the given amount.
    static void drawOpen(ItemStack stack, float open, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Zero and negative amounts both fall back to the closed shell.
        if (open <= 0f) {
            draw("item/golden_library_model", stack, pose, buffers, light, overlay);
            return;
        }
        // Draws five models through the callback: the core with the unchanged pose, then two
        // covers and two leaves.
        parts(open, pose, (model, transformed) -> draw(model, stack, transformed, buffers, light, overlay));
    }

    // The glow pass: the model's quads drawn with their colours scaled by the given factors.
    static void drawGlow(String modelPath, ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                         int light, int overlay, float redScale, float greenScale, float blueScale,
                         float alphaScale) {
        Minecraft minecraft = Minecraft.m_91087_();
        // "item/golden_library_model" becomes "golden_library_model"; a path without the prefix is
        // used as is.
        String modelName = modelPath.startsWith("item/") ? modelPath.substring("item/".length()) : modelPath;
        ModelResourceLocation modelId = new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", modelName), "inventory");
        BakedModel model = minecraft.m_91304_().m_119422_(modelId);
        // Unlike draw, a missing model here returns without a warning.
        if (model == minecraft.m_91304_().m_119409_()) {
            return;
        }
        // Every pass goes to the single glow buffer, ignoring the model's own render types, unlike
        // draw.
        VertexConsumer consumer = tinted(buffers.m_6299_(GLOW_TYPE),
                redScale, greenScale, blueScale, alphaScale);
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            minecraft.m_91291_().m_115189_(pass, stack, light, overlay, pose, consumer);
        }
    }

    static void drawOpenGlow(ItemStack stack, float open, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay, float redScale, float greenScale, float blueScale,
                             float alphaScale) {
        if (open <= 0f) {
            drawGlow("item/golden_library_model", stack, pose, buffers, light, overlay,
                    redScale, greenScale, blueScale, alphaScale);
            return;
        }
        parts(open, pose, (model, transformed) -> drawGlow(model, stack, transformed, buffers,
                light, overlay, redScale, greenScale, blueScale, alphaScale));
    }

    /**
     * At open = 1 the covers sit at 85 - 60 = 25 degrees and the leaves at 80 - 50 = 30 degrees,
     * mirrored on the right. Just above 0 they sit at -60 and -50.
     */
    static void parts(float open, PoseStack pose, BiConsumer<String, PoseStack> draw) {
        draw.accept("item/golden_library_open_core", pose);
        hinged("left", 8, 13, 60f, COVER_ANGLE, open, pose, draw);
        hinged("right", 8, 13, -60f, -COVER_ANGLE, open, pose, draw);
        hinged("leaf_left", 9, 14, 50f, LEAF_ANGLE, open, pose, draw);
        hinged("leaf_right", 7, 14, -50f, -LEAF_ANGLE, open, pose, draw);
    }

    // Rotates the part about a vertical hinge at (pivotX, pivotZ), given in block pixels,
    // by maxAngle * open - restAngle degrees.
    private static void hinged(String part, double pivotX, double pivotZ, float restAngle, float maxAngle, float open,
                               PoseStack pose, BiConsumer<String, PoseStack> draw) {
        pose.m_85836_();
        // Moving to the hinge, rotating, then moving back turns the part about the hinge line
        // rather than the block origin. For example, the left cover's hinge is at (0.5, 0.5,
        // 0.8125) blocks.
        pose.m_85837_(pivotX / 16.0, 0.5, pivotZ / 16.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(maxAngle * open - restAngle));
        pose.m_85837_(-pivotX / 16.0, -0.5, -pivotZ / 16.0);
        // The part model name is built from the suffix, for example
        // "item/golden_library_open_leaf_left".
        draw.accept("item/golden_library_open_" + part, pose);
        pose.m_85849_();
    }

    static void draw(String modelPath, ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        String modelName = modelPath.startsWith("item/") ? modelPath.substring("item/".length()) : modelPath;
        ModelResourceLocation modelId = new ModelResourceLocation(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", modelName), "inventory");
        BakedModel model = minecraft.m_91304_().m_119422_(modelId);

        // A missing model is logged once per name and skipped.
        if (model == minecraft.m_91304_().m_119409_()) {
            if (MISSING_LOGGED.add(modelPath)) {
                LOGGER.warn("[GoldenBook] missing baked model {}", modelPath);
            }
            return;
        }

        // A pass with several render types is drawn once per type, each time into that type's
        // buffer.
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            for (RenderType type : pass.getRenderTypes(stack, false)) {
                minecraft.m_91291_().m_115189_(pass, stack, light, overlay, pose,
                        ItemRenderer.m_115222_(buffers, type, false, stack.m_41790_()));
            }
        }
    }

    /**
     * Forwards every call to delegate and changes only the two colour-taking calls, whose channels
     * are scaled per factor.
     */
    private static VertexConsumer tinted(VertexConsumer delegate, float redScale, float greenScale,
                                         float blueScale, float alphaScale) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                delegate.m_5483_(x, y, z);
                // Returning the wrapper rather than the delegate keeps chained calls going through
                // it, so a later colour call in the chain is still scaled.
                return this;
            }

            @Override
            public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
                delegate.m_252986_(pose, x, y, z);
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                delegate.m_6122_(scale(red, redScale), scale(green, greenScale),
                        scale(blue, blueScale), scale(alpha, alphaScale));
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
            public VertexConsumer m_5601_(float normalX, float normalY, float normalZ) {
                delegate.m_5601_(normalX, normalY, normalZ);
                return this;
            }

            @Override
            public void m_5752_() {
                delegate.m_5752_();
            }

            @Override
            public void m_7404_(int red, int green, int blue, int alpha) {
                delegate.m_7404_(scale(red, redScale), scale(green, greenScale),
                        scale(blue, blueScale), scale(alpha, alphaScale));
            }

            @Override
            public void m_141991_() {
                delegate.m_141991_();
            }
        };
    }

    private static int scale(int value, float factor) {
        // Rounds, then clamps to 0..255. For example, 200 at factor 0.5 gives 100, at 1.5 gives
        // 300 clamped to 255, and any negative factor gives 0.
        return Math.max(0, Math.min(255, Math.round(value * factor)));
    }
}
