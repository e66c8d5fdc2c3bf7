/*
 * Keeps four lazily created 96x96 offscreen targets, one for each strength tier 2 to 5. Each is
 * drawn with the shadow shader at most once per frame number and then laid over a card face by
 * drawCached with the blit shader. A caller checks needsField, or calls prepareField with the
 * current frame to redraw or reuse a target, or reads cachedFieldTexture, and passes the returned
 * id to drawCached. Both shaders come from the mod-bus Resources subscriber, and until both have
 * loaded, needsField and prepareField report nothing to do. Targets and the shared quad are
 * released on logout, on level unload and on shader reload.
 */
package com.renvivel.goeticlegacy.client.render.cards;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.buffer.GuiEffectScope;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.cards.DoomCardData;
import com.renvivel.goeticlegacy.common.cards.DoomCardItem;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30C;

/**
 * Renders the Doom card's black shadow into an offscreen field texture.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class DoomCardShadowRenderer {
    private static final int FIELD_SIZE = 96;
    /**
     * Used as both the model-view and the projection matrix, so the field quad's corners at -1 and
     * 1 land exactly on the target's edges.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();
    private static ShaderInstance shader;
    private static ShaderInstance blitShader;
    private static VertexBuffer fieldQuad;

    /** One field per strength tier (2-5). */
    private static final Field[] FIELDS = {new Field(), new Field(), new Field(), new Field()};

    private static final class Field {
        TextureTarget target;
        /** Last frame this field was drawn in. */
        long frame = Long.MIN_VALUE;

        /**
         * Also resets frame, so a target created later is drawn before it is returned rather than
         * handed out blank.
         */
        void release() {
            if (target != null) {
                target.m_83930_();
                target = null;
            }
            frame = Long.MIN_VALUE;
        }
    }

    private DoomCardShadowRenderer() {
    }

    /** Strength tier for a held card stack: 0 without a Doom servant. */
    public static int tierFor(ItemStack stack) {
        if (stack == null || stack.m_41619_()
            || !(stack.m_41720_() instanceof DoomCardItem)
            || !DoomCardData.hasServant(stack)) {
            return 0;
        }
        int tier = DoomCardData.tier(stack);
        // Tiers below 2 give 0 and higher tiers are clamped: 1 gives 0, 3 gives 3, 7 gives 5.
        return tier >= 2 ? Math.min(5, tier) : 0;
    }

    /** Doom-entity smoke density for a held card stack:
     *  0 without a servant, 4 from tier 3, 8 from tier 5. */
    public static int doomSmokeLevel(ItemStack stack) {
        if (stack == null || stack.m_41619_()
            || !(stack.m_41720_() instanceof DoomCardItem)
            || !DoomCardData.hasServant(stack)) {
            return 0;
        }
        int tier = DoomCardData.tier(stack);
        // There is no upper clamp here, so any tier of 5 or more, such as 6, also gives 8.
        if (tier >= 5) {
            return 8;
        }
        return tier >= 3 ? 4 : 0;
    }

    /** True when the tier's field for this frame still needs rendering. */
    public static boolean needsField(int tier, long frame) {
        // Without both programs a field can't be drawn or composited, so the caller is told to
        // skip.
        if (tier < 2 || shader == null || blitShader == null) {
            return false;
        }
        Field field = FIELDS[Math.min(5, tier) - 2];
        // This is an equality test, so any change of frame number, even a smaller one, asks for a
        // redraw.
        return field.target == null || field.frame != frame;
    }

    /** Renders the tier's field into the offscreen target for this frame
     *  and returns its texture id. */
    public static int prepareField(int tier, float clockSeconds, long frame) {
        if (tier < 2 || shader == null || blitShader == null) {
            return 0;
        }
        int clamped = Math.min(5, tier);
        Field field = FIELDS[clamped - 2];
        if (field.target == null) {
            // Selects texture unit 0 before the target is created, so the target's texture setup
            // happens on unit 0.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            field.target = new TextureTarget(FIELD_SIZE, FIELD_SIZE, false, Minecraft.f_91002_);
            field.target.m_83936_(GL11.GL_LINEAR);
        }
        // Repeated calls in the same frame reuse the drawn texture, so several cards of one tier
        // cost one field render per frame.
        if (field.frame == frame) {
            return field.target.m_83975_();
        }

        ensureFieldQuad();
        // The state resets below undo whatever earlier GUI drawing left behind: no scissor,
        // culling, stencil, sRGB conversion or wireframe, a writable colour attachment 0, no
        // depth, and no blending, so the shader's output replaces the cleared texels.
        field.target.m_83947_(true);
        RenderSystem.disableScissor();
        RenderSystem.disableCull();
        RenderSystem.disableColorLogicOp();
        RenderSystem.disablePolygonOffset();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30C.GL_FRAMEBUFFER_SRGB);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        GuiEffectScope.unmaskAttachmentZero();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        GuiEffectScope.setBlendAttachmentZero(false);
        // Texels start as transparent black, so any pixel the shader leaves at zero alpha shows
        // nothing when composited.
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);

        shader.m_173356_("Clock").m_5985_(clockSeconds);
        shader.m_173356_("CardTier").m_5985_(clamped);
        fieldQuad.m_85921_();
        // Unbinding in finally keeps a failing draw from leaving the field quad bound for later
        // code.
        try {
            fieldQuad.m_253207_(IDENTITY, IDENTITY, shader);
        } finally {
            VertexBuffer.m_85931_();
        }
        // The frame is stamped only after the draw returns, so if the draw throws, the next call
        // tries again.
        field.frame = frame;
        // Counts field redraws in the latest frame: with tiers 2 and 4 drawn in frame 10 the count
        // is 2, and the first redraw in frame 11 resets it to 1.
        if (lastTelemetryFrame != frame) {
            lastTelemetryFrame = frame;
            frameFieldGenerations = 0;
        }
        frameFieldGenerations++;
        return field.target.m_83975_();
    }

    static long lastTelemetryFrame = Long.MIN_VALUE;
    static int frameFieldGenerations;

    /**
     * Returns whatever the tier's target last holds, which may be from an earlier frame, or 0 if
     * it has none; shaders and frame are not checked.
     */
    public static int cachedFieldTexture(int tier) {
        if (tier < 2) {
            return 0;
        }
        Field field = FIELDS[Math.min(5, tier) - 2];
        return field.target == null ? 0 : field.target.m_83975_();
    }

    /** Composites the cached field texture over the card face. */
    public static void drawCached(PoseStack itemPose, int textureId) {
        ShaderInstance blit = blitShader;
        // An id of 0 or less is what the field methods return when there is no field.
        if (blit == null || textureId <= 0) {
            return;
        }
        // Tests against the model's depth without writing to it.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        GuiEffectScope.setBlendAttachmentZero(true);
        // Colour uses straight-alpha blending, while alpha is added as ONE plus the remaining
        // destination, so the result's alpha only grows.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        RenderSystem.setShaderTexture(0, textureId);
        RenderSystem.setShader(() -> blit);
        // Uses the item pose's current matrix, so the quad sits in the card's model space.
        Matrix4f matrix = itemPose.m_85850_().m_252922_();
        float z = -0.05F; // near the card surface in model space
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The quad spans -0.75 to 0.75 on x and y, and v rises with y, so the offscreen texture,
        // whose bottom row is at v 0, appears upright.
        buffer.m_252986_(matrix, -0.75F, 0.75F, z).m_7421_(0.0F, 1.0F).m_5752_();
        buffer.m_252986_(matrix, -0.75F, -0.75F, z).m_7421_(0.0F, 0.0F).m_5752_();
        buffer.m_252986_(matrix, 0.75F, -0.75F, z).m_7421_(1.0F, 0.0F).m_5752_();
        buffer.m_252986_(matrix, 0.75F, 0.75F, z).m_7421_(1.0F, 1.0F).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Built once and shared by every tier; it stays alive until the next release.
     */
    private static void ensureFieldQuad() {
        if (fieldQuad != null) {
            return;
        }
        BufferBuilder b = new BufferBuilder(256);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // UVs run from -12 to 12, so the shader sees 24 units across the field, with v falling
        // from 12 at y -1 to -12 at y 1.
        b.m_5483_(-1.0D, -1.0D, 0.0D).m_7421_(-12.0F, 12.0F).m_5752_();
        b.m_5483_(1.0D, -1.0D, 0.0D).m_7421_(12.0F, 12.0F).m_5752_();
        b.m_5483_(1.0D, 1.0D, 0.0D).m_7421_(12.0F, -12.0F).m_5752_();
        b.m_5483_(-1.0D, 1.0D, 0.0D).m_7421_(-12.0F, -12.0F).m_5752_();
        VertexBuffer created = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // If the upload throws, the new buffer is closed and fieldQuad stays null, so a later call
        // builds it again; the finally unbinds in either case.
        try {
            created.m_85921_();
            created.m_231221_(b.m_231175_());
            fieldQuad = created;
        } catch (RuntimeException failure) {
            created.close();
            throw failure;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    static void releaseOnRenderThread() {
        // Texture ids are collected before any target is released, so the portrait cache can
        // unbind those textures first.
        Set<Integer> doomed = new HashSet<>();
        boolean hasResources = fieldQuad != null;
        for (Field field : FIELDS) {
            if (field.target != null) {
                hasResources = true;
                if (field.target.m_83975_() > 0) {
                    doomed.add(field.target.m_83975_());
                }
            }
        }
        // Returns early when nothing is allocated, so repeated unload events do no work.
        if (!hasResources) {
            return;
        }
        DoomCardPortraitCache.unbindDoomedTextures(doomed);
        // The EffectRenderState is held around the releases and is closed even if a release
        // throws.
        try (EffectRenderState ignored = new EffectRenderState()) {
            for (Field field : FIELDS) {
                field.release();
            }
            if (fieldQuad != null) {
                fieldQuad.close();
                fieldQuad = null;
            }
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // GL objects have to be freed on the render thread, so the release is queued there when
        // the event arrives on another thread.
        if (RenderSystem.isOnRenderThread()) {
            releaseOnRenderThread();
        } else {
            RenderSystem.recordRenderCall(DoomCardShadowRenderer::releaseOnRenderThread);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            if (RenderSystem.isOnRenderThread()) {
                releaseOnRenderThread();
            } else {
                RenderSystem.recordRenderCall(DoomCardShadowRenderer::releaseOnRenderThread);
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void registerShaders(RegisterShadersEvent event) throws IOException {
            // Old fields are freed and both shaders cleared before registration, so until the
            // callbacks assign new programs, every field and draw method does nothing.
            releaseOnRenderThread();
            shader = null;
            blitShader = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "doom_card_shadow"),
                DefaultVertexFormat.f_85817_), loaded -> shader = loaded);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "doom_card_shadow_blit"),
                DefaultVertexFormat.f_85817_), loaded -> blitShader = loaded);
        }
    }
}
