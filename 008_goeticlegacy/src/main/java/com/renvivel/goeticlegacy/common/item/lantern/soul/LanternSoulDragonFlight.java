/*
 * Runs at most one dragon flight session per player, from a successful activate until clear. A
 * session needs an active ENDER_DRAGON source, and starting it also starts the item cooldown. Each
 * session stores the vessel that started it, a countdown of flight ticks and a dash cooldown. tick
 * counts both down, and dash spends the dash cooldown. Every path that ends a session goes through
 * clear, which also switches the LanternSoulDragonState dragon form flag off.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Flight sessions, cooldown and dash for active dragon souls. */
public final class LanternSoulDragonFlight {
    /**
     * Keyed by the player object; an entry exists only between a successful activate and the next
     * clear for that player.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new HashMap<>();

    private LanternSoulDragonFlight() {}

    private static boolean eligible(ServerPlayer player) {
        return player.f_8924_.m_18695_() && player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && LanternSoulActiveDispatcher.activeSources(player).stream()
                .anyMatch(source -> source.kind() == LanternSoulKind.ENDER_DRAGON);
    }

    public static boolean activate(ServerPlayer player) {
        if (!eligible(player) || SESSIONS.containsKey(player)) return false;
        if (!(player instanceof LanternSoulDragonState state)) return false;
        var source = LanternSoulActiveDispatcher.activeSources(player).stream()
                .filter(entry -> entry.kind() == LanternSoulKind.ENDER_DRAGON).findFirst().orElse(null);
        if (source == null) return false;
        // The cooldown is started only after every other check has passed, so a refused activation
        // does not use it up.
        if (!LanternItemCooldowns.tryStart(player, LanternSoulKind.ENDER_DRAGON,
                Config.read(Config.LANTERN_SOULS.dragonCooldownTicks))) return false;
        // Stores the first matching source's vessel id; sessionEligible later looks up that exact
        // vessel, so a different dragon source cannot keep this session alive.
        SESSIONS.put(player, new Session(source.vesselId()));
        state.goeticlegacy$dragonForm(true);
        return true;
    }

    public static int visualTicks(ServerPlayer player) {
        var session = SESSIONS.get(player);
        return session == null ? 0 : Math.max(0, session.remaining);
    }

    public static boolean dash(ServerPlayer player) {
        var session = SESSIONS.get(player);
        if (session == null || !sessionEligible(player, session) || !LanternSoulDragonState.active(player)
                || !player.m_21255_() || session.dash > 0) return false;
        Vec3 look = player.m_20154_();
        // Adds the normalized look vector to the current motion. For example, motion (0,0,2.5)
        // plus look (0,0,1) gives (0,0,3.5), and 3.5² = 12.25 is above 9.0 = 3², so the result is
        // rescaled to (0,0,3).
        Vec3 next = player.m_20184_().m_82549_(look.m_82541_());
        if (!Double.isFinite(next.f_82479_) || !Double.isFinite(next.f_82480_) || !Double.isFinite(next.f_82481_)) return false;
        // Cap the resulting speed at 3 blocks per tick.
        if (next.m_82556_() > 9.0D) next = next.m_82541_().m_82490_(3.0D);
        player.m_20256_(next);
        player.f_19812_ = true;
        player.f_19864_ = true;
        // The packet is built after m_20256_ so that it carries the new motion.
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        session.dash = Config.read(Config.LANTERN_SOULS.dragonDashCooldownTicks);
        return true;
    }

    public static void tick(ServerPlayer player) {
        var session = SESSIONS.get(player);
        if (session == null) return;
        // Eligibility is tested first, so a lost vessel ends the session whatever time is left.
        // The prefix decrement means a duration of 200 clears on the 200th tick call.
        if (!sessionEligible(player, session) || --session.remaining <= 0) {
            clear(player);
            return;
        }
        // The dash cooldown stops at zero, which is the value dash requires.
        if (session.dash > 0) session.dash--;
    }

    private static boolean sessionEligible(ServerPlayer player, Session session) {
        var source = LanternSoulActiveDispatcher.activeSource(player, session.vessel);
        return source != null && source.kind() == LanternSoulKind.ENDER_DRAGON;
    }

    public static void clearSource(ServerPlayer player, UUID vessel) {
        var session = SESSIONS.get(player);
        if (session != null && session.vessel.equals(vessel)) clear(player);
    }

    public static void clear(ServerPlayer player) {
        SESSIONS.remove(player);
        if (player instanceof LanternSoulDragonState state) state.goeticlegacy$dragonForm(false);
    }

    /**
     * Ends any session on both player objects, so neither one carries session state or dragon form
     * forward.
     */
    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        clear(original);
        clear(replacement);
    }

    public static void stop(MinecraftServer server) {
        // Iterates a copy because clear removes entries from the map being walked; players on
        // other servers are left untouched.
        for (var player : List.copyOf(SESSIONS.keySet())) if (player.f_8924_ == server) clear(player);
    }

    private static final class Session {
        final UUID vessel;
        /**
         * Read once when the session is created, so a config change does not alter a flight
         * already running.
         */
        int remaining = Config.read(Config.LANTERN_SOULS.dragonFlightDurationTicks);
        int dash;
        Session(UUID vessel) { this.vessel = vessel; }
    }
}
