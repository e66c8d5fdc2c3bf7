/*
 * Renders selected GUI items through shared offscreen shader passes. A 128×128 star field and
 * three smoke tiers are each generated at most once per render frame and then reused. An item that
 * needs a custom body is drawn into a private colour-and-depth target and blended back over the
 * GUI with the composite shader. render and drawDoomSmokeBehind decide which fields are stale,
 * open an offscreen GuiEffectScope when generation or capture is needed (a composite scope
 * otherwise), then call pass. The static frame counter and clock advance on each render-tick
 * start, and the drawing flag makes nested calls take the plain path.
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
import com.renvivel.goeticlegacy.client.render.buffer.GuiEffectScope;
import com.renvivel.goeticlegacy.client.render.buffer.GuiItemDrawBoundary;
import com.renvivel.goeticlegacy.client.render.cards.DoomCardShadowRenderer;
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

/** Composites GUI item renders with cached star-field and doom-smoke shader effects. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenItemOverlayRenderer {
    /**
     * Side length in pixels of every offscreen target and of the alpha readback, whatever the
     * item's size on screen.
     */
    private static final int SIZE = 128;
    /**
     * Mode values sent to the composite shader as uMode; the three body modes write depth,
     * DOOM_SMOKE does not.
     */
    private static final int ITEM_BODY = 1;
    private static final int DOOM_SMOKE = 2;
    private static final int CUBE_BODY = 3;
    private static final int BOTTLE_BODY = 4;
    /**
     * Extra scale for the bottle's smoke bounds, indexed by tier 0..2, so larger stacks get a
     * wider puff.
     */
    private static final float[] BOTTLE_SMOKE_SCALE = new float[] { 1f, 1.12f, 1.26f };
    private static final Matrix4f IDENTITY = new Matrix4f();
    /**
     * STARS is the single star field; SMOKE holds one field per smoke tier, indexed the same way
     * as BAND_LAYERS.
     */
    private static final Field STARS = new Field();
    private static final Field[] SMOKE = { new Field(), new Field(), new Field() };
    /**
     * Layer count per tier, sent as uStacks when generating smoke and as uDoomLevel when
     * compositing: tier 0 gives 1, tier 1 gives 4, tier 2 gives 8.
     */
    private static final int[] BAND_LAYERS = { 1, 4, 8 };
    /**
     * Each builder created for owned, kept so resetBuffers can process them all and then drop
     * them.
     */
    private static final List<BufferBuilder> BUILDERS = new ArrayList<>();
    private static ShaderInstance starShader;
    private static ShaderInstance smokeShader;
    private static ShaderInstance composite;
    /**
     * Capture target with a depth attachment, created lazily in capture; once it exists, pass
     * binds its colour and depth textures.
     */
    private static TextureTarget source;
    /**
     * Buffer source used only during capture; rebuilt on the next capture after resetBuffers sets
     * it to null.
     */
    private static MultiBufferSource.BufferSource owned;
    private static VertexBuffer quad;
    private static ByteBuffer alphaProbe;
    /**
     * True while render or drawDoomSmokeBehind is working, so a nested call (such as body
     * rendering during capture) draws plainly.
     */
    private static boolean drawing;
    /**
     * Incremented once per render tick; a Field whose frame equals this value was already
     * generated this frame.
     */
    private static long frame;
    private static long lastNanos;
    /**
     * Millisecond time of the last logged fallback, -1 before the first, used to log at most once
     * per 10 seconds.
     */
    private static long lastWarning = -1L;
    private static double time;
    /**
     * When not NaN, replaces time as the clock given to every shader.
     */
    static double previewTime = Double.NaN;
    /**
     * Per-frame counters, zeroed at each tick start; frameGenerations slot 0 counts star fields
     * and slots 1..3 count smoke tiers 0..2.
     */
    static final int[] frameGenerations = new int[4];
    static int frameFallbacks;
    static int frameComposites;

    private GoldenItemOverlayRenderer() { }

    /**
     * Classifies the stack as cube, bottle or star; the checks are exclusive because each later
     * one requires the earlier ones false. Then it picks a doom level and shadow tier and draws
     * through effects or falls back to body.
     */
    public static void render(
        GuiGraphics gui,
        ItemStack stack,
        PoseStack pose,
        boolean translucent,
        BiConsumer<PoseStack, MultiBufferSource> body,
        MultiBufferSource source
    ) {
        boolean cube = !drawing && stack.m_150930_(ModItems.NIGHT_CUBE.get());
        boolean bottle = !drawing && !cube && stack.m_150930_(ModItems.DOOM_BOTTLE.get());
        boolean star = !drawing && !cube && !bottle && GoldenItemOverlayState.hasNightCorrection(stack);
        boolean occluded = star || cube;
        boolean custom = occluded || bottle;
        int doom = 0;
        int doomTier = 0;
        if (!drawing) {
            if (bottle) {
                int count = stack.m_41613_();
                // Bottle doom follows stack count: 1..3 gives 1, 4..15 gives 4, 16 or more gives
                // 8; a stack of 10 gives 4, which becomes tier 1 below.
                doom = count <= 3 ? 1 : (count <= 15 ? 4 : 8);
            } else if (stack.m_41720_() instanceof GoldenDiceItem && GoldenDiceStacks.kind(stack) != null) {
                doom = GoldenDiceStacks.doom(stack);
            } else {
                // Other items may carry a doom card shadow tier and a smoke level.
                doomTier = DoomCardShadowRenderer.tierFor(stack);
                doom = DoomCardShadowRenderer.doomSmokeLevel(stack);
            }
        }
        // Plain drawing is used when the item has no effect, when the composite shader is not
        // loaded but a custom body or smoke is wanted, or when the GUI boundary refuses offscreen
        // work.
        if ((!custom && doom == 0 && doomTier == 0)
            || ((custom || doom > 0) && composite == null)
            || !GuiItemDrawBoundary.beforeOffscreen(gui)) {
            body.accept(pose, source);
            return;
        }
        // Null when a corner projects behind the camera or the projected area is empty; the item
        // is then drawn plainly.
        Bounds exact = Bounds.from(pose);
        if (exact == null) {
            body.accept(pose, source);
            return;
        }

        // Doom up to 2 maps to tier 0, 3..5 to tier 1, higher to tier 2; dice doom 4 selects
        // SMOKE[1] with 4 layers.
        int tier = doom <= 2 ? 0 : (doom <= 5 ? 1 : 2);
        // A 1.5× margin around the item so the captured crop keeps geometry that reaches past the
        // unit quad.
        Bounds visual = exact.expand(1.5f);
        float clock = (float) (Double.isNaN(previewTime) ? time : previewTime);
        // Offscreen work is needed for captures and for fields not yet generated this frame.
        boolean private_ = custom || (quad == null && (occluded || doom > 0))
            || (occluded && (STARS.target == null || STARS.frame != frame))
            || (doom > 0 && (SMOKE[tier].target == null || SMOKE[tier].frame != frame))
            || (doomTier >= 2 && DoomCardShadowRenderer.needsField(doomTier, frame));
        // Set before the try so the finally always clears it, including on exceptions.
        drawing = true;
        boolean composited = false;
        try {
            // Texture ids of fields already generated, reused as they are when only a composite
            // scope is opened; 0 when a field has no target yet.
            int starTex = occluded && STARS.target != null ? STARS.target.m_83975_() : 0;
            int smokeTex = doom > 0 && SMOKE[tier].target != null ? SMOKE[tier].target.m_83975_() : 0;
            int shadowTex = doomTier >= 2 ? DoomCardShadowRenderer.cachedFieldTexture(doomTier) : 0;
            try (GuiEffectScope scope = private_
                ? GuiEffectScope.offscreen(3)
                : GuiEffectScope.composite(3)) {
                if (private_) {
                    if (occluded || doom > 0 || custom) {
                        // The shared quad is needed both to generate fields and by every pass.
                        ensureQuad();
                    }
                    if (occluded) {
                        starTex = field(STARS, starShader, clock, 0, 0);
                    }
                    if (doom > 0) {
                        smokeTex = field(SMOKE[tier], smokeShader, clock, BAND_LAYERS[tier], tier + 1);
                    }
                    if (doomTier >= 2) {
                        shadowTex = DoomCardShadowRenderer.prepareField(doomTier, clock, frame);
                    }
                    // capture returns false only when translucent is set and no pixel has alpha;
                    // the throw reaches the catch below, so the item is drawn plainly.
                    if (custom && !capture(pose, visual, translucent, body)) {
                        throw new IllegalStateException("Custom GUI item capture wrote no alpha");
                    }
                    // Switches output back to the GUI destination after the private targets were
                    // bound, so the following passes land on screen.
                    scope.restoreDestination();
                }
                if (doom > 0) {
                    // The bottle's puff is moved down by 9.75% of its height and then scaled per
                    // tier; other items get a fixed 1.75× puff.
                    Bounds puff = bottle
                        ? exact.shiftY(-0.0975f).expand(BOTTLE_SMOKE_SCALE[tier])
                        : exact.expand(1.75f);
                    // Smoke is drawn first and the shadow next, so a body pass drawn afterwards
                    // blends over both.
                    pass(puff, DOOM_SMOKE, smokeTex, clock, BAND_LAYERS[tier]);
                }
                if (shadowTex > 0) {
                    DoomCardShadowRenderer.drawCached(pose, shadowTex);
                }
                if (custom) {
                    int mode = bottle ? BOTTLE_BODY : (cube ? CUBE_BODY : ITEM_BODY);
                    // Bottle bodies sample the smoke field with that tier's layers; cubes and star
                    // items sample the star field with level 0.
                    pass(visual, mode, bottle ? smokeTex : starTex, clock, bottle ? BAND_LAYERS[tier] : 0f);
                    composited = true;
                }
            }
        } catch (RuntimeException e) {
            frameFallbacks++;
            long now = Util.m_137550_();
            if (lastWarning < 0L || now - lastWarning >= 10_000L) {
                lastWarning = now;
                LogUtils.getLogger().warn("[GoldenItemOverlay] GUI capture fell back for {}", stack.m_41720_(), e);
            }
        } finally {
            // After a failed custom draw the capture builders are discarded, so the next capture
            // builds owned afresh.
            if (custom && !composited) {
                resetBuffers();
            }
            drawing = false;
        }
        // Also reached for items that only got smoke or a shadow, so their normal body is drawn on
        // top of the effect.
        if (!composited) {
            body.accept(pose, source);
        }
    }

    /**
     * Draws a smoke puff centred on a screen point behind other GUI content. The GUI pose is
     * copied, translated to the centre and scaled to the diameter, so the unit quad spans the
     * radius on each side.
     */
    public static void drawDoomSmokeBehind(
        GuiGraphics gui,
        float screenCenterX,
        float screenCenterY,
        float radius,
        float z,
        int doom
    ) {
        if (drawing || doom <= 0 || radius <= 1f || smokeShader == null || composite == null) {
            return;
        }
        if (!GuiItemDrawBoundary.beforeOffscreen(gui)) {
            return;
        }

        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(gui.m_280168_().m_85850_().m_252922_());
        pose.m_252880_(screenCenterX, screenCenterY, z);
        float diameter = radius * 2f;
        pose.m_85841_(diameter, diameter, 1f);
        Bounds visual = Bounds.from(pose);
        if (visual == null) {
            return;
        }

        // Doom is capped at 8 and then tiered like render; doom 12 becomes 8 and selects tier 2.
        int tier = Math.min(8, doom);
        tier = tier <= 2 ? 0 : (tier <= 5 ? 1 : 2);
        float clock = (float) (Double.isNaN(previewTime) ? time : previewTime);
        // Offscreen work is needed when the quad is missing or this tier's field is absent or
        // stale.
        boolean private_ = quad == null || SMOKE[tier].target == null || SMOKE[tier].frame != frame;
        drawing = true;
        try {
            int smokeTex = SMOKE[tier].target != null ? SMOKE[tier].target.m_83975_() : 0;
            try (GuiEffectScope scope = private_
                ? GuiEffectScope.offscreen(3)
                : GuiEffectScope.composite(3)) {
                if (private_) {
                    ensureQuad();
                    smokeTex = field(SMOKE[tier], smokeShader, clock, BAND_LAYERS[tier], tier + 1);
                    scope.restoreDestination();
                }
                pass(visual.expand(1.75f), DOOM_SMOKE, smokeTex, clock, BAND_LAYERS[tier]);
            }
        } catch (RuntimeException ignored) {
            frameFallbacks++;
        } finally {
            drawing = false;
        }
    }

    /**
     * Creates the field's target on first use, regenerates it at most once per frame with the
     * given shader and returns its texture id. counter selects the frameGenerations slot to bump.
     */
    private static int field(Field field, ShaderInstance shader, float clock, int layers, int counter) {
        if (field.target == null) {
            field.target = new TextureTarget(SIZE, SIZE, false, Minecraft.f_91002_);
            field.target.m_83936_(GL11.GL_LINEAR);
        }
        if (field.frame != frame) {
            bindPrivate(field.target);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            GuiEffectScope.setBlendAttachmentZero(false);
            // Bounds of -1..1 make the shader fill the whole target.
            shader.m_173356_("Bounds").m_5805_(-1f, -1f, 1f, 1f);
            shader.m_173356_("uTime").m_5985_(clock);
            // The star field passes 0 layers, so uStacks is only set for smoke.
            if (layers > 0) {
                shader.m_173356_("uStacks").m_5985_(layers);
            }
            draw(shader);
            field.frame = frame;
            frameGenerations[counter]++;
        }
        return field.target.m_83975_();
    }

    /**
     * Renders body into source with the projection cropped so visual fills the target. Returns
     * true unless checkAlpha is set and every pixel has zero alpha.
     */
    private static boolean capture(
        PoseStack transform,
        Bounds visual,
        boolean checkAlpha,
        BiConsumer<PoseStack, MultiBufferSource> body
    ) {
        if (source == null) {
            source = new TextureTarget(SIZE, SIZE, true, Minecraft.f_91002_);
            source.m_83936_(GL11.GL_LINEAR);
        }
        // Built once: a builder for each of seven fixed render types plus a fallback builder, all
        // recorded in BUILDERS.
        if (owned == null) {
            LinkedHashMap<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
            for (RenderType type : new RenderType[] {
                RenderType.m_110481_(),
                RenderType.m_110484_(),
                RenderType.m_110490_(),
                RenderType.m_110493_(),
                RenderType.m_110487_(),
                RenderType.m_110496_(),
                RenderType.m_110499_()
            }) {
                fixed.put(type, builder());
            }
            owned = MultiBufferSource.m_109900_(fixed, builder());
        }
        bindPrivate(source);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        // Clears to transparent black and depth 1 so untouched pixels read as empty in the alpha
        // probe and sit at the far plane.
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        GL11.glClearDepth(1.0D);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        // The projection is mutated in place, so a copy is kept and restored in the finally even
        // if body throws.
        Matrix4f previous = new Matrix4f(projection);
        // Render the GUI item into an offscreen crop of its bounds, then composite it back to the GUI.
        projection.set(visual.crop(projection));
        try {
            PoseStack pose = new PoseStack();
            // body gets a fresh stack holding copies of both matrices of the caller's top entry,
            // so its pushes and pops leave the caller's stack alone.
            pose.m_85850_().m_252922_().set(transform.m_85850_().m_252922_());
            pose.m_85850_().m_252943_().set(transform.m_85850_().m_252943_());
            body.accept(pose, owned);
            owned.m_109911_();
        } finally {
            projection.set(previous);
        }
        if (!checkAlpha) return true;
        if (alphaProbe == null) {
            alphaProbe = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
        GL11.glReadPixels(0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, alphaProbe);
        // Checks every fourth byte starting at index 3, the alpha of each RGBA pixel: 128×128×4 =
        // 65,536 bytes, so 16,384 alpha values, stopping at the first nonzero one.
        for (int i = 3; i < alphaProbe.capacity(); i += 4) {
            if (alphaProbe.get(i) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds target and sets a SIZE×SIZE viewport, then turns off scissor, culling, logic ops,
     * polygon offset, stencil and sRGB, so nothing clips or alters what is drawn there.
     */
    private static void bindPrivate(TextureTarget target) {
        target.m_83947_(false);
        RenderSystem.viewport(0, 0, SIZE, SIZE);
        RenderSystem.disableScissor();
        RenderSystem.disableCull();
        RenderSystem.disableColorLogicOp();
        RenderSystem.disablePolygonOffset();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        RenderSystem.colorMask(true, true, true, true);
        GuiEffectScope.unmaskAttachmentZero();
    }

    /**
     * Blends one composite quad over bounds with premultiplied-alpha factors (ONE,
     * ONE_MINUS_SRC_ALPHA) for both colour and alpha, testing depth with LEQUAL.
     */
    private static void pass(Bounds bounds, int mode, int field, float clock, float tier) {
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        GuiEffectScope.setBlendAttachmentZero(true);
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Only the item body passes write depth.
        RenderSystem.depthMask(mode == ITEM_BODY || mode == CUBE_BODY || mode == BOTTLE_BODY);
        // Bounds are in normalized device coordinates; a depth of 0.5 gives a plane depth of
        // 0.508, while 0.995 would give 1.003 and is clamped to 0.999999.
        composite.m_173356_("Bounds").m_5805_(bounds.x, bounds.y, bounds.right, bounds.top);
        // Offset the plane depth slightly, kept below the far plane.
        composite.m_173356_("uPlaneDepth").m_5985_(Math.min(0.999999f, bounds.depth + 0.008f));
        composite.m_173356_("uMode").m_5985_(mode);
        composite.m_173356_("uTime").m_5985_(clock);
        composite.m_173356_("uDoomLevel").m_5985_(tier);
        // Before any capture has created source, the field texture is bound in place of the item
        // colour and depth.
        composite.m_173350_("uItemTex", source == null ? field : source.m_83975_());
        composite.m_173350_("uDepth", source == null ? field : source.m_83980_());
        composite.m_173350_("uStarSeaTex", field);
        draw(composite);
        frameComposites++;
    }

    /**
     * Uses identity matrices so the quad's ±1 vertices cover the bound viewport directly; the
     * static VertexBuffer call in finally runs even if drawing throws.
     */
    private static void draw(ShaderInstance shader) {
        quad.m_85921_();
        try {
            quad.m_253207_(IDENTITY, IDENTITY, shader);
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Builds the four-vertex ±1 quad once; on failure the new buffer is closed and the exception
     * rethrown, leaving quad null so a later call tries again.
     */
    private static void ensureQuad() {
        if (quad != null) {
            return;
        }
        BufferBuilder builder = new BufferBuilder(256);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1D, -1D, 0D).m_5752_();
        builder.m_5483_(1D, -1D, 0D).m_5752_();
        builder.m_5483_(1D, 1D, 0D).m_5752_();
        builder.m_5483_(-1D, 1D, 0D).m_5752_();
        VertexBuffer created = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            created.m_85921_();
            created.m_231221_(builder.m_231175_());
            quad = created;
        } catch (RuntimeException e) {
            created.close();
            throw e;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Every builder made here is registered in BUILDERS so resetBuffers can reach it.
     */
    private static BufferBuilder builder() {
        BufferBuilder result = new BufferBuilder(2048);
        BUILDERS.add(result);
        return result;
    }

    /**
     * Calls m_85730_ on each registered builder, forgets them all and nulls owned, so capture
     * builds a new buffer source next time.
     */
    private static void resetBuffers() {
        for (BufferBuilder result : BUILDERS) {
            result.m_85730_();
        }
        BUILDERS.clear();
        owned = null;
    }

    /**
     * Frees the capture target, quad and fields inside EffectRenderState and ExtraBindings, which
     * restore GL state on close. The finally clears the references even if freeing throws.
     */
    private static void release() {
        if (source == null && STARS.target == null && quad == null && owned == null) return;
        try (EffectRenderState ignored = new EffectRenderState();
             ExtraBindings ignoredBindings = new ExtraBindings()) {
            if (source != null) {
                source.m_83930_();
            }
            if (quad != null) {
                quad.close();
            }
            STARS.release();
            for (Field field : SMOKE) {
                field.release();
            }
        } finally {
            source = null;
            quad = null;
            alphaProbe = null;
            resetBuffers();
        }
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Only the START phase counts, so frame rises by exactly one per render tick.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        frame++;
        Arrays.fill(frameGenerations, 0);
        frameFallbacks = 0;
        frameComposites = 0;
        long now = Util.m_137569_();
        // The clock skips the first tick and ticks where m_91104_ is true, and adds at most 0.25 s
        // per tick: a 40 ms gap adds 0.04, a 2 s stall adds 0.25.
        if (lastNanos != 0L && !Minecraft.m_91087_().m_91104_()) {
            time += Math.min(0.25D, (now - lastNanos) / 1_000_000_000D);
        }
        lastNanos = now;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        time = 0D;
        lastNanos = 0L;
        RenderSystem.recordRenderCall(GoldenItemOverlayRenderer::release);
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // Frees targets before reloading and nulls the shaders, so render and
            // drawDoomSmokeBehind draw plainly until the callbacks assign new instances.
            release();
            composite = null;
            smokeShader = null;
            starShader = null;
            event.registerShader(shader(event, "star_field"), result -> starShader = result);
            event.registerShader(shader(event, "doom_field"), result -> smokeShader = result);
            event.registerShader(shader(event, "composite"), result -> composite = result);
        }

        /**
         * Loads the goeticlegacy:golden_item_<name> shader using vertex format f_85814_, the same
         * format as the quad.
         */
        private static ShaderInstance shader(RegisterShadersEvent event, String name) throws IOException {
            return new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_item_" + name),
                DefaultVertexFormat.f_85814_
            );
        }
    }

    /**
     * A lazily created target and the frame it was last generated in; Long.MIN_VALUE means it has
     * never been generated.
     */
    private static final class Field {
        TextureTarget target;
        long frame = Long.MIN_VALUE;

        void release() {
            if (target != null) {
                target.m_83930_();
            }
            target = null;
            frame = Long.MIN_VALUE;
        }
    }

    /**
     * Records the VAO, array buffer, clear colour, clear depth and texture matrix when
     * constructed, and puts them back on close after BufferUploader.m_231208_.
     */
    private static final class ExtraBindings implements AutoCloseable {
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
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.setTextureMatrix(texture);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
            GL11.glClearDepth(clearDepth);
        }
    }

    /**
     * Axis-aligned rectangle in normalized device coordinates (x to right, y to top) plus a depth
     * in the 0..1 range.
     */
    private record Bounds(float x, float y, float right, float top, float depth) {
        /**
         * Projects the four corners of the ±0.5 unit quad through projection, model-view and pose,
         * then divides by w. Returns null if any w ≤ 0 or a value is not finite, or if the area is
         * empty. depth is the last corner's z/w mapped from -1..1 to 0..1.
         */
        static Bounds from(PoseStack pose) {
            Matrix4f world = new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .mul(pose.m_85850_().m_252922_());
            float left = Float.POSITIVE_INFINITY;
            float bottom = Float.POSITIVE_INFINITY;
            float max = -Float.POSITIVE_INFINITY;
            float high = -Float.POSITIVE_INFINITY;
            float nearest = 0f;
            for (int i = 0; i < 4; i++) {
                Vector4f clip = world.transform(new Vector4f(
                    (i & 1) == 0 ? -.5f : .5f,
                    (i & 2) == 0 ? -.5f : .5f,
                    0f,
                    1f
                ));
                if (clip.w <= 0f || !Float.isFinite(clip.x + clip.y + clip.z + clip.w)) {
                    return null;
                }
                left = Math.min(left, clip.x / clip.w);
                max = Math.max(max, clip.x / clip.w);
                bottom = Math.min(bottom, clip.y / clip.w);
                high = Math.max(high, clip.y / clip.w);
                nearest = (clip.z / clip.w) * 0.5f + 0.5f;
            }
            return max > left && high > bottom ? new Bounds(left, bottom, max, high, nearest) : null;
        }

        /**
         * Scales about the centre: factor 1.5 on a width of 0.2 adds 0.05 on each side, giving
         * 0.3.
         */
        Bounds expand(float factor) {
            float halfX = (right - x) * (factor - 1f) * 0.5f;
            float halfY = (top - y) * (factor - 1f) * 0.5f;
            return new Bounds(x - halfX, y - halfY, right + halfX, top + halfY, depth);
        }

        /**
         * Moves both edges by a fraction of the height: -0.0975 on a height of 0.4 lowers the box
         * by 0.039.
         */
        Bounds shiftY(float fractionOfHeight) {
            float offset = (top - y) * fractionOfHeight;
            return new Bounds(x, y + offset, right, top + offset, depth);
        }

        /**
         * Prepends a map from this rectangle to -1..1; with x = 0.2 and right = 0.4 the scale is
         * 10 and the shift is -0.3, so 0.2 maps to -1 and 0.4 maps to 1.
         */
        Matrix4f crop(Matrix4f original) {
            return new Matrix4f()
                .scale(2f / (right - x), 2f / (top - y), 1f)
                .translate(-(right + x) * .5f, -(top + y) * .5f, 0f)
                .mul(original);
        }
    }
}
