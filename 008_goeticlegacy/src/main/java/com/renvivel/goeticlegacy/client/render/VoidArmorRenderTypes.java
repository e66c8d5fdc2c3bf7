/*
 * Defines two static render types that draw the void armor layer texture as quads, and only the
 * shader supplier in their shader shard differs between them. The class is never instantiated. It
 * extends RenderType so that the static initializers can reach the protected shard classes and
 * shard constants they use.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;

public final class VoidArmorRenderTypes extends RenderType {
    /**
     * Takes its shader from a GameRenderer supplier. The name string, the 256 and the two false
     * flags go to the factory exactly as in EMISSIVE, and the texture shard turns off both of its
     * boolean options.
     */
    public static final RenderType PACK_EMISSIVE = m_173215_(
            "goeticlegacy:void_armor_pack_emissive",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new ShaderStateShard(GameRenderer::m_234223_))
                    .m_173290_(new TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy",
                                    "textures/armor/void_armor_layer.png"),
                            false, false))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(f_110119_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110114_)
                    .m_110691_(true));
    /**
     * Uses the same texture and the same shard constants as PACK_EMISSIVE, but the shader comes
     * from Forge's entity translucent unlit shader hook, so the shader is the only difference
     * between the two types.
     */
    public static final RenderType EMISSIVE = m_173215_(
            "goeticlegacy:void_armor_emissive",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new ShaderStateShard(
                            ForgeHooksClient.ClientEvents::getEntityTranslucentUnlitShader))
                    .m_173290_(new TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy",
                                    "textures/armor/void_armor_layer.png"),
                            false, false))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(f_110119_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110114_)
                    .m_110691_(true));

    /**
     * This constructor is private and is never called here. Its no-op setup and clear runnables
     * exist only to satisfy the superclass constructor.
     */
    private VoidArmorRenderTypes() {
        super("void_armor_types", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }
}
