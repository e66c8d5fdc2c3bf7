/*
 * Runs the server side of wind flight. tryActivate opens a per-player Session holding a
 * WindFlightLease and a Motion, stores it in a per-server State and sends the player a
 * PacketWindFlightState through project. Client samples reach the lease through acceptInput, and
 * control hands out the Motion together with the freshest input. Every query re-checks valid, so a
 * session stops counting as soon as a condition fails. tick and serverTick then remove it and send
 * a packet with zero remaining, and so do the death, logout, dimension, respawn, clone, mount and
 * login handlers.
 */
package com.renvivel.goeticlegacy.common.item.book.windflight;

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
import net.minecraft.resources.ResourceLocation;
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

/** Server lease service for the carried guide-book wind-flight mode. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WindFlightService {
    /**
     * One State per server, held under weak keys so an entry can be collected once its server is
     * no longer referenced; the stopping and stopped handlers also remove it explicitly.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    /**
     * Every lease time, cooldown and resend interval in this class is measured against this one
     * per-server clock.
     */
    private static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * Server players go to the session lookup below; otherwise, when f_46443_ is set and the
     * distribution is the client, ClientDistUtil supplies the control, and any other case returns
     * null.
     */
    public static WindFlightKinematics.Control control(Player player) {
        if (player instanceof ServerPlayer serverPlayer) return control(serverPlayer);
        return player.m_9236_().f_46443_ && FMLEnvironment.dist.isClient() ? ClientDistUtil.windFlightControl(player) : null;
    }

    /**
     * Sessions and cooldowns are keyed by player UUID; revision is a single counter shared by all
     * players of the server and only grows, one step per packet sent by project.
     */
    private static final class State {
        final Map<UUID, Session> sessions = new HashMap<>();
        final Map<UUID, Long> cooldowns = new HashMap<>();
        long revision;
    }

    /**
     * dimension is fixed at activation and compared by valid and acceptInput, so any change of
     * dimension ends the session; lastProjection starts at the activation tick, so the first
     * periodic resend comes 20 ticks later.
     */
    private static final class Session {
        final ResourceKey<Level> dimension;
        final WindFlightLease lease;
        final WindFlightKinematics.Motion motion = new WindFlightKinematics.Motion();
        long lastProjection;
        Session(ServerPlayer player, long now) {
            this.dimension = player.m_9236_().m_46472_();
            this.lease = new WindFlightLease(UUID.randomUUID(), now);
            this.lastProjection = now;
        }
    }

    private WindFlightService() {}

    /**
     * All checks run before the session is stored, the session is stored before the first packet,
     * and both cooldowns are set only after that packet goes out without throwing. A missing
     * cooldown entry reads as Long.MIN_VALUE, which no tick is below. Activating at tick 1000
     * gives a lease ending at 1100 and a server cooldown until 1200.
     */
    public static boolean tryActivate(ServerPlayer player, InteractionHand hand) {
        if (!current(player) || !poseCompatible(player)) return false;
        final ItemStack used = player.m_21120_(hand);
        if (!enabledBook(used) || !hasBook(player) || player.m_36335_().m_41519_(used.m_41720_())) return false;
        final State state = STATES.computeIfAbsent(player.f_8924_, ignored -> new State());
        final long now = now(player.f_8924_);
        if (state.sessions.containsKey(player.m_20148_())
            || now < state.cooldowns.getOrDefault(player.m_20148_(), Long.MIN_VALUE)) return false;
        final Session session = new Session(player, now);
        state.sessions.put(player.m_20148_(), session);
        try {
            project(player, state, session, session.lease.remaining(now));
        } catch (RuntimeException | Error exception) {
            state.sessions.remove(player.m_20148_());
            throw exception;
        }
        state.cooldowns.put(player.m_20148_(), now + WindFlightLease.COOLDOWN_TICKS);
        player.m_36335_().m_41524_(used.m_41720_(), WindFlightLease.COOLDOWN_TICKS);
        return true;
    }

    /**
     * Serves both as the check on the activating stack and as the filter hasBook passes to
     * ItemEffectQuery.
     */
    private static boolean enabledBook(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof WindBookItem && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack);
    }

    /**
     * valid checks this rather than the activating hand, so a session lasts only as long as
     * ItemEffectQuery finds some enabled book.
     */
    private static boolean hasBook(ServerPlayer player) {
        return ItemEffectQuery.book(player, WindFlightService::enabledBook).isPresent();
    }

    /**
     * The player list must return this very object for the UUID, not merely another player with
     * the same UUID, so an older instance of a player fails.
     */
    private static boolean current(ServerPlayer player) {
        return ItemEffectQuery.available(player)
            && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    /**
     * Every check must pass: the pose must be STANDING or CROUCHING, a player authorized by
     * VizierShadowProjection is refused, and the f_22279_ attribute value and all three velocity
     * components must be finite.
     */
    public static boolean poseCompatible(Player p) {
        Vec3 v = p.m_20184_();
        return p.m_6084_() && !p.m_213877_() && !p.m_7500_() && !p.m_5833_()
            && !p.m_150110_().f_35935_ && !p.m_20068_() && !p.f_19794_
            && !VizierShadowProjection.authorized(p)
            && !p.m_20159_() && !p.m_5803_() && !p.m_21255_() && !p.m_21209_()
            && !p.m_6069_() && !p.isInFluidType() && !p.m_6147_() && !p.m_21023_(MobEffects.f_19620_)
            && !p.m_21023_(MobEffects.f_19591_) && (p.m_20089_() == Pose.STANDING || p.m_20089_() == Pose.CROUCHING)
            && p.m_9236_().m_46805_(p.m_20183_()) && Double.isFinite(p.m_21133_(Attributes.f_22279_))
            && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    /**
     * isActive, control, acceptInput and tick all call this, so a session that breaks any rule is
     * treated as inactive at once, even before tick or serverTick removes it.
     */
    private static boolean valid(ServerPlayer player, Session session) {
        return current(player) && session.dimension.equals(player.m_9236_().m_46472_())
            && session.lease.active(now(player.f_8924_)) && poseCompatible(player) && hasBook(player);
    }

    public static boolean isActive(ServerPlayer player) {
        State s = STATES.get(player.f_8924_);
        Session session = s == null ? null : s.sessions.get(player.m_20148_());
        return session != null && valid(player, session);
    }

    /**
     * The returned Control carries the session's own Motion, so velocity persists across calls,
     * and the lease input, which is NEUTRAL once the last sample is more than one tick old.
     */
    public static WindFlightKinematics.Control control(ServerPlayer player) {
        State s = STATES.get(player.f_8924_);
        Session session = s == null ? null : s.sessions.get(player.m_20148_());
        return session == null || !valid(player, session) ? null
            : new WindFlightKinematics.Control(session.motion, session.lease.input(now(player.f_8924_)));
    }

    /**
     * Drops the sample unless a valid session exists and the given dimension matches the session's
     * location; the lease then applies its token, sequence and once-per-tick rules, and its result
     * is ignored.
     */
    public static void acceptInput(ServerPlayer player, ResourceLocation dimension, UUID token, long sequence, WindFlightInput input) {
        State s = STATES.get(player.f_8924_);
        Session session = s == null ? null : s.sessions.get(player.m_20148_());
        if (session != null && session.dimension.m_135782_().equals(dimension) && valid(player, session))
            session.lease.accept(token, sequence, now(player.f_8924_), input);
    }

    /**
     * Nothing is sent while f_8906_ is null; the revision rises before each send, so every packet
     * from this server carries a larger number than the ones before it.
     */
    private static void project(ServerPlayer player, State state, Session session, int remaining) {
        if (player.f_8906_ != null) ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketWindFlightState(
            player.m_20148_(), session.dimension.m_135782_(), session.lease.token(), ++state.revision, remaining));
    }

    /**
     * Removes the session and reports zero remaining, but leaves the cooldown in place; with no
     * session present it does nothing, so calls from several events for the same player end it
     * only once.
     */
    private static void finish(ServerPlayer player) {
        State s = STATES.get(player.f_8924_);
        Session session = s == null ? null : s.sessions.remove(player.m_20148_());
        if (session != null) project(player, s, session, 0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Validity is checked in both phases, while the remaining-time resend happens only in END
        // and at most every 20 ticks, for example at 1020 and 1040 for a flight activated at 1000.
        if (!(event.player instanceof ServerPlayer player)) return;
        State s = STATES.get(player.f_8924_);
        Session session = s == null ? null : s.sessions.get(player.m_20148_());
        if (session == null) return;
        if (!valid(player, session)) { finish(player); return; }
        long now = now(player.f_8924_);
        if (event.phase == TickEvent.Phase.END && now - session.lastProjection >= 20L) {
            session.lastProjection = now;
            project(player, s, session, session.lease.remaining(now));
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        State s = STATES.get(event.getServer());
        if (s == null) return;
        long now = now(event.getServer());
        // A cooldown is purged once the clock reaches its end tick.
        s.cooldowns.entrySet().removeIf(entry -> now >= entry.getValue());
        Iterator<Map.Entry<UUID, Session>> sessions = s.sessions.entrySet().iterator();
        while (sessions.hasNext()) {
            Map.Entry<UUID, Session> entry = sessions.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // Sessions whose player is no longer found or fails valid are removed through the
            // iterator, which keeps the loop legal while the map shrinks; the end packet goes out
            // only if the player is still present.
            if (player != null && valid(player, entry.getValue())) continue;
            Session session = entry.getValue();
            sessions.remove();
            if (player != null) project(player, s, session, 0);
        }
    }

    /**
     * LOWEST priority makes this run after the event's other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
    }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void travel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
    }
    @SubscribeEvent public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // The original player is used; finish looks the session up by that player's UUID.
        if (event.getOriginal() instanceof ServerPlayer player) finish(player);
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
    }
    @SubscribeEvent public static void mount(EntityMountEvent event) {
        if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player) finish(player);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Ending on login clears any session still stored under this UUID from an earlier player
        // instance.
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { STATES.remove(event.getServer()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.remove(event.getServer()); }
}
