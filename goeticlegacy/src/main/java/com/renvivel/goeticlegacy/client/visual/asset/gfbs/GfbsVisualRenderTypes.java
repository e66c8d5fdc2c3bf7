/*
 * Builds render types for visual assets with the glTF render type builder. translucent gives a
 * fixed alpha-blended, lit, double-sided setup. effect lets the caller set culling, depth test and
 * depth write, and takes its blend from a mode string. Neither sorts on upload.
 */
package com.renvivel.goeticlegacy.client.visual.asset.gfbs;

import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderTypes;

public final class GfbsVisualRenderTypes {
    private GfbsVisualRenderTypes() {
    }

    public static RenderType translucent(String id, ResourceLocation texture, Supplier<ShaderInstance> shader) {
        // The name is the id followed by the texture in brackets, so one id used with two textures
        // gives two distinct render types.
        return GltfRenderTypes.builder(id + "[" + texture + "]")
                .texture(texture)
                .shader(shader)
                .translucentBlend()
                .cull(false)
                .lightmap(true)
                .overlay(true)
                .writeColor(true)
                .writeDepth(true)
                .sortOnUpload(false)
                .build();
    }

    public static RenderType effect(String id, ResourceLocation texture, Supplier<ShaderInstance> shader, String mode,
            boolean culling, boolean depthTest, boolean depthWrite) {
        // Unlike translucent, the name here is the id alone. The caller must keep ids unique per
        // texture and flag combination. Turning depthTest off maps to GL_ALWAYS, so fragments pass
        // regardless of depth, while depthWrite is still applied separately.
        GltfRenderTypes.Builder builder = GltfRenderTypes.builder(id)
                .texture(texture)
                .shader(shader)
                .lightmap(false)
                .overlay(false)
                .cull(culling)
                .writeDepth(depthWrite)
                .depthFunction(depthTest ? GL11.GL_LEQUAL : GL11.GL_ALWAYS)
                .sortOnUpload(false);
        // The mode must be exactly "alpha", "additive" or "opaque", and is case-sensitive. Any
        // other string throws IllegalArgumentException, and a null mode throws
        // NullPointerException from the string switch.
        switch (mode) {
            case "alpha" -> builder.translucentBlend();
            case "additive" -> builder.additiveBlend();
            case "opaque" -> builder.noBlend();
            default -> throw new IllegalArgumentException("Unknown VFX blend: " + mode);
        }
        return builder.build();
    }
}
