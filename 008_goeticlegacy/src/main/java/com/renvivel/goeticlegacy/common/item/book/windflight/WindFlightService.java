/*
 * Runs wind-book flight on the server, keeping per-server sessions and cooldowns keyed by player
 * UUID. tryActivate checks the player, the held book and the cooldowns, then opens a session,
 * sends its state to the client, and only then starts the cooldown. Each player tick re-checks the
 * session and resends the state every 20 ticks. A server-tick sweep drops expired cooldowns and
 * invalid sessions. Death, travel, respawn, mounting, login and logout all end the flight through
 * finish, which tells the client that no time is left.
 */
package com.renvivel.goeticlegacy.common.item.book.windflight;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.book.VizierShadowProjection;
import com.renvivel.goeticlegacy.common.item.book.WindBookItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WindFlightService {
	/**
	 * Holds all flight data for one server, where revision rises by one for each state packet sent
	 * from it.
	 */
	private static final class State {
		final Map<UUID,Session> sessions = new HashMap<>();
		final Map<UUID,Long> cooldowns = new HashMap<>();
		long revision;
	}
	/**
	 * Stores the dimension at activation so that any later change of dimension fails valid;
	 * lastProjection is the tick of the last packet sent.
	 */
	private static final class Session {
		final ResourceKey<Level> dimension;
		final WindFlightLease lease;
		long lastProjection;
		Session(ServerPlayer player, long now) {
			this.dimension = player.m_9236_().m_46472_();
			this.lease = new WindFlightLease(UUID.randomUUID(), now);
			this.lastProjection = now;
		}
	}
	/**
	 * A WeakHashMap key does not keep a server reachable on its own, and the stop events also
	 * remove the entry directly.
	 */
	private static final Map<MinecraftServer,State> STATES = new WeakHashMap<>();
	private WindFlightService() {}
	/**
	 * For client-side players this defers to ClientDistUtil, but only when the level's f_46443_ is
	 * set and the code is running on the client dist.
	 */
	public static boolean isActive(Player player) {
		if (player instanceof ServerPlayer serverPlayer) return isActive(serverPlayer);
		return player.m_9236_().f_46443_ && FMLEnvironment.dist.isClient() && ClientDistUtil.isWindFlightActive(player);
	}
	/**
	 * Every player is measured against one server-wide tick value, so leases and cooldowns compare
	 * the same way whatever dimension the player is in.
	 */
	private static long now(MinecraftServer server) { return server.m_129783_().m_46467_(); }
	/**
	 * The checks run in order: player and pose, then the held stack, then a carried enabled book,
	 * then the item cooldown, then the session and personal cooldown. The session is registered
	 * before the first packet and the cooldown is set only after it.
	 */
	public static boolean tryActivate(ServerPlayer player, InteractionHand hand) {
		if (!current(player) || !poseCompatible(player)) return false;
		ItemStack used = player.m_21120_(hand);
		if (!enabledBook(used) || !hasBook(player) || player.m_36335_().m_41519_(used.m_41720_())) return false;
		State state = STATES.computeIfAbsent(player.f_8924_, ignored -> new State());
		long now = now(player.f_8924_);
		// A missing cooldown entry defaults to Long.MIN_VALUE, so it never blocks; a second
		// activation while a session exists is refused.
		if (state.sessions.containsKey(player.m_20148_()) || now < state.cooldowns.getOrDefault(player.m_20148_(), Long.MIN_VALUE)) return false;
		int cooldown = Config.read(Config.BOOKS.galeFlightCooldownTicks);
		Session session = new Session(player, now); state.sessions.put(player.m_20148_(), session);
		// If sending fails, the session is removed and the failure rethrown, so no cooldown is
		// recorded and the player can try again.
		try { project(player, state, session, session.lease.remaining(now)); }
		catch (RuntimeException | Error failure) { state.sessions.remove(player.m_20148_()); throw failure; }
		// The same cooldown length goes both into the service map and onto the item's cooldown for
		// the used book's item.
		state.cooldowns.put(player.m_20148_(), now + cooldown); player.m_36335_().m_41524_(used.m_41720_(), cooldown); return true;
	}
	private static boolean enabledBook(ItemStack stack) { return !stack.m_41619_() && stack.m_41720_() instanceof WindBookItem && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack);}
	private static boolean hasBook(ServerPlayer player) { return ItemEffectQuery.book(player, WindFlightService::enabledBook).isPresent(); }
	// The player must be the one currently registered in the player list (not a stale instance).
	private static boolean current(ServerPlayer player) { return ItemEffectQuery.available(player) && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player; }
	/**
	 * Every listed condition must hold. Among them: the pose must be STANDING or CROUCHING,
	 * VizierShadowProjection must not authorize the player, the player must not be in a fluid
	 * type, and one attribute value and all three velocity components must be finite, so NaN or
	 * infinite values can neither start nor sustain a flight.
	 */
	public static boolean poseCompatible(Player player) {
		Vec3 velocity = player.m_20184_(); return player.m_6084_() && !player.m_213877_() && !player.m_7500_() && !player.m_5833_() && !player.m_150110_().f_35935_ && !player.m_20068_() && !player.f_19794_ && !VizierShadowProjection.authorized(player) && !player.m_20159_() && !player.m_5803_() && !player.m_21255_() && !player.m_21209_() && !player.isInFluidType() && !player.m_6147_() && !player.m_21023_(MobEffects.f_19620_) && !player.m_21023_(MobEffects.f_19591_) && (player.m_20089_() == Pose.STANDING || player.m_20089_() == Pose.CROUCHING) && player.m_9236_().m_46805_(player.m_20183_()) && Double.isFinite(player.m_21133_(Attributes.f_22279_)) && Double.isFinite(velocity.f_82479_) && Double.isFinite(velocity.f_82480_) && Double.isFinite(velocity.f_82481_);
	}
	/**
	 * Re-checks everything a session depends on: the same registered player instance, the starting
	 * dimension, the lease window, the pose, and a carried enabled book.
	 */
	private static boolean valid(ServerPlayer player, Session session) { return current(player) && session.dimension.equals(player.m_9236_().m_46472_()) && session.lease.active(now(player.f_8924_)) && poseCompatible(player) && hasBook(player); }
	/**
	 * Returns false when a session exists but no longer passes valid, even though the session
	 * stays stored until a tick removes it.
	 */
	public static boolean isActive(ServerPlayer player) { State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.get(player.m_20148_()); return session != null && valid(player, session); }
	// Sends the current flight state to the owning client; a remaining of 0 ends the flight there.
	private static void project(ServerPlayer player, State state, Session session, int remaining) { if (player.f_8906_ != null) ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketWindFlightState(player.m_20148_(), session.dimension.m_135782_(), session.lease.token(), ++state.revision, remaining)); }
	/**
	 * Only a session that was actually removed triggers the zero packet, so repeated calls for one
	 * player send at most one packet.
	 */
	private static void finish(ServerPlayer player) { State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.remove(player.m_20148_()); if (session != null) project(player, state, session, 0); }
	/**
	 * Validity is checked in both tick phases, but periodic resends happen only in END. For a
	 * start at 1000, resends go out at 1020, 1040 and so on, each carrying the remaining lease
	 * ticks.
	 */
	@SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer player)) return; State state = STATES.get(player.f_8924_); Session session = state == null ? null : state.sessions.get(player.m_20148_()); if (session == null) return;
		if (!valid(player, session)) { finish(player); return; } long now = now(player.f_8924_);
		// Resending the remaining lease ticks at least every 20 ticks keeps the client's countdown
		// close to the server's.
		if (event.phase == TickEvent.Phase.END && now - session.lastProjection >= 20) { session.lastProjection = now; project(player, state, session, session.lease.remaining(now)); }
	}
	/**
	 * Cooldowns whose end tick has been reached are dropped here. Sessions are dropped when their
	 * player is no longer in the player list or fails valid, and only a player still online is
	 * sent the zero packet. Removal goes through the iterator so the map can be changed during the
	 * loop.
	 */
	@SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return; State state = STATES.get(event.getServer()); if (state == null) return; long now = now(event.getServer());
		state.cooldowns.entrySet().removeIf(cooldownEntry -> now >= cooldownEntry.getValue()); Iterator<Map.Entry<UUID,Session>> iterator = state.sessions.entrySet().iterator();
		while (iterator.hasNext()) { Map.Entry<UUID,Session> entry = iterator.next(); ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey()); if (player != null && valid(player, entry.getValue())) continue; Session session = entry.getValue(); iterator.remove(); if (player != null) project(player, state, session, 0); }
	}
	/**
	 * With LOWEST priority this runs after the other handlers. Because Forge does not deliver
	 * cancelled events to handlers by default, a death cancelled earlier leaves the flight
	 * running.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }
	/**
	 * Like death, this runs last and is skipped when the travel event is cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST) public static void travel(EntityTravelToDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }
	@SubscribeEvent public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }
	/**
	 * The session is removed by the original player's UUID, which the new instance shares.
	 */
	@SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer player) finish(player); }
	@SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }
	@SubscribeEvent public static void mount(EntityMountEvent event) { if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player) finish(player); }
	/**
	 * Clears any session still stored under this UUID when the player joins.
	 */
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }
	@SubscribeEvent public static void stopping(ServerStoppingEvent event) { STATES.remove(event.getServer()); }
	/**
	 * Both stop events remove the state, so the second removal does nothing.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.remove(event.getServer()); }
}
