/*
 * Runs a timed, toggled shadow state for players holding the Vizier book, entirely on the server.
 * toggle starts a Session, which is kept in a per-server State and written into the player's
 * persisted data every tick, so recover can settle a session that never reached finish. While a
 * session is active, observe records a trail of safe positions. When finish ends it, the player is
 * moved back to a safe spot, a cooldown deadline is stored, and an unfinished descent is marked so
 * its fall is forgiven. Forge events drive the ticking and end sessions on death, logout,
 * dimension travel and server shutdown, and project pushes the current state to the client.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketVizierShadow;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VizierShadowService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key of this mod's compound inside the player's PlayerPersisted data; every saved field below
     * lives under it.
     */
    private static final String KEY = "goeticlegacy:vizier_shadow";
    /**
     * VERSION is written on each save, and any other stored version makes the data incompatible.
     * MAX_SAFE_POINTS caps the trail both in memory and when it is read back.
     */
    private static final int VERSION = 1, MAX_SAFE_POINTS = 601;
    /**
     * One State per running server. The weak keys let an entry go once its server is unreferenced,
     * and stopping and stopped also remove it explicitly.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private static final class State {
        /**
         * Live sessions by player UUID, held only in memory; persist keeps a saved copy for
         * recovery.
         */
        final Map<UUID, Session> sessions = new HashMap<>();
        // Players whose next fall is forgiven after leaving the shadow mid-air, keyed to the dimension they left it in
        final Map<UUID, ResourceKey<Level>> landings = new HashMap<>();
        /**
         * Incremented for every packet project sends, so each packet from this server carries a
         * larger number than the one before.
         */
        long revision;
    }

    private static final class Session {
        /**
         * dimension and hand are fixed at start, and valid ends the session once the player leaves
         * that dimension or the book leaves that hand.
         */
        final ResourceKey<Level> dimension; final InteractionHand hand; final long startedAt; final boolean corrected;
        final int maximum, cooldownBase, cooldownPerTick; final ArrayDeque<Vec3> safe = new ArrayDeque<>(); boolean flightEnabled = true; long lastProjection;
        /**
         * Durations and cooldown rates are read from config once here, so a config change affects
         * only sessions started afterwards.
         */
        Session(ServerPlayer player, InteractionHand hand, long now, boolean corrected) {
            dimension = player.m_9236_().m_46472_(); this.hand = hand; startedAt = now; this.corrected = corrected;
            maximum = Config.read(corrected ? Config.BOOKS.vizierCorrectedShadowDurationTicks : Config.BOOKS.vizierShadowDurationTicks);
            cooldownBase = Config.read(Config.BOOKS.vizierShadowCooldownTicks);
            cooldownPerTick = Config.read(Config.BOOKS.vizierCorrectedShadowCooldownPerTick);
            // Starting at now delays the first periodic update in observe by 20 ticks; toggle
            // sends the first one itself.
            lastProjection = now;
        }
        /**
         * Clamped to at least 1 and at most maximum. With maximum 100 and a start at tick 50, it
         * gives 1 at tick 50 and 100 at tick 500, so a per-tick cooldown is never zero or longer
         * than the session allows.
         */
        int elapsed(long now) { return (int) Math.min(maximum, Math.max(1L, now - startedAt)); }
    }

    private VizierShadowService() {}
    private static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
    /**
     * Creates the State on first use; the read-only paths use STATES.get, so they never create
     * one.
     */
    private static State state(ServerPlayer player) { return STATES.computeIfAbsent(player.f_8924_, server -> new State()); }

    // Returns this mod's persisted compound, creating it if absent; null if stored data has an unexpected shape
    private static CompoundTag data(Player player) {
        CompoundTag forge = player.getPersistentData();
        // An existing entry of the wrong type yields null instead of being overwritten, so that
        // data is kept as it is.
        if (forge.m_128441_("PlayerPersisted") && !forge.m_128425_("PlayerPersisted", 10)) return null;
        if (!forge.m_128441_("PlayerPersisted")) forge.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = forge.m_128469_("PlayerPersisted");
        if (persisted.m_128441_(KEY) && !persisted.m_128425_(KEY, 10)) return null;
        if (!persisted.m_128441_(KEY)) persisted.m_128365_(KEY, new CompoundTag());
        CompoundTag own = persisted.m_128469_(KEY);
        // A freshly created empty compound passes compatible, since every check there applies only
        // to keys that exist.
        return compatible(own) ? own : null;
    }

    private static boolean compatible(CompoundTag data) {
        if (data == null) return false;
        // A Version that is present must have the expected type and equal VERSION; an absent one
        // is accepted, so data never saved before still passes.
        if (data.m_128441_("Version") && (!data.m_128425_("Version", 3) || data.m_128451_("Version") != VERSION)) return false;
        // Each optional key, when present, must hold the tag type its reader expects, since the
        // typed getters would otherwise return defaults.
        for (String key : new String[]{"LastUseAt", "CooldownUntil", "StartedAt", "LastActiveAt"}) if (data.m_128441_(key) && !data.m_128425_(key, 4)) return false;
        for (String key : new String[]{"Active", "Corrected", "ExitPending"}) if (data.m_128441_(key) && !data.m_128425_(key, 1)) return false;
        for (String key : new String[]{"CooldownBaseTicks", "CooldownPerTick"}) if (data.m_128441_(key) && !data.m_128425_(key, 3)) return false;
        if (data.m_128441_("ElapsedTicks") && !data.m_128425_("ElapsedTicks", 3)) return false;
        if (data.m_128441_("Dimension") && !data.m_128425_("Dimension", 8)) return false;
        if (data.m_128441_("SafePositions") && !data.m_128425_("SafePositions", 9)) return false;
        // A record marked Active must carry every field recover needs to settle it, or the whole
        // record is refused.
        if (data.m_128471_("Active") && (!data.m_128425_("Version", 3) || !data.m_128425_("Corrected", 1)
                || !data.m_128425_("StartedAt", 4) || !data.m_128425_("LastActiveAt", 4)
                || !data.m_128425_("ElapsedTicks", 3) || !data.m_128425_("Dimension", 8)
                || !data.m_128425_("SafePositions", 9))) return false;
        return true;
    }

    public static void toggle(ServerPlayer player, InteractionHand hand) {
        // Does nothing unless the effect query allows it and the used hand holds a VizierBookItem.
        if (!ItemEffectQuery.available(player) || !(player.m_21120_(hand).m_41720_() instanceof VizierBookItem)) return;
        CompoundTag data = data(player);
        if (!compatible(data)) return;
        long now = now(player);
        // Ignore a second use within the same tick
        if (data.m_128425_("LastUseAt", 4) && data.m_128454_("LastUseAt") == now) return;
        // Version and LastUseAt are written before any branch, so a use that ends a session or is
        // refused by cooldown still counts for the same-tick guard.
        data.m_128405_("Version", VERSION); data.m_128356_("LastUseAt", now);
        State state = state(player);
        // A use while a session runs ends it with relocation and does not start a new one.
        if (state.sessions.containsKey(player.m_20148_())) { finish(player, true); return; }
        // Settles any leftover active record first, so its cooldown counts toward the check below.
        recover(player);
        restoreItemCooldown(player);
        // Either the saved deadline or a running item cooldown blocks activation, and only this
        // refusal sends a message.
        if (now < data.m_128454_("CooldownUntil") || player.m_36335_().m_41519_(ModItems.VIZIER_BOOK.get())) { message(player, "cooldown"); return; }
        // Refused silently when either player state check holds or the current position is not
        // safe, because the trail needs a safe first point.
        if (player.m_20159_() || player.m_5803_() || !safe(player, player.m_20182_())) return;
        // Snapshot taken before persist writes the session; it is used to undo the save if project
        // throws.
        CompoundTag beforeActivation = data.m_6426_();
        Session session = new Session(player, hand, now, VizierBookEffects.correction(player));
        // The starting position seeds the trail, so finish has at least one fallback point.
        session.safe.add(player.m_20182_()); state.sessions.put(player.m_20148_(), session); persist(player, session);
        try {
            project(player, session.maximum);
        } catch (RuntimeException | Error failure) {
            // Roll back the activation if the client could not be told about it
            state.sessions.remove(player.m_20148_());
            player.getPersistentData().m_128469_("PlayerPersisted").m_128365_(KEY, beforeActivation);
            throw failure;
        }
        // A successful activation cancels any fall forgiveness left over from an earlier session.
        state.landings.remove(player.m_20148_());
    }

    public static boolean isActive(ServerPlayer player) {
        State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.get(player.m_20148_());
        // A session that has turned invalid reads as inactive here, even before the tick handler
        // ends it.
        return session != null && valid(player, session);
    }

    public static boolean isFlightActive(ServerPlayer player) {
        State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.get(player.m_20148_());
        return session != null && session.flightEnabled && valid(player, session);
    }

    public static void toggleFlight(ServerPlayer player) {
        // Returns early while this abilities flag is set, so flight cannot be switched in that
        // case.
        if (player.m_150110_().f_35936_) return;
        State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.get(player.m_20148_());
        if (session == null || !valid(player, session)) return;
        session.flightEnabled = !session.flightEnabled;
        // Sends the new flight flag at once, with the remaining ticks clamped at 0, instead of
        // waiting for the periodic update.
        project(player, (int) Math.max(0L, session.maximum - (now(player) - session.startedAt)));
    }

    private static boolean valid(ServerPlayer player, Session session) {
        // Every condition must hold: the effect is available, neither state check holds, the
        // player is in the starting dimension, the book is still in the starting hand, time is
        // left, a corrected session still has correction, and the box is within the level's
        // vertical limits. Time uses <, so with maximum 100 and a start at tick 0 the session
        // stays valid through tick 99.
        return ItemEffectQuery.available(player) && !player.m_5803_() && !player.m_20159_() && player.m_9236_().m_46472_().equals(session.dimension) && player.m_21120_(session.hand).m_41720_() instanceof VizierBookItem && now(player) - session.startedAt < session.maximum && (!session.corrected || VizierBookEffects.correction(player))
                && player.m_20191_().f_82289_ >= player.m_9236_().m_141937_() && player.m_20191_().f_82292_ <= player.m_9236_().m_151558_();
    }

    public static void observe(ServerPlayer player) {
        State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.get(player.m_20148_());
        // Without a session, only the pending landing needs checking.
        if (session == null) { observeLanding(player); return; }
        if (!valid(player, session)) { finish(player, true); return; }
        player.m_183634_();
        // Record a trail of safe positions to fall back to when the shadow ends
        if (safe(player, player.m_20182_()) && (session.safe.isEmpty() || session.safe.peekLast().m_82557_(player.m_20182_()) > 1.0E-8)) {
            // A point is added only when its squared distance from the last one exceeds 1e-8, so
            // standing still does not fill the trail. Once the trail holds MAX_SAFE_POINTS, the
            // oldest point is dropped first.
            if (session.safe.size() == MAX_SAFE_POINTS) session.safe.removeFirst();
            session.safe.addLast(player.m_20182_());
        }
        // Saved every tick, so recover can settle the session from the latest LastActiveAt and
        // trail if the server stops without calling finish.
        persist(player, session);
        // At least every 20 ticks the client gets the remaining time; for example, maximum 600
        // with a start at tick 1000 gives 360 at tick 1240.
        if (now(player) - session.lastProjection >= 20L) { session.lastProjection = now(player); project(player, (int) Math.max(0L, session.maximum - (now(player) - session.startedAt))); }
    }

    // A position is safe if the player's box fits there inside the world, the border and loaded chunks without colliding
    private static boolean safe(ServerPlayer player, Vec3 position) {
        // Non-finite coordinates are refused before any box math.
        if (!Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_) || !Double.isFinite(position.f_82481_)) return false;
        // The current box is shifted by the offset from the player's position to the candidate, so
        // the test uses the player's real size.
        AABB box = player.m_20191_().m_82383_(position.m_82546_(player.m_20182_()));
        return box.f_82289_ >= player.m_9236_().m_141937_() && box.f_82292_ <= player.m_9236_().m_151558_()
                && player.m_9236_().m_6857_().m_61935_(box)
                && player.m_9236_().m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))
                && player.m_9236_().m_45756_(player, box);
    }

    private static ListTag positions(ArrayDeque<Vec3> points) {
        ListTag list = new ListTag();
        // Each point becomes a compound of X, Y and Z doubles, in deque order from oldest to
        // newest.
        for (Vec3 point : points) { CompoundTag entry = new CompoundTag(); entry.m_128347_("X", point.f_82479_); entry.m_128347_("Y", point.f_82480_); entry.m_128347_("Z", point.f_82481_); list.add(entry); }
        return list;
    }

    private static ArrayDeque<Vec3> positions(CompoundTag data) {
        ArrayDeque<Vec3> result = new ArrayDeque<>(); ListTag list = data.m_128437_("SafePositions", 10);
        // Only the last MAX_SAFE_POINTS entries are read; 700 saved entries start at index 99.
        // Entries missing a coordinate are skipped, and a missing list gives an empty deque.
        for (int i = Math.max(0, list.size() - MAX_SAFE_POINTS); i < list.size(); i++) { CompoundTag entry = list.m_128728_(i); if (entry.m_128425_("X", 6) && entry.m_128425_("Y", 6) && entry.m_128425_("Z", 6)) result.addLast(new Vec3(entry.m_128459_("X"), entry.m_128459_("Y"), entry.m_128459_("Z"))); }
        return result;
    }

    private static void persist(ServerPlayer player, Session session) {
        // Returns without saving when the data is incompatible; finish logs an error in that same
        // case.
        CompoundTag data = data(player); if (data == null) return; data.m_128405_("Version", VERSION); data.m_128379_("Active", true);
        data.m_128379_("Corrected", session.corrected); data.m_128356_("StartedAt", session.startedAt); data.m_128356_("LastActiveAt", now(player));
        // ElapsedTicks stores the clamped elapsed value, which recover later turns into a per-tick
        // cooldown.
        data.m_128405_("ElapsedTicks", session.elapsed(now(player))); data.m_128405_("CooldownBaseTicks", session.cooldownBase);
        data.m_128405_("CooldownPerTick", session.cooldownPerTick); data.m_128359_("Dimension", session.dimension.m_135782_().toString());
        data.m_128365_("SafePositions", positions(session.safe));
    }

    // Corrected sessions cool down per elapsed tick, others by a flat base; the stored deadline only ever grows
    private static void settleDeadline(CompoundTag data, long end, int elapsed, boolean corrected) {
        // Stored rates are clamped to 0..72000 and 0..120, with 400 and 2 used when absent. A
        // corrected session ending at tick 1000 after 300 ticks at 2 per tick gets 1600, and an
        // uncorrected one gets 1400. If CooldownUntil already holds 2000, it stays 2000.
        int base = data.m_128425_("CooldownBaseTicks", 3) ? Math.max(0, Math.min(72_000, data.m_128451_("CooldownBaseTicks"))) : 400;
        int perTick = data.m_128425_("CooldownPerTick", 3) ? Math.max(0, Math.min(120, data.m_128451_("CooldownPerTick"))) : 2;
        long duration = corrected ? (long) perTick * elapsed : base;
        // Saturates at Long.MAX_VALUE instead of wrapping when end plus duration would overflow.
        long deadline = end > Long.MAX_VALUE - duration ? Long.MAX_VALUE : end + duration;
        // Also clears Active, so recover does not settle the same session a second time.
        data.m_128356_("CooldownUntil", Math.max(data.m_128454_("CooldownUntil"), deadline)); data.m_128379_("Active", false);
    }

    private static void finish(ServerPlayer player, boolean relocate) {
        // The session is removed before anything else, so a later call from another event is a
        // no-op.
        State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.remove(player.m_20148_());
        if (session == null) return; CompoundTag data = data(player);
        // Relocation happens only for a living player still in the session's dimension, since the
        // trail's coordinates belong to that level.
        if (relocate && player.m_6084_() && player.m_9236_().m_46472_().equals(session.dimension)) returnSafe(player, session.safe);
        // If the descent is not over after the move, the next fall in this dimension is forgiven,
        // and observeLanding drops that once the descent ends.
        if (relocate && player.m_6084_() && player.m_9236_().m_46472_().equals(session.dimension) && !descentEnded(player)) {
            state.landings.put(player.m_20148_(), session.dimension);
            player.m_183634_();
        }
        if (data != null) {
            settleDeadline(data, now(player), session.elapsed(now(player)), session.corrected);
            // Dimension is kept and SafePositions removed; ExitPending is cleared because the exit
            // was handled here.
            data.m_128359_("Dimension", session.dimension.m_135782_().toString()); data.m_128379_("ExitPending", false); data.m_128473_("SafePositions");
        } else LOGGER.error("Vizier shadow persistence became incompatible for {}; permission revoked, data preserved", player.m_20148_());
        // Runs after the session is removed, so the client update carries 0 remaining, MAIN_HAND
        // and flight off.
        restoreItemCooldown(player); project(player, 0);
    }

    // Moves the player to the latest recorded safe point nearby, or else to the closest safe spot within four blocks
    private static boolean returnSafe(ServerPlayer player, ArrayDeque<Vec3> points) {
        // Returns true without moving when the current spot is already safe.
        if (safe(player, player.m_20182_())) return true; Vec3 origin = player.m_20182_();
        Iterator<Vec3> iterator = points.descendingIterator();
        // Trail points are tried newest first, and only within a squared distance of 16, which is
        // 4 blocks.
        while (iterator.hasNext()) { Vec3 point = iterator.next(); if (point.m_82557_(origin) <= 16.0 && safe(player, point)) { moveToExit(player, point); return true; } }
        ArrayList<Vec3> nearby = new ArrayList<>();
        // Integer offsets with 0 < x²+y²+z² ≤ 16; the origin itself is left out because it already
        // failed.
        for (int x = -4; x <= 4; x++) for (int y = -4; y <= 4; y++) for (int z = -4; z <= 4; z++) if (x * x + y * y + z * z > 0 && x * x + y * y + z * z <= 16) nearby.add(origin.m_82520_(x, y, z));
        // Closest offsets come first, so (1,0,0) at distance 1 is tried before (2,0,0). The result
        // is false when nothing fits, and neither caller uses it.
        nearby.sort(Comparator.comparingDouble(origin::m_82557_));
        for (Vec3 point : nearby) if (safe(player, point)) { moveToExit(player, point); return true; }
        return false;
    }

    private static void moveToExit(ServerPlayer player, Vec3 point) {
        // Passes the player's current rotation values as the last two arguments, then sets the
        // motion to Vec3.f_82478_.
        player.f_8906_.m_9774_(point.f_82479_, point.f_82480_, point.f_82481_, player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
    }

    // Settles a session that was still marked active in saved data (e.g. after a crash) and performs its pending exit
    private static void recover(ServerPlayer player) {
        CompoundTag data = data(player); if (!compatible(data)) return;
        // An Active record means the session never reached finish. Elapsed is clamped to 1..600
        // for corrected sessions and 1..100 otherwise, and the end tick to 0..now, so a
        // LastActiveAt ahead of the current time cannot stretch the deadline. ExitPending marks
        // the relocation as still owed.
        if (data.m_128471_("Active")) { boolean corrected = data.m_128471_("Corrected"); int elapsed = Math.max(1, Math.min(corrected ? 600 : 100, data.m_128451_("ElapsedTicks"))); long end = Math.max(0L, Math.min(now(player), data.m_128454_("LastActiveAt"))); settleDeadline(data, end, elapsed, corrected); data.m_128379_("ExitPending", true); }
        if (data.m_128471_("ExitPending")) {
            // Dimensions are compared by the saved string. The flag and trail are cleared even
            // when the move is skipped, so it is never attempted twice.
            if (player.m_6084_() && player.m_9236_().m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension"))) returnSafe(player, positions(data));
            data.m_128379_("ExitPending", false); data.m_128473_("SafePositions");
        }
    }

    private static void project(ServerPlayer player, int remaining) {
        // Nothing is sent while f_8906_ is null.
        if (player.f_8906_ == null) return;
        State state = state(player); Session session = state.sessions.get(player.m_20148_());
        // Without a session, the packet carries MAIN_HAND and flight off.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketVizierShadow(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), ++state.revision, remaining, session == null ? InteractionHand.MAIN_HAND : session.hand, session != null && session.flightEnabled));
    }

    private static void message(ServerPlayer player, String key) { PacketShowPrefabMessage.sendToPlayer(player, Component.m_237115_("message.vizier_book." + key), 1, 80); }
    // Mirrors the persisted cooldown deadline onto the item cooldown
    private static void restoreItemCooldown(ServerPlayer player) {
        // Reads the compound without creating it; when CooldownUntil is absent it reads 0, and no
        // cooldown is set.
        CompoundTag saved = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(KEY); if (!compatible(saved)) return;
        long remaining = saved.m_128454_("CooldownUntil") - now(player); Item item = ModItems.VIZIER_BOOK.get();
        // Applied only when the item has no cooldown running, and clamped to the int range.
        if (remaining > 0L && !player.m_36335_().m_41519_(item)) player.m_36335_().m_41524_(item, (int) Math.min(Integer.MAX_VALUE, remaining));
    }
    private static boolean descentEnded(ServerPlayer player) {
        // Any one of these conditions ends the descent, including death and removal, so a landing
        // never outlives its player.
        return !player.m_6084_() || player.m_213877_() || player.m_20096_() || player.isInFluidType() || player.m_6147_() || player.m_20159_()
                || player.m_5803_() || player.m_21255_() || player.m_150110_().f_35935_ || player.m_5833_() || player.m_20068_() || player.f_19794_;
    }
    private static void clearLanding(ServerPlayer player) { State state = STATES.get(player.f_8924_); if (state != null) state.landings.remove(player.m_20148_()); }
    private static void observeLanding(ServerPlayer player) {
        State state = STATES.get(player.f_8924_); ResourceKey<Level> dimension = state == null ? null : state.landings.get(player.m_20148_());
        // Forgiveness is dropped once the player changes dimension or the descent ends, so it
        // covers only the fall directly after the exit.
        if (dimension != null && (!dimension.equals(player.m_9236_().m_46472_()) || descentEnded(player))) state.landings.remove(player.m_20148_());
    }

    /**
     * Runs at lowest priority. The entry is removed whether or not it matches, so one fall uses it
     * up; the fall is cancelled only for a living player still in the recorded dimension.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void landing(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = STATES.get(player.f_8924_); ResourceKey<Level> dimension = state == null ? null : state.landings.remove(player.m_20148_());
        if (player.m_6084_() && player.m_9236_().m_46472_().equals(dimension)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) return;
        // At tick start an invalid session is ended before the player's own tick; the end phase
        // records, persists and syncs the cooldown.
        if (event.phase == TickEvent.Phase.START) {
            State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.get(player.m_20148_());
            if (session != null && !valid(player, session)) finish(player, true);
        } else { observe(player); observeLanding(player); restoreItemCooldown(player); }
    }

    /**
     * Death ends the session without relocation and drops any landing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) { finish(player, false); clearLanding(player); } }
    /**
     * Logout relocates the player and settles the saved state before the player leaves.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) { finish(player, true); clearLanding(player); } }
    /**
     * At lowest priority, the session ends with relocation while the player is still in the old
     * dimension.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void travel(EntityTravelToDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) { finish(player, true); clearLanding(player); } }
    /**
     * Any remaining session ends without relocation, and a fresh update tells the client the new
     * dimension.
     */
    @SubscribeEvent public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) { finish(player, false); clearLanding(player); project(player, 0); } }
    // Carries this mod's persisted data over to the respawned player entity
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer original) || !(event.getEntity() instanceof ServerPlayer replacement)) return;
        // Ends the old entity's session without relocation and clears landings for both entities.
        finish(original, false); clearLanding(original); clearLanding(replacement); CompoundTag oldForge = original.getPersistentData(); CompoundTag newForge = replacement.getPersistentData();
        // Nothing is copied when the new entity lacks a PlayerPersisted compound.
        if (!newForge.m_128425_("PlayerPersisted", 10)) return;
        CompoundTag copied = newForge.m_128469_("PlayerPersisted").m_6426_();
        // Only this mod's entry is copied, onto a copy of the new entity's compound, so the other
        // entries there remain.
        if (oldForge.m_128425_("PlayerPersisted", 10)) { Tag own = oldForge.m_128469_("PlayerPersisted").m_128423_(KEY); if (own != null) copied.m_128365_(KEY, own.m_6426_()); }
        newForge.m_128365_("PlayerPersisted", copied);
    }
    /**
     * Settles anything still active from the last session, then syncs the client with 0 remaining.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { clearLanding(player); recover(player); project(player, 0); } }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) { clearLanding(player); recover(player); project(player, 0); } }
    /**
     * Ends every online player's session with relocation, then drops the server's state.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) finish(player, true); STATES.remove(event.getServer()); }
    /**
     * Removes the state again in case anything recreated it after stopping.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.remove(event.getServer()); }
}
