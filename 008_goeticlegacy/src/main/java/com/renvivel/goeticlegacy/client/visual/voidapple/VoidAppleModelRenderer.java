/*
 * Draws two 3D models, an apple and a bottle, for items and for a placed bottle block, using
 * meshes that a reload listener loads from model JSON. When both shaders are registered, draw
 * renders the mesh into a shared offscreen target sized to the model's projected screen bounds and
 * then composites that image back with a clip-space quad. Otherwise fallback writes the mesh
 * straight into the supplied buffer source, one pass per texture. While a shader pack is active,
 * non-GUI draws are queued as Replay records and drawn later through renderPending. GPU objects
 * are created lazily by ensure and freed by release; the shaders, target, quad, flags and clock
 * are static and shared by every renderer instance.
 */
package com.renvivel.goeticlegacy.client.visual.voidapple;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.voidinventory.VoidGlint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/** 3D item/block renderer with an offscreen material pass, a plain fallback, and foil. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidAppleModelRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * The two static model records hold the meshes and GPU buffers for every renderer instance;
     * instances only choose between them through the bottle field.
     */
    private static final ModelData APPLE = new ModelData("void_apple", false);
    private static final ModelData BOTTLE = new ModelData("void_bottle", true);
    /**
     * Both shaders are set by registration callbacks and cleared when shaders are registered
     * again; while either is null, render takes the fallback path.
     */
    private static ShaderInstance surface;
    private static ShaderInstance composite;
    private static VertexBuffer quad;
    private final boolean bottle;
    /**
     * The offscreen color and depth target is CAP by CAP pixels and is shared by both models; each
     * draw uses only its lower-left crop-sized region.
     */
    private static TextureTarget target;
    /**
     * Set when draw throws and cleared only when a resource reload applies new meshes, so a single
     * failure keeps the fallback path until then.
     */
    private static boolean failed;
    /**
     * True while draw runs, so any nested render call falls back and renderPending returns without
     * draining its queue.
     */
    private static boolean drawing;
    /**
     * Zero means there is no earlier frame sample, so the next frame only records the time and
     * does not advance the clock.
     */
    private static long lastNanos;
    /**
     * Animation clock in seconds, kept in the range from 0 up to but not including 10, passed to
     * the shaders as uTime and Clock.
     */
    private static double seconds;

    private static final class ModelData {
        final ResourceLocation model;
        final ResourceLocation[] textures;
        final boolean bottle;
        VoidAppleModelMesh mesh;
        VertexBuffer body;
        VertexBuffer foil;
        /**
         * Holds one buffer per texture index, matching textures; a slot stays null when no
         * decoration vertex uses that texture.
         */
        final VertexBuffer[] decoration;

        ModelData(String name, boolean bottle) {
            this.bottle = bottle;
            model = id("models/item/3d/" + name + ".json");
            // The bottle has two textures and the apple one, so the bottle gets two decoration
            // slots and two fallback passes.
            textures = bottle
                ? new ResourceLocation[] { id("textures/item/3d/void_bottle.png"),
                    id("textures/item/3d/void_bottle_outline.png") }
                : new ResourceLocation[] { id("textures/item/3d/void_apple.png") };
            decoration = new VertexBuffer[textures.length];
        }
    }
    /**
     * Upper bound in pixels for each crop side and the size of the offscreen target; the composite
     * receives the crop size as a fraction of it.
     */
    private static final int CAP = 512;
    /**
     * Limits the combined size of both queues, so one frame can hold at most 128 deferred draws.
     */
    private static final int MAX_REPLAYS = 128;
    private static final ArrayDeque<Replay> worldReplays = new ArrayDeque<>();
    private static final ArrayDeque<Replay> handReplays = new ArrayDeque<>();
    /**
     * Level object captured by beginLevel; queued draws are accepted and replayed only while
     * Minecraft.m_91087_().f_91073_ is still this same object.
     */
    private static ClientLevel replayLevel;
    private static boolean collecting;

    /**
     * Stores the matrices and clock value from queue time, so a later replay draws with the state
     * that existed when the item was rendered.
     */
    private record Replay(boolean bottle, Matrix4f view, Matrix4f projection, float clock, boolean foil) {}

    /**
     * Discards anything still queued and starts collecting again; collection stays off when no
     * level is present.
     */
    public static void beginLevel() {
        clearPending();
        replayLevel = Minecraft.m_91087_().f_91073_;
        collecting = replayLevel != null;
    }

    private static void clearPending() {
        worldReplays.clear();
        handReplays.clear();
        replayLevel = null;
        collecting = false;
    }

    /**
     * Drains either the hand queue or the world queue, but only when no mirror capture is running,
     * the level is unchanged, a shader pack is active and the material path is usable. The finally
     * block empties the chosen queue even when drawing is skipped. A hands call also clears
     * everything and turns collecting off, so nothing more is queued until beginLevel runs again.
     */
    public static void renderPending(boolean hands) {
        ArrayDeque<Replay> queue = hands ? handReplays : worldReplays;
        try {
            if (MirrorReflectionRenderer.isCapturing()
                || replayLevel != Minecraft.m_91087_().f_91073_
                || !Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())
                || surface == null || composite == null || failed || drawing) return;
            while (!queue.isEmpty()) {
                var replay = queue.removeFirst();
                try {
                    draw(replay.bottle() ? BOTTLE : APPLE, replay.view(), replay.projection(),
                        replay.clock(), replay.foil());
                } catch (RuntimeException error) {
                    clearPending();
                    return;
                }
            }
        } finally {
            queue.clear();
            if (hands) clearPending();
        }
    }

    public VoidAppleModelRenderer() { this(false); }
    private VoidAppleModelRenderer(boolean bottle) {
        super(Minecraft.m_91087_().m_167982_(),
              Minecraft.m_91087_().m_167973_());
        this.bottle = bottle;
    }

    public static IClientItemExtensions extension() { return extension(false); }
    public static IClientItemExtensions bottleExtension() { return extension(true); }

    /**
     * Each extension creates its renderer on the first getCustomRenderer call and returns that
     * same instance afterwards.
     */
    private static IClientItemExtensions extension(boolean bottle) {
        return new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new VoidAppleModelRenderer(bottle);
                return renderer;
            }
        };
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * At the start of each render tick, leftover replays are discarded and the clock advances by
     * the real elapsed time, capped at 0.25 seconds. For example, 9.95 plus a 0.1 second step
     * wraps to 0.05, and a 2 second stall adds only 0.25. No time is added while m_91104_ returns
     * true, although lastNanos is still updated.
     */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        clearPending();
        long now = Util.m_137569_();
        if (lastNanos != 0L && !Minecraft.m_91087_().m_91104_())
            seconds = (seconds + Math.min(0.25, (now - lastNanos) / 1_000_000_000.0)) % 10.0;
        lastNanos = now;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
        lastNanos = 0L;
        seconds = 0.0;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Runs only when the unloading level's m_5776_ returns true; release is handed to
        // recordRenderCall so the GL deletions happen on the render thread.
        if (event.getLevel().m_5776_()) RenderSystem.recordRenderCall(VoidAppleModelRenderer::release);
    }

    @Override
    public void m_108829_(
        ItemStack stack,
        ItemDisplayContext context,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay
    ) {
        // The stack's m_41790_ result decides whether the foil layer is drawn.
        render(bottle ? BOTTLE : APPLE, stack.m_41790_(), context, pose, buffers, light, overlay);
    }

    /** Renders the bottle as a placed block, without foil. */
    public static void renderBottleBlock(
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay
    ) {
        render(BOTTLE, false, ItemDisplayContext.NONE, pose, buffers, light, overlay);
    }

    /**
     * Nothing is drawn at all until a reload has loaded the meshes. Missing shaders, an earlier
     * failure or a nested call inside draw send the model down the direct fallback path. Otherwise
     * the view matrix combines the current model-view matrix with the pose, and the projection
     * matrix is copied so later changes to the global matrices do not affect a queued replay.
     */
    private static void render(
        ModelData data,
        boolean foil,
        ItemDisplayContext context,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay
    ) {
        if (data.mesh == null) return;
        if (surface == null || composite == null || failed || drawing) {
            fallback(data, pose, buffers, light, overlay);
            return;
        }
        Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        boolean shaderPack = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        // Mirror captures skip the model while a shader pack is active.
        if (shaderPack && MirrorReflectionRenderer.isCapturing()) return;
        // Shadow passes use the direct path instead of the offscreen material.
        if (shaderPack && shadowPass()) {
            fallback(data, pose, buffers, light, overlay);
            return;
        }
        // When a shader pack is active during level collection, non-GUI draws are deferred;
        // contexts whose m_269069_ is true go to the hand queue. Once the two queues hold 128
        // entries between them, later calls return without queuing or drawing.
        if (context != ItemDisplayContext.GUI && shaderPack && collecting
            && replayLevel == Minecraft.m_91087_().f_91073_) {
            if (worldReplays.size() + handReplays.size() < MAX_REPLAYS)
                (context.m_269069_() ? handReplays : worldReplays).addLast(
                    new Replay(data.bottle, view, projection, (float) seconds, foil));
            return;
        }
        // A draw that throws has already disabled the material, so this same call still shows the
        // model through the fallback path.
        try {
            draw(data, view, projection, (float) seconds, foil);
        } catch (RuntimeException error) {
            fallback(data, pose, buffers, light, overlay);
        }
    }

    /** Detects the Iris shadow pass via reflection so Iris stays optional. */
    private static boolean shadowPass() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            // Boolean.TRUE.equals makes a null or non-Boolean result count as not being in a
            // shadow pass.
            return Boolean.TRUE.equals(api.getMethod("isRenderingShadowPass").invoke(instance));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Marks drawing for its whole run and relies on try-with-resources, which closes Bindings
     * before EffectRenderState, to restore the saved state. The crop is computed from the saved
     * viewport before ensure runs, so an off-screen model returns early without allocating any GPU
     * objects and without drawing anything.
     */
    private static void draw(
        ModelData data,
        Matrix4f view,
        Matrix4f projection,
        float clock,
        boolean hasFoil
    ) {
        VoidAppleModelMesh mesh = data.mesh;
        drawing = true;
        try (EffectRenderState state = new EffectRenderState();
             Bindings bindings = new Bindings()) {
            Crop crop = Crop.create(mesh, view, projection, bindings.viewport[2], bindings.viewport[3]);
            if (crop == null) return;
            ensure(data);

            // Reset scissor, stencil and raster state for the offscreen pass.
            target.m_83947_(false);
            // The viewport covers only the crop size, so the image occupies the lower-left
            // crop.width by crop.height pixels of the target.
            RenderSystem.viewport(0, 0, crop.width, crop.height);
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            RenderSystem.disableColorLogicOp();
            RenderSystem.disablePolygonOffset();
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(false);
            RenderSystem.viewport(0, 0, crop.width, crop.height);

            // The length of the per-axis scale vector divided by the square root of 3 gives 1 for
            // a uniform unit scale; a uniform scale of 2 gives sqrt(12)/sqrt(3) = 2. The value
            // sent as ObjectScale is at least 1.0E-5.
            float scale = view.getScale(new Vector3f()).length() / (float) Math.sqrt(3.0);
            surface.m_173356_("ObjectScale").m_5985_(Math.max(scale, 1.0E-5F));
            surface.m_173356_("ObjectCenter").m_5889_(mesh.center.x, mesh.center.y, mesh.center.z);
            surface.m_173356_("uTime").m_5985_(clock);
            surface.m_173356_("uScale").m_5985_(1.0F);
            surface.m_173356_("uParallax").m_7971_(0.0F, 0.0F);
            // Remaps the crop bounds to the full clip range, so the model fills the small
            // offscreen viewport instead of a tiny part of it.
            Matrix4f cropped = crop.projection(projection);
            // The body is drawn with BodyPass set and the first texture bound.
            surface.m_173356_("BodyPass").m_5985_(1.0F);
            RenderSystem.setShaderTexture(0, data.textures[0]);
            surface.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
            data.body.m_85921_();
            data.body.m_253207_(view, cropped, surface);
            surface.m_173356_("BodyPass").m_5985_(0.0F);
            // Each decoration group is drawn with its own texture bound; empty groups are skipped.
            for (int i = 0; i < data.decoration.length; ++i) {
                if (data.decoration[i] == null) continue;
                RenderSystem.setShaderTexture(0, data.textures[i]);
                surface.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
                data.decoration[i].m_85921_();
                data.decoration[i].m_253207_(view, cropped, surface);
            }
            VertexBuffer.m_85931_();
            // The glint render type, remapped by VoidGlint, supplies the shader through
            // RenderSystem.getShader(), and its state is cleared in the finally block even if the
            // foil draw throws.
            if (hasFoil) {
                RenderType glint = VoidGlint.remap(RenderType.m_110493_());
                glint.m_110185_();
                try {
                    data.foil.m_85921_();
                    data.foil.m_253207_(view, cropped, RenderSystem.getShader());
                } finally {
                    VertexBuffer.m_85931_();
                    glint.m_110188_();
                }
            }

            // Rebinds the saved framebuffers and restores the viewport, scissor, stencil, sRGB and
            // color mask before compositing.
            bindings.destination();
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Composite the offscreen image into the restored destination.
            composite.m_173350_("Image", target.m_83975_());
            composite.m_173350_("Depth", target.m_83980_());
            composite.m_173356_("Clock").m_5985_(clock);
            composite.m_173356_("SourceScale").m_7971_(
                crop.width / (float) CAP, crop.height / (float) CAP);
            composite.m_173356_("Bounds").m_5805_(crop.minX, crop.minY, crop.maxX, crop.maxY);
            quad.m_85921_();
            // The quad's corners are already at -1 and 1, so identity matrices keep them in clip
            // space.
            quad.m_253207_(new Matrix4f(), new Matrix4f(), composite);
            VertexBuffer.m_85931_();
        } catch (RuntimeException error) {
            failed = true;
            release();
            LogUtils.getLogger().error("[VoidAppleModel] Material disabled until resource reload", error);
            throw error;
        } finally {
            drawing = false;
        }
    }

    /**
     * Emits one pass per texture through RenderType.m_110452_, writing only the original vertices
     * whose texture index matches that pass, in white with the given light and overlay, and
     * transformed by the pose matrices.
     */
    private static void fallback(
        ModelData data,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay
    ) {
        if (data.mesh == null) return;
        for (int i = 0; i < data.textures.length; ++i) {
            VertexConsumer out = buffers.m_6299_(RenderType.m_110452_(data.textures[i]));
            for (VoidAppleModelMesh.Vertex v : data.mesh.original)
                if (v.texture() == i) out.m_252986_(pose.m_85850_().m_252922_(), v.x(), v.y(), v.z())
                    .m_6122_(255, 255, 255, 255).m_7421_(v.u(), v.v()).m_86008_(overlay)
                    .m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), v.nx(), v.ny(), v.nz()).m_5752_();
        }
    }

    /**
     * Creates each GPU object only when its field is null, so the work is done once until release
     * clears the fields. The foil buffer keeps only the position and UV of the original vertices.
     * A decoration slot with no vertices stays null and is filtered again on each call. The quad's
     * four corners span the whole clip range.
     */
    private static void ensure(ModelData data) {
        VoidAppleModelMesh mesh = data.mesh;
        if (target == null) { target = new TextureTarget(CAP, CAP, true, Minecraft.f_91002_);
            target.m_83936_(GL11.GL_NEAREST); }
        if (data.body == null) data.body = upload(mesh.body);
        for (int i = 0; i < data.decoration.length; ++i) if (data.decoration[i] == null) {
            int texture = i;
            List<VoidAppleModelMesh.Vertex> vertices = mesh.decoration.stream()
                .filter(v -> v.texture() == texture).toList();
            if (!vertices.isEmpty()) data.decoration[i] = upload(vertices);
        }
        if (data.foil == null) {
            var b = new BufferBuilder(4096);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            for (var v : mesh.original) b.m_5483_(v.x(), v.y(), v.z()).m_7421_(v.u(), v.v()).m_5752_();
            data.foil = new VertexBuffer(VertexBuffer.Usage.STATIC);
            data.foil.m_85921_(); data.foil.m_231221_(b.m_231175_()); VertexBuffer.m_85931_();
        }
        if (quad == null) {
            var b = new BufferBuilder(256);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            b.m_5483_(-1.0, -1.0, 0.0).m_5752_(); b.m_5483_(1.0, -1.0, 0.0).m_5752_();
            b.m_5483_(1.0, 1.0, 0.0).m_5752_(); b.m_5483_(-1.0, 1.0, 0.0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_(); quad.m_231221_(b.m_231175_()); VertexBuffer.m_85931_();
        }
    }

    /**
     * Builds quads in f_85812_, the same format the surface shader is registered with. The buffer
     * is closed if the upload throws, and it is unbound in every case.
     */
    private static VertexBuffer upload(List<VoidAppleModelMesh.Vertex> vertices) {
        var builder = new BufferBuilder(8192);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        vertices.forEach(vertex -> vertex.emit(builder));
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            vbo.m_85921_();
            vbo.m_231221_(builder.m_231175_());
            return vbo;
        } catch (RuntimeException error) {
            vbo.close();
            throw error;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Clears the queues and frees the target and every buffer of both models and the quad. The
     * fields are nulled before the closes run, and each close is attempted even after an earlier
     * failure. Errors are logged rather than thrown, so callers such as the reload apply step
     * continue. The shaders and the failed flag are left unchanged.
     */
    static void release() {
        clearPending();
        // Bindings restores the GL state touched while deleting GPU objects.
        try (EffectRenderState state = new EffectRenderState();
             Bindings bindings = new Bindings()) {
            RuntimeException failure = null;
            // Every handle is released even if an earlier one fails.
            try { if (target != null) target.m_83930_(); }
            catch (RuntimeException error) { failure = error; }
            finally { target = null; }
            var buffers = new ArrayList<VertexBuffer>();
            buffers.add(quad);
            for (ModelData data : new ModelData[] { APPLE, BOTTLE }) {
                buffers.add(data.body);
                buffers.add(data.foil);
                Collections.addAll(buffers, data.decoration);
                data.body = null;
                data.foil = null;
                Arrays.fill(data.decoration, null);
            }
            for (VertexBuffer buffer : buffers) {
                try {
                    if (buffer != null) buffer.close();
                } catch (RuntimeException error) {
                    // Secondary GPU exceptions suppress rather than replace.
                    if (failure == null) {
                        failure = error;
                    } else {
                        failure.addSuppressed(error);
                    }
                }
            }
            if (failure != null) {
                LogUtils.getLogger().error(
                    "[VoidAppleModel] Resource release encountered errors", failure);
            }
        } finally {
            target = null;
            quad = null;
        }
    }

    /** Saves GL state before offscreen drawing and restores it afterwards. */
    private static final class Bindings implements AutoCloseable {
        final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int[] viewport = new int[4], scissorBox = new int[4];
        final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST), stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        final boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        final ByteBuffer mask = BufferUtils.createByteBuffer(4);
        final Matrix4f textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
        final float[] clearColor = new float[4];
        final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        final int row = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH), rows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS),
            pixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS), alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);

        Bindings() { GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox); GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor); }
        void destination() {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            else RenderSystem.disableScissor();
            if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
            else GL11.glDisable(GL11.GL_STENCIL_TEST);
            if (srgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
            else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            RenderSystem.colorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
        }
        @Override public void close() {
            // Reset the uploader cache and restore the saved bindings.
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.setTextureMatrix(textureMatrix);
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GL11.glClearDepth(clearDepth);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, row);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, rows);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, pixels);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, alignment);
        }
    }

    /**
     * Padded clip-space bounds of the model and the pixel size of its offscreen image, each side
     * clamped between 16 and CAP.
     */
    record Crop(float minX, float minY, float maxX, float maxY, int width, int height) {
        /**
         * Projects the mesh to padded screen bounds; null when a vertex is behind
         * the camera, the model is off screen or the bounds are not finite.
         */
        static Crop create(
            VoidAppleModelMesh mesh,
            Matrix4f view,
            Matrix4f projection,
            int viewportWidth,
            int viewportHeight
        ) {
            Matrix4f combined = new Matrix4f(projection).mul(view);
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;

            // Only the body and decoration vertices shape the bounds; the original vertices are
            // used only for the fallback and the foil.
            for (List<VoidAppleModelMesh.Vertex> group : List.of(mesh.body, mesh.decoration))
                for (VoidAppleModelMesh.Vertex vertex : group) {
                    Vector4f clip = combined.transform(new Vector4f(vertex.x(), vertex.y(), vertex.z(), 1.0F));
                    // A w value at or near zero, or a negative one, means the vertex is at or
                    // behind the camera plane, so the perspective divide would be meaningless.
                    if (clip.w <= 1.0E-5 || !Float.isFinite(clip.w)) return null;
                    float x = clip.x / clip.w, y = clip.y / clip.w;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            // Rejects the model only when its whole box lies outside the -1 to 1 range on an axis;
            // partial overlap is kept.
            if (maxX < -1.0F || minX > 1.0F || maxY < -1.0F || minY > 1.0F) return null;

            // Each axis is padded by a quarter of its span on both sides, with the span floored at
            // 1.0E-5. For example, x from -0.2 to 0.2 becomes -0.3 to 0.3, and on a 1920 pixel
            // viewport ceil(0.6 * 1920 * 0.5) = 576, which is clamped to 512. A y span of 0.1
            // padded to 0.15 on a 1080 pixel viewport gives 81.
            float x = Math.max(1.0E-5F, maxX - minX);
            float y = Math.max(1.0E-5F, maxY - minY);
            minX -= x * 0.25F;
            maxX += x * 0.25F;
            minY -= y * 0.25F;
            maxY += y * 0.25F;
            if (!Float.isFinite(minX + minY + maxX + maxY)) return null;
            return new Crop(minX, minY, maxX, maxY,
                Math.max(16, Math.min(CAP, (int) Math.ceil((maxX - minX) * viewportWidth * 0.5))),
                Math.max(16, Math.min(CAP, (int) Math.ceil((maxY - minY) * viewportHeight * 0.5))));
        }

        /**
         * The parent projection is applied first, then the result is shifted by the crop center
         * and scaled by 2 divided by the span. With x from -0.3 to 0.3, the center is 0 and the
         * scale is 3.33, so x = 0.3 maps to 1.
         */
        Matrix4f projection(Matrix4f parent) {
            return new Matrix4f()
                .scale(2.0F / (maxX - minX), 2.0F / (maxY - minY), 1.0F)
                .translate(-(maxX + minX) * 0.5F, -(maxY + minY) * 0.5F, 0.0F)
                .mul(parent);
        }
    }

    /**
     * Registered on the mod bus, where the shader registration and reload listener events are
     * posted.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModelResources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // The shaders are nulled before registration, so render falls back until both
            // callbacks have assigned new instances.
            surface = null; composite = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                id("void_apple_item"), DefaultVertexFormat.f_85812_), shader -> surface = shader);
            // The composite uses f_85814_, the position-only format the quad is built with.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                id("void_apple_item_composite"), DefaultVertexFormat.f_85814_), shader -> composite = shader);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Reads both model JSON files on the background executor, with the bottle read taking
            // the extra true argument, and wraps any IOException. After the barrier, the apply
            // step on the game executor frees the old GPU objects, swaps in the new meshes, clears
            // failed and resets the clock sample. If reading fails, the apply step never runs, so
            // the old meshes and the failed flag stay as they were.
            event.registerReloadListener((barrier, manager, prepare, apply, background, game) -> CompletableFuture
                .supplyAsync(() -> {
                    try (BufferedReader apple = manager.m_215597_(APPLE.model);
                         BufferedReader bottle = manager.m_215597_(BOTTLE.model)) {
                        return new VoidAppleModelMesh[] {
                            VoidAppleModelMesh.read(apple),
                            VoidAppleModelMesh.read(bottle, true)
                        };
                    } catch (IOException error) { throw new UncheckedIOException(error); }
                }, background)
                .thenCompose(barrier::m_6769_)
                .thenAcceptAsync(data -> {
                    release(); APPLE.mesh = data[0]; BOTTLE.mesh = data[1];
                    failed = false; lastNanos = 0L;
                }, game));
        }
    }
}
