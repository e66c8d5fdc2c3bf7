/*
 * Keeps the holy damage-over-time state that updateData receives (pool, accumulator, server batch
 * tick, delay, settled damage) and turns it into a 48-pixel HUD icon drawn through a custom
 * shader. render hands off to HudElements, which is expected to call visualBounds for layout and
 * renderAt for drawing. renderAt estimates the batch phase from the last sync plus the client
 * ticks since then. It then simulates the damage the current batch will release and feeds fill,
 * countdown, flash and overload values to the shader as uniforms before drawing the ring, core and
 * flash passes. The flash, idle-fade and displayed-number fields carry state from one frame to the
 * next, so updateData must run before rendering shows live values.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.hud.HudElements;
import com.renvivel.goeticlegacy.client.hud.HudLayout;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.joml.Matrix4f;

public class HolyDotOverlay {
    /**
     * Ticks per damage batch: the phase wraps at this value, and the countdown is (30 - phase -
     * partialTick) ticks, shown divided by 20 as seconds.
     */
    private static final int BATCH_INTERVAL = 30;
    /**
     * Pending total at which the fill ratio reaches 1; any total above it sets overload to 1.
     */
    private static final float POOL_CAP = 120f;
    private static final int ICON_SIZE = 48;
    private static final int FLASH_TICKS = 4;
    private static final float MIN_HURT_THRESHOLD = 0.5f;
    private static final ResourceLocation TEX_FRAME = rl("textures/gui/hud/dot_frame.png");
    private static final ResourceLocation TEX_LAYER_RING = rl("textures/gui/hud/dot_layer_ring.png");
    private static final ResourceLocation TEX_LAYER_CORE = rl("textures/gui/hud/dot_layer_core.png");
    private static final ResourceLocation TEX_MASK_RING = rl("textures/gui/hud/dot_mask_ring.png");
    private static final ResourceLocation TEX_MASK_CORE = rl("textures/gui/hud/dot_mask_core.png");

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    private static boolean enabled = false;
    private static double pool = 0;
    private static double accumulator = 0;
    private static int syncTick = 0;
    private static int damageDelay = 0;

    /**
     * Client tick at which the last sync arrived; currentPhase adds the ticks elapsed since then
     * to syncTick.
     */
    private static int syncReceivedClientTick = 0;
    private static int flashStartTick = 0;
    private static float flashBase = 0f;
    private static boolean lastHadPendingDamage = false;
    /**
     * Starts far in the past, so before any pending-to-idle transition the idle fade term (now -
     * start) / 6 clamps straight to 1.
     */
    private static int idleFadeStartTick = -1000;
    /**
     * Last whole number shown as the next damage; stabilizeNextDamage keeps it until the estimate
     * moves by 0.9 or more.
     */
    private static long displayedNextDamage = 0L;

    /**
     * A positive settledDamage starts a flash whose strength scales with the damage: 60 gives 0.55
     * + 0.45 * 0.5 = 0.775, and 120 or more clamps to 1.
     */
    public static void updateData(boolean enabled, double pool, double accumulator, int syncTick, int damageDelay, double settledDamage) {
        HolyDotOverlay.enabled = enabled;
        HolyDotOverlay.pool = pool;
        HolyDotOverlay.accumulator = accumulator;
        HolyDotOverlay.syncTick = syncTick;
        HolyDotOverlay.damageDelay = damageDelay;

        Minecraft mc = Minecraft.m_91087_();
        // Without a client player there is no tick to stamp, so neither the sync time nor the
        // flash start is recorded.
        if (mc.f_91074_ != null) {
            syncReceivedClientTick = mc.f_91074_.f_19797_;
            if (settledDamage > 0) {
                flashStartTick = mc.f_91074_.f_19797_;
                flashBase = Mth.m_14036_(0.55f + 0.45f * (float) (settledDamage / POOL_CAP), 0.55f, 1f);
            }
        }

        // Disabling clears the flash, the shown number and the pending flag, so enabling again
        // starts from a clean display.
        if (!enabled) {
            flashBase = 0f;
            displayedNextDamage = 0L;
            lastHadPendingDamage = false;
        }
    }

    public static boolean isEnabled() { return enabled; }

    public static boolean shouldRender() {
        return enabled && ClientConfig.HOLY_DOT_ENABLED.get();
    }

    public static final IGuiOverlay OVERLAY = HolyDotOverlay::render;

    private static void render(ForgeGui gui, GuiGraphics context, float tick, int width, int height) {
        HudElements.renderOverlay(HudElements.HOLY, context, tick, width, height);
    }

    /**
     * Width is the largest of the icon, a sample "1.5s" string, the pending total plus 2, and the
     * next-damage number; a negative left centres wider text over the icon (w = 60 gives left =
     * -6). Height adds a font line above for the timer, one below for damage, and 1 pixel.
     */
    public static HudLayout.Bounds visualBounds(boolean edit) {
        Font font = Minecraft.m_91087_().f_91062_;
        boolean draw = edit || pool + accumulator > 0;
        double p = edit ? ICON_SIZE : Math.max(0, pool + accumulator);
        int w = draw ? Math.max(ICON_SIZE, Math.max(font.m_92895_("1.5s"), Math.max(font.m_92895_(Long.toString(Math.round(p))) + 2, font.m_92895_(Long.toString(edit ? 12 : displayedNextDamage))))) : ICON_SIZE;
        double left = (ICON_SIZE - w) / 2.0;
        double top = draw ? -font.f_92710_ : 0;
        double h = draw ? ICON_SIZE + 2 * font.f_92710_ + 1 : ICON_SIZE;
        return new HudLayout.Bounds(left, top, w, h);
    }

    /**
     * Edit mode uses fixed sample values (phase 8, total 48, damage 12) and leaves the live fade
     * and number state untouched.
     */
    public static void renderAt(GuiGraphics g, float tick, boolean edit, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        net.minecraft.client.renderer.ShaderInstance shader = ModShaders.getHolyDotHudShader();
        // Without the shader only the plain frame texture is drawn.
        if (shader == null) {
            g.m_280163_(TEX_FRAME, 0, 0, 0f, 0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
            return;
        }

        int phase = edit ? 8 : currentPhase(mc);
        double pendingTotal = edit ? ICON_SIZE : Math.max(0.0, pool + accumulator);

        double nextDamage = edit ? 12 : computeNextBatchDamage(pool, accumulator, phase, damageDelay);
        // A pending total of 60 gives a fill of 0.5 and a core integrity of 0.5; totals at or
        // above 120 empty the core.
        float fillRatio = Mth.m_14036_((float) (pendingTotal / POOL_CAP), 0f, 1f);
        float coreIntegrity = 1f - fillRatio;
        float overload = pendingTotal > POOL_CAP ? 1f : 0f;
        boolean hasPending = nextDamage > 0;
        long nextDamageValue = edit ? 12 : stabilizeNextDamage(nextDamage, hasPending);
        // With phase 8 and partialTick 0.5, remain is 21.5 ticks, giving cdProgress ≈ 0.717 and
        // the label "1.1s"; when nothing is pending the ring shows full.
        float remain = BATCH_INTERVAL - phase - tick;
        float cdProgress = hasPending ? Mth.m_14036_(remain / (float) BATCH_INTERVAL, 0f, 1f) : 1f;
        float time = (mc.f_91074_.f_19797_ + tick) / 20f;
        float flash = edit ? 0f : getFlashStrength(tick);
        // Records the tick at which pending damage runs out, so the idle fade ramps from 0 to 1
        // over the next 6 ticks.
        if (!edit && lastHadPendingDamage && !hasPending) {
            idleFadeStartTick = mc.f_91074_.f_19797_;
        }
        if (!edit) {
            lastHadPendingDamage = hasPending;
        }
        float idleFade = hasPending ? 1f : Mth.m_14036_((mc.f_91074_.f_19797_ + tick - idleFadeStartTick) / 6f, 0f, 1f);
        float ringAlpha = idleFade;
        int x = 0;
        int y = 0;

        // Uniforms are set once before all passes; any uniform handle that is null is skipped.
        if (ModShaders.holyDotHudCoreIntegrity != null) ModShaders.holyDotHudCoreIntegrity.m_5985_(coreIntegrity);
        if (ModShaders.holyDotHudCdProgress != null) ModShaders.holyDotHudCdProgress.m_5985_(cdProgress);
        if (ModShaders.holyDotHudRingAlpha != null) ModShaders.holyDotHudRingAlpha.m_5985_(ringAlpha);
        if (ModShaders.holyDotHudEffectTime != null) ModShaders.holyDotHudEffectTime.m_5985_(time);
        if (ModShaders.holyDotHudFlashStrength != null) ModShaders.holyDotHudFlashStrength.m_5985_(flash);
        if (ModShaders.holyDotHudOverload != null) ModShaders.holyDotHudOverload.m_5985_(overload);
        if (ModShaders.holyDotHudUvSize != null) ModShaders.holyDotHudUvSize.m_7971_((float) ICON_SIZE, (float) ICON_SIZE);

        g.m_280163_(TEX_FRAME, x, y, 0f, 0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        g.m_280262_();
        drawPass(g, shader, x, y, TEX_LAYER_RING, TEX_MASK_RING, 0, alpha);
        drawPass(g, shader, x, y, TEX_LAYER_CORE, TEX_MASK_CORE, 1, alpha);
        // The third pass runs only while the flash is still visible.
        if (flash > 0.001f) {
            drawPass(g, shader, x, y, TEX_FRAME, TEX_FRAME, 2, alpha);
        }
        // Text appears only while damage is pending: the countdown above the icon, the rounded
        // total in its centre, and the next batch's damage below it.
        if (hasPending) {
            int centerX = x + ICON_SIZE / 2;
            float sec = Math.max(0f, remain / 20f);
            g.m_280137_(mc.f_91062_, String.format(java.util.Locale.ROOT, "%.1fs", sec), centerX, y - mc.f_91062_.f_92710_, -1);
            g.m_280137_(mc.f_91062_, Long.toString(Math.round(pendingTotal)), centerX - 1, y + (ICON_SIZE - mc.f_91062_.f_92710_) / 2 - 2, -1);
            g.m_280137_(mc.f_91062_, Long.toString(nextDamageValue), centerX, y + ICON_SIZE + 1, 0xFFFFE1A6);
        }
    }

    /**
     * Mode selects the shader's treatment (0 ring, 1 core, 2 flash). The mask is bound as
     * Sampler1, and one quad with UVs 0..1 is emitted using the layer texture, with alpha in the
     * vertex colour.
     */
    private static void drawPass(GuiGraphics g, net.minecraft.client.renderer.ShaderInstance shader, int x, int y, ResourceLocation layerTex, ResourceLocation maskTex, int mode, float alpha) {
        if (ModShaders.holyDotHudLayerMode != null) ModShaders.holyDotHudLayerMode.m_5985_(mode);
        var texMgr = Minecraft.m_91087_().m_91097_();
        RenderSystem.setShaderTexture(1, maskTex);
        shader.m_173350_("Sampler1", texMgr.m_118506_(maskTex));

        Matrix4f matrix4f = g.m_280168_().m_85850_().m_252922_();
        var consumer = g.m_280091_().m_6299_(ModRenderTypes.holyDotHud(layerTex));
        consumer.m_252986_(matrix4f, x, y, 0f).m_7421_(0f, 0f).m_85950_(1f, 1f, 1f, alpha).m_5752_();
        consumer.m_252986_(matrix4f, x, y + ICON_SIZE, 0f).m_7421_(0f, 1f).m_85950_(1f, 1f, 1f, alpha).m_5752_();
        consumer.m_252986_(matrix4f, x + ICON_SIZE, y + ICON_SIZE, 0f).m_7421_(1f, 1f).m_85950_(1f, 1f, 1f, alpha).m_5752_();
        consumer.m_252986_(matrix4f, x + ICON_SIZE, y, 0f).m_7421_(1f, 0f).m_85950_(1f, 1f, 1f, alpha).m_5752_();
        g.m_280262_();
    }

    /**
     * syncTick 25 with 10 client ticks elapsed gives 35 % 30 = 5; the second modulo keeps the
     * result in 0..29 if the estimate goes negative.
     */
    private static int currentPhase(Minecraft mc) {
        int est = syncTick + (mc.f_91074_.f_19797_ - syncReceivedClientTick);
        return ((est % BATCH_INTERVAL) + BATCH_INTERVAL) % BATCH_INTERVAL;
    }

    public static float getPendingRatio() { return Mth.m_14036_((float) ((pool + accumulator) / POOL_CAP), 0f, 1f); }
    public static float getOverload() { return (pool + accumulator) > POOL_CAP ? 1f : 0f; }

    /**
     * Decays linearly over 4 ticks: base 0.775 at age 1 gives 0.775 * 0.75 ≈ 0.58. Once expired,
     * it zeroes flashBase, after which getFlashProgress reports 1.
     */
    public static float getFlashStrength(float tick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 0f;
        float age = mc.f_91074_.f_19797_ + tick - flashStartTick;
        if (age >= FLASH_TICKS) {
            flashBase = 0f;
            return 0f;
        }
        return flashBase * Mth.m_14036_(1f - (age / FLASH_TICKS), 0f, 1f);
    }

    public static float getFlashProgress(float tick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || flashBase <= 0f) return 1f;
        float age = mc.f_91074_.f_19797_ + tick - flashStartTick;
        return Mth.m_14036_(age / FLASH_TICKS, 0f, 1f);
    }

    /**
     * Hysteresis against flicker: with 10 shown, an estimate of 10.8 keeps 10 while 10.95 switches
     * to 11. A shown value is never below 1 while damage is pending.
     */
    private static long stabilizeNextDamage(double nextDamage, boolean hasPending) {
        if (!hasPending) {
            displayedNextDamage = 0L;
            return 0L;
        }
        if (displayedNextDamage <= 0L) {
            displayedNextDamage = Math.max(1L, Math.round(nextDamage));
            return displayedNextDamage;
        }
        if (nextDamage >= displayedNextDamage + 0.9 || nextDamage <= displayedNextDamage - 0.9) {
            displayedNextDamage = Math.max(1L, Math.round(nextDamage));
        }
        return displayedNextDamage;
    }

    /**
     * Delay is capped at 100. A delay of 50 gives exponent 0.6 and coefficient 0.1125, so a pool
     * of 100 releases about 0.1125 * 15.85 ≈ 1.78 per tick; a longer delay lowers both terms and
     * slows the release.
     */
    private static double computeReleaseRate(double pool, int damageDelay) {
        if (pool <= 0 || damageDelay <= 0) return 0;
        double delayProgress = Math.min(damageDelay, 100) / 100.0;
        double alpha = 0.8 - 0.4 * delayProgress;
        double kBatchCoeff = 0.15 * (1.0 - 0.5 * delayProgress);
        return kBatchCoeff * Math.pow(pool, alpha);
    }

    // Simulates the pool's release over the ticks left in the current batch.
    private static double computeNextBatchDamage(double pool, double acc, int phase, int delay) {
        // The accumulator counts in full, and each remaining tick moves one release step from the
        // simulated pool. The step is capped by what is left, and the loop stops early once the
        // pool is drained.
        if (pool <= 0 && acc <= 0) return 0;
        int remaining = BATCH_INTERVAL - phase;
        double simPool = Math.max(0.0, pool);
        double nextDamage = Math.max(0.0, acc);
        for (int i = 0; i < remaining && simPool > 0; i++) {
            double rate = Math.min(computeReleaseRate(simPool, delay), simPool);
            simPool -= rate;
            nextDamage += rate;
        }
        // The estimate never exceeds the total pending, and anything under 0.5 is treated as no
        // damage.
        nextDamage = Math.min(nextDamage, Math.max(0.0, pool + acc));
        return nextDamage < MIN_HURT_THRESHOLD ? 0 : nextDamage;
    }
}
