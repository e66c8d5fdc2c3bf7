/*
 * Draws a small HUD box that shows the focus item last reported to the client, with a cooldown
 * mask and a pulsing charge mask over its icon. Static fields hold the shown stack, spell name and
 * charge state. Callers set them through updateFocus, clearFocus, setCharging and stopCharging,
 * and render() reads them on every frame. The box position comes from a Preset chosen by an index
 * stored in ClientConfig, which cyclePreset advances and saves. The overlay is registered above
 * all others when the mod bus fires the overlay registration event.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ScrollFocusOverlay {

    /**
     * 展示位置预设，可在客户端动态切换。
     */
    public enum Preset {
        /**
         * Each preset computes the box's top-left corner from the screen width and height. On a
         * 480×270 screen, RIGHT_BOTTOM gives x = 480-4-28 = 448 and y = 270-15-28 = 227.
         */
        RIGHT_BOTTOM("unholy.preset.right_bottom",
            (sw, sh) -> sw - 4 - BG_SIZE,
            (sw, sh) -> sh - 15 - BG_SIZE),
        RIGHT_MID("unholy.preset.right_mid",
            (sw, sh) -> sw - 4 - BG_SIZE,
            (sw, sh) -> sh / 2 - 14),
        LEFT_BOTTOM("unholy.preset.left_bottom",
            (sw, sh) -> 4,
            (sw, sh) -> sh - 15 - BG_SIZE),
        LEFT_MID("unholy.preset.left_mid",
            (sw, sh) -> 4,
            (sw, sh) -> sh / 2 - 14),
        CENTER_RIGHT("unholy.preset.center_right",
            (sw, sh) -> (int)(sw * 0.55) - 14,
            (sw, sh) -> sh / 2 - 14),
        /**
         * On a 480-wide screen, x = 240-91-28-29 = 92, so the box sits 148 px left of centre. y is
         * always 25 px above the bottom edge.
         */
        HOTBAR_LEFT("unholy.preset.hotbar_left",
            (sw, sh) -> sw / 2 - 91 - BG_SIZE - 29,
            (sw, sh) -> sh - 11 - 14),
        /**
         * On a 480-wide screen, x = 240+91+2 = 333, mirroring HOTBAR_LEFT on the right side of
         * centre.
         */
        HOTBAR_RIGHT("unholy.preset.hotbar_right",
            (sw, sh) -> sw / 2 + 91 + 2,
            (sw, sh) -> sh - 11 - 14);

        final String label;
        /**
         * Both functions take (screenWidth, screenHeight) in that order, as render() applies them.
         */
        final java.util.function.BiFunction<Integer, Integer, Integer> xPos;
        final java.util.function.BiFunction<Integer, Integer, Integer> yPos;

        Preset(String label, java.util.function.BiFunction<Integer, Integer, Integer> xPos,
               java.util.function.BiFunction<Integer, Integer, Integer> yPos) {
            this.label = label;
            this.xPos = xPos;
            this.yPos = yPos;
        }
    }

    public static final int BG_SIZE      = 28;   // 背景格边长（px）
    public static final int ICON_SIZE    = 16;   // 物品图标边长（px）
    private static final ResourceLocation OVERLAY_BG =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/unholy_scroll_focus_overlay.png");

    /** 当前位置预设（从配置读取） */
    public static Preset getCurrentPreset() {
        // A stored index outside the range of presets falls back to the first preset instead of
        // throwing.
        int idx = ClientConfig.FOCUS_OVERLAY_PRESET.get();
        if (idx < 0 || idx >= Preset.values().length) idx = 0;
        return Preset.values()[idx];
    }

    /** 切换到下一个预设并保存配置 */
    public static void cyclePreset() {
        // Wraps modulo the seven presets, so index 6 goes to 0. It reads the raw stored value, so
        // an out-of-range 9 becomes 10 % 7 = 3.
        int idx = ClientConfig.FOCUS_OVERLAY_PRESET.get();
        idx = (idx + 1) % Preset.values().length;
        ClientConfig.FOCUS_OVERLAY_PRESET.set(idx);
        ClientConfig.save();
    }

    /**
     * Starts as, and is reset to, the same constant that clearFocus uses. render() draws nothing
     * while hasFocus() is false.
     */
    private static ItemStack focusStack   = ItemStack.f_41583_;
    private static String    spellName    = "";
    /** 是否处于 charge 蓄力状态 */
    private static boolean   isCharging   = false;
    /** charge 总蓄力时长（tick），0=未知 */
    private static int chargeDuration    = 0;
    /** charge 开始时间戳（毫秒），用于客户端计算蓄力进度 */
    private static long      chargeStartMs = 0;

    /** 更新当前焦柱状态 */
    public static void updateFocus(ItemStack stack, String name) {
        // A charge time of 0 leaves progress unknown, so while charging the mask flashes over the
        // whole icon instead of filling.
        updateFocus(stack, name, 0);
    }

    /** 更新当前焦柱状态，含 charge 时长 */
    public static void updateFocus(ItemStack stack, String name, int chargeTime) {
        // Leaves isCharging and chargeStartMs alone, so updating the focus mid-charge keeps the
        // running progress.
        focusStack       = stack;
        spellName        = name;
        chargeDuration   = chargeTime;
    }

    /** 清除焦柱 */
    public static void clearFocus() {
        // isCharging is not reset here. Nothing is drawn anyway, because render() returns early
        // without a focus.
        focusStack = ItemStack.f_41583_;
        spellName  = "";
        chargeDuration = 0;
    }

    public static boolean hasFocus() {
        return !focusStack.m_41619_();
    }

    public static ItemStack getFocusStack() {
        return focusStack;
    }

    // ──────── 蓄力状态追踪（客户端本地） ────────

    /** 设置蓄力状态 */
    public static void setCharging(boolean charging) {
        // The start time is stamped only on a change from false to true, so repeated
        // setCharging(true) calls while the key is held don't restart progress.
        if (charging && !isCharging) {
            // 从松到按：记录开始时间
            chargeStartMs = System.currentTimeMillis();
        }
        isCharging = charging;
    }

    /** 停止蓄力状态 */
    public static void stopCharging() {
        // Also zeroes the duration, so the next charge needs a fresh duration from updateFocus
        // before it can show fill progress.
        isCharging = false;
        chargeDuration = 0;
    }

    /** 蓄力进度 0~1（按住时从0走到1） */
    public static float getChargeProgress() {
        // chargeDuration is in ticks of 50 ms. With 20 ticks the divisor is 1000 ms, so 500 ms
        // elapsed gives 0.5. The result is capped at 1.
        if (!isCharging || chargeDuration <= 0) return 0f;
        long elapsedMs = System.currentTimeMillis() - chargeStartMs;
        float p = elapsedMs / (chargeDuration * 50.0f);
        return Math.min(1f, p);
    }

    /**
     * Method reference to render(), kept as a single instance so the registered overlay is this
     * field.
     */
    public static final IGuiOverlay OVERLAY = ScrollFocusOverlay::render;

    // ──────────────────────── 事件 ────────────────────────

    @SubscribeEvent
    public static void registerOverlay(RegisterGuiOverlaysEvent event) {
        // Registers under the id "scroll_focus" on top of every other overlay.
        event.registerAboveAll("scroll_focus", OVERLAY);
    }

    // ──────────────────────── 渲染 ────────────────────────

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                               int screenWidth, int screenHeight) {
        // Bails out before any drawing when there is no focus or no local player.
        if (!hasFocus()) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        // 计算叠加层在屏幕上的位置（受预设控制）
        Preset preset = getCurrentPreset();
        // Resolved on every frame, so a preset change from the focus screen applies on the next
        // frame without a restart.
        int bgX = preset.xPos.apply(screenWidth, screenHeight);
        int bgY = preset.yPos.apply(screenWidth, screenHeight);

        // ── 背景格 ──────────────────────────
        graphics.m_280163_(OVERLAY_BG, bgX, bgY, 0f, 0f, BG_SIZE, BG_SIZE, BG_SIZE, BG_SIZE);

        // ── 物品图标（16×16，居中于背景格） ────────────
        int iconOffset = (BG_SIZE - ICON_SIZE) / 2;  // = 6（上下左右各6px边距）
        graphics.m_280203_(focusStack, bgX + iconOffset, bgY + iconOffset);

        // ── 冷却遮罩（覆盖在物品图标上） ────────────
        float coolPercent = SEHelper.getCooldownPercent(player, focusStack);
        // The cooldown mask is drawn only when some cooldown remains.
        if (coolPercent > 0f) {
            renderCooldownOverlay(graphics, bgX + iconOffset, bgY + iconOffset, coolPercent);
        }

        // ── charge 蓄力遮罩（覆盖在物品图标上） ──
        if (isCharging) {
            // Drawn after the cooldown mask, so the charge colour lies on top when both apply.
            renderChargingOverlay(graphics, bgX + iconOffset, bgY + iconOffset);
        }

    }

    /**
     * 冷却遮罩：自上而下逐渐消失。
     *
     * @param coolPercent 1.0 = 刚施法（全遮），0.0 = 就绪（无遮）
     */
    private static void renderCooldownOverlay(GuiGraphics graphics, int ix, int iy,
                                               float coolPercent) {
        // 遮罩高度：剩余冷却进度（剩余越多，遮罩越高）
        int mayHeight = Math.round(ICON_SIZE * coolPercent);
        // Height is round(16 × percent): 0.5 covers the bottom 8 px, while 0.03 rounds to 0 and
        // draws nothing.
        if (mayHeight <= 0) return;

        // Blending is enabled around the fill so the colour's alpha byte takes effect, then
        // disabled again afterwards.
        RenderSystem.enableBlend();

        // 半透明白色遮罩，从图标底部往上：[iy + ICON_SIZE - mayHeight, iy + ICON_SIZE)
        graphics.m_280509_(ix, iy + ICON_SIZE - mayHeight, ix + ICON_SIZE, iy + ICON_SIZE,
                           0xC0FFFFFF);

        RenderSystem.disableBlend();
    }

    /**
     * charge 蓄力蓝色遮罩：覆盖在物品图标上。
     * 随着蓄力进度从底部向上填充。
     */
    private static void renderChargingOverlay(GuiGraphics graphics, int ix, int iy) {
        // pulse follows (sin(ms/200)+1)/2, one cycle about every 1257 ms. At pulse 0.5, alpha is
        // 0x60+0x30 = 0x90. The low bits 0xAAFF give green 0xAA and blue 0xFF with red 0.
        float progress = getChargeProgress();
        // 脉冲动画：sin(time) 在 0~1 之间
        double time = System.currentTimeMillis();
        double pulse = (Math.sin(time / 200.0) + 1.0) / 2.0; // 0~1

        // 蓝色 (0, 170, 255)，透明度随脉冲变化
        int alpha = (int)(0x60 + pulse * 0x60); // 0x60~0xC0 脉冲
        int color = (alpha << 24) | 0xAAFF;

        RenderSystem.enableBlend();

        // Fills from the bottom only when both the duration and the progress are known. For
        // example, progress 0.25 fills 4 of the 16 px.
        if (chargeDuration > 0 && progress > 0) {
            // 有进度：从底部向上填充
            int fillHeight = Math.round(ICON_SIZE * progress);
            graphics.m_280509_(
                ix, iy + ICON_SIZE - fillHeight,
                ix + ICON_SIZE, iy + ICON_SIZE,
                color
            );
        } else {
            // 无进度（charge 时间未知或刚开始）：全图标闪烁
            graphics.m_280509_(ix, iy, ix + ICON_SIZE, iy + ICON_SIZE, color);
        }

        RenderSystem.disableBlend();
    }

}
