/*
 * Runs timed dragon-form sessions for players carrying an active Ender Dragon soul. activate
 * starts a session bound to that soul's vessel and sets a 1200-tick cooldown in the player's
 * PlayerPersisted data. tick must be called every tick to count down the cooldown, the session
 * length and the dash delay, and it ends the session once that vessel stops being an active dragon
 * source. Sessions live in a static map keyed by player. clear, clearSource, cloneCooldown, stop
 * and tick can each end one, and every path runs through clear, which also turns the dragon-form
 * flag off.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Server timing for the item-carried Ender Dragon flight/dash rights and recharge. */
public final class LanternSoulDragonFlight {
    /**
     * Cooldown in ticks, stored as an int under PlayerPersisted.
     */
    private static final String COOLDOWN = "goeticlegacy:lantern_dragon_flight_online_ticks";
    /**
     * Held only in this static map. stop removes the entries for one server.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new HashMap<>();

    /**
     * A session lasts 20 * 20 = 400 ticks. dash counts the ticks left until another dash is
     * allowed.
     */
    private static final class Session { final UUID vessel;
        Session(UUID vessel) { this.vessel = vessel; } int remaining = 20 * 20; int dash; }

    private LanternSoulDragonFlight() {}

    /**
     * Returns null when PlayerPersisted exists but is not a compound, or when the cooldown key
     * holds a non-int tag, so callers do not overwrite that data. With create false and no
     * PlayerPersisted, nothing is made.
     */
    @Nullable private static CompoundTag saved(ServerPlayer player, boolean create) {
        var root = player.getPersistentData();
        if (root.m_128441_("PlayerPersisted") && !root.m_128425_("PlayerPersisted", 10)) return null;
        if (!root.m_128441_("PlayerPersisted")) {
            if (!create) return null; root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        var data = root.m_128469_("PlayerPersisted");
        return data.m_128441_(COOLDOWN) && !data.m_128425_(COOLDOWN, 3) ? null : data;
    }
    private static boolean eligible(ServerPlayer player) {
        // The player list must map this UUID to this very object, so a stale player instance
        // cannot start a session.
        return player.f_8924_.m_18695_() && player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && LanternSoulActiveDispatcher.activeSources(player).stream()
                        .anyMatch(s -> s.kind() == LanternSoulKind.ENDER_DRAGON);
    }

    public static int itemCooldownRemaining(ServerPlayer player) {
        // Clamped to 0..1200. Missing data reads as 0.
        var data = saved(player, false); return data == null ? 0 : Math.max(0, Math.min(20 * 60, data.m_128451_(COOLDOWN)));
    }

    public static boolean activate(ServerPlayer player) {
        // A second activate during a session fails without touching the cooldown.
        if (!eligible(player) || SESSIONS.containsKey(player)) return false;
        var data = saved(player, true); if (data == null) return false;
        int cooldown = Math.max(0, data.m_128451_(COOLDOWN));
        if (cooldown > 0) {
            // Rounds up to whole seconds: 21 ticks left shows 2.
            PacketShowPrefabMessage.sendToPlayer(player, Component.m_237110_(
                    "message.goeticlegacy.dragon_active.cooldown", (cooldown + 19) / 20), 1, 80);
            return false;
        }
        // This check comes after the cooldown test, so a player without this interface can still
        // get the cooldown message but never gets a session.
        if (!(player instanceof LanternSoulDragonState state)) return false;
        var source = LanternSoulActiveDispatcher.activeSources(player).stream()
                .filter(s -> s.kind() == LanternSoulKind.ENDER_DRAGON).findFirst().orElse(null);
        if (source == null) return false;
        // The session is bound to this vessel's id. tick and clearSource end it once that vessel
        // is no longer its active ENDER_DRAGON source.
        SESSIONS.put(player, new Session(source.vesselId()));
        // The cooldown starts at activation, so it also runs during the 400-tick session: 1200
        // ticks remain at the start and 800 when the session ends.
        state.goeticlegacy$dragonForm(true); data.m_128405_(COOLDOWN, 20 * 60); return true;
    }

    public static int visualTicks(ServerPlayer player) {
        var session = SESSIONS.get(player);
        return session == null ? 0 : Math.max(0, session.remaining);
    }

    public static boolean dash(ServerPlayer player) {
        var session = SESSIONS.get(player);
        if (session == null || !sessionEligible(player, session) || !LanternSoulDragonState.active(player)
                || !player.m_21255_() || session.dash > 0) return false;
        // The new motion is m_20184_ plus a unit-length copy of m_20154_.
        Vec3 forward = player.m_20154_(); Vec3 target = player.m_20184_().m_82549_(forward.m_82541_());
        if (!Double.isFinite(target.f_82479_) || !Double.isFinite(target.f_82480_)
                || !Double.isFinite(target.f_82481_)) return false;
        // A squared length over 9 means a length over 3, so the vector is rescaled to length 3.
        if (target.m_82556_() > 9.0) target = target.m_82541_().m_82490_(3.0);
        player.m_20256_(target); player.f_19812_ = true; player.f_19864_ = true;
        // Setting dash to 40 blocks further dashes for the next 40 tick calls.
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player)); session.dash = 40; return true;
    }

    public static void tick(ServerPlayer player) {
        var data = saved(player, false);
        if (data != null) {
            // The cooldown counts down on every tick call, with or without a session.
            int cooldown = data.m_128451_(COOLDOWN);
            if (cooldown > 0) data.m_128405_(COOLDOWN, cooldown - 1);
        }
        var session = SESSIONS.get(player); if (session == null) return;
        // The decrement comes before the test, so a fresh session ends on its 400th tick call.
        // Missing persisted data also ends the session.
        if (data == null || !sessionEligible(player, session) || --session.remaining <= 0) { clear(player); return; }
        // The dash delay only counts down while a session is running.
        if (session.dash > 0) session.dash--;
    }

    private static boolean sessionEligible(ServerPlayer player, Session session) {
        var source = LanternSoulActiveDispatcher.activeSource(player, session.vessel);
        return source != null && source.kind() == LanternSoulKind.ENDER_DRAGON;
    }

    public static void clearSource(ServerPlayer player, UUID vessel) {
        // Ends the session only if it belongs to that vessel.
        var session = SESSIONS.get(player); if (session != null && session.vessel.equals(vessel)) clear(player);
    }

    public static void clear(ServerPlayer player) {
        SESSIONS.remove(player); if (player instanceof LanternSoulDragonState state) state.goeticlegacy$dragonForm(false);
    }
    /**
     * Copies the cooldown to the replacement only when the original stores it as an int. Both
     * players' sessions are then cleared, so a session never carries over.
     */
    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        var before = saved(original, false);
        if (before != null && before.m_128425_(COOLDOWN, 3)) {
            var after = saved(replacement, true);
            if (after != null) after.m_128405_(COOLDOWN, Math.max(0, before.m_128451_(COOLDOWN)));
        }
        clear(original); clear(replacement);
    }
    public static void stop(MinecraftServer server) {
        // Iterates over a copy of the keys because clear removes entries from the map.
        for (var player : List.copyOf(SESSIONS.keySet())) if (player.f_8924_ == server) clear(player);
    }
}
