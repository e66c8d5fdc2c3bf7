/*
 * Draws the mod's void items in GUI item slots over an animated shader background, falling back to
 * the normal draw when it cannot run. Each render tick marks the shared 128x128 background field
 * stale, and the first item drawn in that frame redraws it. Each item then gets the background
 * composited behind slightly enlarged screen bounds. For bottle and apple the caller then draws
 * the item normally. Other items are rendered offscreen into a depth target with a cropped
 * projection and composited back, with a timed flow sweep for armor and tools. The targets, quad
 * and buffer source are static, created lazily by ensure and freed by release on error, logout,
 * level unload and shader reload.
 */
package com.renvivel.goeticlegacy.client.visual.voidinventory;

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
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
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
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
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
public final class VoidInventoryRenderer {
    /**
     * Side length of both offscreen targets, and the upper clamp on an item's offscreen pixel
     * size.
     */
    private static final int CAP = 128;
    /**
     * The flow timing below is in clock seconds: first sweep at 12, one every 40 after that, each
     * lasting 8.
     */
    private static final double FLOW_FIRST = 12D;
    private static final double FLOW_PERIOD = 40D;
    private static final double FLOW_DURATION = 8D;
    private static ShaderInstance field;
    private static ShaderInstance composite;
    private static TextureTarget background;
    private static TextureTarget source;
    private static VertexBuffer quad;
    private static MultiBufferSource.BufferSource owned;
    private static final List<BufferBuilder> builders = new ArrayList<>();
    /**
     * Set at the start of each render tick and cleared once the background has been redrawn.
     */
    private static boolean dirty = true;
    /**
     * Once set, every render call falls back to the original draw until shader registration clears
     * it.
     */
    private static boolean failed;
    /**
     * Re-entrancy guard: a render call made from inside the callback goes straight to the original
     * draw.
     */
    private static boolean drawing;
    private static long lastNanos;
    /**
     * Accumulated clock that drives both shaders and the flow sweep.
     */
    private static double seconds;
    private static int generations;

    private VoidInventoryRenderer() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    private static boolean armor(ItemStack stack) {
        return stack.m_150930_(ModItems.VOID_HELMET.get()) || stack.m_150930_(ModItems.VOID_CHESTPLATE.get())
                || stack.m_150930_(ModItems.VOID_LEGGINGS.get()) || stack.m_150930_(ModItems.VOID_BOOTS.get());
    }

    public static boolean accepts(ItemStack stack) {
        return armor(stack) || tool(stack) || stack.m_150930_(ModItems.VOID_BOTTLE.get()) || stack.m_150930_(ModItems.VOID_APPLE.get());
    }

    private static boolean tool(ItemStack stack) {
        return stack.m_150930_(ModItems.VOID_AXE.get()) || stack.m_150930_(ModItems.VOID_HOE.get())
                || stack.m_150930_(ModItems.VOID_PICKAXE.get()) || stack.m_150930_(ModItems.VOID_SHOVEL.get())
                || stack.m_150930_(ModItems.VOID_SCYTHE.get()) || stack.m_150930_(ModItems.VOID_SWORD.get())
                || stack.m_150930_(ModItems.VOID_SPEAR.get());
    }

    // Progress 0..1 of the current flow sweep, or -1 between sweeps.
    private static float flowPhase(double clock) {
        // Example: a clock of 55 gives (55-12)%40 = 3, which is under 8, so the phase is 3/8 =
        // 0.375. A clock of 30 gives 18, so -1. A clock of 10 gives -1 at once.
        if (clock < FLOW_FIRST) return -1F;
        double local = (clock - FLOW_FIRST) % FLOW_PERIOD;
        return local < FLOW_DURATION ? (float) (local / FLOW_DURATION) : -1F;
    }

    public static void render(GuiGraphics gui, ItemStack stack, PoseStack pose, Consumer<MultiBufferSource> original,
            MultiBufferSource caller) {
        // Any one of these sends the item down the unmodified path with the caller's buffer
        // source.
        if (!accepts(stack) || field == null || composite == null || failed || drawing) {
            original.accept(caller);
            return;
        }
        gui.m_280262_();
        Bounds bounds = Bounds.from(pose);
        // Null when the item quad cannot be projected, so the item is drawn normally.
        if (bounds == null) {
            original.accept(caller);
            return;
        }
        drawing = true;
        // invoked stops the final fallback from drawing the item a second time. callbackFailed
        // separates errors from the caller's callback, which are rethrown, from this renderer's
        // own errors, which are logged and absorbed.
        boolean invoked = false;
        boolean callbackFailed = false;
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            ensure();
            // Redraw the shared background field at most once per frame.
            if (dirty) {
                // Forces a known raster state into the CAP-sized background target, independent of
                // whatever the host GUI left set.
                background.m_83947_(false);
                RenderSystem.viewport(0, 0, CAP, CAP);
                RenderSystem.disableScissor();
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
                RenderSystem.colorMask(true, true, true, true);
                privateRaster();
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                // The field clock runs at half speed around an offset: seconds 5.1 gives 1.1 + 4.0
                // * 0.5 = 3.1.
                field.m_173356_("Clock").m_5985_((float) (1.1D + (seconds - 1.1D) * 0.5D));
                quad.m_85921_();
                quad.m_253207_(new Matrix4f(), new Matrix4f(), field);
                VertexBuffer.m_85931_();
                generations++;
                dirty = false;
            }
            // Restores the caller's framebuffers, viewport, scissor and raster flags captured in
            // bindings.
            bindings.destination();
            // First pass draws the background alone: no faults, no sweep, no depth. Scale 1 is
            // used because the field fills the whole target, and the background texture also fills
            // the Depth slot.
            composite.m_173356_("Faults").m_5985_(0F);
            composite.m_173356_("FlowPhase").m_5985_(-1F);
            composite.m_173356_("HasDepth").m_5985_(0F);
            composite.m_173356_("SourceScale").m_7971_(1F, 1F);
            composite.m_173350_("Image", background.m_83975_());
            composite.m_173350_("Depth", background.m_83975_());
            // Enlarged by 1/8 so the field extends past the item edges. Depth is not written, so
            // the item can still draw over it.
            drawComposite(bounds.expanded(1.125F), false);
            pose.m_85836_();
            try {
                // Bottle and apple get only the background. The early return still runs the
                // enclosing finally blocks, and invoked stays true so nothing is drawn twice.
                if (stack.m_150930_(ModItems.VOID_BOTTLE.get()) || stack.m_150930_(ModItems.VOID_APPLE.get())) {
                    invoked = true;
                    try {
                        original.accept(caller);
                    } catch (RuntimeException error) {
                        callbackFailed = true;
                        throw error;
                    }
                    return;
                }
                // Render the item offscreen with a projection cropped to its screen bounds.
                Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
                source.m_83947_(false);
                RenderSystem.viewport(0, 0, bounds.width, bounds.height);
                RenderSystem.disableScissor();
                RenderSystem.colorMask(true, true, true, true);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
                privateRaster();
                RenderSystem.depthMask(true);
                // Depth is on here because the composite later samples this target's depth.
                RenderSystem.enableDepthTest();
                source.m_83931_(0F, 0F, 0F, 0F);
                source.m_83954_(Minecraft.f_91002_);
                source.m_83947_(false);
                RenderSystem.viewport(0, 0, bounds.width, bounds.height);
                // Writes into the shared projection matrix in place, so the restore below is
                // required for later GUI drawing.
                RenderSystem.getProjectionMatrix().set(bounds.crop(projection));
                try {
                    invoked = true;
                    try {
                        // The item is drawn through owned, not through the caller's source, so its
                        // geometry ends up in the offscreen target.
                        original.accept(owned);
                    } catch (RuntimeException error) {
                        callbackFailed = true;
                        throw error;
                    }
                    owned.m_109911_();
                } finally {
                    RenderSystem.getProjectionMatrix().set(projection);
                }
                bindings.destination();
                composite.m_173356_("Faults").m_5985_(1F);
                composite.m_173356_("HasDepth").m_5985_(1F);
                // The part of the CAP target the item used: a 32x48 item gives 0.25 by 0.375.
                composite.m_173356_("SourceScale").m_7971_(bounds.width / (float) CAP, bounds.height / (float) CAP);
                // Only armor and tools get the sweep. Every other item passes -1.
                float phase = armor(stack) || tool(stack) ? flowPhase(seconds) : -1F;
                composite.m_173356_("FlowPhase").m_5985_(phase);
                // The item's sprite size is looked up only while a sweep is active.
                if (phase >= 0F) {
                    SpriteContents sprite = Minecraft.m_91087_().m_91291_().m_174264_(stack,
                            Minecraft.m_91087_().f_91073_, Minecraft.m_91087_().f_91074_, 0)
                            .m_6160_().m_245424_();
                    composite.m_173356_("FlowTexels").m_7971_(sprite.m_246492_(), sprite.m_245330_());
                }
                composite.m_173350_("Image", source.m_83975_());
                composite.m_173350_("Depth", source.m_83980_());
                drawComposite(bounds, true);
            } finally {
                pose.m_85849_();
            }
        } catch (RuntimeException error) {
            failed = true;
            release();
            LogUtils.getLogger().error("[VoidInventory] Disabled until resource reload", error);
            if (callbackFailed) throw error;
        } finally {
            drawing = false;
        }
        if (!invoked) original.accept(caller);
    }

    private static void privateRaster() {
        RenderSystem.disableColorLogicOp();
        RenderSystem.disablePolygonOffset();
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
    }

    /**
     * Blends with factors ONE and ONE_MINUS_SRC_ALPHA and tests depth against PlaneDepth with
     * LEQUAL. The quad is drawn with identity matrices because its vertices are already in clip
     * space.
     */
    private static void drawComposite(Bounds b, boolean writeDepth) {
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(writeDepth);
        composite.m_173356_("Bounds").m_5805_(b.x, b.y, b.X, b.Y);
        composite.m_173356_("PlaneDepth").m_5985_(b.depth);
        composite.m_173356_("Clock").m_5985_((float) seconds);
        quad.m_85921_();
        quad.m_253207_(new Matrix4f(), new Matrix4f(), composite);
        VertexBuffer.m_85931_();
    }

    /**
     * Each builder is recorded so release can process all of them when it tears down the owned
     * source.
     */
    private static BufferBuilder builder() {
        var b = new BufferBuilder(2048);
        builders.add(b);
        return b;
    }

    /**
     * Each object is checked on its own, so whatever release nulled is rebuilt on the next render.
     * Background has no depth and linear filtering. Source has depth and nearest filtering. The
     * owned source gives the same seven glint types as VoidGlint their own builders, plus one
     * shared fallback.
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
            var fixed = new LinkedHashMap<RenderType, BufferBuilder>();
            for (RenderType type : new RenderType[] {
                    RenderType.m_110481_(), RenderType.m_110484_(), RenderType.m_110490_(), RenderType.m_110493_(),
                    RenderType.m_110487_(), RenderType.m_110496_(), RenderType.m_110499_()
            }) fixed.put(type, builder());
            owned = MultiBufferSource.m_109900_(fixed, builder());
        }
        if (quad == null) {
            // Fullscreen quad in clip space.
            var b = new BufferBuilder(256);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            b.m_5483_(-1, -1, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_5752_();
            b.m_5483_(-1, 1, 0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_();
            quad.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Each delete has its own try, so one failure does not skip the rest. The finally always nulls
     * everything and marks the background stale, so ensure starts fresh.
     */
    private static void release() {
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            try {
                if (background != null) background.m_83930_();
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("[VoidInventory] Background release failed", error);
            }
            try {
                if (source != null) source.m_83930_();
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("[VoidInventory] Source release failed", error);
            }
            try {
                if (quad != null) quad.close();
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("[VoidInventory] Quad release failed", error);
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

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Runs once per frame. The END phase is ignored.
        if (event.phase != TickEvent.Phase.START) return;
        long now = Util.m_137569_();
        // The first tick only records a timestamp. After that, each step is capped at 0.25 s, so a
        // 1 s stall adds 0.25, and no time is added while m_91104_ is true.
        if (lastNanos != 0L && !Minecraft.m_91087_().m_91104_()) seconds += Math.min(0.25D, (now - lastNanos) / 1_000_000_000D);
        lastNanos = now;
        dirty = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting the clock also restarts the sweep schedule, so the first sweep comes at 12 s
        // again.
        release();
        seconds = 0D;
        lastNanos = 0L;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Frees resources only for levels whose m_5776_ check is true, and defers the work to the
        // render thread.
        if (event.getLevel().m_5776_()) RenderSystem.recordRenderCall(VoidInventoryRenderer::release);
    }

    /**
     * An NDC rectangle: x and X are the min and max on the horizontal axis, y and Y on the
     * vertical. It also holds a 0..1 depth and the clamped pixel size of the offscreen render.
     */
    private record Bounds(float x, float y, float X, float Y, float depth, int width, int height) {
        // Projects the unit item quad to NDC bounds; null if it is behind the camera or degenerate.
        static Bounds from(PoseStack pose) {
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
                    .mul(pose.m_85850_().m_252922_());
            float x = Float.POSITIVE_INFINITY, y = x, X = -x, Y = -x, depth = 0F;
            for (int i = 0; i < 4; i++) {
                // Bits of i pick the corners: 0 is (-0.5,-0.5), 1 is (0.5,-0.5), 2 is (-0.5,0.5),
                // 3 is (0.5,0.5), all on the z=0 plane.
                var v = mvp.transform(new Vector4f((i & 1) == 0 ? -0.5F : 0.5F, (i & 2) == 0 ? -0.5F : 0.5F, 0F, 1F));
                if (v.w <= 0F || !Float.isFinite(v.x + v.y + v.z + v.w)) return null;
                x = Math.min(x, v.x / v.w);
                X = Math.max(X, v.x / v.w);
                y = Math.min(y, v.y / v.w);
                Y = Math.max(Y, v.y / v.w);
                // Maps NDC z from -1..1 to 0..1. Each corner overwrites it, so the value of corner
                // (0.5,0.5) is the one kept.
                depth = v.z / v.w * 0.5F + 0.5F;
            }
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            if (X <= x || Y <= y) return null;
            // NDC span times half the viewport gives pixels, clamped to 16..CAP. A span of 0.1 on
            // a 1920-wide viewport gives 96, and 0.2 gives 192, which clamps to 128.
            return new Bounds(x, y, X, Y, depth,
                    Math.max(16, Math.min(CAP, (int) Math.ceil((X - x) * viewport[2] * 0.5F))),
                    Math.max(16, Math.min(CAP, (int) Math.ceil((Y - y) * viewport[3] * 0.5F))));
        }

        /**
         * Scales around the centre and keeps the pixel size: a 0.2-wide box with factor 1.125
         * becomes 0.225 wide.
         */
        Bounds expanded(float factor) {
            float cx = (x + X) * 0.5F, cy = (y + Y) * 0.5F;
            float hx = (X - x) * 0.5F * factor, hy = (Y - y) * 0.5F * factor;
            return new Bounds(cx - hx, cy - hy, cx + hx, cy + hy, depth, width, height);
        }

        // Maps these bounds onto the full clip space so the item fills the offscreen target.
        Matrix4f crop(Matrix4f parent) {
            // The translation applies to points first, then the scale. For x from -0.5 to -0.3 the
            // shift is +0.4 and the scale 10, so -0.5 maps to -1 and -0.3 maps to 1.
            return new Matrix4f().scale(2F / (X - x), 2F / (Y - y), 1F)
                    .translate(-(X + x) * 0.5F, -(Y + y) * 0.5F, 0F)
                    .mul(parent);
        }
    }

    // Snapshot of GL state that is restored after offscreen drawing.
    private static final class Bindings implements AutoCloseable {
        /**
         * Every field is read from GL when the object is built, at the start of each try block.
         */
        final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int[] viewport = new int[4], box = new int[4], polygon = new int[2];
        final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        final boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        final boolean logic = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
        final boolean offset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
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

        /**
         * Reapplies the captured framebuffer, viewport, scissor, stencil, sRGB, logic-op,
         * polygon-offset, fill-mode and color-mask state. It is called between passes, not from
         * close.
         */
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
            RenderSystem.colorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
        }

        @Override
        public void close() {
            // close restores the vertex array, array buffer, texture matrix and clear values,
            // which destination leaves alone.
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.setTextureMatrix(texture);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
            GL11.glClearDepth(depth);
        }
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class InventoryResources {

        /**
         * Releases the old GPU objects and nulls both shaders, so render falls back until the
         * callbacks store the new ones. It also clears failed, which gives the renderer another
         * try after a reload.
         */
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            VoidInventoryRenderer.release();
            field = null;
            composite = null;
            failed = false;
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("void_inventory_field"),
                    DefaultVertexFormat.f_85814_), shader -> field = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("void_inventory_composite"),
                    DefaultVertexFormat.f_85814_), shader -> composite = shader);
        }
    }
}
