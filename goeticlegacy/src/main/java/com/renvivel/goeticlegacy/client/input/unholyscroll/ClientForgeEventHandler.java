/*
 * Routes client-side input for the unholy scroll and related items into server packets and local
 * overlay state. Each client tick turns every queued press of the night cube and holy dot keys
 * into a packet. It also watches the cast key for press and release edges to send start and stop
 * packets and to drive a looping spell sound, and it recomputes whether the focus-cycle hint
 * should show. Mouse scrolling while the cycle key is held is cancelled and becomes a focus-cycle
 * request. Render ticks bracket each frame for UnholyScrollHistoryPages, and logging out clears
 * the cached overlay, page, cast and sound state.
 */
package com.renvivel.goeticlegacy.client.input.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.audio.UnholyScrollLoopSound;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.ScrollFocusOverlay;
import com.renvivel.goeticlegacy.client.input.ModKeyMappings;
import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.holyarmor.PacketHolyDotToggle;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActive;
import com.renvivel.goeticlegacy.network.nightcube.PacketOpenNightCubeMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketCycleScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;

import net.minecraft.client.KeyMapping;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientForgeEventHandler {

    /**
     * Cast key state from the previous client tick; comparing against it turns a held key into one
     * start event and one stop event. It is reset to false when there is no player and on logout,
     * so the next press counts as new.
     */
    private static boolean lastRPressState = false;
    /**
     * Loop sound started by the current cast, kept so release can stop it; null when nothing is
     * playing.
     */
    private static SoundInstance currentLoopSound = null;

    /**
     * Runs at lowest priority and ignores the scroll when there is no player, a screen is open,
     * the player is spectating, the cast key is held, the delta is zero, or the overlay's source
     * slot holds no scroll.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91074_.m_5833_()) {
            return;
        }
        if (!isCycleKeyDown(mc)) {
            return;
        }
        if (ModKeyMappings.UNHOLY_SCROLL_CAST_KEY.m_90857_()) {
            return;
        }
        if (event.getScrollDelta() == 0) {
            return;
        }

        if (!ScrollFocusOverlay.canCycleFocus() || !hasScrollSource(mc)) {
            return;
        }

        // Consume the scroll and request a focus cycle for the current source slot and deck revision.
        event.setCanceled(true);
        // Scrolling up (positive delta) sends direction -1 and scrolling down sends +1, together
        // with the slot and deck revision the overlay was showing.
        PacketCycleScrollFocus.sendToServer(
                event.getScrollDelta() > 0 ? -1 : 1,
                ScrollFocusOverlay.sourceSlot(),
                ScrollFocusOverlay.deckRevision());
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            UnholyScrollHistoryPages.beginFrame();
        } else {
            UnholyScrollHistoryPages.sampleFrame();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so input is read once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        ClientMessageManager.MessageSlot.tickAll();

        // Each loop drains every press queued since the last tick, sending one packet per press.
        while (ModKeyMappings.NIGHT_CUBE_MENU_KEY.m_90859_()) {
            PacketOpenNightCubeMenu.sendToServer();
        }
        while (ModKeyMappings.NIGHT_CUBE_ACTIVE_KEY.m_90859_()) {
            PacketNightCubeActive.sendToServer();
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            ScrollFocusOverlay.setCycleKeyHeld(false);
            lastRPressState = false;
            return;
        }

        // Uses the same checks as onMouseScroll apart from the scroll delta, so the hint shows
        // only while a scroll would become a cycle request.
        ScrollFocusOverlay.setCycleKeyHeld(mc.f_91080_ == null
                && !mc.f_91074_.m_5833_()
                && isCycleKeyDown(mc)
                && !ModKeyMappings.UNHOLY_SCROLL_CAST_KEY.m_90857_()
                && ScrollFocusOverlay.canCycleFocus()
                && hasScrollSource(mc));

        boolean rIsDown = ModKeyMappings.UNHOLY_SCROLL_CAST_KEY.m_90857_();
        // For example, false last tick and true now sends start and begins the loop sound; true
        // then false sends stop and ends it; an unchanged state sends nothing.
        if (rIsDown && !lastRPressState) {
            PacketUnholyScrollCast.sendStartToServer();
            startLoopSound(mc);
        } else if (!rIsDown && lastRPressState) {
            PacketUnholyScrollCast.sendStopToServer();
            stopLoopSound(mc);
        }
        lastRPressState = rIsDown;
        // Charging shows only while the cast key is held and a focus is cached.
        ScrollFocusOverlay.setCharging(rIsDown && ScrollFocusOverlay.hasFocus());

        while (ModKeyMappings.HOLY_DOT_TOGGLE_KEY.m_90859_()) {
            ModNetwork.INSTANCE.sendToServer(new PacketHolyDotToggle());
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        UnholyScrollHistoryPages.clear();
        UnholyScrollPlayerData.clearClientCache();
        ScrollFocusOverlay.clearFocus();
        ScrollFocusOverlay.stopCharging();
        ScrollFocusOverlay.setCycleKeyHeld(false);
        stopLoopSound();
        lastRPressState = false;
    }

    /**
     * An unbound mapping never counts as held.
     */
    private static boolean isCycleKeyDown(Minecraft mc) {
        KeyMapping key = ModKeyMappings.UNHOLY_SCROLL_CYCLE_KEY;
        if (key.m_90862_()) {
            return false;
        }

        // Poll the raw key state so the cycle key counts as held regardless of key mapping conflicts.
        long windowHandle = mc.m_91268_().m_85439_();
        return switch (key.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(windowHandle, key.getKey().m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(windowHandle, key.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            // Key types other than keysyms and mouse buttons fall back to the mapping's own down
            // state.
            default -> key.m_90857_();
        };
    }

    /**
     * True only when the overlay's source slot is a valid index into the equipped curios and holds
     * an UnholyScrollItem; a negative slot or a missing curios inventory gives false.
     */
    private static boolean hasScrollSource(Minecraft mc) {
        int source = ScrollFocusOverlay.sourceSlot();
        return source >= 0 && CuriosApi.getCuriosInventory(mc.f_91074_)
                .map(inv -> {
                    IItemHandlerModifiable handler = inv.getEquippedCurios();
                    return source < handler.getSlots()
                            && handler.getStackInSlot(source).m_41720_() instanceof UnholyScrollItem;
                })
                .orElse(false);
    }

    /**
     * Plays only when the cached focus is an IFocus that is off cooldown (any cooldown percent
     * above zero skips it) and whose spell supplies a loop sound. Any earlier loop is stopped
     * first, so at most one is tracked.
     */
    private static void startLoopSound(Minecraft mc) {
        if (!ScrollFocusOverlay.hasFocus()) return;
        ItemStack focus = getCachedFocusStack();
        if (!(focus.m_41720_() instanceof IFocus focusItem)) return;
        if (mc.f_91074_ != null && SEHelper.getCooldownPercent(mc.f_91074_, focus) > 0.0f) return;
        ISpell spell = focusItem.getSpell();
        if (spell == null) return;
        SoundEvent sound = spell.loopSound(mc.f_91074_);
        if (sound == null) return;
        stopLoopSound(mc);
        UnholyScrollLoopSound loopSound = new UnholyScrollLoopSound(sound, mc.f_91074_);
        currentLoopSound = loopSound;
        mc.m_91106_().m_120367_(loopSound);
    }

    private static void stopLoopSound(Minecraft mc) {
        if (currentLoopSound != null) {
            mc.m_91106_().m_120399_(currentLoopSound);
            currentLoopSound = null;
        }
    }

    /**
     * Resolves the client instance itself so callers without one, such as the logout handler, can
     * stop the sound.
     */
    public static void stopLoopSound() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) stopLoopSound(mc);
    }

    private static ItemStack getCachedFocusStack() {
        return ScrollFocusOverlay.getFocusStack();
    }
}
