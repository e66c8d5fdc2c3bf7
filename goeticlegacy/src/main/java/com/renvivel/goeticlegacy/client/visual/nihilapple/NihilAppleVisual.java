/*
 * Starts the client-side dream when a matching consumption receipt arrives, then keeps it alive
 * while its conditions hold. consumed() validates the receipt, drops duplicates, captures the
 * level, player and window size, and starts audio. time() is the clock that tick() and fov() read.
 * Each call to time() advances age and cancels on any mismatch. Every stop runs through cancel(),
 * which resets state before stopping sound, audio and post targets. observe() must run before
 * receipts are checked, so that a new connection clears them first.
 */
package com.renvivel.goeticlegacy.client.visual.nihilapple;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.item.NihilAppleConsumedEvent;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.tearsend.TearsEndVisual;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilAppleVisual {
    /**
     * Receipt ids already handled on this connection. Capped at 4096 and cleared on a new
     * connection or logout.
     */
    private static final Set<UUID> RECEIPTS = new HashSet<>();
    /**
     * Listener that owns RECEIPTS. observe() compares it by identity to spot a new connection.
     */
    private static ClientPacketListener connection;
    private static ClientLevel world;
    private static UUID player;
    private static int width;
    private static int height;
    /**
     * System.nanoTime of the previous time() call. Each call adds only the gap since then.
     */
    private static long last;
    /**
     * Seconds the dream has advanced. It is not wall time since start, because paused stretches
     * are skipped.
     */
    private static double age;
    private static boolean showing;
    /**
     * Makes the capacity warning log once per connection.
     */
    private static boolean capacityLogged;
    private static SimpleSoundInstance sound;

    private NihilAppleVisual() {
    }

    @SubscribeEvent
    public static void consumed(NihilAppleConsumedEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs first, so receipts from an earlier connection are cleared before the duplicate
        // check below.
        observe(mc);
        // Events for another player, another dimension, a dead player or a missing receipt id
        // return here without being recorded.
        if (mc.m_91403_() == null || mc.f_91074_ == null || mc.f_91073_ == null
                || !mc.f_91074_.m_6084_()
        || e.receiptId() == null
                || !mc.f_91074_.m_20148_().equals(e.playerId())
                || !mc.f_91073_.m_46472_().m_135782_().equals(e.dimension())) {
            return;
        }
        if (RECEIPTS.contains(e.receiptId())) {
            return;
        }
        // Once 4096 ids are held, new receipts are refused until the set is cleared.
        if (RECEIPTS.size() >= 4096) {
            if (!capacityLogged) {
                LogUtils.getLogger().warn(
                        "[NihilApple] Receipt capacity exhausted until disconnect");
            }
            capacityLogged = true;
            return;
        }
        // Recorded before the busy check, so a receipt arriving while a dream shows or shaders are
        // missing is dropped, not retried.
        RECEIPTS.add(e.receiptId());
        if (showing || mc.m_91265_() != null
                || !NihilApplePost.ready()) {
            LogUtils.getLogger().warn(
                    "[NihilApple] Successful receipt could not start dream: showing={}, overlay={}, shadersReady={}",
                    showing, mc.m_91265_(), NihilApplePost.ready());
            return;
        }
        // Stops the other visual, so only one of the two runs at a time.
        TearsEndVisual.cancel();
        world = mc.f_91073_;
        player = e.playerId();
        // Window size is fixed at start. time() cancels on any change because the post targets are
        // sized only once.
        width = mc.m_91268_().m_85441_();
        height = mc.m_91268_().m_85442_();
        age = 0.0;
        last = System.nanoTime();
        showing = true;
        LogUtils.getLogger().info(
                "[NihilApple] Successful receipt started dream {}", e.receiptId());
        // If audio setup or playing the sound throws, cancel() undoes the start, so showing is
        // false again.
        try {
            NihilAppleAudio.begin();
            sound = SimpleSoundInstance
                    .m_119755_(SoundEvent.m_262824_(NihilAppleAudio.SOUND),
                            1.0f, 1.0f);
            mc.m_91106_().m_120367_(sound);
        } catch (RuntimeException error) {
            cancel();
            LogUtils.getLogger().error(
                    "[NihilApple] Dream start cancelled", error);
        }
    }

    /**
     * With no listener, only a running dream is cancelled; connection and RECEIPTS are kept. A
     * different listener counts as a new connection.
     */
    private static void observe(Minecraft mc) {
        ClientPacketListener listener = mc.m_91403_();
        if (listener == null) {
            if (showing) {
                cancel();
            }
            return;
        }
        // A new connection cancels any dream and forgets the old receipts.
        if (listener != connection) {
            cancel();
            RECEIPTS.clear();
            capacityLogged = false;
            connection = listener;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Acting only in the END phase makes this run once per tick.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        observe(mc);
        // Calling time() here keeps the dream checked and cancelled each tick, even when no FOV
        // events fire. Audio is updated only while the clock is valid.
        double t = time();
        if (t >= 0.0) {
            NihilAppleAudio.update(t);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        cancel();
        RECEIPTS.clear();
        connection = null;
        capacityLogged = false;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        // Only unloading the captured level cancels; other levels unloading have no effect.
        if (e.getLevel() == world) {
            cancel();
        }
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        // Returning before time() means a mirror capture neither changes the FOV nor advances age.
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        double t = time();
        // Only the configured FOV is replaced. At camera 1 the result is 125.
        if (t >= 0.0 && e.usedConfiguredFov()) {
            e.setFOV(NihilAppleTimeline.fov(e.getFOV(), t));
        }
    }

    /**
     * Seconds since start, or -1 when nothing shows. Every call rechecks connection, level,
     * player, overlay and window size, and cancels on any mismatch.
     */
    public static double time() {
        if (!showing) {
            return -1.0;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() != connection || mc.f_91073_ != world
                || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || !mc.f_91074_.m_20148_().equals(player)
                || mc.m_91265_() != null
                || mc.m_91268_().m_85441_() != width
                || mc.m_91268_().m_85442_() != height) {
            cancel();
            return -1.0;
        }
        long now = System.nanoTime();
        // Time stands still while paused. last still moves, so resuming does not jump ahead.
        if (!mc.m_91104_()) {
            age += (now - last) / 1_000_000_000.0;
        }
        last = now;
        // Ends on its own at DURATION, 24.98 seconds of advanced age.
        if (age < 0.0 || age >= NihilAppleTimeline.DURATION) {
            cancel();
            return -1.0;
        }
        return age;
    }

    /**
     * Stopping the sound may throw. Audio end and target release still run in finally.
     */
    public static void cancel() {
        // State is reset before the sound is stopped, so showing is already false if stopping
        // throws.
        showing = false;
        world = null;
        player = null;
        age = 0.0;
        last = 0L;
        try {
            if (sound != null) {
                Minecraft.m_91087_().m_91106_().m_120399_(sound);
            }
        } finally {
            sound = null;
            NihilAppleAudio.end();
            NihilApplePost.release();
        }
    }
}
