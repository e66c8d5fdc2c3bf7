/*
 * Lets wild wither skeletons near a player carrying an active Wither soul take up the target of
 * that player's recent ordinary hits. observe queues damage events during the tick, and
 * targetChanged queues target changes; finishTick checks both at the end of the tick, after later
 * handlers have had their say. Each validated hit stays live for 40 ticks, and each skeleton given
 * a target holds a Lease that ends on expiry or on any broken condition. A target change the
 * skeleton keeps on its own, or damage it takes, turns the lease into a native claim that blocks
 * new leases until it expires. All of this lives in per-server State; clear drops one player's
 * entries and stop releases every lease.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/**
 * Lets wild {@link WitherSkeleton}s near a Wither-soul carrier take up the target of the carrier's
 * recent ordinary hits. The expiring lease is deliberately private to this lifecycle: changes made
 * by the mob itself are recognized and allowed to replace it.
 */
public final class LanternSoulWitherWildSupport {

    /**
     * Created lazily by observe and removed in finishTick once every collection is empty, or in
     * stop.
     */
    private static final Map<MinecraftServer, State> STATES = new HashMap<>();

    /**
     * pending holds this tick's raw hits, received holds damage events on leased skeletons, and
     * targetChanges holds target changes the skeleton made itself. hits keeps one live hit per
     * player UUID, leases maps skeleton UUID to its lease, and nativeClaims maps skeleton UUID to
     * the tick until which no new lease may be granted.
     */
    private static final class State {
        final List<Hit> pending = new ArrayList<>();
        final List<LivingDamageEvent> received = new ArrayList<>();
        final List<TargetClaim> targetChanges = new ArrayList<>();
        final Map<UUID, Hit> hits = new HashMap<>();
        final Map<UUID, Lease> leases = new HashMap<>();
        final Map<UUID, Long> nativeClaims = new HashMap<>();
    }

    /**
     * until is the server tick at observation plus 40. A hit seen at tick 1000 stays usable while
     * the tick count is below 1040.
     */
    private record Hit(LivingDamageEvent event, ServerPlayer player, LivingEntity target, long until) {}
    private record TargetClaim(LivingChangeTargetEvent event, Lease lease) {}

    /**
     * hurtStamp snapshots the skeleton's last-hurt-by-mob timestamp; if it differs later, a mob
     * hurt the skeleton and the lease ends. injecting is true only while this lease's own
     * setTarget call runs, so targetChanged can ignore that change.
     */
    private static final class Lease {
        final WitherSkeleton skeleton;
        final ServerPlayer player;
        final LivingEntity target;
        final int hurtStamp;
        final long until;
        boolean injecting;

        Lease(WitherSkeleton skeleton, Hit hit) {
            this.skeleton = skeleton;
            this.player = hit.player();
            this.target = hit.target();
            this.hurtStamp = skeleton.getLastHurtByMobTimestamp();
            this.until = hit.until();
        }
    }

    private LanternSoulWitherWildSupport() {
    }

    /** Records qualifying hits; they are validated at the end of the tick, after other handlers have run. */
    public static void observe(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
                || target.level().isClientSide) {
            return;
        }
        // Damage to a leased skeleton is recorded from any source; whether it still counts is
        // decided in finishTick.
        if (target instanceof WitherSkeleton wither) {
            State state = STATES.get(wither.getServer());
            Lease lease = state == null ? null : state.leases.get(wither.getUUID());
            if (lease != null) state.received.add(event);
        }
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player) || !eligible(player, target)
                || !LanternSoulWitherOnHitEffects.ownedAttack(player, source)
                || !LanternSoulWitherOnHitEffects.ordinary(target, source)) return;
        // Validity is not settled yet: a later handler may still cancel the event or zero its
        // amount.
        STATES.computeIfAbsent(player.server, ignored -> new State())
                .pending.add(new Hit(event, player, target, player.server.getTickCount() + 40L));
    }

    public static void finishTick(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null) return;
        long now = server.getTickCount();
        for (TargetClaim claim : state.targetChanges) {
            Lease lease = claim.lease();
            // remove(key, value) drops only this exact lease, not one that replaced it. The
            // skeleton keeps the target it chose, and the native claim runs until the old lease's
            // expiry.
            if (!claim.event().isCanceled() && state.leases.remove(lease.skeleton.getUUID(), lease)) {
                state.nativeClaims.put(lease.skeleton.getUUID(), lease.until);
            }
        }
        state.targetChanges.clear();
        // Damage that survived the whole tick ends the lease, clears the lease target and blocks a
        // new lease until the old expiry.
        for (LivingDamageEvent event : state.received) {
            if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) continue;
            Lease lease = state.leases.get(event.getEntity().getUUID());
            if (lease != null) {
                state.nativeClaims.put(lease.skeleton.getUUID(), lease.until);
                release(state, lease, true);
            }
        }
        state.received.clear();
        // Later pending hits from the same player overwrite earlier ones, so each player keeps the
        // last valid hit of the tick.
        for (Hit hit : List.copyOf(state.pending)) {
            if (!hit.event().isCanceled() && Float.isFinite(hit.event().getAmount())
                    && hit.event().getAmount() > 0.0F && eligible(hit.player(), hit.target())) {
                state.hits.put(hit.player().getUUID(), hit);
            }
        }
        state.pending.clear();
        state.hits.values().removeIf(hit -> now >= hit.until() || !eligible(hit.player(), hit.target()));
        state.nativeClaims.values().removeIf(until -> now >= until);

        // The copy is needed because release removes from leases during iteration. A lease ends on
        // expiry, on loss of wildness or eligibility, on a changed target, on being hurt by a mob,
        // at more than 24 blocks from the player, or when the skeleton can no longer perceive the
        // target.
        for (Lease lease : List.copyOf(state.leases.values())) {
            if (now >= lease.until || !wild(lease.skeleton) || !eligible(lease.player, lease.target)
                    || lease.skeleton.getTarget() != lease.target
                    || lease.skeleton.getLastHurtByMobTimestamp() != lease.hurtStamp
                    || lease.skeleton.distanceToSqr(lease.player) > 24.0 * 24.0
                    || !perceives(lease.skeleton, lease.target)) {
                release(state, lease, true);
            }
        }
        // The checks above run every tick, but new leases are granted only once every 20 ticks.
        if (now % 20 != 0) return;

        // Keyed by UUID so a skeleton near several hitters is handled once. The inflated box is a
        // cube, and the distance check trims it to a 24-block sphere.
        Map<UUID, WitherSkeleton> candidates = new HashMap<>();
        for (Hit hit : state.hits.values()) {
            for (WitherSkeleton skeleton : hit.player().serverLevel().getEntitiesOfClass(
                    WitherSkeleton.class, hit.player().getBoundingBox().inflate(24.0),
                    LanternSoulWitherWildSupport::wild)) {
                if (skeleton.distanceToSqr(hit.player()) <= 24.0 * 24.0) candidates.put(skeleton.getUUID(), skeleton);
            }
        }
        for (WitherSkeleton skeleton : candidates.values()) {
            if (state.nativeClaims.containsKey(skeleton.getUUID())) continue;
            Lease old = state.leases.get(skeleton.getUUID());
            // A skeleton that already targets anything other than its own lease target is left
            // alone.
            if (skeleton.getTarget() != null && (old == null || skeleton.getTarget() != old.target)) continue;
            Hit selected = null;
            for (Hit hit : state.hits.values()) {
                // 576.0 is 24 squared. A skeleton whose last attacker is still alive gets no new
                // lease from any hit.
                if (skeleton.level() != hit.player().level() || skeleton.distanceToSqr(hit.player()) > 576.0
                        || !perceives(skeleton, hit.target()) || MobUtil.areAllies(skeleton, hit.target())
                        || skeleton.getLastHurtByMob() != null && skeleton.getLastHurtByMob().isAlive()) continue;
                // The nearest hitter wins, and equal distances fall to the smaller player UUID.
                if (selected == null || nearer(skeleton, hit.player(), selected.player())) selected = hit;
            }
            // Granting an identical lease again would be a no-op, so it is skipped; otherwise the
            // old lease is released before the new one is stored.
            if (selected == null || old != null && old.player == selected.player()
                    && old.target == selected.target() && old.until == selected.until()) continue;
            if (old != null) release(state, old, true);
            Lease lease = new Lease(skeleton, selected);
            // The lease is stored before setTarget so targetChanged finds it, and injecting keeps
            // it from being queued as the mob's own change. finally resets the flag even if
            // setTarget throws.
            state.leases.put(skeleton.getUUID(), lease);
            lease.injecting = true;
            try {
                skeleton.setTarget(lease.target);
            } finally {
                lease.injecting = false;
            }
            // If a handler vetoed or replaced the injected target, the lease is dropped without
            // touching the skeleton's target.
            if (skeleton.getTarget() != lease.target) state.leases.remove(skeleton.getUUID(), lease);
        }
        if (state.pending.isEmpty() && state.hits.isEmpty() && state.leases.isEmpty() && state.nativeClaims.isEmpty()) {
            STATES.remove(server);
        }
    }

    /**
     * Compares squared distances; on a tie, the candidate wins only if its UUID sorts lower.
     */
    private static boolean nearer(WitherSkeleton skeleton, ServerPlayer candidate, ServerPlayer current) {
        int distance = Double.compare(skeleton.distanceToSqr(candidate), skeleton.distanceToSqr(current));
        return distance < 0 || distance == 0 && candidate.getUUID().compareTo(current.getUUID()) < 0;
    }

    /**
     * The exact-type check rejects entities of other registered types. Owned, projected or
     * vessel-tagged skeletons are also excluded.
     */
    private static boolean wild(WitherSkeleton skeleton) {
        return skeleton.getType() == EntityType.WITHER_SKELETON && skeleton.isAlive()
                && !skeleton.isRemoved() && !skeleton.isBaby() && !skeleton.isNoAi()
                && !(skeleton instanceof IOwned) && !(skeleton instanceof OwnableEntity)
                && !PhylacteryItem.isProjectionEntity(skeleton)
                && !skeleton.getPersistentData().contains("PhylacteryVesselOwner");
    }

    /**
     * Needs attackability, line of sight and the combat targeting test limited to the skeleton's
     * follow range.
     */
    private static boolean perceives(WitherSkeleton skeleton, LivingEntity target) {
        double range = skeleton.getAttributeValue(Attributes.FOLLOW_RANGE);
        return skeleton.canAttack(target) && skeleton.getSensing().hasLineOfSight(target)
                && TargetingConditions.forCombat().range(range).test(skeleton, target);
    }

    /**
     * Fails off the server thread. It also fails for a ServerPlayer object that is no longer the
     * one registered under its UUID, for allies, for a target in another level, for a player
     * target the player may not harm, and when no active soul has kind WITHER.
     */
    private static boolean eligible(ServerPlayer player, LivingEntity target) {
        return player.server.isSameThread() && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && player.server.getPlayerList().getPlayer(player.getUUID()) == player && target.isAlive()
                && !target.isRemoved() && player.level() == target.level() && player != target
                && !MobUtil.areAllies(player, target)
                && (!(target instanceof ServerPlayer other) || player.canHarmPlayer(other))
                && LanternSoulCarrierPolicy.active(player).stream()
                        .anyMatch(s -> s.kind() == LanternSoulKind.WITHER);
    }

    /**
     * Only queues the change; finishTick keeps the claim if the event is still uncanceled at the
     * end of the tick.
     */
    public static void targetChanged(LivingChangeTargetEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof WitherSkeleton skeleton)
                || skeleton.level().isClientSide || skeleton.getServer() == null) return;
        State state = STATES.get(skeleton.getServer());
        if (state == null) return;
        Lease lease = state.leases.get(skeleton.getUUID());
        if (lease != null && !lease.injecting) state.targetChanges.add(new TargetClaim(event, lease));
    }

    /**
     * Does nothing unless this exact lease is still stored. The skeleton's target is cleared only
     * if it is still the lease target, so a target it picked itself survives.
     */
    private static void release(State state, Lease lease, boolean clearOwnTarget) {
        if (!state.leases.remove(lease.skeleton.getUUID(), lease)) return;
        if (clearOwnTarget && lease.skeleton.getTarget() == lease.target) lease.skeleton.setTarget(null);
    }

    /**
     * Removes entries where the player is either the hitter or the target. Native claims are left
     * to expire.
     */
    public static void clear(ServerPlayer player) {
        State state = STATES.get(player.server);
        if (state == null) return;
        state.pending.removeIf(hit -> hit.player() == player || hit.target() == player);
        state.received.removeIf(event -> event.getEntity() == player);
        state.targetChanges.removeIf(claim -> claim.lease().player == player || claim.lease().target == player);
        state.hits.values().removeIf(hit -> hit.player() == player || hit.target() == player);
        for (Lease lease : List.copyOf(state.leases.values())) {
            if (lease.player == player || lease.target == player) release(state, lease, true);
        }
    }

    /**
     * Removes the state first, then releases each lease and clears the target it injected.
     */
    public static void stop(MinecraftServer server) {
        State state = STATES.remove(server);
        if (state == null) return;
        for (Lease lease : List.copyOf(state.leases.values())) release(state, lease, true);
    }
}
