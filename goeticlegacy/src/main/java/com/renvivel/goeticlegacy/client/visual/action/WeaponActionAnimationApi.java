/*
 * Holds the latest per-player weapon animation samples in a volatile, immutable map that other
 * code reads by player UUID. The package-level publish and clear replace the whole map in one
 * write, so a reader sees either the old set or the new set, never a half-filled one. Hand values
 * are clamped on construction, so readers always get non-negative ticks and a progress between 0
 * and 1.
 */
package com.renvivel.goeticlegacy.client.visual.action;

import java.util.Map;
import java.util.UUID;

/** Versioned read-only animation samples for other mods. */
public final class WeaponActionAnimationApi {
    public static final int VERSION = 2;

    public enum Weapon { NONE(0), SPEAR(1), GALES_WAKE(2); public final int code; Weapon(int code) { this.code = code; } }
    public enum Action { IDLE(0), STAB(1), CHARGE(2), MELEE(3), REMOTE(4), ULTIMATE_CHARGE(5), ULTIMATE_DRAW(6); public final int code;
        Action(int code) { this.code = code; } }

    /** Stable enum codes and tick-domain units. */
    public record Hand(Weapon weapon, Action action, int stage, double progress, double elapsedTicks,
                       double durationTicks, long serial, boolean predicted, boolean vanillaPoseEligible,
                       double hitFeedbackTicks) {
        public Hand {
            // Non-finite inputs become 0. For example, progress 1.4 becomes 1, progress NaN
            // becomes 0, elapsedTicks -3 becomes 0, and a negative stage becomes 0.
            stage = Math.max(0, stage);
            progress = unit(progress);
            elapsedTicks = positive(elapsedTicks);
            durationTicks = positive(durationTicks);
            hitFeedbackTicks = positive(hitFeedbackTicks);
        }
        public boolean active() { return weapon != Weapon.NONE && action != Action.IDLE; }
    }

    /** {@code main()} is the player's main hand; {@code off()} corresponds to OFF_HAND. */
    public record Snapshot(long session, boolean leftHanded, Hand main, Hand off) {}

    public static final Hand NONE = new Hand(Weapon.NONE, Action.IDLE, 0, 0, 0, 0, 0, false, false, 0);
    public static final Snapshot EMPTY = new Snapshot(0, false, NONE, NONE);
    private static volatile Map<UUID, Snapshot> PLAYERS = Map.of();

    private WeaponActionAnimationApi() {}

    /**
     * A null UUID and a player missing from the last publish both give EMPTY, so callers never get
     * null back.
     */
    public static Snapshot snapshot(UUID player) { return player == null ? EMPTY : PLAYERS.getOrDefault(player, EMPTY); }

    static void publish(Map<UUID, Snapshot> next) { PLAYERS = Map.copyOf(next); }
    static void clear() { PLAYERS = Map.of(); }
    /**
     * NaN and both infinities map to 0 rather than to the nearer bound, so +Infinity gives 0, not
     * 1.
     */
    static double unit(double value) { return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0; }
    static double positive(double value) { return Double.isFinite(value) ? Math.max(0, value) : 0; }
}
