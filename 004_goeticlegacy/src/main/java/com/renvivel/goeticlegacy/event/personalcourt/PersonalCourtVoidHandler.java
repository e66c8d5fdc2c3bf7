/*
 * Polices where each player may stand in the personal court level, once per server tick. A player
 * below Y -48 is lifted back onto their own plot. A player not yet unlocked who strays past their
 * own plot's edge is pulled back just inside it. A player inside another owner's plot that is
 * neither public nor permitting them is pushed just outside it. Each move goes through
 * teleportWithFx and is followed by a message that sendBoundaryMessage rate-limits per player
 * through lastMessageTick.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.mojang.authlib.GameProfile;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.util.SafeLanding;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtVoidHandler {

    /**
     * Players strictly below this Y are treated as fallen into the void.
     */
    private static final int RETURN_THRESHOLD_Y = -48;

    /**
     * PersonalCourtCloneHandler copies this key and the next one to the new player entity on
     * clone.
     */
    public static final String TAG_UNLOCKED = "goeticlegacy_personal_court_unlocked";
    public static final String TAG_VOID_RETURN_CENTER = "goeticlegacy_personal_court_void_return_center";
    /**
     * Minimum gap in game ticks between two messages to the same player, however often they are
     * moved.
     */
    private static final int MESSAGE_COOLDOWN = 100;
    /**
     * Passed to SafeLanding.resolveSafeLandingUpTo as its upward search limit from the plot spawn.
     */
    private static final int LANDING_MAX_UP = 200;

    /**
     * Static, so shared by every player: game time of the last message sent to each player UUID.
     */
    private static final Map<UUID, Long> lastMessageTick = new HashMap<>();

    private PersonalCourtVoidHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (event.side == LogicalSide.CLIENT) {
            return;
        }
        if (!(event.player instanceof ServerPlayer sp)) {
            return;
        }
        if (sp.m_5833_()) {
            return;
        }
        // Only players in the level keyed by LEVEL_KEY are policed.
        if (!sp.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            return;
        }

        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        PersonalCourtSavedData.PlotEntry myEntry = data.allocate(sp.m_20148_());
        BlockPos myCenter = PersonalCourtSavedData.center(myEntry);
        // Computed once and used by both the void return and the edge clamp below.
        boolean unlocked = isUnlocked(sp, myEntry);

        // The void case returns early, so a falling player is never also clamped or ejected in the
        // same tick.
        if (sp.m_20186_() < RETURN_THRESHOLD_Y) {
            returnToOwnPlatform(sp, myCenter, myEntry, unlocked);
            return;
        }

        double px = sp.m_20185_();
        double pz = sp.m_20189_();
        // Single-element holders so the lambda below can write its results
        double[][] target = {null};
        UUID[] ejectedBy = {null};

        data.forEachPlot((owner, entry) -> {
            // Once any plot has set a target, the remaining plots are skipped, so only the first
            // match in forEachPlot order acts.
            if (target[0] != null) {
                return;
            }
            BlockPos center = PersonalCourtSavedData.center(entry);
            int radius = PersonalCourtSavedData.radius(entry);
            double dx = px - center.m_123341_();
            double dz = pz - center.m_123343_();
            // The plot is a square of half-width radius around center, edges included, and
            // pastEdge is exactly its negation. With radius 16 and center x 100, x 116.0 is inside
            // and 116.1 is past the edge.
            boolean inside = Math.abs(dx) <= radius && Math.abs(dz) <= radius;
            boolean pastEdge = Math.abs(dx) > radius || Math.abs(dz) > radius;
            if (owner.equals(sp.m_20148_())) {
                // A locked owner is clamped to radius - 0.5 on each axis. With center (0, 0) and
                // radius 16, a player at (20, -3) goes to (15.5, -3).
                if (!unlocked && pastEdge) {
                    target[0] = new double[]{
                            center.m_123341_() + clamp(dx, radius - 0.5),
                            center.m_123343_() + clamp(dz, radius - 0.5)
                    };
                }
            } else if (inside && !data.isPublic(owner) && !data.isPermitted(owner, sp.m_20148_())) {
                // The owner is kept so the message can name whose plot ejected the player.
                target[0] = pushOutOfPlot(center, radius, px, pz);
                ejectedBy[0] = owner;
            }
        });

        if (target[0] != null) {
            // Only X and Z change; the player keeps their current Y.
            teleportWithFx(sp, target[0][0], sp.m_20186_(), target[0][1]);
            if (ejectedBy[0] != null) {
                sendBoundaryMessage(sp, Component.m_237110_("message.goeticlegacy.personal_court.ejected",
                        ownerName(sp.f_8924_, ejectedBy[0])));
            } else {
                sendBoundaryMessage(sp, Component.m_237115_("message.goeticlegacy.personal_court.boundary"));
            }
        }
    }

    /**
     * The owner is free to leave their plot if the plot is level 4 or higher, or if the
     * TAG_UNLOCKED flag is set.
     */
    public static boolean isUnlocked(ServerPlayer sp, PersonalCourtSavedData.PlotEntry entry) {
        return entry.level() >= 4 || sp.getPersistentData().m_128471_(TAG_UNLOCKED);
    }

    /**
     * Moves the point onto the nearest of the four lines at radius + 1 from center, changing one
     * axis only; ties go to +X, then -X, then +Z, then -Z. With center (0, 0), radius 10 and
     * player (8, -2), the distances are 3, 19, 13 and 9, so the result is (11, -2).
     */
    private static double[] pushOutOfPlot(BlockPos center, int radius, double px, double pz) {
        double cx = center.m_123341_();
        double cz = center.m_123343_();
        double edge = radius + 1.0;
        double toRight = (cx + edge) - px;
        double toLeft = px - (cx - edge);
        double toFront = (cz + edge) - pz;
        double toBack = pz - (cz - edge);
        double min = Math.min(Math.min(toRight, toLeft), Math.min(toFront, toBack));
        double nx = px;
        double nz = pz;
        if (min == toRight) {
            nx = cx + edge;
        } else if (min == toLeft) {
            nx = cx - edge;
        } else if (min == toFront) {
            nz = cz + edge;
        } else {
            nz = cz - edge;
        }
        return new double[]{nx, nz};
    }

    private static void returnToOwnPlatform(ServerPlayer sp, BlockPos myCenter,
                                            PersonalCourtSavedData.PlotEntry myEntry, boolean unlocked) {
        double tx;
        double ty;
        double tz;
        // With this flag set, the player goes to a safe spot found upward from the plot spawn.
        // Otherwise they keep their X and Z, clamped if locked, and land at Y 65.
        boolean returnToCenter = sp.getPersistentData().m_128471_(TAG_VOID_RETURN_CENTER);
        if (returnToCenter) {
            BlockPos centerFeet = PersonalCourtSavedData.spawn(myEntry);
            BlockPos safe = SafeLanding.resolveSafeLandingUpTo(sp.m_284548_(), centerFeet, LANDING_MAX_UP);
            // If SafeLanding finds nothing, the player is placed at the middle of the plot's
            // center block at Y 65.
            if (safe != null) {
                tx = safe.m_123341_() + 0.5;
                ty = safe.m_123342_();
                tz = safe.m_123343_() + 0.5;
            } else {
                tx = myCenter.m_123341_() + 0.5;
                ty = 65.0;
                tz = myCenter.m_123343_() + 0.5;
            }
        } else {
            ty = 65.0;
            double px = sp.m_20185_();
            double pz = sp.m_20189_();
            double cx = myCenter.m_123341_();
            double cz = myCenter.m_123343_();
            double dx = px - cx;
            double dz = pz - cz;
            int radius = PersonalCourtSavedData.radius(myEntry);
            boolean pastEdge = Math.abs(dx) > radius || Math.abs(dz) > radius;
            // The same clamp as in onPlayerTick, so a locked player who fell from outside their
            // plot lands back inside it.
            if (!unlocked && pastEdge) {
                tx = cx + clamp(dx, radius - 0.5);
                tz = cz + clamp(dz, radius - 0.5);
            } else {
                tx = px;
                tz = pz;
            }
        }
        teleportWithFx(sp, tx, ty, tz);
        sendBoundaryMessage(sp, Component.m_237115_("message.goeticlegacy.personal_court.boundary"));
    }

    private static void teleportWithFx(ServerPlayer sp, double x, double y, double z) {
        // Zeroes f_19789_ before the move. The sound position is read after m_8999_ returns.
        sp.f_19789_ = 0;
        sp.m_8999_(sp.m_284548_(), x, y, z, sp.m_146908_(), sp.m_146909_());
        sp.m_9236_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 0.25f, 1.1f);
    }

    private static double clamp(double offset, double bound) {
        // Limits offset to the range [-bound, bound]. For example, clamp(20, 15.5) is 15.5 and
        // clamp(-3, 15.5) is -3.
        return Math.max(-bound, Math.min(bound, offset));
    }

    private static void sendBoundaryMessage(ServerPlayer sp, Component message) {
        // A message is dropped if fewer than MESSAGE_COOLDOWN ticks have passed since the last one
        // sent. The timestamp changes only when a message is actually sent. With last 1000, a
        // message at 1099 is dropped and one at 1100 is sent.
        long now = sp.m_284548_().m_46467_();
        Long last = lastMessageTick.get(sp.m_20148_());
        if (last != null && now - last < MESSAGE_COOLDOWN) {
            return;
        }
        lastMessageTick.put(sp.m_20148_(), now);
        sp.m_5661_(message, true);
    }

    private static String ownerName(MinecraftServer server, UUID owner) {
        // Uses an online player's name first, then the profile cache, and "?" when neither knows
        // the UUID.
        ServerPlayer online = server.m_6846_().m_11259_(owner);
        if (online != null) {
            return online.m_36316_().getName();
        }
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            Optional<GameProfile> profile = cache.m_11002_(owner);
            if (profile.isPresent()) {
                return profile.get().getName();
            }
        }
        return "?";
    }
}
