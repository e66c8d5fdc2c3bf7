/*
 * Sends nearby wild wither skeletons after whatever a player with an active WITHER soul has just
 * damaged. observe records damage events as they happen, and finishTick checks them again later
 * for cancellation and amount. Surviving hits become one Hit per player that lasts 40 ticks, and
 * every 20 ticks each qualifying skeleton receives a Lease that targets the hit's victim. A lease
 * ends when it expires, when the skeleton, player or target stops qualifying, when the skeleton is
 * damaged, or when the skeleton changes target by itself, which targetChanged reports. The last
 * two cases also block new leases for that skeleton until the old lease's expiry.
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

public final class LanternSoulWitherWildSupport {
    /**
     * One State per server. observe creates an entry for a hit, and the entry is removed by
     * finishTick once it is empty or by stop.
     */
    private static final Map<MinecraftServer, State> STATES = new HashMap<>();

    private LanternSoulWitherWildSupport() {
    }

    /**
     * Damage to a leased skeleton is queued in received. Separately, damage that
     * LanternSoulPlayerDamage credits to an eligible player becomes a pending Hit that expires 40
     * ticks from now. Canceled, non-finite, non-positive and client-side events are ignored. Only
     * hits create a State; skeleton damage alone does not.
     */
    public static void observe(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
                || target.m_9236_().f_46443_) return;
        if (target instanceof WitherSkeleton skeleton) {
            State state = STATES.get(skeleton.m_20194_());
            Lease lease = state == null ? null : state.leases.get(skeleton.m_20148_());
            if (lease != null) state.received.add(event);
        }
        DamageSource source = event.getSource();
        ServerPlayer player = LanternSoulPlayerDamage.player(target, source);
        if (player == null || !eligible(player, target)) return;
        STATES.computeIfAbsent(player.f_8924_, ignored -> new State()).pending
                .add(new Hit(event, player, target, player.f_8924_.m_129921_() + 40));
    }

    public static void finishTick(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null) return;
        long now = server.m_129921_();
        // Target changes made by the skeleton itself end the lease.
        for (TargetClaim claim : state.targetChanges) {
            Lease lease = claim.lease();
            // remove(key, lease) succeeds only if this lease is still the mapped one, so a lease
            // already released adds no claim. The skeleton's own target is left as it is, and the
            // claim lasts until the old lease's until.
            if (!claim.event().isCanceled() && state.leases.remove(lease.skeleton.m_20148_(), lease)) {
                state.nativeClaims.put(lease.skeleton.m_20148_(), lease.until);
            }
        }
        state.targetChanges.clear();
        // Each event is checked again here because it may have been canceled or changed after
        // observe saw it. A damaged leased skeleton is blocked until the lease expiry and then
        // released, which clears its target if it still matches the lease.
        for (LivingDamageEvent event : state.received) {
            if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) continue;
            Lease lease = state.leases.get(event.getEntity().m_20148_());
            if (lease != null) {
                state.nativeClaims.put(lease.skeleton.m_20148_(), lease.until);
                release(state, lease, true);
            }
        }
        state.received.clear();
        // Hits are keyed by player UUID, so a later hit by the same player replaces an earlier
        // one. For example, hits on A and then B in one tick leave only B.
        for (Hit hit : List.copyOf(state.pending)) {
            if (!hit.event().isCanceled() && Float.isFinite(hit.event().getAmount()) && hit.event().getAmount() > 0.0F
                    && eligible(hit.player(), hit.target())) {
                state.hits.put(hit.player().m_20148_(), hit);
            }
        }
        state.pending.clear();
        // A hit queued at tick 100 has an until of 140 and is dropped on any call from tick 140
        // on.
        state.hits.values().removeIf(stale -> now >= stale.until() || !eligible(stale.player(), stale.target()));
        state.nativeClaims.values().removeIf(until -> now >= until);

        // A lease ends when it expires, when either side stops qualifying, when the skeleton's
        // target or m_21213_ value differs from what it was when the lease began, beyond the 576
        // m_20280_ limit, or when the skeleton stops perceiving the target.
        for (Lease lease : List.copyOf(state.leases.values())) {
            if (now >= lease.until || !wild(lease.skeleton) || !eligible(lease.player, lease.target)
                    || lease.skeleton.m_5448_() != lease.target
                    || lease.skeleton.m_21213_() != lease.hurtStamp
                    || lease.skeleton.m_20280_(lease.player) > 576.0D
                    || !perceives(lease.skeleton, lease.target)) release(state, lease, true);
        }

        // Assignment runs only on ticks divisible by 20, and so does the empty-state cleanup at
        // the end.
        if (now % 20L != 0L) return;
        // Candidates are wild skeletons inside the box inflated by 24 around each hit player and
        // within the 576 limit. Keying by UUID removes duplicates when players stand close
        // together.
        Map<UUID, WitherSkeleton> candidates = new HashMap<>();
        for (Hit hit : state.hits.values()) {
            for (WitherSkeleton skeleton : hit.player().m_284548_().m_6443_(
                    WitherSkeleton.class,
                    hit.player().m_20191_().m_82400_(24.0D),
                    LanternSoulWitherWildSupport::wild
            )) {
                if (skeleton.m_20280_(hit.player()) <= 576.0D) candidates.put(skeleton.m_20148_(), skeleton);
            }
        }
        for (WitherSkeleton skeleton : candidates.values()) {
            if (state.nativeClaims.containsKey(skeleton.m_20148_())) continue;
            Lease old = state.leases.get(skeleton.m_20148_());
            // Skips a skeleton that already has a target unless that target belongs to its current
            // lease.
            if (skeleton.m_5448_() != null && (old == null || skeleton.m_5448_() != old.target)) continue;
            Hit selected = null;
            for (Hit hit : state.hits.values()) {
                if (skeleton.m_9236_() != hit.player().m_9236_() || skeleton.m_20280_(hit.player()) > 576.0D
                        || !perceives(skeleton, hit.target())) continue;
                if (MobUtil.areAllies(skeleton, hit.target())) continue;
                // A skeleton whose m_21188_ entity is set and alive is never given any hit, so
                // selected stays null for it.
                if (skeleton.m_21188_() != null && skeleton.m_21188_().m_6084_()) continue;
                if (selected == null || nearer(skeleton, hit.player(), selected.player())) selected = hit;
            }
            // Leaves an identical lease in place instead of releasing and reapplying it every 20
            // ticks.
            if (selected == null
                    || old != null && old.player == selected.player()
                    && old.target == selected.target()
                    && old.until == selected.until()) continue;
            if (old != null) release(state, old, true);
            Lease lease = new Lease(skeleton, selected);
            state.leases.put(skeleton.m_20148_(), lease);
            // injecting makes targetChanged ignore the event fired by this call, so the lease does
            // not end itself. The finally block resets the flag even if the call throws.
            lease.injecting = true;
            try {
                skeleton.m_6710_(lease.target);
            } finally {
                lease.injecting = false;
            }
            // If the target did not stick, for example because the change was canceled, the new
            // lease is dropped without touching the skeleton.
            if (skeleton.m_5448_() != lease.target) state.leases.remove(skeleton.m_20148_(), lease);
        }
        // received and targetChanges were already emptied above, so these four collections decide
        // whether the State can be removed.
        if (state.pending.isEmpty() && state.hits.isEmpty() && state.leases.isEmpty()
                && state.nativeClaims.isEmpty()) STATES.remove(server);
    }

    /**
     * Ties on distance are broken by the smaller player UUID, so the choice does not depend on map
     * iteration order.
     */
    private static boolean nearer(WitherSkeleton skeleton, ServerPlayer candidate, ServerPlayer current) {
        int distance = Double.compare(skeleton.m_20280_(candidate), skeleton.m_20280_(current));
        return distance < 0 || distance == 0 && candidate.m_20148_().compareTo(current.m_20148_()) < 0;
    }

    private static boolean wild(WitherSkeleton skeleton) {
        // Requires the exact wither skeleton entity type, alive and present, failing the m_6162_
        // and m_21525_ checks, implementing neither owner interface, and carrying no phylactery
        // mark.
        return skeleton.m_6095_() == EntityType.f_20497_
                && skeleton.m_6084_()
                && !skeleton.m_213877_()
                && !skeleton.m_6162_()
                && !skeleton.m_21525_()
                && !(skeleton instanceof IOwned)
                && !(skeleton instanceof OwnableEntity)
                && !PhylacteryItem.isProjectionEntity(skeleton)
                && !skeleton.getPersistentData().m_128441_("PhylacteryVesselOwner");
    }

    private static boolean perceives(WitherSkeleton skeleton, LivingEntity target) {
        // Needs the skeleton's m_6779_ check, its m_21574_ sensing, and a targeting test limited
        // to the skeleton's f_22277_ attribute value.
        double range = skeleton.m_21133_(Attributes.f_22277_);
        return skeleton.m_6779_(target)
                && skeleton.m_21574_().m_148306_(target)
                && TargetingConditions.m_148352_().m_26883_(range).m_26885_(skeleton, target);
    }

    /**
     * Uses the same player checks as the wither shield, plus a present living target in the
     * player's level that is not the player and not an ally. A player target must also pass
     * m_7099_, and the player must still have an active WITHER soul.
     */
    private static boolean eligible(ServerPlayer player, LivingEntity target) {
        return player.f_8924_.m_18695_() && player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && target.m_6084_() && !target.m_213877_()
                && player.m_9236_() == target.m_9236_() && player != target
                && !MobUtil.areAllies(player, target)
                && (!(target instanceof ServerPlayer other) || player.m_7099_(other))
                && LanternSoulCarrierPolicy.active(player).stream()
                .anyMatch(soul -> soul.kind() == LanternSoulKind.WITHER);
    }

    /**
     * Only records the change; finishTick decides once the event's final outcome is known. Changes
     * on skeletons without a lease, and changes caused by the lease's own injection, are ignored.
     */
    public static void targetChanged(LivingChangeTargetEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof WitherSkeleton skeleton)
                || skeleton.m_9236_().f_46443_ || skeleton.m_20194_() == null) return;
        State state = STATES.get(skeleton.m_20194_());
        if (state == null) return;
        Lease lease = state.leases.get(skeleton.m_20148_());
        if (lease == null) return;
        if (lease.injecting) return;
        state.targetChanges.add(new TargetClaim(event, lease));
    }

    private static void release(State state, Lease lease, boolean clearOwnTarget) {
        // A lease that is no longer mapped was already handled, so this runs at most once per
        // lease. The target is cleared only if it still equals the lease target, so a target the
        // skeleton chose itself survives.
        if (!state.leases.remove(lease.skeleton.m_20148_(), lease)) return;
        if (clearOwnTarget && lease.skeleton.m_5448_() == lease.target) {
            lease.skeleton.m_6710_(null);
        }
    }

    /**
     * Drops every pending hit, event, claim, hit and lease that involves the player as attacker or
     * target, and clears the target of the affected leased skeletons. The State itself stays for
     * finishTick to remove.
     */
    public static void clear(ServerPlayer player) {
        State state = STATES.get(player.f_8924_);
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
     * Removes the server's State first and then releases every lease, clearing each skeleton's
     * target where it still matches.
     */
    public static void stop(MinecraftServer server) {
        State state = STATES.remove(server);
        if (state == null) return;
        for (Lease lease : List.copyOf(state.leases.values())) release(state, lease, true);
    }

    private static final class State {
        /**
         * Hits seen by observe that have not yet been checked for cancellation.
         */
        final List<Hit> pending = new ArrayList<>();
        /**
         * Damage events on leased skeletons, checked again by finishTick.
         */
        final List<LivingDamageEvent> received = new ArrayList<>();
        final List<TargetClaim> targetChanges = new ArrayList<>();
        final Map<UUID, Hit> hits = new HashMap<>();
        final Map<UUID, Lease> leases = new HashMap<>();
        /**
         * Skeleton UUID mapped to the tick until which it gets no new lease.
         */
        final Map<UUID, Long> nativeClaims = new HashMap<>();
    }

    private static final class Lease {
        final WitherSkeleton skeleton;
        final ServerPlayer player;
        final LivingEntity target;
        final int hurtStamp;
        final long until;
        /**
         * True only during the target call in finishTick.
         */
        boolean injecting;

        Lease(WitherSkeleton skeleton, Hit hit) {
            this.skeleton = skeleton;
            this.player = hit.player();
            this.target = hit.target();
            this.hurtStamp = skeleton.m_21213_();
            this.until = hit.until();
        }
    }

    /**
     * until is the tick from which the hit, and any lease built from it, stops counting.
     */
    private record Hit(LivingDamageEvent event, ServerPlayer player, LivingEntity target, long until) {}
    private record TargetClaim(LivingChangeTargetEvent event, Lease lease) {}
}
