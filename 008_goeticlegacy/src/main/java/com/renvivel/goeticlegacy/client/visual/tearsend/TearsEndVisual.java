/*
 * Plays a timed client-side show when a TearsEndConsumedEvent arrives for the local living player
 * in its current dimension, at most once per receipt id. consumed() filters the event, records the
 * receipt, captures the connection, level, dimension, player and window sizes, then starts the
 * sound filter and a sound. tick() runs time() each client tick, and time() ends the show once any
 * captured value no longer matches or DURATION seconds have passed. cancel() resets all show state
 * and releases the sound, filter and post resources. Receipts are cleared when the connection
 * object changes or on logout.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.item.TearsEndConsumedEvent;
import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleVisual;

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
     * Length of the show in seconds; time() compares elapsed seconds against it.
     */
    static final float DURATION = 6.4F;
    /**
     * Once 4096 receipt ids are held, consumed() refuses new shows until a logout or a new
     * connection clears the set.
     */
    private static final int MAX_RECEIPTS = 4096;
    private static final Set<UUID> RECEIPTS = new HashSet<>();
    /**
     * Connection last seen by observeConnection(); a different object means a new session.
     */
    private static ClientPacketListener connection;
    private static ClientLevel world;
    private static ResourceLocation dimension;
    private static UUID player;
    private static long started;
    /**
     * Window pixel sizes and GUI-scaled sizes captured at start; time() ends the show if any of
     * them differs.
     */
    private static int width, height, guiWidth, guiHeight;
    private static SimpleSoundInstance sound;
    private static boolean showing;
    /**
     * Keeps the capacity warning to once per session.
     */
    private static boolean limitLogged;
    private TearsEndVisual() {}
    @SubscribeEvent public static void consumed(TearsEndConsumedEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        observeConnection(mc);
        // Events for another player, another dimension, a dead or absent player or a missing
        // receipt id are ignored without being recorded.
        if (mc.m_91403_() == null || mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || event.receiptId() == null || !mc.f_91074_.m_20148_().equals(event.playerId()) || !mc.f_91073_.m_46472_().m_135782_().equals(event.dimension())) return;
        // A repeated receipt never replays the show.
        if (RECEIPTS.contains(event.receiptId())) return;
        if (RECEIPTS.size() >= MAX_RECEIPTS) { if (!limitLogged) LogUtils.getLogger().warn("[TearsEnd] Receipt capacity reached; new shows refused until disconnect"); limitLogged = true; return; }
        // The receipt is recorded before the checks below, so a receipt that arrives during a
        // running show, an overlay or an unready post is used up and not shown later.
        RECEIPTS.add(event.receiptId());
        if (showing || mc.m_91265_() != null || !TearsEndPost.ready()) return;
        // Stops any void apple show, so only one of the two visuals runs at a time.
        VoidAppleVisual.cancel(); world=mc.f_91073_; dimension=event.dimension(); player=event.playerId(); width=mc.m_91268_().m_85441_(); height=mc.m_91268_().m_85442_(); guiWidth=mc.m_91268_().m_85445_(); guiHeight=mc.m_91268_().m_85446_();
        started=System.nanoTime(); showing=true;
        // If the filter or sound cannot start, cancel() rolls back the state set above, including
        // ending the filter and releasing the post.
        try { TearsEndSoundFilter.begin(); sound=SimpleSoundInstance.m_119755_(SoundEvents.f_12288_,1.0F,.35F); mc.m_91106_().m_120367_(sound); }
        catch(RuntimeException error){ cancel(); LogUtils.getLogger().error("[TearsEnd] Could not start owned show",error); }
    }
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        observeConnection(mc);
        // time() is called here only for its end checks; its return value is not needed.
        if (showing) time(mc);
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){ cancel(); RECEIPTS.clear(); connection=null; limitLogged=false; }
    /**
     * Only unloading the captured level ends the show.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event){ if(event.getLevel()==world) cancel(); }
    /**
     * A null connection ends a running show but keeps the receipts; a new connection object also
     * clears the receipts and the warning flag.
     */
    private static void observeConnection(Minecraft mc){ ClientPacketListener current=mc.m_91403_(); if(current==null){ if(showing) cancel(); return; } if(current!=connection){ cancel(); RECEIPTS.clear(); limitLogged=false; connection=current; } }
    // The show ends as soon as the session, player, dimension, overlay or window size changes.
    static float time(Minecraft mc){ if(!showing) return -1.0F; if(mc.m_91403_()!=connection||mc.f_91073_!=world||mc.f_91074_==null||!mc.f_91074_.m_6084_()||!mc.f_91074_.m_20148_().equals(player)||!mc.f_91073_.m_46472_().m_135782_().equals(dimension)||mc.m_91265_()!=null||mc.m_91268_().m_85441_()!=width||mc.m_91268_().m_85442_()!=height||mc.m_91268_().m_85445_()!=guiWidth||mc.m_91268_().m_85446_()!=guiHeight){ cancel(); return -1.0F; } float t=(System.nanoTime()-started)/1_000_000_000.0F; if(t>=DURATION||t<0.0F){ cancel(); return -1.0F; } return t; }
    /**
     * Stopping the sound is in try so the filter end and post release in finally still run if it
     * throws; with no sound set, only the resets happen.
     */
    public static void cancel(){ showing=false; world=null; dimension=null; player=null; started=0L; Minecraft mc=Minecraft.m_91087_(); try{ if(sound!=null) mc.m_91106_().m_120399_(sound); } finally{ sound=null; TearsEndSoundFilter.end(); TearsEndPost.release(); } }
}
