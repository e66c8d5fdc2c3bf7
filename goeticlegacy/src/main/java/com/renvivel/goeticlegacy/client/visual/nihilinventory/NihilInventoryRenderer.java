/*
 * Draws a shader effect behind, and for some items in place of, the normal GUI rendering of a
 * fixed set of nihil items. render is the entry point: it gets the normal item draw as a callback
 * and falls back to it whenever the effect can't run. An animated field is painted once per frame
 * into a 128x128 offscreen target and composited behind each slot. For items that need it, the
 * item itself is first drawn into a second target with depth and then composited through the same
 * shader. Targets, buffers and the quad are created lazily and shared statically; release drops
 * them on failure, logout, level unload and shader reload, and the frame event drives the shared
 * clock.
 */
package com.renvivel.goeticlegacy.client.visual.nihilinventory;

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
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.cards.GoldenCardItem;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilInventoryRenderer {
    /**
     * Largest offscreen size in pixels, and the fixed size of both targets; slot pixel sizes are
     * clamped to 16..CAP.
     */
    private static final int CAP = 128;
    /**
     * Seconds of clock before the first flow sweep; FLOW_PERIOD is the spacing between sweeps and
     * FLOW_DURATION the length of each.
     */
    private static final double FLOW_FIRST = 12.0;
    private static final double FLOW_PERIOD = 40.0;
    private static final double FLOW_DURATION = 8.0;
    /**
     * Both shaders are set only by the registration callbacks in InventoryResources; while either
     * is null, render draws items normally.
     */
    private static ShaderInstance field;
    private static ShaderInstance composite;
    /**
     * Holds the field image, redrawn at most once per frame when dirty is set.
     */
    private static TextureTarget background;
    /**
     * Per-item scratch target with a depth attachment; each item drawn through the effect is
     * rendered here first.
     */
    private static TextureTarget source;
    private static VertexBuffer quad;
    /**
     * Buffer source handed to the item callback during offscreen drawing, so its geometry lands in
     * source and not in the caller's batch.
     */
    private static MultiBufferSource.BufferSource owned;
    /**
     * Every builder created for owned, kept so release can call m_85730_ on each of them.
     */
    private static final List<BufferBuilder> builders = new ArrayList<>();
    /**
     * Set on every frame start and by release; the next render that goes offscreen redraws the
     * field and clears it, so all slots in a frame share one field image.
     */
    private static boolean dirty = true;
    /**
     * Set after any runtime error in render and cleared only on shader re-registration, so the
     * effect stays off until resources reload.
     */
    private static boolean failed;
    /**
     * Guards against re-entry: a render call made while another is running, for example from
     * inside the item callback, draws the item normally.
     */
    private static boolean drawing;
    private static long lastNanos;
    /**
     * Effect clock in seconds, advanced by frame and reset by logout.
     */
    private static double seconds;
    private static int generations;

    private NihilInventoryRenderer() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    private static boolean armor(ItemStack stack) {
        return stack.m_150930_(ModItems.NIHIL_HELMET.get())
                || stack.m_150930_(ModItems.NIHIL_CHESTPLATE.get())
                || stack.m_150930_(ModItems.NIHIL_LEGGINGS.get())
                || stack.m_150930_(ModItems.NIHIL_BOOTS.get());
    }

    /**
     * Decides which stacks get the effect; the eternity card qualifies only when
     * GoldenCardItem.isReversed holds for it.
     */
    public static boolean accepts(ItemStack stack) {
        return armor(stack) || tool(stack) || material(stack) || block(stack) || reversedEternityCard(stack)
                || stack.m_150930_(ModItems.NIHIL_BOTTLE.get())
                || stack.m_150930_(ModItems.NIHIL_APPLE.get());
    }

    private static boolean reversedEternityCard(ItemStack stack) {
        return stack.m_150930_(ModItems.GOLDEN_CARD_ETERNITY.get()) && GoldenCardItem.isReversed(stack);
    }

    private static boolean material(ItemStack stack) {
        return stack.m_150930_(ModItems.NIHIL_JADE.get()) || stack.m_150930_(ModItems.NIHIL_CUBE.get())
                || stack.m_150930_(ModItems.NIHIL_INGOT.get()) || breath(stack);
    }

    private static boolean breath(ItemStack stack) {
        return stack.m_150930_(ModItems.NIHIL_BREATH.get());
    }

    private static boolean block(ItemStack stack) {
        return stack.m_150930_(ModItems.NIHIL_BLOCK.get())
                || stack.m_150930_(ModItems.FRAMED_NIHIL_BLOCK.get())
                || stack.m_150930_(ModItems.CRACKED_NIHIL_BLOCK.get())
                || stack.m_150930_(ModItems.PATTERNED_NIHIL_BLOCK.get())
                || stack.m_150930_(ModItems.NIHIL_ROD.get());
    }

    private static boolean tool(ItemStack stack) {
        return stack.m_150930_(ModItems.NIHIL_AXE.get()) || stack.m_150930_(ModItems.NIHIL_HOE.get())
                || stack.m_150930_(ModItems.NIHIL_PICKAXE.get())
                || stack.m_150930_(ModItems.NIHIL_SHOVEL.get())
                || stack.m_150930_(ModItems.NIHIL_SCYTHE.get())
                || stack.m_150930_(ModItems.NIHIL_SWORD.get())
                || stack.m_150930_(ModItems.NIHIL_SPEAR.get());
    }

    /**
     * Maps the clock to a sweep progress in 0..1, or -1 when no sweep is running. For clock 54,
     * local is (54-12)%40=2, giving 0.25; for clock 30, local is 18, past the 8-second window,
     * giving -1.
     */
    private static float flowPhase(double clock) {
        if (clock < FLOW_FIRST) return -1.0F;
        double local = (clock - FLOW_FIRST) % FLOW_PERIOD;
        return local < FLOW_DURATION ? (float) (local / FLOW_DURATION) : -1.0F;
    }

    /**
     * Tells whether the item may skip the offscreen source pass and be drawn by the original
     * callback while the field still shows behind it. Every check below must pass: creative
     * inventory screen, no m_41790_, not the breath item, no sweep running, a finite non-negative
     * clock, GUI scale 1 or 2, and a pose that is exactly a 16/-16/16 scale with whole-pixel
     * translation. The model from m_174264_ must also fail both m_7521_ and m_7539_.
     */
    private static boolean directSource(ItemStack stack, double clock, int width, int height, PoseStack pose) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof CreativeModeInventoryScreen) || stack.m_41790_() || breath(stack)
                || flowPhase(clock) >= 0.0F || !Double.isFinite(clock) || clock < 0.0) return false;
        // The clock is cast to float before the modulo, so local is the float-rounded clock within
        // a 10-second cycle; the two ranges on the next line, near 2.15..2.45 and 7.26..7.64,
        // force the offscreen path.
        double local = (float) clock % 10.0;
        if (local >= 2.15 && local <= 2.45 || local >= 7.26 && local <= 7.64) return false;
        double scale = mc.m_91268_().m_85449_();
        if (scale != 1.0 && scale != 2.0) return false;
        // Any rotation, perspective, non-unit scale or fractional translation in the pose makes
        // this method return false.
        Matrix4f m = pose.m_85850_().m_252922_();
        float e = 0.0001F;
        if (Math.abs(m.m00() - 16.0F) > e || Math.abs(m.m11() + 16.0F) > e
                || Math.abs(m.m22() - 16.0F) > e || Math.abs(m.m01()) > e
                || Math.abs(m.m02()) > e || Math.abs(m.m03()) > e || Math.abs(m.m10()) > e
                || Math.abs(m.m12()) > e || Math.abs(m.m13()) > e || Math.abs(m.m20()) > e
                || Math.abs(m.m21()) > e || Math.abs(m.m23()) > e || Math.abs(m.m33() - 1.0F) > e
                || Math.abs(m.m30() - Math.round(m.m30())) > e || Math.abs(m.m31() - Math.round(m.m31())) > e) return false;
        BakedModel model = mc.m_91291_().m_174264_(stack, mc.f_91073_, mc.f_91074_, 0);
        return !model.m_7521_() && !model.m_7539_();
    }

    /**
     * Draws stack through the effect, or calls original with caller when the item is not accepted,
     * a shader is missing, the effect has failed, a call is already running,
     * GuiItemDrawBoundary.beforeOffscreen refuses, or the slot can't be projected. If the item
     * callback itself throws, the error is rethrown after cleanup; other errors are logged and the
     * item is drawn normally.
     */
    public static void render(GuiGraphics gui, ItemStack stack, PoseStack pose,
            Consumer<MultiBufferSource> original, MultiBufferSource caller) {
        if (!accepts(stack) || field == null || composite == null || failed || drawing) {
            original.accept(caller);
            return;
        }
        if (!GuiItemDrawBoundary.beforeOffscreen(gui)) {
            original.accept(caller);
            return;
        }
        Bounds bounds = Bounds.from(pose);
        if (bounds == null) {
            original.accept(caller);
            return;
        }
        drawing = true;
        boolean invoked = false;
        boolean callbackFailed = false;
        // Bottles, apples and blocks never take the source pass: they get only the background
        // composite, and the item is drawn afterwards by the callback with caller.
        boolean directModelBody = stack.m_150930_(ModItems.NIHIL_BOTTLE.get())
                || stack.m_150930_(ModItems.NIHIL_APPLE.get()) || block(stack);
        boolean quietBypass = !directModelBody && directSource(stack, seconds, bounds.width,
                bounds.height, pose);
        // The offscreen scope is chosen when the field must be redrawn, a resource is missing, or
        // the item needs the source pass; otherwise only the composite scope is used and ensure is
        // skipped.
        boolean needsOffscreen = dirty || background == null || quad == null
                || (!directModelBody && !quietBypass);
        try (GuiEffectScope scope = needsOffscreen
                ? GuiEffectScope.offscreen(3) : GuiEffectScope.composite(2)) {
            if (needsOffscreen) ensure();
            // Field pass: the fixed pipeline state that could alter the full-target quad is
            // switched off, and blending is disabled so the field overwrites background entirely.
            if (dirty) {
                background.m_83947_(false);
                RenderSystem.viewport(0, 0, CAP, CAP);
                RenderSystem.disableScissor();
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
                GuiEffectScope.unmaskAttachmentZero();
                privateRaster();
                RenderSystem.disableBlend();
                GuiEffectScope.setBlendAttachmentZero(false);
                RenderSystem.disableCull();
                // The field runs at half speed anchored at 1.1 s; for seconds 5.1 the uniform is
                // 1.1+4.0*0.5=3.1.
                field.m_173356_("Clock").m_5985_((float) (1.1 + (seconds - 1.1) * 0.5));
                quad.m_85921_();
                // The quad's vertices are already at clip-space corners, so identity matrices
                // cover the whole target.
                quad.m_253207_(new Matrix4f(), new Matrix4f(), field);
                VertexBuffer.m_85931_();
                generations++;
                dirty = false;
                // Goes back to the caller's framebuffer and state before anything is composited
                // onto the screen.
                scope.restoreDestination();
            }
            // These defaults switch the composite shader into plain background mode; the source
            // pass overrides them later.
            composite.m_173356_("Faults").m_5985_(0.0F);
            composite.m_173356_("FlowPhase").m_5985_(-1.0F);
            composite.m_173356_("BreathMode").m_5985_(0.0F);
            composite.m_173356_("HasDepth").m_5985_(0.0F);
            composite.m_173356_("SourceScale").m_7971_(1.0F, 1.0F);
            composite.m_173350_("Image", background.m_83975_());
            composite.m_173350_("Depth", background.m_83975_());
            // The background covers 1.125 times the slot bounds about their centre; for the breath
            // item it is first moved by -0.0175 of the slot height.
            Bounds bgBounds = breath(stack) ? bounds.shiftedY(-0.0175F).expanded(1.125F) : bounds.expanded(1.125F);
            drawComposite(bgBounds, false);
            if (!directModelBody && !quietBypass) {
                pose.m_85836_();
                try {
                    // A copy of the projection is kept because the live matrix is overwritten with
                    // the crop below and has to be restored.
                    Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
                    source.m_83947_(false);
                    RenderSystem.viewport(0, 0, bounds.width, bounds.height);
                    RenderSystem.disableScissor();
                    RenderSystem.colorMask(true, true, true, true);
                    GuiEffectScope.unmaskAttachmentZero();
                    GL11.glDisable(GL11.GL_STENCIL_TEST);
                    GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
                    privateRaster();
                    RenderSystem.depthMask(true);
                    RenderSystem.enableDepthTest();
                    // Clears source to transparent black, depth included, so an item drawn earlier
                    // in the frame can't show through; the target is bound again afterwards for
                    // the draw.
                    source.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
                    source.m_83954_(Minecraft.f_91002_);
                    source.m_83947_(false);
                    RenderSystem.viewport(0, 0, bounds.width, bounds.height);
                    // The crop stretches the slot's screen rectangle across the whole viewport, so
                    // the item fills the width x height corner of source.
                    RenderSystem.getProjectionMatrix().set(bounds.crop(projection));
                    try {
                        // invoked is set before the call, so the item is not drawn a second time
                        // with caller even if the callback throws.
                        invoked = true;
                        try {
                            original.accept(owned);
                        } catch (RuntimeException error) {
                            callbackFailed = true;
                            throw error;
                        }
                        // Flushes the batched geometry into source while its framebuffer and the
                        // cropped projection are still in effect.
                        owned.m_109911_();
                    } finally {
                        // Restores the projection on every exit, including a failing callback.
                        RenderSystem.getProjectionMatrix().set(projection);
                    }
                    scope.restoreDestination();
                    composite.m_173356_("Faults").m_5985_(1.0F);
                    composite.m_173356_("HasDepth").m_5985_(1.0F);
                    composite.m_173356_("BreathMode").m_5985_(breath(stack) ? 1.0F : 0.0F);
                    // Only the width x height corner of the 128x128 target holds the item, so the
                    // shader scales its lookups; a 32-pixel slot gives 0.25.
                    composite.m_173356_("SourceScale").m_7971_(bounds.width / (float) CAP,
                            bounds.height / (float) CAP);
                    // Only armor, tools, materials and the reversed eternity card take part in the
                    // flow sweep; the others keep -1.
                    float phase = armor(stack) || tool(stack) || material(stack) || reversedEternityCard(stack)
                            ? flowPhase(seconds) : -1.0F;
                    composite.m_173356_("FlowPhase").m_5985_(phase);
                    // During a sweep the shader also gets the texel size of the item's first model
                    // sprite from m_6160_.
                    if (phase >= 0.0F) {
                        SpriteContents sprite = Minecraft.m_91087_().m_91291_().m_174264_(stack,
                                Minecraft.m_91087_().f_91073_, Minecraft.m_91087_().f_91074_, 0)
                                .m_6160_().m_245424_();
                        composite.m_173356_("FlowTexels").m_7971_(sprite.m_246492_(), sprite.m_245330_());
                    }
                    // The composite now samples the item's own colour and depth, and drawComposite
                    // writes depth so later GUI drawing is depth-tested against it.
                    composite.m_173350_("Image", source.m_83975_());
                    composite.m_173350_("Depth", source.m_83980_());
                    drawComposite(bounds, true);
                } finally {
                    pose.m_85849_();
                }
            }
        } catch (RuntimeException error) {
            // Any runtime error turns the effect off and frees every GL resource, so a broken
            // state isn't hit again every frame.
            failed = true;
            release();
            LogUtils.getLogger().error("[NihilInventory] Disabled until resource reload", error);
            // Only errors raised by the callback go back to the caller; the effect's own errors
            // are swallowed and the item is drawn by the line below.
            if (callbackFailed) throw error;
        } finally {
            drawing = false;
        }
        // Runs for bottles, apples, blocks, quiet bypasses and failures before the source pass,
        // drawing the item normally on top of the composited background.
        if (!invoked) original.accept(caller);
    }

    /**
     * Turns off colour logic ops, polygon offset and line or point fill, any of which would
     * distort the offscreen raster.
     */
    private static void privateRaster() {
        RenderSystem.disableColorLogicOp();
        RenderSystem.disablePolygonOffset();
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
    }

    /**
     * Draws the composite shader over b using premultiplied-alpha blending, ONE and
     * ONE_MINUS_SRC_ALPHA for colour and alpha. Depth writes are on only for the item pass; the
     * background pass tests depth with LEQUAL but writes none.
     */
    private static void drawComposite(Bounds b, boolean writeDepth) {
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        GuiEffectScope.setBlendAttachmentZero(true);
        RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(writeDepth);
        // The shader gets the rectangle in normalised device coordinates plus the plane depth, and
        // places the full-screen quad itself.
        composite.m_173356_("Bounds").m_5805_(b.x, b.y, b.X, b.Y);
        composite.m_173356_("PlaneDepth").m_5985_(b.depth);
        composite.m_173356_("Clock").m_5985_((float) seconds);
        quad.m_85921_();
        quad.m_253207_(new Matrix4f(), new Matrix4f(), composite);
        VertexBuffer.m_85931_();
    }

    /**
     * Every builder is registered in builders so release can free it; call this only through
     * ensure.
     */
    private static BufferBuilder builder() {
        BufferBuilder b = new BufferBuilder(2048);
        builders.add(b);
        return b;
    }

    /**
     * Creates each missing resource. Both targets are CAP square: background has no depth and uses
     * linear filtering, source has depth and nearest filtering. Repeated calls do nothing once
     * everything exists.
     */
    private static void ensure() {
        if (background == null) {
            background = new TextureTarget(CAP, CAP, false, Minecraft.f_91002_);
            background.m_83936_(GL11.GL_LINEAR);
        }
        if (source == null) {
            source = new TextureTarget(CAP, CAP, true, Minecraft.f_91002_);
            source.m_83936_(GL11.GL_NEAREST);
        }
        if (owned == null) {
            // Seven render types get their own builders, kept in insertion order by the
            // LinkedHashMap; any other type shares the extra builder passed as the second
            // argument.
            LinkedHashMap<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
            for (RenderType type : new RenderType[] {
                    RenderType.m_110481_(), RenderType.m_110484_(), RenderType.m_110490_(),
                    RenderType.m_110493_(), RenderType.m_110487_(), RenderType.m_110496_(),
                    RenderType.m_110499_() }) fixed.put(type, builder());
            owned = MultiBufferSource.m_109900_(fixed, builder());
        }
        // Four corners at clip-space plus and minus one with z 0, uploaded once as a static quad
        // shared by both shader passes.
        if (quad == null) {
            BufferBuilder b = new BufferBuilder(256);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            b.m_5483_(-1.0, -1.0, 0.0).m_5752_();
            b.m_5483_(1.0, -1.0, 0.0).m_5752_();
            b.m_5483_(1.0, 1.0, 0.0).m_5752_();
            b.m_5483_(-1.0, 1.0, 0.0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_();
            quad.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Destroys the targets and the quad inside scopes that put the GL state back afterwards. Each
     * release step logs its own failure without stopping the others, and the finally block always
     * drops every reference and sets dirty so ensure rebuilds everything on next use.
     */
    private static void release() {
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            try {
                if (background != null) background.m_83930_();
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("[NihilInventory] Background release failed", error);
            }
            try {
                if (source != null) source.m_83930_();
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("[NihilInventory] Source release failed", error);
            }
            try {
                if (quad != null) quad.close();
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("[NihilInventory] Quad release failed", error);
            }
        } finally {
            background = null;
            source = null;
            quad = null;
            owned = null;
            builders.forEach(BufferBuilder::m_85730_);
            builders.clear();
            dirty = true;
        }
    }

    /**
     * Advances the clock once per rendered frame, at START only.
     */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        long now = Util.m_137569_();
        // The first frame after a reset only records a timestamp, and no time passes while
        // m_91104_ holds.
        if (lastNanos != 0L && !Minecraft.m_91087_().m_91104_()) {
            // Each step is capped at a quarter second, so a two-second stall adds only 0.25 to the
            // clock.
            seconds += Math.min(0.25, (now - lastNanos) / 1_000_000_000.0);
        }
        lastNanos = now;
        dirty = true;
    }

    /**
     * Besides freeing resources, zeroing the clock restarts the flow schedule, so the first sweep
     * comes 12 seconds after the next login.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
        seconds = 0.0;
        lastNanos = 0L;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // GL resources may be freed only on the render thread, so release is queued through
        // recordRenderCall, and only for levels where m_5776_ holds.
        if (event.getLevel().m_5776_()) RenderSystem.recordRenderCall(NihilInventoryRenderer::release);
    }

    /**
     * Screen rectangle of a slot in normalised device coordinates (x,y lower corner, X,Y upper),
     * with its window depth in 0..1 and its pixel size.
     */
    private record Bounds(float x, float y, float X, float Y, float depth,
            int width, int height) {
        /**
         * Projects the corners of the unit square, -0.5 to 0.5, through projection, model-view and
         * pose; returns null if any corner has w at or below zero or a non-finite value, or the
         * rectangle is empty.
         */
        static Bounds from(PoseStack pose) {
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
            float x = Float.POSITIVE_INFINITY;
            float y = x;
            float X = -x;
            float Y = -x;
            float depth = 0.0F;
            for (int i = 0; i < 4; i++) {
                Vector4f v = mvp.transform(new Vector4f(((i & 1) == 0 ? -0.5F : 0.5F),
                        ((i & 2) == 0 ? -0.5F : 0.5F), 0.0F, 1.0F));
                if (v.w <= 0.0F || !Float.isFinite(v.x + v.y + v.z + v.w)) return null;
                x = Math.min(x, v.x / v.w);
                X = Math.max(X, v.x / v.w);
                y = Math.min(y, v.y / v.w);
                Y = Math.max(Y, v.y / v.w);
                // Each pass overwrites depth, so the last corner's value is kept: NDC z mapped
                // from -1..1 to 0..1.
                depth = v.z / v.w * 0.5F + 0.5F;
            }
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            if (X <= x || Y <= y) return null;
            // NDC spans two units across the viewport, so pixels are span*viewport/2; a 0.1 span
            // on a 640-pixel viewport gives 32, and the result is clamped to 16..CAP.
            return new Bounds(x, y, X, Y, depth,
                    Math.max(16, Math.min(CAP, (int) Math.ceil((X - x) * viewport[2] * 0.5F))),
                    Math.max(16, Math.min(CAP, (int) Math.ceil((Y - y) * viewport[3] * 0.5F))));
        }

        /**
         * Scales the rectangle about its centre and keeps depth and pixel size; 1.125 adds 6.25%
         * on each side.
         */
        Bounds expanded(float factor) {
            float cx = (x + X) * 0.5F;
            float cy = (y + Y) * 0.5F;
            float hx = (X - x) * 0.5F * factor;
            float hy = (Y - y) * 0.5F * factor;
            return new Bounds(cx - hx, cy - hy, cx + hx, cy + hy, depth, width, height);
        }

        /**
         * Moves the rectangle by a fraction of its height; in NDC a negative fraction moves it
         * down.
         */
        Bounds shiftedY(float slotFraction) {
            float dy = (Y - y) * slotFraction;
            return new Bounds(x, y + dy, X, Y + dy, depth, width, height);
        }

        /**
         * Maps this rectangle onto the full -1..1 range after the parent projection. For x=-0.2
         * and X=0 the centre is -0.1 and the scale is 10, so x goes to (-0.2+0.1)*10=-1.
         */
        Matrix4f crop(Matrix4f parent) {
            return new Matrix4f()
                    .scale(2.0F / (X - x), 2.0F / (Y - y), 1.0F)
                    .translate(-(X + x) * 0.5F, -(Y + y) * 0.5F, 0.0F)
                    .mul(parent);
        }
    }

    /**
     * Snapshots GL state at construction. destination puts back framebuffers, viewport, scissor,
     * stencil, sRGB, logic op, polygon offset and mode and the colour mask; close puts back vertex
     * bindings, texture matrix and clear values.
     */
    private static final class Bindings implements AutoCloseable {
        final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int[] viewport = new int[4];
        final int[] box = new int[4];
        final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        final boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        final boolean logic = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
        final boolean offset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
        final int[] polygon = new int[2];
        final ByteBuffer mask = BufferUtils.createByteBuffer(4);
        final Matrix4f texture = new Matrix4f(RenderSystem.getTextureMatrix());
        final float[] clear = new float[4];
        final double depth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);

        Bindings() {
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
            GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygon);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
        }

        void destination() {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (scissor) RenderSystem.enableScissor(box[0], box[1], box[2], box[3]);
            else RenderSystem.disableScissor();
            if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
            else GL11.glDisable(GL11.GL_STENCIL_TEST);
            if (srgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
            else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            if (logic) RenderSystem.enableColorLogicOp();
            else RenderSystem.disableColorLogicOp();
            if (offset) RenderSystem.enablePolygonOffset();
            else RenderSystem.disablePolygonOffset();
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygon[0]);
            RenderSystem.colorMask(mask.get(0) != 0, mask.get(1) != 0,
                    mask.get(2) != 0, mask.get(3) != 0);
        }

        /**
         * Calls m_231208_ first, then binds the saved vertex array and array buffer directly.
         */
        @Override public void close() {
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.setTextureMatrix(texture);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
            GL11.glClearDepth(depth);
        }
    }

    /**
     * Registered on the mod event bus, unlike the outer class, because shader registration is a
     * mod-bus event.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class InventoryResources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // Frees everything and clears both shaders before loading, so render falls back to
            // normal drawing until the callbacks below store the new instances; failed is reset
            // here too.
            release();
            field = null;
            composite = null;
            failed = false;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_inventory_field"), DefaultVertexFormat.f_85814_),
                    s -> field = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_inventory_composite"), DefaultVertexFormat.f_85814_),
                    s -> composite = s);
        }
    }
}
