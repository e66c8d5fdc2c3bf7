/*
 * Runs the server side of a charged ultimate attack. Client input packets open and steer one
 * Session per player, and the player tick advances that session's GalesWakeUltimateState. On the
 * ticks the state allows, the tick deals sphere damage and then a single finishing hit that also
 * spawns a rift entity, and sync sends each change to the player and everyone tracking them. Three
 * static maps keyed by player UUID hold the shared state: SESSIONS holds the running session,
 * INPUTS the highest accepted input sequence, and COOLDOWNS the first tick a new press is
 * accepted. A session is removed once its state reaches END, and logout, dimension change, respawn
 * and server stop clear it early and lift the movement slowdown.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeRiftEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GalesWakeUltimate {
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Integer> INPUTS = new HashMap<>();
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Each new Session pre-increments this, so real session ids start at 1 and every state packet
     * can name the session it belongs to.
     */
    private static long serial;

    /**
     * Snapshot taken when a press is accepted. tick uses weapon and slot to cancel the session if
     * they change, and center, eye and look are only resent in packets. revision counts syncs, and
     * cooldown stays 0 until the charge completes.
     */
    private static final class Session {
        final long id = ++serial;
        final GalesWakeUltimateState state;
        final ItemStack weapon;
        final int slot;
        Vec3 center;
        Vec3 eye;
        Vec3 look;
        long revision;
        long cooldown;

        Session(ServerPlayer player, long now) {
            this.state = new GalesWakeUltimateState(now);
            this.weapon = player.m_21205_();
            this.slot = player.m_150109_().f_35977_;
            this.center = player.m_20182_();
            this.eye = player.m_146892_();
            this.look = player.m_20154_();
        }
    }

    private GalesWakeUltimate() {
    }

    /**
     * Returns true only while the player has a session and its state locks attacks at the current
     * game time. A null player gives false.
     */
    public static boolean locksAttacks(Player player) {
        if (player == null || player.m_9236_().f_46443_) return false;
        Session session = SESSIONS.get(player.m_20148_());
        return session != null && session.state.locksAttacks(player.m_9236_().m_46467_());
    }

    public static void input(ServerPlayer player, PacketGalesWakeUltimateInput packet) {
        // Ignore stale or replayed inputs
        if (packet.sequence() < 0 || packet.sequence() <= INPUTS.getOrDefault(player.m_20148_(), -1)) return;
        // Sequences must rise strictly per player. After 5 is accepted, a later 5 or 3 is dropped
        // and 6 is accepted. The sequence is stored before the action is checked, so a press that
        // is then rejected still uses up its number.
        INPUTS.put(player.m_20148_(), packet.sequence());
        long now = player.m_9236_().m_46467_();
        Session session = SESSIONS.get(player.m_20148_());
        // A press starts a session only if none is running, the player is eligible, the menu check
        // used by tick passes, and the stored cooldown tick has been reached. A press during a
        // running session only resyncs it.
        if (packet.action() == PacketGalesWakeUltimateInput.Action.PRESS) {
            if (session == null && GalesWakeCombat.eligible(player)
                && player.f_36096_ == player.f_36095_
                && now >= COOLDOWNS.getOrDefault(player.m_20148_(), 0L)) {
                // GalesWakeCombat gets to cancel its own in-progress state before the ultimate
                // takes over.
                GalesWakeCombat.cancelForUltimate(player);
                session = new Session(player, now);
                SESSIONS.put(player.m_20148_(), session);
            }
            // The reply carries session id 0, which no real session has, plus -1 draw and cancel
            // times and the stored cooldown tick.
            if (session == null) {
                // Tell the client its press was rejected
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketGalesWakeUltimateState(
                        player.m_9236_().m_46472_().m_135782_(), player.m_20148_(), 0L, 0L,
                        packet.sequence(), GalesWakeUltimateState.Phase.END, now, -1L, -1L,
                        COOLDOWNS.getOrDefault(player.m_20148_(), 0L),
                        player.m_20182_(), player.m_146892_(), player.m_20154_()));
                return;
            }
        } else if (session != null) switch (packet.action()) {
            case HEARTBEAT -> session.state.heartbeat(now);
            case RELEASE -> session.state.release(now);
            case CANCEL -> session.state.cancel(now);
            default -> {}
        }
        // Each accepted input reapplies or lifts the slowdown to match the phase and sends a sync,
        // so revision rises once per input.
        if (session != null) {
            chargeMovement(player, session.state.phase() == GalesWakeUltimateState.Phase.CHARGE);
            sync(player, session);
        }
    }

    private static final java.util.UUID CHARGE_SLOW_ID =
        java.util.UUID.fromString("cc429087-2e24-4ee7-9e34-f70f964f0922");
    /**
     * MULTIPLY_TOTAL with -0.9 scales the final movement speed to a tenth, so a speed of 0.1
     * becomes 0.01. The fixed UUID lets the same modifier be found and removed by id.
     */
    private static final AttributeModifier CHARGE_SLOW = new AttributeModifier(
        CHARGE_SLOW_ID, "Gales Wake charge", -0.9, AttributeModifier.Operation.MULTIPLY_TOTAL);

    private static void chargeMovement(Player player, boolean charging) {
        chargeMovement(player.m_21051_(Attributes.f_22279_), charging);
    }

    /**
     * Can be called every tick. The presence check before adding keeps the modifier from stacking,
     * and removal by id does nothing when it is absent.
     */
    static void chargeMovement(AttributeInstance speed, boolean charging) {
        if (speed == null) return;
        if (charging) {
            if (!speed.m_22109_(CHARGE_SLOW)) speed.m_22118_(CHARGE_SLOW);
        } else {
            speed.m_22120_(CHARGE_SLOW_ID);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, only at the end phase and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Session session = SESSIONS.get(player.m_20148_());
        // With no session the slowdown is lifted every tick, which also catches a modifier left
        // behind by a removed session.
        if (session == null) {
            chargeMovement(player, false);
            return;
        }
        long now = player.m_9236_().m_46467_();
        GalesWakeUltimateState.Phase before = session.state.phase();
        // The center follows the player only while charging, so after the charge it stays where
        // the charge finished.
        if (before == GalesWakeUltimateState.Phase.CHARGE) {
            session.center = player.m_20182_();
        }
        // Abort if the player swapped weapons, opened a menu or became ineligible
        if (!GalesWakeCombat.eligible(player) || player.f_36096_ != player.f_36095_
            || session.weapon != player.m_21205_()
            || session.slot != player.m_150109_().f_35977_) {
            // Cancelling before tick starts the CANCEL_TICKS countdown from this tick.
            session.state.cancel(now);
        }
        session.state.tick(now);
        chargeMovement(player, session.state.phase() == GalesWakeUltimateState.Phase.CHARGE);
        // Finds the one tick on which the charge completed: the phase was CHARGE before tick and
        // draw is now set. A cancelled charge leaves draw at -1 and sets no cooldown. For example,
        // a charge finishing at tick 1060 allows a new press from tick 1360.
        if (before == GalesWakeUltimateState.Phase.CHARGE && session.state.draw() >= 0) {
            session.eye = player.m_146892_();
            session.look = player.m_20154_();
            session.cooldown = now + GalesWakeUltimateState.COOLDOWN_TICKS;
            COOLDOWNS.put(player.m_20148_(), session.cooldown);
        }
        // Each multi-strike tick hits everything within 6 blocks of the player's box center for
        // half the attack value.
        if (session.state.claimMultiStrike(now)) {
            damageSphere(player, player.m_20191_().m_82399_(),
                GalesWakeUltimate.MULTI_RADIUS, GalesWakeUltimateState.MULTI_MULTIPLIER, true);
        }
        // The finisher aims with the player's current look, not the stored one. The rift is placed
        // half the reach (6 blocks) back from the impact along the look and takes the attack
        // attribute as its value.
        if (session.state.claimStrike(now)) {
            Vec3 look = player.m_20154_().m_82541_();
            Vec3 impactPoint = finisherImpact(player, look);
            damageSphere(player, impactPoint, FINISHER_RADIUS, GalesWakeUltimateState.STRIKE_MULTIPLIER, true);
            GalesWakeRiftEntity rift = ModEntities.GALES_WAKE_RIFT.get().m_20615_(player.m_9236_());
            if (rift != null) {
                rift.configure(player, impactPoint.m_82546_(look.m_82490_(FINISHER_REACH / 2.0)), look,
                    (float) player.m_21133_(Attributes.f_22281_));
                player.m_9236_().m_7967_(rift);
            }
        }
        // tick syncs only when the phase changed, and the sync runs before removal so clients
        // receive the END state.
        if (before != session.state.phase()) sync(player, session);
        if (session.state.phase() == GalesWakeUltimateState.Phase.END) SESSIONS.remove(player.m_20148_());
    }

    /**
     * Shared filter for the finisher ray and for sphere damage. It rejects the player, targets
     * that fail the basic state and border checks, allies, entities whose OwnableEntity owner or
     * Goety true owner is this player, and players this player may not attack. Any target left
     * must also pass the final check on the player.
     */
    private static boolean canHit(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.m_6084_() || !target.m_6097_() || target.m_5833_()
            || target.m_20201_() == player.m_20201_() || !player.m_9236_().m_6857_().m_61937_(target.m_20183_())
            || player.m_7307_(target) || target.m_7307_(player) || MobUtil.areAllies(player, target)) {
            return false;
        }
        if (target instanceof OwnableEntity owned && player.m_20148_().equals(owned.m_21805_())) return false;
        if (target instanceof IOwned owned && owned.getTrueOwner() != null
            && player.m_20148_().equals(owned.getTrueOwner().m_20148_())) return false;
        return (!(target instanceof Player other) || player.m_7099_(other)) && player.m_142582_(target);
    }

    /**
     * Casts a block ray FINISHER_REACH (12) from the eye. The impact is the nearest point where
     * that ray enters a hittable entity's box, or otherwise the ray's end. Example: with a wall 8
     * blocks out and an entity entered at 5, the impact is at 5.
     */
    private static Vec3 finisherImpact(ServerPlayer player, Vec3 direction) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(direction.m_82490_(FINISHER_REACH));
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(eye, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.m_6662_() != HitResult.Type.MISS) {
            end = block.m_82450_();
            // Pull the point slightly back out of the block surface
            end = end.m_82549_(eye.m_82546_(end).m_82541_().m_82490_(Math.min(0.02, eye.m_82554_(end))));
        }
        Vec3 impact = end;
        // Squared distances are compared throughout, which keeps the same order as real distances.
        double distance = eye.m_82557_(end);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.0), entity -> canHit(player, entity))) {
            AABB box = target.m_20191_();
            // If the eye starts inside a box the hit is the eye itself at distance 0, so that
            // target wins.
            Vec3 hit = box.m_82390_(eye) ? eye : box.m_82371_(eye, end).orElse(null);
            if (hit != null && eye.m_82557_(hit) < distance) {
                distance = eye.m_82557_(hit);
                impact = hit;
            }
        }
        return impact;
    }

    /**
     * Clamps the center into the box to get the box's nearest point and compares squared
     * distances. Example: box 0..1 on each axis, center (3,0.5,0.5), radius 2 gives nearest point
     * (1,0.5,0.5), squared distance 4 ≤ 4, so true.
     */
    static boolean intersectsSphere(AABB box, Vec3 center, double radius) {
        double x = Math.max(box.f_82288_, Math.min(center.f_82479_, box.f_82291_)) - center.f_82479_;
        double y = Math.max(box.f_82289_, Math.min(center.f_82480_, box.f_82292_)) - center.f_82480_;
        double z = Math.max(box.f_82290_, Math.min(center.f_82481_, box.f_82293_)) - center.f_82481_;
        return x * x + y * y + z * z <= radius * radius;
    }

    /**
     * Damage is the attack attribute times multiplier, capped at Float.MAX_VALUE. A non-finite or
     * non-positive attack deals nothing. Candidates come from the cube around the center, then
     * must touch the sphere and have no block between the center and their box center. Every call
     * in this file passes true for bypassCooldown.
     */
    private static void damageSphere(
        ServerPlayer player, Vec3 center, double radius, double multiplier, boolean bypassCooldown
    ) {
        double attack = player.m_21133_(Attributes.f_22281_);
        if (!Double.isFinite(attack) || attack <= 0.0) return;
        float damage = (float) Math.min(Float.MAX_VALUE, attack * multiplier);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius), entity -> canHit(player, entity))) {
            if (!intersectsSphere(target.m_20191_(), center, radius)) continue;
            Vec3 targetCenter = target.m_20191_().m_82399_();
            BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(center, targetCenter,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (block.m_6662_() != HitResult.Type.MISS) continue;
            // Temporarily clear hurt cooldown so repeated hits land, then restore it
            int invulnerability = target.f_19802_;
            try {
                if (bypassCooldown) target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269075_(player), damage);
            } finally {
                if (bypassCooldown) target.f_19802_ = invulnerability;
            }
        }
    }

    /**
     * The sequence field is the last accepted input, or 0 if none was recorded.
     */
    private static PacketGalesWakeUltimateState packet(ServerPlayer player, Session session) {
        return new PacketGalesWakeUltimateState(
            player.m_9236_().m_46472_().m_135782_(), player.m_20148_(), session.id, session.revision,
            INPUTS.getOrDefault(player.m_20148_(), 0), session.state.phase(), session.state.start(),
            session.state.draw(), session.state.cancelAt(), session.cooldown,
            session.center, session.eye, session.look);
    }

    private static void sync(ServerPlayer player, Session session) {
        // Revision rises before sending, so the first sync of a session carries 1.
        session.revision++;
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
            packet(player, session));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking an actor mid-session gets the current snapshot directly,
        // without raising revision.
        if (event.getEntity() instanceof ServerPlayer watcher
            && event.getTarget() instanceof ServerPlayer actor) {
            Session session = SESSIONS.get(actor.m_20148_());
            if (session != null) ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> watcher),
                packet(actor, session));
        }
    }

    /**
     * The session is removed before the cancel sync, so tick never sees it again. COOLDOWNS is
     * kept, and only logout also drops the input sequence, so numbering continues across respawn
     * or dimension change.
     */
    private static void clear(Player player) {
        chargeMovement(player, false);
        Session session = SESSIONS.remove(player.m_20148_());
        if (session != null && player instanceof ServerPlayer server) {
            session.state.cancel(server.m_9236_().m_46467_());
            sync(server, session);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
        INPUTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Lifts the slowdown for every listed player before the maps are emptied, because an empty
        // SESSIONS leaves nothing to clear later.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            chargeMovement(player, false);
        }
        SESSIONS.clear();
        INPUTS.clear();
        COOLDOWNS.clear();
    }

    /**
     * Used in full as the finisher ray length and halved for the rift offset.
     */
    static final double FINISHER_REACH = 12.0;
    static final double FINISHER_RADIUS = 3.0;
    static final double MULTI_RADIUS = 6.0;
}
