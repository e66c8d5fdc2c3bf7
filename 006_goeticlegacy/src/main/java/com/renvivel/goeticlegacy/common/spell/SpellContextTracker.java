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
 * Tracker that records the most recently started Goety spell per player.
 * <p>
 * State is in-memory and lost on server restart.
 */
public class SpellContextTracker {

    /**
     * Grace window: a spell still counts for exactly this many ticks after it stops.
     * <p>
     * Semantics: if a spell stopped on tick T, it counts during ticks [T .. T+GRACE_WINDOW_TICKS].
     */
    private static final int GRACE_WINDOW_TICKS = 2;

    /**
     * Current global tick counter.
     */
    private static int currentTick = 0;

    /**
     * Latest spell context per player UUID.
     */
    private static final Map<UUID, SpellContext> LATEST_CONTEXT = new ConcurrentHashMap<>();

    private SpellContextTracker() {

    }

    /**
     * Increment the global tick counter. Meant to be called once per server tick.
     */
    public static void tick() {
        // The counter is plain and not thread-safe; it should only be advanced from the server
        // thread.
        currentTick++;
    }

    /**
     * Records the start of a spell; stopTick is left equal to startTick.
     *
     * @param player         The caster
     * @param spellType      Spell type (may be null)
     * @param spellClassName Fully-qualified class name of the spell instance
     * @param charging       Whether this is the charging phase
     */
    public static void onSpellStart(Player player, @Nullable SpellType spellType, String spellClassName, boolean charging) {
        UUID playerId = player.m_20148_();
        SpellContext ctx = new SpellContext(spellClassName, spellType, currentTick, charging);
        // Replaces any earlier entry, so only the latest spell per player is tracked.
        LATEST_CONTEXT.put(playerId, ctx);
    }

    /**
     * Records the stop tick of the player's latest spell, which enters the grace window.
     *
     * @param player         The caster
     * @param spellClassName Fully-qualified class name of the spell instance
     */
    public static void onSpellStop(Player player, String spellClassName) {
        UUID playerId = player.m_20148_();
        SpellContext ctx = LATEST_CONTEXT.get(playerId);
        // Does nothing for a player who has no entry; the class name is not compared with the
        // recorded one.
        if (ctx != null) {
            // When stop and start fall on the same tick, stopTick is set to start-1 to mark the
            // spell as stopped. The grace window then runs from one tick earlier, ending at
            // start+1.
            if (ctx.getStartTick() == currentTick) {
                // Stopped on the tick it started: shift stopTick so it differs from startTick
                // and the entry counts as stopped rather than still casting.
                ctx.setStopTick(ctx.getStartTick() - 1);
            } else {
                ctx.setStopTick(currentTick);
            }
        }
    }

    /**
     * Find the online player whose spell is still casting or whose most recent stop is still
     * within the grace window.
     * <p>
     * A stopped spell counts for GRACE_WINDOW_TICKS + 1 ticks (e.g., ticks [102..104] if
     * stopped at tick 102 and grace=2).
     * <p>
     * When several entries qualify, the one with the most recent start/stop tick wins.
     *
     * @return A player in an active or grace-window state, or null if none found
     */
    @Nullable
    public static Player findAnyActiveCaster() {
        Player bestPlayer = null;
        int bestStopTick = -1;

        for (var entry : LATEST_CONTEXT.entrySet()) {
            SpellContext ctx = entry.getValue();
            UUID playerId = entry.getKey();

            // Entry is "active" if spell hasn't stopped yet (charging/casting),
            // OR if it stopped recently but is still within the grace window.
            if (ctx.getStopTick() == ctx.getStartTick()) {
                // Still casting/charging: qualifies as candidate
                if (ctx.getStartTick() > bestStopTick) {
                    // The best tick is updated even when the player is offline, so an offline
                    // entry can block older online ones and the result can be null.
                    bestStopTick = ctx.getStartTick();
                    Player candidate = findPlayerByUUID(playerId);
                    if (candidate != null) {
                        bestPlayer = candidate;
                    }
                }
            } else {
                // Stopped: check if within grace window
                int elapsed = currentTick - ctx.getStopTick();
                // A negative elapsed value, from a stop tick in the future, does not count.
                if (elapsed >= 0 && elapsed <= GRACE_WINDOW_TICKS) {
                    if (ctx.getStopTick() > bestStopTick) {
                        bestStopTick = ctx.getStopTick();
                        Player candidate = findPlayerByUUID(playerId);
                        if (candidate != null) {
                            bestPlayer = candidate;
                        }
                    }
                }
            }
        }

        return bestPlayer;
    }

    /**
     * Find an online ServerPlayer by UUID. Returns null if not online.
     */
    @Nullable
    private static Player findPlayerByUUID(UUID playerId) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return null;
            }
            // Looks the player up in the server's player list; offline players give null.
            return server.m_6846_().m_11259_(playerId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Check if a player is currently in an active spell or grace window.
     *
     * @param player The player to check
     * @return true if spell is charging/casting OR within grace window after stopping
     */
    public static boolean isInCastingState(Player player) {
        UUID playerId = player.m_20148_();
        SpellContext ctx = LATEST_CONTEXT.get(playerId);
        if (ctx == null) {
            return false;
        }

        // Spell is still charging/casting: definitely active
        if (ctx.getStopTick() == ctx.getStartTick()) {
            return true;
        }

        // Spell stopped: check grace window
        int elapsed = currentTick - ctx.getStopTick();
        // With GRACE_WINDOW_TICKS = 2 and a stop at tick 102, this returns true for ticks 102 to
        // 104.
        boolean inGraceWindow = elapsed >= 0 && elapsed <= GRACE_WINDOW_TICKS;
        return inGraceWindow;
    }

    /**
     * Get the latest spell context for a player.
     *
     * @param player The player whose latest context to retrieve
     * @return The SpellContext, or null if no spell has been recorded for this player
     */
    @Nullable
    public static SpellContext getLatestContext(Player player) {
        UUID playerId = player.m_20148_();
        SpellContext ctx = LATEST_CONTEXT.get(playerId);
        return ctx;
    }

    /**
     * Clear the tracked context for a player.
     *
     * @param player The player whose context to clear
     */
    public static void clear(Player player) {
        UUID playerId = player.m_20148_();
        SpellContext removed = LATEST_CONTEXT.remove(playerId);
    }

    /**
     * Clear all tracked spell contexts.
     */
    public static void clearAll() {
        LATEST_CONTEXT.size();
        LATEST_CONTEXT.clear();
    }
}
