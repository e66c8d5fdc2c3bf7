/*
 * Runs on the client at the end of each tick: advances message fade timers, turns presses of the
 * mod's key mappings into server packets, and follows the unholy scroll cast key to send start and
 * stop packets exactly on its press and release edges. Two static fields carry state between
 * ticks: the key state seen on the previous tick, and the single loop sound currently playing. A
 * press edge also tries to start a spell loop sound taken from the focus cached in
 * ScrollFocusOverlay, and a release edge stops it. The public no-argument stopLoopSound lets other
 * code end the sound without a Minecraft instance.
 */
package com.renvivel.goeticlegacy.event.common.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.client.audio.UnholyScrollLoopSound;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.ScrollFocusOverlay;
import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.holyarmor.PacketHolyDotToggle;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActive;
import com.renvivel.goeticlegacy.network.nightcube.PacketOpenNightCubeMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientForgeEventHandler {
    /**
     * Key state from the previous tick; comparing it with the current state finds the edges. It is
     * reset to false when no client or mc.f_91074_ is present, so a key still held once they
     * return counts as a fresh press.
     */
    private static boolean lastRPressState = false;
    /**
     * The only loop sound this class tracks; startLoopSound always stops the old one before
     * storing a new one, so instances never pile up.
     */
    private static SoundInstance currentLoopSound = null;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both START and END phases; handling only END keeps everything to
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // 消息淡出计时
        ClientMessageManager.MessageSlot.tickAll();

        // ── Night Cube 按键 ──────────────────────────────────────
        while (ModKeyMappings.NIGHT_CUBE_MENU_KEY.m_90859_()) {
            // One packet is sent for each time the loop condition reports true, so several queued
            // presses in one tick give several packets.
            PacketOpenNightCubeMenu.sendToServer();
        }
        while (ModKeyMappings.NIGHT_CUBE_ACTIVE_KEY.m_90859_()) {
            PacketNightCubeActive.sendToServer();
        }

        // ── 死灵书R快速施法 ────────────────────────────────────
        Minecraft mc = Minecraft.m_91087_();
        // Returning here also skips the focus key and Holy Dot key handling below for this tick.
        if (mc == null || mc.f_91074_ == null) {
            lastRPressState = false;
            return;
        }

        boolean rIsDown = ModKeyMappings.UNHOLY_SCROLL_CAST_KEY.m_90857_();

        // Example: the key is up on tick 1 and down on ticks 2 to 4. Only tick 2 sends start, and
        // the tick after release sends a single stop. Ticks 3 and 4 send nothing.
        if (rIsDown && !lastRPressState) {
            PacketUnholyScrollCast.sendStartToServer();
            // The start packet has already gone out, even if startLoopSound then returns without
            // playing anything. The later stopLoopSound then does nothing because no sound is
            // stored.
            startLoopSound(mc);
        } else if (!rIsDown && lastRPressState) {
            PacketUnholyScrollCast.sendStopToServer();
            stopLoopSound(mc);
        }

        // Saved only after the edge checks above, so the next tick compares against this tick's
        // state.
        lastRPressState = rIsDown;
        // The overlay shows charging only while the key is held and it has a cached focus.
        ScrollFocusOverlay.setCharging(rIsDown && ScrollFocusOverlay.hasFocus());

        // ── 死灵书焦点界面按键 ────────────────────────────────────
        while (ModKeyMappings.UNHOLY_SCROLL_FOCUS_KEY.m_90859_()) {
            PacketOpenUnholyScrollFocus.sendToServer();
        }

        // ── 神圣盔甲 Holy Dot 开关按键 ────────────────────────────
        while (ModKeyMappings.HOLY_DOT_TOGGLE_KEY.m_90859_()) {
            ModNetwork.INSTANCE.sendToServer(new PacketHolyDotToggle());
        }
    }

    /**
     * 开始播放法术的循环施法音效。
     */
    private static void startLoopSound(Minecraft mc) {
        // Each early return below leaves no sound playing, but the server cast packet is still
        // sent.
        if (!ScrollFocusOverlay.hasFocus()) return;

        ItemStack focusStack = getCachedFocusStack();
        if (!(focusStack.m_41720_() instanceof IFocus iFocus)) return;

        // CD检查：cooldown > 0 时不播放音效
        if (mc.f_91074_ != null && SEHelper.getCooldownPercent(mc.f_91074_, focusStack) > 0) {
            return;
        }

        ISpell spell = iFocus.getSpell();
        if (spell == null) return;

        SoundEvent sound = spell.loopSound(mc.f_91074_);
        if (sound == null) return;

        // 停止旧循环声音（确保不会堆积）
        stopLoopSound(mc);

        // 创建新的循环音效实例
        UnholyScrollLoopSound loopSound = new UnholyScrollLoopSound(sound, mc.f_91074_);
        // Stored before playing so that a later stop can find and end this exact instance.
        currentLoopSound = loopSound;
        mc.m_91106_().m_120367_(loopSound);
    }

    /**
     * 停止当前的循环施法音效。
     */
    private static void stopLoopSound(Minecraft mc) {
        // Clearing the field makes a second stop call do nothing.
        if (currentLoopSound != null) {
            mc.m_91106_().m_120399_(currentLoopSound);
            currentLoopSound = null;
        }
    }

    /**
     * 停止当前的循环施法音效（静态版本，无需传入 Minecraft 实例）。
     */
    public static void stopLoopSound() {
        // Silently does nothing when no Minecraft instance is available.
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            stopLoopSound(mc);
        }
    }

    /**
     * 获取 ScrollFocusOverlay 中缓存的焦点物品栈。
     */
    private static ItemStack getCachedFocusStack() {
        return ScrollFocusOverlay.getFocusStack();
    }
}
