/*
 * Copies the main framebuffer's colour into an offscreen texture target, then redraws the whole
 * screen through a custom shader that samples that copy and a fixed volume texture, using
 * per-frame values from NihilFirstPersonVisuals. It runs after the HUD listeners, or at the end of
 * level rendering while the GUI is hidden, and it skips any frame whose GL state is not the plain,
 * single-sample main target. The scene target, the quad and the shader are shared static state.
 * shaders() clears the shader and frees the buffers before a new program registers. release()
 * frees the buffers on logout, client level unload and resource reload. A runtime error sets
 * failed, which keeps the composite off until the next release.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Full-screen first-person composite for the Nihil mark.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilFirstPersonComposite {
    /**
     * Looked up through the texture manager on each frame and bound as the "Field" sampler.
     */
    private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy",
        "textures/armor/nihil_armor_volume.png"
    );
    /**
     * Holds a colour copy of the main target at the same size; it is rebuilt when the main target
     * is resized and dropped by release().
     */
    private static TextureTarget scene;
    /**
     * Holds a full-screen quad in clip space, built lazily once and reused until release().
     */
    private static VertexBuffer quad;
    /**
     * Assigned by the registerShader callback; render() does nothing while it is null.
     */
    private static ShaderInstance shader;
    /**
     * Set when drawing throws; only release() clears it again.
     */
    private static boolean failed;

    private NihilFirstPersonComposite() {
    }

    /** Render after the other HUD listeners. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hud(RenderGuiEvent.Pre event) {
        // Drawn in the Pre phase, so GUI drawn afterwards lands on top of the composite.
        render(event.getPartialTick());
    }

    /** Still render the layer while the GUI is hidden. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hiddenHud(RenderLevelStageEvent event) {
        // The hideGui test limits this path to frames where the GUI is hidden, so when the GUI is
        // shown only the HUD handler draws.
        if (
            event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
            && Minecraft.getInstance().options.hideGui
        ) {
            render(event.getPartialTick());
        }
    }

    private static void render(float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        // Draws only for a living local player seen in first person, with no screen or loading
        // overlay open, and not while the mirror renderer is capturing.
        if (
            failed || shader == null || minecraft.level == null || minecraft.player == null
            || !minecraft.player.isAlive()
            || minecraft.getCameraEntity() != minecraft.player
            || !minecraft.options.getCameraType().isFirstPerson() || minecraft.screen != null
            || minecraft.getOverlay() != null || MirrorReflectionRenderer.isCapturing()
        ) {
            return;
        }
        // Frames with neither mark nor dodge stop here, before any GL queries.
        NihilFirstPersonVisuals.Frame frame = NihilFirstPersonVisuals.frame(minecraft.player, partial);
        if (!frame.active()) {
            return;
        }
        RenderTarget main = minecraft.getMainRenderTarget();
        int[] previousViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
        // The blit and draw below assume the main target is bound, the viewport covers exactly
        // that target from the origin, it is single-sample, stencil testing is off and draw buffer
        // 0 is attachment 0. The pixel cap is 8,388,608: 3840×2160 = 8,294,400 passes, while
        // 4096×2160 = 8,847,360 returns. The long cast keeps width×height from overflowing int.
        if (
            GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != main.frameBufferId
            || previousViewport[0] != 0 || previousViewport[1] != 0
            || previousViewport[2] != main.width || previousViewport[3] != main.height
            || (long) main.width * main.height > 8_388_608L
            || GL11.glGetInteger(GL13.GL_SAMPLE_BUFFERS) != 0
            || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
            || GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) != GL30.GL_COLOR_ATTACHMENT0
        ) {
            return;
        }
        // Only a single colour attachment may be bound for drawing.
        for (int unit = 1; unit < GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS); unit++) {
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + unit) != GL11.GL_NONE) {
                return;
            }
        }
        // Bindings closes first and EffectRenderState second, including when an exception heads to
        // the catch below.
        try (
            EffectRenderState saved = new EffectRenderState();
            Bindings bindings = new Bindings();
        ) {
            if (
                scene == null || scene.width != main.width
                || scene.height != main.height
            ) {
                if (scene != null) {
                    scene.destroyBuffers();
                    scene = null;
                }
                // Built without a depth attachment, since only colour is copied into it.
                scene = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
                scene.setFilterMode(GL11.GL_LINEAR);
            }
            if (quad == null) {
                BufferBuilder builder = new BufferBuilder(256);
                // Four position-only vertices run counter-clockwise from (-1,-1) to (-1,1) and
                // cover the whole clip-space square.
                builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
                builder.vertex(-1.0D, -1.0D, 0.0D).endVertex();
                builder.vertex(1.0D, -1.0D, 0.0D).endVertex();
                builder.vertex(1.0D, 1.0D, 0.0D).endVertex();
                builder.vertex(-1.0D, 1.0D, 0.0D).endVertex();
                quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
                quad.bind();
                quad.upload(builder.end());
                VertexBuffer.unbind();
            }
            // Scissor is turned off because it would otherwise clip both the blit and the quad.
            RenderSystem.disableScissor();
            GlStateManager._glBindFramebuffer(
                GL30.GL_READ_FRAMEBUFFER,
                main.frameBufferId
            );
            GlStateManager._glBindFramebuffer(
                GL30.GL_DRAW_FRAMEBUFFER,
                scene.frameBufferId
            );
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // Source and destination rectangles are the same size, so NEAREST gives a pixel-exact
            // copy.
            GL30.glBlitFramebuffer(
                0, 0, main.width, main.height,
                0, 0, main.width, main.height,
                GL11.GL_COLOR_BUFFER_BIT,
                GL11.GL_NEAREST
            );
            // Drawing goes back into the main target while the shader samples the copy; sampling
            // the main texture while writing it would form a feedback loop.
            main.bindWrite(true);
            // With blending off, the shader output replaces the pixels; depth test and depth
            // writes are off, so the scene's depth is neither used nor overwritten.
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.disableColorLogicOp();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.colorMask(true, true, true, true);
            shader.setSampler("Image", scene.getColorTextureId());
            shader.setSampler(
                "Field", minecraft.getTextureManager().getTexture(FIELD).getId()
            );
            // safeGetUniform gives a placeholder for a name the shader does not declare, so a
            // missing uniform is ignored instead of throwing.
            shader.safeGetUniform("Resolution").set(
                (float) main.width, (float) main.height
            );
            shader.safeGetUniform("Clock").set(frame.clock());
            shader.safeGetUniform("Mark").set(frame.mark());
            shader.safeGetUniform("Fault").set(frame.fault());
            shader.safeGetUniform("Dodge").set(frame.dodge());
            shader.safeGetUniform("DodgePhase").set(frame.phase());
            shader.safeGetUniform("Direction").set(frame.direction());
            quad.bind();
            // Identity model-view and projection matrices leave the quad's clip-space corners
            // unchanged.
            quad.drawWithShader(new Matrix4f(), new Matrix4f(), shader);
            VertexBuffer.unbind();
        } catch (RuntimeException error) {
            // Any runtime error turns the composite off; release() on reload, logout or level
            // unload turns it back on.
            failed = true;
            LogUtils.getLogger().error(
                "[NihilFirstPerson] Composite disabled until reload; gameplay unchanged",
                error
            );
        }
    }

    /**
     * Records the vertex array binding, the array buffer binding and the clear colour at
     * construction, and restores them on close. BufferUploader is reset first so its next
     * immediate draw does not assume its own buffer is still bound.
     */
    private static final class Bindings implements AutoCloseable {
        private final int vao = GL11.glGetInteger(
            GL30.GL_VERTEX_ARRAY_BINDING
        );
        private final int array = GL11.glGetInteger(
            GL15.GL_ARRAY_BUFFER_BINDING
        );
        private final float[] clear = new float[4];

        Bindings() {
            // Creating a target clears it, which can change the clear colour; the saved value is
            // put back on close.
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            BufferUploader.reset();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.clearColor(
                clear[0], clear[1], clear[2], clear[3]
            );
        }
    }

    private static void release() {
        // GL objects may only be deleted on the render thread, so a call from another thread
        // re-queues itself on the client executor.
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.getInstance().execute(NihilFirstPersonComposite::release);
            return;
        }
        try (EffectRenderState saved = new EffectRenderState(); Bindings bindings = new Bindings()) {
            if (scene != null) {
                scene.destroyBuffers();
            }
            if (quad != null) {
                quad.close();
            }
        } finally {
            // Runs even if freeing throws, so the next render rebuilds the target and quad lazily
            // and failed starts out false. shader is left as it is.
            scene = null;
            quad = null;
            failed = false;
        }
    }

    /** Release GPU resources on logout. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }

    /** Release GPU resources when a client level unloads. */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            release();
        }
    }

    static void shaders(RegisterShadersEvent event) throws IOException {
        // Nulled first so no frame draws with the old program until the callback stores the new
        // one. The POSITION format matches the quad, and loading errors surface as IOException.
        shader = null;
        release();
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy", "nihil_first_person"
                ),
                DefaultVertexFormat.POSITION
            ),
            loaded -> shader = loaded
        );
    }

    static void reload(RegisterClientReloadListenersEvent event) {
        // Once every listener passes the barrier, release() runs on the foreground executor,
        // freeing the buffers and clearing failed after each resource reload.
        event.registerReloadListener(
            (
                barrier, manager, prepare, apply, background, foreground
            ) -> barrier.wait(null).thenRunAsync(
                NihilFirstPersonComposite::release,
                foreground
            )
        );
    }
}
