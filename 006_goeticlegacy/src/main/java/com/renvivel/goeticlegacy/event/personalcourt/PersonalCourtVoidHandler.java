/*
 * Keeps players in the personal court level inside the plots they may use, checking each player at
 * the end of every server-side tick. A player below RETURN_THRESHOLD_Y is sent back to their own
 * plot, and no boundary check runs for them that tick. Otherwise every plot is examined. A locked
 * player is held inside their own plot, and a player standing in another owner's private plot
 * without permission is pushed out. Boundary messages to each player share one per-player
 * cooldown, stored in lastMessageTick.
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
     * When the value from m_20186_ is under this, the player is sent home and the plot checks are
     * skipped for that tick.
     */
    private static final int RETURN_THRESHOLD_Y = -48;
    public static final String TAG_UNLOCKED = "goeticlegacy_personal_court_unlocked";
    /**
     * Persistent-data flag: when it is set, a void return lands on the plot spawn instead of at
     * the player's own X/Z.
     */
    public static final String TAG_VOID_RETURN_CENTER = "goeticlegacy_personal_court_void_return_center";
    /**
     * Minimum gap, in level time from m_46467_, between two boundary messages to the same player.
     */
    private static final int MESSAGE_COOLDOWN = 100;
    // Upper bound for the safe-landing search above the plot spawn.
    private static final int LANDING_MAX_UP = 200;
    /**
     * Last message time per player UUID, read and written only by sendBoundaryMessage.
     */
    private static final Map<UUID, Long> lastMessageTick = new HashMap<>();

    private PersonalCourtVoidHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the end phase of server-side ticks is handled, so each player is checked once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.side == LogicalSide.CLIENT) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.m_5833_()) return;
        if (!sp.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) return;

        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        PersonalCourtSavedData.PlotEntry myEntry = data.allocate(sp.m_20148_());
        BlockPos myCenter = PersonalCourtSavedData.center(myEntry);
        boolean unlocked = isUnlocked(sp, myEntry);

        // The void return comes first: the player is moved home and no plot is checked this tick.
        if (sp.m_20186_() < RETURN_THRESHOLD_Y) {
            returnToOwnPlatform(sp, myCenter, myEntry, unlocked);
            return;
        }

        double px = sp.m_20185_();
        double pz = sp.m_20189_();
        // Single-element arrays let the lambda store its result, because captured locals must be
        // effectively final. A non-null target[0] makes every later plot a no-op.
        double[][] target = {null};
        UUID[] ejectedBy = {null};
        data.forEachPlot((owner, entry) -> {
            if (target[0] != null) return;
            BlockPos center = PersonalCourtSavedData.center(entry);
            int radius = PersonalCourtSavedData.radius(entry);
            double dx = px - center.m_123341_();
            double dz = pz - center.m_123343_();
            // Both flags test a square of half-width radius around the plot centre, and a point
            // exactly on the edge counts as inside.
            boolean inside = Math.abs(dx) <= radius && Math.abs(dz) <= radius;
            boolean pastEdge = Math.abs(dx) > radius || Math.abs(dz) > radius;

            if (owner.equals(sp.m_20148_())) {
                // On their own plot, only a locked player who has crossed the square is pulled
                // back, with each axis clamped to half a block inside the edge. For radius 10 and
                // dx 13.2, the new X is centre + 9.5.
                if (!unlocked && pastEdge) {
                    target[0] = new double[] { center.m_123341_() + clamp(dx, radius - 0.5),
                            center.m_123343_() + clamp(dz, radius - 0.5) };
                }
            } else if (inside && !data.isPublic(owner) && !data.isPermitted(owner, sp.m_20148_())) {
                // On someone else's plot, the player is pushed out past the nearest side unless
                // the plot is public or the player is permitted.
                target[0] = pushOutOfPlot(center, radius, px, pz);
                ejectedBy[0] = owner;
            }
        });

        if (target[0] != null) {
            teleportWithFx(sp, target[0][0], sp.m_20186_(), target[0][1]);
            // ejectedBy is set only in the foreign-plot branch, so it picks the ejection message
            // over the generic boundary message.
            if (ejectedBy[0] != null) {
                sendBoundaryMessage(sp, Component.m_237110_(
                        "message.goeticlegacy.personal_court.ejected", ownerName(sp.f_8924_, ejectedBy[0])));
            } else {
                sendBoundaryMessage(sp, Component.m_237115_(
                        "message.goeticlegacy.personal_court.boundary"));
            }
        }
    }

    /**
     * A plot counts as unlocked either when its entry has reached MAX_LEVEL or when the player's
     * persistent TAG_UNLOCKED flag is set.
     */
    public static boolean isUnlocked(ServerPlayer sp, PersonalCourtSavedData.PlotEntry entry) {
        return entry.level() >= PersonalCourtSavedData.MAX_LEVEL
                || sp.getPersistentData().m_128471_(TAG_UNLOCKED);
    }

    /**
     * Moves the point to the nearest side of the square, one block beyond radius, and keeps the
     * other axis. With centre (0,0), radius 10 and the player at (8,-3), the distances are right
     * 3, left 19, front 14 and back 8, so the result is (11,-3). Ties resolve as right, then left,
     * then front, then back.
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
        return new double[] { nx, nz };
    }

    private static void returnToOwnPlatform(ServerPlayer sp, BlockPos myCenter,
                                            PersonalCourtSavedData.PlotEntry myEntry, boolean unlocked) {
        double tx;
        double ty;
        double tz;
        boolean returnToCenter = sp.getPersistentData().m_128471_(TAG_VOID_RETURN_CENTER);
        if (returnToCenter) {
            BlockPos centerFeet = PersonalCourtSavedData.spawn(myEntry);
            // Resolve a safe landing spot at or above the plot spawn.
            BlockPos safe = SafeLanding.resolveSafeLandingUpTo(sp.m_284548_(), centerFeet, LANDING_MAX_UP);
            // When resolveSafeLandingUpTo returns null, the player is placed at a fixed height in
            // the centre column instead.
            if (safe != null) {
                // Adding 0.5 places the player in the middle of the block.
                tx = safe.m_123341_() + 0.5;
                ty = safe.m_123342_();
                tz = safe.m_123343_() + 0.5;
            } else {
                // Fallback: centre column of the plot at Y 65.
                tx = myCenter.m_123341_() + 0.5;
                ty = 65.0D;
                tz = myCenter.m_123343_() + 0.5;
            }
        } else {
            // Walk-off returns to Y 65. If the player has drifted past the
            // edge of their own plot, snap X/Z back into the plot bounds.
            ty = 65.0D;
            double px = sp.m_20185_();
            double pz = sp.m_20189_();
            double cx = myCenter.m_123341_();
            double cz = myCenter.m_123343_();
            double dx = px - cx;
            double dz = pz - cz;
            int radius = PersonalCourtSavedData.radius(myEntry);
            boolean pastEdge = Math.abs(dx) > radius || Math.abs(dz) > radius;
            // Uses the same clamp as the per-tick check, so a locked player who fell from beyond
            // the edge lands half a block inside it.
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

    /** Same-dimension teleport that clears fall distance and plays a teleport sound. */
    private static void teleportWithFx(ServerPlayer sp, double x, double y, double z) {
        sp.f_19789_ = 0.0F;
        sp.m_8999_(sp.m_284548_(), x, y, z, sp.m_146908_(), sp.m_146909_());
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.25f, 1.1f);
    }

    /**
     * Limits offset to the range from -bound to bound. For example, clamp(-12, 9.5) gives -9.5 and
     * clamp(4, 9.5) gives 4.
     */
    private static double clamp(double offset, double bound) {
        return Math.max(-bound, Math.min(bound, offset));
    }

    private static void sendBoundaryMessage(ServerPlayer sp, Component message) {
        long now = sp.m_284548_().m_46467_();
        Long last = lastMessageTick.get(sp.m_20148_());
        // Messages inside the cooldown are dropped, not queued. With last at 1000, a message at
        // now 1050 is skipped; at 1100 it is sent and 1100 is stored.
        if (last != null && now - last < MESSAGE_COOLDOWN) return;
        lastMessageTick.put(sp.m_20148_(), now);
        sp.m_5661_(message, true);
    }

    private static String ownerName(MinecraftServer server, UUID owner) {
        // Online players are checked first, then the server's profile cache, and "?" is shown when
        // neither knows the UUID.
        ServerPlayer online = server.m_6846_().m_11259_(owner);
        if (online != null) return online.m_36316_().getName();
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            Optional<GameProfile> profile = cache.m_11002_(owner);
            if (profile.isPresent()) return profile.get().getName();
        }
        return "?";
    }
}
