/*
 * Composites every player's void domain over the finished world image in one full-screen pass. At
 * AFTER_PARTICLES it stores the frame's view-projection matrix and its inverse if any player has a
 * positive domain strength. At AFTER_LEVEL in the same render tick it gathers the domains nearest
 * first, copies the main target's colour and depth into a private scene target, and draws a quad
 * through the void_domain shader, which samples that copy. With a shader pack active it also needs
 * the mask texture from VoidDomainHandMask and skips the frame without one. A runtime failure
 * blocks drawing until release runs on logout, client level unload, shader registration or
 * resource reload.
 */
package com.renvivel.goeticlegacy.client.visual.voiddomain;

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
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_COLOR_CLEAR_VALUE;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_STENCIL_TEST;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glDrawBuffer;
import static org.lwjgl.opengl.GL11.glGetFloatv;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL11.glReadBuffer;
import static org.lwjgl.opengl.GL13.GL_SAMPLES;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL20.GL_DRAW_BUFFER0;
import static org.lwjgl.opengl.GL20.GL_MAX_DRAW_BUFFERS;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glBlitFramebuffer;

/** Composites active void domains over the rendered world in a full-screen pass. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidDomainComposite {
    /**
     * Texture bound to the shader's Field sampler on every composite.
     */
    private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/armor/void_armor_volume.png");
    /**
     * Copy of the main target's colour and depth. It is rebuilt when the main target's width,
     * height or stencil setting changes, so the blit below always copies one-to-one.
     */
    private static TextureTarget scene;
    private static VertexBuffer quad;
    private static ShaderInstance shader;
    /**
     * Both matrices are written at AFTER_PARTICLES and read at AFTER_LEVEL. A null inverse means
     * no domain was active at the last capture.
     */
    private static Matrix4f inverseViewProjection;
    private static Matrix4f viewProjection;
    /**
     * Render tick of the stored matrices. AFTER_LEVEL draws only when it equals the current tick,
     * so matrices from an earlier frame are never used.
     */
    private static int matrixFrame = -1;
    /**
     * Set by the catch block and cleared only by release, which stops render from retrying a
     * failing pass every frame.
     */
    private static boolean failed;

    private VoidDomainComposite() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || shader == null || failed) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Passes drawn while the mirror renderer captures are ignored, so the stored matrices
            // always belong to the main view.
            if (MirrorReflectionRenderer.isCapturing()) return;
            boolean active = false;
            for (var player : minecraft.f_91073_.m_6907_()) {
                if (VoidDomainVisuals.strength(player, event.getPartialTick()) > 0f) {
                    active = true;
                    break;
                }
            }
            // Clearing the inverse makes the AFTER_LEVEL branch return before doing any GL work.
            if (!active) {
                inverseViewProjection = null;
                viewProjection = null;
                return;
            }
            // Projection times the pose's model-view matrix; the product and its inverse are
            // uploaded as ViewProjection and InverseViewProjection.
            viewProjection = new Matrix4f(event.getProjectionMatrix())
                    .mul(event.getPoseStack().m_85850_().m_252922_());
            inverseViewProjection = new Matrix4f(viewProjection).invert();
            matrixFrame = event.getRenderTick();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || inverseViewProjection == null
                || matrixFrame != event.getRenderTick()) return;
        Vec3 view = event.getCamera().m_90583_();
        ArrayList<Domain> domains = new ArrayList<>();
        float partial = event.getPartialTick();
        for (var player : minecraft.f_91073_.m_6907_()) {
            float strength = VoidDomainVisuals.strength(player, partial);
            if (strength > 0f) {
                // Centre is the player position interpolated at the partial tick, lifted by half
                // of m_20206_ and made camera-relative; w is strength times ten, so strength 0.5
                // gives 5.
                domains.add(new Domain(new Vector4f(
                        (float) (Mth.m_14139_(partial, player.f_19854_, player.m_20185_()) - view.f_82479_),
                        (float) (Mth.m_14139_(partial, player.f_19855_, player.m_20186_()) + player.m_20206_() * .5D - view.f_82480_),
                        (float) (Mth.m_14139_(partial, player.f_19856_, player.m_20189_()) - view.f_82481_), strength * 10f),
                        VoidDomainVisuals.effectSeconds(player, partial)));
            }
        }
        if (domains.isEmpty()) return;
        // Sorting by squared camera distance puts the nearest domains first, so only the closest
        // eight reach the shader's slots. Example: (3,4,0) scores 25 and goes before (0,0,6),
        // which scores 36.
        domains.sort(Comparator.comparingDouble(domain -> domain.shape.x * domain.shape.x
                + domain.shape.y * domain.shape.y + domain.shape.z * domain.shape.z));

        RenderTarget main = minecraft.m_91385_();
        // Boolean.TRUE.equals treats a null detector result as no shader pack.
        boolean shaderPack = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
        int handMask = shaderPack ? VoidDomainHandMask.texture(main) : 0;
        // With a pack active, a zero mask means no valid mask for this frame. The domain is
        // skipped and the warning is logged once.
        if (shaderPack && handMask == 0) {
            VoidDomainHandMask.unavailable();
            return;
        }
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        // Draws only onto the main framebuffer with a full viewport, no multisampling, no stencil
        // test and output to attachment 0. The pixel limit is 8,388,608: 3840×2160 (8,294,400)
        // passes, 4096×2160 (8,847,360) returns.
        if (MirrorReflectionRenderer.isCapturing() || glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_
                || viewport[0] != 0 || viewport[1] != 0 || viewport[2] != main.f_83915_ || viewport[3] != main.f_83916_
                || (long) main.f_83915_ * main.f_83916_ > 8_388_608L || glGetInteger(GL_SAMPLES) != 0
                || glIsEnabled(GL_STENCIL_TEST) || glGetInteger(GL_DRAW_BUFFER0) != GL_COLOR_ATTACHMENT0) return;
        // Only the first draw buffer may be bound.
        for (int i = 1; i < glGetInteger(GL_MAX_DRAW_BUFFERS); i++) {
            // GL_DRAW_BUFFERi constants are consecutive, so DRAW_BUFFER0 + i reads buffer i; any
            // buffer other than the first being set aborts the pass.
            if (glGetInteger(GL_DRAW_BUFFER0 + i) != 0) return;
        }

        // Both resources close in reverse order on every exit, including the early return below.
        // Bindings restores the vertex array, array buffer and clear colour.
        try (var state = EffectRenderState.world(); var restore = new Bindings()) {
            RenderSystem.disableScissor();
            if (scene == null || scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_
                    || scene.isStencilEnabled() != main.isStencilEnabled()) {
                if (scene != null) scene.m_83930_();
                scene = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                if (main.isStencilEnabled()) scene.enableStencil();
                scene.m_83936_(GL_NEAREST);
            }
            // If the depth formats of the two targets do not match, the frame is skipped rather
            // than copying incompatible depth.
            if (!DepthBufferCompatibility.match(main, scene)) return;
            // Built once: four corners in clip space cover the whole screen, so drawing with
            // identity matrices fills the viewport.
            if (quad == null) {
                BufferBuilder builder = new BufferBuilder(256);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
                builder.m_5483_(-1D, -1D, 0D).m_5752_();
                builder.m_5483_(1D, -1D, 0D).m_5752_();
                builder.m_5483_(1D, 1D, 0D).m_5752_();
                builder.m_5483_(-1D, 1D, 0D).m_5752_();
                quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
                quad.m_85921_();
                quad.m_231221_(builder.m_231175_());
                VertexBuffer.m_85931_();
            }
            // Colour goes main to scene by a same-size nearest blit; depth is copied separately by
            // copyMatched.
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, scene.f_83920_);
            glReadBuffer(GL_COLOR_ATTACHMENT0);
            glDrawBuffer(GL_COLOR_ATTACHMENT0);
            glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                    GL_COLOR_BUFFER_BIT, GL_NEAREST);
            DepthBufferCompatibility.copyMatched(main, scene);
            // Main becomes the output while the shader reads only the scene copy, so no texture is
            // sampled and written at once.
            main.m_83947_(true);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.disableColorLogicOp();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.colorMask(true, true, true, true);
            shader.m_173350_("Image", scene.m_83975_());
            shader.m_173350_("SceneDepth", scene.m_83980_());
            // Without a shader pack, the scene colour fills the HandMask slot only so the sampler
            // is bound; UseHandMask 0 goes with it.
            shader.m_173350_("HandMask", handMask == 0 ? scene.m_83975_() : handMask);
            shader.m_173350_("Field", minecraft.m_91097_().m_118506_(FIELD).m_117963_());
            shader.m_173356_("UseHandMask").m_5985_(shaderPack ? 1f : 0f);
            shader.m_173356_("Resolution").m_7971_(main.f_83915_, main.f_83916_);
            shader.m_173356_("Duration").m_5985_(4f);
            // Camera position wrapped by 4096 keeps float precision far from the origin. x = 10000
            // gives 1808; Java's % keeps the sign, so -5000 gives -904.
            shader.m_173356_("WorldOrigin").m_5889_((float) (view.f_82479_ % 4096D), (float) (view.f_82480_ % 4096D), (float) (view.f_82481_ % 4096D));
            shader.m_173356_("InverseViewProjection").m_5679_(inverseViewProjection);
            shader.m_173356_("ViewProjection").m_5679_(viewProjection);
            // Eight fixed uniform slots; unused ones get a zero vector and age 0, so a
            // zero-strength entry fills them.
            for (int i = 0; i < 8; i++) {
                Vector4f domain = i < domains.size() ? domains.get(i).shape : new Vector4f();
                shader.m_173356_("Domain" + i).m_5805_(domain.x, domain.y, domain.z, domain.w);
                shader.m_173356_("DomainAge" + i).m_5985_(i < domains.size() ? domains.get(i).seconds : 0f);
            }
            quad.m_85921_();
            quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
            VertexBuffer.m_85931_();
        } catch (RuntimeException exception) {
            // Any runtime error disables the composite until release resets the flag.
            failed = true;
            LogUtils.getLogger().error("[VoidDomain] World composite disabled until resource reload; gameplay and marks remain active", exception);
        }
    }

    /**
     * Camera-relative centre with strength-scaled w, plus the effect age in seconds.
     */
    private record Domain(Vector4f shape, float seconds) {}

    /**
     * Snapshot of GL bindings that RenderSystem does not track, taken at construction and put back
     * by close.
     */
    private static final class Bindings implements AutoCloseable {
        private final int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        private final int array = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];

        Bindings() {
            glGetFloatv(GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            BufferUploader.m_231208_();
            glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, array);
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
        }
    }

    private static void release() {
        // GL objects may only be deleted on the render thread, so calls from elsewhere are queued
        // on the client executor and return.
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.m_91087_().execute(VoidDomainComposite::release);
            return;
        }
        try (var state = new EffectRenderState(); var restore = new Bindings()) {
            if (scene != null) scene.m_83930_();
            if (quad != null) quad.close();
        } finally {
            // The finally block clears every field even if deletion throws. Resetting failed lets
            // the composite try again after logout, unload or reload.
            scene = null;
            quad = null;
            inverseViewProjection = null;
            viewProjection = null;
            matrixFrame = -1;
            failed = false;
        }
        VoidDomainSounds.clear();
        VoidDomainHandMask.release();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) release();
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // Nulling the shader first makes render return early until the registration callback
            // supplies the new instance.
            shader = null;
            release();
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_domain"),
                    DefaultVertexFormat.f_85814_), loaded -> shader = loaded);
            VoidDomainHandMask.register(event);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Waits at the reload barrier with no prepared data, then runs release on the game
            // executor during the apply stage.
            event.registerReloadListener((barrier, manager, prepare, apply, background, game) ->
                    barrier.m_6769_(null).thenRunAsync(VoidDomainComposite::release, game));
        }
    }
}
