/*
 * Runs wind-book flight sessions for each server and player: tryActivate starts one, every player
 * tick and server tick re-check it, and lifecycle events end it. Each change is sent to the owning
 * client as a PacketWindFlightState. A session ends once valid() fails or an event calls finish,
 * and a closing packet with remaining 0 goes to the player when they are still online. Activation
 * records the session, sends the first packet, and then sets both a service cooldown and the item
 * cooldown. Every packet sent carries the next value of a revision counter that all players on
 * that server share.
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
	 * Keys are held weakly, so this map does not keep a finished server reachable; the stopping
	 * and stopped handlers also remove the entry directly.
	 */
	private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

	/**
	 * sessions maps player UUID to live flight, cooldowns maps UUID to the clock value at which
	 * activation is allowed again, and revision only grows, by one per packet actually sent.
	 */
	private static final class State {
		final Map<UUID, Session> sessions = new HashMap<>();
		final Map<UUID, Long> cooldowns = new HashMap<>();
		long revision;
	}

	private static final class Session {
		/**
		 * Captures the starting dimension, a lease with a fresh random token started at now, and
		 * the clock value of the last packet, used to space out refreshes.
		 */
		final ResourceKey<Level> dimension; final WindFlightLease lease; long lastProjection;
		Session(ServerPlayer player, long now) { dimension = player.m_9236_().m_46472_(); lease = new WindFlightLease(UUID.randomUUID(), now); lastProjection = now; }
	}

	private WindFlightService() {}

	public static boolean isActive(Player player) {
		if (player instanceof ServerPlayer serverPlayer) return isActive(serverPlayer);
		// ClientDistUtil is reached only when the level is client-side and the dist is client,
		// because && stops at the first false.
		return player.m_9236_().f_46443_ && FMLEnvironment.dist.isClient() && ClientDistUtil.isWindFlightActive(player);
	}

	/**
	 * All timing here reads this one server clock, so cooldowns, lease checks and the refresh
	 * spacing share the same tick units.
	 */
	private static long now(MinecraftServer server) { return server.m_129783_().m_46467_(); }

	public static boolean tryActivate(ServerPlayer player, InteractionHand hand) {
		if (!current(player) || !poseCompatible(player)) return false;
		ItemStack used = player.m_21120_(hand);
		if (!enabledBook(used) || !hasBook(player) || player.m_36335_().m_41519_(used.m_41720_())) return false;
		State state = STATES.computeIfAbsent(player.f_8924_, ignored -> new State());
		long now = now(player.f_8924_);
		// Without a stored cooldown the default Long.MIN_VALUE lets any now pass. Example:
		// activated at 1000 with a cooldown of 200, a retry at 1150 is refused and one at 1200
		// succeeds once the session has ended.
		if (state.sessions.containsKey(player.m_20148_()) || now < state.cooldowns.getOrDefault(player.m_20148_(), Long.MIN_VALUE)) return false;
		int cooldown = Config.read(Config.BOOKS.galeFlightCooldownTicks);
		Session session = new Session(player, now);
		// The session is stored before the first packet. Cooldowns are written only after a
		// successful send, so a failed send leaves no session and no cooldown, and the player can
		// retry.
		state.sessions.put(player.m_20148_(), session);
		// Drop the session again if the initial state packet cannot be sent.
		try {
			project(player, state, session, session.lease.remaining(now));
		} catch (RuntimeException | Error failure) {
			state.sessions.remove(player.m_20148_());
			throw failure;
		}
		state.cooldowns.put(player.m_20148_(), now + cooldown);
		player.m_36335_().m_41524_(used.m_41720_(), cooldown);
		return true;
	}

	private static boolean enabledBook(ItemStack stack) {
		return !stack.m_41619_() && stack.m_41720_() instanceof WindBookItem && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack);
	}

	private static boolean hasBook(ServerPlayer player) {
		return ItemEffectQuery.book(player, WindFlightService::enabledBook).isPresent();
	}

	private static boolean current(ServerPlayer player) {
		// The player list must map the UUID to this exact object, so a ServerPlayer instance the
		// list no longer holds, such as one replaced on respawn, fails.
		return ItemEffectQuery.available(player)
				&& player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
	}

	public static boolean poseCompatible(Player player) {
		Vec3 velocity = player.m_20184_();
		// Runs at activation and again on every check through valid(). The finite checks on the
		// movement attribute and each velocity component reject NaN or infinite values.
		return player.m_6084_()
				&& !player.m_213877_()
				&& !player.m_7500_()
				&& !player.m_5833_()
				&& !player.m_150110_().f_35935_
				&& !player.m_20068_()
				&& !player.f_19794_
				&& !VizierShadowProjection.authorized(player)
				&& !player.m_20159_()
				&& !player.m_5803_()
				&& !player.m_21255_()
				&& !player.m_21209_()
				&& !player.m_6147_()
				&& !player.m_21023_(MobEffects.f_19620_)
				&& !player.m_21023_(MobEffects.f_19591_)
				&& (player.m_20089_() == Pose.STANDING || player.m_20089_() == Pose.CROUCHING || player.m_20089_() == Pose.SWIMMING)
				&& player.m_9236_().m_46805_(player.m_20183_())
				&& Double.isFinite(player.m_21133_(Attributes.f_22279_))
				&& Double.isFinite(velocity.f_82479_) && Double.isFinite(velocity.f_82480_) && Double.isFinite(velocity.f_82481_);
	}

	private static boolean valid(ServerPlayer player, Session session) {
		// The session ends when any clause fails: a player object the list no longer holds, a
		// changed dimension, an inactive lease, an incompatible pose, or no enabled book found by
		// the query.
		return current(player)
				&& session.dimension.equals(player.m_9236_().m_46472_())
				&& session.lease.active(now(player.f_8924_))
				&& poseCompatible(player)
				&& hasBook(player);
	}

	public static boolean isActive(ServerPlayer player) {
		State state = STATES.get(player.f_8924_);
		Session session = state == null ? null : state.sessions.get(player.m_20148_());
		return session != null && valid(player, session);
	}

	private static void project(ServerPlayer player, State state, Session session, int remaining) {
		// The revision increment sits inside the packet argument, so a player without a connection
		// gets no packet and the counter does not advance.
		if (player.f_8906_ != null)
			ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
					new PacketWindFlightState(player.m_20148_(), session.dimension.m_135782_(), session.lease.token(),
							++state.revision, remaining));
	}

	private static void finish(ServerPlayer player) {
		State state = STATES.get(player.f_8924_);
		// Removing before sending means that several lifecycle events firing for one player send
		// the closing packet at most once.
		Session session = state == null ? null : state.sessions.remove(player.m_20148_());
		if (session != null) project(player, state, session, 0);
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer player)) return;
		State state = STATES.get(player.f_8924_);
		Session session = state == null ? null : state.sessions.get(player.m_20148_());
		if (session == null) return;
		// Validity is checked in both tick phases, so an invalid session ends in the first phase
		// where it fails.
		if (!valid(player, session)) { finish(player); return; }
		long now = now(player.f_8924_);
		// Refreshes go out only in END phase and at most once per 20 ticks. Example: last sent at
		// 500, the next ones go out at 520, 540 and so on.
		if (event.phase == TickEvent.Phase.END && now - session.lastProjection >= 20L) {
			session.lastProjection = now;
			project(player, state, session, session.lease.remaining(now));
		}
	}

	@SubscribeEvent
	public static void serverTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		State state = STATES.get(event.getServer());
		if (state == null) return;
		long now = now(event.getServer());
		// Expired cooldowns are pruned here, so the map holds only players still waiting.
		state.cooldowns.entrySet().removeIf(entry -> now >= entry.getValue());
		Iterator<Map.Entry<UUID, Session>> iterator = state.sessions.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Session> entry = iterator.next();
			ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
			// This sweep also ends sessions whose player is no longer in the list; those are
			// dropped without a packet because there is no one to send to.
			if (player == null || !valid(player, entry.getValue())) {
				Session session = entry.getValue();
				// Removal goes through the iterator, so the map is not changed behind the loop.
				iterator.remove();
				if (player != null) project(player, state, session, 0);
			}
		}
	}

	/**
	 * Each lifecycle handler from here on ends any running flight; death and dimension travel
	 * listen at LOWEST priority.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void travel(EntityTravelToDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }

	@SubscribeEvent
	public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer player) finish(player); }

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }

	@SubscribeEvent
	public static void mount(EntityMountEvent event) { if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player) finish(player); }

	/**
	 * Finishing on login clears any entry still stored under this UUID from an earlier connection.
	 */
	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }

	/**
	 * Both stopping and stopped remove the state, so the later of the two calls finds nothing to
	 * remove.
	 */
	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) { STATES.remove(event.getServer()); }

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) { STATES.remove(event.getServer()); }
}
