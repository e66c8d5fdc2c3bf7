/*
 * Collects effect quads for each frame and draws them with one custom shader into the main
 * framebuffer. beginFrame empties the two queues, resets the vertex budget and snapshots the
 * client level. submit validates and copies requests into the world or hand queue. renderWorld
 * adds a diamond quad for each live rift and drains the world queue, and renderHands drains the
 * hand queue and ends the frame. A RuntimeException while drawing sets failed, which blocks all
 * submits and draws until shaders re-registers. release frees the shared VertexBuffer on the
 * render thread at logout, at level unload and on shader reload.
 */
package com.renvivel.goeticlegacy.client.visual.nihilswordcombat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilSwordCombatRenderer {
    /**
     * Limit on queued draws, counted over both queues together.
     */
    private static final int MAX_DRAWS = 160;
    /**
     * Per-frame vertex budget, also used as the builder's starting capacity.
     */
    private static final int MAX_VERTICES = 32_768;
    /**
     * Full-size rift half extents, scaled by strike kind and age.
     */
    private static final float RIFT_HALF_WIDTH = 0.15F;
    private static final float RIFT_HALF_LENGTH = 1.35F;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * data holds 9 floats per vertex; windowX and windowY become the WindowScale uniform.
     */
    private record Draw(float[] data, Matrix4f projection, float clock, int kind,
            float windowX, float windowY) {
    }

    private static final ResourceLocation FIELD =
            id("textures/armor/nihil_armor_volume.png");

    /**
     * A single builder shared by every draw, so draws must run one at a time.
     */
    private static final BufferBuilder BUILDER = new BufferBuilder(MAX_VERTICES);
    private static final ArrayDeque<Draw> WORLD = new ArrayDeque<>();
    private static final ArrayDeque<Draw> HANDS = new ArrayDeque<>();
    private static ShaderInstance shader;
    private static VertexBuffer mesh;
    /**
     * Level seen at beginFrame; submits and renders are refused while the current level differs or
     * it is null.
     */
    private static ClientLevel level;
    private static int vertices;
    /**
     * Set on a draw failure and cleared only in shaders.
     */
    private static boolean failed;

    private NihilSwordCombatRenderer() {
    }

    /**
     * Must run before any submit in a frame; it also advances the blade trail's frame counter.
     */
    public static void beginFrame() {
        WORLD.clear();
        HANDS.clear();
        vertices = 0;
        level = Minecraft.m_91087_().f_91073_;
        NihilSwordBladeTrail.beginFrame();
    }

    public static void submit(float[] data, Matrix4f projection, float clock, int kind, boolean inHand) {
        submit(data, projection, clock, kind, inHand, 1.0F, 1.0F);
    }

    private static void submit(float[] data, Matrix4f projection, float clock, int kind, boolean inHand,
            float windowX, float windowY) {
        // Data must form whole quads of four 9-float vertices. Example: 72 floats is two quads, or
        // 8 vertices, and is rejected once 32,761 vertices are already queued.
        if (failed || level == null || level != Minecraft.m_91087_().f_91073_
                || data.length % 36 != 0 || WORLD.size() + HANDS.size() >= MAX_DRAWS
                || vertices + data.length / 9 > MAX_VERTICES) {
            return;
        }
        // A single NaN or infinite value rejects the whole request.
        for (float value : data) {
            if (!Float.isFinite(value)) {
                return;
            }
        }
        // Counted only after every check passes; both the data and the matrix are copied, so
        // callers may reuse theirs.
        vertices += data.length / 9;
        (inHand ? HANDS : WORLD).addLast(new Draw(data.clone(), new Matrix4f(projection),
                clock, kind, windowX, windowY));
    }

    public static void renderWorld(float partialTick, PoseStack pose) {
        if (level == Minecraft.m_91087_().f_91073_ && level != null) {
            var camera = Minecraft.m_91087_().f_91063_.m_109153_();
            // Model-view combined with the pose, used to take camera-relative points into view
            // space.
            Matrix4f world = new Matrix4f(RenderSystem.getModelViewMatrix())
                    .mul(pose.m_85850_().m_252922_());
            for (NihilSwordCombatVisuals.Rift rift : NihilSwordCombatVisuals.rifts()) {
                float age = NihilSwordCombatVisuals.age(rift, partialTick);
                // Rifts are drawn only while their age lies in [0, 0.70).
                if (age < 0.0F || age >= 0.70F) {
                    continue;
                }
                Vec3 anchor = NihilSwordCombatVisuals.position(rift, partialTick);
                // Squared distance; 16,384 is 128 squared, so rifts more than 128 blocks away are
                // skipped.
                if (anchor.m_82557_(camera.m_90583_()) > 16_384.0) {
                    continue;
                }
                // Orientation comes from fixed seed offsets, so a rift keeps the same yaw, tilt
                // and roll on every frame.
                double yaw = NihilSwordCombatVisuals.random(rift.seed() + 53) * Math.PI * 2.0;
                double tilt = (NihilSwordCombatVisuals.random(rift.seed() + 71) - 0.5) * 0.90;
                Vec3 normal = new Vec3(Math.cos(yaw) * Math.cos(tilt), Math.sin(tilt),
                        Math.sin(yaw) * Math.cos(tilt));
                Vec3 facing = camera.m_90583_().m_82546_(anchor).m_82542_(1.0, 0.0, 1.0).m_82541_();
                // Flip the plane's normal so that it points toward the camera horizontally.
                if (normal.m_82526_(facing) < 0.0) {
                    normal = normal.m_82490_(-1.0);
                }
                // Signed angle from normal to facing in the XZ plane: atan2 of the cross product's
                // vertical part over the dot product.
                double turn = Math.atan2(normal.f_82479_ * facing.f_82481_ - normal.f_82481_ * facing.f_82479_,
                        normal.f_82479_ * facing.f_82479_ + normal.f_82481_ * facing.f_82481_);
                // Rotate the normal toward the camera by at most 0.5 rad. Example: a normal 90
                // degrees off is turned only 0.5 rad toward the camera.
                turn = Math.max(-0.50, Math.min(0.50, turn));
                normal = new Vec3(normal.f_82479_ * Math.cos(turn) - normal.f_82481_ * Math.sin(turn), normal.f_82480_,
                        normal.f_82479_ * Math.sin(turn) + normal.f_82481_ * Math.cos(turn));
                // Horizontal axis perpendicular to the normal; up is normal crossed with it, so
                // the three axes are orthogonal.
                Vec3 right = new Vec3(normal.f_82481_, 0.0, -normal.f_82479_).m_82541_();
                Vec3 up = normal.m_82537_(right).m_82541_();
                // Roll spins the quad's long axis within the plane; length and width stay
                // perpendicular.
                double roll = NihilSwordCombatVisuals.random(rift.seed() + 97) * Math.PI;
                Vec3 length = up.m_82490_(Math.cos(roll)).m_82549_(right.m_82490_(Math.sin(roll)));
                Vec3 width = right.m_82490_(Math.cos(roll)).m_82546_(up.m_82490_(Math.sin(roll)));
                float open = NihilSwordCombatVisuals.smooth(0.0F, 0.09F, age);
                float strike = rift.ranged() ? 1.0F : 1.50F;
                // Width depends on a rising band over age 0.015 to 0.10 and a falling band over
                // 0.48 to 0.70.
                float halfWidth = RIFT_HALF_WIDTH * strike
                        * NihilSwordCombatVisuals.smooth(0.015F, 0.10F, age)
                        * (1.0F - NihilSwordCombatVisuals.smooth(0.48F, 0.70F, age));
                // Length starts at 4% of full size and grows with open. Example: melee with open 1
                // gives 1.35 × 1.5 × 1.0 = 2.025.
                float halfLength = RIFT_HALF_LENGTH * strike * (0.04F + 0.96F * open);
                float[] data = new float[36];
                // Diamond whose long tips lie on the length axis and short tips on the width axis;
                // UVs sit at the texture's edge midpoints.
                Vec3[] quad = {
                        anchor.m_82546_(length.m_82490_(halfLength)),
                        anchor.m_82549_(width.m_82490_(halfWidth)),
                        anchor.m_82549_(length.m_82490_(halfLength)),
                        anchor.m_82546_(width.m_82490_(halfWidth))
                };
                float[] textureU = {0.50F, 1.0F, 0.50F, 0.0F};
                float[] textureV = {0.0F, 0.50F, 1.0F, 0.50F};
                for (int i = 0; i < 4; i++) {
                    // Subtract the camera in double precision before narrowing to float.
                    Vec3 relative = quad[i].m_82546_(camera.m_90583_());
                    Vector3f local = world.transformPosition(new Vector3f(
                            (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_));
                    put(data, i * 9, local, 1.0F, textureU[i], textureV[i]);
                }
                // The clock offset comes from the seed's low 10 bits, 0 to 10.23. Window scale is
                // the current size over full size; a fully open melee rift gets 1.5 on both axes.
                submit(data, RenderSystem.getProjectionMatrix(), age + (rift.seed() & 1023) * 0.01F,
                        0, false, halfWidth / RIFT_HALF_WIDTH, halfLength / RIFT_HALF_LENGTH);
            }
        }
        render(WORLD);
    }

    /**
     * The finally block ends the frame: submits made after it are rejected until the next
     * beginFrame.
     */
    public static void renderHands() {
        try {
            render(HANDS);
        } finally {
            WORLD.clear();
            HANDS.clear();
            level = null;
        }
    }

    /**
     * Writes one 9-float vertex: position, white RGB, alpha, then UV.
     */
    static void put(float[] out, int base, Vector3f position, float alpha, float u, float v) {
        out[base] = position.x;
        out[base + 1] = position.y;
        out[base + 2] = position.z;
        out[base + 3] = out[base + 5] = out[base + 4] = 1.0F;
        out[base + 6] = alpha;
        out[base + 7] = u;
        out[base + 8] = v;
    }

    private static void render(ArrayDeque<Draw> draws) {
        try {
            if (draws.isEmpty() || shader == null || failed
                    || level == null || level != Minecraft.m_91087_().f_91073_) {
                return;
            }
            // Drawing happens only while the main target is the bound draw framebuffer.
            if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                    != Minecraft.m_91087_().m_91385_().f_83920_) {
                return;
            }
            // Resources close in reverse order, so Bindings restores the buffer bindings before
            // EffectRenderState closes.
            try (EffectRenderState state = new EffectRenderState(); Bindings __ = new Bindings()) {
                Minecraft.m_91087_().m_91385_().m_83947_(false);
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                // Depth is tested but never written, so overlapping translucent effects don't hide
                // one another.
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.setShaderTexture(0, FIELD);
                shader.m_173350_("Field", RenderSystem.getShaderTexture(0));
                while (!draws.isEmpty()) {
                    draw(draws.removeFirst());
                }
            }
        } catch (RuntimeException exception) {
            // Disables all submits and draws until shaders runs again.
            failed = true;
            LogUtils.getLogger().error("[NihilSwordCombat] Visual disabled until resource reload", exception);
        } finally {
            // Runs on every exit path, so skipped draws never carry over into the next frame.
            draws.clear();
        }
    }

    private static void draw(Draw drawRequest) {
        BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        // True while the builder holds an unfinished batch; if vertex writing throws, that batch
        // is ended and discarded so the next begin starts clean.
        boolean needsDiscard = true;
        try {
            float[] d = drawRequest.data;
            for (int i = 0; i < d.length; i += 9) {
                BUILDER.m_5483_(d[i], d[i + 1], d[i + 2]).m_85950_(d[i + 3], d[i + 4], d[i + 5], d[i + 6])
                        .m_7421_(d[i + 7], d[i + 8]).m_5752_();
            }
            BufferBuilder.RenderedBuffer built = BUILDER.m_231175_();
            needsDiscard = false;
            boolean uploaded = false;
            try {
                // Created lazily and reused, refilled by each draw.
                if (mesh == null) mesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
                mesh.m_85921_();
                uploaded = true;
                mesh.m_231221_(built);
                shader.m_173356_("Clock").m_5985_(drawRequest.clock);
                shader.m_173356_("Kind").m_5985_(drawRequest.kind);
                shader.m_173356_("WindowScale").m_7971_(drawRequest.windowX, drawRequest.windowY);
                // Identity model-view, because positions were already moved into view space at
                // submit time.
                mesh.m_253207_(new Matrix4f(), drawRequest.projection, shader);
            } finally {
                // If creating or binding the mesh threw, the built buffer is released here.
                if (!uploaded) built.m_231200_();
                VertexBuffer.m_85931_();
            }
        } finally {
            if (needsDiscard) BUILDER.m_231175_().m_231200_();
        }
    }

    public static void release() {
        // Calls from another thread are re-queued onto the render thread.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(NihilSwordCombatRenderer::release);
            return;
        }
        WORLD.clear();
        HANDS.clear();
        level = null;
        vertices = 0;
        NihilSwordCombatVisuals.clear();
        if (mesh != null) {
            // Closing the mesh runs inside the state guards, so the prior GL bindings come back
            // afterwards.
            try (EffectRenderState state = new EffectRenderState(); Bindings __ = new Bindings()) {
                mesh.close();
            } finally {
                mesh = null;
            }
        }
    }

    /**
     * Captures the vertex array and array buffer bindings when created; close resets
     * BufferUploader, then restores both.
     */
    private static final class Bindings implements AutoCloseable {
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

        @Override
        public void close() {
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only when m_5776_ is true for the unloaded level, and always deferred to the render
        // thread.
        if (event.getLevel().m_5776_()) {
            RenderSystem.recordRenderCall(NihilSwordCombatRenderer::release);
        }
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            release();
            shader = null;
            failed = false;
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id("nihil_sword_combat"),
                    DefaultVertexFormat.f_85818_), loaded -> shader = loaded);
        }
    }
}
