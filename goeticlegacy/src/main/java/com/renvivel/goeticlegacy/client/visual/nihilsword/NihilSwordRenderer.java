/*
 * Draws a custom three-dimensional sword item, either through ordinary item render types or, while
 * a shader pack is active, into a small offscreen framebuffer that is then composited back onto
 * the main framebuffer. The item render callback chooses between the two paths on every call. When
 * it takes the offscreen path in the world, it records a Replay of the matrices, clock and foil
 * flag, and renderPending draws those later. The offscreen draw copies the main depth buffer for a
 * padded screen-space crop, renders the mesh with the surface shader, then draws a full-screen
 * quad with the composite shader limited to the crop bounds. GPU objects are created lazily and
 * freed on logout, on client level unload, after any draw failure and before a reloaded mesh is
 * installed.
 */
package com.renvivel.goeticlegacy.client.visual.nihilsword;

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
import com.renvivel.goeticlegacy.client.visual.nihilinventory.NihilGlint;
import com.renvivel.goeticlegacy.client.visual.nihilswordcombat.NihilSwordBladeTrail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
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
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Renders the 3D Nihil Sword into an offscreen target and composites the crop back onto
 * the main framebuffer, falling back to ordinary item render types when that isn't possible.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilSwordRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation MODEL = id("models/item/3d/nihil_sword.json");
    private static final ResourceLocation AUTHOR = id("textures/item/3d/nihil_sword.png");
    private static final ResourceLocation BASE = id("textures/item/3d/nihil_sword_base.png");
    private static final ResourceLocation GLOW = id("textures/item/3d/nihil_sword_glow.png");
    private static final ResourceLocation OUTLINE = id("textures/item/3d/nihil_sword_outline.png");
    private static final ResourceLocation FIELD = id("textures/armor/nihil_armor_volume.png");
    /**
     * Width and height of the offscreen target. Crops larger than this are clamped to it, and the
     * depth blit then scales the larger screen region down into it.
     */
    private static final int CAP = 512;
    /**
     * Upper limit on WORLD and HANDS together. Items beyond it in a frame use the host path.
     */
    private static final int MAX_REPLAYS = 128;
    private static final RenderType GLOW_HOST = HostMaterial.white(GLOW);
    private static final RenderType OUTLINE_HOST = HostMaterial.white(OUTLINE);

    /**
     * Parsed model. It stays null until a resource reload finishes, and while it is null nothing
     * is drawn.
     */
    private static NihilSwordMesh mesh;
    private static VertexBuffer body;
    private static VertexBuffer outline;
    private static VertexBuffer foil;
    private static VertexBuffer quad;
    private static TextureTarget target;
    private static ShaderInstance surface;
    private static ShaderInstance composite;
    /**
     * Set for the length of draw. An item rendered during that time takes the host path instead of
     * starting another offscreen draw.
     */
    private static boolean drawing;
    /**
     * Set by disable and cleared only when a reload installs a mesh. While it is set every item
     * uses the host path and queued replays are thrown away.
     */
    private static boolean failed;
    /**
     * True only between beginLevel, which requires a non-null level, and the next clearPending.
     * Only then are world items queued.
     */
    private static boolean collecting;
    private static ClientLevel level;
    /**
     * Ray-tracing work already spent in transparent since the last clearPending. It is compared
     * against a budget of 8192.
     */
    private static int traceWork;
    private static long lastNanos;
    /**
     * Animation clock in seconds, kept in the range [0, 10), passed to both shaders.
     */
    private static double seconds;
    private static final ArrayDeque<Replay> WORLD = new ArrayDeque<>();
    private static final ArrayDeque<Replay> HANDS = new ArrayDeque<>();

    public NihilSwordRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /**
     * Creates the renderer on the first getCustomRenderer call and reuses it afterwards, one per
     * extension instance.
     */
    public static IClientItemExtensions extension() {
        return new IClientItemExtensions() {
            private NihilSwordRenderer renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new NihilSwordRenderer();
                }
                return renderer;
            }
        };
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * Treats a null result from the detector as "no pack".
     */
    private static boolean pack() {
        return Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
    }

    /**
     * Asks the Iris API, through reflection, whether the shadow pass is running. If the class or
     * methods cannot be reached, the answer is true, so with a pack active the item then always
     * takes the host path.
     */
    private static boolean shadow() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            return Boolean.TRUE.equals(api.getMethod("isRenderingShadowPass").invoke(api.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return true;
        }
    }

    /**
     * Drops every queued replay and ends collection. frame, renderPending and release all call it,
     * so a replay never outlives the frame it was recorded in.
     */
    private static void clearPending() {
        WORLD.clear();
        HANDS.clear();
        level = null;
        collecting = false;
        traceWork = 0;
    }

    /**
     * Begins queueing for the current client level. collecting stays false when there is no level.
     */
    public static void beginLevel() {
        clearPending();
        level = Minecraft.m_91087_().f_91073_;
        collecting = level != null;
    }

    /**
     * Drains one queue. If the level has changed, no pack is active, a shadow pass or mirror
     * capture is running, or rendering has failed, the queue is simply discarded. The hands call
     * also clears all pending state, so it must come after the world call in a frame.
     */
    public static void renderPending(boolean hands) {
        ArrayDeque<Replay> queue = hands ? HANDS : WORLD;
        try {
            if (level != Minecraft.m_91087_().f_91073_ || !pack() || shadow() || MirrorReflectionRenderer.isCapturing()
                    || failed) {
                return;
            }
            while (!queue.isEmpty()) {
                draw(queue.removeFirst());
            }
        } catch (RuntimeException error) {
            disable(error);
        } finally {
            queue.clear();
            if (hands) {
                clearPending();
            }
        }
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        clearPending();
        long now = Util.m_137569_();
        // Elapsed time is added only when m_91104_ is false and a previous timestamp exists, so
        // the first frame after a reset only records the time. Each step is capped at 0.25 s and
        // the sum wraps at 10. For example, 9.9 plus a 0.3 s gap gives (9.9 + 0.25) % 10 = 0.15.
        if (lastNanos != 0L && !Minecraft.m_91087_().m_91104_()) {
            seconds = (seconds + Math.min(0.25D, (now - lastNanos) / 1_000_000_000.0D)) % 10.0D;
        }
        lastNanos = now;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
        lastNanos = 0L;
        seconds = 0.0D;
    }
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // The release is deferred through recordRenderCall, so the GL objects are freed on the
        // render thread, and only when m_5776_ is true for the unloading level.
        if (event.getLevel().m_5776_()) {
            RenderSystem.recordRenderCall(NihilSwordRenderer::release);
        }
    }
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource sources, int light, int overlay) {
        if (mesh == null) {
            return;
        }
        // Combines the global model-view matrix with the pose, so view maps mesh coordinates
        // straight to eye space.
        Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
        // The blade trail is recorded unless a mirror capture is running or a pack's shadow pass
        // is active.
        if (!MirrorReflectionRenderer.isCapturing() && (!pack() || !shadow())) {
            NihilSwordBladeTrail.record(stack, context, view, mesh.bladeEdge);
        }
        boolean pack = pack();
        // The host path is forced when a shader is missing, rendering has failed, an offscreen
        // draw is already running, or a mirror capture is running.
        boolean host = surface == null || composite == null || failed || drawing
                || MirrorReflectionRenderer.isCapturing();
        // With a pack active, shadow passes always use the host path. While collecting, items
        // judged obstructed by transparent do too.
        if (pack && (shadow() || collecting && transparent(view))) {
            host = true;
        }
        // If any bounding-box corner lands on or behind the eye plane, the crop cannot be
        // computed, so the host path is used.
        if (!projectionSafe(view, RenderSystem.getProjectionMatrix())) {
            host = true;
        }
        if (host) {
            fallback(pose, sources, light, overlay, pack && shadow(), stack.m_41790_());
            return;
        }
        Replay replay = new Replay(view, new Matrix4f(RenderSystem.getProjectionMatrix()),
                (float) seconds, stack.m_41790_());
        // Only with a pack active, outside the GUI, while collecting and in the same level is the
        // replay queued instead of drawn now. Contexts for which m_269069_ is true go to HANDS,
        // all others to WORLD.
        if (pack && context != ItemDisplayContext.GUI && collecting
                && level == Minecraft.m_91087_().f_91073_) {
            if (WORLD.size() + HANDS.size() >= MAX_REPLAYS) {
                fallback(pose, sources, light, overlay, false, stack.m_41790_());
                return;
            }
            (context.m_269069_() ? HANDS : WORLD).addLast(replay);
            return;
        }
        // A direct draw needs the main framebuffer bound. Rendering into any other target falls
        // back.
        if (GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING)
                != Minecraft.m_91087_().m_91385_().f_83920_) {
            fallback(pose, sources, light, overlay, false, stack.m_41790_());
            return;
        }
        try {
            draw(replay);
        } catch (RuntimeException error) {
            // After the error disables offscreen rendering, this item is still drawn through the
            // host path, so it does not vanish for the frame.
            disable(error);
            fallback(pose, sources, light, overlay, false, stack.m_41790_());
        }
    }

    /**
     * Projects the eight corners of the mesh bounds. Bits 0, 1 and 2 of i pick max over min for x,
     * y and z; for example, i = 5 gives (max.x, min.y, max.z). Any w ≤ 0.00001 or a non-finite sum
     * rejects the matrices.
     */
    private static boolean projectionSafe(Matrix4f view, Matrix4f projection) {
        Matrix4f mvp = new Matrix4f(projection).mul(view);
        Vector4f p = new Vector4f();
        for (int i = 0; i < 8; i++) {
            mvp.transform(p.set((i & 1) == 0 ? mesh.min.x : mesh.max.x, (i & 2) == 0 ? mesh.min.y : mesh.max.y, (i & 4) == 0 ? mesh.min.z : mesh.max.z, 1.0F));
            if (p.w <= 0.00001F || !Float.isFinite(p.x + p.y + p.z + p.w)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the offscreen path should be avoided for a queued world item. This happens
     * when there is no level or player, when the camera's own block fails the m_76178_ or
     * m_60795_/m_60804_ tests, when the ray budget would be exceeded, or when a ray hits a block
     * that fails the checks below.
     */
    private static boolean transparent(Matrix4f view) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return true;
        }
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        BlockPos block = BlockPos.m_274446_(camera);
        BlockState state = mc.f_91073_.m_8055_(block);
        if (!state.m_60819_().m_76178_() || (!state.m_60795_() && !state.m_60804_(mc.f_91073_, block))) {
            return true;
        }
        // The mesh centre goes to eye space through view, then into world orientation through the
        // camera rotation, and is finally offset by the camera position.
        Quaternionf eye = mc.f_91063_.m_109153_().m_253121_();
        Vector3f point = new Vector3f(mesh.center);
        view.transformPosition(point);
        eye.transform(point);
        Vec3 center = camera.m_82520_(point.x, point.y, point.z);
        // Cost estimate from distance. At 10 blocks it is 9 × ceil(10 × 1.74 + 12) = 9 × 30 = 270,
        // so roughly thirty such checks fit in the 8192 budget of one frame.
        double estimate = 9.0D * Math.ceil(center.m_82554_(camera) * 1.74D + 12.0D);
        if (!Double.isFinite(estimate) || estimate > 8192 - traceWork) {
            return true;
        }
        traceWork += (int) estimate;
        // i = -1 traces to the centre, and i = 0..7 trace to the bounding-box corners using the
        // same bit scheme as projectionSafe.
        for (int i = -1; i < 8; i++) {
            Vec3 end = center;
            if (i >= 0) {
                point.set((i & 1) == 0 ? mesh.min.x : mesh.max.x, (i & 2) == 0 ? mesh.min.y : mesh.max.y, (i & 4) == 0 ? mesh.min.z : mesh.max.z);
                view.transformPosition(point);
                eye.transform(point);
                end = camera.m_82520_(point.x, point.y, point.z);
            }
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                    camera, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mc.f_91074_));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                BlockState s = mc.f_91073_.m_8055_(hit.m_82425_());
                // A hit block is passed over only if it passes all three tests, including having
                // an item-block render type other than m_110466_. Any other hit counts as
                // obstruction.
                if (s.m_60819_().m_76178_() && s.m_60804_(mc.f_91073_, hit.m_82425_())
                        && ItemBlockRenderTypes.m_109282_(s) != RenderType.m_110466_()) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Host path. In a shadow pass the body uses the combined AUTHOR texture. Otherwise the body
     * uses BASE, with foil handled by ItemRenderer, plus an added glow layer. The outline is
     * always drawn. Glow and outline use a fixed light value instead of the item's light.
     */
    private static void fallback(PoseStack pose, MultiBufferSource sources, int light, int overlay, boolean shadow, boolean foil) {
        if (shadow) {
            emit(mesh.body, sources.m_6299_(RenderType.m_110452_(AUTHOR)), pose, light, overlay);
        } else {
            emit(mesh.body, ItemRenderer.m_115222_(sources, RenderType.m_110452_(BASE), false, foil),
                    pose, light, overlay);
            emit(mesh.body, sources.m_6299_(GLOW_HOST), pose,
                    15728880, overlay);
        }
        emit(mesh.outline, sources.m_6299_(shadow ? RenderType.m_110452_(OUTLINE) : OUTLINE_HOST), pose,
                15728880, overlay);
    }

    /**
     * Writes each vertex in opaque white, with the pose's position and normal matrices applied and
     * the given overlay and light.
     */
    private static void emit(java.util.List<NihilSwordMesh.Vertex> vertices, VertexConsumer out, PoseStack pose, int light, int overlay) {
        for (NihilSwordMesh.Vertex v : vertices) {
            out.m_252986_(pose.m_85850_().m_252922_(), v.x(), v.y(), v.z())
                    .m_6122_(255, 255, 255, 255).m_7421_(v.u(), v.v()).m_86008_(overlay)
                    .m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), v.nx(), v.ny(), v.nz()).m_5752_();
        }
    }

    /**
     * Renders one replay offscreen and composites it. EffectRenderState and Bindings are closed in
     * reverse order even on exceptions, and drawing is reset in the finally block. Callers catch
     * RuntimeException and call disable.
     */
    private static void draw(Replay input) {
        drawing = true;
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            // The crop and the depth copy read from this framebuffer, so anything other than the
            // main target is treated as an error.
            if (bindings.draw != Minecraft.m_91087_().m_91385_().f_83920_) {
                throw new IllegalStateException("Sword replay outside main target");
            }
            // A null crop means nothing of the mesh is projected usefully, and the draw returns
            // before touching the target.
            Crop crop = Crop.create(input.view, input.projection, bindings.viewport);
            if (crop == null) {
                return;
            }
            ensure();
            // From here the state is put into a known form, so scissor, stencil, sRGB, blend or
            // polygon settings left by the caller cannot affect the offscreen pass.
            target.m_83947_(false);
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
            // Clears colour to fully transparent, so only the sword's pixels carry alpha into the
            // composite.
            target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            target.m_83954_(Minecraft.f_91002_);
            // Copies the main depth buffer for the crop region into the target. The sword is then
            // depth-tested against the world already drawn. Different source and destination sizes
            // are scaled with nearest sampling.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, bindings.draw);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
            GL30.glBlitFramebuffer(crop.srcX, crop.srcY, crop.srcEndX, crop.srcEndY,
                    0, 0, crop.width, crop.height, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // The blit left the read and draw framebuffers pointing at different objects, so the
            // target is bound again before drawing into it.
            target.m_83947_(false);
            RenderSystem.viewport(0, 0, crop.width, crop.height);

            // Stretches the crop rectangle to fill the whole target. The mesh is drawn with the
            // crop's own projection instead of the caller's.
            Matrix4f projection = crop.projection(input.projection);
            surface.m_173356_("Clock").m_5985_(input.clock);
            surface.m_173356_("ObjectCenter").m_142276_(mesh.center);
            // The eye position in mesh space is the inverse view applied to the origin.
            surface.m_173356_("Eye").m_142276_(new Matrix4f(input.view).invert().transformPosition(new Vector3f()));
            RenderSystem.setShaderTexture(1, FIELD);
            surface.m_173350_("Field", RenderSystem.getShaderTexture(1));
            // The body is drawn twice with WhitePass 0 and then 1, and the outline once with 1,
            // all into the same depth buffer.
            drawPart(body, BASE, 0.0F, input.view, projection);
            drawPart(body, GLOW, 1.0F, input.view, projection);
            drawPart(outline, OUTLINE, 1.0F, input.view, projection);
            VertexBuffer.m_85931_();

            if (input.foil) {
                RenderType glint = NihilGlint.remap(RenderType.m_110493_());
                glint.m_110185_();
                try {
                    foil.m_85921_();
                    foil.m_253207_(input.view, projection, RenderSystem.getShader());
                } finally {
                    VertexBuffer.m_85931_();
                    glint.m_110188_();
                }
            }

            // Restores the caller's framebuffer, viewport, scissor, stencil, sRGB and colour mask
            // before the full-screen composite.
            bindings.destination();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            composite.m_173350_("Image", target.m_83975_());
            composite.m_173350_("Depth", target.m_83980_());
            composite.m_173356_("Clock").m_5985_(input.clock);
            // SourceScale is the used fraction of the 512×512 target. For example, a 256×128 crop
            // gives (0.5, 0.25). Bounds are the crop edges in normalized device coordinates on the
            // caller's viewport.
            composite.m_173356_("SourceScale").m_7971_(crop.width / (float) CAP, crop.height / (float) CAP);
            composite.m_173356_("Bounds").m_5805_(crop.left, crop.bottom, crop.right, crop.top);
            quad.m_85921_();
            // The quad vertices are already in clip space, so identity matrices are passed.
            quad.m_253207_(new Matrix4f(), new Matrix4f(), composite);
            VertexBuffer.m_85931_();
        } finally {
            drawing = false;
        }
    }

    /**
     * Binds the texture to slot 0 as the Author sampler and sets WhitePass before drawing the
     * given buffer with the surface shader.
     */
    private static void drawPart(VertexBuffer mesh, ResourceLocation texture, float mode,
                                 Matrix4f view, Matrix4f projection) {
        RenderSystem.setShaderTexture(0, texture);
        surface.m_173350_("Author", RenderSystem.getShaderTexture(0));
        surface.m_173356_("WhitePass").m_5985_(mode);
        mesh.m_85921_();
        mesh.m_253207_(view, projection, surface);
    }

    /**
     * Creates the missing GPU objects. The target is rebuilt whenever its stencil setting no
     * longer matches the main framebuffer. Mesh buffers are uploaded once per mesh, because
     * release nulls them.
     */
    private static void ensure() {
        boolean stencil = Minecraft.m_91087_().m_91385_().isStencilEnabled();
        if (target != null && target.isStencilEnabled() != stencil) {
            target.m_83930_();
            target = null;
        }
        if (target == null) {
            target = new TextureTarget(CAP, CAP, true, Minecraft.f_91002_);
            if (stencil) {
                target.enableStencil();
            }
            target.m_83936_(GL11.GL_NEAREST);
        }
        if (body == null) {
            body = upload(mesh.body);
        }
        if (outline == null) {
            outline = upload(mesh.outline);
        }
        // The foil buffer holds body and outline together, with position and texture coordinates
        // only, for the glint render type.
        if (foil == null) {
            BufferBuilder b = new BufferBuilder(8192);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            for (java.util.List<NihilSwordMesh.Vertex> list : List.of(mesh.body, mesh.outline)) {
                for (NihilSwordMesh.Vertex v : list) {
                    b.m_5483_(v.x(), v.y(), v.z()).m_7421_(v.u(), v.v()).m_5752_();
                }
            }
            foil = new VertexBuffer(VertexBuffer.Usage.STATIC);
            foil.m_85921_();
            foil.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
        }
        if (quad == null) {
            BufferBuilder b = new BufferBuilder(256);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            // Four corners spanning clip space from -1 to 1, drawn as one quad for the composite.
            b.m_5483_(-1.0, -1.0, 0.0).m_5752_(); b.m_5483_(1.0, -1.0, 0.0).m_5752_(); b.m_5483_(1.0, 1.0, 0.0).m_5752_(); b.m_5483_(-1.0, 1.0, 0.0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_();
            quad.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Uploads one vertex list into a static buffer. On failure the buffer is closed before
     * rethrowing, and the binding is cleared on every path.
     */
    private static VertexBuffer upload(java.util.List<NihilSwordMesh.Vertex> vertices) {
        BufferBuilder b = new BufferBuilder(8192);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        vertices.forEach(v -> v.emit(b));
        VertexBuffer mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            mesh.m_85921_();
            mesh.m_231221_(b.m_231175_());
            return mesh;
        } catch (RuntimeException error) {
            mesh.close();
            throw error;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Stays in effect until the next resource reload clears failed.
     */
    private static void disable(RuntimeException error) {
        failed = true;
        release();
        LogUtils.getLogger().error("[NihilSword] Host material until resource reload", error);
    }

    /**
     * Frees every GPU object and nulls it so that ensure will recreate it. This runs inside the
     * state guards, and the mesh itself is kept.
     */
    private static void release() {
        clearPending();
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            if (target != null) {
                target.m_83930_();
                target = null;
            }
            if (foil != null) { foil.close(); foil = null; }
            if (body != null) { body.close(); body = null; }
            if (outline != null) { outline.close(); outline = null; }
            if (quad != null) { quad.close(); quad = null; }
        }
    }

    /**
     * Everything needed to draw one item later. view and projection are stored as new matrices
     * built when the replay is made.
     */
    private record Replay(Matrix4f view, Matrix4f projection, float clock, boolean foil) {
    }

    private record Crop(float left, float bottom, float right, float top,
                        int srcX, int srcY, int srcEndX, int srcEndY, int width, int height) {
        /**
         * Projects every vertex to normalized device coordinates and takes their extent. A vertex
         * with w ≤ 0.00001 or non-finite w yields null.
         */
        static Crop create(Matrix4f view, Matrix4f projection, int[] viewport) {
            Matrix4f mvp = new Matrix4f(projection).mul(view);
            Vector4f p = new Vector4f();
            float minX = 1.0F; float minY = 1.0F; float maxX = -1.0F; float maxY = -1.0F;
            for (java.util.List<NihilSwordMesh.Vertex> vertices : List.of(mesh.body, mesh.outline)) {
                for (NihilSwordMesh.Vertex v : vertices) {
                    mvp.transform(p.set(v.x(), v.y(), v.z(), 1.0F));
                    if (p.w <= 0.00001D || !Float.isFinite(p.w)) return null;
                    minX = Math.min(minX, p.x / p.w); maxX = Math.max(maxX, p.x / p.w);
                    minY = Math.min(minY, p.y / p.w); maxY = Math.max(maxY, p.y / p.w);
                }
            }
            // Rejects bounds lying wholly beyond -1..1 on either axis.
            if (maxX < -1.0F || minX > 1.0F || maxY < -1.0F || minY > 1.0F) return null;
            // Pad the projected bounds so the model's edges stay inside the crop.
            float dx = Math.max(0.001F, maxX - minX) * 0.20F;
            // Padding is 20% of the width and 12% of the height. For example, x from -0.2 to 0.2
            // on a 1920-pixel viewport gives dx = 0.08 and pixels floor(0.72 × 960) = 691 to
            // ceil(1.28 × 960) = 1229. That is 538 wide, so the width is clamped to 512.
            float dy = Math.max(0.001F, maxY - minY) * 0.12F;
            int pixelMinX = Math.max(0, (int) Math.floor((minX - dx + 1.0F) * 0.5F * viewport[2]));
            int pixelMinY = Math.max(0, (int) Math.floor((minY - dy + 1.0F) * 0.5F * viewport[3]));
            int pixelMaxX = Math.min(viewport[2], (int) Math.ceil((maxX + dx + 1.0F) * 0.5F * viewport[2]));
            int pixelMaxY = Math.min(viewport[3], (int) Math.ceil((maxY + dy + 1.0F) * 0.5F * viewport[3]));
            if (pixelMaxX <= pixelMinX || pixelMaxY <= pixelMinY) return null;
            // The normalized device bounds are recomputed from the rounded pixels, so the
            // composite rectangle and the depth copy cover the same pixel region.
            return new Crop(2.0F * pixelMinX / viewport[2] - 1.0F, 2.0F * pixelMinY / viewport[3] - 1.0F,
                    2.0F * pixelMaxX / viewport[2] - 1.0F, 2.0F * pixelMaxY / viewport[3] - 1.0F,
                    viewport[0] + pixelMinX, viewport[1] + pixelMinY,
                    viewport[0] + pixelMaxX, viewport[1] + pixelMaxY,
                    Math.max(1, Math.min(CAP, pixelMaxX - pixelMinX)),
                    Math.max(1, Math.min(CAP, pixelMaxY - pixelMinY)));
        }

        /**
         * Maps [left, right] × [bottom, top] onto [-1, 1] on both axes, leaving z alone. For left
         * = 0 and right = 0.5, the centre 0.25 moves to 0 and the scale is 4, so x = 0.5 becomes
         * 1.
         */
        Matrix4f projection(Matrix4f original) {
            return new Matrix4f()
                    .scale(2.0F / (right - left), 2.0F / (top - bottom), 1.0F)
                    .translate(-(right + left) * 0.5F, -(top + bottom) * 0.5F, 0.0F)
                    .mul(original);
        }
    }

    /**
     * Records GL state at construction. destination restores what the composite needs, and close
     * restores the vertex array, array buffer, texture matrix and clear values.
     */
    private static final class Bindings implements AutoCloseable {
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int[] viewport = new int[4];
        final int[] scissorBox = new int[4];
        final int[] colorMask = new int[4];
        final boolean scissor;
        final boolean stencil;
        final boolean srgb;
        final float[] clearColor = new float[4];
        final double clearDepth;
        final Matrix4f texture = new Matrix4f(RenderSystem.getTextureMatrix());

        Bindings() {
            scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
            srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
            GL11.glGetIntegerv(GL11.GL_COLOR_WRITEMASK, colorMask);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
            clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        }

        void destination() {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]); else RenderSystem.disableScissor();
            if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST); else GL11.glDisable(GL11.GL_STENCIL_TEST);
            if (srgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB); else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            RenderSystem.colorMask(colorMask[0] != 0, colorMask[1] != 0, colorMask[2] != 0, colorMask[3] != 0);
        }

        @Override
        public void close() {
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.setTextureMatrix(texture);
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GL11.glClearDepth(clearDepth);
        }
    }

    /**
     * Subclasses RenderType so that white can reach its protected factory and state shards.
     */
    private static final class HostMaterial extends RenderType {
        private HostMaterial() {
            super("nihil_sword_host", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                    256, false, false, () -> {}, () -> {});
        }

        /**
         * Builds a render type for host glow and outline layers that binds the given texture with
         * the shard settings chosen here.
         */
        static RenderType white(ResourceLocation texture) {
            return m_173215_("goeticlegacy:nihil_sword_white", DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 256, false, false, CompositeState.m_110628_()
                            .m_173292_(new ShaderStateShard(GameRenderer::m_234223_))
                            .m_173290_(new TextureStateShard(texture, false, false))
                            .m_110685_(f_110134_).m_110661_(f_110158_).m_110671_(f_110152_)
                            .m_110677_(f_110154_).m_110663_(f_110113_).m_110687_(f_110114_)
                            .m_110691_(false));
        }
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class SwordResources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // Nulls the shaders first, so the item uses the host path until the new ones are
            // handed back by registration.
            surface = null; composite = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_sword_material"), DefaultVertexFormat.f_85812_), shader -> surface = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_sword_composite"), DefaultVertexFormat.f_85814_), shader -> composite = shader);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Reads and parses the model on the background executor, waits at the reload barrier,
            // then on the game executor frees the old GPU objects, installs the mesh, clears
            // failed and resets the clock's timestamp. A read error is rethrown unchecked and
            // fails the future.
            event.registerReloadListener((barrier, manager, prepare, apply, background, game) ->
                    CompletableFuture.supplyAsync(() -> {
                        try (BufferedReader reader = manager.m_215597_(MODEL)) {
                            return NihilSwordMesh.read(reader);
                        } catch (IOException error) {
                            throw new UncheckedIOException(error);
                        }
                    }, background).thenCompose(barrier::m_6769_).thenAcceptAsync(data -> {
                        release();
                        mesh = data;
                        failed = false;
                        lastNanos = 0L;
                    }, game));
        }
    }
}
