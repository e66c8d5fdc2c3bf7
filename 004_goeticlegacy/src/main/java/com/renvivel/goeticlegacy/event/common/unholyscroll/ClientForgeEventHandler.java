/*
 * Client-side input handling for the unholy scroll, the night cube and the holy dot toggle, sent
 * to the server as packets. onMouseScroll and onClientTick apply the same gate before focus
 * cycling counts: the cycle key is down, the cast key is up, the overlay allows cycling and the
 * source slot holds an UnholyScrollItem. As a result, the overlay's held flag matches the cases
 * where a scroll is consumed. Two static fields carry state across ticks: lastRPressState turns
 * the cast key's level into press and release edges, and currentLoopSound holds the one loop sound
 * started on a press and stopped on release or logout.
 */
package com.renvivel.goeticlegacy.event.common.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.audio.UnholyScrollLoopSound;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.ScrollFocusOverlay;
import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.holyarmor.PacketHolyDotToggle;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActive;
import com.renvivel.goeticlegacy.network.nightcube.PacketOpenNightCubeMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketCycleScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

import org.lwjgl.glfw.GLFW;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * 客户端 Forge 事件处理器。
 * <p>
 * 负责鼠标滚轮焦点切换事件的监听、按键处理、
 * 循环音效的启动/停止管理以及客户端状态清理。
 * </p>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientForgeEventHandler {

    /** 上一帧 R 键的按下状态，用于检测按键的按下/释放边沿 */
    private static boolean lastRPressState = false;
    /** 当前正在播放的施法循环音效实例 */
    private static SoundInstance currentLoopSound = null;

    /**
     * 鼠标滚轮事件处理 —— 按住焦点循环键 + 滚轮时实现焦点切换。
     * <p>
     * 仅在以下条件全部满足时生效：
     * <ul>
     *   <li>当前无界面打开</li>
     *   <li>玩家非旁观模式</li>
     *   <li>焦点循环键正被按住</li>
     *   <li>施法键未被按住（R 键和滚轮不能同时生效）</li>
     *   <li>存在可用的卷轴源</li>
     * </ul>
     * 满足后取消事件并发送焦点切换包到服务端。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        // The guards run from cheapest to most costly, so hasScrollSource, which queries the
        // Curios inventory, runs last. f_91074_ is null-checked before anything dereferences it,
        // and a zero delta returns before any packet is built.
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91074_.m_5833_() || !isCycleKeyDown(mc)
                || ModKeyMappings.UNHOLY_SCROLL_CAST_KEY.m_90857_() || event.getScrollDelta() == 0
                || !ScrollFocusOverlay.canCycleFocus() || !hasScrollSource(mc)) return;
        // Cancelling happens only after every guard passes, so scrolls that fail any check go
        // through untouched. Because of LOWEST priority, every other listener has already seen the
        // event.
        event.setCanceled(true);
        // The sign is inverted: a delta of 1.0 sends -1 and a delta of -2.0 sends 1, so only the
        // direction reaches the server. The source slot and deck revision are read from the
        // overlay at the moment of sending.
        PacketCycleScrollFocus.sendToServer(event.getScrollDelta() > 0 ? -1 : 1, ScrollFocusOverlay.sourceSlot(),
                ScrollFocusOverlay.deckRevision());
    }

    /**
     * 客户端 Tick 事件处理。
     * <p>
     * 每 tick 执行以下操作：
     * <ol>
     *   <li>更新全局 Toast 通知队列（{@link ClientMessageManager.MessageSlot#tickAll()}）</li>
     *   <li>处理夜魇立方按键绑定（打开菜单 / 切换激活状态）</li>
     *   <li>同步焦点循环键的按住状态</li>
     *   <li>处理 R 键的按下/释放边沿 —— 发送开始/停止施法数据包，启动/停止循环音效</li>
     *   <li>同步充能状态（R 键按住时进入充能模式）</li>
     *   <li>处理神力点位切换键绑定</li>
     * </ol>
     * </p>
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so this body runs once per client tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;

        // （1）更新全局 Toast 通知队列
        ClientMessageManager.MessageSlot.tickAll();

        // （2）处理夜魇立方按键绑定
        while (ModKeyMappings.NIGHT_CUBE_MENU_KEY.m_90859_()) PacketOpenNightCubeMenu.sendToServer();
        while (ModKeyMappings.NIGHT_CUBE_ACTIVE_KEY.m_90859_()) PacketNightCubeActive.sendToServer();

        // （3）同步焦点循环键的按住状态
        var mc = Minecraft.m_91087_();
        // Resetting lastRPressState here means a cast key still held when a player appears
        // registers as a fresh press. This path sends no stop packet and does not stop the loop
        // sound.
        if (mc == null || mc.f_91074_ == null) {
            ScrollFocusOverlay.setCycleKeyHeld(false);
            lastRPressState = false;
            return;
        }
        // This uses the same conditions as onMouseScroll, apart from the scroll delta, which has
        // no meaning here.
        ScrollFocusOverlay.setCycleKeyHeld(mc.f_91080_ == null && !mc.f_91074_.m_5833_() && isCycleKeyDown(mc)
                && !ModKeyMappings.UNHOLY_SCROLL_CAST_KEY.m_90857_() && ScrollFocusOverlay.canCycleFocus() && hasScrollSource(mc));

        // （4）处理 R 键的按下 / 释放边沿
        boolean rIsDown = ModKeyMappings.UNHOLY_SCROLL_CAST_KEY.m_90857_();
        // Example: the key is up on tick 10 and down on ticks 11 to 30. The start packet and sound
        // fire only on tick 11, and the stop fires once on tick 31 when the key reads up.
        if (rIsDown && !lastRPressState) {
            // R 键刚按下 —— 开始施法
            PacketUnholyScrollCast.sendStartToServer();
            // startLoopSound can decline quietly (no focus, cooldown, no loop sound), but the
            // start packet has already been sent by then.
            startLoopSound(mc);
        } else if (!rIsDown && lastRPressState) {
            // R 键刚释放 —— 结束施法
            PacketUnholyScrollCast.sendStopToServer();
            // This is the Minecraft-taking overload, which skips the extra instance lookup.
            stopLoopSound(mc);
        }
        // This must be written after both edge comparisons. Writing it first would make the
        // current and previous states always equal, and no edge would ever fire.
        lastRPressState = rIsDown;

        // （5）同步充能状态：R 键按住且有焦点时进入充能，否则停止
        ScrollFocusOverlay.setCharging(rIsDown && ScrollFocusOverlay.hasFocus());

        // （6）处理神力点位切换键绑定
        while (ModKeyMappings.HOLY_DOT_TOGGLE_KEY.m_90859_()) ModNetwork.INSTANCE.sendToServer(new PacketHolyDotToggle());
    }

    /**
     * 客户端登出事件处理。
     * <p>
     * 清理所有客户端瞬态状态（焦点缓存、充能、音效、按键状态），
     * 确保下次上线时不会出现残留状态。
     * </p>
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Every transient piece is reset here: focus, charging, cycle-held flag, loop sound and
        // the press edge. Without that, the next session could start with a stale cast edge or an
        // orphaned sound.
        ScrollFocusOverlay.clearFocus();
        ScrollFocusOverlay.stopCharging();
        ScrollFocusOverlay.setCycleKeyHeld(false);
        // The no-argument overload is used because this event does not supply a Minecraft
        // instance.
        stopLoopSound();
        lastRPressState = false;
    }

    /**
     * 检测焦点循环键当前是否被按下。
     * <p>
     * 使用 GLFW 原生 API 直接检测物理按键状态，兼容鼠标按键绑定。
     * 如果键未绑定，直接返回 false。
     * </p>
     *
     * @param mc Minecraft 客户端实例
     * @return 焦点循环键是否被按住
     */
    private static boolean isCycleKeyDown(Minecraft mc) {
        var key = ModKeyMappings.UNHOLY_SCROLL_CYCLE_KEY;
        // An unbound mapping returns false before any raw key or button query is made.
        if (key.m_90862_()) return false;
        // The same window handle serves both the keyboard and the mouse queries below.
        long handle = mc.m_91268_().m_85439_();
        // Keyboard and mouse bindings are read directly from the window. Any other input type
        // falls back on the mapping's own m_90857_ state.
        return switch (key.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(handle, key.getKey().m_84873_());
            // Only GLFW_PRESS counts as down; GLFW_RELEASE returns false.
            case MOUSE -> GLFW.glfwGetMouseButton(handle, key.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            default -> key.m_90857_();
        };
    }

    /**
     * 检查当前是否有有效的卷轴源可用于焦点循环。
     *
     * @param mc Minecraft 客户端实例
     * @return 是否存在可用的卷轴源槽位
     */
    private static boolean hasScrollSource(Minecraft mc) {
        int sourceSlot = ScrollFocusOverlay.sourceSlot();
        // A negative slot from the overlay means no source is known, so no Curios lookup is made.
        if (sourceSlot < 0) return false;
        // If the player has no Curios inventory, the empty result resolves to false through
        // orElse.
        return CuriosApi.getCuriosInventory(mc.f_91074_)
                .map(inventory -> {
                    IItemHandlerModifiable equipped = inventory.getEquippedCurios();
                    // The bounds check comes before getStackInSlot. A slot left over from a larger
                    // inventory fails here instead of reading past the handler's slot count.
                    return sourceSlot < equipped.getSlots()
                            && equipped.getStackInSlot(sourceSlot).m_41720_() instanceof UnholyScrollItem;
                })
                .orElse(false);
    }

    /**
     * 启动施法循环音效。
     * <p>
     * 根据当前焦点物品获取对应的循环音频事件，
     * 创建 {@link UnholyScrollLoopSound} 实例并注册到音效引擎。
     * 焦点处于冷却中时不播放。
     * </p>
     *
     * @param mc Minecraft 客户端实例
     */
    private static void startLoopSound(Minecraft mc) {
        // Each guard returns without touching the existing sound, so a declined start leaves any
        // previous instance tracked.
        if (!ScrollFocusOverlay.hasFocus()) return;
        ItemStack stack = getCachedFocusStack();
        if (!(stack.m_41720_() instanceof IFocus focus)) return;
        // Any cooldown above 0.0 blocks the sound, for example a focus at 0.25 cooldown plays
        // nothing.
        if (mc.f_91074_ != null && SEHelper.getCooldownPercent(mc.f_91074_, stack) > 0.0F) return;
        ISpell spell = focus.getSpell();
        if (spell == null) return;
        SoundEvent sound = spell.loopSound(mc.f_91074_);
        if (sound == null) return;
        // The previous instance is stopped before the field is overwritten. Otherwise its
        // reference would be lost and it could never be stopped.
        stopLoopSound(mc);
        currentLoopSound = new UnholyScrollLoopSound(sound, mc.f_91074_);
        mc.m_91106_().m_120367_(currentLoopSound);
    }

    /**
     * 停止施法循环音效。
     * <p>
     * 将当前的循环音效实例从音效引擎中注销。
     * </p>
     *
     * @param mc Minecraft 客户端实例
     */
    private static void stopLoopSound(Minecraft mc) {
        // The null check makes repeated calls harmless. Clearing the field ensures the same
        // instance is never stopped twice.
        if (currentLoopSound != null) {
            mc.m_91106_().m_120399_(currentLoopSound);
            currentLoopSound = null;
        }
    }

    /**
     * 安全地停止施法循环音效。
     * <p>
     * 封装了 Minecraft 实例的获取，供外部调用者使用。
     * </p>
     */
    public static void stopLoopSound() {
        Minecraft mc = Minecraft.m_91087_();
        // The null check on the instance means the call does nothing if no client instance is
        // available.
        if (mc != null) stopLoopSound(mc);
    }

    /**
     * 获取当前焦点物品的缓存 ItemStack 引用。
     *
     * @return 当前焦点物品 ItemStack
     */
    private static ItemStack getCachedFocusStack() {
        return ScrollFocusOverlay.getFocusStack();
    }
}
