/*
 * Defines the mod's custom RenderTypes. Each one pairs a vertex format and a primitive mode with
 * shard state: a shader from ModShaders or GameRenderer, an optional texture, a blend setup,
 * culling, a depth test and a write mask. Fixed types are built once in static fields and either
 * exposed directly or returned by plain getters. Texture-dependent types are built by lambdas
 * wrapped in Util functions and reached through methods that take a ResourceLocation. Static
 * initializers run top to bottom, so any shard that a directly built type uses must be declared
 * above that type, while lambdas read shards only when they are called. The modern UI font types
 * subclass RenderType with hand-written setup and teardown and are cached in a map.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public final class ModRenderTypes {
    /**
     * Bound only by TOOLTIP_UNHOLY_SCROLL, which is the one tooltip texture shard that passes true
     * as its first flag.
     */
    private static final ResourceLocation UNHOLY_HALO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/render/unholy_hat_halo.png");

    /**
     * Cache for modernUIEffectFont, keyed by the packed texture and mode. Entries are added
     * through computeIfAbsent and never removed, so there is one instance per distinct pair for
     * the life of the class.
     */
    private static final Map<Long, RenderType> MODERN_UI_EFFECT_FONT = new HashMap<>();

    /**
     * Returns the same RenderType object for repeated calls with the same texture id and mode. A
     * new ModernUIEffectFontType is built only the first time a pair is seen.
     */
    public static RenderType modernUIEffectFont(int texture, int mode) {
        // Packs the texture into the upper 32 bits and the mode into the lower 32. Masking the
        // mode stops a negative mode from sign-extending over the texture bits, so distinct pairs
        // never collide. For example, texture 5 and mode 1 give 0x0000000500000001, and mode -1
        // gives 0x00000005FFFFFFFF.
        long key = ((long) texture << 32) ^ (mode & 0xFFFFFFFFL);
        // The key only selects the entry; the texture and mode captured from the arguments are
        // what the new type is built with.
        return MODERN_UI_EFFECT_FONT.computeIfAbsent(key, ignored -> new ModernUIEffectFontType(texture, mode));
    }

    /**
     * Subclasses RenderType so it can supply its own setup and teardown Runnables instead of a
     * composite state. That lets it bind a raw integer texture id and switch the depth test by
     * mode.
     */
    private static final class ModernUIEffectFontType extends RenderType {
        private ModernUIEffectFontType(int texture, int mode) {
            // The name is built from the mode alone, so types for different textures with the same
            // mode share a name but are still separate cached objects.
            super(source("modernui_effect_font_" + mode),
                    DefaultVertexFormat.f_85820_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    () -> {
                        // Mode 1 selects the SDF font shader. Every other mode, including 3, uses
                        // the plain effect font shader.
                        RenderSystem.setShader(mode == 1
                                ? ModShaders::getModernUIEffectFontSdfShader
                                : ModShaders::getModernUIEffectFontShader);
                        // Binds the raw texture id passed to the constructor on sampler unit 0, so
                        // the caller must pass an id that is already uploaded.
                        RenderSystem.setShaderTexture(0, texture);
                        // Blending is enabled with the default blend function here and disabled
                        // again in the teardown below.
                        RenderSystem.enableBlend();
                        RenderSystem.defaultBlendFunc();
                        // Sets up the inherited shard. The teardown clears the same shard at the
                        // matching point.
                        f_110152_.m_110185_();
                        // Mode 3 draws without depth testing, so its glyphs appear over anything
                        // already drawn. The else branch turns depth testing on explicitly, so a
                        // disable left over from an earlier mode 3 draw does not carry into this
                        // one.
                        if (mode == 3) {
                            RenderSystem.disableDepthTest();
                        } else {
                            RenderSystem.enableDepthTest();
                        }
                    },
                    () -> {
                        // The teardown undoes the setup: it clears the inherited shard and drops
                        // blending.
                        f_110152_.m_110188_();
                        RenderSystem.disableBlend();
                        // Depth testing is turned back on for every mode, not only mode 3, so
                        // later draws always start with it enabled.
                        RenderSystem.enableDepthTest();
                    });
        }
    }

    /**
     * Setup turns blending off. Clear does nothing, because blending is already off when this
     * shard ends.
     */
    private static final RenderStateShard.TransparencyStateShard NO_TRANSPARENCY =
            new RenderStateShard.TransparencyStateShard("no_transparency",
                    RenderSystem::disableBlend,
                    () -> {
                    });

    /**
     * Standard alpha blending for colour: out = srcAlpha*src + (1 - srcAlpha)*dst. A texel with
     * alpha 0.25 over a background therefore gives 0.25*src + 0.75*dst. Alpha itself blends as src
     * + (1 - srcAlpha)*dstAlpha.
     */
    private static final RenderStateShard.TransparencyStateShard TRANSLUCENT_TRANSPARENCY =
            new RenderStateShard.TransparencyStateShard("translucent_transparency",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(
                                GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                GlStateManager.SourceFactor.ONE,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    },
                    () -> {
                        // Clear disables blending and restores the default function, so the next
                        // type does not inherit this separate blend setup.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    /**
     * Shared cull shards. CULL drops back faces and NO_CULL draws both sides. LIGHTMAP is attached
     * to the types that take world lighting.
     */
    private static final RenderStateShard.CullStateShard NO_CULL = new RenderStateShard.CullStateShard(false);
    private static final RenderStateShard.CullStateShard CULL = new RenderStateShard.CullStateShard(true);
    private static final RenderStateShard.LightmapStateShard LIGHTMAP = new RenderStateShard.LightmapStateShard(true);
    /**
     * The getter is passed as a method reference, not called, so the shader is looked up each time
     * the shard is applied rather than while this class loads. That is why ModShaders can still be
     * filling its shaders after these fields exist.
     */
    private static final RenderStateShard.ShaderStateShard ARCANE_BARRIER_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getArcaneBarrierShader);
    private static final RenderStateShard.ShaderStateShard MIRROR_ANOMALY_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getMirrorAnomalyShader);
    private static final RenderStateShard.ShaderStateShard MIRROR_ANOMALY_ITEM_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getMirrorAnomalyItemShader);
    private static final RenderStateShard.ShaderStateShard NEBULA_ANOMALY_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getNebulaAnomalyShader);
    private static final RenderStateShard.ShaderStateShard NEBULA_ANOMALY_ITEM_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getNebulaAnomalyItemShader);
    /**
     * Built during class initialization through anomaly and anomalyItem, which read CULL and
     * NO_CULL. Those shards are declared above this line, so they are set by the time these fields
     * are built.
     */
    public static final RenderType MIRROR_ANOMALY = anomaly("mirror_anomaly", MIRROR_ANOMALY_SHADER);
    public static final RenderType MIRROR_ANOMALY_ITEM = anomalyItem("mirror_anomaly_item", MIRROR_ANOMALY_ITEM_SHADER);
    public static final RenderType NEBULA_ANOMALY = anomaly("nebula_anomaly", NEBULA_ANOMALY_SHADER);
    public static final RenderType NEBULA_ANOMALY_ITEM = anomalyItem("nebula_anomaly_item", NEBULA_ANOMALY_ITEM_SHADER);

    /**
     * World anomaly layout: quads with a 4096 buffer, depth tested with the lequal comparison
     * (OpenGL code 515), writing both colour and depth, and culling back faces. No transparency
     * shard is given, so the builder's default applies.
     */
    private static RenderType anomaly(String name, RenderStateShard.ShaderStateShard shader) {
        return RenderType.m_173215_(
                source(name),
                DefaultVertexFormat.f_166851_,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(shader)
                        .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                        .m_110687_(new RenderStateShard.WriteMaskStateShard(true, true))
                        .m_110661_(CULL)
                        .m_110691_(false));
    }

    /**
     * Same as anomaly except for a 256 buffer and both faces drawn, which suits thin item geometry
     * seen from either side.
     */
    private static RenderType anomalyItem(String name, RenderStateShard.ShaderStateShard shader) {
        return RenderType.m_173215_(
                source(name),
                DefaultVertexFormat.f_166851_,
                VertexFormat.Mode.QUADS,
                256,
                false,
                false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(shader)
                        .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                        .m_110687_(new RenderStateShard.WriteMaskStateShard(true, true))
                        .m_110661_(NO_CULL)
                        .m_110691_(false));
    }

    /**
     * ENTITY_CUTOUT_SHADER and GLOW_OPAQUE_SHADER wrap the same GameRenderer supplier. They are
     * separate shard objects, so either can be repointed without touching the other.
     */
    private static final RenderStateShard.ShaderStateShard ENTITY_CUTOUT_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172664_);
    private static final RenderStateShard.ShaderStateShard GLOW_OPAQUE_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172664_);
    private static final RenderStateShard.ShaderStateShard STAR_SPHERE_STAFF_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getStarSphereStaffShader);
    private static final RenderStateShard.ShaderStateShard VOID_SPHERE_GLASS_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getVoidSphereGlassShader);
    private static final RenderStateShard.ShaderStateShard VOID_SPHERE_COSMIC_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getVoidSphereCosmicShader);
    private static final RenderStateShard.ShaderStateShard VOID_CUBE_CORE_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getVoidCubeCoreShader);
    private static final RenderStateShard.ShaderStateShard VOID_SPHERE_ACCRETION_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getVoidSphereAccretionShader);
    /**
     * Used by all three orrery types, which carry no texture shard.
     */
    private static final RenderStateShard.ShaderStateShard POSITION_COLOR_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_);
    private static final RenderStateShard.ShaderStateShard LIFE_VESSEL_ENTITY_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getLifeVesselEntityShader);
    private static final RenderStateShard.ShaderStateShard BLUEPRINT_STAR_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getBlueprintStarShader);

    /**
     * Used only by MIND_MIRROR.
     */
    private static final RenderStateShard.ShaderStateShard MIND_MIRROR_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getMindMirrorShader);

    /**
     * The two base effect font shaders. createEffectFont picks between them using its intensity
     * flag.
     */
    private static final RenderStateShard.ShaderStateShard EFFECT_FONT_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getEffectFontShader);
    private static final RenderStateShard.ShaderStateShard EFFECT_FONT_INTENSITY_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getEffectFontIntensityShader);

    private static final RenderStateShard.ShaderStateShard EFFECT_FONT_STARFIELD_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getEffectFontStarfieldShader);
    /**
     * Tooltip shaders, each used by exactly one fixed tooltip RenderType further down.
     */
    private static final RenderStateShard.ShaderStateShard TOOLTIP_STARFIELD_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getTooltipStarfieldShader);
    private static final RenderStateShard.ShaderStateShard TOOLTIP_NIGHT_CUBE_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getTooltipNightCubeShader);
    private static final RenderStateShard.ShaderStateShard TOOLTIP_NIGHT_CUBE_CONTENT_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getTooltipNightCubeContentShader);
    private static final RenderStateShard.ShaderStateShard TOOLTIP_ECHO_PREVIEW_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getTooltipEchoPreviewShader);
    private static final RenderStateShard.ShaderStateShard TOOLTIP_UNHOLY_SCROLL_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getTooltipUnholyScrollShader);
    private static final RenderStateShard.ShaderStateShard TOOLTIP_FONT_THEME_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getTooltipFontThemeShader);
    private static final RenderStateShard.ShaderStateShard HOLY_DOT_BORDER_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getHolyDotBorderShader);

    /**
     * One function per intensity flag. Each builds its type from whatever texture it is applied
     * to, so effectFont only has to choose the function.
     */
    private static final Function<ResourceLocation, RenderType> EFFECT_FONT =
            Util.m_143827_(texture -> createEffectFont(texture, false));
    private static final Function<ResourceLocation, RenderType> EFFECT_FONT_INTENSITY =
            Util.m_143827_(texture -> createEffectFont(texture, true));

    /**
     * Builds a textured, lit, translucent quad type. The intensity flag picks both the name and
     * the shader, giving effect_font or effect_font_intensity. The texture shard passes false for
     * both of its flags.
     */
    private static RenderType createEffectFont(ResourceLocation texture, boolean intensity) {
        return RenderType.m_173215_(
                source(intensity ? "effect_font_intensity" : "effect_font"),
                DefaultVertexFormat.f_85820_,
                VertexFormat.Mode.QUADS,
                256,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(intensity ? EFFECT_FONT_INTENSITY_SHADER : EFFECT_FONT_SHADER)
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(TRANSLUCENT_TRANSPARENCY)
                        .m_110671_(LIGHTMAP)
                        .m_110691_(false));
    }

    /**
     * Routes to the function that matches the flag, so calls with true never receive the base font
     * type.
     */
    public static RenderType effectFont(ResourceLocation texture, boolean intensity) {
        return (intensity ? EFFECT_FONT_INTENSITY : EFFECT_FONT).apply(texture);
    }

    /**
     * Same layout as createEffectFont, but with the starfield shader and its own name.
     */
    private static final Function<ResourceLocation, RenderType> EFFECT_FONT_STARFIELD =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("effect_font_starfield"),
                    DefaultVertexFormat.f_85820_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(EFFECT_FONT_STARFIELD_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(TRANSLUCENT_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110691_(false)));

    public static RenderType effectFontStarfield(ResourceLocation texture) {
        return EFFECT_FONT_STARFIELD.apply(texture);
    }

    /**
     * Triangles rather than quads, blended translucently with both faces drawn. No depth test or
     * write mask shard is given, so the builder's defaults apply. It is reached through
     * arcaneBarrier.
     */
    private static final RenderType ARCANE_BARRIER = RenderType.m_173215_(
            source("arcane_barrier"),
            DefaultVertexFormat.f_85814_,
            VertexFormat.Mode.TRIANGLES,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(ARCANE_BARRIER_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110691_(false));

    private static final RenderStateShard.ShaderStateShard PERSONAL_COURT_WALL_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getPersonalCourtWallShader);
    /**
     * Depth tested with lequal but writing colour only, so the translucent wall does not block
     * depth for anything drawn after it.
     */
    public static final RenderType PERSONAL_COURT_WALL = RenderType.m_173215_(
            source("personal_court_wall"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(PERSONAL_COURT_WALL_SHADER)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110691_(false));

    private static final RenderStateShard.ShaderStateShard PERSONAL_COURT_SURFACE_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getPersonalCourtSurfaceShader);
    private static final RenderStateShard.ShaderStateShard ANOMALY_ORE_SURFACE_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getAnomalyOreSurfaceShader);
    /**
     * Same state as ANOMALY_ORE_SURFACE below; only the name and the shader differ.
     */
    public static final RenderType PERSONAL_COURT_SURFACE = RenderType.m_173215_(
            source("personal_court_surface"),
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(PERSONAL_COURT_SURFACE_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));
    /**
     * Uses the same state layout as PERSONAL_COURT_SURFACE but registers under its own name and
     * shader.
     */
    public static final RenderType ANOMALY_ORE_SURFACE = RenderType.m_173215_(
            source("anomaly_ore_surface"),
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(ANOMALY_ORE_SURFACE_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    private static final RenderStateShard.ShaderStateShard ROUND_RECT_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getRoundRectShader);
    /**
     * Translucent quad type with its own shader and no texture shard. The shader supplies all of
     * its shape.
     */
    public static final RenderType ROUND_RECT = RenderType.m_173215_(
            source("round_rect"),
            DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(ROUND_RECT_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    private static final RenderStateShard.ShaderStateShard MENU_STARFIELD_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getMenuStarfieldShader);
    /**
     * Same state as PANEL_GLOW and ROUND_RECT, but with a different vertex format and the menu
     * starfield shader.
     */
    public static final RenderType MENU_STARFIELD = RenderType.m_173215_(
            source("menu_starfield"),
            DefaultVertexFormat.f_85814_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(MENU_STARFIELD_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    private static final RenderStateShard.ShaderStateShard PANEL_GLOW_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getPanelGlowShader);
    /**
     * Colour-only writes with lequal depth testing, so overlapping glow panels blend with one
     * another instead of occluding.
     */
    public static final RenderType PANEL_GLOW = RenderType.m_173215_(
            source("panel_glow"),
            DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(PANEL_GLOW_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Textured and lit with blending off and both faces drawn. Its last builder flag is true,
     * unlike the shader-effect types above.
     */
    private static final Function<ResourceLocation, RenderType> STAFF_CUTOUT =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("staff_cutout"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(ENTITY_CUTOUT_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(NO_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(NO_CULL)
                            .m_110691_(true)));

    /**
     * Identical to STAFF_CUTOUT except that back faces are culled, so callers choose per model
     * between the two getters.
     */
    private static final Function<ResourceLocation, RenderType> STAFF_CUTOUT_CULL =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("staff_cutout_cull"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(ENTITY_CUTOUT_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(NO_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(CULL)
                            .m_110691_(true)));

    /**
     * Same as STAFF_CUTOUT but with an explicit write mask that writes both colour and depth, and
     * it uses the separate GLOW_OPAQUE_SHADER shard.
     */
    private static final Function<ResourceLocation, RenderType> GLOW_OPAQUE =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("glow_opaque"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(GLOW_OPAQUE_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(NO_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(NO_CULL)
                            .m_110687_(new RenderStateShard.WriteMaskStateShard(true, true))
                            .m_110691_(true)));

    /**
     * Builds its shader shard inline rather than sharing a field. It is translucent, depth tested,
     * and writes colour only, so layered armor glow does not hide what lies behind it.
     */
    private static final Function<ResourceLocation, RenderType> GLOW_ARMOR =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("glow_armor"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(TRANSLUCENT_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(NO_CULL)
                            .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                            .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                            .m_110691_(true)));

    /**
     * Additive colour blending: out = srcAlpha*src + dst. For example, a red of 0.4 at alpha 0.5
     * drawn over 0.3 gives 0.2 + 0.3 = 0.5. Alpha sums as src + dst.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE_TRANSPARENCY =
            new RenderStateShard.TransparencyStateShard("additive_transparency",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(
                                GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE,
                                GlStateManager.SourceFactor.ONE,
                                GlStateManager.DestFactor.ONE);
                    },
                    () -> {
                        // Restores blending to off with the default function, matching the other
                        // transparency shards.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    /**
     * The tooltip types share one layout: colour-only writes, both faces drawn, and the always
     * comparison (OpenGL code 519). This draws them over earlier GUI content whatever depth it
     * left.
     */
    private static final RenderType TOOLTIP_STARFIELD = RenderType.m_173215_(
            source("tooltip_starfield"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(TOOLTIP_STARFIELD_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Every fixed tooltip type is held in a private field and handed out through a getter like
     * this one.
     */
    public static RenderType tooltipStarfield() {
        return TOOLTIP_STARFIELD;
    }

    private static final RenderType TOOLTIP_NIGHT_CUBE = RenderType.m_173215_(
            source("tooltip_night_cube"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(TOOLTIP_NIGHT_CUBE_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Returns the same night cube type on every call.
     */
    public static RenderType tooltipNightCube() {
        return TOOLTIP_NIGHT_CUBE;
    }

    private static final RenderType TOOLTIP_NIGHT_CUBE_CONTENT = RenderType.m_173215_(
            source("tooltip_night_cube_content"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(TOOLTIP_NIGHT_CUBE_CONTENT_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Same layout as TOOLTIP_NIGHT_CUBE with its content shader, drawn in a separate pass.
     */
    public static RenderType tooltipNightCubeContent() {
        return TOOLTIP_NIGHT_CUBE_CONTENT;
    }

    private static final RenderType TOOLTIP_ECHO_PREVIEW = RenderType.m_173215_(
            source("tooltip_echo_preview"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(TOOLTIP_ECHO_PREVIEW_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Returns the single shared echo preview type.
     */
    public static RenderType tooltipEchoPreview() {
        return TOOLTIP_ECHO_PREVIEW;
    }

    /**
     * Uses a GameRenderer shader instead of a mod shader, and a buffer of 256 * 1024 = 262,144,
     * far above the 256 used by the other tooltip types.
     */
    private static final RenderType TOOLTIP_VOXEL_OVERLAY = RenderType.m_173215_(
            source("tooltip_voxel_overlay"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256 * 1024,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    public static RenderType tooltipVoxelOverlay() {
        return TOOLTIP_VOXEL_OVERLAY;
    }

    /**
     * Like the voxel overlay but textured from the TextureAtlas location with a different
     * GameRenderer shader. It keeps the same 262,144 buffer.
     */
    private static final RenderType TOOLTIP_TEXTURED_VOXEL_OVERLAY = RenderType.m_173215_(
            source("tooltip_textured_voxel_overlay"),
            DefaultVertexFormat.f_85818_,
            VertexFormat.Mode.QUADS,
            256 * 1024,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(
                            GameRenderer::m_172814_))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            TextureAtlas.f_118259_, false, false))
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Returns the textured overlay, which shares the untextured overlay's depth and write
     * settings.
     */
    public static RenderType tooltipTexturedVoxelOverlay() {
        return TOOLTIP_TEXTURED_VOXEL_OVERLAY;
    }

    /**
     * The only tooltip type here that binds a mod texture, and its texture shard passes true for
     * the first flag where the others pass false.
     */
    private static final RenderType TOOLTIP_UNHOLY_SCROLL = RenderType.m_173215_(
            source("tooltip_unholy_scroll"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(TOOLTIP_UNHOLY_SCROLL_SHADER)
                    .m_173290_(new RenderStateShard.TextureStateShard(UNHOLY_HALO_TEXTURE, true, false))
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Returns the unholy scroll type, which always binds UNHOLY_HALO_TEXTURE.
     */
    public static RenderType tooltipUnholyScroll() {
        return TOOLTIP_UNHOLY_SCROLL;
    }

    private static final RenderType TOOLTIP_FONT_THEME = RenderType.m_173215_(
            source("tooltip_font_theme"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(TOOLTIP_FONT_THEME_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Returns the font theme type. It has no texture shard, so its shader supplies all of the
     * colour.
     */
    public static RenderType tooltipFontTheme() {
        return TOOLTIP_FONT_THEME;
    }

    /**
     * A location in the minecraft namespace rather than the mod's own, bound by HOLY_DOT_BORDER.
     */
    private static final ResourceLocation GUI_ICONS =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/icons.png");

    /**
     * Tooltip-style state, drawn over earlier content, with the minecraft icon texture bound.
     */
    private static final RenderType HOLY_DOT_BORDER = RenderType.m_173215_(
            source("holy_dot_border"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(HOLY_DOT_BORDER_SHADER)
                    .m_173290_(new RenderStateShard.TextureStateShard(GUI_ICONS, false, false))
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Returns the single holy dot border type.
     */
    public static RenderType holyDotBorder() {
        return HOLY_DOT_BORDER;
    }

    /**
     * Read only inside the HOLY_DOT_HUD lambda, so it is looked up when a type is built, not while
     * the class loads.
     */
    private static final RenderStateShard.ShaderStateShard HOLY_DOT_HUD_SHADER =
            new RenderStateShard.ShaderStateShard(ModShaders::getHolyDotHudShader);

    /**
     * The only texture-keyed type whose name includes the texture. It takes the string returned by
     * the texture and turns every slash into an underscore, so a returned a/b.png names the type
     * goeticlegacy:holy_dot_hud_a_b.png.
     */
    private static final Function<ResourceLocation, RenderType> HOLY_DOT_HUD =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("holy_dot_hud_" + texture.m_135815_().replace('/', '_')),
                    DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(HOLY_DOT_HUD_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(TRANSLUCENT_TRANSPARENCY)
                            .m_110661_(NO_CULL)
                            .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                            .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                            .m_110691_(false)));

    /**
     * Each distinct texture yields a type whose name differs by the converted texture string.
     */
    public static RenderType holyDotHud(ResourceLocation texture) {
        return HOLY_DOT_HUD.apply(texture);
    }

    /**
     * Additive blending on the entity cutout shader, with lightmap and both faces drawn.
     * ADDITIVE_TRANSPARENCY is declared above, but the lambda reads it only when called anyway.
     */
    private static final Function<ResourceLocation, RenderType> STAFF_SPIRAL_ADDITIVE =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("staff_spiral_additive"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(ENTITY_CUTOUT_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(ADDITIVE_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(NO_CULL)
                            .m_110691_(true)));

    /**
     * Quads with a 512 buffer. It shares its shader with STAR_SPHERE_STAFF_MESH but differs in
     * primitive mode.
     */
    private static final RenderType STAR_SPHERE_STAFF = RenderType.m_173215_(
            source("star_sphere_staff"),
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            512,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(STAR_SPHERE_STAFF_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110691_(false));

    /**
     * Triangles with a 4096 buffer for denser mesh geometry, using the same shader and blending as
     * STAR_SPHERE_STAFF.
     */
    private static final RenderType STAR_SPHERE_STAFF_MESH = RenderType.m_173215_(
            source("star_sphere_staff_mesh"),
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(STAR_SPHERE_STAFF_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110691_(false));

    /**
     * No transparency shard and no write mask are given, so the builder's defaults apply, and both
     * faces are drawn.
     */
    private static final RenderType ORRERY_SOLID = RenderType.m_173215_(
            source("orrery_solid"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(POSITION_COLOR_SHADER)
                    .m_110661_(NO_CULL)
                    .m_110691_(false));

    /**
     * Same geometry setup as ORRERY_SOLID with additive blending, so overlapping glow brightens
     * instead of covering.
     */
    private static final RenderType ORRERY_GLOW = RenderType.m_173215_(
            source("orrery_glow"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(POSITION_COLOR_SHADER)
                    .m_110685_(ADDITIVE_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110691_(false));

    /**
     * Translucent and colour-only, so arcs blend over the orrery without writing depth that would
     * cut later arcs.
     */
    private static final RenderType ORRERY_ARC = RenderType.m_173215_(
            source("orrery_arc"),
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(POSITION_COLOR_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Translucent with both faces drawn and no depth writes, so the inner and outer glass surfaces
     * show through each other.
     */
    private static final RenderType VOID_SPHERE_GLASS = RenderType.m_173215_(
            source("void_sphere_glass"),
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(VOID_SPHERE_GLASS_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Unlike the glass, this culls back faces and leaves the write mask at the builder default, so
     * only front faces of the sphere are drawn.
     */
    private static final RenderType VOID_SPHERE_COSMIC = RenderType.m_173215_(
            source("void_sphere_cosmic"),
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(VOID_SPHERE_COSMIC_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(CULL)
                    .m_110691_(false));

    /**
     * Culled translucent triangles like VOID_SPHERE_COSMIC, but with a smaller 1024 buffer.
     */
    private static final RenderType VOID_CUBE_CORE = RenderType.m_173215_(
            source("void_cube_core"),
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.TRIANGLES,
            1024,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(VOID_CUBE_CORE_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(CULL)
                    .m_110691_(false));

    /**
     * The only void type with an explicit lequal depth test. It writes colour only and draws both
     * faces.
     */
    private static final RenderType VOID_SPHERE_ACCRETION = RenderType.m_173215_(
            source("void_sphere_accretion"),
            DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(VOID_SPHERE_ACCRETION_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * Additive, lit, and textured from the atlas location, with an overlay shard enabled. It
     * builds its own cull shard instead of reusing CULL, which passes the same value.
     */
    private static final RenderType LANTERN_GLOW_ADDITIVE = RenderType.m_173215_(
            source("lantern_glow_additive"),
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172679_))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            TextureAtlas.f_118259_, false, false))
                    .m_110685_(ADDITIVE_TRANSPARENCY)
                    .m_110671_(LIGHTMAP)
                    .m_110677_(new RenderStateShard.OverlayStateShard(true))
                    .m_110661_(new RenderStateShard.CullStateShard(true))
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(true));

    /**
     * Returns the single lantern glow type.
     */
    public static RenderType lanternGlowAdditive() {
        return LANTERN_GLOW_ADDITIVE;
    }

    /**
     * Translucent eye glow depth tested with lequal, so the eyes are hidden behind closer
     * geometry.
     */
    private static final Function<ResourceLocation, RenderType> GLOW_EYES_LEQUAL =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("glow_eyes_lequal"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(TRANSLUCENT_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(new RenderStateShard.CullStateShard(true))
                            .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                            .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                            .m_110691_(true)));

    /**
     * Returns the lequal variant, built for the given texture.
     */
    public static RenderType glowEyesLequal(ResourceLocation texture) {
        return GLOW_EYES_LEQUAL.apply(texture);
    }

    /**
     * Identical to GLOW_EYES_LEQUAL except for the always comparison, so the eyes show through any
     * geometry drawn before them.
     */
    private static final Function<ResourceLocation, RenderType> GLOW_EYES_ALWAYS =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("glow_eyes_always"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(TRANSLUCENT_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(new RenderStateShard.CullStateShard(true))
                            .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                            .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                            .m_110691_(true)));

    /**
     * Returns the always variant, built for the given texture.
     */
    public static RenderType glowEyesAlways(ResourceLocation texture) {
        return GLOW_EYES_ALWAYS.apply(texture);
    }

    /**
     * Uses the same blend factors and teardown as ADDITIVE_TRANSPARENCY, but under its own shard
     * name.
     */
    private static final RenderStateShard.TransparencyStateShard ALPHA_ONE_ADDITIVE =
            new RenderStateShard.TransparencyStateShard("alpha_one_additive",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(
                                GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE,
                                GlStateManager.SourceFactor.ONE,
                                GlStateManager.DestFactor.ONE);
                    },
                    () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    /**
     * The additive eye variant: depth tested with lequal and writing no depth, blended with
     * ALPHA_ONE_ADDITIVE.
     */
    private static final Function<ResourceLocation, RenderType> GLOW_EYES_ADDITIVE =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("glow_eyes_additive"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(ALPHA_ONE_ADDITIVE)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(new RenderStateShard.CullStateShard(true))
                            .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                            .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                            .m_110691_(true)));

    /**
     * Returns the additive variant, built for the given texture.
     */
    public static RenderType glowEyesAdditive(ResourceLocation texture) {
        return GLOW_EYES_ADDITIVE.apply(texture);
    }

    /**
     * Lit, translucent quads drawn with the always comparison, so the stars stay visible over any
     * depth already written.
     */
    private static final RenderType BLUEPRINT_STAR = RenderType.m_173215_(
            source("blueprint_star"),
            DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS,
            512,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(BLUEPRINT_STAR_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110671_(LIGHTMAP)
                    .m_110661_(NO_CULL)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * The buffer is 2 << 20, that is 2,097,152. It is translucent, lit, and draws both faces.
     */
    private static final RenderType MIND_MIRROR = RenderType.m_173215_(
            source("mind_mirror"),
            DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.TRIANGLES,
            2 << 20,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(MIND_MIRROR_SHADER)
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110671_(LIGHTMAP)
                    .m_110661_(NO_CULL)
                    .m_110691_(true));

    /**
     * Noise texture shared by both sky types through NOISE_TEX_BIND.
     */
    private static final ResourceLocation NOISE_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/noise.png");

    /**
     * A single shard object bound by both AURORA_STAR_SKY and SHADERTOY_SKYBOX, with its first
     * flag set.
     */
    private static final RenderStateShard.TextureStateShard NOISE_TEX_BIND =
            new RenderStateShard.TextureStateShard(NOISE_TEX, true, false);

    /**
     * Writes both colour and depth. Both sky types share this one instance.
     */
    private static final RenderStateShard.WriteMaskStateShard COLOR_DEPTH_WRITE =
            new RenderStateShard.WriteMaskStateShard(true, true);

    /**
     * One of only two types here that pass true as the first boolean; SHADERTOY_SKYBOX is the
     * other. It uses a 2097149 buffer, draws with blending off, and writes depth.
     */
    public static final RenderType AURORA_STAR_SKY = RenderType.m_173215_(
            source("aurora_star_sky"),
            DefaultVertexFormat.f_85814_,
            VertexFormat.Mode.TRIANGLES,
            2097149,
            true,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(
                            ModShaders::getAuroraStarSkyShader))
                    .m_173290_(NOISE_TEX_BIND)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110685_(NO_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110687_(COLOR_DEPTH_WRITE)
                    .m_110691_(true));

    /**
     * Matches AURORA_STAR_SKY in every setting except its shader and the use of translucent
     * blending instead of none.
     */
    public static final RenderType SHADERTOY_SKYBOX = RenderType.m_173215_(
            source("shadertoy_skybox"),
            DefaultVertexFormat.f_85814_,
            VertexFormat.Mode.TRIANGLES,
            2097149,
            true,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(
                            ModShaders::getShadertoySkyboxShader))
                    .m_173290_(NOISE_TEX_BIND)
                    .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                    .m_110685_(TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(NO_CULL)
                    .m_110687_(COLOR_DEPTH_WRITE)
                    .m_110691_(true));

    /**
     * Returns the single MIND_MIRROR type.
     */
    public static RenderType mindMirror() {
        return MIND_MIRROR;
    }

    /**
     * Returns the fixed arcane barrier type built at class load.
     */
    public static RenderType arcaneBarrier() {
        return ARCANE_BARRIER;
    }

    /**
     * Returns the both-faces staff cutout for the given texture; staffCutoutCull is the culled
     * alternative.
     */
    public static RenderType staffCutout(ResourceLocation texture) {
        return STAFF_CUTOUT.apply(texture);
    }

    public static RenderType staffCutoutCull(ResourceLocation texture) {
        return STAFF_CUTOUT_CULL.apply(texture);
    }

    /**
     * Returns the opaque glow type, which writes both colour and depth.
     */
    public static RenderType glowOpaque(ResourceLocation texture) {
        return GLOW_OPAQUE.apply(texture);
    }

    /**
     * Translucent but writes both colour and depth, unlike the other translucent entity types,
     * which write colour only. It is lit and draws both faces.
     */
    private static final Function<ResourceLocation, RenderType> LIFE_VESSEL_ENTITY =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    source("life_vessel_entity"),
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(LIFE_VESSEL_ENTITY_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(TRANSLUCENT_TRANSPARENCY)
                            .m_110671_(LIGHTMAP)
                            .m_110661_(NO_CULL)
                            .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                            .m_110687_(new RenderStateShard.WriteMaskStateShard(true, true))
                            .m_110691_(false)));

    /**
     * Returns the life vessel type built for the given texture.
     */
    public static RenderType lifeVesselEntity(ResourceLocation texture) {
        return LIFE_VESSEL_ENTITY.apply(texture);
    }

    /**
     * Returns the translucent, depth-tested armor glow type for the given texture.
     */
    public static RenderType glowArmor(ResourceLocation texture) {
        return GLOW_ARMOR.apply(texture);
    }

    /**
     * Returns the additive spiral type for the given texture.
     */
    public static RenderType staffSpiralAdditive(ResourceLocation texture) {
        return STAFF_SPIRAL_ADDITIVE.apply(texture);
    }

    /**
     * The sphere staff and its mesh are separate fixed types, so a caller needing both draws
     * through two buffers.
     */
    public static RenderType starSphereStaff() {
        return STAR_SPHERE_STAFF;
    }

    public static RenderType starSphereStaffMesh() {
        return STAR_SPHERE_STAFF_MESH;
    }

    /**
     * The three orrery getters return types that share one shader and differ only in blending and
     * depth writes.
     */
    public static RenderType orrerySolid() {
        return ORRERY_SOLID;
    }

    public static RenderType orreryGlow() {
        return ORRERY_GLOW;
    }

    public static RenderType orreryArc() {
        return ORRERY_ARC;
    }

    /**
     * The four void getters each return a single fixed type built at class load.
     */
    public static RenderType voidSphereGlass() {
        return VOID_SPHERE_GLASS;
    }

    public static RenderType voidSphereCosmic() {
        return VOID_SPHERE_COSMIC;
    }

    public static RenderType voidCubeCore() {
        return VOID_CUBE_CORE;
    }

    public static RenderType voidSphereAccretion() {
        return VOID_SPHERE_ACCRETION;
    }

    /**
     * Returns the single blueprint star type.
     */
    public static RenderType blueprintStar() {
        return BLUEPRINT_STAR;
    }

    /**
     * Gale's Wake slash ribbons: position-texture-colour triangles through the ribbon shader, both
     * faces, depth-tested without depth writes. The additive flag is handed to
     * GalesWakeRibbonShaders, whose shader picks its blend function from it when applied. Memoized
     * per texture for each flag.
     */
    private static final Function<ResourceLocation, RenderType> GALES_WAKE_RIBBON =
            Util.m_143827_(texture -> galesWakeRibbonType(texture, false));
    /**
     * The additive variant. It differs from the plain one only in the flag passed to
     * galesWakeRibbonType.
     */
    private static final Function<ResourceLocation, RenderType> GALES_WAKE_RIBBON_ADDITIVE =
            Util.m_143827_(texture -> galesWakeRibbonType(texture, true));

    /**
     * Picks the function by the flag, then applies it to the texture. Plain and additive calls
     * with the same texture therefore give different types.
     */
    public static RenderType galesWakeRibbon(ResourceLocation texture, boolean additive) {
        return (additive ? GALES_WAKE_RIBBON_ADDITIVE : GALES_WAKE_RIBBON).apply(texture);
    }

    /**
     * Each call creates a new TransparencyStateShard whose name repeats the type's name. Setup
     * hands the flag to GalesWakeRibbonShaders.blendMode, and teardown sets it back to false.
     */
    private static RenderType galesWakeRibbonType(ResourceLocation texture, boolean additive) {
        return RenderType.m_173215_(
                source(additive ? "gales_wake_ribbon_additive" : "gales_wake_ribbon"),
                DefaultVertexFormat.f_85819_,
                VertexFormat.Mode.TRIANGLES,
                256,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(
                                com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeRibbonShaders::shader))
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(new RenderStateShard.TransparencyStateShard(
                                additive ? "gales_wake_ribbon_additive" : "gales_wake_ribbon",
                                () -> com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeRibbonShaders
                                        .blendMode(additive),
                                () -> {
                                    // Resets the ribbon blend mode first, then turns blending off
                                    // and restores the default function. This leaves no additive
                                    // state behind for the next draw.
                                    com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeRibbonShaders
                                            .blendMode(false);
                                    RenderSystem.disableBlend();
                                    RenderSystem.defaultBlendFunc();
                                }))
                        .m_110661_(new RenderStateShard.CullStateShard(false))
                        .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                        .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                        .m_110691_(false));
    }

    /**
     * Prefixes every type name with the goeticlegacy namespace. A name such as round_rect becomes
     * goeticlegacy:round_rect.
     */
    private static String source(String name) {
        return "goeticlegacy:" + name;
    }

    /**
     * The private constructor keeps the class from being instantiated; it is used only through its
     * static members.
     */
    private ModRenderTypes() {
    }
}
