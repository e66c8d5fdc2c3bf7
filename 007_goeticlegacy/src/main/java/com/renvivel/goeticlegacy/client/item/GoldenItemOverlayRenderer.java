/*
 * Draws some GUI items through offscreen shader passes. A star field, a doom smoke field, or both
 * are generated into 128 by 128 textures, and the item body may be rendered into a private target
 * that has depth. A composite shader then draws the smoke rectangle, followed by the body
 * rectangle, back into the current target. All state is static and shared: the drawing flag blocks
 * reentry, the frame counter lets each field texture regenerate at most once per render tick, and
 * a clock advanced on render ticks drives the animation. Any runtime failure falls back to the
 * plain body draw, and GPU resources are freed on logout and before shaders are reloaded.
 */
package com.renvivel.goeticlegacy.client.item;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.render.buffer.GuiItemDrawBoundary;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceItem;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenItemOverlayRenderer {
    // Side length in pixels of every offscreen target.
    private static final int SIZE = 128;

    /**
     * Values sent to the composite shader as uMode; the three body modes write depth and
     * DOOM_SMOKE does not.
     */
    private static final int ITEM_BODY = 1;
    private static final int DOOM_SMOKE = 2;
	private static final int CUBE_BODY = 3;
	private static final int BOTTLE_BODY = 4;
	/**
	 * Indexed by smoke band; it sets how far the bottle smoke rectangle grows around the shifted
	 * item bounds.
	 */
	private static final float[] BOTTLE_SMOKE_SCALE = {1.0F, 1.12F, 1.26F};

    // The full-screen quad is already in NDC, so it is drawn without any transform.
    private static final Matrix4f IDENTITY = new Matrix4f();
    /**
     * The star field is shared by all items, while each smoke band keeps its own cached texture.
     * BAND_LAYERS gives each band's layer count, which is sent as uStacks and uDoomLevel.
     */
    private static final Field STARS = new Field();
    private static final Field[] SMOKE = {new Field(), new Field(), new Field()};
    private static final int[] BAND_LAYERS = {1, 4, 8};
    /**
     * Records every builder handed to owned, so that resetBuffers can reset all of them before
     * owned is rebuilt.
     */
    private static final List<BufferBuilder> BUILDERS = new ArrayList<>();

    /**
     * These are null until shader registration completes; while composite is null, every render
     * call takes the plain path.
     */
    private static ShaderInstance starShader;
    private static ShaderInstance smokeShader;
    private static ShaderInstance composite;
    /**
     * source is the private capture target with depth, and owned is the buffer source the body
     * draws into; both are created lazily.
     */
    private static TextureTarget source;
    private static MultiBufferSource.BufferSource owned;
    private static VertexBuffer quad;
    private static ByteBuffer alphaProbe;
    /**
     * Set while an effect is in progress, so that nested render calls made from the body callback
     * draw plainly instead of recursing.
     */
    private static boolean drawing;
    private static long frame;
    /**
     * Zero means there is no previous sample yet, and -1 means no warning has been logged yet.
     */
    private static long lastNanos;
    private static long lastWarning = -1L;
    /**
     * Animation time in seconds; it only grows, until logout resets it.
     */
    private static double time;

    // Preview clock override; NaN means the running clock is used.
    static double previewTime = Double.NaN;

    // Per-frame counters, reset at the start of every render tick.
    static final int[] frameGenerations = new int[4];
    /**
     * frameGenerations slot 0 counts star generations and slots 1 to 3 count smoke bands;
     * frameComposites counts pass calls and frameFallbacks counts caught failures.
     */
    static int frameComposites;
    static int frameFallbacks;

    private GoldenItemOverlayRenderer() {}

	/**
	 * The cube check takes precedence over the bottle check, which takes precedence over night
	 * correction, and all three are false while drawing. Items that capture draw their body
	 * through the composite, while smoke-only items get the smoke composited and then the ordinary
	 * body drawn on top.
	 */
	public static void render(GuiGraphics gui, ItemStack stack, PoseStack pose, boolean custom,
            BiConsumer<PoseStack, MultiBufferSource> body, MultiBufferSource caller) {
        boolean cube = !drawing && stack.m_150930_(ModItems.NIGHT_CUBE.get());
        boolean bottle = !drawing && !cube && stack.m_150930_(ModItems.DOOM_BOTTLE.get());
        boolean night = !drawing && !cube && !bottle && GoldenItemOverlayState.hasNightCorrection(stack);
		boolean starCapture = night || cube;
		boolean capture = starCapture || bottle;
        int doom = 0;
        if (!drawing) {
            if (bottle) {
                int count = stack.m_41613_();
                // For example, a count of 10 gives doom 4, which maps to band 1 with 4 layers.
                doom = count <= 3 ? 1 : count <= 15 ? 4 : 8;
            } else if (stack.m_41720_() instanceof GoldenDiceItem && GoldenDiceStacks.kind(stack) != null) {
                doom = GoldenDiceStacks.doom(stack);
            }
        }
		// The plain draw is used when there is no effect, no composite shader, or when the
		// boundary check declines the offscreen work.
		if ((!capture && doom == 0)
                || composite == null || !GuiItemDrawBoundary.beforeOffscreen(gui)) {
            body.accept(pose, caller);
            return;
        }

        // Bounds are null when the projected slot is behind the camera, not finite, or has no
        // area.
        Bounds bounds = Bounds.from(pose);
        if (bounds == null) {
            body.accept(pose, caller);
            return;
        }

        // Map the doom level to one of three smoke bands.
        int band = doom <= 2 ? 0 : doom <= 5 ? 1 : 2;
        // The capture crops to this 1.5x rectangle, so body geometry that extends a little past
        // the slot quad is still captured.
        Bounds padded = bounds.expand(1.5F);
        float clock = (float) (Double.isNaN(previewTime) ? time : previewTime);
        // The flag is raised before any callback runs and is always cleared in the finally block.
        drawing = true;

        boolean drawn = false;

        try {
            int stars = 0, smoke = 0;
			// Generation and compositing use separate scopes, so the saved bindings are put back
			// before the composite draws into the caller's target.
			try (EffectRenderState state = new EffectRenderState();
					ExtraBindings raster = new ExtraBindings()) {
				ensureQuad();
				// Generate the star and smoke fields into their offscreen targets.
				if (starCapture) stars = field(STARS, starShader, clock, 0, 0);
				if (doom > 0) smoke = field(SMOKE[band], smokeShader, clock, BAND_LAYERS[band], band + 1);
				// Render the item body into the offscreen source.
				if (capture && !capture(pose, padded, custom, body))
					throw new IllegalStateException("Custom GUI item capture wrote no alpha");
			}
            try (EffectRenderState state = new EffectRenderState();
                    ExtraBindings raster = new ExtraBindings()) {
                // Smoke is composited first so the body lands on top of it.
                if (doom > 0) {
                    // Bottle smoke moves down by 1/32 of the slot height before band scaling; for
                    // a height of 0.1 the shift is 0.003125. Other items use a fixed 1.75x.
                    Bounds smokeBounds = bottle ? bounds.shiftY(-0.03125F).expand(BOTTLE_SMOKE_SCALE[band])
                            : bounds.expand(1.75F);
                    pass(smokeBounds, DOOM_SMOKE, smoke, clock, BAND_LAYERS[band]);
                }
                if (capture) {
					// The bottle body is filled with smoke; night items and the cube with stars.
					int mode = bottle ? BOTTLE_BODY : cube ? CUBE_BODY : ITEM_BODY;
					// The bottle is filled with its smoke field and band layer count; stars use
					// zero.
					pass(padded, mode, bottle ? smoke : stars, clock, bottle ? BAND_LAYERS[band] : 0.0F);
                    // This is set only after the body pass, so a failure anywhere earlier leads to
                    // the plain body draw below.
                    drawn = true;
                }
            }
        } catch (RuntimeException error) {
            // Failures are counted every time, but the log warning is throttled by the 10_000
            // interval on Util's clock.
            frameFallbacks++;
            long now = Util.m_137550_();
            if (lastWarning < 0L || now - lastWarning >= 10_000L) {
                lastWarning = now;
                LogUtils.getLogger().warn(
                        "[GoldenItemOverlay] GUI capture fell back for {}",
                        stack.m_41720_(), error);
            }
        } finally {
            // A failed capture may leave the builders partly filled, so they are discarded and
            // owned is rebuilt on the next capture.
            if (capture && !drawn) resetBuffers();
            drawing = false;
        }

        // This runs for smoke-only items and after any failure, and always after the composite
        // work.
        if (!drawn) body.accept(pose, caller);
    }

    /** Draws only the doom smoke for an item centred at the given GUI position. */
    public static void drawDoomSmokeBehind(GuiGraphics gui, float centerX, float centerY,
            float halfExtentGui, float z, int doom) {
        // A half extent of 1 or less is skipped, as is nested use and the case where shaders are
        // missing.
        if (drawing || doom <= 0 || halfExtentGui <= 1.0F || smokeShader == null || composite == null
                || !GuiItemDrawBoundary.beforeOffscreen(gui)) return;
        PoseStack pose = new PoseStack();
        // Copies the GUI pose, then translates and scales it so the ±0.5 unit quad covers the
        // item: a half extent of 8 gives a scale of 16.
        pose.m_85850_().m_252922_().set(gui.m_280168_().m_85850_().m_252922_());
        pose.m_252880_(centerX, centerY, z);
        float full = halfExtentGui * 2.0F;
        pose.m_85841_(full, full, 1.0F);
        Bounds bounds = Bounds.from(pose);
        if (bounds == null) return;
        // Doom values above 8 are clamped, so they land in band 2.
        int clamped = Math.min(8, doom);
        int band = clamped <= 2 ? 0 : clamped <= 5 ? 1 : 2;
        float clock = (float) (Double.isNaN(previewTime) ? time : previewTime);
        drawing = true;
        try {
            int smoke;
            try (EffectRenderState state = new EffectRenderState();
                    ExtraBindings raster = new ExtraBindings()) {
                ensureQuad();
                smoke = field(SMOKE[band], smokeShader, clock, BAND_LAYERS[band], band + 1);
            }
            try (EffectRenderState state = new EffectRenderState();
                    ExtraBindings raster = new ExtraBindings()) {
                pass(bounds.expand(1.75F), DOOM_SMOKE, smoke, clock, BAND_LAYERS[band]);
            }
        } catch (RuntimeException error) {
            // Failures here are only counted and never logged.
            frameFallbacks++;
        } finally {
            drawing = false;
        }
    }

    private static int field(Field field, ShaderInstance shader, float clock, int layers,
            int counter) {
        // Field targets have no depth, because they only hold a generated pattern.
        if (field.target == null) {
            field.target = new TextureTarget(SIZE, SIZE, false, Minecraft.f_91002_);
            field.target.m_83936_(GL11.GL_LINEAR);
        }
        // If the field was already generated this tick, the cached texture is returned, so many
        // items in one frame share a single generation.
        if (field.frame == frame) return field.target.m_83975_();

        bindPrivate(field.target);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        // Full NDC bounds make the pattern fill the whole target.
        shader.m_173356_("Bounds").m_5805_(-1.0F, -1.0F, 1.0F, 1.0F);
        shader.m_173356_("uTime").m_5985_(clock);
        // Star generation passes zero layers, so uStacks is left as it was.
        if (layers > 0) shader.m_173356_("uStacks").m_5985_(layers);
        draw(shader);
        field.frame = frame;
        frameGenerations[counter]++;
        return field.target.m_83975_();
    }

    /** Renders the item body into the offscreen source; for custom renderers, returns whether any alpha was written. */
    private static boolean capture(PoseStack original, Bounds bounds, boolean custom,
            BiConsumer<PoseStack, MultiBufferSource> body) {
        // Unlike the fields, the capture target has depth, so the body's faces sort correctly.
        if (source == null) {
            source = new TextureTarget(SIZE, SIZE, true, Minecraft.f_91002_);
            source.m_83936_(GL11.GL_LINEAR);
        }
        // Seven fixed render types each get their own builder, and one extra builder serves every
        // other type.
        if (owned == null) {
            LinkedHashMap<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
            for (RenderType type : new RenderType[] {
                    RenderType.m_110481_(), RenderType.m_110484_(), RenderType.m_110490_(),
                    RenderType.m_110493_(), RenderType.m_110487_(), RenderType.m_110496_(),
                    RenderType.m_110499_()
            }) fixed.put(type, builder());
            owned = MultiBufferSource.m_109900_(fixed, builder());
        }

        bindPrivate(source);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GL11.glClearDepth(1.0);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT,
                Minecraft.f_91002_);

        // The crop makes the padded rectangle fill the whole 128 by 128 target. For example,
        // bounds from -0.2 to 0.2 scale by 5 with no translation.
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        projection.set(bounds.crop(projection));
        // A fresh stack holding copies of both matrices keeps the body's pushes off the caller's
        // pose.
        PoseStack isolated = new PoseStack();
        isolated.m_85850_().m_252922_().set(original.m_85850_().m_252922_());
        isolated.m_85850_().m_252943_().set(original.m_85850_().m_252943_());
        body.accept(isolated, owned);
        // Flushes every batch into source before its pixels are composited or probed.
        owned.m_109911_();
        // Non-custom bodies are assumed to have drawn something; only custom renderers are checked
        // by reading the pixels back.
        if (!custom) return true;

        if (alphaProbe == null) alphaProbe = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
        GL11.glReadPixels(0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, alphaProbe);
        // Only byte 3 of each RGBA pixel is read, and any nonzero alpha counts as written.
        for (int i = 3; i < alphaProbe.capacity(); i += 4)
            if (alphaProbe.get(i) != 0) return true;
        return false;
    }

    private static void bindPrivate(TextureTarget target) {
        // The viewport is set to the target size explicitly after binding.
        target.m_83947_(false);
        RenderSystem.viewport(0, 0, SIZE, SIZE);
        // Clear scissor, cull, stencil, sRGB and raster state that GUI code may leave enabled.
        RenderSystem.disableScissor();
        RenderSystem.disableCull();
        RenderSystem.disableColorLogicOp();
        RenderSystem.disablePolygonOffset();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        RenderSystem.colorMask(true, true, true, true);
    }

    /**
     * Draws the unit quad at the given bounds with the composite shader and the given field
     * texture.
     */
    private static void pass(Bounds bounds, int mode, int field, float clock, float doomLevel) {
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Premultiplied-alpha blending.
        RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                GL11.GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Body passes write depth; the smoke pass does not.
        RenderSystem.depthMask(mode == ITEM_BODY || mode == CUBE_BODY || mode == BOTTLE_BODY);
        composite.m_173356_("Bounds").m_5805_(bounds.x, bounds.y, bounds.right, bounds.top);
        // The depth plane sits slightly behind the projected item depth and is capped below 1; a
        // depth of 0.5 becomes 0.508.
        composite.m_173356_("uPlaneDepth").m_5985_(Math.min(0.999999F, bounds.depth + 0.008F));
        composite.m_173356_("uMode").m_5985_(mode);
        composite.m_173356_("uTime").m_5985_(clock);
        composite.m_173356_("uDoomLevel").m_5985_(doomLevel);
        // Without a captured source the field texture stands in for the item and depth samplers.
        composite.m_173350_("uItemTex", source == null ? field : source.m_83975_());
        composite.m_173350_("uDepth", source == null ? field : source.m_83980_());
        composite.m_173350_("uStarSeaTex", field);
        draw(composite);
        frameComposites++;
    }

    private static void draw(ShaderInstance shader) {
        // The buffer is unbound in the finally block even if the draw throws.
        quad.m_85921_();
        try {
            quad.m_253207_(IDENTITY, IDENTITY, shader);
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Built once: four corners at ±1 in NDC, which each pass repositions through the Bounds
     * uniform.
     */
    private static void ensureQuad() {
        if (quad != null) return;
        BufferBuilder b = new BufferBuilder(256);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        b.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
        b.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
        b.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
        b.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
        quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
        quad.m_85921_();
        quad.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
    }

    /**
     * Every builder is tracked so that resetBuffers can reach it.
     */
    private static BufferBuilder builder() {
        BufferBuilder b = new BufferBuilder(2048);
        BUILDERS.add(b);
        return b;
    }

    private static void resetBuffers() {
        for (BufferBuilder b : BUILDERS) b.m_85730_();
        BUILDERS.clear();
        owned = null;
    }

    /**
     * Nothing is done if no resource was ever created; the finally block clears the references
     * even if a close throws.
     */
    private static void release() {
        if (source == null && STARS.target == null && quad == null && owned == null) return;
        try (EffectRenderState state = new EffectRenderState();
                ExtraBindings bindings = new ExtraBindings()) {
            if (source != null) source.m_83930_();
            if (quad != null) quad.close();
            STARS.release();
            for (Field field : SMOKE) field.release();
        } finally {
            source = null;
            quad = null;
            alphaProbe = null;
            resetBuffers();
        }
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Only the START phase advances the frame counter and clears the counters.
        if (event.phase != TickEvent.Phase.START) return;
        frame++;
        Arrays.fill(frameGenerations, 0);
        frameFallbacks = 0;
        frameComposites = 0;
        long now = Util.m_137569_();
        // The first tick after a reset only records the time. A 50 ms tick adds 0.05 seconds, but
        // a 2 second stall adds just 0.25.
        if (lastNanos != 0L && !Minecraft.m_91087_().m_91104_())
            time += Math.min(0.25D, (now - lastNanos) / 1_000_000_000.0D);
        lastNanos = now;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        time = 0.0D;
        lastNanos = 0L;
        // GL resources are freed through a recorded render call, which runs on the render thread.
        RenderSystem.recordRenderCall(GoldenItemOverlayRenderer::release);
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // Old resources are freed first. With the shaders set to null, render falls back until
            // the new callbacks assign them.
            release();
            composite = null;
            smokeShader = null;
            starShader = null;
            event.registerShader(shader(event, "star_field"), shader -> starShader = shader);
            event.registerShader(shader(event, "doom_field"), shader -> smokeShader = shader);
            event.registerShader(shader(event, "composite"), shader -> composite = shader);
        }

        private static ShaderInstance shader(RegisterShadersEvent event, String name)
                throws IOException {
            // Loads golden_item_ plus the name, using the same vertex format as the quad.
            return new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_item_" + name),
                    DefaultVertexFormat.f_85814_);
        }
    }

    private static final class Field {
        TextureTarget target;
        /**
         * MIN_VALUE never equals the frame counter, so a new or released field always regenerates.
         */
        long frame = Long.MIN_VALUE;

        void release() {
            if (target != null) target.m_83930_();
            target = null;
            frame = Long.MIN_VALUE;
        }
    }

    private static final class ExtraBindings implements AutoCloseable {
        /**
         * These values are captured when the scope opens and restored in close.
         */
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];
        private final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        private final Matrix4f texture = new Matrix4f(RenderSystem.getTextureMatrix());

        ExtraBindings() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            // The buffer uploader call comes first, before the saved vertex array and buffer are
            // rebound.
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.setTextureMatrix(texture);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
            GL11.glClearDepth(clearDepth);
        }
    }

    private record Bounds(float x, float y, float right, float top, float depth) {
		static Bounds from(PoseStack pose) {
			// Projects the corners of the ±0.5 unit quad through projection, model view and pose,
			// then takes the min and max of the divided coordinates.
			Matrix4f m = new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
					.mul(pose.m_85850_().m_252922_());
            float x = Float.POSITIVE_INFINITY, y = x, right = -x, top = -x, depth = 0.0F;
            for (int i = 0; i < 4; i++) {
                Vector4f v = m.transform(new Vector4f(
                        (i & 1) == 0 ? -0.5F : 0.5F, (i & 2) == 0 ? -0.5F : 0.5F, 0, 1));
                if (v.w <= 0.0F || !Float.isFinite(v.x + v.y + v.z + v.w)) return null;
                x = Math.min(x, v.x / v.w);
                right = Math.max(right, v.x / v.w);
                y = Math.min(y, v.y / v.w);
                top = Math.max(top, v.y / v.w);
                // Only the last corner's depth is kept, mapped from NDC to the 0 to 1 range.
                depth = v.z / v.w * 0.5F + 0.5F;
            }
            // A rectangle that is flipped or has zero area returns null.
            return right > x && top > y ? new Bounds(x, y, right, top, depth) : null;
        }

        Bounds expand(float scale) {
            // For a width of 0.2 and a scale of 1.5, each side grows by 0.05.
            float dx = (right - x) * (scale - 1.0F) * 0.5F;
            float dy = (top - y) * (scale - 1.0F) * 0.5F;
            return new Bounds(x - dx, y - dy, right + dx, top + dy, depth);
        }

        Bounds shiftY(float slotFraction) {
            // The offset is a fraction of the height, and negative values move the rectangle down.
            float dy = (top - y) * slotFraction;
            return new Bounds(x, y + dy, right, top + dy, depth);
        }

        /**
         * Maps the bounds onto -1 to 1 and applies the crop on top of the parent projection.
         */
        Matrix4f crop(Matrix4f parent) {
            return new Matrix4f()
                    .scale(2.0F / (right - x), 2.0F / (top - y), 1.0F)
                    .translate(-(right + x) * 0.5F, -(top + y) * 0.5F, 0.0F)
                    .mul(parent);
        }
    }
}
