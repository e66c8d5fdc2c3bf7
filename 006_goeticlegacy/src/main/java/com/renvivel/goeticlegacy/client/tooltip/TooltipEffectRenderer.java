/*
 * Draws the shader-backed backgrounds for tooltip effects. Each effect has a readiness test and a
 * draw routine. render and isReady run the test first, so an effect whose shader is not loaded
 * draws nothing. Most draw routines set their own uniforms and then call renderSurface. That call
 * adds shared time, size and opacity uniforms and emits one quad over the tooltip bounds. Time
 * comes from the level clock, or from wall-clock time when no level is loaded. Reveal animations
 * take their progress from TooltipRevealTracker.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.prefab.EchoTooltipVoxelRenderer;
import com.renvivel.goeticlegacy.client.prefab.StructurePreviewCache;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry.Effect;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class TooltipEffectRenderer {
    private static final ResourceLocation UNHOLY_HALO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/render/unholy_hat_halo.png");

    /**
     * Pairs the readiness test with the draw routine so both are always looked up together.
     */
    private record Renderer(BooleanSupplier ready, Consumer<TooltipRenderContext> draw) {}

    /**
     * Holds at most one renderer per effect, because register refuses duplicates.
     */
    private static final Map<Effect, Renderer> RENDERERS = new EnumMap<>(Effect.class);

    static {
        // The three night cube content variants share one shader and differ only by ContentKind 0,
        // 1 and 2. The five font themes share another and differ by ThemeKind 0 through 4.
        register(Effect.STARFIELD, () -> ModShaders.getTooltipStarfieldShader() != null,
                TooltipEffectRenderer::renderStarfield);
        register(Effect.NIGHT_CUBE, () -> ModShaders.getTooltipNightCubeShader() != null,
                TooltipEffectRenderer::renderNightCube);
        register(Effect.NIGHT_CUBE_SPELLSTONE, () -> ModShaders.getTooltipNightCubeContentShader() != null,
                context -> renderNightCubeContent(context, 0.0F));
        register(Effect.NIGHT_CUBE_SCROLL, () -> ModShaders.getTooltipNightCubeContentShader() != null,
                context -> renderNightCubeContent(context, 1.0F));
        register(Effect.NIGHT_CUBE_BOOK, () -> ModShaders.getTooltipNightCubeContentShader() != null,
                context -> renderNightCubeContent(context, 2.0F));
        register(Effect.ECHO_PREVIEW, () -> ModShaders.getTooltipEchoPreviewShader() != null,
                TooltipEffectRenderer::renderEchoPreview);
        register(Effect.UNHOLY_SCROLL, () -> ModShaders.getTooltipUnholyScrollShader() != null,
                TooltipEffectRenderer::renderUnholyScroll);
        // Readiness checks the life vessel shader, but drawing is handed to
        // PhylacteryTooltipModelRenderer and does not go through renderSurface.
        register(Effect.LIFE_VESSEL, () -> ModShaders.getLifeVesselEntityShader() != null,
                TooltipEffectRenderer::renderLifeVessel);
        registerFontTheme(Effect.FONT_TRANSCENDENT, 0.0F);
        registerFontTheme(Effect.FONT_NEON, 1.0F);
        registerFontTheme(Effect.FONT_PULSE, 2.0F);
        registerFontTheme(Effect.FONT_JADE, 3.0F);
        registerFontTheme(Effect.FONT_VOID, 4.0F);
    }

    /**
     * Stricter than TooltipEffectRegistry.registerItem: any second registration for an effect
     * throws, even with the same routines, and the first one stays.
     */
    public static void register(Effect effect, BooleanSupplier ready, Consumer<TooltipRenderContext> renderer) {
        if (effect == Effect.NONE) {
            throw new IllegalArgumentException("Cannot register a renderer for NONE");
        }
        Renderer previous = RENDERERS.putIfAbsent(effect, new Renderer(ready, renderer));
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate tooltip renderer: " + effect);
        }
    }

    private static void registerFontTheme(Effect effect, float themeKind) {
        register(effect, () -> ModShaders.getTooltipFontThemeShader() != null,
                context -> renderFontTheme(context, themeKind));
    }

    /**
     * Effects with no renderer, NONE included, report false.
     */
    public static boolean isReady(Effect effect) {
        Renderer renderer = RENDERERS.get(effect);
        return renderer != null && renderer.ready().getAsBoolean();
    }

    /**
     * Unregistered or unready effects are skipped silently, so callers need not check isReady
     * first.
     */
    public static void render(Effect effect, TooltipRenderContext context) {
        Renderer renderer = RENDERERS.get(effect);
        if (renderer != null && renderer.ready().getAsBoolean()) {
            renderer.draw().accept(context);
        }
    }

    /**
     * Emits one flat-colored quad at depth z using the current pose matrix. It starts at the
     * bottom-right corner and winds through top-right and top-left to bottom-left.
     */
    public static void renderSeparator(GuiGraphics graphics, float left, float top, float right, float bottom, float z, int color) {
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = graphics.m_280091_().m_6299_(RenderType.m_285907_());
        consumer.m_252986_(matrix, right, bottom, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, right, top, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, left, top, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, left, bottom, z).m_193479_(color).m_5752_();
        graphics.m_280262_();
    }

    private static void renderStarfield(TooltipRenderContext context) {
        renderSurface(context, ModShaders.getTooltipStarfieldShader(), ModRenderTypes.tooltipStarfield());
    }

    private static void renderNightCube(TooltipRenderContext context) {
        ShaderInstance shader = ModShaders.getTooltipNightCubeShader();
        // Checks the shader again here because it is read a second time, separately from the
        // readiness test.
        if (shader == null) return;
        set(shader, "RevealProgress", TooltipRevealTracker.revealProgress(context.stack()));
        renderSurface(context, shader, ModRenderTypes.tooltipNightCube());
    }

    /**
     * contentKind is 0 for spellstone, 1 for scroll and 2 for book, as bound in the static block.
     */
    private static void renderNightCubeContent(TooltipRenderContext context, float contentKind) {
        ShaderInstance shader = ModShaders.getTooltipNightCubeContentShader();
        if (shader == null) return;
        set(shader, "ContentKind", contentKind);
        set(shader, "DisabledAmount", TooltipEffectContext.disabled() ? 1.0F : 0.0F);
        renderSurface(context, shader, ModRenderTypes.tooltipNightCubeContent());
    }

    private static void renderEchoPreview(TooltipRenderContext context) {
        ShaderInstance shader = ModShaders.getTooltipEchoPreviewShader();
        if (shader == null) return;

        ItemStack stack = context.stack();
        StructurePreviewData preview = StructurePreviewCache.getOrRequest(stack, StructurePreviewQuality.THUMBNAIL);
        PrefabRarity rarity = PrefabBlueprintItem.getPrefabRarity(stack);
        String templateName = PrefabBlueprintItem.getTemplateName(stack);
        // Rarity falls back from the stack, to the template cache looked up by name, and finally
        // to COMMON, so the code below always has a non-null rarity.
        if (rarity == null && !templateName.isBlank()) {
            rarity = PrefabRarity.fromString(BlueprintTemplateCache.getRarity(templateName));
        }
        if (rarity == null) rarity = PrefabRarity.COMMON;

        // Picks the RGB tint for the rarity. RarityTier sends the enum ordinal, so reordering
        // PrefabRarity changes what the shader receives.
        float[] color = echoRarityColor(rarity);
        set(shader, "RarityColor", color[0], color[1], color[2]);
        set(shader, "RarityTier", rarity.ordinal());
        set(shader, "StructureSize",
                Math.max(0, PrefabBlueprintItem.getSizeX(stack)),
                Math.max(0, PrefabBlueprintItem.getSizeY(stack)),
                Math.max(0, PrefabBlueprintItem.getSizeZ(stack)));
        // The seed keeps the low 16 bits of the hash, scaled to 0–1. A hash of 0x12340001 gives
        // 1/65535 ≈ 0.0000153, and 0x0000FFFF gives 1.0.
        String identity = !templateName.isBlank() ? templateName : PrefabBlueprintItem.getCaptureId(stack);
        set(shader, "StructureSeed", (identity.hashCode() & 0xFFFF) / 65535.0F);
        set(shader, "RealPreview", preview != null && !preview.blocks().isEmpty() ? 1.0F : 0.0F);
        set(shader, "DisabledAmount", PrefabBlueprintItem.isDisabled(stack) ? 1.0F : 0.0F);

        // The surface is drawn first, so the voxel preview lands on top of it.
        renderSurface(context, shader, ModRenderTypes.tooltipEchoPreview());
        // The voxel renderer also runs when the preview has no blocks, even though RealPreview is
        // 0 in that case.
        if (preview != null) {
            EchoTooltipVoxelRenderer.render(context, preview, rarity);
        }
    }

    private static void renderUnholyScroll(TooltipRenderContext context) {
        ShaderInstance shader = ModShaders.getTooltipUnholyScrollShader();
        if (shader == null) return;
        // Fetches the halo texture through the texture manager and passes its id to Sampler0
        // before drawing.
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        textureManager.m_174784_(UNHOLY_HALO_TEXTURE);
        shader.m_173350_("Sampler0", textureManager.m_118506_(UNHOLY_HALO_TEXTURE).m_117963_());
        set(shader, "DisabledAmount", TooltipEffectContext.disabled() ? 1.0F : 0.0F);
        set(shader, "RevealProgress", TooltipRevealTracker.revealProgress(context.stack()));
        renderSurface(context, shader, ModRenderTypes.tooltipUnholyScroll());
    }

    private static void renderLifeVessel(TooltipRenderContext context) {
        PhylacteryTooltipModelRenderer.render(context);
    }

    /**
     * themeKind runs from 0 to 4, following the FONT_ effect order in the static block.
     */
    private static void renderFontTheme(TooltipRenderContext context, float themeKind) {
        ShaderInstance shader = ModShaders.getTooltipFontThemeShader();
        if (shader == null) return;
        set(shader, "ThemeKind", themeKind);
        renderSurface(context, shader, ModRenderTypes.tooltipFontTheme());
    }

    /**
     * Gives RGB components in 0–1 for each rarity. Adding a PrefabRarity constant makes this
     * switch fail to compile until it has a color.
     */
    private static float[] echoRarityColor(PrefabRarity rarity) {
        return switch (rarity) {
            case INITIATE -> new float[] {0.82F, 0.88F, 0.96F};
            case COMMON -> new float[] {0.48F, 0.54F, 0.64F};
            case UNCOMMON -> new float[] {0.28F, 0.82F, 0.46F};
            case RARE -> new float[] {0.26F, 0.48F, 1.00F};
            case EPIC -> new float[] {1.00F, 0.62F, 0.18F};
            case TRANSCENDENT -> new float[] {0.72F, 0.34F, 1.00F};
        };
    }

    /**
     * A zero or negative width or height draws nothing. Corner radius and border width are floored
     * at 0, and alpha is clamped to 0–1 before upload.
     */
    private static void renderSurface(TooltipRenderContext context, ShaderInstance shader, RenderType renderType) {
        if (shader == null || context.width() <= 0.0F || context.height() <= 0.0F) return;

        set(shader, "GameTime", gameTime());
        set(shader, "EffectTime", gameTime());
        set(shader, "TooltipSize", context.width(), context.height());
        set(shader, "CornerRadius", Math.max(0.0F, context.cornerRadius()));
        set(shader, "BorderWidth", Math.max(0.0F, context.borderWidth()));
        set(shader, "EffectAlpha", Math.max(0.0F, Math.min(1.0F, context.alpha())));

        // Both time uniforms get the same value, and every shader receives the same shared
        // uniforms whether or not it declares them.
        GuiGraphics graphics = context.graphics();
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = graphics.m_280091_().m_6299_(renderType);
        // The vertex color carries the quad-local coordinates for the shader.
        consumer.m_252986_(matrix, context.left(), context.top(), context.z()).m_85950_(0.0F, 0.0F, 0.0F, 1.0F).m_5752_();
        // Red is the quad-local x and green is the quad-local y. Top-left gets (0,0), bottom-left
        // (0,1), bottom-right (1,1) and top-right (1,0).
        consumer.m_252986_(matrix, context.left(), context.bottom(), context.z()).m_85950_(0.0F, 1.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(matrix, context.right(), context.bottom(), context.z()).m_85950_(1.0F, 1.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(matrix, context.right(), context.top(), context.z()).m_85950_(1.0F, 0.0F, 0.0F, 1.0F).m_5752_();
        // Called once the four vertices are written, as renderSeparator also does.
        graphics.m_280262_();
    }

    /**
     * Returns time in units of 1200 ticks. A level time of 24000 ticks plus a partial tick of 0.5
     * gives 24000.5 / 1200 ≈ 20.0004.
     */
    private static float gameTime() {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, wall-clock milliseconds within the current day are divided by 50 to give
        // ticks. This value wraps back to 0 every 24 hours.
        float ticks = minecraft.f_91073_ != null
                ? minecraft.f_91073_.m_46467_() + minecraft.m_91296_()
                : (System.currentTimeMillis() % 86_400_000L) / 50.0F;
        return ticks / 1200.0F;
    }

    /**
     * Uniforms the shader does not declare are skipped, so shared names like DisabledAmount can be
     * set on any shader.
     */
    private static void set(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5985_(value);
    }

    private static void set(ShaderInstance shader, String name, float x, float y) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_7971_(x, y);
    }

    private static void set(ShaderInstance shader, String name, float x, float y, float z) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5889_(x, y, z);
    }

    private TooltipEffectRenderer() {}
}
