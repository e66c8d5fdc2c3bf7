/*
 * Keeps the client's copy of an active wind flight and feeds it to flight physics and to the
 * server. receive installs, shortens or ends a Projection from PacketWindFlightState, filtered by
 * revision and token. control hands the projection's motion and latest input to callers, dropping
 * it once it has expired or the pose no longer fits. input samples movement keys into the
 * projection and sends at most one PacketWindFlightInput per player tick. observeContext runs
 * first in receive, control and tick, and clears the projection whenever the connection, level or
 * local player object changes.
 */
package com.renvivel.goeticlegacy.client.book;

import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightInput;
import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightKinematics;
import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightService;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightInput;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WindFlightClientBridge {
    /**
     * These three are only compared by reference in observeContext and nulled on logout or unload.
     */
    private static Object connection;
    private static Object world;
    private static Object playerIdentity;
    /**
     * Highest state revision applied so far; it is reset only when the connection changes, so it
     * persists across level changes within one connection.
     */
    private static long lastRevision;
    private static Projection projection;

    private WindFlightClientBridge() {
    }

    // Drops the projection whenever the connection, level or local player instance changes.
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
        // Without a player, level or connection there is nothing to fly, so the projection is
        // dropped even when none of them changed.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || connection == null) {
            projection = null;
        }
    }

    public static void receive(PacketWindFlightState packet) {
        observeContext();
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null ||
                !player.m_20148_().equals(packet.player()) ||
                !player.m_9236_().m_46472_().m_135782_().equals(packet.dimension()) ||
                packet.revision() <= lastRevision) {
            return;
        }
        if (packet.remainingTicks() == 0) {
            // An end packet clears the projection only if none exists or its token matches; an end
            // for another token is ignored and does not advance lastRevision.
            if (projection == null || projection.token.equals(packet.token())) {
                lastRevision = packet.revision();
                projection = null;
            }
            return;
        }
        lastRevision = packet.revision();
        // Turns the relative remaining time into an absolute tick on the player's f_19797_
        // counter, the same counter control compares against. Example: a counter of 100 with 40
        // remaining gives a deadline of 140.
        int deadline = player.f_19797_ + packet.remainingTicks();
        if (projection == null || !projection.token.equals(packet.token())) {
            projection = new Projection(packet.token(), deadline);
        } else {
            // For the same token the deadline can only shrink: at counter 110 with 60 remaining,
            // the new 170 loses to 140. A new token starts a fresh Projection with new motion, a
            // zero sequence and neutral input.
            projection.expiresAt = Math.min(projection.expiresAt, deadline);
        }
    }

    public static WindFlightKinematics.Control control(Player player) {
        observeContext();
        // Only the local player has a client projection; any other player gets null.
        if (player != Minecraft.m_91087_().f_91074_ || projection == null) {
            return null;
        }
        // Expiry is inclusive: with expiresAt 140, the projection is dropped once the counter
        // reaches 140.
        if (player.f_19797_ >= projection.expiresAt ||
                !WindFlightService.poseCompatible(player)) {
            projection = null;
            return null;
        }
        return new WindFlightKinematics.Control(projection.motion, projection.input);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        observeContext();
        if (Minecraft.m_91087_().f_91074_ != null) {
            // Called for its side effect, so the expiry and pose checks run every tick even when
            // nothing else asks for control.
            control(Minecraft.m_91087_().f_91074_);
        }
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // control also applies expiry, so input is sampled only for a live projection of the local
        // player.
        if (control(event.getEntity()) == null || projection == null) {
            return;
        }
        Options options = minecraft.f_91066_;
        boolean focused = minecraft.f_91080_ == null && minecraft.m_91302_();
        // Each axis is one key state minus its opposite, giving -1, 0 or 1, and holding both keys
        // cancels to 0. Without focus the input is NEUTRAL, so keys held when a screen opens stop
        // steering.
        projection.input = focused
                ? new WindFlightInput(
                (options.f_92085_.m_90857_() ? 1 : 0) - (options.f_92087_.m_90857_() ? 1 : 0),
                (options.f_92086_.m_90857_() ? 1 : 0) - (options.f_92088_.m_90857_() ? 1 : 0),
                options.f_92089_.m_90857_(),
                options.f_92090_.m_90857_()
        )
                : WindFlightInput.NEUTRAL;
        // The stored input above is refreshed on every event, even when the packet below is
        // skipped for this tick.
        int tick = event.getEntity().f_19797_;
        // Send at most one input packet per player tick.
        if (projection.lastSentTick == tick) {
            return;
        }
        projection.lastSentTick = tick;
        // sequence is pre-incremented, so the first packet of each projection carries 1, sent
        // together with the projection's token.
        ModNetwork.INSTANCE.sendToServer(new PacketWindFlightInput(
                event.getEntity().m_9236_().m_46472_().m_135782_(),
                projection.token,
                ++projection.sequence,
                projection.input
        ));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every tracked reference and the revision, so the next connection accepts any
        // revision above 0.
        projection = null;
        playerIdentity = null;
        world = null;
        connection = null;
        lastRevision = 0L;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only an unload of the tracked level clears state; lastRevision is kept because the
        // connection has not changed.
        if (event.getLevel() == world) {
            projection = null;
            world = null;
            playerIdentity = null;
        }
    }

    private static final class Projection {
        final UUID token;
        /**
         * Lives as long as the projection and is passed into every Control that control builds.
         */
        final WindFlightKinematics.Motion motion = new WindFlightKinematics.Motion();
        int expiresAt;
        /**
         * Starts at Integer.MIN_VALUE so the first input event of a projection always sends.
         */
        int lastSentTick = Integer.MIN_VALUE;
        long sequence;
        WindFlightInput input = WindFlightInput.NEUTRAL;

        Projection(UUID token, int expiresAt) {
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }
}
