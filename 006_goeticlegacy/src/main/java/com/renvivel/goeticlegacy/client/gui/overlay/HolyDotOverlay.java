/*
 * Shows a pending-damage pool as a shader-driven HUD icon. updateData stores the latest synced
 * state in static fields. Each frame, render extrapolates where the current 30-tick batch stands
 * from ticks elapsed since that sync. It then simulates how much of the pool will release before
 * the batch ends and feeds the results to shader uniforms. Finally it draws the frame, ring and
 * core passes, an optional flash pass, and the countdown, total and next-batch numbers. Settled
 * damage starts a flash that fades over 4 ticks, and the ring fades back in over 6 ticks after
 * pending damage ends.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.joml.Matrix4f;

public class HolyDotOverlay {

    /**
     * Length of one damage batch in ticks. Phases wrap within 0..29.
     */
    private static final int   BATCH_INTERVAL = 30;
    /**
     * Pending total at which progress saturates and the overload flag turns on.
     */
    private static final float POOL_CAP       = 120.0f;

    private static final int  ICON_SIZE  = 48;
    private static final int  FLASH_TICKS = 4;

    /**
     * Batch estimates below this count as zero, which hides the numbers.
     */
    private static final float MIN_HURT_THRESHOLD = 0.5f;

    private static final ResourceLocation TEX_FRAME              = rl("textures/gui/hud/dot_frame.png");
    private static final ResourceLocation TEX_LAYER_RING         = rl("textures/gui/hud/dot_layer_ring.png");
    private static final ResourceLocation TEX_LAYER_CORE         = rl("textures/gui/hud/dot_layer_core.png");
    private static final ResourceLocation TEX_MASK_RING          = rl("textures/gui/hud/dot_mask_ring.png");
    private static final ResourceLocation TEX_MASK_CORE          = rl("textures/gui/hud/dot_mask_core.png");

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    public enum Preset {
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
        HOTBAR_LEFT,
        HOTBAR_RIGHT
    }

    private static boolean enabled = false;
    private static double pool = 0;
    private static double accumulator = 0;
    private static int syncTick = 0;
    private static int damageDelay = 0;
    /**
     * Client tick when the last sync arrived. The gap to the current tick is added to syncTick to
     * estimate the phase.
     */
    private static int syncReceivedClientTick = 0;

    private static int   flashStartTick = 0;
    private static float flashBase = 0.0f;

    private static boolean lastHadPendingDamage = false;
    /**
     * The early start makes the first idle ring fade clamp straight to fully visible.
     */
    private static int idleFadeStartTick = -1000;

    /**
     * Last shown next-batch value, kept so the number only changes on a clear shift.
     */
    private static long displayedNextDamage = 0;

    /**
     * Also stamps the receipt tick. When settledDamage is positive it restarts the flash, with
     * strength 0.55 plus 0.45 × settled/120, clamped to 0.55..1. For example, 60 gives 0.775 and
     * 120 or more gives 1.
     */
    public static void updateData(boolean enabled, double pool, double accumulator, int syncTick, int damageDelay,
                                   double settledDamage) {
        HolyDotOverlay.enabled = enabled;
        HolyDotOverlay.pool = pool;
        HolyDotOverlay.accumulator = accumulator;
        HolyDotOverlay.syncTick = syncTick;
        HolyDotOverlay.damageDelay = damageDelay;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            syncReceivedClientTick = mc.f_91074_.f_19797_;
            if (settledDamage > 0.0) {
                flashStartTick = mc.f_91074_.f_19797_;
                flashBase = Mth.m_14036_(0.55f + 0.45f * (float) (settledDamage / POOL_CAP), 0.55f, 1.0f);
            }
        }
        // Disabling clears the flash, the displayed value and the pending edge flag, so
        // re-enabling starts clean.
        if (!enabled) {
            flashBase = 0.0f;
            displayedNextDamage = 0;
            lastHadPendingDamage = false;
        }
    }

    public static boolean isEnabled() { return enabled; }

    public static boolean shouldRender() {
        return enabled && ClientConfig.HOLY_DOT_ENABLED.get();
    }

    private static Preset getCurrentPreset() {
        int index = ClientConfig.HOLY_DOT_PRESET.get();
        Preset[] values = Preset.values();
        // An out-of-range config index falls back to index 0, BOTTOM_LEFT.
        if (index < 0 || index >= values.length) index = 0;
        return values[index];
    }

    public static final IGuiOverlay OVERLAY = HolyDotOverlay::render;

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        if (!shouldRender()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        ShaderInstance shader = ModShaders.getHolyDotHudShader();
        if (shader == null) return;

        int phase = currentPhase(mc);
        double totalPendingDamage = Math.max(0.0, pool + accumulator);
        double nextBatch = computeNextBatchDamage(pool, accumulator, phase, damageDelay);
        // The core integrity uniform is the inverse of pool fill: empty gives 1 and full gives 0.
        float poolProgress = Mth.m_14036_((float) (totalPendingDamage / POOL_CAP), 0.0f, 1.0f);
        float coreIntegrity = 1.0f - poolProgress;
        float overload = totalPendingDamage > POOL_CAP ? 1.0f : 0.0f;
        boolean hasPendingDamage = nextBatch > 0.0;
        long nextDamageText = stabilizeNextDamage(nextBatch, hasPendingDamage);
        // For example, phase 10 with partialTick 0.5 leaves 19.5 ticks. That gives cdProgress 0.65
        // and a countdown of "1.0s".
        float remainingTicks = BATCH_INTERVAL - phase - partialTick;
        float cdProgress = hasPendingDamage ? Mth.m_14036_(remainingTicks / BATCH_INTERVAL, 0.0f, 1.0f) : 1.0f;
        float time = (mc.f_91074_.f_19797_ + partialTick) / 20.0f;
        float flash = getFlashStrength(partialTick);

        // On the frame pending damage stops, the fade timer restarts, so ringAlpha climbs from 0
        // to 1 over 6 ticks.
        if (lastHadPendingDamage && !hasPendingDamage) {
            idleFadeStartTick = mc.f_91074_.f_19797_;
        }
        lastHadPendingDamage = hasPendingDamage;
        float ringAlpha = hasPendingDamage
                ? 1.0f
                : Mth.m_14036_((mc.f_91074_.f_19797_ + partialTick - idleFadeStartTick) / 6.0f, 0.0f, 1.0f);

        Preset preset = getCurrentPreset();
        int x;
        int y;
        // The hotbar presets sit 6 px beyond a 91 px offset on either side of screen centre. The
        // other presets keep a 4 px margin, and the bottom ones leave a font line of room.
        switch (preset) {
            case BOTTOM_RIGHT -> {
                x = screenWidth - ICON_SIZE - 4;
                y = screenHeight - ICON_SIZE - mc.f_91062_.f_92710_ - 4;
            }
            case TOP_LEFT -> {
                x = 4;
                y = mc.f_91062_.f_92710_ + 4;
            }
            case TOP_RIGHT -> {
                x = screenWidth - ICON_SIZE - 4;
                y = mc.f_91062_.f_92710_ + 4;
            }
            case HOTBAR_LEFT -> {
                x = screenWidth / 2 - 91 - ICON_SIZE - 6;
                y = screenHeight - ICON_SIZE - mc.f_91062_.f_92710_ - 4;
            }
            case HOTBAR_RIGHT -> {
                x = screenWidth / 2 + 91 + 6;
                y = screenHeight - ICON_SIZE - mc.f_91062_.f_92710_ - 4;
            }
            case BOTTOM_LEFT -> {
                x = 4;
                y = screenHeight - ICON_SIZE - mc.f_91062_.f_92710_ - 4;
            }
            default -> {
                x = 4;
                y = screenHeight - ICON_SIZE - mc.f_91062_.f_92710_ - 4;
            }
        }

        // Each uniform is set only if it was found, so a missing one is skipped rather than
        // failing the whole draw.
        if (ModShaders.holyDotHudCoreIntegrity != null) ModShaders.holyDotHudCoreIntegrity.m_5985_(coreIntegrity);
        if (ModShaders.holyDotHudCdProgress != null) ModShaders.holyDotHudCdProgress.m_5985_(cdProgress);
        if (ModShaders.holyDotHudRingAlpha != null) ModShaders.holyDotHudRingAlpha.m_5985_(ringAlpha);
        if (ModShaders.holyDotHudEffectTime != null) ModShaders.holyDotHudEffectTime.m_5985_(time);
        if (ModShaders.holyDotHudFlashStrength != null) ModShaders.holyDotHudFlashStrength.m_5985_(flash);
        if (ModShaders.holyDotHudOverload != null) ModShaders.holyDotHudOverload.m_5985_(overload);
        if (ModShaders.holyDotHudUvSize != null) ModShaders.holyDotHudUvSize.m_7971_((float) ICON_SIZE, (float) ICON_SIZE);

        // The frame uses the ordinary texture call. The ring and core then draw as modes 0 and 1,
        // and mode 2 reuses the frame as both layer and mask only while the flash is visible.
        graphics.m_280163_(TEX_FRAME, x, y, 0.0f, 0.0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        graphics.m_280262_();

        drawPass(graphics, shader, x, y, TEX_LAYER_RING, TEX_MASK_RING, 0);
        drawPass(graphics, shader, x, y, TEX_LAYER_CORE, TEX_MASK_CORE, 1);

        if (flash > 0.001f) {
            drawPass(graphics, shader, x, y, TEX_FRAME, TEX_FRAME, 2);
        }

        // Text appears only while a batch is pending: the seconds left above the icon, the rounded
        // total in the middle, and the next-batch value below.
        if (hasPendingDamage) {
            int centerX = x + ICON_SIZE / 2;
            float seconds = Math.max(0.0f, remainingTicks / 20.0f);
            graphics.m_280137_(mc.f_91062_, String.format(Locale.ROOT, "%.1fs", seconds),
                    centerX, y - mc.f_91062_.f_92710_, 0xFFFFFFFF);
            graphics.m_280137_(mc.f_91062_, Long.toString(Math.round(totalPendingDamage)),
                    centerX - 1, y + (ICON_SIZE - mc.f_91062_.f_92710_) / 2 - 2, 0xFFFFFFFF);
            graphics.m_280137_(mc.f_91062_, Long.toString(nextDamageText),
                    centerX, y + ICON_SIZE + 1, 0xFFFFE1A6);
        }
    }

    /**
     * Sets the mode uniform and binds the mask as sampler 1, both on RenderSystem and on the
     * shader's "Sampler1". It then emits one icon-sized quad with UVs 0..1 and white colour, using
     * the layer texture's render type.
     */
    private static void drawPass(GuiGraphics graphics, ShaderInstance shader,
                                 int x, int y, ResourceLocation layerTex, ResourceLocation maskTex, int mode) {
        if (ModShaders.holyDotHudLayerMode != null) {
            ModShaders.holyDotHudLayerMode.m_5985_(mode);
        }
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        RenderSystem.setShaderTexture(1, maskTex);
        shader.m_173350_("Sampler1", textureManager.m_118506_(maskTex));
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = graphics.m_280091_().m_6299_(ModRenderTypes.holyDotHud(layerTex));
        consumer.m_252986_(pose, (float) x, (float) y, 0.0f).m_7421_(0.0f, 0.0f).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        consumer.m_252986_(pose, (float) x, (float) (y + ICON_SIZE), 0.0f).m_7421_(0.0f, 1.0f).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        consumer.m_252986_(pose, (float) (x + ICON_SIZE), (float) (y + ICON_SIZE), 0.0f).m_7421_(1.0f, 1.0f).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        consumer.m_252986_(pose, (float) (x + ICON_SIZE), (float) y, 0.0f).m_7421_(1.0f, 0.0f).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        graphics.m_280262_();
    }

    private static int currentPhase(Minecraft mc) {
        int est = syncTick + (mc.f_91074_.f_19797_ - syncReceivedClientTick);
        // The double modulo keeps the result in 0..29 even if the estimate is negative. For
        // example, syncTick 25 plus 8 ticks gives 3, and -7 gives 23.
        return ((est % BATCH_INTERVAL) + BATCH_INTERVAL) % BATCH_INTERVAL;
    }

    /**
     * Uses the same clamped ratio and overload rule as render, for callers outside this class.
     */
    public static float getPendingRatio() {
        return Mth.m_14036_((float) ((pool + accumulator) / POOL_CAP), 0.0f, 1.0f);
    }

    public static float getOverload() {
        return (pool + accumulator) > POOL_CAP ? 1.0f : 0.0f;
    }

    public static float getFlashStrength(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 0.0f;
        float elapsed = mc.f_91074_.f_19797_ + partialTick - flashStartTick;
        // Once 4 ticks have passed, this also zeroes flashBase, which makes getFlashProgress
        // report 1. Before that the strength falls linearly, so at elapsed 1 it is flashBase ×
        // 0.75.
        if (elapsed >= FLASH_TICKS) {
            flashBase = 0.0f;
            return 0.0f;
        }
        return flashBase * Mth.m_14036_(1.0f - elapsed / (float) FLASH_TICKS, 0.0f, 1.0f);
    }

    public static float getFlashProgress(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || flashBase <= 0.0f) return 1.0f;
        float elapsed = mc.f_91074_.f_19797_ + partialTick - flashStartTick;
        return Mth.m_14036_(elapsed / (float) FLASH_TICKS, 0.0f, 1.0f);
    }

    private static long stabilizeNextDamage(double estimate, boolean active) {
        if (!active) {
            displayedNextDamage = 0;
            return 0;
        }
        // Hysteresis: the shown value changes only when the estimate moves 0.9 or more away, and
        // it never drops below 1. With 5 shown, 5.8 keeps 5 and 5.9 gives 6.
        if (displayedNextDamage <= 0) {
            displayedNextDamage = Math.max(1L, Math.round(estimate));
        } else if (estimate >= displayedNextDamage + 0.9 || estimate <= displayedNextDamage - 0.9) {
            displayedNextDamage = Math.max(1L, Math.round(estimate));
        }
        return displayedNextDamage;
    }

    private static double computeReleaseRate(double pool, int damageDelay) {
        if (pool <= 0 || damageDelay <= 0) return 0;
        // The delay is capped at 100. Higher delay lowers the exponent from 0.8 to 0.4 and the
        // factor from 0.15 to 0.075. For example, delay 50 and pool 100 give 0.1125 × 100^0.6 ≈
        // 1.78 per tick.
        double delayRatio = Math.min(damageDelay, 100) / 100.0;
        double alpha = 0.8 - delayRatio * 0.4;
        double k = 0.15 * (1.0 - delayRatio * 0.5);
        return k * Math.pow(pool, alpha);
    }

    // Simulates the pool release over the ticks left in the current batch.
    private static double computeNextBatchDamage(double pool, double acc, int phase, int delay) {
        if (pool <= 0 && acc <= 0) return 0;
        int remainingTicks = BATCH_INTERVAL - phase;
        double simulatedPool = Math.max(0.0, pool);
        double estimate = Math.max(0.0, acc);
        // The loop stops early once the simulated pool is empty, and each release is capped at
        // what remains.
        for (int i = 0; i < remainingTicks && simulatedPool > 0; i++) {
            double release = Math.min(computeReleaseRate(simulatedPool, delay), simulatedPool);
            simulatedPool -= release;
            estimate += release;
        }
        // The sum is capped at the real total, then zeroed under the hurt threshold.
        estimate = Math.min(estimate, Math.max(0.0, pool + acc));
        return estimate < MIN_HURT_THRESHOLD ? 0 : estimate;
    }
}
