/*
 * Keeps players in the personal-court level inside the plots they may use and brings back those
 * who fall too low, running once per server tick per player at END phase. Each tick takes one of
 * three branches. A player with no plot and no unlock may only stay inside a public or permitting
 * plot; otherwise they go to the Overworld. A plot owner below the layout's return threshold is
 * returned to their platform. Anyone else is checked against every plot's edge and moved with a
 * sound. failedReturnTicks throttles failed returns, and lastMessageTick rate-limits the
 * action-bar text.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.mojang.authlib.GameProfile;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.util.SafeLanding;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side void fallback and hard field-boundary guard for personal courts.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtVoidHandler {

    /**
     * Persistent-data flag that counts as unlocked even when the plot's level is below
     * boundaryUnlockLevel.
     */
    public static final String TAG_UNLOCKED = "goeticlegacy_personal_court_unlocked";
    /** Void-return marker: skip the player's own column and search for a landing near the plot spawn. */
    public static final String TAG_VOID_RETURN_CENTER = "goeticlegacy_personal_court_void_return_center";

    /**
     * Cooldown, in level game-time units, between boundary messages sent to the same player UUID.
     */
    private static final int MESSAGE_COOLDOWN = 100;
    private static final int LANDING_MAX_UP = 200;
    private static final int LANDING_NEARBY_RADIUS = 2;
    /**
     * After a failed return, the next attempt waits until f_19797_ has advanced this many ticks.
     */
    private static final int NO_LANDING_RETRY_TICKS = 40;
    /**
     * Lets the support slab reach a hair below minFeetY so that ground whose top sits exactly at
     * minFeetY still counts.
     */
    private static final double SUPPORT_CONTACT_EPSILON = 1.0E-5D;
    /**
     * Keyed by UUID and shared by both message kinds. Entries are overwritten but never removed
     * here.
     */
    private static final Map<UUID, Long> lastMessageTick = new HashMap<>();
    /**
     * Records the f_19797_ value of each player's last failed return. Weak keys let an entry go
     * once its player object is no longer reachable.
     */
    private static final Map<ServerPlayer, Integer> failedReturnTicks = new WeakHashMap<>();

    private PersonalCourtVoidHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.side == LogicalSide.CLIENT) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.m_5833_()) return;
        if (!sp.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) return;

        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        PersonalCourtSavedData.PlotEntry myEntry = data.get(sp.m_20148_());
        BlockPos myCenter = myEntry == null ? null : PersonalCourtSavedData.center(myEntry);
        boolean unlocked = isUnlocked(sp, myEntry);

        // A player with no plot and no unlock may stay only while inside a public or permitting
        // plot and not more than 8 below m_141937_. Otherwise they are sent to the Overworld.
        if (myEntry == null && !unlocked) {
            if (isInsideAuthorizedPlot(data, sp) && !(sp.m_20186_() < sp.m_9236_().m_141937_() - 8)) {
                failedReturnTicks.remove(sp);
            } else {
                Integer failedAt = failedReturnTicks.get(sp);
                // Retries at most every 40 ticks while no landing is found. For example, a failure
                // at tick 100 blocks retries until tick 140.
                if (failedAt == null || sp.f_19797_ - failedAt >= NO_LANDING_RETRY_TICKS) {
                    if (returnToOverworld(sp, sp.f_8924_.m_129783_())) failedReturnTicks.remove(sp);
                    else failedReturnTicks.put(sp, sp.f_19797_);
                }
            }
            return;
        }

        // The void check runs before the edge check, so a falling owner is returned to the
        // platform rather than clamped sideways.
        if (myEntry != null && sp.m_20186_() < myEntry.layout().returnThresholdY()) {
            Integer failedAt = failedReturnTicks.get(sp);
            if (failedAt == null || sp.f_19797_ - failedAt >= NO_LANDING_RETRY_TICKS) {
                if (returnToOwnPlatform(sp, myCenter, myEntry, unlocked)) failedReturnTicks.remove(sp);
                else failedReturnTicks.put(sp, sp.f_19797_);
            }
            return;
        }
        // Reaching this point means no return is pending, so any earlier failure record is
        // dropped.
        failedReturnTicks.remove(sp);

        double px = sp.m_20185_();
        double pz = sp.m_20189_();

        // One-element arrays carry results out of the lambda, which can only capture effectively
        // final locals.
        double[][] target = {null};
        UUID[] ejectedBy = {null};
        data.forEachPlot((owner, entry) -> {
            // The first plot that sets a target wins, so later plots in the iteration are ignored
            // for this tick.
            if (target[0] != null) return;
            BlockPos center = PersonalCourtSavedData.center(entry);
            int radius = PersonalCourtSavedData.radius(entry);
            double dx = px - center.m_123341_();
            double dz = pz - center.m_123343_();
            boolean inside = insidePlot(entry, dx, dz);
            boolean pastEdge = !inside;
            if (owner.equals(sp.m_20148_())) {
                // A locked owner past the edge is clamped to half a block inside. For example,
                // with radius 16 and dx = 20, the player moves to center + 15.5.
                if (!unlocked && pastEdge) {
                    target[0] = new double[] {
                            center.m_123341_() + clamp(dx, radius - 0.5D),
                            center.m_123343_() + clamp(dz, radius - 0.5D)};
                }
            } else if (inside
                    && !data.isPublic(owner)
                    && !data.isPermitted(owner, sp.m_20148_())) {
                // A player inside someone else's private plot without permission is pushed to one
                // block past that plot's edge.
                target[0] = pushOutOfPlot(center, radius, px, pz);
                ejectedBy[0] = owner;
            }
        });
        if (target[0] != null) {
            // Only x and z change, and the player's current height is kept.
            teleportWithFx(sp, target[0][0], sp.m_20186_(), target[0][1]);
            if (ejectedBy[0] != null) {
                sendBoundaryMessage(sp, Component.m_237110_("message.goeticlegacy.personal_court.ejected",
                        new Object[] {ownerName(sp.f_8924_, ejectedBy[0])}));
            } else {
                sendBoundaryMessage(sp, Component.m_237115_("message.goeticlegacy.personal_court.boundary"));
            }
        }
    }

    /**
     * Only the first plot found containing the player decides. Overlapping plots after it are not
     * consulted.
     */
    private static boolean isInsideAuthorizedPlot(PersonalCourtSavedData data, ServerPlayer player) {
        boolean[] authorized = {false};
        data.forEachPlot((owner, entry) -> {
            if (authorized[0]) return;
            BlockPos center = PersonalCourtSavedData.center(entry);
            if (insidePlot(entry, player.m_20185_() - center.m_123341_(), player.m_20189_() - center.m_123343_())) {
                authorized[0] = data.isPublic(owner) || data.isPermitted(owner, player.m_20148_());
            }
        });
        return authorized[0];
    }

    /**
     * Generated-chunk layouts use a half-open square, so radius 16 covers dx from -16 up to but
     * not including 16. Other layouts include both edges, so dx = 16 is inside.
     */
    private static boolean insidePlot(PersonalCourtSavedData.PlotEntry entry, double dx, double dz) {
        int radius = PersonalCourtSavedData.radius(entry);
        if (entry.layout().chunkGenerated()) {
            return dx >= -radius && dx < radius && dz >= -radius && dz < radius;
        }
        return Math.abs(dx) <= radius && Math.abs(dz) <= radius;
    }

    public static boolean isUnlocked(ServerPlayer sp, PersonalCourtSavedData.PlotEntry entry) {
        return (entry != null && entry.level() >= PersonalCourtSavedData.boundaryUnlockLevel(entry))
                || sp.getPersistentData().m_128471_(TAG_UNLOCKED);
    }

    /**
     * Uses the same test as the ejection branch of onPlayerTick but skips the player's own plot.
     * True as soon as any private, non-permitting plot contains (x, z).
     */
    public static boolean isInsideForbiddenOtherPlot(PersonalCourtSavedData data, UUID playerId, double x, double z) {
        boolean[] forbidden = {false};
        data.forEachPlot((owner, entry) -> {
            if (forbidden[0] || owner.equals(playerId)) return;
            BlockPos center = PersonalCourtSavedData.center(entry);
            if (insidePlot(entry, x - center.m_123341_(), z - center.m_123343_())
                    && !data.isPublic(owner)
                    && !data.isPermitted(owner, playerId)) {
                forbidden[0] = true;
            }
        });
        return forbidden[0];
    }

    /**
     * Picks the nearest of the four sides at distance radius + 1 and moves only one axis. Example:
     * center (0, 0), radius 16, point (10, -3) gives right 7, left 27, front 20, back 14, so x
     * becomes 17. On ties the order right, left, front, back decides.
     */
    private static double[] pushOutOfPlot(BlockPos center, int radius, double px, double pz) {
        double cx = center.m_123341_(), cz = center.m_123343_();
        double margin = radius + 1.0D;
        double toRight = cx + margin - px;
        double toLeft = px - (cx - margin);
        double toFront = cz + margin - pz;
        double toBack = pz - (cz - margin);
        double min = Math.min(Math.min(toRight, toLeft), Math.min(toFront, toBack));
        double nx = px, nz = pz;
        if (min == toRight) nx = cx + margin;
        else if (min == toLeft) nx = cx - margin;
        else if (min == toFront) nz = cz + margin;
        else nz = cz - margin;
        return new double[] {nx, nz};
    }

    /**
     * Returns the player to a landable point on their own platform.
     * The player's own column at floor height is used when safe (unless the void-return marker is set);
     * otherwise nearby columns around the plot spawn are searched, falling back to the Overworld.
     */
    private static boolean returnToOwnPlatform(ServerPlayer sp, BlockPos myCenter,
                                               PersonalCourtSavedData.PlotEntry myEntry, boolean unlocked) {
        boolean useCenter = sp.getPersistentData().m_128471_(TAG_VOID_RETURN_CENTER);
        ServerLevel court = sp.m_284548_();
        double x = sp.m_20185_();
        double z = sp.m_20189_();
        int floorFeet = PersonalCourtSavedData.spawn(myEntry).m_123342_();
        int radius = PersonalCourtSavedData.radius(myEntry);
        double dx = x - myCenter.m_123341_();
        double dz = z - myCenter.m_123343_();
        // A locked owner who fell outside the edge is first pulled back inside, as in the boundary
        // branch.
        if (!unlocked && !insidePlot(myEntry, dx, dz)) {
            x = myCenter.m_123341_() + clamp(dx, radius - 0.5D);
            z = myCenter.m_123343_() + clamp(dz, radius - 0.5D);
        }
        // returnThresholdY is passed as the lowest allowed feet height to both the direct check
        // and the search.
        int minFeetY = myEntry.layout().returnThresholdY();
        // The first try keeps the player's x and z at the spawn floor height. It needs
        // SafeLanding.isStandable plus the collision checks, and the void-return marker skips it.
        if (!useCenter && SafeLanding.isStandable(court, BlockPos.m_274561_(x, floorFeet, z))
                && hasSupportAndClearance(sp, court, x, floorFeet, z, minFeetY)) {
            teleportWithFx(sp, x, floorFeet, z);
        } else {
            BlockPos safe = findReturnLanding(sp, court, PersonalCourtSavedData.spawn(myEntry),
                    LANDING_MAX_UP, minFeetY);
            if (safe != null) {
                teleportWithFx(sp, safe.m_123341_() + 0.5D, safe.m_123342_(), safe.m_123343_() + 0.5D);
            } else if (!returnToOverworld(sp, court.m_7654_().m_129783_())) {
                return false;
            }
        }
        // Sent after both an in-court landing and an Overworld return.
        sendBoundaryMessage(sp, Component.m_237115_("message.goeticlegacy.personal_court.boundary"));
        return true;
    }

    // Searches square rings of growing radius around the preferred column.
    private static BlockPos findReturnLanding(ServerPlayer sp, ServerLevel level, BlockPos preferred,
                                              int maxUp, int minFeetY) {
        for (int radius = 0; radius <= LANDING_NEARBY_RADIUS; radius++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Keeps only cells on the ring's border. Radius 0, 1 and 2 give 1, 8 and 16
                    // columns, so up to 25 columns are tried in row order until one resolves.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    BlockPos safe = SafeLanding.resolveSafeLandingUpTo(
                            level, preferred.m_7918_(dx, 0, dz), maxUp, minFeetY,
                            pos -> hasSupportAndClearance(sp, level,
                                    pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, minFeetY));
                    if (safe != null) return safe;
                }
            }
        }
        return null;
    }

    private static boolean hasSupportAndClearance(ServerPlayer sp, ServerLevel level,
                                                  double x, double y, double z, int minFeetY) {
        // Moves the player's current box so its base sits at the candidate point. The box must
        // first pass m_45756_.
        AABB body = sp.m_20191_().m_82386_(x - sp.m_20185_(), y - sp.m_20186_(), z - sp.m_20189_());
        if (!level.m_45756_(sp, body)) return false;
        // The slab spans at most one block under the feet. Example: y = 64 and minFeetY = 64 give
        // supportMin = 63.99999, a very thin slab just under the feet.
        double supportMin = Math.max(y - 1.0D, minFeetY - SUPPORT_CONTACT_EPSILON);
        AABB support = new AABB(body.f_82288_, supportMin, body.f_82290_, body.f_82291_, y, body.f_82293_);
        // At least one result from m_186434_ in the slab counts as support.
        return level.m_186434_(sp, support).iterator().hasNext();
    }

    private static boolean returnToOverworld(ServerPlayer sp, ServerLevel overworld) {
        BlockPos spawn = overworld.m_220360_();
        // Searches around the Overworld's m_220360_ position, with m_141928_ as the upward limit
        // and m_141937_ as the floor.
        BlockPos exit = findReturnLanding(sp, overworld, spawn, overworld.m_141928_(),
                overworld.m_141937_());
        if (exit == null) {
            // Falls back to the MOTION_BLOCKING heightmap top at the spawn column. If that spot
            // also fails the checks, nothing moves and false is returned.
            int surface = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING, spawn.m_123341_(), spawn.m_123343_());
            exit = spawn.m_175288_(surface);
            if (!SafeLanding.isStandable(overworld, exit)
                    || !hasSupportAndClearance(sp, overworld, exit.m_123341_() + 0.5D, exit.m_123342_(),
                    exit.m_123343_() + 0.5D, overworld.m_141937_())) return false;
        }
        // f_19789_ is zeroed and motion set to Vec3.f_82478_ before the cross-level move.
        sp.f_19789_ = 0.0F;
        sp.m_20256_(Vec3.f_82478_);
        sp.m_8999_(overworld, exit.m_123341_() + 0.5D, exit.m_123342_(), exit.m_123343_() + 0.5D,
                sp.m_146908_(), sp.m_146909_());
        return true;
    }

    private static void teleportWithFx(ServerPlayer sp, double x, double y, double z) {
        sp.f_19789_ = 0.0F;
        sp.m_8999_(sp.m_284548_(), x, y, z, sp.m_146908_(), sp.m_146909_());
        // The sound plays after the teleport, so it is heard at the new position.
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.25F, 1.1F);
    }

    /**
     * Limits offset to the range [-bound, bound].
     */
    private static double clamp(double offset, double bound) {
        return Math.max(-bound, Math.min(bound, offset));
    }

    private static void sendBoundaryMessage(ServerPlayer sp, Component message) {
        long now = sp.m_284548_().m_46467_();
        Long last = lastMessageTick.get(sp.m_20148_());
        // Drops the message when fewer than 100 game-time units have passed since the last one to
        // this UUID.
        if (last != null && now - last < MESSAGE_COOLDOWN) return;
        lastMessageTick.put(sp.m_20148_(), now);
        sp.m_5661_(message, true);
    }

    /**
     * Tries the online player first, then the server's GameProfileCache, and falls back to "?".
     */
    private static String ownerName(MinecraftServer server, UUID owner) {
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
