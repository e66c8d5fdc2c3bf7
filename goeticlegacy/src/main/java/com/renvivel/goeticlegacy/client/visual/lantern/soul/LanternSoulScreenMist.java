/*
 * Draws a full-screen mist over the GUI whose strength follows the soul-lantern visual states
 * addressed to the local player's UUID. On each GUI pre-render pass, render scans the
 * LanternSoulVisualState views and keeps one fade envelope per live receipt. Receipts that stop
 * qualifying begin a fade-out, and the strongest envelope sets the shader's intensity. The shader
 * arrives through the Shaders handler, and the noise texture is built on the first draw. clear
 * resets the envelopes, the world tracking and the failure flag, and frees the texture.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.opengl.GL11;
import org.slf4j.LoggerFactory;

public final class LanternSoulScreenMist {
    /**
     * Null until the register callback stores the loaded shader; render skips drawing while it is
     * null.
     */
    private static ShaderInstance mist;
    private static DynamicTexture noise;
    /**
     * Reused for every quad; replaced with a fresh builder only if a failed draw cannot be
     * finished.
     */
    private static BufferBuilder builder = new BufferBuilder(256);
    /**
     * A different level on a later pass clears all envelopes, so fades never carry across worlds.
     */
    private static ClientLevel world;
    /**
     * reported stays true after the first draw failure and blocks drawing until clear; drawing
     * blocks re-entrant render calls.
     */
    private static boolean reported, drawing;
    /**
     * Clock from the last unpaused pass, reused so fades freeze while m_91104_ is true.
     */
    private static double lastTime;

    /**
     * Per-receipt fade; a NaN releaseAt means the mist is still rising from startedAt, which is in
     * ticks and divided by 20 into seconds.
     */
    private static final class Envelope {
        final long startedAt;
        double releaseAt = Double.NaN, releaseLevel;
        Envelope(long startedAt) { this.startedAt = startedAt; }
        /**
         * The rise eases over 1.35 s and is raised to the power 1.2, so 0.675 s in gives 0.5, then
         * about 0.435; the release scales the captured level down to 0 over 1.2 s.
         */
        double level(double now) {
            return Double.isNaN(releaseAt)
                    ? Math.pow(smooth(0, 1.35, now - startedAt / 20.0), 1.2)
                    : releaseLevel * (1 - smooth(0, 1.2, now - releaseAt));
        }
    }

    /**
     * Keyed by packet receipt and capped at 8 entries.
     */
    private static final Map<UUID, Envelope> ENVELOPES = new HashMap<>();
    private LanternSoulScreenMist() {}

    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("goeticlegacy", "lantern_soul_mist"), DefaultVertexFormat.f_85814_),
                    shader -> mist = shader);
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Pre event) {
        if (drawing) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level or player, or a player failing m_6084_, everything is cleared so no mist
        // lingers.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) {
            clear();
            return;
        }
        if (world != mc.f_91073_) { clear(); world = mc.f_91073_; }
        // Game ticks plus the partial tick, divided by 20, give seconds.
        double now = mc.m_91104_() ? lastTime : (mc.f_91073_.m_46467_() + (double) event.getPartialTick()) / 20.0;
        lastTime = now;
        HashSet<UUID> live = new HashSet<>();
        for (LanternSoulVisualState.View view : LanternSoulVisualState.views()) {
            PacketLanternSoulVisual packet = view.packet();
            // A view is live only for this player, in a mode other than CAPTURE or STOP, not yet
            // released, with uses remaining or in ACTIVATE mode, and not expired; expiresAt is in
            // ticks, hence now * 20.
            if (packet.player().equals(mc.f_91074_.m_20148_()) && packet.mode() != PacketLanternSoulVisual.Mode.CAPTURE
                    && packet.mode() != PacketLanternSoulVisual.Mode.STOP && view.releasedAt() < 0
                    && (packet.remaining() > 0 || packet.mode() == PacketLanternSoulVisual.Mode.ACTIVATE)
                    && !(view.expiresAt() <= now * 20.0)) {
                live.add(packet.receipt());
                // Past 8 envelopes, new receipts are ignored; existing envelopes keep their
                // original start.
                if (!ENVELOPES.containsKey(packet.receipt()) && ENVELOPES.size() < 8)
                    ENVELOPES.put(packet.receipt(), new Envelope(packet.startedAt()));
            }
        }
        for (Map.Entry<UUID, Envelope> entry : ENVELOPES.entrySet()) {
            // Capturing the current level before setting releaseAt makes the fade start where the
            // rise stopped, with no jump.
            if (!live.contains(entry.getKey()) && Double.isNaN(entry.getValue().releaseAt)) {
                Envelope envelope = entry.getValue();
                envelope.releaseLevel = envelope.level(now);
                envelope.releaseAt = now;
            }
        }
        // After 1.2 s the release has reached zero, so the entry is dropped.
        ENVELOPES.values().removeIf(e -> !Double.isNaN(e.releaseAt) && now - e.releaseAt >= 1.2);
        // Overlapping receipts use the strongest level rather than a sum, and 0 when there are
        // none.
        double intensity = ENVELOPES.values().stream().mapToDouble(e -> e.level(now)).max().orElse(0);
        if (intensity < 1e-4 || mist == null || reported) return;

        drawing = true;
        // EffectRenderState restores the changed GL state when the block exits, whether it
        // succeeds or fails.
        try (EffectRenderState saved = new EffectRenderState()) {
            // These are read before any state change so they can be rebound below.
            int draw = GL11.glGetInteger(36006), read = GL11.glGetInteger(36010);
            int[] viewport = new int[4];
            GL11.glGetIntegerv(2978, viewport);
            if (noise == null) noise = noiseAtlas();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableScissor();
            RenderSystem.disableColorLogicOp();
            RenderSystem.disablePolygonOffset();
            GL11.glDisable(2960); // stencil test
            RenderSystem.colorMask(true, true, true, true);
            mist.m_173350_("NoiseAtlas", noise.m_117963_());
            mist.m_173356_("Clock").m_5985_((float) now);
            // Width over height; Math.max stops a zero height from dividing by zero.
            mist.m_173356_("Aspect").m_5985_((float) viewport[2] / Math.max(1, viewport[3]));
            mist.m_173356_("Intensity").m_5985_((float) intensity);
            mist.m_173356_("Density").m_5985_(1);
            // Draw into the framebuffers and viewport that were bound when the event fired.
            GlStateManager._glBindFramebuffer(36008, read);
            GlStateManager._glBindFramebuffer(36009, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.enableBlend();
            // The source colour is added unscaled and the destination is dimmed by the source
            // alpha.
            RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            draw(mist);
        } catch (RuntimeException failure) {
            // A builder left mid-build is ended and its buffer discarded; if that also throws, a
            // new builder replaces it.
            if (builder.m_85732_()) { try { builder.m_231175_().m_231200_(); builder.m_85730_(); } catch (RuntimeException ignored) { builder = new BufferBuilder(256); } }
            if (!reported) { reported = true; LoggerFactory.getLogger(LanternSoulScreenMist.class).warn("Skipped soul screen mist; gameplay unaffected", failure); }
        } finally { drawing = false; }
    }

    private static void draw(ShaderInstance shader) {
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> shader);
        shader.m_173363_();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Four corners at -1 and 1, with positions only, matching the vertex format the shader was
        // registered with.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1, -1, 0).m_5752_();
        builder.m_5483_(1, -1, 0).m_5752_();
        builder.m_5483_(1, 1, 0).m_5752_();
        builder.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    private static DynamicTexture noiseAtlas() {
        // Holds 64 slices of 64×64 in an 8×8 grid; slice z sits at column z & 7 and row z >>> 3,
        // so z = 10 starts at (128, 64).
        NativeImage image = new NativeImage(512, 512, false);
        // If anything throws, the native image is closed and the exception rethrown.
        try {
            // A fixed seed plus 32 warm-up steps make the texture identical on every build.
            int state = 90317;
            for (int warmup = 0; warmup < 32; warmup++) state = random(state);
            for (int z = 0; z < 64; z++) for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
                state = random(state);
                // The top 8 bits, copied into red, green and blue with full alpha, give an opaque
                // grey texel.
                int value = state >>> 24;
                image.m_84988_(x + (z & 7) * 64, y + (z >>> 3) * 64, 0xFF000000 | value * 0x010101);
            }
            return new DynamicTexture(image);
        } catch (RuntimeException failure) { image.close(); throw failure; }
    }

    /**
     * Xorshift with shifts 13, 17 and 5; a nonzero state never becomes zero.
     */
    private static int random(int state) {
        state ^= state << 13;
        state ^= state >>> 17;
        return state ^ state << 5;
    }

    static double smooth(double edge0, double edge1, double value) {
        // Clamped smoothstep in which edge1 must differ from edge0; smooth(0, 1.2, 0.6) gives t =
        // 0.5 and a result of 0.5.
        double t = Math.max(0, Math.min(1, (value - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }

    /**
     * Resetting reported lets drawing be retried after a world change.
     */
    public static void clear() {
        ENVELOPES.clear();
        world = null;
        lastTime = 0;
        reported = false;
        if (noise == null) return;
        // Release the noise texture while the surrounding render state is saved and restored.
        try (EffectRenderState ignored = new EffectRenderState()) { if (noise != null) { noise.close(); noise = null; } }
    }
}
