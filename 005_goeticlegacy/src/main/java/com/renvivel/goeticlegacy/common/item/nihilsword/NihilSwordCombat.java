/*
 * Resolves one Nihil sword strike by splitting a damage budget into an ordinary share and a forced
 * true-damage share. The ordinary share goes through the caller's OrdinaryHit callback. The hit is
 * committed, which applies marks and owner effects, as soon as any signal shows it landed. While
 * strike runs, the active Hit sits in a thread-local, so current() can find it from outside hooks
 * such as healthCommitted, the death event and the hurt-sound lookup, provided the target and
 * source match. A committed melee parent strike opens a rift, and the rift later runs closeRift,
 * which re-enters strike with a Snapshot so the follow-up reuses the parent's rolls.
 */
package com.renvivel.goeticlegacy.common.item.nihilsword;

import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainService;
import com.renvivel.goeticlegacy.event.attribute.NihilArmorEvents;
import com.renvivel.goeticlegacy.mixin.damage.NihilSwordDamageAccess;
import com.renvivel.goeticlegacy.mixin.damage.ServerPlayerDotProtectionAccessor;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordHit;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NihilSwordCombat {
    /**
     * Worked example for a melee hurt with rawDamage 10: 10 × 0.7 × 0.8 = 5.6, and a critical
     * makes it 8.4; the ordinary share is 8.4 × 0.75 = 6.3 and the true share 8.4 × 0.25 = 2.1, so
     * the two shares sum to the budget.
     */
    public static final float DAMAGE_MULTIPLIER = 0.7F;
    public static final float MELEE_DIRECT_RATIO = 0.8F;
    public static final float TRUE_RATIO = 0.25F;
    public static final float CRITICAL_CHANCE = 0.2F;
    public static final float CRITICAL_MULTIPLIER = 1.5F;
    public static final float WAVE_MULTIPLIER = 0.75F;
    public static final int MARK_TICKS = 120;

    /**
     * Applies the ordinary share along the caller's own damage path; its boolean result is folded
     * into strike's return value.
     */
    @FunctionalInterface
    public interface OrdinaryHit {boolean hurt(float amount);}

    // One resolved sword hit.
    public static final class Hit {
        /**
         * Both target fields may differ: target is the damage pool chosen by IForcedDamagePolicy,
         * while visibleTarget is the entity actually struck.
         */
        private final ServerPlayer attacker;
        private final LivingEntity target;
        private final LivingEntity visibleTarget;
        /**
         * Not final because strike swaps it to the true-damage source, so current() keeps matching
         * during the forced phase.
         */
        private DamageSource source ;
        public final int attackerMark;
        public final int targetMark;
        public final boolean fullArmor;
        public final boolean critical;
        /**
         * Ensures the commit effects run at most once per Hit even when absorption, forced damage,
         * health and death all signal.
         */
        private boolean committed;
        private final boolean followup;

        private Hit(ServerPlayer attacker, LivingEntity target, LivingEntity visibleTarget,
                    DamageSource source, Snapshot snapshot) {
            this.attacker = attacker;
            this.target = target;
            this.visibleTarget = visibleTarget;
            this.source = source;
            // A follow-up copies all four values from the snapshot instead of rolling them again.
            // A parent strike can only be critical when the target already carries a mark
            // (targetMark > 0) and the roll falls below 0.2, and fullArmor needs exactly four
            // pieces.
            followup = snapshot != null;
            attackerMark = followup ? snapshot.attackerMark() : NihilMarkHelper.level(attacker);
            targetMark = followup ? snapshot.targetMark() : NihilMarkHelper.level(target);
            fullArmor = followup ? snapshot.fullArmor() : NihilArmorItem.countPieces(attacker) == 4;
            critical = followup ? snapshot.critical()
                    : targetMark > 0 && attacker.m_217043_().m_188501_() < CRITICAL_CHANCE;
        }

        // Marks the hit as landed once; only the parent strike applies owner effects.
        private void commit() {
            if (committed) return;
            committed = true;
            // A follow-up still becomes committed, which strike's result needs, but it applies no
            // owner effects.
            if (followup) return;
            if (critical) NihilDomainService.swordCritical(attacker);
            if (NihilDomainService.affects(attacker, target)) NihilMarkHelper.applyEmpowered(target);
            // Mark both the damage pool and the visible target.
            NihilMarkHelper.apply(target, MARK_TICKS);
            // The comparison is by reference, so without a pool the mark is applied once.
            if (visibleTarget != target) NihilMarkHelper.apply(visibleTarget, MARK_TICKS);
        }
    }

    /**
     * Carries the parent hit's values to a rift; damageTarget is the UUID of the resolved damage
     * target, the pool if there is one.
     */
    record Snapshot(int attackerMark, int targetMark, boolean fullArmor, boolean critical,
                    UUID damageTarget) {}
    /**
     * strike saves the previous value and restores it in finally, so a strike nested inside
     * another one's damage does not erase the outer hit.
     */
    private static final ThreadLocal<Hit> CURRENT = new ThreadLocal<>();

    private NihilSwordCombat() {}

    public static Hit current(LivingEntity target, DamageSource source) {
        Hit hit = CURRENT.get();
        // Both checks use ==, so only the exact pool entity and the source object currently stored
        // on the hit match.
        return hit != null && hit.target == target && hit.source == source ? hit : null;
    }

    public static boolean ownsMelee(ServerPlayer player) {
        // Requires that no hit is being resolved, so damage issued from inside strike is not
        // claimed again as a sword melee.
        return player.m_21205_().m_150930_(ModItems.NIHIL_SWORD.get()) && CURRENT.get() == null;
    }

    public static boolean hurt(ServerPlayer attacker, Entity direct, LivingEntity target,
                               DamageSource ordinarySource, float rawDamage, boolean ranged, Vec3 point,
                               OrdinaryHit ordinary) {
        // For example, a ranged rawDamage of 10 gives 10 × 0.7 = 7.0, while a melee one gives 5.6.
        float scaled = rawDamage * DAMAGE_MULTIPLIER * (ranged ? 1F : MELEE_DIRECT_RATIO);
        return strike(attacker, direct, target, ordinarySource, scaled, ranged, point, ordinary, null);
    }

    // Shared path for the parent strike (no snapshot) and rift follow-ups.
    private static boolean strike(ServerPlayer attacker, Entity direct, LivingEntity target,
                                  DamageSource ordinarySource, float rawDamage, boolean ranged, Vec3 point,
                                  OrdinaryHit ordinary, Snapshot snapshot) {
        // Every check and the identity match use the pool; effects, rifts and packets use
        // visibleTarget.
        LivingEntity visibleTarget = target;
        if (target instanceof IForcedDamagePolicy policy) {
            LivingEntity pool = policy.goeticLegacy$forcedDamageTarget();
            if (pool != null) target = pool;
        }
        // NaN, infinite, zero or negative damage, a self-hit and a target in another level all end
        // with false and commit nothing.
        if (!Float.isFinite(rawDamage) || rawDamage <= 0F || !target.m_6084_()
                || attacker == target || target.m_9236_() != attacker.m_9236_()) return false;
        // A player target is also refused while its spawn invulnerability time read through the
        // accessor is above 0.
        if (target instanceof ServerPlayer player && (!attacker.m_7099_(player) || player.m_5833_()
                || player.m_150110_().f_35934_
                || ((ServerPlayerDotProtectionAccessor) player).goeticLegacy$getSpawnInvulnerableTime() > 0))
            return false;
        // Only the parent sword strike is checked against void attack rejection.
        if (snapshot == null && NihilArmorEvents.rejectVoidAttack(target, ordinarySource))
            return false;
        // A follow-up is dropped if the policy now resolves to a different pool than the one the
        // parent struck.
        if (snapshot != null && !snapshot.damageTarget().equals(target.m_20148_())) return false;

        Hit previous = CURRENT.get();
        Hit hit = new Hit(attacker, target, visibleTarget, ordinarySource, snapshot);
        CURRENT.set(hit);
        // Computed in double and clamped, so a critical on a huge finite value cannot overflow to
        // infinity: 3e38 × 1.5 would be 4.5e38 and is capped at Float.MAX_VALUE. Follow-ups never
        // apply the multiplier again.
        float budget = (float) Math.min(
                (double) Float.MAX_VALUE,
                (double) rawDamage * (snapshot == null && hit.critical ? CRITICAL_MULTIPLIER : 1F));
        try {
            // Ordinary share of the budget; absorption loss counts as a landed hit.
            float absorption = target.m_6103_();
            boolean accepted = ordinary.hurt(budget * WAVE_MULTIPLIER);
            if (target.m_6103_() < absorption) hit.commit();

            // Forced true-damage share; invulnerability state is restored afterwards.
            int invulnerability = target.f_19802_;
            float lastHurt = ((NihilSwordDamageAccess) target).nihilSword$lastHurt();
            DamageSource trueSource = new DamageSource(
                    attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                            .m_246971_(ModDamageTypes.NIHIL_SWORD_TRUE), direct, attacker);
            // From here on current() matches only trueSource, so hooks that fire during forced
            // damage see this hit.
            hit.source = trueSource;
            absorption = target.m_6103_();
            boolean forced;
            try {
                // The forced share is aimed at visibleTarget, while the absorption comparison
                // below reads the pool.
                forced = TrueDamageUtils.applyForcedDamage(
                        attacker.m_284548_(), visibleTarget, trueSource, budget * TRUE_RATIO);
            } finally {
                // Restored in finally, so whatever the forced path did to these two values does
                // not carry into the next hit even if it throws.
                target.f_19802_ = invulnerability;
                ((NihilSwordDamageAccess) target).nihilSword$lastHurt(lastHurt);
            }
            if (forced || target.m_6103_() < absorption) hit.commit();

            // Only a committed parent strike reports armor damage, opens a rift and sends packets,
            // so rifts never chain.
            if (hit.committed && snapshot == null) {
                if (target instanceof ServerPlayer player)
                    NihilDomainService.armorDamaged(player, player.m_21223_());
                // The client effect anchors on the visible target, never on a pool.
                Vec3 direction = ranged ? direct.m_20184_().m_82541_() : attacker.m_20154_();
                if (!ranged) {
                    // The point is re-anchored first so that the rift and the packet share the
                    // same point.
                    point = NihilSwordRifts.anchor(visibleTarget, point, direction);
                    // The rift gets about a quarter of the budget, for example 8.4 → about 2.1,
                    // together with the parent's rolls and the pool UUID.
                    NihilSwordRifts.open(attacker, visibleTarget, point, budget * 0.24999999F,
                            new Snapshot(hit.attackerMark, hit.targetMark, hit.fullArmor,
                                    hit.critical, target.m_20148_()));
                }
                // Each packet carries a new random UUID and a random int taken from another UUID's
                // hash.
                var packet = new PacketNihilSwordHit(attacker.m_9236_().m_46472_().m_135782_(),
                        UUID.randomUUID(), visibleTarget.m_19879_(), visibleTarget.m_20148_(),
                        point, direction, hit.critical, ranged, UUID.randomUUID().hashCode());
                ModNetwork.INSTANCE.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> visibleTarget), packet);
                // The attacker also receives the hit packet.
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> attacker), packet);
            }
            // This is true when the callback accepted the damage or when a commit signal fired, so
            // a hit that was fully soaked by absorption or that landed only through true damage
            // still counts.
            return accepted || hit.committed;
        } finally {
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    // Follow-up strike from a rift, using the snapshot taken by the opening hit.
    static void closeRift(ServerPlayer owner, LivingEntity visibleTarget, float budget, Snapshot snapshot) {
        // The pool is resolved again the same way as in strike, and the call returns early if it
        // no longer matches the snapshot.
        LivingEntity target = visibleTarget;
        if (target instanceof IForcedDamagePolicy policy) {
            LivingEntity pool = policy.goeticLegacy$forcedDamageTarget();
            if (pool != null) target = pool;
        }
        if (!snapshot.damageTarget().equals(target.m_20148_())) return;
        // Both values are saved and the invulnerability field is zeroed for the follow-up, then
        // both are restored in finally whatever strike does.
        int invulnerability = target.f_19802_;
        float lastHurt = ((NihilSwordDamageAccess) target).nihilSword$lastHurt();
        DamageSource source = owner.m_269291_().m_269075_(owner);
        target.f_19802_ = 0;
        try {
            // The owner acts as the direct entity and ranged is false; because a snapshot is
            // passed, no second rift can open.
            strike(owner, owner, visibleTarget, source, budget, false, visibleTarget.m_20182_(),
                    amount -> visibleTarget.m_6469_(source, amount), snapshot);
        } finally {
            target.f_19802_ = invulnerability;
            ((NihilSwordDamageAccess) target).nihilSword$lastHurt(lastHurt);
        }
    }

    // Commits the current hit once the target's health actually dropped.
    public static void healthCommitted(LivingEntity target, DamageSource source, float before) {
        Hit hit = current(target, source);
        // before is the health value supplied by the caller; the hit commits only on a real drop,
        // and only for the matching active hit.
        if (hit != null && target.m_21223_() < before) hit.commit();
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        Hit hit = current(event.getEntity(), event.getSource());
        // A death during resolution commits the hit even if no other signal fired.
        if (hit != null) hit.commit();
    }
}
