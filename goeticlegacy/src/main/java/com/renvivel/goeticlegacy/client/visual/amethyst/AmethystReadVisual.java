/*
 * Turns amethyst-read packets from the server into timed client-side shows and keeps the shared
 * show list in step with the current connection and level. receive validates a packet, records its
 * receipt id and starts a Show with audio and a depth request. observe runs from the client tick
 * and the renderer; it prunes ended shows and clears everything when the connection, level or
 * local player changes. The tick handler also posts the once-per-show reward message, and the
 * unload and logout handlers reset state.
 */
package com.renvivel.goeticlegacy.client.visual.amethyst;

import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.network.item.PacketAmethystRead;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Retains finite-lifetime amethyst-reading presentations from server packets. */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(value = net.minecraftforge.api.distmarker.Dist.CLIENT, modid = "goeticlegacy")
public final class AmethystReadVisual {
    /** Live show, its creation age within the timeline, and reward-message state. */
    static final class Show {
        final PacketAmethystRead packet; final double bornTick; float frameAge; boolean notified;
        /**
         * Back-dates the birth so ageAt continues from age: with tick count 1000 and age 1.5 s,
         * bornTick is 970.
         */
        Show(PacketAmethystRead p, float age) { packet = p; bornTick = world.m_46467_() - age * 20.0; frameAge = age; }
        float age() { return frameAge; }
        /**
         * Seconds since birth: bornTick 970, tick 1010 and partial 0.5 give (1010.5 - 970) / 20 =
         * 2.025. Without a level it returns -1, which makes observe drop the show.
         */
        float ageAt(float partial) { return world == null ? -1f : (float) ((world.m_46467_() + (double) partial - bornTick) / 20.0); }
        Player player() { return world == null ? null : world.m_46003_(packet.playerId()); }
        boolean local() { return net.minecraft.client.Minecraft.m_91087_().f_91074_ != null && packet.playerId().equals(net.minecraft.client.Minecraft.m_91087_().f_91074_.m_20148_()); }

        /** Converts a point in the show's object frame into world coordinates. */
        Vec3 toWorld(float x, float objectY, float forward) {
            // Same turn as the renderer's rotateY(180 - yaw): yaw 180 gives theta 0 and origin +
            // (x, objectY, forward), while yaw 0 negates x and forward.
            final double theta = Math.toRadians(180.0f - packet.yaw());
            final double c = Math.cos(theta), s = Math.sin(theta);
            return packet.origin().m_82520_(c * x + s * forward, objectY, -s * x + c * forward);
        }
    }

    static final List<Show> SHOWS = new ArrayList<>(8);
    // Receipt ids already handled; cleared when the connection changes or on logout.
    private static final Set<UUID> SEEN = new HashSet<>();
    private static ClientPacketListener connection;
    private static ClientLevel world;

    private AmethystReadVisual() {}

    /** Accepts a read packet from the server and starts its show if it is still current. */
    public static void receive(PacketAmethystRead p) {
        final net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.m_91087_();
        observe(client);
        if (client.f_91073_ == null || client.f_91074_ == null || client.m_91403_() == null)
            return;
        // Rejects another dimension, a non-finite origin or yaw, or an origin beyond the 4096
        // limit (64 squared) from the local player.
        if (!p.dimension().equals(client.f_91073_.m_46472_().m_135782_())
                || !Double.isFinite(p.origin().f_82479_) || !Double.isFinite(p.origin().f_82480_)
                || !Double.isFinite(p.origin().f_82481_) || !Float.isFinite(p.yaw())
                || p.origin().m_82557_(client.f_91074_.m_20182_()) > 4096.0)
            return;
        if (SEEN.contains(p.receiptId())) return;               // duplicates never replay
        if (SEEN.size() >= 4096) return;                         // bounded receipt capacity
        SEEN.add(p.receiptId());
        Player player = client.f_91073_.m_46003_(p.playerId());
        // The receipt is already recorded, so a packet refused here is not accepted if delivered
        // again.
        if (player == null || !player.m_6084_() || SHOWS.size() >= 8 || !AmethystRenderer.ready()) return;
        // Up to 132 ticks (6.6 s, the timeline END) late or 20 ticks early is accepted; an early
        // packet is clamped to age 0 and starts now.
        final long server = client.f_91073_.m_46467_(), age = server - p.startedTick();
        if (age > 132L || age < -20L) return;
        Show show = new Show(p, Math.max(0L, age) / 20f);
        SHOWS.add(show);
        AmethystAudio.begin(show);
        WorldEffectDepth.request();
    }

    /**
     * A new connection clears shows and receipts, while a new level clears only shows. Pruning
     * needs a level, a living local player and a null m_91265_; otherwise every show is cleared.
     */
    static void observe(net.minecraft.client.Minecraft client) {
        if (client.m_91403_() == null) { clear(); return; }
        else {
            if (connection != client.m_91403_()) { clear(); SEEN.clear(); connection = client.m_91403_(); }
            if (world != client.f_91073_) { clear(); world = client.f_91073_; }
        }
        if (client.f_91073_ != null && client.f_91074_ != null && client.f_91074_.m_6084_() && client.m_91265_() == null) {
            // Drop shows that have ended or whose player is gone.
            SHOWS.removeIf(s -> s.ageAt(0f) < 0 || s.ageAt(0f) >= AmethystTimeline.END || s.player() == null || !s.player().m_6084_());
            if (SHOWS.isEmpty()) { AmethystRenderer.release(); AmethystPost.release(); }
        }
        else clear();
    }

    @SubscribeEvent
    public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.m_91087_();
        observe(client); AmethystAudio.update(0f);
        // notified makes the message fire once, only for the local player's show, when its age
        // reaches REWARD (5.96 s).
        for (Show s : SHOWS) if (s.local() && !s.notified && s.ageAt(0f) >= AmethystTimeline.REWARD) {
            s.notified = true; ClientMessageManager.MessageSlot.BOTTOM_LEFT.show(Component.m_237115_("message.goeticlegacy.amethyst_read.complete"), 60);
        }
    }

    @SubscribeEvent
    public static void unload(net.minecraftforge.event.level.LevelEvent.Unload e) {
        if (e.getLevel() == world) { clear(); world = null; }
    }

    @SubscribeEvent
    public static void logout(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        clear(); SEEN.clear(); connection = null; world = null;
    }

    public static void clear() {
        SHOWS.clear(); AmethystAudio.clear();
        // The finally still releases AmethystPost if the renderer release throws.
        try { AmethystRenderer.release(); } finally { AmethystPost.release(); }
    }
}
