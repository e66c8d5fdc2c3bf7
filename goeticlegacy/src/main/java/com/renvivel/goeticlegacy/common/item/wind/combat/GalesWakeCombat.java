/*
 * Runs the blade's server-side combat. Input packets feed a per-player GalesWakeAttackState, and
 * the END player tick advances it, resolving each hit window. Remote stages launch a wind blade
 * entity, and melee stages scan sweep or thrust targets and attack them. Every change is sent to
 * the player and their trackers as a state packet. allowAttack gates other attacks, and uses a
 * thread-local Resolution so that only the blade's own hit gets through. A session is made on the
 * first input while holding the blade, cancelled on dimension change or respawn, and dropped at
 * logout or server stop.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeEntity;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeState;
import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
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
    /**
     * Live sessions keyed by player UUID; entries are added by input and removed only at logout or
     * server stop.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Set only around each blade hit's m_5706_ call, so allowAttack, when it is reached from
     * inside that call on the same thread, can tell the blade's own hit apart.
     */
    private static final ThreadLocal<Resolution> RESOLUTION = new ThreadLocal<>();

    private GalesWakeCombat() {}

    private static final class Session {
        final GalesWakeAttackState state = new GalesWakeAttackState();
        /**
         * Stack and selected slot captured by bind; tick cancels a running attack once the
         * main-hand stack is no longer this same object or the slot has changed.
         */
        ItemStack weapon;
        int slot;
        final GalesWakeHitLedger hits = new GalesWakeHitLedger();
        /**
         * The sweep frame is fixed when an attack's first window begins, so later windows of that
         * attack test against the same aim.
         */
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
         * Cleared by the first allowAttack call for the target, so the hit resolves once.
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

    public static boolean hasBlade(Player p) {
        return p != null && p.m_21205_().m_41720_() instanceof GalesWakeItem;
    }

    public static boolean owns(Player p) {
        // Owning also needs m_41619_ to be true for the offhand stack.
        return hasBlade(p) && p.m_21206_().m_41619_();
    }

    public static boolean controls(Player p) {
        return p != null && GalesWakeCombatRules.controls(
                owns(p), p.m_6117_(), p.m_6047_(), p.m_6069_(), p.m_21255_());
    }

    public static boolean eligible(Player p) {
        return eligible(p, false);
    }

    public static boolean controlsRemote(Player p) {
        // Unlike controls, this skips the offhand, crouching, swimming and fall-flying checks.
        return hasBlade(p) && !p.m_6117_();
    }

    public static boolean eligible(Player p, boolean remote) {
        // Through cooldownAllows, the m_41519_ flag for the held item blocks only remote attacks.
        return (remote ? controlsRemote(p) : controls(p)) && p.m_6084_() && !p.m_5833_()
                && GalesWakeCombatRules.cooldownAllows(remote,
                p.m_36335_().m_41519_(p.m_21205_().m_41720_()));
    }

    private static boolean eligible(Player p, Session s) {
        var attack = s.state.attack();
        // Judges by the running attack's stage when there is one, otherwise by the kind of the
        // last press.
        return eligible(p, attack != null ? GalesWakeAttackProfile.remote(attack.stage()) : s.state.remote());
    }

    public static boolean resolving(Player p) {
        Resolution r = RESOLUTION.get();
        return r != null && r.player == p;
    }

    public static boolean allowAttack(Player p, Entity target) {
        // Checks run in a fixed order: ultimate lock, blade resolution, blade control, then
        // recovery and reach for a held blade; the first one that returns decides.
        if (GalesWakeUltimate.locksAttacks(p)) {
            return false;
        }

        Resolution r = RESOLUTION.get();
        if (r != null && r.player == p) {
            // While a blade hit is being resolved, only its own target gets through, and only once.
            if (r.permit && r.target == target) {
                r.permit = false;
                return true;
            }

            return false;
        }

        // Vanilla melee is replaced while the blade controls attacks.
        if (controls(p)) {
            return false;
        }

        if (!hasBlade(p)) {
            return true;
        }

        // Recovery is read only when the level's f_46443_ is false, because SESSIONS is filled
        // only from ServerPlayer input.
        if (!p.m_9236_().f_46443_) {
            Session session = SESSIONS.get(p.m_20148_());
            if (session != null && session.state.recovering(p.m_9236_().m_46467_())) {
                return false;
            }
        }

        if (!owns(p)) {
            return true;
        }

        // Uses stage 0's reach rule for this check outside a blade hit.
        double reach = GalesWakeCombatRules.reach(
                p.m_21133_(ForgeMod.ENTITY_REACH.get()), 0);
        return target != null && GalesWakeTargeting.withinReach(
                p.m_146892_(), target.m_20191_(), reach);
    }

    public static void input(ServerPlayer p, PacketGalesWakeInput packet) {
        // Negative sequences are dropped before a session is looked up or made.
        if (packet.sequence() < 0) {
            return;
        }

        Session s = SESSIONS.get(p.m_20148_());
        if (s == null) {
            // Only a player holding the blade may start a session.
            if (!hasBlade(p)) {
                return;
            }

            s = new Session(p);
            SESSIONS.put(p.m_20148_(), s);
        }

        // Stale or repeated packets stop here, before any action runs.
        if (!s.state.acceptInput(packet.sequence())) {
            return;
        }

        long now = p.m_9236_().m_46467_();
        boolean cancelled = false;

        switch (packet.action()) {
            case PRESS, REMOTE_PRESS -> {
                // An unusable press cancels the whole state instead of being ignored, and the sync
                // below reports it as cancelled.
                if (!eligible(p, packet.action() == PacketGalesWakeInput.Action.REMOTE_PRESS)
                        || p.f_36096_ != p.f_36095_
                        || GalesWakeUltimate.locksAttacks(p)) {
                    s.state.cancel();
                    cancelled = true;
                } else {
                    // Rebinding only between attacks keeps a running attack's weapon check tied to
                    // the stack it started with.
                    if (s.state.attack() == null) {
                        s.bind(p);
                    }
                    s.state.press(now, p.m_21133_(Attributes.f_22283_),
                            packet.action() == PacketGalesWakeInput.Action.REMOTE_PRESS);
                }
            }
            case RELEASE -> s.state.release();
            case HEARTBEAT -> s.state.heartbeat(now);
            case CANCEL -> {
                s.state.cancel();
                cancelled = true;
            }
        }

        // Each accepted input is synced, release and heartbeat included, so the packet carries the
        // latest inputSequence.
        sync(p, s, cancelled);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, at END and only for a ServerPlayer with a session.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) {
            return;
        }

        Session s = SESSIONS.get(p.m_20148_());
        if (s == null) {
            return;
        }

        // Weapon and slot are compared only while an attack runs, so swapping between attacks is
        // allowed.
        boolean valid = eligible(p, s) && p.f_36096_ == p.f_36095_
                && (s.state.attack() == null
                || (s.weapon == p.m_21205_()
                && s.slot == p.m_150109_().f_35977_));

        if (!valid) {
            // Sends a cancel only when there was something to cancel, so an invalid idle session
            // does not send a packet on every tick.
            if (s.state.attack() != null || s.state.held()) {
                s.state.cancel();
                sync(p, s, true);
            }
            return;
        }

        // Snapshot so that a sync is sent below only if this tick changed the state.
        long revision = s.state.revision();
        s.state.tickWindows(p.m_9236_().m_46467_(), p.m_21133_(Attributes.f_22283_), window -> {
            // The player can change between windows; cancelling here ends the attack, and
            // returning false leaves attempted unset.
            if (!eligible(p, s) || s.weapon != p.m_21205_()) {
                s.state.cancel();
                return false;
            }

            if (GalesWakeAttackProfile.remote(window.attack().stage())) {
                // begin fails once this attack serial has already begun, so each remote attack
                // launches at most one blade.
                if (!s.hits.begin(window.attack().serial())) {
                    return false;
                }

                // flat is true when the player may attack remotely but fails controls, e.g. while
                // crouching.
                boolean flat = !controls(p);
                boolean launched = p.m_9236_().m_7967_(
                        GalesWakeWindBladeEntity.launch(p, window.attack().stage(), flat));
                if (launched) {
                    p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            ModSounds.GALESWAKE_BASIC_WIND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                if (launched && flat) {
                    // Swing only once the projectile has actually spawned.
                    p.m_21011_(InteractionHand.MAIN_HAND, true);
                }
                // Only a spawned blade counts as an attempt; otherwise a later tick may test the
                // window again.
                return launched;
            }

            // The first window of an attack serial plays the swish and fixes the sweep frame;
            // later windows reuse that frame.
            boolean started = s.hits.begin(window.attack().serial());
            if (started) {
                p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        ModSounds.GALESWAKE_BASIC_SWISH.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
                s.sweepOrigin = p.m_146892_().m_82520_(0.0, -0.35, 0.0);
                s.sweepForward = p.m_20154_().m_82541_();
                double yaw = Math.toRadians(p.m_146908_());
                // A horizontal vector from yaw alone; yaw 0 gives (-1, 0, 0) and yaw 90 gives
                // about (0, 0, -1).
                s.sweepRight = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
                s.sweepReach = reach(p, window.attack().stage());
            }
            List<Entity> targets = GalesWakeAttackProfile.sweeping(window.attack().stage())
                    ? sweepTargets(p, s, window)
                    : thrustTargets(p, s);
            boolean attempted = false;

            for (Entity target : targets) {
                // Checked again for each target, since every hit can change the player or the held
                // stack.
                if (!eligible(p) || s.weapon != p.m_21205_()) {
                    s.state.cancel();
                    break;
                }

                // Parts of a multipart entity are claimed under their parent's UUID, so one entity
                // takes one hit per attack however many parts are in range.
                Entity identity = target instanceof PartEntity<?> part ? part.getParent() : target;
                if (!s.hits.claim(identity.m_20148_())) {
                    continue;
                }

                attempted = true;
                // The previous value is restored in finally, so a nested resolution or a throwing
                // attack leaves the outer one intact.
                var previous = RESOLUTION.get();
                RESOLUTION.set(new Resolution(p, target));
                try {
                    p.m_5706_(target);
                } finally {
                    if (previous == null) {
                        RESOLUTION.remove();
                    } else {
                        RESOLUTION.set(previous);
                    }
                }
            }

            // True if any target was tried, whatever allowAttack or the hit itself then did.
            return attempted;
        });

        // Checked again after the callback, because the hits may have changed eligibility or the
        // held stack.
        if (!eligible(p, s) || s.weapon != p.m_21205_()) {
            s.state.cancel();
            sync(p, s, true);
        } else if (revision != s.state.revision()) {
            sync(p, s, false);
        }
    }

    private static double reach(ServerPlayer p, int stage) {
        return GalesWakeCombatRules.reach(p.m_21133_(ForgeMod.ENTITY_REACH.get()), stage);
    }

    private record SweepTarget(Entity entity, double contact, double distance) {}

    private static List<Entity> sweepTargets(ServerPlayer p, Session s, GalesWakeAttackState.HitWindow window) {
        var found = new ArrayList<SweepTarget>();
        // A reach of zero, as reach returns for a non-finite or non-positive attribute, yields no
        // targets.
        if (s.sweepReach <= 0.0) {
            return List.of();
        }

        // The search box is a cube around the origin grown by reach plus 1 on each side;
        // sweepContact does the exact test.
        for (Entity e : p.m_9236_().m_6249_(p, new AABB(s.sweepOrigin, s.sweepOrigin)
                .m_82400_(s.sweepReach + 1.0),
                e -> e.m_6087_() && !e.m_5833_() && e.m_6084_() && e.m_6097_())) {
            // Skips entities sharing the player's m_20201_, those whose m_20183_ fails the level's
            // m_6857_ check, and players that m_7099_ rejects.
            if (e.m_20201_() != p.m_20201_() && p.m_9236_().m_6857_().m_61937_(e.m_20183_())
                    && (!(e instanceof Player other) || p.m_7099_(other))) {
                double contact = GalesWakeTargeting.sweepContact(s.sweepOrigin, s.sweepForward, s.sweepRight,
                        e.m_20191_(), s.sweepReach, window.attack().stage(),
                        window.from(), window.to());
                // A non-finite contact means the entity is not met in this window.
                if (Double.isFinite(contact)) {
                    found.add(new SweepTarget(e, contact, e.m_20238_(s.sweepOrigin)));
                }
            }
        }

        // Earliest contact first, then smaller m_20238_ from the origin, then lower m_19879_, so
        // ties order the same way every time.
        found.sort(Comparator.comparingDouble(SweepTarget::contact)
                .thenComparingDouble(SweepTarget::distance)
                .thenComparingInt(target -> target.entity().m_19879_()));
        return found.stream().map(SweepTarget::entity).toList();
    }

    private static List<Entity> thrustTargets(ServerPlayer p, Session s) {
        var found = new ArrayList<SweepTarget>();
        if (s.sweepReach <= 0.0) {
            return List.of();
        }

        // The box runs from the origin to the point reach ahead along the fixed forward vector,
        // grown by 0.6.
        Vec3 end = s.sweepOrigin.m_82549_(s.sweepForward.m_82490_(s.sweepReach));
        for (Entity e : p.m_9236_().m_6249_(p, new AABB(s.sweepOrigin, end).m_82400_(0.6),
                e -> e.m_6087_() && !e.m_5833_() && e.m_6084_() && e.m_6097_())) {
            if (e.m_20201_() != p.m_20201_() && p.m_9236_().m_6857_().m_61937_(e.m_20183_())
                    && (!(e instanceof Player other) || p.m_7099_(other))) {
                double contact = GalesWakeTargeting.thrustContact(s.sweepOrigin, s.sweepForward,
                        e.m_20191_(), s.sweepReach);
                if (Double.isFinite(contact)) {
                    found.add(new SweepTarget(e, contact, e.m_20238_(s.sweepOrigin)));
                }
            }
        }

        found.sort(Comparator.comparingDouble(SweepTarget::contact)
                .thenComparingDouble(SweepTarget::distance)
                .thenComparingInt(target -> target.entity().m_19879_()));
        return found.stream().map(SweepTarget::entity).toList();
    }

    private static PacketGalesWakeState packet(ServerPlayer p, Session s, boolean cancelled) {
        var a = s.state.attack();
        // With no attack, the packet carries stage -1 and zero start and duration.
        return new PacketGalesWakeState(p.m_9236_().m_46472_().m_135782_(), p.m_20148_(),
                s.state.revision(), s.state.serial(), s.state.inputSequence(),
                p.m_9236_().m_46467_(), a == null ? -1 : a.stage(),
                a == null ? 0.0 : a.start(), a == null ? 0.0 : a.duration(),
                s.state.nextStage(), s.state.lastEnd(), s.state.attempted(),
                cancelled, s.state.held());
    }

    private static void sync(ServerPlayer p, Session s, boolean cancelled) {
        // Sent to the player and to every client tracking them.
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), packet(p, s, cancelled));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer actor) {
            Session s = SESSIONS.get(actor.m_20148_());
            if (s != null) {
                // A new watcher gets the current state, never marked as cancelled.
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> watcher), packet(actor, s, false));
            }
        }
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.LeftClickBlock event) {
        if (controls(event.getEntity())) {
            // Left-clicking blocks is suppressed while the blade controls attacks.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The only per-player removal; dimension change and respawn cancel the session but keep
        // it.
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

    private static void cancelPlayer(Player player) {
        Session s = SESSIONS.get(player.m_20148_());
        // Only a ServerPlayer can be synced, so other players are left untouched.
        if (s != null && player instanceof ServerPlayer p) {
            s.state.cancel();
            sync(p, s, true);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Empties both the map and this thread's resolution, so nothing carries into the next
        // server run.
        SESSIONS.clear();
        RESOLUTION.remove();
    }
}
