/*
 * Draws animated overlays centered on GUI item slots, each as one textured quad. Every public
 * render method finds the slot center by adding 8 to each slot coordinate and turns the time since
 * START_TIME (set when the class loads) into seconds. It then enables blending, disables depth
 * testing, draws the quad offset by Z_DEPTH and calls restoreGuiRenderState. The portal effect
 * spins and scales a texture on the CPU, while the echo sparkle, armor particle and crystal radial
 * effects hand a ModShaders shader the elapsed time through each vertex's z coordinate and return
 * early if that shader is null. resolvePortalEffect and getRarityColor pick what to pass into
 * render and renderEchoSparkle.
 */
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
 * Renderer for shader-based overlays drawn over item slots.
 */
public class ItemPortalRenderer {

    // ======================== Portal Effect Types ========================

    public enum PortalEffect {
        /**
         * Edge length 20, scale swinging by ±12% with sin(time * 2), so one pulse takes about 3.14
         * seconds, and angle growing by 0.8 per second.
         */
        NIGHT_CUBE("textures/render/blackhole.png", 20f, 0.12f, 2.0f, 0.8f),
        /**
         * Zero breath amplitude makes render skip the pulse, so the 2.0 breath speed of NIGHT_CUBE
         * has no counterpart here and this 0 is never read.
         */
        UNHOLY_SCROLL("textures/render/unholy_hat_halo.png", 14f, 0.0f, 0.0f, 0.5f);

        /**
         * Looked up in the goeticlegacy namespace and bound to texture unit 0 by render.
         */
        final ResourceLocation texture;
        /**
         * Full edge length of the drawn quad; render halves it to center the quad on the slot.
         */
        final float size;
        /**
         * Fraction added to or removed from the scale at the peak of the pulse; values at or below
         * 0.001 disable pulsing.
         */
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

    // ======================== Shared Constants ========================

    private static final long START_TIME = System.currentTimeMillis();
    /**
     * Translation along z applied to the origin of every overlay quad before its vertices are
     * emitted.
     */
    private static final float Z_DEPTH = -50f;
    /**
     * Half the particle quad's edge, so the quad spans 22 units centered on the slot.
     */
    private static final float PARTICLE_QUAD_HALF = 11f;

    private ItemPortalRenderer() {
        // Utility class
    }

    // ======================== Portal Overlay (Night Cube / Unholy Scroll) ========================

    public static PortalEffect resolvePortalEffect(ItemStack stack) {
        if (stack.m_41720_() instanceof NightCubeItem) return PortalEffect.NIGHT_CUBE;
        if (stack.m_41720_() instanceof UnholyScrollItem) return PortalEffect.UNHOLY_SCROLL;
        // Any other item yields null, and render dereferences its effect argument, so callers must
        // check the result before drawing.
        return null;
    }

    /**
     * Renders the rotating (and optionally pulsing) portal texture of {@code effect} centered on a slot.
     */
    public static void render(PoseStack poseStack, int slotX, int slotY, PortalEffect effect) {
        // With slotX 40 the quad is centered at x 48.
        float centerX = slotX + 8f;
        float centerY = slotY + 8f;
        float halfSize = effect.size / 2f;
        // Milliseconds since class load divided by 1000, so 2500 ms gives 2.5 seconds.
        float time = (System.currentTimeMillis() - START_TIME) / 1000f;

        // Pulsing scale, only for effects with a noticeable amplitude
        float breath = 1f;
        if (effect.breathAmp > 0.001f) {
            // For NIGHT_CUBE at about 0.785 s, sin(1.57) is 1, so breath is 1.12 and the 20-unit
            // quad shows at 22.4 units.
            breath = 1f + (float) Math.sin(time * effect.breathSpeed) * effect.breathAmp;
        }
        float angle = time * effect.rotSpeed;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // The texture is bound before the position-and-texture shader is selected so both are in
        // place when the buffer is drawn.
        RenderSystem.setShaderTexture(0, effect.texture);
        RenderSystem.setShader(GameRenderer::m_172817_);

        // Translating to the center, then scaling and rotating, then shifting back by half the
        // size makes the quad pulse and spin about the slot center; shifting first would swing it
        // around its own corner.
        poseStack.m_85836_();
        poseStack.m_252880_(centerX, centerY, Z_DEPTH);
        poseStack.m_85841_(breath, breath, 1f);
        poseStack.m_252781_(Axis.f_252403_.m_252961_(angle));
        poseStack.m_252880_(-halfSize, -halfSize, 0f);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();

        // Four corners with UVs from 0 to 1, so the full texture maps once onto the size-by-size
        // square.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_252986_(matrix, 0f, 0f, 0f).m_7421_(0f, 0f).m_5752_();
        buffer.m_252986_(matrix, 0f, effect.size, 0f).m_7421_(0f, 1f).m_5752_();
        buffer.m_252986_(matrix, effect.size, effect.size, 0f).m_7421_(1f, 1f).m_5752_();
        buffer.m_252986_(matrix, effect.size, 0f, 0f).m_7421_(1f, 0f).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());

        poseStack.m_85849_();
        restoreGuiRenderState();
    }

    // ======================== Echo Sparkle / Transcendent Sparkle ========================

    /**
     * Returns the packed RGB color for a given rarity.
     */
    public static int getRarityColor(PrefabRarity rarity) {
        // Covers every rarity constant; a null rarity throws NullPointerException from the switch.
        return switch (rarity) {
            case INITIATE -> 0xFFF8E0;
            case COMMON   -> 0xAAAAAA; // Smoky Gray
            case UNCOMMON -> 0x55FF55; // Ethereal Green
            case RARE     -> 0x5555FF; // Sapphire Blue
            case EPIC     -> 0xFFAA00; // Infernal Orange
            case TRANSCENDENT -> 0xFF55FF;
        };
    }

    /**
     * Renders a looping echo-ring sparkle effect tinted by {@code color}.
     */
    public static void renderEchoSparkle(PoseStack poseStack, int slotX, int slotY, int color) {
        // Full opacity and forward rotation, the same values the violet transcendent layer uses.
        renderEchoSparkleLayer(poseStack, slotX, slotY, color, 1.0f, 1.0f);
    }

    /**
     * Renders two echo-ring layers: violet spinning forward, orange spinning in reverse.
     * The orange layer is drawn at 70% alpha.
     */
    public static void renderTranscendentSparkle(PoseStack poseStack, int slotX, int slotY) {
        // Layer 1: Violet, forward rotation
        renderEchoSparkleLayer(poseStack, slotX, slotY, 0xAA44FF, 1.0f, 1.0f);
        // Layer 2: Orange, reversed rotation, 70% opacity
        renderEchoSparkleLayer(poseStack, slotX, slotY, 0xFFAA00, -1.0f, 0.7f);
    }

    /**
     * rotationSign multiplies the time written into the vertices, so -1 hands the shader negative
     * time; alpha goes to the shader's Alpha uniform.
     */
    private static void renderEchoSparkleLayer(PoseStack poseStack, int slotX, int slotY,
                                               int color, float rotationSign, float alpha) {
        ShaderInstance shader = ModShaders.getEchoSparkleShader();
        // Returning before any render state change means nothing needs restoring when the shader
        // is unavailable.
        if (shader == null) return;

        float centerX = slotX + 8f;
        float centerY = slotY + 8f;
        // Quad is 24x24
        float halfSize = 12f;
        float time = (System.currentTimeMillis() - START_TIME) / 1000f;

        // Extract RGB from packed int
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // The lambda captures the local shader, already checked against null above.
        RenderSystem.setShader(() -> shader);

        // Apply Alpha and ColorTint uniforms
        shader.m_173356_("Alpha").m_5985_(alpha);
        shader.m_173356_("ColorTint").m_5889_(r, g, b);

        poseStack.m_85836_();
        poseStack.m_252880_(centerX, centerY, Z_DEPTH);
        poseStack.m_252880_(-halfSize, -halfSize, 0f);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();

        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Time is passed through the z coordinate; rotationSign flips the rotation direction
        float t = time * rotationSign;

        // All four vertices carry the same t, so the quad stays flat while still passing time on
        // to the shader.
        buffer.m_252986_(matrix, 0f, 0f, t).m_7421_(0f, 0f).m_5752_();
        buffer.m_252986_(matrix, 0f, halfSize * 2f, t).m_7421_(0f, 1f).m_5752_();
        buffer.m_252986_(matrix, halfSize * 2f, halfSize * 2f, t).m_7421_(1f, 1f).m_5752_();
        buffer.m_252986_(matrix, halfSize * 2f, 0f, t).m_7421_(1f, 0f).m_5752_();

        BufferUploader.m_231202_(buffer.m_231175_());

        poseStack.m_85849_();

        // Restore GUI render state
        restoreGuiRenderState();
    }

    // ======================== Armor Particles ========================

    /**
     * Renders a drifting particles layer over a slot.
     */
    public static void renderArmorParticles(PoseStack poseStack, int slotX, int slotY) {
        // Same layout as the sparkle layer but with no tint or alpha uniforms and a 22-unit quad.
        ShaderInstance shader = ModShaders.getArmorParticlesShader();
        if (shader == null) return;

        float centerX = slotX + 8f;
        float centerY = slotY + 8f;
        float time = (System.currentTimeMillis() - START_TIME) / 1000f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(() -> shader);

        poseStack.m_85836_();
        poseStack.m_252880_(centerX, centerY, Z_DEPTH);
        poseStack.m_252880_(-PARTICLE_QUAD_HALF, -PARTICLE_QUAD_HALF, 0f);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();

        // s is 22, the full edge of the particle quad.
        float s = PARTICLE_QUAD_HALF * 2f;
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_252986_(matrix, 0f, 0f, time).m_7421_(0f, 0f).m_5752_();
        buffer.m_252986_(matrix, 0f, s, time).m_7421_(0f, 1f).m_5752_();
        buffer.m_252986_(matrix, s, s, time).m_7421_(1f, 1f).m_5752_();
        buffer.m_252986_(matrix, s, 0f, time).m_7421_(1f, 0f).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());

        poseStack.m_85849_();
        restoreGuiRenderState();
    }

    // ======================== Crystalline Radial (data-driven) ========================

    /**
     * Renders a crystalline rotating rays effect centered on the current pose origin.
     * Visual parameters are read from the provided NBT config.
     */
    public static void renderCrystalRadial(PoseStack poseStack, CompoundTag config) {
        // halfSize 14 gives a 28-unit quad centered on wherever the caller has already moved the
        // pose.
        renderCrystalRadialRaw(poseStack, config, 14f);
    }

    /** Overload that centers the effect on the given slot. */
    public static void renderCrystalRadial(PoseStack poseStack, int slotX, int slotY, CompoundTag config) {
        // The slot center is added here with z 0 because renderCrystalRadialRaw applies Z_DEPTH
        // itself.
        float halfSize = 14f;
        float centerX = slotX + 8f;
        float centerY = slotY + 8f;

        poseStack.m_85836_();
        poseStack.m_252880_(centerX, centerY, 0f);
        renderCrystalRadialRaw(poseStack, config, halfSize);
        poseStack.m_85849_();
    }

    private static void renderCrystalRadialRaw(PoseStack poseStack, CompoundTag config, float halfSize) {
        ShaderInstance shader = ModShaders.getCrystalRadialShader();
        if (shader == null) return;

        // Defaults used when the config omits a value.
        float alpha = 0.6f;
        // These defaults hold when config is null or a key is absent.
        int rayCount = 8;
        float rotSpeed = 0.5f;
        float pulseAmp = 0.15f;
        int gradientType = 0;

        int colorCount = 1;
        int color1 = 0xCCCCCC;
        int color2 = 0x888888;
        int color3 = 0x444444;

        // NBT type ids: 5 = float, 3 = int, 11 = int array
        if (config != null) {
            // A key stored with a different tag type than the one asked for also falls back to the
            // default.
            alpha = config.m_128425_("alpha", 5) ? config.m_128457_("alpha") : alpha;
            rayCount = config.m_128425_("rayCount", 3) ? config.m_128451_("rayCount") : rayCount;
            rotSpeed = config.m_128425_("rotationSpeed", 5) ? config.m_128457_("rotationSpeed") : rotSpeed;
            // The direction multiplies the speed: rotationSpeed 0.5 with rotationDirection -1
            // gives -0.5, and a missing direction multiplies by 1.
            rotSpeed *= config.m_128425_("rotationDirection", 3) ? config.m_128451_("rotationDirection") : 1f;
            pulseAmp = config.m_128425_("pulseAmplitude", 5) ? config.m_128457_("pulseAmplitude") : pulseAmp;
            gradientType = config.m_128425_("gradientType", 3) ? config.m_128451_("gradientType") : gradientType;

            // An empty array keeps all defaults and colorCount 1; two entries set color1 and
            // color2 with count 2; entries past the third are ignored.
            if (config.m_128425_("colors", 11)) {
                int[] colors = config.m_128465_("colors");
                if (colors.length > 0) color1 = colors[0];
                if (colors.length > 1) { color2 = colors[1]; colorCount = 2; }
                if (colors.length > 2) { color3 = colors[2]; colorCount = 3; }
            }
        }

        float time = (System.currentTimeMillis() - START_TIME) / 1000f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(() -> shader);

        shader.m_173356_("Alpha").m_5985_(alpha);
        // ColorCount is 1, 2 or 3 from the rule above, while all three color uniforms are always
        // uploaded, defaults included.
        shader.m_173356_("ColorCount").m_142617_(colorCount);
        // Each packed color is split into red, green and blue bytes scaled to 0..1, as in the
        // sparkle layer.
        shader.m_173356_("Color1").m_5889_(
                ((color1 >> 16) & 0xFF) / 255f,
                ((color1 >> 8) & 0xFF) / 255f,
                (color1 & 0xFF) / 255f);
        shader.m_173356_("Color2").m_5889_(
                ((color2 >> 16) & 0xFF) / 255f,
                ((color2 >> 8) & 0xFF) / 255f,
                (color2 & 0xFF) / 255f);
        shader.m_173356_("Color3").m_5889_(
                ((color3 >> 16) & 0xFF) / 255f,
                ((color3 >> 8) & 0xFF) / 255f,
                (color3 & 0xFF) / 255f);
        shader.m_173356_("RayCount").m_142617_(rayCount);
        shader.m_173356_("RotSpeed").m_5985_(rotSpeed);
        shader.m_173356_("PulseAmp").m_5985_(pulseAmp);
        shader.m_173356_("GradientType").m_142617_(gradientType);

        poseStack.m_85836_();
        // Z_DEPTH is applied only here, so both public overloads end up at the same depth.
        poseStack.m_252880_(0f, 0f, Z_DEPTH);
        poseStack.m_252880_(-halfSize, -halfSize, 0f);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();

        float s = halfSize * 2f;
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_252986_(matrix, 0f, 0f, time).m_7421_(0f, 0f).m_5752_();
        buffer.m_252986_(matrix, 0f, s, time).m_7421_(0f, 1f).m_5752_();
        buffer.m_252986_(matrix, s, s, time).m_7421_(1f, 1f).m_5752_();
        buffer.m_252986_(matrix, s, 0f, time).m_7421_(1f, 0f).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());

        poseStack.m_85849_();
        restoreGuiRenderState();
    }

    /**
     * Re-enables the depth test every overlay disabled and resets the shader color to opaque
     * white; blending stays on with the default blend function.
     */
    private static void restoreGuiRenderState() {
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
