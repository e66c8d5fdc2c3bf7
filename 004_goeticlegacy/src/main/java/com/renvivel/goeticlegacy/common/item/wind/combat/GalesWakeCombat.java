/*
 * Runs Gale's Wake combat on the server side. Input packets drive a per-player
 * GalesWakeAttackState kept in SESSIONS by UUID, and each end-phase player tick advances that
 * state and resolves hits. Melee stages collect targets by sweep or thrust geometry and strike
 * each through m_5706_ while RESOLUTION is set, so allowAttack lets that one strike through and
 * refuses other attacks while controls holds. Blade stages launch a GalesWakeWindBladeEntity once
 * per attack. State changes go out as PacketGalesWakeState to the player and trackers, and
 * dimension change, respawn, logout and server stop cancel or drop sessions.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeEntity;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GalesWakeCombat {
    private GalesWakeCombat() {}
    /**
     * A session is created on the first accepted input while owns holds, removed on logout and
     * cleared on server stop.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    // Set while the combat system itself resolves a hit, so allowAttack can let exactly that attack through.
    private static final ThreadLocal<Resolution> RESOLUTION = new ThreadLocal<>();

    /**
     * weapon and slot hold what the attack was bound to, so tick can cancel when either changes
     * mid-attack; the hit ledger and sweep frame persist per attack serial.
     */
    private static final class Session {
        final GalesWakeAttackState state = new GalesWakeAttackState();
        ItemStack weapon;
        int slot;
        final GalesWakeHitLedger hits = new GalesWakeHitLedger();
        Vec3 sweepOrigin;
        Vec3 sweepForward;
        Vec3 sweepRight;
        double sweepReach;

        Session(ServerPlayer player) {
            bind(player);
        }

        void bind(ServerPlayer player) {
            weapon = player.m_21205_();
            slot = player.m_150109_().f_35977_;
        }
    }

    private static final class Resolution {
        final Player player;
        final Entity target;
        /**
         * Single use: allowAttack clears it after passing the matching target, so any later attack
         * inside the same resolution is refused.
         */
        boolean permit = true;

        Resolution(Player player, Entity target) {
            this.player = player;
            this.target = target;
        }
    }

    public static void cancelForUltimate(ServerPlayer player) {
        cancelPlayer(player);
    }

    public static boolean owns(Player player) {
        return player != null && player.m_21205_().m_41720_() instanceof GalesWakeItem &&
                player.m_21206_().m_41619_();
    }

    public static boolean controls(Player player) {
        return player != null && GalesWakeCombatRules.controls(owns(player), player.m_6117_(),
                player.m_6047_(), player.m_6069_(), player.m_21255_());
    }

    public static boolean eligible(Player player) {
        return controls(player) && player.m_6084_() && !player.m_5833_() &&
                !player.m_36335_().m_41519_(player.m_21205_().m_41720_());
    }

    public static boolean resolving(Player player) {
        Resolution resolution = RESOLUTION.get();
        return resolution != null && resolution.player == player;
    }

    /**
     * Checks run in order: the ultimate lock, an active resolution, controls, non-owners, the
     * session's recovery, and finally reach at stage 0.
     */
    public static boolean allowAttack(Player player, Entity target) {
        if (GalesWakeUltimate.locksAttacks(player)) {
            return false;
        }
        Resolution resolution = RESOLUTION.get();
        // During this player's resolution, only the first attack on the recorded target passes;
        // every other attack is denied.
        if (resolution != null && resolution.player == player) {
            if (resolution.permit && resolution.target == target) {
                resolution.permit = false;
                return true;
            }
            return false;
        }
        // While the weapon is under control, ordinary attacks are refused, so only resolved hits
        // land.
        if (controls(player)) {
            return false;
        }
        if (!owns(player)) {
            return true;
        }
        if (!player.m_9236_().f_46443_) {
            Session session = SESSIONS.get(player.m_20148_());
            if (session != null &&
                    session.state.recovering(player.m_9236_().m_46467_())) {
                return false;
            }
        }
        double reach = GalesWakeCombatRules.reach(
                player.m_21133_(ForgeMod.ENTITY_REACH.get()), 0);
        return target != null && GalesWakeTargeting.withinReach(player.m_146892_(),
                target.m_20191_(), reach);
    }

    public static void input(ServerPlayer player, PacketGalesWakeInput packet) {
        // Negative sequence numbers are dropped before any session is created.
        if (packet.sequence() < 0) {
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        // New sessions are only made for players that currently pass owns; inputs from others are
        // ignored.
        if (session == null) {
            if (!owns(player)) {
                return;
            }
            session = new Session(player);
            SESSIONS.put(player.m_20148_(), session);
        }
        // Stale or repeated packets are dropped without a sync.
        if (!session.state.acceptInput(packet.sequence())) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        boolean cancelled = false;
        switch (packet.action()) {
            case PRESS, REMOTE_PRESS -> {
                // A press that fails eligibility, the f_36096_ and f_36095_ equality or the
                // ultimate lock cancels the combo instead of being ignored, and the sync reports
                // it as cancelled.
                if (eligible(player) && player.f_36096_ == player.f_36095_ &&
                        !GalesWakeUltimate.locksAttacks(player)) {
                    // Rebinding only while idle keeps the weapon and slot of a running attack,
                    // which tick compares against.
                    if (session.state.attack() == null) {
                        session.bind(player);
                    }
                    session.state.press(now, player.m_21133_(Attributes.f_22283_),
                            packet.action() == PacketGalesWakeInput.Action.REMOTE_PRESS);
                } else {
                    session.state.cancel();
                    cancelled = true;
                }
            }
            case RELEASE -> session.state.release();
            case HEARTBEAT -> session.state.heartbeat(now);
            case CANCEL -> {
                session.state.cancel();
                cancelled = true;
            }
            default -> {
            }
        }
        // Every accepted input sends a state packet, even when nothing changed, so the client sees
        // its inputSequence echoed back.
        sync(player, session, cancelled);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick in the END phase, and only for ServerPlayer instances.
        if (event.phase != TickEvent.Phase.END ||
                !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null) {
            return;
        }
        // Cancels when eligibility or the f_36096_ equality fails, or when a running attack's
        // bound weapon or slot no longer matches; an idle, unheld session is left alone without a
        // sync.
        if (!eligible(player) || player.f_36096_ != player.f_36095_ ||
                session.state.attack() != null && (
                session.weapon != player.m_21205_() ||
                        session.slot != player.m_150109_().f_35977_
                )) {
            if (session.state.attack() != null || session.state.held()) {
                session.state.cancel();
                sync(player, session, true);
            }
            return;
        }
        // Snapshot, so a sync is sent only when this tick changed the revision.
        long revision = session.state.revision();
        session.state.tickWindows(player.m_9236_().m_46467_(),
                player.m_21133_(Attributes.f_22283_), window -> {
            // Eligibility is checked again inside the predicate; cancelling here leaves attack
            // changed, so sampleWindow does not mark it attempted.
            if (!eligible(player) || session.weapon != player.m_21205_()) {
                session.state.cancel();
                return false;
            }
            // begin succeeds only for an attack serial's first window, so a blade stage launches
            // at most once per attack, and the m_7967_ result becomes the window's hit result.
            if (GalesWakeAttackProfile.remote(window.attack().stage())) {
                if (!session.hits.begin(window.attack().serial())) {
                    return false;
                }
                return player.m_9236_().m_7967_(GalesWakeWindBladeEntity.launch(
                        player, window.attack().stage()));
            }
            // The swing geometry is captured once per attack so the whole sweep uses the same frame.
            if (session.hits.begin(window.attack().serial())) {
                // The origin is offset 0.35 downward, and sweepRight is a horizontal vector built
                // from the yaw angle.
                session.sweepOrigin = player.m_146892_().m_82520_(0.0D, -0.35D, 0.0D);
                session.sweepForward = player.m_20154_().m_82541_();
                double yaw = Math.toRadians(player.m_146908_());
                session.sweepRight = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
                session.sweepReach = reach(player, window.attack().stage());
            }
            // Stages 0 and 1 sweep through the window's progress slice; stage 2 checks a straight
            // thrust along sweepForward.
            List<Entity> targets = GalesWakeAttackProfile.sweeping(window.attack().stage()) ?
                    sweepTargets(player, session, window) : thrustTargets(player, session);
            boolean attempted = false;
            for (Entity target : targets) {
                if (!eligible(player) || session.weapon != player.m_21205_()) {
                    session.state.cancel();
                    return attempted;
                }
                // Part entities are keyed by their parent, so a multi-part entity is struck once
                // per attack.
                Entity identity = target instanceof PartEntity<?> part ? part.getParent() : target;
                // claim fails for an identity already struck in this attack serial.
                if (!session.hits.claim(identity.m_20148_())) {
                    continue;
                }
                attempted = true;
                // The previous resolution is restored in finally, so nested or throwing attacks
                // never leave RESOLUTION pointing at this target.
                Resolution previous = RESOLUTION.get();
                RESOLUTION.set(new Resolution(player, target));
                try {
                    player.m_5706_(target);
                } finally {
                    if (previous == null) {
                        RESOLUTION.remove();
                    } else {
                        RESOLUTION.set(previous);
                    }
                }
            }
            // True once any target was claimed, which makes sampleWindow mark the attack
            // attempted.
            return attempted;
        });
        // Catches cancels made inside the predicate and syncs them as cancelled.
        if (!eligible(player) || session.weapon != player.m_21205_()) {
            session.state.cancel();
            sync(player, session, true);
        } else if (revision != session.state.revision()) {
            sync(player, session, false);
        }
    }

    private static double reach(ServerPlayer player, int stage) {
        return GalesWakeCombatRules.reach(
                player.m_21133_(ForgeMod.ENTITY_REACH.get()), stage);
    }

    private record SweepTarget(Entity entity, double contact, double distance) {
    }

    /**
     * Candidates come from a cube around sweepOrigin padded by reach plus 1, filtered through the
     * listed checks. They are ordered by earliest contact, then m_20238_ distance, then m_19879_,
     * so the strike order is deterministic.
     */
    private static List<Entity> sweepTargets(ServerPlayer player, Session session,
                                             GalesWakeAttackState.HitWindow window) {
        ArrayList<SweepTarget> found = new ArrayList<>();
        // reach is 0 when the range attribute is non-finite or non-positive, and then nothing is
        // targeted.
        if (session.sweepReach <= 0.0D) {
            return List.of();
        }
        for (Entity entity : player.m_9236_().m_6249_(player,
                new AABB(session.sweepOrigin, session.sweepOrigin)
                        .m_82400_(session.sweepReach + 1.0D),
                candidate -> candidate.m_6087_() && !candidate.m_5833_() &&
                        candidate.m_6084_() && candidate.m_6097_())) {
            if (entity.m_20201_() == player.m_20201_() ||
                    !player.m_9236_().m_6857_().m_61937_(entity.m_20183_()) ||
                    entity instanceof Player other && !player.m_7099_(other)) {
                continue;
            }
            double contact = GalesWakeTargeting.sweepContact(session.sweepOrigin,
                    session.sweepForward, session.sweepRight, entity.m_20191_(),
                    session.sweepReach, window.attack().stage(), window.from(), window.to());
            if (Double.isFinite(contact)) {
                found.add(new SweepTarget(entity, contact,
                        entity.m_20238_(session.sweepOrigin)));
            }
        }
        found.sort(Comparator.comparingDouble(SweepTarget::contact)
                .thenComparingDouble(SweepTarget::distance)
                .thenComparingInt(target -> target.entity().m_19879_()));
        return found.stream().map(SweepTarget::entity).toList();
    }

    /**
     * Same filtering and ordering as sweepTargets, but over a box from the origin to origin plus
     * forward times reach, padded by 0.6.
     */
    private static List<Entity> thrustTargets(ServerPlayer player, Session session) {
        ArrayList<SweepTarget> found = new ArrayList<>();
        if (session.sweepReach <= 0.0D) {
            return List.of();
        }
        Vec3 end = session.sweepOrigin.m_82549_(
                session.sweepForward.m_82490_(session.sweepReach));
        for (Entity entity : player.m_9236_().m_6249_(player,
                new AABB(session.sweepOrigin, end).m_82400_(0.6D),
                candidate -> candidate.m_6087_() && !candidate.m_5833_() &&
                        candidate.m_6084_() && candidate.m_6097_())) {
            if (entity.m_20201_() == player.m_20201_() ||
                    !player.m_9236_().m_6857_().m_61937_(entity.m_20183_()) ||
                    entity instanceof Player other && !player.m_7099_(other)) {
                continue;
            }
            double contact = GalesWakeTargeting.thrustContact(session.sweepOrigin,
                    session.sweepForward, entity.m_20191_(), session.sweepReach);
            if (Double.isFinite(contact)) {
                found.add(new SweepTarget(entity, contact,
                        entity.m_20238_(session.sweepOrigin)));
            }
        }
        found.sort(Comparator.comparingDouble(SweepTarget::contact)
                .thenComparingDouble(SweepTarget::distance)
                .thenComparingInt(target -> target.entity().m_19879_()));
        return found.stream().map(SweepTarget::entity).toList();
    }

    private static PacketGalesWakeState packet(ServerPlayer player, Session session,
                                               boolean cancelled) {
        GalesWakeAttackState.Attack attack = session.state.attack();
        // With no running attack the packet carries stage -1 and zero start and duration.
        return new PacketGalesWakeState(player.m_9236_().m_46472_().m_135782_(), player.m_20148_(),
                session.state.revision(), session.state.serial(), session.state.inputSequence(),
                player.m_9236_().m_46467_(), attack == null ? -1 : attack.stage(),
                attack == null ? 0.0D : attack.start(),
                attack == null ? 0.0D : attack.duration(), session.state.nextStage(),
                session.state.lastEnd(), session.state.attempted(), cancelled,
                session.state.held());
    }

    private static void sync(ServerPlayer player, Session session, boolean cancelled) {
        // Goes to the acting player and every player tracking them.
        ModNetwork.INSTANCE.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                packet(player, session, cancelled));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking another receives that player's current session state,
        // marked not cancelled.
        if (!(event.getEntity() instanceof ServerPlayer watcher) ||
                !(event.getTarget() instanceof ServerPlayer actor)) {
            return;
        }
        Session session = SESSIONS.get(actor.m_20148_());
        if (session != null) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> watcher),
                    packet(actor, session, false));
        }
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.LeftClickBlock event) {
        // Block left-clicks are cancelled whenever controls holds.
        if (controls(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The session is dropped without a cancel sync.
        SESSIONS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        cancelPlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        cancelPlayer(event.getEntity());
    }

    /**
     * Only a ServerPlayer with a session is cancelled and synced; otherwise nothing happens.
     */
    private static void cancelPlayer(Player player) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null && player instanceof ServerPlayer server) {
            session.state.cancel();
            sync(server, session, true);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear();
        // Clears RESOLUTION only for the calling thread.
        RESOLUTION.remove();
    }
}
