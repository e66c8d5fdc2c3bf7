/*
 * Draws the live amethyst-read shows and owns the meshes, shaders and book model they need. stage,
 * at AFTER_SKY, fixes each show's age and copies the view matrix and camera. render, at
 * AFTER_LEVEL, uses that snapshot only if nothing moved; for each show, build fills seven shared
 * vertex buffers that draw renders inside the rift surface batch, between AmethystPost capture and
 * composite. release frees the buffers when no show remains, and the nested Resources class loads
 * the model and shaders, clearing all shows first.
 */
package com.renvivel.goeticlegacy.client.visual.amethyst;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.opengl.GL11;

/** Builds and draws the amethyst-reading meshes and registers their shaders. */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(value = net.minecraftforge.api.distmarker.Dist.CLIENT, modid = "goeticlegacy")
public final class AmethystRenderer {
    private static net.minecraft.client.renderer.ShaderInstance material;
    private static net.minecraft.client.renderer.ShaderInstance shard;
    private static AmethystBookModel model;
    private static AmethystGeometry geometry;
    /**
     * One buffer per mode 0 to 6, refilled by build for each show; DRAW marks the modes whose
     * latest build had vertices.
     */
    private static final com.mojang.blaze3d.vertex.VertexBuffer[] MESHES = new com.mojang.blaze3d.vertex.VertexBuffer[7];
    private static final boolean[] DRAW = new boolean[7];

    /**
     * Snapshot taken by stage; while frameView is null, render draws nothing.
     */
    private static org.joml.Matrix4f frameView; private static Object frameWorld;
    private static Vec3 frameCamera; private static float frameYaw, framePitch;

    private AmethystRenderer() {}

    static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path); }
    /**
     * receive starts no show until the model, both shaders and AmethystPost are ready.
     */
    static boolean ready() { return model != null && material != null && shard != null && AmethystPost.ready(); }

    private static void clearFrame() { frameView = null; frameWorld = null; frameCamera = null; }

    /**
     * Clearing at the start of each render tick keeps an earlier frame's snapshot from being
     * reused.
     */
    @SubscribeEvent
    public static void beginFrame(net.minecraftforge.event.TickEvent.RenderTickEvent e) { if (e.phase == net.minecraftforge.event.TickEvent.Phase.START) clearFrame(); }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void stage(net.minecraftforge.client.event.RenderLevelStageEvent e) {
        // A reflection capture pass neither takes a snapshot nor updates audio.
        if (MirrorReflectionRenderer.isCapturing()) return;
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.m_91087_();
        if (e.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) return;
        clearFrame(); AmethystReadVisual.observe(client); AmethystAudio.update(e.getPartialTick());
        if (AmethystReadVisual.SHOWS.isEmpty()) return;
        // Snapshot the view and camera at AFTER_SKY so the later pass only draws when it
        // still belongs to the same frame.
        for (AmethystReadVisual.Show s : AmethystReadVisual.SHOWS) s.frameAge = s.ageAt(e.getPartialTick());
        frameView = new org.joml.Matrix4f(e.getPoseStack().m_85850_().m_252922_());
        frameWorld = client.f_91073_; frameCamera = e.getCamera().m_90583_();
        frameYaw = e.getCamera().m_90590_(); framePitch = e.getCamera().m_90589_();
        WorldEffectDepth.request();
    }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOW)
    public static void render(net.minecraftforge.client.event.RenderLevelStageEvent e) {
        if (e.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_LEVEL || MirrorReflectionRenderer.isCapturing()) return;
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.m_91087_();
        AmethystReadVisual.observe(client);
        // Draws only when the level, camera position, yaw and pitch still match the AFTER_SKY
        // snapshot; any mismatch drops it.
        if (!ready() || AmethystReadVisual.SHOWS.isEmpty() || frameView == null || frameWorld != client.f_91073_
                || !e.getCamera().m_90583_().equals(frameCamera) || frameYaw != e.getCamera().m_90590_() || framePitch != e.getCamera().m_90589_()) { clearFrame(); return; }
        try (EffectRenderState state = EffectRenderState.world(); WorldEffectDepth.Scope depth = WorldEffectDepth.begin(e);
                Bindings bindings = new Bindings()) {
            // Work on copies so the captured and borrowed matrices stay untouched.
            org.joml.Matrix4f view = new org.joml.Matrix4f(frameView), projection = new org.joml.Matrix4f(e.getProjectionMatrix());
            AmethystPost.capture(e, view);
            // build overwrites the shared meshes, so each show's meshes are valid only until the
            // next iteration.
            for (AmethystReadVisual.Show show : AmethystReadVisual.SHOWS) {
                final float t = show.age();
                Vec3 rel = show.packet.origin().m_82546_(frameCamera);
                // The basis moves the show origin into camera-relative space and turns it by 180 -
                // yaw, the same rotation as Show.toWorld.
                org.joml.Matrix4f basis = new org.joml.Matrix4f().translation((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_)
                        .rotateY((float) Math.toRadians(180.0f - show.packet.yaw()));
                // Particle anchor: the player's position at the partial tick, raised by 0.7 of
                // m_20206_, made camera-relative.
                Vec3 body = show.player().m_20318_(e.getPartialTick()).m_82520_(0, show.player().m_20206_() * 0.7, 0).m_82546_(frameCamera);
                org.joml.Vector3f playerCenter = new org.joml.Vector3f((float) body.f_82479_, (float) body.f_82480_, (float) body.f_82481_);
                org.joml.Quaternionf facing = new org.joml.Quaternionf(e.getCamera().m_253121_());
                build(basis, playerCenter, facing, t, show.packet.leftHand());
                org.joml.Matrix4f vp = new org.joml.Matrix4f(projection).mul(view);
                RiftMainRenderer.renderSurfaceBatch(WorldEffectDepth.target(), (noiseTexture, crackTexture) -> new RiftMainRenderer.BatchPass() {
                    public void bodies(boolean srgb) { AmethystRenderer.draw(vp, t, srgb, false, noiseTexture, crackTexture); }
                    public void emission(boolean srgb) { }
                    // The body pass draws without emission, the single-argument emission pass
                    // draws nothing, and only the extracting pass draws emission.
                    public void emission(boolean srgb, boolean extract) { if (extract) AmethystRenderer.draw(vp, t, srgb, true, noiseTexture, crackTexture); }
                });
            }
            AmethystPost.composite(e, view);
        } catch (RuntimeException error) {
            AmethystReadVisual.clear();
            LogUtils.getLogger().error("[AmethystRead] Owned visual cancelled", error);
        } finally { clearFrame(); }
    }

    /**
     * Refills all seven meshes for one show at time t; geometry is recreated here after release
     * dropped it, and model is non-null whenever ready() let render call this.
     */
    private static void build(org.joml.Matrix4f basis, org.joml.Vector3f playerCenter, org.joml.Quaternionf facing, float t, boolean leftHand) {
        if (geometry == null) geometry = new AmethystGeometry();
        org.joml.Matrix4f local = model.root(t, leftHand), matrix = new org.joml.Matrix4f(basis).mul(local);
        // Anchor point in front of the book, shared by the rays and the core.
        org.joml.Vector3f rayOrigin = matrix.transformPosition(new org.joml.Vector3f(0, 0, -0.8f));
        for (int mode = 0; mode < 7; ++mode) {
            com.mojang.blaze3d.vertex.BufferBuilder b = geometry.builder;
            // Mode 5 alone uses the shard format, matching the shard shader that draw uses for it.
            b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES, mode == 5 ? AmethystGeometry.SHARD_FORMAT : AmethystGeometry.FORMAT);
            switch (mode) {
                // Modes 0 and 1 are book passes (1 with the flag set), 2 the rays, 3 the core, and
                // 4 to 6 particle sets 0 to 2.
                case 0, 1 -> geometry.book(model, basis, local, t, mode == 1);
                case 2 -> geometry.rays(rayOrigin, t);
                case 3 -> geometry.core(rayOrigin, facing, t, matrix);
                case 4, 5, 6 -> geometry.particles(model, basis, local, playerCenter, facing, t, mode - 4);
            }
            // An empty mode is not uploaded; its built buffer is released and draw skips it.
            var built = b.m_231175_(); DRAW[mode] = built.m_231198_().f_85734_() > 0;
            if (DRAW[mode]) {
                if (MESHES[mode] == null) MESHES[mode] = new com.mojang.blaze3d.vertex.VertexBuffer(com.mojang.blaze3d.vertex.VertexBuffer.Usage.DYNAMIC);
                MESHES[mode].m_85921_(); MESHES[mode].m_231221_(built); com.mojang.blaze3d.vertex.VertexBuffer.m_85931_();
            } else built.m_231200_();
        }
    }

    private static void draw(org.joml.Matrix4f vp, float t, boolean srgb, boolean emission, int noise, int crack) {
        net.minecraft.client.renderer.texture.TextureManager textures = net.minecraft.client.Minecraft.m_91087_().m_91097_();
        int atlas = textures.m_118506_(id("textures/effect/amethyst/open.png")).m_117963_();
        // Modes 0, 4 and 5 come first and write depth outside the emission pass; the additive
        // modes 1, 2, 3 and 6 then test against it.
        for (int mode : new int[]{0, 4, 5, 1, 2, 3, 6}) {
            if (!DRAW[mode]) continue; var shader = mode == 5 ? shard : material;
            RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(!emission && (mode == 0 || mode == 4 || mode == 5)); RenderSystem.disableCull(); RenderSystem.enableBlend();
            // Additive colour; the alpha factors ZERO and ONE keep the target alpha unchanged.
            if (mode == 1 || mode == 2 || mode == 3 || mode == 6) RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            else RenderSystem.defaultBlendFunc();
            // Mode 1 follows the mode 0 book; the negative offset pulls its depth toward the
            // camera, against what mode 0 wrote.
            if (mode == 1) { RenderSystem.enablePolygonOffset(); RenderSystem.polygonOffset(-1f, -1f); } else RenderSystem.disablePolygonOffset();
            // The shard shader's time is shifted and slowed: t = 2 gives (2 + 20) * 0.45 = 9.9.
            shader.m_173356_("Mvp").m_5679_(vp); shader.m_173356_("Time").m_5985_(mode == 5 ? (t + 20f) * 0.45f : t);
            shader.m_173356_("Mode").m_5985_(mode); shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1f : 0f);
            shader.m_173356_("RenderEmission").m_5985_(emission ? 1f : 0f); shader.m_173356_("BlueWhite").m_5985_(0f);
            // Camera is zero because vertices are already camera-relative; the draw below passes
            // identity matrices, so Mvp alone transforms them.
            shader.m_173356_("Camera").m_5889_(0f, 0f, 0f); shader.m_173350_("Book", atlas); shader.m_173350_("Noise", noise); shader.m_173350_("Cracks", crack);
            RenderSystem.setShader(() -> shader); MESHES[mode].m_85921_();
            try { MESHES[mode].m_253207_(new org.joml.Matrix4f(), new org.joml.Matrix4f(), shader); }
            finally { shader.m_173362_(); com.mojang.blaze3d.vertex.VertexBuffer.m_85931_(); }
        }
    }

    /**
     * Does nothing unless geometry exists. Every slot is nulled even when closing one fails. The
     * first failure is rethrown after the builder is freed, with later ones attached as
     * suppressed, and geometry always becomes null so build recreates it.
     */
    static void release() {
        clearFrame();
        if (geometry == null) return;
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            RuntimeException failure = null;
            for (int i = 0; i < MESHES.length; ++i) try { if (MESHES[i] != null) MESHES[i].close(); }
                catch (RuntimeException e) { if (failure == null) failure = e; else failure.addSuppressed(e); }
                finally { MESHES[i] = null; DRAW[i] = false; }
            geometry.builder.m_85730_();
            if (failure != null) throw failure;
        } finally { geometry = null; }
    }

    /** Saves the bound vertex array and array buffer and restores them on close. */
    static final class Bindings implements AutoCloseable {
        /**
         * Reads the bindings at construction, so it must be created before they change; close
         * rebinds them after the BufferUploader call.
         */
        final int vao = org.lwjgl.opengl.GL11.glGetInteger(0x85B5), array = org.lwjgl.opengl.GL11.glGetInteger(0x8894);
        public void close() {
            com.mojang.blaze3d.vertex.BufferUploader.m_231208_(); org.lwjgl.opengl.GL30.glBindVertexArray(vao);
            org.lwjgl.opengl.GL15.glBindBuffer(0x8892, array);
        }
    }

    /**
     * Runs on the mod bus, where Forge posts shader registration and reload-listener registration.
     */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "goeticlegacy", value = net.minecraftforge.api.distmarker.Dist.CLIENT, bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void shaders(net.minecraftforge.client.event.RegisterShadersEvent e) throws java.io.IOException {
            // Clearing and nulling first keeps ready() false until the model and both shader
            // callbacks are set; an IOException from the model read leaves them null.
            AmethystReadVisual.clear(); material = null; shard = null; model = null;
            try (var reader = net.minecraft.client.Minecraft.m_91087_().m_91098_().m_215597_(id("visual/amethyst/open.json"))) {
                model = new AmethystBookModel(reader);
            }
            e.registerShader(new net.minecraft.client.renderer.ShaderInstance(e.getResourceProvider(), id("amethyst_book"), AmethystGeometry.FORMAT), s -> material = s);
            e.registerShader(new net.minecraft.client.renderer.ShaderInstance(e.getResourceProvider(), id("amethyst_shard"), AmethystGeometry.SHARD_FORMAT), s -> shard = s);
            AmethystPost.register(e);
        }

        @SubscribeEvent
        public static void reload(net.minecraftforge.client.event.RegisterClientReloadListenersEvent event) {
            // Does no preparation: after the barrier it clears all shows on the game executor, so
            // none outlives a resource reload.
            event.registerReloadListener((barrier, manager, prep, apply, bg, game) -> java.util.concurrent.CompletableFuture.completedFuture(null)
                    .thenCompose(barrier::m_6769_).thenRunAsync(AmethystReadVisual::clear, game));
        }
    }
}
