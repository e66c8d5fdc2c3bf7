/*
 * Draws the Holy Dot HUD indicator of pending damage from values the server sends. updateData
 * stores the latest synced pool, accumulator, server tick and delay in static fields, and starts a
 * flash when settled damage arrives. renderAt reads that shared state. It estimates where the
 * server sits in the 30-tick batch cycle, simulates the per-tick release up to the next batch, and
 * pushes the results into shader uniforms. It then draws the frame, ring, core and optional flash
 * passes, and the labels. Before updateData has run, the fields hold zeros, so nothing is pending.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.hud.HudElements;
import com.renvivel.goeticlegacy.client.hud.HudLayout;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.joml.Matrix4f;

/**
 * Holy Dot HUD overlay client component.
 * <p>
 * Displays the dot state, pending countdown and next damage batch.
 */
public class HolyDotOverlay {

    /**
     * Builds a location in the goeticlegacy namespace for the HUD textures below.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    // ==================== Constants ====================

    /** Interval between damage batches in ticks */
    private static final int BATCH_INTERVAL = 30;

    /** Pool cap threshold */
    private static final float POOL_CAP = 120.0F;

    /** HUD UI rendering size */
    private static final int ICON_SIZE = 48;

    /** Flash effect duration in ticks */
    private static final int FLASH_TICKS = 4;

    /** Minimum next batch threshold to display countdown text */
    private static final float MIN_HURT_THRESHOLD = 0.5F;

    // ==================== HUD texture resources ====================

    /** HUD texture: static frame (dot_frame.png) */
    private static final ResourceLocation TEX_FRAME = rl("textures/gui/hud/dot_frame.png");

    /** HUD texture: ring layer (dot_layer_ring.png) */
    private static final ResourceLocation TEX_LAYER_RING = rl("textures/gui/hud/dot_layer_ring.png");

    /** HUD texture: core layer (dot_layer_core.png) */
    private static final ResourceLocation TEX_LAYER_CORE = rl("textures/gui/hud/dot_layer_core.png");

    /** HUD texture: ring mask (dot_mask_ring.png, bound as Sampler1) */
    private static final ResourceLocation TEX_MASK_RING = rl("textures/gui/hud/dot_mask_ring.png");

    /** HUD texture: core mask (dot_mask_core.png, bound as Sampler1) */
    private static final ResourceLocation TEX_MASK_CORE = rl("textures/gui/hud/dot_mask_core.png");

    // ==================== Enumerations ====================

    public enum Preset {
        BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT, HOTBAR_LEFT, HOTBAR_RIGHT
    }

    // ==================== State fields ====================

    private static boolean enabled = false;

    /**
     * Damage still held back; the batch simulation drains it tick by tick through
     * computeReleaseRate.
     */
    private static double pool = 0.0;
    /**
     * Damage counted in full toward the next batch, with no release simulation.
     */
    private static double accumulator = 0.0;
    /**
     * Server tick at the last sync; with syncReceivedClientTick it lets currentPhase extrapolate
     * between syncs.
     */
    private static int syncTick = 0;
    /**
     * Delay value that slows the simulated release; it is clamped to 100 inside
     * computeReleaseRate.
     */
    private static int damageDelay = 0;
    /**
     * Player tickCount when the last sync arrived; it stays 0 if no player existed then.
     */
    private static int syncReceivedClientTick = 0;

    // flash animation state
    private static int flashStartTick = 0;
    /**
     * Peak strength of the current flash, in the range 0.55 to 1.0; it is zero when no flash is
     * active.
     */
    private static float flashBase = 0.0F;

    /**
     * Pending state from the previous non-preview frame, used to detect the moment pending damage
     * runs out.
     */
    private static boolean lastHadPendingDamage = false;

    /**
     * The start value is far in the past, so ringAlpha is already 1 on the first idle frame and no
     * fade plays.
     */
    private static int idleFadeStartTick = -1000;

    /**
     * The next-damage number last shown, held steady by stabilizeNextDamage.
     */
    private static long displayedNextDamage = 0L;

    // ==================== Public interface ====================

    public static void updateData(boolean enabled, double pool, double accumulator,
                                  int syncTick, int damageDelay, double settledDamage) {
        // Every argument is stored as is; negative pool or accumulator values are clamped later,
        // at render time.
        HolyDotOverlay.enabled = enabled;
        HolyDotOverlay.pool = pool;
        HolyDotOverlay.accumulator = accumulator;
        HolyDotOverlay.syncTick = syncTick;
        HolyDotOverlay.damageDelay = damageDelay;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            syncReceivedClientTick = mc.player.tickCount;

            // The flash scales with settled damage. For example, 60 gives 0.55 + 0.45 * 0.5 =
            // 0.775, and anything at 120 or above clamps to 1.0.
            if (settledDamage > 0) {
                flashStartTick = mc.player.tickCount;
                flashBase = 0.55F + 0.45F * (float)(settledDamage / POOL_CAP);
                flashBase = Mth.clamp(flashBase, 0.55F, 1.0F);
            }
        }

        // Disabling clears the flash and the stabilized number so re-enabling starts fresh.
        if (!enabled) {
            flashBase = 0.0F;
            displayedNextDamage = 0L;
            lastHadPendingDamage = false;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Requires both the server-synced flag and the client config toggle.
     */
    public static boolean shouldRender() {
        return enabled && ClientConfig.HOLY_DOT_ENABLED.get();
    }

    public static final IGuiOverlay OVERLAY = HolyDotOverlay::render;

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                               int screenWidth, int screenHeight) {
        HudElements.renderOverlay(HudElements.HOLY, graphics, partialTick, screenWidth, screenHeight);
    }

    public static HudLayout.Bounds visualBounds(boolean preview) {
        Font font = Minecraft.getInstance().font;
        // The bounds reserve room for the widest possible label. The candidates are a sample
        // "1.5s" countdown, the total (plus 2 px for its 1 px left offset), the next batch number,
        // and the icon itself.
        boolean showCountdown = preview || pool + accumulator > 0.0D;
        double totalDamage = preview ? ICON_SIZE : Math.max(0.0D, pool + accumulator);
        int textWidth = showCountdown
                ? Math.max(ICON_SIZE, Math.max(font.width("1.5s"), Math.max(font.width(Long.toString(Math.round(totalDamage))) + 2, font.width(Long.toString(preview ? 12L : displayedNextDamage)))))
                : ICON_SIZE;
        // Centers the wider text box over the icon; a 60 px text width gives left = -6.
        double left = (ICON_SIZE - textWidth) / 2.0D;
        // The countdown sits one line above the icon, and the next batch number one line plus 1 px
        // below it.
        double top = showCountdown ? -font.lineHeight : 0.0D;
        double width = textWidth;
        double height = showCountdown ? ICON_SIZE + font.lineHeight * 2 + 1 : ICON_SIZE;
        return new HudLayout.Bounds(left, top, width, height);
    }

    public static void renderAt(GuiGraphics graphics, float partialTick, boolean preview, float uniformAlpha) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, no tick counts exist for timing, so nothing is drawn.
        if (mc.player == null) return;

        ShaderInstance shader = ModShaders.getHolyDotHudShader();
        // If the shader is not loaded, only the static frame is drawn, with no layers or labels.
        if (shader == null) {
            graphics.blit(TEX_FRAME, 0, 0, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
            return;
        }

        // Preview uses fixed sample values: phase 8, total 48 and next batch 12.
        int phase = preview ? 8 : currentPhase(mc);
        double totalDamage = preview ? ICON_SIZE : Math.max(0.0D, pool + accumulator);
        double nextDamage = preview ? 12.0 : computeNextBatchDamage(pool, accumulator, phase, damageDelay);
        // A total of 60 gives a pendingRatio of 0.5 and a coreIntegrity of 0.5; overload turns on
        // only above 120.
        float pendingRatio = Mth.clamp((float) (totalDamage / POOL_CAP), 0.0F, 1.0F);
        float coreIntegrity = 1.0F - pendingRatio;
        float overload = totalDamage > POOL_CAP ? 1.0F : 0.0F;
        boolean hasPending = nextDamage > 0.0D;
        long stableNextDamage = preview ? 12L : stabilizeNextDamage(nextDamage, hasPending);
        // With phase 8 and partialTick 0.5, this is 21.5 ticks: cdProgress is about 0.717 and the
        // label reads "1.1s".
        float remainingTicks = BATCH_INTERVAL - phase - partialTick;
        float cdProgress = hasPending ? Mth.clamp(remainingTicks / BATCH_INTERVAL, 0.0F, 1.0F) : 1.0F;
        float effectTime = (mc.player.tickCount + partialTick) / 20.0F;
        float flashStrength = preview ? 0.0F : getFlashStrength(partialTick);
        // When pending damage ends, the idle fade starts; ringAlpha then rises from 0 to 1 over 6
        // ticks. Preview frames leave this state untouched.
        if (!preview && lastHadPendingDamage && !hasPending) {
            idleFadeStartTick = mc.player.tickCount;
        }
        if (!preview) {
            lastHadPendingDamage = hasPending;
        }
        float ringAlpha = hasPending
                ? 1.0F
                : Mth.clamp((mc.player.tickCount + partialTick - idleFadeStartTick) / 6.0F, 0.0F, 1.0F);

        int x = 0;
        int y = 0;

        // Each uniform is set only if it was resolved, and all are set before the passes that read
        // them.
        if (ModShaders.holyDotHudCoreIntegrity != null) ModShaders.holyDotHudCoreIntegrity.set(coreIntegrity);
        if (ModShaders.holyDotHudCdProgress != null) ModShaders.holyDotHudCdProgress.set(cdProgress);
        if (ModShaders.holyDotHudRingAlpha != null) ModShaders.holyDotHudRingAlpha.set(ringAlpha);
        if (ModShaders.holyDotHudEffectTime != null) ModShaders.holyDotHudEffectTime.set(effectTime);
        if (ModShaders.holyDotHudFlashStrength != null) ModShaders.holyDotHudFlashStrength.set(flashStrength);
        if (ModShaders.holyDotHudOverload != null) ModShaders.holyDotHudOverload.set(overload);
        if (ModShaders.holyDotHudUvSize != null) ModShaders.holyDotHudUvSize.set((float) ICON_SIZE, (float) ICON_SIZE);

        graphics.blit(TEX_FRAME, x, y, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        // Flushes the frame blit so it lands beneath the shader passes that follow.
        graphics.flush();

        // Layer mode 0 draws the ring and 1 the core. Mode 2 is the flash, which reuses the frame
        // texture as both layer and mask and is skipped once its strength is negligible.
        drawPass(graphics, shader, x, y, TEX_LAYER_RING, TEX_MASK_RING, 0, uniformAlpha);
        drawPass(graphics, shader, x, y, TEX_LAYER_CORE, TEX_MASK_CORE, 1, uniformAlpha);
        if (flashStrength > 0.001F) {
            drawPass(graphics, shader, x, y, TEX_FRAME, TEX_FRAME, 2, uniformAlpha);
        }

        // Labels appear only while damage is pending: the countdown above, the rounded total
        // centered in the icon, and the stabilized next batch below in a warm tint.
        if (hasPending) {
            int labelCenterX = x + ICON_SIZE / 2;

            float pendingSeconds = Math.max(0.0F, remainingTicks / 20.0F);
            graphics.drawCenteredString(mc.font, String.format(Locale.ROOT, "%.1fs", pendingSeconds), labelCenterX, y - mc.font.lineHeight, 0xFFFFFFFF);
            graphics.drawCenteredString(mc.font, Long.toString(Math.round(totalDamage)), labelCenterX - 1, y + (ICON_SIZE - mc.font.lineHeight) / 2 - 2, 0xFFFFFFFF);
            graphics.drawCenteredString(mc.font, Long.toString(stableNextDamage), labelCenterX, y + ICON_SIZE + 1, 0xFFFFE1A6);
        }
    }

    /** Renders a pass with the layered shader */
    private static void drawPass(GuiGraphics graphics, ShaderInstance shader,
                                 int x, int y, ResourceLocation layerTex, ResourceLocation maskTex,
                                 int layerMode, float uniformAlpha) {
        // The layer mode uniform is shared, so it must be set before this pass's quad is flushed.
        if (ModShaders.holyDotHudLayerMode != null) {
            ModShaders.holyDotHudLayerMode.set((float) layerMode);
        }
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        // Binds the mask to texture slot 1 and to the shader's Sampler1; the layer texture comes
        // through the render type.
        RenderSystem.setShaderTexture(1, maskTex);
        shader.setSampler("Sampler1", tm.getTexture(maskTex));

        Matrix4f pose = graphics.pose().last().pose();
        VertexConsumer consumer = graphics.bufferSource()
                .getBuffer(ModRenderTypes.holyDotHud(layerTex));
        // Emits one ICON_SIZE square quad with UVs 0 to 1 and a white tint whose alpha is
        // uniformAlpha.
        consumer.vertex(pose, x, y, 0.0F).uv(0.0F, 0.0F).color(1.0F, 1.0F, 1.0F, uniformAlpha).endVertex();
        consumer.vertex(pose, x, y + ICON_SIZE, 0.0F).uv(0.0F, 1.0F).color(1.0F, 1.0F, 1.0F, uniformAlpha).endVertex();
        consumer.vertex(pose, x + ICON_SIZE, y + ICON_SIZE, 0.0F).uv(1.0F, 1.0F).color(1.0F, 1.0F, 1.0F, uniformAlpha).endVertex();
        consumer.vertex(pose, x + ICON_SIZE, y, 0.0F).uv(1.0F, 0.0F).color(1.0F, 1.0F, 1.0F, uniformAlpha).endVertex();
        // Flushing here draws this quad with the current mode and mask before the next pass
        // changes them.
        graphics.flush();
    }

    // ==================== Dynamic integrity and batch display ====================

    private static int currentPhase(Minecraft mc) {
        // Adds the client ticks elapsed since the sync to the server tick. For example, syncTick
        // 95 plus 7 ticks gives 102, phase 12.
        int estimatedTick = syncTick + (mc.player.tickCount - syncReceivedClientTick);
        // The double modulo keeps the phase in 0 to 29 even for a negative estimate: -5 gives 25.
        return ((estimatedTick % BATCH_INTERVAL) + BATCH_INTERVAL) % BATCH_INTERVAL;
    }

    public static float getPendingRatio() {
        return Mth.clamp((float) ((pool + accumulator) / POOL_CAP), 0.0F, 1.0F);
    }

    public static float getOverload() {
        return (pool + accumulator) > POOL_CAP ? 1.0F : 0.0F;
    }

    public static float getFlashStrength(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0.0F;
        // The flash fades linearly over FLASH_TICKS. With flashBase 0.8 and 1 tick elapsed, it
        // returns 0.8 * 0.75 = 0.6.
        float elapsed = mc.player.tickCount + partialTick - flashStartTick;
        if (elapsed >= FLASH_TICKS) {
            // Clearing flashBase ends the flash for getFlashProgress too.
            flashBase = 0.0F;
            return 0.0F;
        }
        float linear = 1.0F - elapsed / FLASH_TICKS;
        return flashBase * Mth.clamp(linear, 0.0F, 1.0F);
    }

    public static float getFlashProgress(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Returns 1, meaning finished, when no flash is active.
        if (mc.player == null || flashBase <= 0.0F) return 1.0F;
        float elapsed = mc.player.tickCount + partialTick - flashStartTick;
        return Mth.clamp(elapsed / FLASH_TICKS, 0.0F, 1.0F);
    }

    private static long stabilizeNextDamage(double predictedNextDamage, boolean hasPending) {
        if (!hasPending) {
            displayedNextDamage = 0L;
            return 0L;
        }
        // The value is re-rounded only on first use or when the prediction drifts by 0.9 or more.
        // A displayed 12 stays 12 for a prediction of 12.8 and becomes 13 at 12.9; it never shows
        // below 1.
        if (displayedNextDamage <= 0L) {
            displayedNextDamage = Math.max(1L, Math.round(predictedNextDamage));
        } else if (predictedNextDamage >= displayedNextDamage + 0.9D || predictedNextDamage <= displayedNextDamage - 0.9D) {
            displayedNextDamage = Math.max(1L, Math.round(predictedNextDamage));
        }
        return displayedNextDamage;
    }

    private static double computeReleaseRate(double pool, int damageDelay) {
        // The delay is normalized to 0 to 1, which lowers the exponent from 0.8 to 0.4 and the
        // coefficient from 0.15 to 0.075. With pool 100 and delay 50, this gives 0.1125 * 100^0.6,
        // about 1.78 per tick.
        if (pool <= 0.0D || damageDelay <= 0) return 0.0D;
        double delayNorm = Math.min((double) damageDelay, 100.0D) / 100.0D;
        double exponent = 0.8D - 0.4D * delayNorm;
        double coeff = 0.15D * (1.0D - 0.5D * delayNorm);
        return coeff * Math.pow(pool, exponent);
    }

    private static double computeNextBatchDamage(double pool, double accumulator, int phase, int damageDelay) {
        // Simulates each tick left until the batch fires, moving released pool into the prediction
        // on top of the accumulator. Phase 29 simulates one tick.
        if (pool <= 0.0D && accumulator <= 0.0D) return 0.0D;

        int ticksUntilBatch = BATCH_INTERVAL - phase;
        double simulatedPool = Math.max(0.0D, pool);
        double predictedDamage = Math.max(0.0D, accumulator);

        for (int i = 0; i < ticksUntilBatch && simulatedPool > 0.0D; i++) {
            double release = computeReleaseRate(simulatedPool, damageDelay);
            // Capping the release at what remains keeps the simulated pool from going negative.
            release = Math.min(release, simulatedPool);
            simulatedPool -= release;
            predictedDamage += release;
        }

        // The prediction never exceeds the total actually pending, and results below 0.5 report as
        // no batch.
        predictedDamage = Math.min(predictedDamage, Math.max(0.0D, pool + accumulator));
        return predictedDamage < MIN_HURT_THRESHOLD ? 0.0D : predictedDamage;
    }
}
