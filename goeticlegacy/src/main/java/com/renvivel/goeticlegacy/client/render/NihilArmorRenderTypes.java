/*
 * Defines two reusable render types for the nihil armor's emissive layer. Both bind the same
 * texture, use the same vertex format and mode, and are built with the same chain of state shards;
 * they differ only in their shader supplier. The class extends RenderType so it can reach
 * RenderType's protected factory and shard constants.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;

public final class NihilArmorRenderTypes extends RenderType {
    /**
     * Shader comes from GameRenderer::m_234223_; the texture shard and the state chain match
     * EMISSIVE line for line, so change both together.
     */
    public static final RenderType PACK_EMISSIVE = m_173215_(
            "goeticlegacy:nihil_armor_pack_emissive",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_234223_))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy",
                                    "textures/armor/nihil_armor_v4_emissive.png"),
                            false,
                            false))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(f_110119_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110114_)
                    .m_110691_(true));
    /**
     * Same texture and shard chain as PACK_EMISSIVE, but drawn with Forge's entity translucent
     * unlit shader.
     */
    public static final RenderType EMISSIVE = m_173215_(
            "goeticlegacy:nihil_armor_emissive",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(
                            ForgeHooksClient.ClientEvents::getEntityTranslucentUnlitShader))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath(
                                    "goeticlegacy",
                                    "textures/armor/nihil_armor_v4_emissive.png"),
                            false,
                            false))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(f_110119_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110114_)
                    .m_110691_(true));

    /**
     * Super needs setup and clear actions, given here as no-ops; nothing in this class calls this
     * constructor, so no instance is ever made.
     */
    private NihilArmorRenderTypes() {
        super(
                "nihil_armor_types",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256,
                false,
                false,
                () -> {},
                () -> {});
    }
}
