/*
 * Renders the Night Cube item with a model that has separate body and outline parts, drawing each
 * pass under a different texture and render type. The constructor bakes the model from its layer
 * and loads the three PNGs from the classpath. Each PNG is registered as a dynamic texture under
 * the same ResourceLocation that the render types later use. Every render call wraps its three
 * passes in one pose push/pop, so all passes share a single transform.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.model.NightCubeModel;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the Night Cube as an item in three layers:
 * 1. Base texture at the given light
 * 2. Emissive layer at full brightness
 * 3. Outline layer at full brightness
 */
public class NightCubeItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * These three locations are the keys under which registerTextures stores the loaded images,
     * and they are the keys the render types are given.
     */
    private static final ResourceLocation BASE_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/3d/night_cube");
    private static final ResourceLocation GLOW_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/3d/night_cube_layer");
    private static final ResourceLocation OUTLINE_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/3d/night_cube_outline");

    private final NightCubeModel<?> model;

    /**
     * The model is baked from the NIGHT_CUBE layer of the supplied model set, and the textures are
     * then loaded again on every construction.
     */
    public NightCubeItemRenderer(BlockEntityRenderDispatcher blockEntityDispatcher, EntityModelSet entityModelSet) {
        super(blockEntityDispatcher, entityModelSet);
        this.model = new NightCubeModel<>(entityModelSet.m_171103_(ModModelLayers.NIGHT_CUBE));
        registerTextures();
    }

    /**
     * Each texture is loaded on its own: a resource that is not on the classpath is skipped
     * without error. A single try surrounds all three loads, so an IOException on one image stops
     * the loads that follow it.
     */
    static void registerTextures() {
        try {
            String cp = "/assets/goeticlegacy/textures/item/3d/night_cube.png";
            InputStream in = NightCubeItemRenderer.class.getResourceAsStream(cp);
            if (in != null) {
                NativeImage img = NativeImage.m_85058_(in);
                in.close();
                Minecraft.m_91087_().m_91097_().m_118495_(BASE_TEX, new DynamicTexture(img));
            }
            String cpGlow = "/assets/goeticlegacy/textures/item/3d/night_cube_layer.png";
            InputStream inGlow = NightCubeItemRenderer.class.getResourceAsStream(cpGlow);
            if (inGlow != null) {
                NativeImage imgGlow = NativeImage.m_85058_(inGlow);
                inGlow.close();
                Minecraft.m_91087_().m_91097_().m_118495_(GLOW_TEX, new DynamicTexture(imgGlow));
            }
            String cpOutline = "/assets/goeticlegacy/textures/item/3d/night_cube_outline.png";
            InputStream inOutline = NightCubeItemRenderer.class.getResourceAsStream(cpOutline);
            if (inOutline != null) {
                NativeImage imgOutline = NativeImage.m_85058_(inOutline);
                inOutline.close();
                Minecraft.m_91087_().m_91097_().m_118495_(OUTLINE_TEX, new DynamicTexture(imgOutline));
            }
        } catch (IOException ignored) {}
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                          MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        poseStack.m_85836_();
        // Moves the model to the centre of the item's unit space, raised 0.12 along Y.
        poseStack.m_252880_(0.5f, 0.12f, 0.5f);
        // The scale shrinks the model to 70%. Negating both Y and Z equals a 180-degree turn about
        // X, which turns the model upside down without mirroring it.
        poseStack.m_85841_(0.7f, -0.7f, -0.7f);

        // Layer 1: Base texture at the given packed light
        VertexConsumer baseVC = ItemRenderer.m_115184_(buffer,
                ModRenderTypes.staffCutout(BASE_TEX), false, stack.m_41790_());
        model.renderBody(poseStack, baseVC, combinedLight, combinedOverlay, 1f, 1f, 1f, 1f);

        // Layer 2: Emissive layer at full brightness
        VertexConsumer glowVC = buffer.m_6299_(ModRenderTypes.glowOpaque(GLOW_TEX));
        // The packed light 15728880 is 0xF000F0: block light 240 in the low 16 bits and sky light
        // 240 in the high 16 bits. This is the maximum for both, so the scene's lighting does not
        // affect this pass.
        model.renderBody(poseStack, glowVC, 15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);

        // Layer 3: Outline at full brightness
        VertexConsumer outlineVC = buffer.m_6299_(ModRenderTypes.glowEyesLequal(OUTLINE_TEX));
        // Only this pass draws the outline part of the model, using its own render type, with full
        // light as well.
        model.renderOutline(poseStack, outlineVC, 15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);

        poseStack.m_85849_();
    }
}
