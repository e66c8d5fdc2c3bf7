/*
 * Links shader registration to per-frame GUI drawing through two static fields, both written in
 * the registration callback: the loaded program and whether both image digests matched. render
 * reads these fields first, then narrows to the scroll item. It then probes the model's GUI
 * transform, inspects its sprite and the colors of its tinted quads, and only after that binds
 * textures and hands the draw to GeomancyAmethystFacetRenderer. It returns false with nothing
 * drawn at the first failed check, and true after drawing. The digest check runs once per shader
 * reload, not once per frame.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders the facet shader layer of the Geometry Scroll in the GUI, but only while its texture and mask
 * match the expected hashes and the model is an untransformed, untinted 16x16 sprite model.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GeometryScrollFacetRenderer {
    private static final ResourceLocation SPRITE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "item/geometry_scroll");
    private static final ResourceLocation SOURCE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/geometry_scroll.png");
    private static final ResourceLocation MASK = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/masks/geometry_scroll_facet.png");
    private static ShaderInstance shader;
    /**
     * Assigned together with shader from a result computed before registration, so both fields
     * reflect the same reload.
     */
    private static boolean supportedMaterials;

    private GeometryScrollFacetRenderer() {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Hashed from the same provider the shader loads from, before the shader is registered.
        boolean supported = hasExpectedMaterials(event.getResourceProvider());
        event.registerShader(new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "geometry_scroll_facet"),
                        DefaultVertexFormat.f_85817_),
                loaded -> {
                    shader = loaded;
                    supportedMaterials = supported;
                });
    }

    public static boolean render(GuiGraphics gui, ItemStack stack, PoseStack pose, BakedModel original) {
        ShaderInstance program = shader;
        // Cheap field and stack checks run before the model transform and quad tests below.
        if (program == null || !supportedMaterials || stack.m_41619_() || !stack.m_150930_(ModItems.GEOMETRY_SCROLL.get())
                || stack.m_41790_()) return false;
        // A fresh stack starts as the identity, so after applyTransform its matrix is exactly the
        // GUI transform the model applied.
        PoseStack probe = new PoseStack();
        BakedModel model = original.applyTransform(ItemDisplayContext.GUI, probe, false);
        // Only models whose GUI transform is the identity are drawn.
        if (!probe.m_85850_().m_252922_().equals(new Matrix4f()) || !isSupportedModel(model)) return false;
        // A tint other than white means the mask may not match the final colors.
        for (BakedQuad quad : model.m_213637_(null, null, RandomSource.m_216335_(42L))) {
            // Only tinted quads are asked for a color; 0xFFFFFFFF is opaque white.
            if (quad.m_111304_() && Minecraft.m_91087_().getItemColors().m_92676_(stack, quad.m_111305_()) != 0xFFFFFFFF) {
                return false;
            }
        }
        gui.m_280262_();
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        int textureId = GeomancyAmethystFacetRenderer.textureId(textures, TextureAtlas.f_118259_);
        int maskId = GeomancyAmethystFacetRenderer.textureId(textures, MASK);
        // The millisecond clock wraps every 6 s: 12,345 ms leaves 345, giving time 0.345.
        draw(pose, program, model.m_6160_(), textureId, maskId, (Util.m_137550_() % 6_000L) / 1_000.0F);
        return true;
    }

    static boolean isSupportedModel(BakedModel model) {
        // Both size values read from the model's sprite contents must be 16, and the shared check
        // against SPRITE must also pass.
        SpriteContents contents = model.m_6160_().m_245424_();
        return contents.m_246492_() == 16 && contents.m_245330_() == 16
                && GeomancyAmethystFacetRenderer.isSupportedModel(model, SPRITE);
    }

    static boolean hasExpectedMaterials(ResourceProvider resources) {
        // The mask is read only if the scroll texture already matches, because && short-circuits.
        return matchesResource(resources, SOURCE, "5348fd942ae668abc0b4d45b6c9084b03dd22fddec7a8d5e5a4412c601947e02")
                && matchesResource(resources, MASK, "4b9ca9bc79ffe4edb182beec522ccde865635854207bcfddd213b4f07935c5ea");
    }

    private static boolean matchesResource(ResourceProvider resources, ResourceLocation location, String expectedSha) {
        Optional<Resource> resource = resources.m_213713_(location);
        if (resource.isEmpty()) return false;
        try (InputStream stream = resource.get().m_215507_()) {
            // HexFormat.of() produces lowercase hex, which matches the lowercase expected strings;
            // equals is case-sensitive.
            return expectedSha.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes())));
        } catch (IOException ignored) {
            // A missing resource or a read failure counts as a mismatch, which turns the layer off
            // instead of failing shader registration.
            return false;
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so reaching this means the runtime itself
            // is broken.
            throw new IllegalStateException(impossible);
        }
    }

    static void draw(PoseStack pose, ShaderInstance program, TextureAtlasSprite sprite, int textureId, int maskId, float time) {
        // The fixed 6.0F equals the 6-second span over which render's time value wraps.
        GeomancyAmethystFacetRenderer.draw(pose, program, sprite, textureId, maskId, time, 6.0F);
    }
}
