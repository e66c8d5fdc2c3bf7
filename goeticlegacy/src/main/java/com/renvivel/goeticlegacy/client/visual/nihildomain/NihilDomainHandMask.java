/*
 * Builds a per-frame screen mask by comparing the main target's depth before and after a stretch
 * of rendering, only while a shader pack is active and a domain or nearby rod needs it. A caller
 * gets a Capture from begin, which snapshots depth into BEFORE and clears the mask for the current
 * frame. The caller renders, then calls finish, which draws a fullscreen quad with the mask shader
 * reading both depths, and then close. All state is static and shared, keyed by a frame token plus
 * the level, target and GL ids seen at capture. texture hands out the mask only while all of these
 * still match, and any inconsistency disables the mask until release.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.WorldDepthSnapshot;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.nihilblock.NihilRodVisuals;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilDomainHandMask {
    /**
     * Depth copy of the main target taken in begin and read back in finish for the same frame
     * token.
     */
    private static final WorldDepthSnapshot BEFORE = new WorldDepthSnapshot();
    private static TextureTarget mask;
    private static VertexBuffer quad;
    private static ShaderInstance shader;
    /**
     * Identity token; reference comparison against it tells whether a capture or mask belongs to
     * the current frame.
     */
    private static Object frame = new Object();
    private static Object ownerLevel;
    private static Object capturedFrame;
    private static RenderTarget source;
    private static int sourceDepth;
    private static int sourceFramebuffer;
    /**
     * busy spans a successful begin to its close; failed blocks begin and finish until release;
     * reported limits the unavailable warning to one log line.
     */
    private static boolean busy;
    private static boolean failed;
    private static boolean valid;
    private static boolean reported;

    private NihilDomainHandMask() {
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // A fresh token makes every earlier Capture stale and makes texture return 0 until a new
        // finish succeeds.
        frame = new Object();
        valid = false;
        capturedFrame = null;
    }

    public static Capture begin() {
        Minecraft mc = Minecraft.getInstance();
        // Boolean.TRUE.equals treats a null detector result as inactive.
        if (mc.level == null || shader == null || failed || MirrorReflectionRenderer.isCapturing()
            || !Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) return null;
        // Work is done only when a rod is nearby or some player has a positive domain strength at
        // this partial tick.
        boolean demand = !NihilRodVisuals.nearby().isEmpty();
        for (AbstractClientPlayer player : mc.level.players()) if (NihilDomainVisuals.strength(player, mc.getFrameTime()) > 0F) {
            demand = true;
            break;
        }
        if (!demand) return null;
        // A begin while the previous capture is still open means close was never called, so the
        // mask is disabled instead of overwriting BEFORE.
        if (busy) {
            failed = true;
            unavailable();
            return null;
        }
        RenderTarget main = mc.getMainRenderTarget();
        // The product is computed as long so it cannot overflow int before the cap check; zero or
        // negative sizes also skip.
        if (main.width <= 0 || main.height <= 0 || (long) main.width * main.height > 8388608L) return null;

        // Bindings restores the VAO, array buffer and clear colour when this block exits, on
        // success or on error.
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            try {
                boolean rebuilt = false;
                // The mask is recreated whenever the main target is resized; nearest filtering
                // keeps mask values from blending between pixels.
                if (mask == null || mask.width != main.width || mask.height != main.height) {
                    if (mask != null) mask.destroyBuffers();
                    mask = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
                    mask.setFilterMode(GL11.GL_NEAREST);
                    rebuilt = true;
                }
                // Built once: four corners spanning clip space from -1 to 1, so drawn with
                // identity matrices it covers the whole mask.
                if (quad == null) {
                    BufferBuilder b = new BufferBuilder(256);
                    b.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
                    b.vertex(-1, -1, 0).endVertex();
                    b.vertex(1, -1, 0).endVertex();
                    b.vertex(1, 1, 0).endVertex();
                    b.vertex(-1, 1, 0).endVertex();
                    quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    quad.bind();
                    quad.upload(b.end());
                    VertexBuffer.unbind();
                }
                // The mask is cleared to transparent on the first begin of a frame, or after the
                // level, target or its GL ids change, so stale pixels never carry over; a second
                // begin in the same frame keeps them.
                if (rebuilt || capturedFrame != frame || ownerLevel != mc.level || source != main
                    || sourceDepth != main.getDepthTextureId() || sourceFramebuffer != main.frameBufferId) {
                    mask.bindWrite(true);
                    RenderSystem.disableScissor();
                    RenderSystem.colorMask(true, true, true, true);
                    RenderSystem.clearColor(0F, 0F, 0F, 0F);
                    RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
                    capturedFrame = frame;
                    ownerLevel = mc.level;
                    valid = false;
                }
                // A failed depth snapshot disables the mask until release.
                if (!BEFORE.capture(main, frame)) {
                    failed = true;
                    unavailable();
                    return null;
                }
                // These ids let finish and texture detect that the main target was swapped or
                // reallocated after this snapshot.
                source = main;
                sourceDepth = main.getDepthTextureId();
                sourceFramebuffer = main.frameBufferId;
                busy = true;
                return new Capture(frame);
            } finally {
                // The main target is rebound on every exit path, so rendering after begin goes to
                // it and not to the mask.
                main.bindWrite(false);
            }
        } catch (RuntimeException error) {
            fail(error);
            return null;
        }
    }

    /**
     * Handle for one begin, finish and close sequence; token ties it to the frame it started in.
     */
    public static final class Capture implements AutoCloseable {
        private final Object token;
        private boolean finished;
        private boolean closed;

        private Capture(Object token) {
            this.token = token;
        }

        public void finish() {
            Minecraft mc = Minecraft.getInstance();
            // A stale handle does nothing here, leaving finished false, so its close then marks
            // the class failed.
            if (closed || failed || token != frame || source != mc.getMainRenderTarget() || ownerLevel != mc.level) return;
            try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
                try {
                    RenderTarget before = BEFORE.forFrame(source, token);
                    // A missing snapshot for this frame, or a target reallocated since begin,
                    // leaves the two depths incomparable.
                    if (before == null || sourceDepth != source.getDepthTextureId() || sourceFramebuffer != source.frameBufferId) {
                        failed = true;
                        unavailable();
                        return;
                    }
                    // Blend, cull, depth, stencil and scissor are all off, so every quad fragment
                    // writes the shader output straight into the mask.
                    mask.bindWrite(true);
                    RenderSystem.disableScissor();
                    RenderSystem.disableBlend();
                    RenderSystem.disableCull();
                    RenderSystem.disableColorLogicOp();
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthMask(false);
                    GL11.glDisable(GL11.GL_STENCIL_TEST);
                    RenderSystem.colorMask(true, true, true, true);
                    // The snapshot is bound as BeforeDepth and the current depth as AfterDepth;
                    // the shader output becomes the mask colour.
                    shader.setSampler("BeforeDepth", before.getDepthTextureId());
                    shader.setSampler("AfterDepth", source.getDepthTextureId());
                    quad.bind();
                    quad.drawWithShader(new Matrix4f(), new Matrix4f(), shader);
                    VertexBuffer.unbind();
                    // texture hands out the mask only after this is set for the current frame.
                    valid = true;
                    finished = true;
                } finally {
                    source.bindWrite(false);
                }
            } catch (RuntimeException error) {
                fail(error);
            }
        }

        @Override
        public void close() {
            // Repeated calls return early, so busy and BEFORE are reset only once.
            if (closed) return;
            closed = true;
            busy = false;
            // BEFORE is invalidated whether or not finish ran.
            BEFORE.invalidate();
            // Closing without a completed finish disables the mask until release.
            if (!finished) {
                valid = false;
                failed = true;
                unavailable();
            }
        }
    }

    /**
     * Returns the mask colour texture id, or 0 when the mask does not match this frame, level,
     * target, GL ids and size or was never finished, so 0 means no mask.
     */
    static int texture(RenderTarget main) {
        return failed || !valid || capturedFrame != frame || ownerLevel != Minecraft.getInstance().level
            || source != main || sourceDepth != main.getDepthTextureId()
            || sourceFramebuffer != main.frameBufferId || mask == null
            || mask.width != main.width || mask.height != main.height ? 0 : mask.getColorTextureId();
    }

    static void unavailable() {
        if (reported) return;
        reported = true;
        LogUtils.getLogger().warn("[NihilDomain] Shaderpack hand depth receipt unavailable; world domain skipped until a valid supported frame/reload");
    }

    /**
     * Clears busy so the next begin is not rejected as nested; failed still blocks it until
     * release.
     */
    private static void fail(RuntimeException error) {
        failed = true;
        valid = false;
        busy = false;
        LogUtils.getLogger().error("[NihilDomain] Hand mask disabled until resource reload", error);
    }

    /**
     * Saves GL bindings and clear colour on construction and puts them back on close, so state
     * touched here does not leak into the caller's rendering.
     */
    private static final class Bindings implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so all saved values are read before
         * any GL change.
         */
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];

        private Bindings() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            // The buffer uploader's cached binding is reset because the raw rebinding below
            // changes the bound buffer without it.
            BufferUploader.reset();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
        }
    }

    /**
     * Flags are reset in finally even if freeing a resource throws, so failed and reported clear
     * and the next begin rebuilds mask and quad; shader is kept.
     */
    static void release() {
        try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
            BEFORE.close();
            if (mask != null) mask.destroyBuffers();
            if (quad != null) quad.close();
        } finally {
            mask = null;
            quad = null;
            source = null;
            ownerLevel = null;
            capturedFrame = null;
            valid = false;
            busy = false;
            failed = false;
            reported = false;
        }
    }

    static void register(RegisterShadersEvent event) throws IOException {
        // Nulled first, so begin returns null until the registration callback supplies the
        // reloaded shader.
        shader = null;
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "nihil_domain_hand_mask"), DefaultVertexFormat.POSITION), s -> shader = s);
    }
}
