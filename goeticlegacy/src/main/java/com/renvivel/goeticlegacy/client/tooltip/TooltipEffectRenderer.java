/*
 * Draws the animated shader surfaces behind item tooltips, one per TooltipEffectRegistry effect.
 * Each effect is registered once with a readiness check, which tests whether its shader is loaded,
 * and a draw routine; render runs the routine only when the check passes. Most routines push their
 * own uniforms and then call renderSurface, which adds the shared time, size and shape uniforms
 * and emits one quad whose vertex colors carry local coordinates. Several effects share a shader,
 * so routines set the uniforms they depend on at every draw instead of relying on what an earlier
 * draw left behind.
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
    private static final ResourceLocation UNHOLY_HALO_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/render/unholy_hat_halo.png");
    /**
     * Pairs the readiness check with the draw callback, so both are found under one effect key.
     */
    private record Renderer(BooleanSupplier ready, Consumer<TooltipRenderContext> draw) {}

    private static final Map<TooltipEffectRegistry.Effect, Renderer> RENDERERS =
            new EnumMap<>(TooltipEffectRegistry.Effect.class);

    static {
        register(TooltipEffectRegistry.Effect.STARFIELD,
                () -> ModShaders.getTooltipStarfieldShader() != null, TooltipEffectRenderer::renderStarfield);
        register(TooltipEffectRegistry.Effect.NIGHT_CUBE,
                () -> ModShaders.getTooltipNightCubeShader() != null, TooltipEffectRenderer::renderNightCube);
        // The three night cube content effects share one shader and one readiness check. They
        // differ only in the ContentKind value they pass: 0, 1 or 2.
        register(TooltipEffectRegistry.Effect.NIGHT_CUBE_SPELLSTONE,
                () -> ModShaders.getTooltipNightCubeContentShader() != null,
                context -> renderNightCubeContent(context, 0));
        register(TooltipEffectRegistry.Effect.NIGHT_CUBE_SCROLL,
                () -> ModShaders.getTooltipNightCubeContentShader() != null,
                context -> renderNightCubeContent(context, 1));
        register(TooltipEffectRegistry.Effect.NIGHT_CUBE_BOOK,
                () -> ModShaders.getTooltipNightCubeContentShader() != null,
                context -> renderNightCubeContent(context, 2));
        register(TooltipEffectRegistry.Effect.ECHO_PREVIEW,
                () -> ModShaders.getTooltipEchoPreviewShader() != null, TooltipEffectRenderer::renderEchoPreview);
        register(TooltipEffectRegistry.Effect.CONSTRUCTION_PREVIEW,
                () -> ModShaders.getTooltipEchoPreviewShader() != null, TooltipEffectRenderer::renderConstructionPreview);
        register(TooltipEffectRegistry.Effect.UNHOLY_SCROLL,
                () -> ModShaders.getTooltipUnholyScrollShader() != null, TooltipEffectRenderer::renderUnholyScroll);
        register(TooltipEffectRegistry.Effect.LIFE_VESSEL,
                () -> ModShaders.getLifeVesselEntityShader() != null, TooltipEffectRenderer::renderLifeVessel);
        // The font themes share one shader. Each float becomes the ThemeKind uniform that selects
        // the variant.
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_TRANSCENDENT, 0f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_NEON, 1f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_PULSE, 2f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_JADE, 3f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_ENDER, 4f);
        registerFontTheme(TooltipEffectRegistry.Effect.FONT_WIND, 5f);
    }

    private TooltipEffectRenderer() {}

    public static void register(
            TooltipEffectRegistry.Effect effect,
            BooleanSupplier ready,
            Consumer<TooltipRenderContext> renderer
    ) {
        if (effect == TooltipEffectRegistry.Effect.NONE) {
            throw new IllegalArgumentException("Cannot register a renderer for NONE");
        }
        // Unlike TooltipEffectRegistry.registerItem, a second registration for an effect always
        // throws, even with the same arguments, and the first renderer stays.
        Renderer previous = RENDERERS.putIfAbsent(effect, new Renderer(ready, renderer));
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate tooltip renderer: " + effect);
        }
    }

    private static void registerFontTheme(TooltipEffectRegistry.Effect effect, float kind) {
        register(effect, () -> ModShaders.getTooltipFontThemeShader() != null,
                context -> renderFontTheme(context, kind));
    }

    /**
     * Lets callers check in advance whether an effect can draw. Effects with no registered
     * renderer, NONE included, report false.
     */
    public static boolean isReady(TooltipEffectRegistry.Effect effect) {
        Renderer renderer = RENDERERS.get(effect);
        return renderer != null && renderer.ready().getAsBoolean();
    }

    public static void render(TooltipEffectRegistry.Effect effect, TooltipRenderContext context) {
        Renderer renderer = RENDERERS.get(effect);
        // An unregistered or not-ready effect draws nothing and raises no error.
        if (renderer != null && renderer.ready().getAsBoolean()) {
            renderer.draw().accept(context);
        }
    }

    public static void renderSeparator(
            GuiGraphics graphics,
            float left,
            float top,
            float right,
            float bottom,
            float z,
            int color
    ) {
        // Emits one flat-colored quad at the current pose, with corners in the order bottom-right,
        // top-right, top-left, bottom-left, then flushes the graphics buffer so the quad draws at
        // once.
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = graphics.m_280091_().m_6299_(RenderType.m_285907_());
        consumer.m_252986_(matrix, right, bottom, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, right, top, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, left, top, z).m_193479_(color).m_5752_();
        consumer.m_252986_(matrix, left, bottom, z).m_193479_(color).m_5752_();
        graphics.m_280262_();
    }

    private static void renderStarfield(TooltipRenderContext context) {
        renderSurface(context, ModShaders.getTooltipStarfieldShader(),
                ModRenderTypes.tooltipStarfield());
    }

    private static void renderNightCube(TooltipRenderContext context) {
        ShaderInstance shader = ModShaders.getTooltipNightCubeShader();
        if (shader == null) {
            return;
        }
        set(shader, "RevealProgress", TooltipRevealTracker.revealProgress(context.stack()));
        renderSurface(context, shader, ModRenderTypes.tooltipNightCube());
    }

    private static void renderNightCubeContent(
            TooltipRenderContext context,
            float kind
    ) {
        ShaderInstance shader = ModShaders.getTooltipNightCubeContentShader();
        if (shader == null) {
            return;
        }
        set(shader, "MenuStyle", 0f);
        set(shader, "ContentKind", kind);
        set(shader, "DisabledAmount",
                TooltipEffectContext.disabled() ? 1f : 0f);
        renderSurface(context, shader, ModRenderTypes.tooltipNightCubeContent());
    }

    /**
     * Renders the night cube content surface in menu style, then resets the menu style uniform.
     */
    public static boolean renderNightCubeMenuContent(
            TooltipEffectRegistry.Effect effect,
            TooltipRenderContext context,
            float revealProgress,
            float origin
    ) {
        // Returns false without touching any uniform when the shader is not loaded, so the caller
        // knows nothing was drawn.
        ShaderInstance shader = ModShaders.getTooltipNightCubeContentShader();
        if (shader == null) {
            return false;
        }
        // Any effect other than the three content effects, such as NIGHT_CUBE, gets kind 3.
        // revealProgress is then clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
        float kind = switch (effect) {
            case NIGHT_CUBE_SPELLSTONE -> 0f;
            case NIGHT_CUBE_SCROLL -> 1f;
            case NIGHT_CUBE_BOOK -> 2f;
            default -> 3f;
        };
        set(shader, "MenuStyle", 1f);
        set(shader, "MenuReveal", Math.max(0f, Math.min(1f, revealProgress)));
        set(shader, "RevealOrigin", origin);
        set(shader, "ContentKind", kind);
        set(shader, "DisabledAmount",
                TooltipEffectContext.disabled() ? 1f : 0f);
        // The finally block resets menu style to 0 even if drawing throws, so the shared shader is
        // not left in menu mode for the next draw.
        try {
            renderSurface(context, shader, ModRenderTypes.tooltipNightCubeContent());
        } finally {
            set(shader, "MenuStyle", 0f);
        }
        return true;
    }

    private static void renderEchoPreview(TooltipRenderContext context) {
        renderStructurePreview(context, false);
    }

    private static void renderConstructionPreview(TooltipRenderContext context) {
        renderStructurePreview(context, true);
    }

    private static void renderStructurePreview(
            TooltipRenderContext context,
            boolean blueprint
    ) {
        ShaderInstance shader = ModShaders.getTooltipEchoPreviewShader();
        if (shader == null) {
            return;
        }
        ItemStack stack = context.stack();
        // The cache may return null for a preview it does not hold yet. The RealPreview and voxel
        // steps below allow for that.
        StructurePreviewData preview = StructurePreviewCache.getOrRequest(
                stack,
                StructurePreviewQuality.THUMBNAIL
        );
        String key = PrefabBlueprintItem.getTemplateName(stack);
        PrefabRarity rarity;
        // Construction blueprints always show as RARE. Other items read rarity from the stack,
        // then from the template cache by name when a name exists, and default to COMMON.
        if (blueprint) {
            rarity = PrefabRarity.RARE;
        } else {
            rarity = PrefabBlueprintItem.getPrefabRarity(stack);
            if (rarity == null && !key.isBlank()) {
                rarity = PrefabRarity.fromString(
                        BlueprintTemplateCache.getRarity(key)
                );
            }
            if (rarity == null) {
                rarity = PrefabRarity.COMMON;
            }
        }
        // RarityTier sends the enum ordinal, so reordering PrefabRarity changes what the shader
        // receives. Negative structure sizes are clamped to 0 before upload.
        float[] color = echoRarityColor(rarity);
        set(shader, "RarityColor", color[0], color[1], color[2]);
        set(shader, "RarityTier", rarity.ordinal());
        set(shader, "BlueprintMode", blueprint ? 1f : 0f);
        set(shader, "StructureSize",
                Math.max(0, PrefabBlueprintItem.getSizeX(stack)),
                Math.max(0, PrefabBlueprintItem.getSizeY(stack)),
                Math.max(0, PrefabBlueprintItem.getSizeZ(stack)));
        // The identity that seeds variation is the template name if present, otherwise the capture
        // id.
        String identity = !key.isBlank()
                ? key
                : PrefabBlueprintItem.getCaptureId(stack);
        // Construction blueprints that carry a tag try ConstructionDesignId last. The identity's
        // hash is masked to its low 16 bits and divided by 65535, so StructureSeed always lies in
        // 0..1; low bits of 32767 give about 0.5.
        if (identity.isBlank()
                && stack.m_41720_() instanceof ConstructionBlueprintItem
                && stack.m_41783_() != null) {
            identity = stack.m_41783_().m_128461_(
                    "ConstructionDesignId"
            );
        }
        set(shader, "StructureSeed",
                (identity.hashCode() & 0xFFFF) / 65535f);
        set(shader, "RealPreview",
                preview != null && !preview.blocks().isEmpty() ? 1f : 0f);
        set(shader, "DisabledAmount",
                PrefabBlueprintItem.isDisabled(stack) ? 1f : 0f);
        // The shader surface is drawn first, so the voxel model drawn after it sits on top. Voxels
        // are drawn whenever a preview object exists, but RealPreview above also requires it to
        // contain blocks.
        renderSurface(context, shader, ModRenderTypes.tooltipEchoPreview());
        if (preview != null) {
            EchoTooltipVoxelRenderer.render(context, preview, rarity);
        }
    }

    private static void renderUnholyScroll(TooltipRenderContext context) {
        ShaderInstance shader = ModShaders.getTooltipUnholyScrollShader();
        if (shader == null) {
            return;
        }
        // The halo texture is looked up in the texture manager, and its id is bound to Sampler0
        // before any draw.
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        textures.m_174784_(UNHOLY_HALO_TEXTURE);
        shader.m_173350_("Sampler0",
                textures.m_118506_(UNHOLY_HALO_TEXTURE).m_117963_());
        set(shader, "DisabledAmount",
                TooltipEffectContext.disabled() ? 1f : 0f);
        set(shader, "RevealProgress",
                TooltipRevealTracker.revealProgress(context.stack()));
        // The OBSCURE pipeline covers the whole tooltip area with the shader and skips the frame.
        if (context.pipeline() == TooltipRenderContext.Pipeline.OBSCURE) {
            renderSurface(context, shader, ModRenderTypes.tooltipUnholyScroll());
            return;
        }
        // Otherwise the shader fills the frame's interior, inset by 8 on each horizontal side and
        // 10 on each vertical side; a frame from x 100 to 300 gives a surface from 108 to 292. The
        // two zeroed values replace the context's own, and the frame art is drawn afterwards at
        // the same z, so it lies over the surface.
        var frame = UnholyScrollTooltipFrame.layout(context);
        renderSurface(new TooltipRenderContext(
                context.graphics(),
                context.stack(),
                frame.x() + 8,
                frame.y() + 10,
                frame.right() - 8,
                frame.bottom() - 10,
                context.z(),
                0f,
                0f,
                context.alpha(),
                context.pipeline()
        ), shader, ModRenderTypes.tooltipUnholyScroll());
        UnholyScrollTooltipFrame.render(context.graphics(), frame, context.z());
    }

    private static void renderLifeVessel(TooltipRenderContext context) {
        // This effect draws through PhylacteryTooltipModelRenderer rather than renderSurface,
        // although its readiness check still requires the life vessel entity shader.
        PhylacteryTooltipModelRenderer.render(context);
    }

    private static void renderFontTheme(TooltipRenderContext context, float kind) {
        ShaderInstance shader = ModShaders.getTooltipFontThemeShader();
        if (shader == null) {
            return;
        }
        set(shader, "ThemeKind", kind);
        renderSurface(context, shader, ModRenderTypes.tooltipFontTheme());
    }

    private static float[] echoRarityColor(PrefabRarity rarity) {
        // Each call builds a new array. The switch has no default, so any new PrefabRarity
        // constant must be added here before the code compiles.
        return switch (rarity) {
            case INITIATE -> new float[]{0.82f, 0.88f, 0.96f};
            case COMMON -> new float[]{0.48f, 0.54f, 0.64f};
            case UNCOMMON -> new float[]{0.28f, 0.82f, 0.46f};
            case RARE -> new float[]{0.26f, 0.48f, 1.00f};
            case EPIC -> new float[]{1.00f, 0.62f, 0.18f};
            case TRANSCENDENT -> new float[]{0.72f, 0.34f, 1.00f};
        };
    }

    private static void renderSurface(
            TooltipRenderContext context,
            ShaderInstance shader,
            RenderType renderType
    ) {
        // A zero or negative width or height skips the draw before any uniform is set.
        if (shader == null || context.width() <= 0 || context.height() <= 0) {
            return;
        }
        set(shader, "GameTime", gameTime());
        set(shader, "EffectTime", gameTime());
        set(shader, "TooltipSize", context.width(), context.height());
        set(shader, "CornerRadius", Math.max(0f, context.cornerRadius()));
        set(shader, "BorderWidth", Math.max(0f, context.borderWidth()));
        set(shader, "EffectAlpha", Math.max(0f, Math.min(1f, context.alpha())));

        // GameTime and EffectTime above get the same value. The quad is emitted top-left,
        // bottom-left, bottom-right, top-right at the current pose, and the final flush draws it
        // while this effect's uniforms are still set.
        GuiGraphics graphics = context.graphics();
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = graphics.m_280091_().m_6299_(renderType);
        // The vertex color carries the quad's local coordinates for the shader.
        consumer.m_252986_(matrix, context.left(), context.top(), context.z())
                .m_85950_(0f, 0f, 0f, 1f).m_5752_();
        consumer.m_252986_(matrix, context.left(), context.bottom(), context.z())
                .m_85950_(0f, 1f, 0f, 1f).m_5752_();
        consumer.m_252986_(matrix, context.right(), context.bottom(), context.z())
                .m_85950_(1f, 1f, 0f, 1f).m_5752_();
        consumer.m_252986_(matrix, context.right(), context.top(), context.z())
                .m_85950_(1f, 0f, 0f, 1f).m_5752_();
        graphics.m_280262_();
    }

    private static float gameTime() {
        Minecraft minecraft = Minecraft.m_91087_();
        // When the client's level field is set, time is its game tick count plus the partial tick.
        // Without a level, the milliseconds into the current UTC day are divided by 50, which
        // gives the matching tick count at 20 ticks per second.
        float ticks = minecraft.f_91073_ != null
                ? minecraft.f_91073_.m_46467_() + minecraft.m_91296_()
                : (System.currentTimeMillis() % 86_400_000L) / 50f;
        // Dividing by 1200 turns ticks into minutes: 24000 ticks become 20, and the wall-clock
        // fallback runs from 0 up to 1440.
        return ticks / 1_200f;
    }

    private static void set(ShaderInstance shader, String name, float value) {
        // A uniform the shader does not declare is skipped without error, so shared calls can push
        // the full set to shaders that use only part of it.
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) {
            uniform.m_5985_(value);
        }
    }

    /**
     * Two-component uniforms follow the same rule: look up by name and skip if absent.
     */
    private static void set(ShaderInstance shader, String name, float x, float y) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) {
            uniform.m_7971_(x, y);
        }
    }

    private static void set(
            ShaderInstance shader,
            String name,
            float x,
            float y,
            float z
    ) {
        // Three-component uniforms follow the same rule: look up by name and skip if absent.
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) {
            uniform.m_5889_(x, y, z);
        }
    }
}
