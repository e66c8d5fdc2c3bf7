/*
 * Runs the ultimate on the server with one session per player UUID. A press that passes the
 * eligibility checks opens a session, and later input packets drive heartbeat, release and cancel.
 * Each player tick advances the state, slows the player while charging, starts the cooldown when
 * the draw begins, deals multi-strike and finisher damage and spawns the rift. Phase changes are
 * sent to the player and trackers, and logout, dimension change, respawn and server stop drop
 * sessions and the slowdown.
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
    static final double MULTI_RADIUS = 6, FINISHER_RADIUS = 3, FINISHER_REACH = 12;
    /**
     * Both maps are static; INPUTS keeps the last accepted sequence per player across sessions and
     * is dropped only at logout and server stop.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Integer> INPUTS = new HashMap<>();
    private static long serial;

    private static final class Session {
        final long id = ++serial;
        final GalesWakeUltimateState state;
        /**
         * The stack is compared by reference in tick, so replacing the held stack cancels the
         * session.
         */
        final ItemStack weapon;
        final int slot;
        /**
         * center follows the player only while charging; eye and look are refreshed once, when the
         * draw begins.
         */
        Vec3 center, eye, look;
        long revision, cooldown;
        Session(ServerPlayer p, long now) {
            this.state = new GalesWakeUltimateState(now);
            this.weapon = p.m_21205_();
            this.slot = p.m_150109_().f_35977_;
            this.center = p.m_20182_();
            this.eye = p.m_146892_();
            this.look = p.m_20154_();
        }
    }

    private GalesWakeUltimate() {}

    public static boolean locksAttacks(Player p) {
        if (p == null || p.m_9236_().f_46443_) return false;
        Session s = SESSIONS.get(p.m_20148_());
        return s != null && s.state.locksAttacks(p.m_9236_().m_46467_());
    }

    public static void input(ServerPlayer p, PacketGalesWakeUltimateInput in) {
        // Duplicate or stale packets are dropped: with 5 stored, sequence 5 is ignored and 6 is
        // accepted.
        if (in.sequence() < 0 || in.sequence() <= INPUTS.getOrDefault(p.m_20148_(), -1)) return;
        INPUTS.put(p.m_20148_(), in.sequence());
        long now = p.m_9236_().m_46467_();
        Session s = SESSIONS.get(p.m_20148_());
        if (in.action() == PacketGalesWakeUltimateInput.Action.PRESS) {
            // A press while a session runs just resyncs; a new session needs controls, eligibility
            // and matching container fields.
            if (s == null && GalesWakeCombat.controls(p) && GalesWakeCombat.eligible(p, true) && p.f_36096_ == p.f_36095_) {
                GalesWakeCombat.cancelForUltimate(p); s = new Session(p, now); SESSIONS.put(p.m_20148_(), s);
            }
            if (s == null) {
                // The refusal reports END, with the cooldown end as now plus the held item's
                // m_41521_ value times 300, rounded, and is sent only to the pressing player.
                var rejected = new PacketGalesWakeUltimateState(p.m_9236_().m_46472_().m_135782_(), p.m_20148_(), 0, 0, in.sequence(),
                        GalesWakeUltimateState.Phase.END, now, -1, -1,
                        now + Math.round(p.m_36335_().m_41521_(p.m_21205_().m_41720_(), 0) * 300.0F), p.m_20182_(), p.m_146892_(), p.m_20154_());
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), rejected);
                return;
            }
        } else if (s != null) switch (in.action()) {
            case HEARTBEAT -> s.state.heartbeat(now);
            case RELEASE -> s.state.release(now);
            case CANCEL -> s.state.cancel(now);
            default -> {}
        }
        // Updating movement here means a release that cancels lifts the slowdown before the next
        // tick.
        if (s != null) { chargeMovement(p, s.state.phase() == GalesWakeUltimateState.Phase.CHARGE); sync(p, s); }
    }

    private static final UUID CHARGE_SLOW_ID = UUID.fromString("cc429087-2e24-4ee7-9e34-f70f964f0922");
    /**
     * MULTIPLY_TOTAL with -.9 leaves 10% of speed, and the fixed UUID lets the modifier be removed
     * by id alone.
     */
    private static final AttributeModifier CHARGE_SLOW = new AttributeModifier(CHARGE_SLOW_ID, "Gales Wake charge", -.9, AttributeModifier.Operation.MULTIPLY_TOTAL);

    private static void chargeMovement(Player player, boolean charging) {
        chargeMovement(player.m_21051_(Attributes.f_22279_), charging);
    }

    static void chargeMovement(AttributeInstance speed, boolean charging) {
        if (speed == null) {
            return;
        }
        if (charging) {
            if (!speed.m_22109_(CHARGE_SLOW)) {
                speed.m_22118_(CHARGE_SLOW);
            }
        } else {
            speed.m_22120_(CHARGE_SLOW_ID);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        Session s = SESSIONS.get(p.m_20148_()); if (s == null) {
            chargeMovement(p, false);
            return;
        }
        long now = p.m_9236_().m_46467_(); var before = s.state.phase();
        if (before == GalesWakeUltimateState.Phase.CHARGE) s.center = p.m_20182_();
        // Cancelling does nothing once the state is cancelling or ended, so this check can repeat
        // every tick.
        if (!GalesWakeCombat.eligible(p) || p.f_36096_ != p.f_36095_ || s.weapon != p.m_21205_() || s.slot != p.m_150109_().f_35977_)
            s.state.cancel(now);
        s.state.tick(now);
        chargeMovement(p, s.state.phase() == GalesWakeUltimateState.Phase.CHARGE);
        // draw is set only when CHARGE ends, so this runs on exactly the tick the draw begins.
        if (before == GalesWakeUltimateState.Phase.CHARGE && s.state.draw() >= 0) {
            s.eye = p.m_146892_(); s.look = p.m_20154_();
            s.cooldown = now + GalesWakeUltimateState.COOLDOWN_TICKS;
            p.m_36335_().m_41524_(s.weapon.m_41720_(), GalesWakeUltimateState.COOLDOWN_TICKS);
        }
        // Multi-strikes use radius 6 at MULTI_MULTIPLIER .5 of base attack: with base 6, each hit
        // deals 3.
        if (s.state.claimMultiStrike(now)) damageSphere(p, p.m_20191_().m_82399_(), MULTI_RADIUS, GalesWakeUltimateState.MULTI_MULTIPLIER, true);
        if (s.state.claimStrike(now)) {
            // The finisher aims with the look at strike time, not the look stored at draw.
            Vec3 look = p.m_20154_().m_82541_();
            Vec3 impact = finisherImpact(p, look);
            damageSphere(p, impact, FINISHER_RADIUS, GalesWakeUltimateState.STRIKE_MULTIPLIER, true);
            GalesWakeRiftEntity rift = ModEntities.GALES_WAKE_RIFT.get().m_20615_(p.m_9236_());
            if (rift != null) { rift.configureImpact(impact, look, p); p.m_9236_().m_7967_(rift); }
        }
        // Syncing only on phase change still sends the END packet before the session is removed.
        if (before != s.state.phase()) sync(p, s);
        if (s.state.phase() == GalesWakeUltimateState.Phase.END) SESSIONS.remove(p.m_20148_());
    }

    private static boolean canHit(ServerPlayer p, LivingEntity t) {
        // Excludes self, a shared root vehicle, targets failing the border check, allies either
        // way, mobs the player owns through either ownership interface and players that m_7099_
        // rejects, then requires m_142582_.
        return t != p && t.m_6084_() && t.m_6097_() && !t.m_5833_() && t.m_20201_() != p.m_20201_() && p.m_9236_().m_6857_().m_61937_(t.m_20183_())
                && !p.m_7307_(t) && !t.m_7307_(p) && !MobUtil.areAllies(p, t) && !(t instanceof OwnableEntity o && p.m_20148_().equals(o.m_21805_()))
                && !(t instanceof IOwned o && o.getTrueOwner() != null && p.m_20148_().equals(o.getTrueOwner().m_20148_())) && !(t instanceof Player u && !p.m_7099_(u))
                && p.m_142582_(t);
    }

    private static Vec3 finisherImpact(ServerPlayer p, Vec3 look) {
        Vec3 eye = p.m_146892_();
        // The trace runs 12 units along the look and stops at the first block collider.
        Vec3 end = eye.m_82549_(look.m_82490_(FINISHER_REACH));
        BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.m_6662_() != HitResult.Type.MISS) {
            end = block.m_82450_();
            // The block hit is pulled toward the eye by .02, or by the whole gap if that is
            // shorter, so it never passes the eye.
            end = end.m_82549_(eye.m_82546_(end).m_82541_().m_82490_(Math.min(.02, eye.m_82554_(end))));
        }
        Vec3 impact = end; double nearest = eye.m_82557_(end);
        // The nearest box entry along the segment beats the block end, and a box holding the eye
        // yields the eye itself: a target entered at 5 before a wall at 8 sets the impact at 5.
        for (var t : p.m_9236_().m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(1), t -> canHit(p, t))) {
            var box = t.m_20191_(); Vec3 hit = box.m_82390_(eye) ? eye : box.m_82371_(eye, end).orElse(null);
            if (hit != null && eye.m_82557_(hit) < nearest) { nearest = eye.m_82557_(hit); impact = hit; }
        }
        return impact;
    }

    /** Closest-point test between a box and a sphere. */
    static boolean intersectsSphere(AABB box, Vec3 c, double r) {
        // Clamping the center into the box gives the closest box point; a center inside the box
        // yields 0 and counts as a hit.
        double x = Math.max(box.f_82288_, Math.min(box.f_82291_, c.f_82479_)) - c.f_82479_;
        double y = Math.max(box.f_82289_, Math.min(box.f_82292_, c.f_82480_)) - c.f_82480_;
        double z = Math.max(box.f_82290_, Math.min(box.f_82293_, c.f_82481_)) - c.f_82481_;
        return x * x + y * y + z * z <= r * r;
    }

    private static void damageSphere(ServerPlayer p, Vec3 center, double r, double mul, boolean bypass) {
        double base = p.m_21133_(Attributes.f_22281_);
        if (!Double.isFinite(base) || base <= 0) return;
        // Skipped on a non-finite or non-positive base, and the product is capped at
        // Float.MAX_VALUE: base 6 with STRIKE_MULTIPLIER 4 deals 24.
        float dmg = (float) Math.min(Float.MAX_VALUE, base * mul);
        for (var t : p.m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(r), t -> canHit(p, t))) {
            // The cube query is narrowed to the true sphere, and any block between the center and
            // the target's m_82399_ point spares that target.
            if (!intersectsSphere(t.m_20191_(), center, r) || p.m_9236_().m_45547_(new ClipContext(center, t.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS) continue;
            int timer = t.f_19802_;
            // With bypass, f_19802_ is zeroed for the hit and restored in finally, even if the
            // damage call throws.
            try { if (bypass) t.f_19802_ = 0; t.m_6469_(p.m_269291_().m_269075_(p), dmg); }
            finally { if (bypass) t.f_19802_ = timer; }
        }
    }

    private static PacketGalesWakeUltimateState packet(ServerPlayer p, Session s) {
        return new PacketGalesWakeUltimateState(p.m_9236_().m_46472_().m_135782_(), p.m_20148_(), s.id, s.revision, INPUTS.getOrDefault(p.m_20148_(), 0), s.state.phase(), s.state.start(), s.state.draw(), s.state.cancelAt(), s.cooldown, s.center, s.eye, s.look);
    }

    private static void sync(ServerPlayer p, Session s) {
        // Revision rises before the packet is built, so every sent packet carries a new one.
        ++s.revision; ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), packet(p, s));
    }

    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) {
        // A new watcher gets the current snapshot alone, without bumping revision.
        if (e.getEntity() instanceof ServerPlayer w && e.getTarget() instanceof ServerPlayer a) { Session s = SESSIONS.get(a.m_20148_()); if (s != null) ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> w), packet(a, s)); }
    }

    private static void clear(Player p) {
        chargeMovement(p, false);
        // A removed server-side session is cancelled and sent once more with the CANCEL phase.
        Session s = SESSIONS.remove(p.m_20148_()); if (s != null && p instanceof ServerPlayer sp) { s.state.cancel(sp.m_9236_().m_46467_()); sync(sp, s); }
    }
    /**
     * Only logout drops INPUTS, so sequence ordering survives dimension change and respawn.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { clear(e.getEntity()); INPUTS.remove(e.getEntity().m_20148_()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { clear(e.getEntity()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { clear(e.getEntity()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) {
        // Drop the charge slowdown from every remaining player before the sessions are forgotten.
        for (ServerPlayer player : e.getServer().m_6846_().m_11314_()) {
            chargeMovement(player, false);
        }
        // The maps are static, so clearing them keeps old sessions from outliving this server run.
        SESSIONS.clear(); INPUTS.clear();
    }
}
