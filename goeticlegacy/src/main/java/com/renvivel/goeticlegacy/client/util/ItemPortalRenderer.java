package com.renvivel.goeticlegacy.client.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Draws animated effects (portal textures, sparkles, particles and crystal
 * shards) behind item slots.
 */
public class ItemPortalRenderer {

    /**
     * A portal effect: the texture to draw plus the geometry, breathing,
     * and rotation parameters that drive the per-frame animation. Each
     * value is chosen per-effect so each effect feels alive in its own
     * way (e.g. night_cube breathes and rotates, unholy_scroll rotates
     * slowly).
     */
    public enum PortalEffect {
        NIGHT_CUBE("textures/render/blackhole.png",
                20.0f,      // base size in pixels
                0.12f,      // breath amplitude (fraction of size)
                2.0f,       // breath speed (multiplier on time)
                0.8f        // rotation speed (radians/sec)
        ),
        UNHOLY_SCROLL("textures/render/unholy_hat_halo.png",
                14.0f,      // base size
                0.0f,       // no breathing
                0.0f,
                0.5f        // slow gentle rotation
        );

        final ResourceLocation texture;
        final float size;
        final float breathAmp;
        final float breathSpeed;
        final float rotSpeed;

        PortalEffect(String texPath, float size, float breathAmp, float breathSpeed, float rotSpeed) {
            this.texture = ResourceLocation.fromNamespaceAndPath("goeticlegacy", texPath);
            this.size = size;
            this.breathAmp = breathAmp;
            this.breathSpeed = breathSpeed;
            this.rotSpeed = rotSpeed;
        }
    }

    /** Wall-clock origin for all animated shader timing, so effects stay
     *  in phase across frames. */
    private static final long START_TIME = System.currentTimeMillis();

    /** Z offset at which slot effects are drawn. */
    private static final float Z_DEPTH = -50f;
    /** Half the edge length of the armor particle quad. */
    private static final float PARTICLE_QUAD_HALF = 11f;

    private ItemPortalRenderer() {}

    /**
     * Returns null for any item that is neither effect's item, so callers must check before
     * render.
     */
    public static PortalEffect resolvePortalEffect(ItemStack stack) {
        if (stack.m_41720_() instanceof NightCubeItem)
            return PortalEffect.NIGHT_CUBE;
        if (stack.m_41720_() instanceof UnholyScrollItem)
            return PortalEffect.UNHOLY_SCROLL;
        return null;
    }

    /** RGB color for each prefab rarity. */
    public static int getRarityColor(PrefabRarity rarity) {
        // This switch expression must cover every PrefabRarity constant; adding a constant without
        // a case fails to compile.
        return switch (rarity) {
            case COMMON -> 0xAAAAAA;
            case UNCOMMON -> 0x55FF55;
            case RARE -> 0x5555FF;
            case EPIC -> 0xFFAA00;
            case TRANSCENDENT -> 0xFF55FF;
            case INITIATE -> 0xFFF8E0;
        };
    }

    /** Single sparkle layer tinted with the given color. */
    public static void renderEchoSparkle(PoseStack poseStack, int slotX, int slotY, int color) {
        renderEchoSparkleLayer(poseStack, slotX, slotY, color, 1.0f, 1.0f);
    }

    /** Two counter-rotating sparkle layers in blue and cyan. */
    public static void renderTracedEchoSparkle(PoseStack poseStack, int slotX, int slotY) {
        renderEchoSparkleLayer(poseStack, slotX, slotY, 0x1257C9, 1.0f, 0.85f);
        renderEchoSparkleLayer(poseStack, slotX, slotY, 0x42DDE5, -1.0f, 0.55f);
    }

    /** Two counter-rotating sparkle layers: purple plus a fainter orange. */
    public static void renderTranscendentSparkle(PoseStack poseStack, int slotX, int slotY) {
        renderEchoSparkleLayer(poseStack, slotX, slotY, 0xAA44FF, 1.0f, 1.0f);
        renderEchoSparkleLayer(poseStack, slotX, slotY, 0xFFAA00, -1.0f, 0.7f);
    }

    private static void renderEchoSparkleLayer(PoseStack poseStack, int slotX, int slotY,
                                              int color, float rotationSign, float alpha) {
        ShaderInstance shader = ModShaders.getEchoSparkleShader();
        if (shader == null) return;

        float centerX = slotX + 8f;
        float centerY = slotY + 8f;
        // A 24-pixel quad centered on the 16-pixel slot overhangs it by 4 pixels on each side.
        float halfSize = 12f;
        float time = (System.currentTimeMillis() - START_TIME) / 1000.0f;
        // Unpacks 0xRRGGBB and ignores any higher byte. For example, 0x1257C9 gives r ≈ 0.071, g ≈
        // 0.341 and b ≈ 0.788.
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(() -> shader);
        shader.m_173356_("Alpha").m_5985_(alpha);
        shader.m_173356_("ColorTint").m_5889_(r, g, b);

        // Every push here is paired with the pop below, so the caller's pose is unchanged
        // afterwards.
        poseStack.m_85836_();
        poseStack.m_252880_(centerX, centerY, Z_DEPTH);
        poseStack.m_252880_(-halfSize, -halfSize, 0);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The vertex Z carries the signed time that drives the shader animation.
        float t = time * rotationSign;
        // With rotationSign -1 the vertex Z is negative time, which is how the second layer runs
        // in the opposite direction.
        buffer.m_252986_(matrix, 0, 0, t).m_7421_(0, 0).m_5752_();
        buffer.m_252986_(matrix, 0, 2 * halfSize, t).m_7421_(0, 1).m_5752_();
        buffer.m_252986_(matrix, 2 * halfSize, 2 * halfSize, t).m_7421_(1, 1).m_5752_();
        buffer.m_252986_(matrix, 2 * halfSize, 0, t).m_7421_(1, 0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());

        poseStack.m_85849_();
        // Restoring leaves depth test and blend enabled regardless of their state before the call.
        restoreGuiRenderState();
    }

    /**
     * Draws the given animated portal effect centered on the slot at
     * (slotX, slotY).
     *
     * Rendering pipeline:
     * - Center on the slot so breathing scales outward symmetrically
     *   and rotation pivots correctly.
     * - Apply a sinusoidal scale for breathing (effects with
     *   breathAmp = 0 stay static).
     * - Rotate about Z at the effect's rotSpeed.
     * - Translate by -size/2 so the quad is centered on the origin.
     * - Draw a size x size textured quad with alpha blending.
     */
    public static void render(PoseStack poseStack, int slotX, int slotY, PortalEffect effect) {
        float centerX = slotX + 8f;
        float centerY = slotY + 8f;
        float halfSize = effect.size / 2f;

        float time = (System.currentTimeMillis() - START_TIME) / 1000.0f;

        // Breathing: sin wave scales the effect in/out. Effects with
        // breathAmp = 0 keep a scale of 1.
        float scale = (effect.breathAmp > 0.001f)
                ? 1.0f + (float) Math.sin(time * effect.breathSpeed) * effect.breathAmp
                : 1.0f;

        // Rotation is in radians and keeps growing with time. For example, UNHOLY_SCROLL completes
        // a turn about every 12.6 seconds.
        float rotation = time * effect.rotSpeed;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // The texture goes to sampler 0 before the shader is selected for this quad.
        RenderSystem.setShaderTexture(0, effect.texture);
        RenderSystem.setShader(GameRenderer::m_172817_);

        poseStack.m_85836_();
        poseStack.m_252880_(centerX, centerY, Z_DEPTH);
        // Scale and rotation come after the move to the slot center so both pivot there. The
        // -halfSize move comes last so the quad sits centered on that pivot.
        poseStack.m_85841_(scale, scale, 1.0f);
        poseStack.m_252781_(Axis.f_252403_.m_252961_(rotation));
        poseStack.m_252880_(-halfSize, -halfSize, 0);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();

        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_252986_(matrix, 0, 0, 0).m_7421_(0, 0).m_5752_();
        buffer.m_252986_(matrix, 0, effect.size, 0).m_7421_(0, 1).m_5752_();
        buffer.m_252986_(matrix, effect.size, effect.size, 0).m_7421_(1, 1).m_5752_();
        buffer.m_252986_(matrix, effect.size, 0, 0).m_7421_(1, 0).m_5752_();

        BufferUploader.m_231202_(buffer.m_231175_());

        poseStack.m_85849_();
        restoreGuiRenderState();
    }

    /**
     * Renders the armor particle shader on a 22x22 quad centered on the
     * 16x16 content slot.
     */
    public static void renderArmorParticles(PoseStack poseStack, int slotX, int slotY) {
        ShaderInstance shader = ModShaders.getArmorParticlesShader();
        if (shader == null) return;

        // PARTICLE_QUAD_HALF 11 gives a 22-pixel quad, which overhangs the 16-pixel slot by 3
        // pixels on each side.
        float centerX = slotX + 8f;
        float centerY = slotY + 8f;
        float time = (System.currentTimeMillis() - START_TIME) / 1000.0f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(() -> shader);

        poseStack.m_85836_();
        poseStack.m_252880_(centerX, centerY, Z_DEPTH);
        poseStack.m_252880_(-PARTICLE_QUAD_HALF, -PARTICLE_QUAD_HALF, 0);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        float size = 2 * PARTICLE_QUAD_HALF;
        // As with the sparkle, the vertex Z carries time for the shader rather than depth.
        buffer.m_252986_(matrix, 0, 0, time).m_7421_(0, 0).m_5752_();
        buffer.m_252986_(matrix, 0, size, time).m_7421_(0, 1).m_5752_();
        buffer.m_252986_(matrix, size, size, time).m_7421_(1, 1).m_5752_();
        buffer.m_252986_(matrix, size, 0, time).m_7421_(1, 0).m_5752_();

        BufferUploader.m_231202_(buffer.m_231175_());
        poseStack.m_85849_();
        restoreGuiRenderState();
    }

    /**
     * Draws procedural radial crystal shards centered at the current origin;
     * the caller must translate to the desired screen position first.
     */
    public static void renderCrystalRadial(PoseStack poseStack, CompoundTag config) {
        // A half size of 14 gives a 28-pixel quad around the current origin.
        float halfSize = 14f;
        renderCrystalRadialRaw(poseStack, config, halfSize);
    }

    /** Renders crystal radial shards centered on the slot at (slotX, slotY). */
    public static void renderCrystalRadial(PoseStack poseStack, int slotX, int slotY, CompoundTag config) {
        float halfSize = 14f;
        float centerX = slotX + 8f;
        float centerY = slotY + 8f;
        poseStack.m_85836_();
        // Z stays 0 here because renderCrystalRadialRaw applies Z_DEPTH itself, so both overloads
        // draw at the same depth.
        poseStack.m_252880_(centerX, centerY, 0);
        renderCrystalRadialRaw(poseStack, config, halfSize);
        poseStack.m_85849_();
    }

    /** Renders the crystal radial with every default, for a crystal that carries no config. */
    public static void renderDefaultCrystalRadial(PoseStack poseStack, int slotX, int slotY) {
        renderCrystalRadial(poseStack, slotX, slotY, null);
    }

    private static void renderCrystalRadialRaw(PoseStack poseStack, CompoundTag config, float halfSize) {
        ShaderInstance shader = ModShaders.getCrystalRadialShader();
        if (shader == null) return;

        // Defaults, overridden by matching config entries when present.
        float alpha = 0.6f;
        int rayCount = 8;
        float rotSpeed = 0.5f;
        float pulseAmp = 0.15f;
        int gradientType = 0;
        int colorCount = 1;
        int color1 = 0xCCCCCC, color2 = 0x888888, color3 = 0x444444;

        if (config != null) {
            // Each key replaces its default only when the check passes; a null config keeps every
            // default.
            alpha = config.m_128425_("alpha", 5) ? config.m_128457_("alpha") : alpha;
            rayCount = config.m_128425_("rayCount", 3) ? config.m_128451_("rayCount") : rayCount;
            rotSpeed = config.m_128425_("rotationSpeed", 5) ? config.m_128457_("rotationSpeed") : rotSpeed;
            // rotationDirection multiplies rotSpeed and defaults to 1. For example, -1 reverses
            // the rotation and 0 stops it.
            float rotDir = config.m_128425_("rotationDirection", 3) ? config.m_128451_("rotationDirection") : 1.0f;
            rotSpeed *= rotDir;
            pulseAmp = config.m_128425_("pulseAmplitude", 5) ? config.m_128457_("pulseAmplitude") : pulseAmp;
            gradientType = config.m_128425_("gradientType", 3) ? config.m_128451_("gradientType") : gradientType;
            // colorCount records how many colors were supplied. An empty array keeps color1's
            // default with count 1, and entries beyond the third are ignored.
            if (config.m_128425_("colors", 11)) {
                int[] colors = config.m_128465_("colors");
                if (colors.length > 0) color1 = colors[0];
                if (colors.length > 1) { color2 = colors[1]; colorCount = 2; }
                if (colors.length > 2) { color3 = colors[2]; colorCount = 3; }
            }
        }

        float time = (System.currentTimeMillis() - START_TIME) / 1000.0f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(() -> shader);

        shader.m_173356_("Alpha").m_5985_(alpha);
        shader.m_173356_("ColorCount").m_142617_(colorCount);
        shader.m_173356_("Color1").m_5889_(
                ((color1 >> 16) & 0xFF) / 255.0f,
                ((color1 >> 8) & 0xFF) / 255.0f,
                (color1 & 0xFF) / 255.0f);
        shader.m_173356_("Color2").m_5889_(
                ((color2 >> 16) & 0xFF) / 255.0f,
                ((color2 >> 8) & 0xFF) / 255.0f,
                (color2 & 0xFF) / 255.0f);
        shader.m_173356_("Color3").m_5889_(
                ((color3 >> 16) & 0xFF) / 255.0f,
                ((color3 >> 8) & 0xFF) / 255.0f,
                (color3 & 0xFF) / 255.0f);
        shader.m_173356_("RayCount").m_142617_(rayCount);
        shader.m_173356_("RotSpeed").m_5985_(rotSpeed);
        shader.m_173356_("PulseAmp").m_5985_(pulseAmp);
        shader.m_173356_("GradientType").m_142617_(gradientType);

        poseStack.m_85836_();
        // Z_DEPTH is applied here so a caller who translated only in X and Y still gets the slot
        // effect depth.
        poseStack.m_252880_(0, 0, Z_DEPTH);
        poseStack.m_252880_(-halfSize, -halfSize, 0);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();

        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        float size = 2 * halfSize;
        buffer.m_252986_(matrix, 0, 0, time).m_7421_(0, 0).m_5752_();
        buffer.m_252986_(matrix, 0, size, time).m_7421_(0, 1).m_5752_();
        buffer.m_252986_(matrix, size, size, time).m_7421_(1, 1).m_5752_();
        buffer.m_252986_(matrix, size, 0, time).m_7421_(1, 0).m_5752_();

        BufferUploader.m_231202_(buffer.m_231175_());
        poseStack.m_85849_();
        restoreGuiRenderState();
    }

    private static void restoreGuiRenderState() {
        // Restore the depth, blend and color state the GUI expects.
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }
}
