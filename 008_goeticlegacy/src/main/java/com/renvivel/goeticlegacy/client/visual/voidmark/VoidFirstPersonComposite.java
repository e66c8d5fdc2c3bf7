/*
 * Draws a full-screen shader pass over the local player's view while the Void mark visuals are
 * active. It copies the main framebuffer's colour into a private texture target, then redraws the
 * whole screen through the shader, which takes that copy, a field texture and the values from
 * VoidFirstPersonVisuals.frame as inputs. It runs from the GUI-pre event, or at the after-level
 * stage when f_92062_ is set, and returns early whenever GL state differs from what the blit and
 * the single-quad draw assume. The copy target and quad are static, created lazily on the render
 * thread and dropped by release on logout, level unload, shader registration and resource reload.
 * A runtime failure sets failed, which stops all drawing until release clears it.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidFirstPersonComposite {
    /**
     * Bound to the shader's Field sampler alongside the copied scene.
     */
    private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
        "textures/armor/void_armor_volume.png");
    /**
     * Colour-only copy of the main target; replaced whenever the main target's size changes.
     */
    private static TextureTarget scene;
    /**
     * Full-screen quad in clip space, built once and reused every frame.
     */
    private static VertexBuffer quad;
    /**
     * Set by the registration callback; while it is null, render draws nothing.
     */
    private static ShaderInstance shader;
    /**
     * Latched by the first runtime error in render; only release resets it.
     */
    private static boolean failed;

    private VoidFirstPersonComposite() {
    }

    /**
     * Lowest priority makes this the last listener on the event, and Pre fires before the GUI
     * draws, so the HUD stays on top of the effect.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hud(RenderGuiEvent.Pre event) {
        render(event.getPartialTick());
    }

    /**
     * This event fires once per stage, so the AFTER_LEVEL check keeps the pass to one run per
     * frame on this path.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hiddenHud(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
            && Minecraft.m_91087_().f_91066_.f_92062_) {
            render(event.getPartialTick());
        }
    }

    private static void render(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Skips the pass unless a shader is loaded, a level and player exist, the player passes
        // m_6084_, the camera entity is the player, m_90612_ holds, no screen or overlay is open
        // and the mirror renderer is not capturing.
        if (failed || shader == null || mc.f_91073_ == null || mc.f_91074_ == null
            || !mc.f_91074_.m_6084_()
            || mc.m_91288_() != mc.f_91074_
            || !mc.f_91066_.m_92176_().m_90612_()
            || mc.f_91080_ != null || mc.m_91265_() != null
            || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        VoidFirstPersonVisuals.Frame frame = VoidFirstPersonVisuals.frame(mc.f_91074_, partial);
        // Nothing to draw while neither mark nor dodge is positive.
        if (!frame.active()) {
            return;
        }
        RenderTarget main = mc.m_91385_();
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // The blit and draw need the main target bound with a full-size viewport, no
        // multisampling, no stencil test and colour attachment 0 as draw buffer. The pixel cap of
        // 8,388,608 lets 3840x2160 (8,294,400) through but not 4096x2160 (8,847,360).
        if (GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != main.f_83920_
            || viewport[0] != 0 || viewport[1] != 0
            || viewport[2] != main.f_83915_ || viewport[3] != main.f_83916_
            || (long) main.f_83915_ * main.f_83916_ > 8_388_608L
            || GL11.glGetInteger(GL13.GL_SAMPLES) != 0
            || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
            || GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) != GL30.GL_COLOR_ATTACHMENT0) {
            return;
        }
        // Any extra draw buffer in use past index 0 also aborts, so the draw writes to one
        // attachment only.
        for (int i = 1; i < GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS); i++) {
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i) != GL11.GL_NONE) return;
        }
        // Try-with-resources closes Bindings first, then the saved render state, even when the
        // body throws.
        try (EffectRenderState saved = new EffectRenderState(); Bindings bindings = new Bindings()) {
            // The old copy is freed before reallocation so a resize does not leak a target.
            if (scene == null || scene.f_83915_ != main.f_83915_
                || scene.f_83916_ != main.f_83916_) {
                if (scene != null) {
                    scene.m_83930_();
                    scene = null;
                }
                // No depth buffer, since only colour is blitted into it.
                scene = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                scene.m_83936_(GL11.GL_LINEAR);
            }
            if (quad == null) {
                // Corners at -1 and 1 span all of clip space, so the identity matrices at draw
                // time cover the full viewport.
                BufferBuilder b = new BufferBuilder(256);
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
            // The scissor test clips blits, so it is turned off to copy every pixel.
            RenderSystem.disableScissor();
            // Same rectangle on both sides means no scaling, so NEAREST filtering is enough.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            main.m_83947_(true);
            // Blending, culling, logic op and depth are off with all channels writable, so the
            // shader output replaces each pixel outright.
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.disableColorLogicOp();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.colorMask(true, true, true, true);
            // Sampling the copy rather than the main target avoids reading from the texture being
            // drawn into.
            shader.m_173350_("Image", scene.m_83975_());
            shader.m_173350_("Field", mc.m_91097_().m_118506_(FIELD).m_117963_());
            shader.m_173356_("Resolution").m_7971_(main.f_83915_, main.f_83916_);
            shader.m_173356_("Clock").m_5985_(frame.clock());
            shader.m_173356_("Mark").m_5985_(frame.mark());
            shader.m_173356_("Fault").m_5985_(frame.fault());
            shader.m_173356_("Dodge").m_5985_(frame.dodge());
            shader.m_173356_("DodgePhase").m_5985_(frame.phase());
            shader.m_173356_("Direction").m_5985_(frame.direction());
            quad.m_85921_();
            quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
            VertexBuffer.m_85931_();
        } catch (RuntimeException error) {
            failed = true;
            LogUtils.getLogger().error("[VoidFirstPerson] Composite disabled until reload; gameplay unchanged", error);
        }
    }

    /** Saves the vertex array, array buffer and clear colour bindings and restores them on close. */
    private static final class Bindings implements AutoCloseable {
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];

        Bindings() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            BufferUploader.m_231208_();
            // Restores the vertex array and array buffer captured at construction, which the
            // quad's bind and upload replaced.
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
        }
    }

    /**
     * Frees the copy target and quad; called off the render thread, it reposts itself to the
     * client executor so GL deletes run on the render thread. The finally block clears the fields
     * and resets failed even if a free throws, so the next render recreates everything from
     * scratch.
     */
    private static void release() {
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.m_91087_().execute(VoidFirstPersonComposite::release);
            return;
        }
        try (EffectRenderState saved = new EffectRenderState(); Bindings bindings = new Bindings()) {
            if (scene != null) scene.m_83930_();
            if (quad != null) quad.close();
        } finally {
            scene = null;
            quad = null;
            failed = false;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) release();
    }

    /**
     * The shader reference is cleared before release so render cannot use the old instance while
     * the new one is built; the callback stores the fresh one. It uses the same vertex format as
     * the quad.
     */
    static void shaders(RegisterShadersEvent event) throws IOException {
        shader = null;
        release();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "void_first_person"), DefaultVertexFormat.f_85814_),
            s -> shader = s);
    }

    /**
     * The listener waits on the barrier with no prepared data, then runs release on the game
     * executor.
     */
    static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((barrier, manager, prepare, apply, background, game) ->
            barrier.m_6769_(null).thenRunAsync(VoidFirstPersonComposite::release, game));
    }
}
