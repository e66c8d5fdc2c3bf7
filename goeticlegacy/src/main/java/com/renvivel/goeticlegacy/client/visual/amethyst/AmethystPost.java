/*
 * Runs a fullscreen shader over the world for each visible amethyst show. capture() copies the
 * world target's colour and depth into clean and records the event in frame. composite() draws
 * only when it is given that same event, so a capture that stopped early suppresses the pass. For
 * each show, composite() copies the current colour into source before drawing, so later shows read
 * earlier output while depth always comes from the capture. The textures, the strip buffer and
 * BLOCKS are shared static state that release() frees.
 */
package com.renvivel.goeticlegacy.client.visual.amethyst;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Fullscreen post pass that composites the amethyst effect over copied world colour and depth. */
final class AmethystPost {
    private static ShaderInstance shader; private static TextureTarget clean, source; private static VertexBuffer quad; private static Object frame;
    /**
     * BLOCKS holds up to 96 boxes for the shader arrays. At the MAX_PIXELS limit, 3840 × 2160 =
     * 8,294,400 passes, while 4096 × 2160 = 8,847,360 is skipped.
     */
    private static final List<AABB> BLOCKS = new ArrayList<>(96); private static final int MAX_PIXELS = 8_388_608;
    private AmethystPost() {} static boolean ready() { return shader != null; }
    /**
     * Clearing shader first makes ready() report false until the callback delivers the new
     * instance.
     */
    static void register(RegisterShadersEvent e) throws IOException { shader = null; e.registerShader(new ShaderInstance(e.getResourceProvider(), AmethystRenderer.id("amethyst_post"), DefaultVertexFormat.f_85814_), s -> shader = s); }

    /**
     * This uses the same test composite() applies per show: either a flash, or a local show whose
     * warmth is above 0.0001.
     */
    private static boolean active() { return AmethystReadVisual.SHOWS.stream().anyMatch(s -> AmethystTimeline.flash(s.age()) || s.local() && AmethystTimeline.warmth(s.age()) > .0001F); }
    static void capture(RenderLevelStageEvent e, Matrix4f view) {
        // Clearing frame first keeps composite() idle unless this capture reaches its end.
        frame = null; if (!active()) return; RenderTarget target = WorldEffectDepth.target(); int w = target.f_83915_, h = target.f_83916_;
        if (w <= 0 || h <= 0 || (long) w * h > MAX_PIXELS) return;
        if (clean == null || clean.f_83915_ != w || clean.f_83916_ != h) {
            // Both targets are rebuilt whenever the size changes. clean gets a depth buffer, and
            // source is colour only.
            release(); clean = new TextureTarget(w,h,true,Minecraft.f_91002_); source = new TextureTarget(w,h,false,Minecraft.f_91002_); clean.m_83936_(GL11.GL_LINEAR); source.m_83936_(GL11.GL_LINEAR); quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            // A four-vertex triangle strip covering clip space from −1 to 1, with positions only.
            BufferBuilder b = new BufferBuilder(256); b.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_); b.m_5483_(-1,-1,0).m_5752_(); b.m_5483_(1,-1,0).m_5752_(); b.m_5483_(-1,1,0).m_5752_(); b.m_5483_(1,1,0).m_5752_(); quad.m_85921_(); quad.m_231221_(b.m_231175_()); VertexBuffer.m_85931_();
        } try { copyColor(target.f_83920_, clean.f_83920_, w, h);
            // If the depth buffers don't match, frame stays null. The finally still calls
            // m_83947_(true) on target.
            if (!DepthBufferCompatibility.match(target, clean)) return; DepthBufferCompatibility.copyMatched(target, clean); frame = e; } finally { target.m_83947_(true); }
    }

    static void composite(RenderLevelStageEvent e, Matrix4f view) {
        if (frame != e || shader == null) return; RenderTarget target = WorldEffectDepth.target(); Minecraft.m_91087_();
        // The sort puts false before true, so non-local shows composite first and the local
        // reader's show is drawn last.
        List<AmethystReadVisual.Show> ordered = new ArrayList<>(AmethystReadVisual.SHOWS); ordered.sort(Comparator.comparing(AmethystReadVisual.Show::local));
        for (AmethystReadVisual.Show s : ordered) {
            float t = s.age(); if (!AmethystTimeline.flash(t) && !(s.local() && AmethystTimeline.warmth(t) > .0001F)) continue;
            // A non-local show is skipped when there is no level or when blockers() finds more
            // than 96 boxes.
            Vec3 origin = s.toWorld(0, 1.16F, -1.65F); Vec3 rel = origin.m_82546_(e.getCamera().m_90583_()); if (!s.local() && !blockers(origin)) continue;
            // The colour is copied for each show, so Source holds all earlier shows' output while
            // the pass writes back into target.
            copyColor(target.f_83920_, source.f_83920_, target.f_83915_, target.f_83916_); target.m_83947_(true);
            // Fullscreen pass: no depth test, no depth writes, no culling, blending or scissor.
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
            com.mojang.blaze3d.systems.RenderSystem.disableCull();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            com.mojang.blaze3d.systems.RenderSystem.disableScissor();
            com.mojang.blaze3d.systems.RenderSystem.disableColorLogicOp();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            com.mojang.blaze3d.systems.RenderSystem.colorMask(true, true, true, true);
            // Depth is read from clean, so every pass sees the world depth captured before any
            // compositing.
            shader.m_173350_("Source", source.m_83975_()); shader.m_173350_("Clean", clean.m_83975_()); shader.m_173350_("Depth", clean.m_83980_());
            shader.m_173356_("Resolution").m_7971_(target.f_83915_, target.f_83916_);
            // Both inverses let the shader rebuild view-space and world-space positions from
            // Depth.
            shader.m_173356_("InverseProjection").m_5679_(new Matrix4f(e.getProjectionMatrix()).invert()); shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());
            // Origin is camera-relative, matching the box coordinates uploaded below.
            shader.m_173356_("Origin").m_5889_((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_);
            shader.m_173356_("Time").m_5985_(t); shader.m_173356_("LocalReader").m_5985_(s.local() ? 1F : 0F); shader.m_173356_("Warmth").m_5985_(s.local() ? AmethystTimeline.warmth(t) : 0F); shader.m_173356_("Impact").m_5985_(AmethystTimeline.flash(t) ? 1F : 0F);
            // Box corners are stored camera-relative. Local shows upload zero boxes.
            float[] lo = new float[96*3], hi = new float[96*3]; int count = s.local() ? 0 : BLOCKS.size(); for (int i = 0; i < count; i++) { AABB b = BLOCKS.get(i); lo[i*3] = (float)(b.f_82288_ - e.getCamera().m_90583_().f_82479_); lo[i*3+1] = (float)(b.f_82289_ - e.getCamera().m_90583_().f_82480_); lo[i*3+2] = (float)(b.f_82290_ - e.getCamera().m_90583_().f_82481_); hi[i*3] = (float)(b.f_82291_ - e.getCamera().m_90583_().f_82479_); hi[i*3+1] = (float)(b.f_82292_ - e.getCamera().m_90583_().f_82480_); hi[i*3+2] = (float)(b.f_82293_ - e.getCamera().m_90583_().f_82481_); }
            // The raw glUniform3fv calls come after m_173363_ because glUniform writes into the
            // program currently in use.
            shader.m_173356_("BlockCount").m_5985_(count); com.mojang.blaze3d.systems.RenderSystem.setShader(() -> shader); quad.m_85921_(); try { shader.m_173363_(); GL20.glUniform3fv(GL20.glGetUniformLocation(shader.m_108943_(), "BlockMin[0]"), lo); GL20.glUniform3fv(GL20.glGetUniformLocation(shader.m_108943_(), "BlockMax[0]"), hi); quad.m_166882_(); } finally { shader.m_173362_(); VertexBuffer.m_85931_(); }
        }
    }

    /** Collects collision boxes around the origin, merging full blocks along x; false when there is no level or more than 96 boxes. */
    private static boolean blockers(Vec3 origin) {
        // Scans a 9 × 9 block cube around the origin, along with one extra x column.
        BLOCKS.clear(); ClientLevel world = Minecraft.m_91087_().f_91073_; if (world == null) return false; BlockPos c = BlockPos.m_274446_(origin);
        // run holds the x where the current line of full blocks began, or MIN_VALUE when no line
        // is open.
        for (int y = c.m_123342_() - 4; y <= c.m_123342_() + 4; y++) for (int z = c.m_123343_() - 4; z <= c.m_123343_() + 4; z++) { int run = Integer.MIN_VALUE;
            // The column at c.x + 5 is given m_83040_ instead of a world shape, so that a run
            // reaching c.x + 4 is closed.
            for (int x = c.m_123341_() - 4; x <= c.m_123341_() + 5; x++) { BlockPos p = new BlockPos(x,y,z); VoxelShape shape = x > c.m_123341_()+4 ? Shapes.m_83040_() : world.m_8055_(p).m_60812_(world,p); boolean full = Block.m_49916_(shape);
                // Full blocks at x = 3, 4 and 5 followed by a non-full one at 6 become a single
                // box from x 3 to 6.
                if (full) { if (run == Integer.MIN_VALUE) run = x; } else { if (run != Integer.MIN_VALUE) { BLOCKS.add(new AABB(run,y,z,x,y+1,z+1)); run = Integer.MIN_VALUE; }
                    // The limit is checked only after adding a non-full block's boxes, and the
                    // whole scan fails once BLOCKS passes 96.
                    for (AABB b : shape.m_83299_()) BLOCKS.add(b.m_82386_(x,y,z)); if (BLOCKS.size() > 96) return false; }
            } } return true;
    }

    /**
     * Scissor is disabled so the blit copies the whole w × h area at the same size.
     */
    private static void copyColor(int from, int to, int w, int h) { com.mojang.blaze3d.systems.RenderSystem.disableScissor(); GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from); GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0); GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to); GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0); GL30.glBlitFramebuffer(0,0,w,h,0,0,w,h,GL11.GL_COLOR_BUFFER_BIT,GL11.GL_NEAREST); }
    /**
     * The nested finally blocks free each resource even if an earlier free throws, and the outer
     * finally nulls all three fields so the next capture rebuilds them.
     */
    static void release() { frame = null; BLOCKS.clear(); if (clean == null && source == null && quad == null) return; try (EffectRenderState state = new EffectRenderState(); AmethystRenderer.Bindings bindings = new AmethystRenderer.Bindings()) { try { if (clean != null) clean.m_83930_(); } finally { try { if (source != null) source.m_83930_(); } finally { if (quad != null) quad.close(); } } } finally { clean = null; source = null; quad = null; } }
}
