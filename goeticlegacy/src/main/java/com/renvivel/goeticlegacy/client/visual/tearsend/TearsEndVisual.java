/*
 * Runs a timed client-side "tears end" show that starts when a TearsEndConsumedEvent arrives for
 * the local, living player in the event's dimension. At start it snapshots the connection, level,
 * player, dimension and window sizes into static fields. After that, time() checks the live client
 * against this snapshot every client tick and cancels the show on any change, or once DURATION
 * seconds have passed. Receipt UUIDs are remembered for each connection, so a repeated event never
 * starts a second show. cancel() stops the sound and always ends TearsEndSoundFilter and releases
 * TearsEndPost.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.item.TearsEndConsumedEvent;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleVisual;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class TearsEndVisual {
    /**
     * Cap on RECEIPTS. Once it is reached, new events are refused until the connection changes or
     * the player logs out.
     */
    private static final int MAX_RECEIPTS = 4096;
    /**
     * Length of a show in seconds, measured against System.nanoTime in time().
     */
    static final float DURATION = 6.4F;

    /**
     * Receipt ids handled on the current connection. An id is recorded before the check on whether
     * a show may start, so a receipt that arrives while a show is running never plays later.
     */
    private static final Set<UUID> RECEIPTS = new HashSet<>();
    private static ClientPacketListener connection;
    private static ClientLevel world;
    private static ResourceLocation dimension;
    private static UUID player;
    private static long started;
    private static int width;
    private static int height;
    private static int guiWidth;
    private static int guiHeight;
    private static SimpleSoundInstance sound;
    private static boolean showing;
    /**
     * Keeps the capacity warning to one log line per connection.
     */
    private static boolean limitLogged;

    private TearsEndVisual() {
    }

    @SubscribeEvent
    public static void consumed(TearsEndConsumedEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        observeConnection(minecraft);
        if (minecraft.m_91403_() == null
                || minecraft.f_91073_ == null
                || minecraft.f_91074_ == null
                || !minecraft.f_91074_.m_6084_()
                || event.receiptId() == null
                || !minecraft.f_91074_.m_20148_().equals(event.playerId())
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(event.dimension())) {
            return;
        }
        if (RECEIPTS.contains(event.receiptId())) {
            return;
        }
        // At 4096 recorded ids, new receipts are dropped without being recorded.
        if (RECEIPTS.size() >= MAX_RECEIPTS) {
            if (!limitLogged) {
                LogUtils.getLogger().warn("[TearsEnd] Receipt capacity reached; new shows refused until disconnect");
            }
            limitLogged = true;
            return;
        }
        RECEIPTS.add(event.receiptId());
        // If a show is already running, m_91265_() is non-null, or TearsEndPost is not ready, the
        // receipt is spent but nothing plays.
        if (showing || minecraft.m_91265_() != null || !TearsEndPost.ready()) {
            return;
        }
        // Any NihilAppleVisual show is cancelled first. Then the snapshot that time() compares
        // against is captured, and showing is set before the filter and sound start.
        NihilAppleVisual.cancel();
        world = minecraft.f_91073_;
        dimension = event.dimension();
        player = event.playerId();
        width = minecraft.m_91268_().m_85441_();
        height = minecraft.m_91268_().m_85442_();
        guiWidth = minecraft.m_91268_().m_85445_();
        guiHeight = minecraft.m_91268_().m_85446_();
        started = System.nanoTime();
        showing = true;
        // If starting the filter or the sound throws, cancel() rolls back the captured state. The
        // receipt stays recorded.
        try {
            TearsEndSoundFilter.begin();
            sound = SimpleSoundInstance.m_119755_(SoundEvents.f_12288_, 1.0F, 0.35F);
            minecraft.m_91106_().m_120367_(sound);
        } catch (RuntimeException error) {
            cancel();
            LogUtils.getLogger().error("[TearsEnd] Could not start owned show", error);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        observeConnection(minecraft);
        // time() runs every tick even though its result is ignored here, so a show ends promptly
        // when its conditions fail or its time runs out.
        if (showing) {
            time(minecraft);
        }
    }

    /** The tear post effect is composited over the completed frame, at the end of the render tick. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            TearsEndPost.afterFrame();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        cancel();
        // Logging out forgets every receipt and the connection, and re-arms the capacity warning.
        RECEIPTS.clear();
        connection = null;
        limitLogged = false;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Cancels only when the unloading level is the one captured at the start of the show.
        if (event.getLevel() == world) {
            cancel();
        }
    }

    private static void observeConnection(Minecraft minecraft) {
        ClientPacketListener current = minecraft.m_91403_();
        // With no listener, a running show is cancelled, but the receipts and connection are kept.
        // If the same listener returns, old receipts are still refused.
        if (current == null) {
            if (showing) {
                cancel();
            }
            return;
        }
        // A different listener counts as a new session, so everything tied to the old one is
        // dropped.
        if (current != connection) {
            cancel();
            RECEIPTS.clear();
            limitLogged = false;
            connection = current;
        }
    }

    static float time(Minecraft minecraft) {
        if (!showing) {
            return -1.0F;
        }
        // Any change since the start ends the show: connection, level, player identity or life,
        // dimension, m_91265_() becoming non-null, or any of the four window sizes.
        if (minecraft.m_91403_() != connection
                || minecraft.f_91073_ != world
                || minecraft.f_91074_ == null
                || !minecraft.f_91074_.m_6084_()
                || !minecraft.f_91074_.m_20148_().equals(player)
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(dimension)
                || minecraft.m_91265_() != null
                || minecraft.m_91268_().m_85441_() != width
                || minecraft.m_91268_().m_85442_() != height
                || minecraft.m_91268_().m_85445_() != guiWidth
                || minecraft.m_91268_().m_85446_() != guiHeight) {
            cancel();
            return -1.0F;
        }
        // Example: 3.2e9 ns since start gives 3.2 seconds and the show continues. 6.4e9 ns reaches
        // DURATION and cancels, and a negative value also cancels.
        float elapsed = (System.nanoTime() - started) / 1_000_000_000.0F;
        if (elapsed >= DURATION || elapsed < 0.0F) {
            cancel();
            return -1.0F;
        }
        return elapsed;
    }

    /**
     * Can be called when no show is running. The finally block still runs end() and release() even
     * if stopping the sound throws.
     */
    public static void cancel() {
        showing = false;
        world = null;
        dimension = null;
        player = null;
        started = 0L;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            if (sound != null) {
                minecraft.m_91106_().m_120399_(sound);
            }
        } finally {
            sound = null;
            TearsEndSoundFilter.end();
            TearsEndPost.release();
        }
    }
}
