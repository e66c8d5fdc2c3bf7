/*
 * Maps each tooltip effect to a readiness check and a draw routine, and draws shader-backed quads
 * behind tooltips. The static block fills the EnumMap once at class load through register. isReady
 * and render look an effect up and run its draw only when the check passes. Each draw routine sets
 * its own uniforms and then calls renderSurface, which adds the shared timing, size and shape
 * uniforms and emits one quad. Structure previews, the unholy scroll and the life vessel add
 * drawing from helper classes after that quad, or in place of it.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.prefab.EchoTooltipVoxelRenderer;
import com.renvivel.goeticlegacy.client.prefab.StructurePreviewCache;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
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
    private static final ResourceLocation UNHOLY_HALO_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/render/unholy_hat_halo.png");

    /**
     * Pairs the check run before every draw with the draw itself, so an effect whose shader getter
     * returns null is skipped.
     */
    private record Renderer(BooleanSupplier ready, Consumer<TooltipRenderContext> draw) {
    }

    /**
     * Written only from the static block; effects never registered, NONE included, come back as
     * null from get.
     */
    private static final Map<TooltipEffectRegistry.Effect, Renderer> RENDERERS = new EnumMap<>(TooltipEffectRegistry.Effect.class);

    /**
     * Throws IllegalArgumentException for NONE or for a second registration of the same effect.
     * Because putIfAbsent is used, a duplicate call never replaces the renderer registered first.
     */
    public static void register(TooltipEffectRegistry.Effect effect, BooleanSupplier ready, Consumer<TooltipRenderContext> renderer) {
        if (effect == TooltipEffectRegistry.Effect.NONE) throw new IllegalArgumentException("Cannot register a renderer for NONE");
        Renderer previous = RENDERERS.putIfAbsent(effect, new Renderer(ready, renderer));
        if (previous != null) throw new IllegalArgumentException("Duplicate tooltip renderer: " + effect);
    }

    static {
        // Most ready checks test the same shader getter that the draw routine uses. LIFE_VESSEL
        // instead gates its model renderer on the life vessel entity shader. The three NIGHT_CUBE
        // content variants share one shader and pass ContentKind 0, 1 or 2.
        register(TooltipEffectRegistry.Effect.STARFIELD, () -> ModShaders.getTooltipStarfieldShader() != null, TooltipEffectRenderer::renderStarfield);
        register(TooltipEffectRegistry.Effect.NIGHT_CUBE, () -> ModShaders.getTooltipNightCubeShader() != null, TooltipEffectRenderer::renderNightCube);
        register(TooltipEffectRegistry.Effect.NIGHT_CUBE_SPELLSTONE, () -> ModShaders.getTooltipNightCubeContentShader() != null, ctx -> renderNightCubeContent(ctx, 0f));
        register(TooltipEffectRegistry.Effect.NIGHT_CUBE_SCROLL, () -> ModShaders.getTooltipNightCubeContentShader() != null, ctx -> renderNightCubeContent(ctx, 1f));
        register(TooltipEffectRegistry.Effect.NIGHT_CUBE_BOOK, () -> ModShaders.getTooltipNightCubeContentShader() != null, ctx -> renderNightCubeContent(ctx, 2f));
        register(TooltipEffectRegistry.Effect.ECHO_PREVIEW, () -> ModShaders.getTooltipEchoPreviewShader() != null, TooltipEffectRenderer::renderEchoPreview);
        register(TooltipEffectRegistry.Effect.CONSTRUCTION_PREVIEW, () -> ModShaders.getTooltipEchoPreviewShader() != null, TooltipEffectRenderer::renderConstructionPreview);
        register(TooltipEffectRegistry.Effect.UNHOLY_SCROLL, () -> ModShaders.getTooltipUnholyScrollShader() != null, TooltipEffectRenderer::renderUnholyScroll);
        register(TooltipEffectRegistry.Effect.LIFE_VESSEL, () -> ModShaders.getLifeVesselEntityShader() != null, TooltipEffectRenderer::renderLifeVessel);
        // All font themes share one shader and are told apart only by the ThemeKind float, 0
        // through 4 in this order.
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_TRANSCENDENT, 0f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_NEON, 1f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_PULSE, 2f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_JADE, 3f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_VOID, 4f);
    }

    private static void registerFontTheme(TooltipEffectRegistry.Effect effect, float themeKind) {
        register(effect, () -> ModShaders.getTooltipFontThemeShader() != null, ctx -> renderFontTheme(ctx, themeKind));
    }

    /**
     * Returns false for NONE or any unregistered effect. The shader check runs again on each call
     * and is never cached.
     */
    public static boolean isReady(TooltipEffectRegistry.Effect effect) {
        Renderer renderer = RENDERERS.get(effect);
        return renderer != null && renderer.ready().getAsBoolean();
    }

    /**
     * Does the same lookup and check as isReady, so callers need not call isReady first; unknown
     * effects and effects whose shader is absent draw nothing.
     */
    public static void render(TooltipEffectRegistry.Effect effect, TooltipRenderContext context) {
        Renderer renderer = RENDERERS.get(effect);
        if (renderer != null && renderer.ready().getAsBoolean()) renderer.draw().accept(context);
    }

    /**
     * Fills the rectangle with one solid color as a single quad in the current pose, then ends
     * with the same m_280262_ call that renderSurface uses.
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

    /**
     * The null check here is needed because the uniform is set before renderSurface gets to run
     * its own shader check.
     */
    private static void renderNightCube(TooltipRenderContext context) {
        ShaderInstance shader = ModShaders.getTooltipNightCubeShader();
        if (shader == null) return;
        set(shader, "RevealProgress", TooltipRevealTracker.revealProgress(context.stack()));
        renderSurface(context, shader, ModRenderTypes.tooltipNightCube());
    }

    /**
     * DisabledAmount is a 0/1 switch taken from the global TooltipEffectContext, not from the
     * stack, unlike the structure preview, which asks the item.
     */
    private static void renderNightCubeContent(TooltipRenderContext context, float contentKind) {
        ShaderInstance shader = ModShaders.getTooltipNightCubeContentShader();
        if (shader == null) return;
        set(shader, "ContentKind", contentKind);
        set(shader, "DisabledAmount", TooltipEffectContext.disabled() ? 1f : 0f);
        renderSurface(context, shader, ModRenderTypes.tooltipNightCubeContent());
    }

    private static void renderEchoPreview(TooltipRenderContext context) {
        renderStructurePreview(context, false);
    }

    private static void renderConstructionPreview(TooltipRenderContext context) {
        renderStructurePreview(context, true);
    }

    /**
     * Shared by both structure effects; blueprintTheme only fixes the rarity and sets
     * BlueprintMode, and the rest is identical. The thumbnail preview may be null, in which case
     * the shader still draws with RealPreview 0 and no voxels are drawn.
     */
    private static void renderStructurePreview(TooltipRenderContext context, boolean blueprintTheme) {
        ShaderInstance shader = ModShaders.getTooltipEchoPreviewShader();
        if (shader == null) return;
        ItemStack stack = context.stack();
        StructurePreviewData preview = StructurePreviewCache.getOrRequest(stack, StructurePreviewQuality.THUMBNAIL);
        String templateName = PrefabBlueprintItem.getTemplateName(stack);
        // The construction theme always uses RARE. Otherwise it tries the stack's own rarity, then
        // the rarity the template cache holds for its name, then COMMON, so rarity is non-null by
        // the time echoRarityColor switches on it.
        PrefabRarity rarity;
        if (blueprintTheme) {
            rarity = PrefabRarity.RARE;
        } else {
            rarity = PrefabBlueprintItem.getPrefabRarity(stack);
            // Any null this produces is turned into COMMON on the next line.
            if (rarity == null && !templateName.isBlank()) rarity = PrefabRarity.fromString(BlueprintTemplateCache.getRarity(templateName));
            if (rarity == null) rarity = PrefabRarity.COMMON;
        }
        // RarityTier receives the enum ordinal, so reordering the PrefabRarity constants changes
        // what the shader sees.
        float[] color = echoRarityColor(rarity);
        set(shader, "RarityColor", color[0], color[1], color[2]);
        set(shader, "RarityTier", rarity.ordinal());
        set(shader, "BlueprintMode", blueprintTheme ? 1f : 0f);
        set(shader, "StructureSize", Math.max(0, PrefabBlueprintItem.getSizeX(stack)), Math.max(0, PrefabBlueprintItem.getSizeY(stack)), Math.max(0, PrefabBlueprintItem.getSizeZ(stack)));
        // Identity is the first non-blank of the template name, the capture id, and, for
        // construction blueprints with a tag, the ConstructionDesignId string. The low 16 bits of
        // its hash become StructureSeed in 0..1; for example, low bits 0x8000 give 32768 / 65535 ≈
        // 0.5. The same identity therefore always yields the same seed.
        String identity = !templateName.isBlank() ? templateName : PrefabBlueprintItem.getCaptureId(stack);
        if (identity.isBlank() && stack.m_41720_() instanceof ConstructionBlueprintItem && stack.m_41783_() != null) identity = stack.m_41783_().m_128461_("ConstructionDesignId");
        set(shader, "StructureSeed", (identity.hashCode() & 0xffff) / 65535f);
        set(shader, "RealPreview", preview != null && !preview.blocks().isEmpty() ? 1f : 0f);
        set(shader, "DisabledAmount", PrefabBlueprintItem.isDisabled(stack) ? 1f : 0f);
        // The voxels are drawn after the surface quad so they sit over it. This happens whenever a
        // preview exists, even one with an empty block list.
        renderSurface(context, shader, ModRenderTypes.tooltipEchoPreview());
        if (preview != null) EchoTooltipVoxelRenderer.render(context, preview, rarity);
    }

    /**
     * Binds the halo texture to Sampler0 before drawing anything.
     */
    private static void renderUnholyScroll(TooltipRenderContext context) {
        ShaderInstance shader = ModShaders.getTooltipUnholyScrollShader();
        if (shader == null) return;
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        textureManager.m_174784_(UNHOLY_HALO_TEXTURE);
        shader.m_173350_("Sampler0", textureManager.m_118506_(UNHOLY_HALO_TEXTURE).m_117963_());
        set(shader, "DisabledAmount", TooltipEffectContext.disabled() ? 1f : 0f);
        set(shader, "RevealProgress", TooltipRevealTracker.revealProgress(context.stack()));
        // Under the OBSCURE pipeline the shader simply covers the given rectangle and no frame is
        // drawn.
        if (context.pipeline() == TooltipRenderContext.Pipeline.OBSCURE) {
            renderSurface(context, shader, ModRenderTypes.tooltipUnholyScroll());
            return;
        }
        // Otherwise the frame is laid out around the tooltip. The shader quad is inset 8 px
        // horizontally and 10 px vertically inside it, with zero corner radius and border, and the
        // frame art is drawn last so it covers the quad's edges.
        UnholyScrollTooltipFrame.Bounds frame = UnholyScrollTooltipFrame.layout(context);
        renderSurface(new TooltipRenderContext(context.graphics(), context.stack(), frame.x() + 8, frame.y() + 10,
                        frame.right() - 8, frame.bottom() - 10, context.z(), 0f, 0f, context.alpha(), context.pipeline()),
                shader, ModRenderTypes.tooltipUnholyScroll());
        UnholyScrollTooltipFrame.render(context.graphics(), frame, context.z());
    }

    /**
     * Draws a model through PhylacteryTooltipModelRenderer; the life vessel shader is used only as
     * this effect's ready check.
     */
    private static void renderLifeVessel(TooltipRenderContext context) {
        PhylacteryTooltipModelRenderer.render(context);
    }

    private static void renderFontTheme(TooltipRenderContext context, float themeKind) {
        ShaderInstance shader = ModShaders.getTooltipFontThemeShader();
        if (shader == null) return;
        set(shader, "ThemeKind", themeKind);
        renderSurface(context, shader, ModRenderTypes.tooltipFontTheme());
    }

    /**
     * Fixed RGB in 0..1 for each rarity, sent as RarityColor; each call allocates a new array.
     */
    private static float[] echoRarityColor(PrefabRarity rarity) {
        return switch (rarity) {
            case INITIATE -> new float[]{0.82f, 0.88f, 0.96f};
            case COMMON -> new float[]{0.48f, 0.54f, 0.64f};
            case UNCOMMON -> new float[]{0.28f, 0.82f, 0.46f};
            case RARE -> new float[]{0.26f, 0.48f, 1.00f};
            case EPIC -> new float[]{1.00f, 0.62f, 0.18f};
            case TRANSCENDENT -> new float[]{0.72f, 0.34f, 1.00f};
        };
    }

    /**
     * Skips a null shader and empty or inverted rectangles. GameTime and EffectTime both receive
     * gameTime(). Radius and border are floored at 0, and alpha is clamped to 0..1, so for example
     * 1.3 becomes 1.
     */
    private static void renderSurface(TooltipRenderContext context, ShaderInstance shader, RenderType renderType) {
        if (shader == null || context.width() <= 0f || context.height() <= 0f) return;
        set(shader, "GameTime", gameTime());
        set(shader, "EffectTime", gameTime());
        set(shader, "TooltipSize", context.width(), context.height());
        set(shader, "CornerRadius", Math.max(0f, context.cornerRadius()));
        set(shader, "BorderWidth", Math.max(0f, context.borderWidth()));
        set(shader, "EffectAlpha", Math.max(0f, Math.min(1f, context.alpha())));
        GuiGraphics graphics = context.graphics();
        // Vertices go through the current pose matrix, so any translation or scale already on the
        // stack moves the quad with the tooltip.
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = graphics.m_280091_().m_6299_(renderType);
        // The vertex color carries the quad-local coordinates to the shader.
        consumer.m_252986_(matrix, context.left(), context.top(), context.z()).m_85950_(0f, 0f, 0f, 1f).m_5752_();
        // Corners run counter-clockwise on screen from the top-left, so red goes 0 to 1 left to
        // right and green goes 0 to 1 top to bottom.
        consumer.m_252986_(matrix, context.left(), context.bottom(), context.z()).m_85950_(0f, 1f, 0f, 1f).m_5752_();
        consumer.m_252986_(matrix, context.right(), context.bottom(), context.z()).m_85950_(1f, 1f, 0f, 1f).m_5752_();
        consumer.m_252986_(matrix, context.right(), context.top(), context.z()).m_85950_(1f, 0f, 0f, 1f).m_5752_();
        graphics.m_280262_();
    }

    /**
     * Returns ticks divided by 1200. With f_91073_ set, the ticks are its m_46467_ plus m_91296_.
     * Otherwise they come from the wall clock modulo one day divided by 50 ms, so the value runs
     * from 0 up to 1440 and wraps daily; for example, 60,000 ms gives 1200 ticks, which is 1.0.
     */
    private static float gameTime() {
        Minecraft minecraft = Minecraft.m_91087_();
        float ticks = minecraft.f_91073_ != null ? minecraft.f_91073_.m_46467_() + minecraft.m_91296_()
                : (System.currentTimeMillis() % 86_400_000L) / 50f;
        return ticks / 1200f;
    }

    /**
     * A uniform the loaded shader lacks is skipped silently, so shared routines can set names that
     * only some shaders declare.
     */
    private static void set(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5985_(value);
    }

    /**
     * The two- and three-float overloads follow the same skip rule.
     */
    private static void set(ShaderInstance shader, String name, float x, float y) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_7971_(x, y);
    }

    private static void set(ShaderInstance shader, String name, float x, float y, float z) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5889_(x, y, z);
    }

    private TooltipEffectRenderer() {
    }
}
