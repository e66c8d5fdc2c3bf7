/*
 * Captures a frozen copy of the world around an origin and replays it as a sky pass followed by a
 * block pass. capture builds the block mesh and refuses it if coverage reports any fluid, block
 * entity or unsupported layer. It then builds the sky scene from the sun and moon textures,
 * snapshots the 16x16 lightmap, uploads the mesh and wraps it in a block replay that samples the
 * atlas and the lightmap copy. The instance owns the uploaded mesh, sky scene and lightmap copy,
 * releases them once in close(), and refuses to draw afterwards.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Owns the captured terrain mesh, lightmap copy and sky scene used to replay
 * the world.
 */
final class GalesWakeFrozenWorld implements GalesWakeSceneViewCapture.Replay, AutoCloseable {
    private final VertexBuffer terrain;
    private final GalesWakeSkyScene sky;
    private final TextureTarget light;
    private final GalesWakeSceneViewCapture.Replay blocks;
    /**
     * Vertex count reported by the built mesh.
     */
    final int vertices;
    private boolean closed;

    private GalesWakeFrozenWorld(
            VertexBuffer terrain, GalesWakeSkyScene sky, TextureTarget light,
            GalesWakeSceneViewCapture.Replay blocks, int vertices) {
        this.terrain = terrain;
        this.sky = sky;
        this.light = light;
        this.blocks = blocks;
        this.vertices = vertices;
    }

    static GalesWakeFrozenWorld capture(Minecraft mc, Vec3 origin, float partialTick) {
        ShaderInstance shader = GalesWakeWindPreviewShaders.blockReplayShader();
        ShaderInstance skyShader = GalesWakeWindPreviewShaders.skyReplayShader();
        if (shader == null || skyShader == null) {
            throw new IllegalStateException("World replay shaders unavailable");
        }
        // The texture bound to slot 2 is restored once the capture is done.
        int lightSlot = RenderSystem.getShaderTexture(2);
        // These start null so the catch releases only what was created before a failure.
        VertexBuffer gpu = null;
        GalesWakeSkyScene sky = null;
        TextureTarget light = null;
        try (GalesWakeSceneViewCapture.CaptureState guard = new GalesWakeSceneViewCapture.CaptureState();
             GalesWakeBlockScene.Mesh mesh = GalesWakeBlockScene.buildWorld(mc, origin,
                     new GalesWakeBlockScene.Limits(16, 200_000, 250_000_000L))) {
            GalesWakeBlockScene.Coverage coverage = mesh.coverage;
            // A capture with any fluid, block entity or unsupported layer throws rather than
            // replaying an incomplete world.
            if (coverage.fluidBlocks() > 0 || coverage.blockEntities() > 0
                    || coverage.unsupportedLayers() > 0) {
                throw new IllegalStateException("Incomplete terrain capture: " + coverage);
            }
            sky = new GalesWakeSkyScene(GalesWakeSkyScene.world(mc, partialTick), skyShader,
                    mc.m_91097_().m_118506_(ResourceLocation.fromNamespaceAndPath(
                            "minecraft", "textures/environment/sun.png")).m_117963_(),
                    mc.m_91097_().m_118506_(ResourceLocation.fromNamespaceAndPath(
                            "minecraft", "textures/environment/moon_phases.png")).m_117963_());
            // Bind the current lightmap to slot 2 and snapshot it.
            mc.f_91063_.m_109154_().m_109896_();
            // The copy is taken after the lightmap call, so it reads whatever slot 2 then holds;
            // finally puts the earlier slot-2 texture back.
            light = copyLight(RenderSystem.getShaderTexture(2));
            gpu = mesh.upload();
            int atlas = mc.m_91097_().m_118506_(TextureAtlas.f_118259_).m_117963_();
            return new GalesWakeFrozenWorld(gpu, sky, light,
                    GalesWakeBlockScene.replay(gpu, shader, atlas, light.m_83975_()), mesh.vertices);
        } catch (RuntimeException | Error failure) {
            if (gpu != null) gpu.close();
            if (sky != null) sky.close();
            if (light != null) light.m_83930_();
            throw failure;
        } finally {
            RenderSystem.setShaderTexture(2, lightSlot);
        }
    }

    /**
     * Attaches the given texture to a temporary read framebuffer and blits its 16x16 pixels into a
     * new target that the caller then owns; the temporary framebuffer is deleted on every path.
     */
    static TextureTarget copyLight(int texture) {
        TextureTarget target = null;
        int read = GL30.glGenFramebuffers();
        try (GalesWakeSceneViewCapture.CaptureState guard = new GalesWakeSceneViewCapture.CaptureState()) {
            target = new TextureTarget(16, 16, false, false);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Invalid source lightmap");
            }
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
            // The scissor test would clip the blit, so it is turned off first.
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            GL30.glBlitFramebuffer(0, 0, 16, 16, 0, 0, 16, 16,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            return target;
        } catch (RuntimeException | Error failure) {
            if (target != null) target.m_83930_();
            throw failure;
        } finally {
            GL30.glDeleteFramebuffers(read);
        }
    }

    @Override
    public void draw(RenderTarget target, int face, Matrix4f projection, Matrix4f view) {
        if (closed) throw new IllegalStateException("Frozen world already released");
        // The sky is drawn with the view's translation removed.
        sky.draw(target, face, projection, new Matrix4f(view)
                .m30(0f).m31(0f).m32(0f));
        blocks.draw(target, face, projection, view);
    }

    @Override
    public void close() {
        // Repeated close() calls return here, so each resource is released once.
        if (closed) return;
        closed = true;
        terrain.close();
        sky.close();
        light.m_83930_();
    }
}
