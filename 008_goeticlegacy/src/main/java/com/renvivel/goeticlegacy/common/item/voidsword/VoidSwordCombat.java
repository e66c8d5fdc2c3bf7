/*
 * Applies void sword damage. hurt scales the raw damage, and strike splits it into an ordinary
 * part dealt through the caller's OrdinaryHit and a forced true-damage part. During strike, a
 * thread-local Hit lets current, healthCommitted, death and VoidCombatAudio recognise the damage
 * as this sword's. A Hit commits once health really drops, or the target dies, and only fresh hits
 * apply marks and report criticals. A committed melee hit opens a rift carrying a Snapshot, and
 * closeRift later re-enters strike with it, reusing the frozen rolls and skipping the rift and
 * packets.
 */
package com.renvivel.goeticlegacy.common.item.voidsword;

import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.domain.VoidDomainService;
import com.renvivel.goeticlegacy.event.attribute.VoidArmorEvents;
import com.renvivel.goeticlegacy.mixin.damage.ServerPlayerDotProtectionAccessor;
import com.renvivel.goeticlegacy.mixin.damage.VoidSwordDamageAccess;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.voidsword.PacketVoidSwordHit;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;
import com.renvivel.goeticlegacy.utils.VoidMarkHelper;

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
public final class VoidSwordCombat {
    public static final float DAMAGE_MULTIPLIER = 0.7F;
    public static final float MELEE_DIRECT_RATIO = 0.8F;
    public static final float TRUE_RATIO = 0.25F;
    public static final float CRITICAL_CHANCE = 0.2F;
    public static final float CRITICAL_MULTIPLIER = 1.5F;
    public static final float WAVE_MULTIPLIER = 0.75F;
    public static final int MARK_TICKS = 120;

    // The void sword hit currently being applied on this thread, if any.
    private static final ThreadLocal<Hit> CURRENT = new ThreadLocal<>();

    private VoidSwordCombat() {
    }

    public static Hit current(LivingEntity target, DamageSource source) {
        Hit hit = CURRENT.get();
        // Both target and source are compared by identity. Once strike switches the hit to the
        // true-damage source, only that source matches.
        return hit != null && hit.target == target && hit.source == source ? hit : null;
    }

    public static boolean ownsMelee(ServerPlayer source) {
        // Also false whenever a hit is already in progress on this thread.
        return source.m_21205_().m_150930_((Item) ModItems.VOID_SWORD.get()) && CURRENT.get() == null;
    }

    public static boolean hurt(ServerPlayer attacker, Entity direct, LivingEntity target, DamageSource ordinarySource,
                               float rawDamage, boolean wave, Vec3 point,
                               OrdinaryHit ordinary) {
        // Example: 10 raw melee damage gives 10 × 0.7 × 0.8 = 5.6, and a wave gives 10 × 0.7 =
        // 7.0.
        float scaled = rawDamage * DAMAGE_MULTIPLIER * (wave ? 1.0F : MELEE_DIRECT_RATIO);
        return strike(attacker, direct, target, ordinarySource, scaled, wave, point, ordinary, null);
    }

    private static boolean strike(ServerPlayer attacker, Entity direct, LivingEntity visibleTarget, DamageSource ordinarySource,
                                  float rawDamage, boolean wave, Vec3 point,
                                  OrdinaryHit ordinary, Snapshot snapshot) {
        // Damage may go to a pool entity named by the visible target, but marks, rifts and packets
        // still use the visible one.
        LivingEntity target = visibleTarget;
        if (visibleTarget instanceof IForcedDamagePolicy policy) {
            LivingEntity pool = policy.goeticLegacy$forcedDamageTarget();
            if (pool != null) {
                target = pool;
            }
        }
        // Rejects non-finite or non-positive damage, dead targets, self-hits and targets in
        // another level.
        if (!Float.isFinite(rawDamage) || rawDamage <= 0.0F || !target.m_6084_()
                || attacker == target || target.m_9236_() != attacker.m_9236_()) {
            return false;
        }
        // Player targets are skipped when the attacker check fails, they are spectators, their
        // abilities flag is set or spawn invulnerability time remains.
        if (target instanceof ServerPlayer player
                && (!attacker.m_7099_(player) || player.m_5833_() || player.m_150110_().f_35934_
                || ((ServerPlayerDotProtectionAccessor) player).goeticLegacy$getSpawnInvulnerableTime() > 0)) {
            return false;
        }
        // Only fresh hits face the armor rejection; rift follow-ups bypass it.
        if (snapshot == null
                && VoidArmorEvents.rejectVoidAttack(target, ordinarySource)) {
            return false;
        }
        // A follow-up only lands on the entity its snapshot was taken for.
        if (snapshot != null && !snapshot.damageTarget().equals(target.m_20148_())) {
            return false;
        }

        // Keeps the outer hit so that a nested strike restores it in the finally block.
        Hit previous = CURRENT.get();
        Hit hit = new Hit(attacker, target, visibleTarget, ordinarySource, snapshot);
        CURRENT.set(hit);
        // Criticals apply only to fresh hits. Example: 5.6 × 1.5 = 8.4, split as 6.3 ordinary and
        // 2.1 true.
        float budget = (float) Math.min(Float.MAX_VALUE,
                (double) rawDamage * (snapshot == null && hit.critical ? CRITICAL_MULTIPLIER : 1.0F));
        try {
            // Commitment depends on an actual health drop, not on the callback's return value.
            float before = target.m_21223_();
            boolean ordinaryAccepted = ordinary.hurt(budget * (1.0F - TRUE_RATIO));
            float afterOrdinary = target.m_21223_();
            if (afterOrdinary < before) {
                hit.commit();
            }

            // Invulnerability ticks and the last-hurt value are saved and restored so that the
            // true-damage part leaves them as the ordinary part left them.
            int invulnerability = target.f_19802_;
            float lastHurt = ((VoidSwordDamageAccess) target).voidSword$lastHurt();
            DamageSource trueSource = new DamageSource(attacker.m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_).m_246971_(ModDamageTypes.VOID_SWORD_TRUE), direct, attacker);
            // From here on, current, healthCommitted and death match the true-damage source.
            hit.source = trueSource;
            float beforeTrue = target.m_21223_();
            boolean trueAccepted;
            try {
                // True damage is aimed at the visible target, not the resolved pool.
                trueAccepted = TrueDamageUtils.applyForcedDamage(attacker.m_284548_(), visibleTarget, trueSource,
                        budget * TRUE_RATIO);
            } finally {
                target.f_19802_ = invulnerability;
                ((VoidSwordDamageAccess) target).voidSword$lastHurt(lastHurt);
            }
            if (trueAccepted || target.m_21223_() < beforeTrue) {
                hit.commit();
            }
            // Uncommitted hits and follow-ups stop here, without domain updates, rifts or packets.
            if (!hit.committed || snapshot != null) {
                return ordinaryAccepted || hit.committed;
            }

            if (target instanceof ServerPlayer targetPlayer) {
                VoidDomainService.armorDamaged(targetPlayer, targetPlayer.m_21223_());
            }
            // A wave takes its direction from the projectile's normalised motion, and melee uses
            // the attacker's look vector.
            Vec3 lookDirection = wave ? direct.m_20184_().m_82541_() : attacker.m_20154_();
            if (!wave) {
                point = VoidSwordRifts.anchor(visibleTarget, point, lookDirection);
                // The rift carries almost exactly a quarter of the budget (8.4 gives about 2.1),
                // plus the frozen rolls and the damaged entity's UUID.
                VoidSwordRifts.open(attacker, visibleTarget, point, budget * 0.24999999F,
                        new Snapshot(hit.attackerMark, hit.targetMark, hit.fullArmor, hit.critical,
                                target.m_20148_()));
            }
            PacketVoidSwordHit packet = new PacketVoidSwordHit(
                    attacker.m_9236_().m_46472_().m_135782_(), UUID.randomUUID(), visibleTarget.m_19879_(),
                    visibleTarget.m_20148_(), point, lookDirection, hit.critical, wave,
                    UUID.randomUUID().hashCode());
            // Goes to the target's trackers and the target itself, and separately to the attacker.
            ModNetwork.INSTANCE.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> visibleTarget), packet);
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> attacker), packet);
            return ordinaryAccepted || hit.committed;
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    @FunctionalInterface
    public interface OrdinaryHit {
        boolean hurt(float amount);
    }

    /**
     * Freezes the rolled marks, armor state and critical of a fresh hit, so that a follow-up
     * reuses them.
     */
    record Snapshot(int attackerMark, int targetMark, boolean fullArmor, boolean critical, UUID damageTarget) {
    }

    /**
     * The budget is used as given, and since a snapshot is present, strike applies no critical
     * multiplier.
     */
    static void closeRift(ServerPlayer owner, LivingEntity visibleTarget, float budget, Snapshot snapshot) {
        LivingEntity target = visibleTarget;
        if (visibleTarget instanceof IForcedDamagePolicy policy) {
            LivingEntity pool = policy.goeticLegacy$forcedDamageTarget();
            if (pool != null) {
                target = pool;
            }
        }
        // Ends quietly if the resolved target is no longer the one the snapshot recorded.
        if (!snapshot.damageTarget().equals(target.m_20148_())) {
            return;
        }
        int invulnerability = target.f_19802_;
        float lastHurt = ((VoidSwordDamageAccess) target).voidSword$lastHurt();
        DamageSource source = owner.m_269291_().m_269075_(owner);
        // Clears invulnerability so the follow-up can land, then restores the saved values after
        // strike.
        target.f_19802_ = 0;
        try {
            strike(owner, owner, visibleTarget, source, budget, false, visibleTarget.m_20182_(),
                    amount -> visibleTarget.m_6469_(source, amount), snapshot);
        } finally {
            target.f_19802_ = invulnerability;
            ((VoidSwordDamageAccess) target).voidSword$lastHurt(lastHurt);
        }
    }

    /**
     * Commits the current hit when a caller reports a health drop for the matching entity and
     * source.
     */
    public static void healthCommitted(LivingEntity entity, DamageSource source, float before) {
        Hit hit = current(entity, source);
        if (hit != null && entity.m_21223_() < before) {
            hit.commit();
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // A kill commits the hit even if strike never sees health fall.
        Hit hit = current(event.getEntity(), event.getSource());
        if (hit != null) {
            hit.commit();
        }
    }

    /**
     * State of one strike; source changes once, when the true-damage part begins.
     */
    public static final class Hit {
        private final ServerPlayer attacker;
        private final LivingEntity target;
        private final LivingEntity visibleTarget;
        private DamageSource source;
        public final int attackerMark;
        public final int targetMark;
        public final boolean fullArmor;
        public final boolean critical;
        private boolean committed;
        private final boolean followup;

        private Hit(ServerPlayer attacker, LivingEntity target, LivingEntity visibleTarget,
                    DamageSource source, Snapshot snapshot) {
            this.attacker = attacker;
            this.target = target;
            this.visibleTarget = visibleTarget;
            this.source = source;
            this.followup = snapshot != null;
            // Fresh hits read live mark levels and armor; a critical needs a marked target and a
            // 20% roll.
            this.attackerMark = followup ? snapshot.attackerMark() : VoidMarkHelper.level(attacker);
            this.targetMark = followup ? snapshot.targetMark() : VoidMarkHelper.level(target);
            this.fullArmor = followup ? snapshot.fullArmor() : VoidArmorItem.countPieces(attacker) == 4;
            this.critical = followup
                    ? snapshot.critical()
                    : targetMark > 0 && attacker.m_217043_().m_188501_() < CRITICAL_CHANCE;
        }

        /**
         * Idempotent. Follow-ups only record the commit and apply no marks.
         */
        private void commit() {
            if (committed) {
                return;
            }
            committed = true;
            if (followup) {
                return;
            }
            if (critical) {
                VoidDomainService.swordCritical(attacker);
            }
            // The empowered mark applies only when the domain affects this pair; the ordinary
            // 120-tick mark always applies.
            if (VoidDomainService.affects(attacker, target)) {
                VoidMarkHelper.applyEmpowered(target);
            }
            VoidMarkHelper.apply(target, MARK_TICKS);
            if (visibleTarget != target) {
                VoidMarkHelper.apply(visibleTarget, MARK_TICKS);
            }
        }
    }
}
