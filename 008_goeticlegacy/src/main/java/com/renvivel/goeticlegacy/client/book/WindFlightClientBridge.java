/*
 * Tracks on the client whether the local player is inside a wind flight window reported by
 * PacketWindFlightState packets. receive accepts a packet only for this player's UUID and
 * dimension with a strictly higher revision, then stores its token and a deadline on the player's
 * f_19797_ counter. isActive and the start-phase tick drop that record once the deadline passes or
 * WindFlightService.poseCompatible fails. The static fields are shared state, reset by
 * observeContext, logout and level unload.
 */
package com.renvivel.goeticlegacy.client.book;

import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightService;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WindFlightClientBridge {
    /**
     * Held as Object and compared only by reference, to detect when the instance changes.
     */
    private static Object connection;
    private static Object world;
    private static Object playerIdentity;
    /**
     * Reset only when the connection changes, so revisions must keep rising across level or player
     * changes within one connection.
     */
    private static long lastRevision;
    private static Projection projection;

    private WindFlightClientBridge() {
    }

    // Drops the projected flight state whenever the connection, level or local player changes.
    private static void observeContext() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (connection != minecraft.m_91403_()) {
            projection = null;
            lastRevision = 0L;
            connection = minecraft.m_91403_();
        }
        if (world != minecraft.f_91073_ || playerIdentity != minecraft.f_91074_) {
            projection = null;
            world = minecraft.f_91073_;
            playerIdentity = minecraft.f_91074_;
        }
        // Any missing player, level or connection leaves no projection.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || connection == null) projection = null;
    }

    public static void receive(PacketWindFlightState packet) {
        observeContext();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The revision check drops duplicate and out-of-order packets.
        if (player == null || !player.m_20148_().equals(packet.player())
                || !player.m_9236_().m_46472_().m_135782_().equals(packet.dimension())
                || packet.revision() <= lastRevision) return;
        if (packet.remainingTicks() == 0) {
            // A stop for an older token is ignored while a different token runs, and its revision
            // is not recorded.
            if (projection == null || projection.token.equals(packet.token())) {
                lastRevision = packet.revision();
                projection = null;
            }
            return;
        }
        lastRevision = packet.revision();
        // With f_19797_ at 100 and 40 ticks remaining, the deadline is 140.
        int deadline = player.f_19797_ + packet.remainingTicks();
        if (projection != null && projection.token.equals(packet.token())) {
            // A repeat of the same token can only shorten the window: stored 140 and new 160 keeps
            // 140.
            projection.expiresAt = Math.min(projection.expiresAt, deadline);
        } else {
            projection = new Projection(packet.token(), deadline);
        }
    }

    public static boolean isActive(Player player) {
        observeContext();
        if (player != Minecraft.m_91087_().f_91074_ || projection == null) return false;
        // Inactive from the expiresAt tick on, since the test uses >=.
        if (player.f_19797_ >= projection.expiresAt || !WindFlightService.poseCompatible(player)) {
            projection = null;
            return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        observeContext();
        // Called only so an expired or pose-incompatible projection gets cleared.
        if (Minecraft.m_91087_().f_91074_ != null) isActive(Minecraft.m_91087_().f_91074_);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        projection = null;
        connection = playerIdentity = world = null;
        lastRevision = 0L;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only the tracked level counts; connection and lastRevision are kept.
        if (event.getLevel() == world) projection = null;
        if (event.getLevel() == world) {
            world = null;
            playerIdentity = null;
        }
    }

    private static final class Projection {
        final UUID token;
        int expiresAt;

        Projection(UUID token, int expiresAt) {
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }
}
