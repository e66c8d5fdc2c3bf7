package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Active spell context tracker for Layer 1 spell damage classification
 *
 * This tracker correlates damage events with the active spell cast state of players.
 * It captures spell start/stop events and maintains context (SpellType)
 * for Layer 1 attribution when player → LivingEntity direct damage occurs.
 *
 */
public class SpellContextTracker {

    /** Grace window in ticks for delayed damage correlation (100ms = 2 ticks) */
    private static final int GRACE_WINDOW_TICKS = 2;

    /** Per-context safety cap for missing stop events (5 minutes at 20 TPS). */
    private static final int MAX_UNSTOPPED_CAST_TICKS = 6000;

    /** Current server tick counter */
    private static int currentTick = 0;

    /** Latest spell context for each player */
    private static final Map<UUID, SpellContext> LATEST_CONTEXT = new ConcurrentHashMap<>();

    /** Private constructor to prevent instantiation */
    private SpellContextTracker() {}

    /**
     * Increment the tick counter.
     *
     */
    public static void tick() {
        // Every tick comparison in this class uses this counter, so the grace and staleness
        // windows are measured in calls to this method, not in wall-clock time.
        currentTick++;
    }

    /**
     * Called when a spell starts casting.
     * Captures SpellType and context for Layer 1 attribution.
     *
     */
    public static void onSpellStart(Player player, @Nullable SpellType spellType, String spellClassName, boolean charging) {
        UUID playerId = player.m_20148_();
        // A new start overwrites any earlier context, so only the latest cast per player is
        // tracked.
        SpellContext ctx = new SpellContext(spellClassName, spellType, currentTick, charging);
        LATEST_CONTEXT.put(playerId, ctx);
    }

    /**
     * Refreshes active casting metadata so that long-running casts
     * still pass liveness checks.
     */
    public static void heartbeat(Player player) {
        // A heartbeat with no recorded start does nothing and never creates a context.
        SpellContext ctx = LATEST_CONTEXT.get(player.m_20148_());
        if (ctx == null) {
            return;
        }

        // While unstopped, keep refreshing the liveness clock for this context.
        // This only applies to unstopped contexts; stopped ones continue to honor the grace window.
        if (ctx.getStopTick() == ctx.getStartTick()) {
            ctx.refreshActivity(currentTick);
        }
    }

    /**
     * Called when a spell stops casting.
     * Updates the context with the stop tick for grace window tracking.
     *
     */
    public static void onSpellStop(Player player, String spellClassName) {
        UUID playerId = player.m_20148_();

        SpellContext ctx = LATEST_CONTEXT.get(playerId);
        // A stop with no recorded start is ignored. spellClassName is not compared, so any stop
        // ends the player's latest context.
        if (ctx != null) {
            // Same-tick start/stop: move the stop tick before the start so the context is no longer unstopped
            if (ctx.getStartTick() == currentTick) {
                // Example: start and stop both at tick 50 give stop tick 49, so the grace window
                // runs through tick 51 instead of 52.
                ctx.setStopTick(ctx.getStartTick() - 1);
            } else {
                ctx.setStopTick(currentTick);
            }
        }
    }

    /**
     * Find any player with an active spell cast state.
     * Used as a fallback for damage sources with no direct/indirect entity.
     * Returns the player with the most recent start tick (unstopped) or stop tick (grace window).
     *
     */
    @Nullable
    public static Player findAnyActiveCaster() {
        Player bestPlayer = null;
        // Unstopped contexts rank by start tick and stopped ones by stop tick, on one shared
        // scale. The highest wins, and a tie keeps whichever entry the map yields first.
        int bestStopTick = -1;

        for (Map.Entry<UUID, SpellContext> entry : LATEST_CONTEXT.entrySet()) {
            SpellContext ctx = entry.getValue();
            UUID playerId = entry.getKey();

            // Check if this context is still active
            if (ctx.getStopTick() == ctx.getStartTick()) {
                // Still active
                if (!isUnstoppedContextTrustworthy(ctx, currentTick)) {
                    continue;
                }
                if (ctx.getStartTick() > bestStopTick) {
                    Player candidate = findPlayerByUUID(playerId);
                    // A player the server cannot find is skipped, but their context stays in the
                    // map.
                    if (candidate != null) {
                        bestStopTick = ctx.getStartTick();
                        bestPlayer = candidate;
                    }
                }
            } else {
                // In grace window?
                int elapsed = currentTick - ctx.getStopTick();
                // Example: a context stopped at tick 100 counts at ticks 100 to 102 and drops out
                // at 103. A stop tick later than the current tick is rejected.
                if (elapsed >= 0 && elapsed <= GRACE_WINDOW_TICKS && ctx.getStopTick() > bestStopTick) {
                    Player candidate = findPlayerByUUID(playerId);
                    if (candidate != null) {
                        bestStopTick = ctx.getStopTick();
                        bestPlayer = candidate;
                    }
                }
            }
        }

        return bestPlayer;
    }

    /**
     * Try to resolve a player by UUID.
     * This is a best-effort lookup using the server instance.
     *
     */
    @Nullable
    private static Player findPlayerByUUID(UUID playerId) {
        try {
            // With no running server this returns null, and any failed lookup is also treated as
            // not found.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return null;
            }

            return server.m_6846_().m_11259_(playerId);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true if the player is currently in an active casting state or inside
     * the grace window after recent cast completion.
     *
     */
    public static boolean isInCastingState(Player player) {
        UUID playerId = player.m_20148_();

        SpellContext ctx = LATEST_CONTEXT.get(playerId);
        if (ctx == null) {
            return false;
        }

        // A dead or removed player loses their context here, so this query changes the map.
        if (!player.m_6084_() || player.m_213877_()) {
            clear(playerId);
            return false;
        }

        // Check if still actively casting (stop tick == start tick)
        if (ctx.getStopTick() == ctx.getStartTick()) {
            if (!isUnstoppedContextTrustworthy(ctx, currentTick)) {
                // A stale unstopped context is removed when read, under the cap for missing stop
                // events.
                clear(playerId);
                return false;
            }
            return true;
        }

        // Check if in grace window after recent completion
        int elapsed = currentTick - ctx.getStopTick();
        // A stopped context whose window has expired is not removed here. It stays until the next
        // start or a clear.
        boolean inGraceWindow = elapsed >= 0 && elapsed <= GRACE_WINDOW_TICKS;
        return inGraceWindow;
    }

    static boolean isUnstoppedContextTrustworthy(SpellContext ctx, int now) {
        // Example: last activity at tick 1000 stays trusted through tick 7000 and fails at tick
        // 7001.
        return now - ctx.getLastActivityTick() <= MAX_UNSTOPPED_CAST_TICKS;
    }

    /**
     * Get the latest spell context for a player.
     * Returns null if no context exists.
     *
     */
    @Nullable
    public static SpellContext getLatestContext(Player player) {
        UUID playerId = player.m_20148_();
        return LATEST_CONTEXT.get(playerId);
    }

    /**
     * Clear all spell context for a player.
     *
     */
    public static void clear(Player player) {
        clear(player.m_20148_());
    }

    /**
     * Clear all spell context for a UUID.
     *
     */
    public static void clear(UUID playerId) {
        LATEST_CONTEXT.remove(playerId);
    }

    /**
     * Clear all tracked spell contexts.
     */
    public static void clearAll() {
        LATEST_CONTEXT.size();
        LATEST_CONTEXT.clear();
    }
}
