/*
 * Resolves a Nihil sword hit as two waves: an ordinary hurt call for three quarters of the budget
 * and a forced true-damage call for the rest. Thread-local state ties this together: CURRENT holds
 * the hit in progress, and BOUND holds a chain of BoundFrame records that names the exact damage
 * source that counts as this hit. The enter and exit hooks push, keep or hide frames as nested
 * hurt calls run. Their tokens must be handed back to the matching exit so the earlier frame comes
 * back. The first time damage is seen to land, Hit.commit applies marks, and strike then opens
 * rifts and sends hit packets.
 */
package com.renvivel.goeticlegacy.common.item.nihilsword;

import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilAvoidanceScope;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainService;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleDefenseEffects;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NihilSwordCombat {
    /**
     * Worked example for a melee strike with raw damage 10: 10 × 0.70 × 0.80 = 5.6. A critical
     * raises that to 8.4, giving an ordinary wave of 6.3 (× WAVE_MULTIPLIER) and forced damage of
     * 2.1 (× TRUE_RATIO).
     */
    public static final float DAMAGE_MULTIPLIER = 0.70F;
    public static final float MELEE_DIRECT_RATIO = 0.80F;
    public static final float TRUE_RATIO = 0.25F;
    public static final float CRITICAL_CHANCE = 0.20F;
    public static final float CRITICAL_MULTIPLIER = 1.50F;
    public static final float WAVE_MULTIPLIER = 0.75F;
    /**
     * 20 ticks per second × 6 gives a 120-tick mark.
     */
    public static final int MARK_TICKS = 20 * 6;

    /**
     * A source of this damage type may stand in for the entry source inside a bound frame; see
     * bindActualHurtSource.
     */
    private static final ResourceKey<DamageType> EA_FALSE_JUSTICE = ResourceKey.m_135785_(Registries.f_268580_,
        ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "false_justice"));
    /**
     * The hit whose waves are being applied on this thread, or null outside strike; strike
     * restores the outer value, so nested strikes unwind correctly.
     */
    private static final ThreadLocal<Hit> CURRENT = new ThreadLocal<>();
    /**
     * Top of the frame chain; it is null whenever no call in flight has claimed the current hit's
     * source.
     */
    private static final ThreadLocal<BoundFrame> BOUND = new ThreadLocal<>();
    // Sentinel returned by the enter* hooks when the bound frame was left untouched.
    private static final Object UNCHANGED = new Object();

    /**
     * Redirects to the policy's pool entity when it supplies one, so hooks compare against the
     * same entity that strike stored as hit.target.
     */
    private static LivingEntity resolveTarget(LivingEntity target) {
        if (target instanceof com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy policy) {
            LivingEntity pool = policy.goeticLegacy$forcedDamageTarget();
            if (pool != null) {
                return pool;
            }
        }
        return target;
    }

    // Tracks which damage source belongs to the current sword hit while nested hurt calls run.
    private static final class BoundFrame {
        final BoundFrame parent;
        final Hit hit;
        final DamageSource entrySource;
        /**
         * Usually the entry source, but it can be replaced so current() recognises a different
         * source object for the same hit.
         */
        DamageSource boundSource;
        /**
         * Set once a player-level hurt call has claimed the hit and is waiting for the forward
         * into the living-entity hurt path.
         */
        boolean awaitingSuperHurt;
        boolean forwardedToLivingHurt;
        /**
         * Set for frames pushed for forced or derived damage; enterForceCall consumes it once so
         * that one force call keeps the frame.
         */
        boolean awaitingForceCall;

        BoundFrame(BoundFrame parent, Hit hit, DamageSource entrySource, DamageSource boundSource,
                   boolean awaitingSuperHurt, boolean forwardedToLivingHurt, boolean awaitingForceCall) {
            this.parent = parent;
            this.hit = hit;
            this.entrySource = entrySource;
            this.boundSource = boundSource;
            this.awaitingSuperHurt = awaitingSuperHurt;
            this.forwardedToLivingHurt = forwardedToLivingHurt;
            this.awaitingForceCall = awaitingForceCall;
        }
    }
    /**
     * Runs the ordinary wave with the given amount and reports whether the target accepted it.
     */
    @FunctionalInterface
    public interface OrdinaryHit { boolean hurt(float amount); }

    private NihilSwordCombat() {
    }

    /**
     * Identity checks only: the live hit must target this entity, and the top frame must belong to
     * that hit and be bound to this exact source object, or null is returned.
     */
    public static Hit current(LivingEntity target, DamageSource source) {
        Hit hit = CURRENT.get();
        if (hit == null || hit.target != target || source == null) {
            return null;
        }

        BoundFrame bound = BOUND.get();
        return bound != null && bound.hit == hit && bound.boundSource == source ? hit : null;
    }

    /**
     * Returns UNCHANGED when the frame stays as it is; any other return is the prior frame
     * (possibly null), which exitPlayerHurt puts back.
     */
    public static Object enterPlayerHurt(LivingEntity target, DamageSource entrySource) {
        BoundFrame parent = BOUND.get();
        Hit hit = CURRENT.get();
        if (hit != null && parent != null
                && parent.hit == hit
                && hit.target == target
                && parent.entrySource == entrySource
                && parent.forwardedToLivingHurt) {
            // A re-entry that was forwarded from this frame is turned back into a wait for the
            // super hurt call, and the frame is kept.
            parent.forwardedToLivingHurt = false;
            parent.awaitingSuperHurt = true;
            return UNCHANGED;
        }

        // The first hurt call carrying the hit's own source claims it; awaitingOrdinaryCall is
        // cleared so a second call with the same source is not claimed again.
        if (hit != null && hit.target == target && entrySource != null
                && hit.source == entrySource && hit.awaitingOrdinaryCall) {
            hit.awaitingOrdinaryCall = false;
            BOUND.set(new BoundFrame(parent, hit, entrySource, entrySource, true, false, false));
            return parent;
        }

        if (parent == null) {
            return UNCHANGED;
        }
        // An unrelated nested hurt call hides the frame, so damage it deals is not attributed to
        // the sword hit.
        BOUND.remove();
        return parent;
    }

    public static void exitPlayerHurt(Object previous) {
        exitOrdinaryHurt(previous);
    }

    /**
     * Only a frame that is waiting for its super hurt call is moved to the forwarded state; any
     * other call gets UNCHANGED.
     */
    public static Object enterForwardOrdinaryHurt(LivingEntity target, DamageSource entrySource) {
        BoundFrame frame = BOUND.get();
        Hit hit = CURRENT.get();
        if (hit == null || frame == null
                || frame.hit != hit
                || hit.target != target
                || frame.entrySource != entrySource
                || !frame.awaitingSuperHurt) {
            return UNCHANGED;
        }

        frame.awaitingSuperHurt = false;
        frame.forwardedToLivingHurt = true;
        return frame;
    }

    /**
     * Clears the forwarded flag again once the forwarded call returns, so the frame does not stay
     * marked as forwarded.
     */
    public static void exitForwardOrdinaryHurt(Object token) {
        if (token == UNCHANGED) {
            return;
        }

        ((BoundFrame) token).forwardedToLivingHurt = false;
    }

    /**
     * Compares against the resolved pool target, because the split may arrive at the visible
     * entity while hit.target is the pool.
     */
    public static Object enterPlayerSplit(LivingEntity target, DamageSource entrySource) {
        BoundFrame parent = BOUND.get();
        Hit hit = CURRENT.get();
        LivingEntity resolved = resolveTarget(target);
        if (hit != null && parent != null
                && parent.hit == hit
                && hit.target == resolved
                && entrySource != null
                && (parent.entrySource == entrySource || parent.boundSource == entrySource)) {
            // A split of a source this frame already owns, whether its entry or its bound source,
            // keeps the frame.
            return UNCHANGED;
        }

        if (hit != null && hit.target == resolved && entrySource != null
                && hit.source == entrySource
                && hit.awaitingOrdinaryCall) {
            hit.awaitingOrdinaryCall = false;
            BOUND.set(new BoundFrame(parent, hit, entrySource, entrySource, false, true, false));
            return parent;
        }

        if (parent == null) {
            return UNCHANGED;
        }
        BOUND.remove();
        return parent;
    }

    /**
     * Resets both forwarding flags when the split's ordinary part finishes, so later calls are not
     * read as forwards.
     */
    public static void endPlayerSplitOrdinary(LivingEntity target, DamageSource entrySource) {
        BoundFrame frame = BOUND.get();
        if (frame == null || frame.entrySource != entrySource) {
            return;
        }

        frame.forwardedToLivingHurt = false;
        frame.awaitingSuperHurt = false;
    }

    public static void exitPlayerSplit(Object previous) {
        exitOrdinaryHurt(previous);
    }

    /**
     * Same claim, keep and hide rules as enterPlayerHurt, except that a forwarded re-entry only
     * clears the flag and does not start a super-hurt wait.
     */
    public static Object enterOrdinaryHurt(LivingEntity target, DamageSource entrySource) {
        BoundFrame parent = BOUND.get();
        Hit hit = CURRENT.get();
        if (hit != null && parent != null
                && parent.hit == hit
                && hit.target == target
                && parent.entrySource == entrySource
                && parent.forwardedToLivingHurt) {
            parent.forwardedToLivingHurt = false;
            return UNCHANGED;
        }

        if (hit != null && hit.target == target && entrySource != null
            && hit.source == entrySource && hit.awaitingOrdinaryCall) {
            hit.awaitingOrdinaryCall = false;
            BOUND.set(new BoundFrame(parent, hit, entrySource, entrySource, false, false, false));
            return parent;
        }

        if (parent == null) {
            return UNCHANGED;
        }
        BOUND.remove();
        return parent;
    }

    /**
     * null restores an empty chain, so a claim pushed at the outermost level is removed rather
     * than left behind.
     */
    public static void exitOrdinaryHurt(Object previous) {
        if (previous == UNCHANGED) {
            return;
        }
        if (previous == null) {
            BOUND.remove();
        } else {
            BOUND.set((BoundFrame) previous);
        }
    }

    /**
     * Leaves the frame alone unless the actual source differs from the entry source for the live
     * hit on the same target.
     */
    public static void bindActualHurtSource(LivingEntity target, DamageSource actualSource) {
        BoundFrame frame = BOUND.get();
        if (frame == null || frame.entrySource == null || actualSource == null) {
            return;
        }
        Hit hit = CURRENT.get();
        if (hit == null || frame.hit != hit || hit.target != target || actualSource == frame.entrySource) {
            return;
        }

        // Accepts the replacement only when its type matches EA_FALSE_JUSTICE and both of its
        // entity references are the same objects as the entry source's.
        if (actualSource.m_276093_(EA_FALSE_JUSTICE)
                && actualSource.m_7640_() == frame.entrySource.m_7640_()
                && actualSource.m_7639_() == frame.entrySource.m_7639_()) {
            frame.boundSource = actualSource;
        }
    }

    /**
     * Chains a frame for a source derived from one this frame owns; it has no entry source and
     * waits for exactly one force call.
     */
    public static Object enterDerivedSource(LivingEntity target, DamageSource parentSource, DamageSource derivedSource) {
        BoundFrame parent = BOUND.get();
        LivingEntity resolved = resolveTarget(target);
        Hit hit = CURRENT.get();
        if (hit != null && hit.target == resolved && parent != null
                && parent.hit == hit
                && derivedSource != null
                && (parent.entrySource == parentSource || parent.boundSource == parentSource)) {
            BOUND.set(new BoundFrame(parent, hit, null, derivedSource, false, false, true));
            return parent;
        }

        if (parent == null) {
            return UNCHANGED;
        }
        BOUND.remove();
        return parent;
    }

    /**
     * Binds the forced-damage source whenever a hit on this target is live, with no claim by an
     * ordinary call needed.
     */
    private static Object enterSwordForce(LivingEntity target, DamageSource forceSource) {
        BoundFrame parent = BOUND.get();
        Hit hit = CURRENT.get();
        if (hit != null && hit.target == target && forceSource != null) {
            BOUND.set(new BoundFrame(parent, hit, null, forceSource, false, false, true));
            return parent;
        }
        if (parent == null) {
            return UNCHANGED;
        }
        BOUND.remove();
        return parent;
    }

    public static void exitDerivedSource(Object previous) {
        if (previous == UNCHANGED) {
            return;
        }
        if (previous == null) {
            BOUND.remove();
        } else {
            BOUND.set((BoundFrame) previous);
        }
    }

    /**
     * With no frame there is nothing to hide. A matching force call consumes awaitingForceCall and
     * keeps the frame.
     */
    public static Object enterForceCall(LivingEntity target, DamageSource source) {
        BoundFrame parent = BOUND.get();
        if (parent == null) {
            return UNCHANGED;
        }

        Hit hit = CURRENT.get();
        if (hit != null && parent.hit == hit && hit.target == target && parent.boundSource == source
                && parent.awaitingForceCall) {
            parent.awaitingForceCall = false;
            return UNCHANGED;
        }

        // Any other force call, including a second one on the same frame, hides the frame until
        // exitForceCall puts it back.
        BOUND.remove();
        return parent;
    }

    /**
     * previous is never null here because enterForceCall hides only a frame that exists.
     */
    public static void exitForceCall(Object previous) {
        if (previous == UNCHANGED) {
            return;
        }
        BOUND.set((BoundFrame) previous);
    }

    /**
     * Called once forced damage lands; it commits only if the source is bound to the live hit.
     */
    public static void forceDamageCommitted(LivingEntity target, DamageSource source) {
        Hit hit = current(target, source);
        if (hit != null) {
            hit.commit();
        }
    }

    /**
     * The CURRENT check keeps melee that comes from inside a running strike from being claimed as
     * a new sword swing.
     */
    public static boolean ownsMelee(ServerPlayer player) {
        return player.m_21205_().m_150930_(ModItems.NIHIL_SWORD.get()) && CURRENT.get() == null;
    }

    public static boolean hurt(ServerPlayer attacker, Entity direct, LivingEntity target, DamageSource ordinarySource,
                               float rawDamage, boolean ranged, Vec3 point, OrdinaryHit ordinary) {
        // Ranged hits skip the melee ratio: raw damage 10 gives 7.0 ranged and 5.6 melee.
        float scaled = rawDamage * DAMAGE_MULTIPLIER * (ranged ? 1.0F : MELEE_DIRECT_RATIO);
        return strike(attacker, direct, target, ordinarySource, scaled, ranged, point, ordinary, null);
    }

    /**
     * A non-null snapshot marks a rift follow-up, which reuses the recorded marks and critical
     * result and skips the critical multiplier, the avoidance roll, rifts and packets.
     */
    private static boolean strike(ServerPlayer attacker, Entity direct, LivingEntity target, DamageSource ordinarySource,
                                  float rawDamage, boolean ranged, Vec3 point, OrdinaryHit ordinary, Snapshot snapshot) {
        LivingEntity visibleTarget = target;
        if (target instanceof com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy policy) {
            LivingEntity pool = policy.goeticLegacy$forcedDamageTarget();
            if (pool != null) {
                target = pool;
            }
        }
        // Gives up before any state is touched for a non-finite, zero or negative amount, the
        // attacker itself, or a target that fails the entity checks.
        if (!Float.isFinite(rawDamage) || rawDamage <= 0.0F || !target.m_6084_() || target.m_21224_()
                || attacker == target || target.m_9236_() != attacker.m_9236_()) {
            return false;
        }
        // Player targets are skipped if the attacker may not hurt them by its check, if they fail
        // the other two checks, or while spawn invulnerability time remains.
        if (target instanceof ServerPlayer player
                && (!attacker.m_7099_(player) || player.m_5833_() || player.m_150110_().f_35934_
                || ((ServerPlayerDotProtectionAccessor) player).goeticLegacy$getSpawnInvulnerableTime() > 0)) {
            return false;
        }

        DamageSource force = new DamageSource(attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(ModDamageTypes.NIHIL_SWORD_TRUE), direct, attacker);
        // The hit is dropped only when the target rejects both sources by that check; if one is
        // rejected, the other wave still runs.
        if (target.m_6673_(ordinarySource) && target.m_6673_(force)) {
            return false;
        }
        // A follow-up lands only on the entity recorded when the rift opened, so a changed pool
        // redirect cancels it.
        if (snapshot != null && !snapshot.damageTarget().equals(target.m_20148_())) {
            return false;
        }
        Hit hit = new Hit(attacker, target, visibleTarget, ordinarySource, snapshot);
        // Capped at Float.MAX_VALUE so that a huge raw amount times 1.5 cannot become infinity.
        float budget = (float) Math.min(Float.MAX_VALUE, rawDamage
            * (snapshot == null && hit.critical ? CRITICAL_MULTIPLIER : 1.0D));
        float ordinaryAmount = budget * WAVE_MULTIPLIER;
        // On an avoided roll neither wave runs. The dodge invulnerability is sized from the
        // ordinary wave as the apostle and transfix effects would reduce it, and it is skipped
        // entirely when apostle frames block the hit.
        if (snapshot == null) {
            NihilAvoidanceScope.Decision decision
                = NihilArmorEvents.rollVoidAvoidance(target, ordinarySource, false);
            if (decision.avoided()) {
                float ordinaryThreshold = ordinaryAmount;
                boolean ordinaryBlockedByApostle = false;
                if (visibleTarget instanceof ServerPlayer sp
                        && LanternSoulApostleDefenseEffects.isCorrected(sp)) {
                    if (LanternSoulApostleDefenseEffects.isBlockedByFrames(sp)) {
                        ordinaryBlockedByApostle = true;
                    } else {
                        ordinaryThreshold = LanternSoulApostleDefenseEffects
                            .adjustHurtAmount(sp, ordinarySource, ordinaryThreshold, true);
                    }
                }
                if (!ordinaryBlockedByApostle) {
                    ordinaryThreshold = com.renvivel.goeticlegacy.common.item.curios.scroll
                        .TransfixScrollEffects.previewOrdinarySplitAmount(visibleTarget,
                            ordinarySource, ordinaryThreshold);
                    NihilArmorEvents.applyDodgeInvulnerability(target, ordinaryThreshold);
                }
                NihilArmorEvents.commitVoidAvoidance(target, ordinarySource, decision);
                return false;
            }
        }
        // The outer hit is kept so the finally block can restore it for nested strikes.
        Hit previous = CURRENT.get();
        CURRENT.set(hit);
        try {
            float absorption = target.m_6103_();
            float health = target.m_21223_();
            // Opens the single claim window that the enter hooks consume; the finally block closes
            // it even if the hurt call throws.
            hit.awaitingOrdinaryCall = true;
            boolean accepted;
            try {
                accepted = ordinary.hurt(ordinaryAmount);
            } finally {
                hit.awaitingOrdinaryCall = false;
            }
            // A drop in absorption counts as a landed hit even when health did not change, and so
            // does a drop in health.
            if (target.m_6103_() < absorption || target.m_21223_() < health) hit.commit();
            // Saved after the ordinary wave, so the restore in the finally block keeps whatever
            // cooldown the ordinary wave left and removes only what the forced wave adds.
            int invulnerability = target.f_19802_;
            float lastHurt = ((NihilSwordDamageAccess) target).nihilSword$lastHurt();
            // Switched to the force source so current(), healthCommitted and death match the
            // second wave.
            hit.source = force;
            Object swordForce = enterSwordForce(target, force);
            boolean forced;
            try {
                forced = TrueDamageUtils.applyForcedDamage(
                    attacker.m_284548_(), visibleTarget, force, budget * TRUE_RATIO);
            } finally {
                exitDerivedSource(swordForce);
                target.f_19802_ = invulnerability;
                ((NihilSwordDamageAccess) target).nihilSword$lastHurt(lastHurt);
            }
            if (forced) hit.commit();
            // Effects run only for a landed first strike; a follow-up only records that it was
            // committed.
            if (hit.committed && snapshot == null) {
                if (target instanceof ServerPlayer victim) NihilDomainService.armorDamaged(victim, victim.m_21223_());
                // Ranged hits aim along the direct entity's normalised motion, and melee hits
                // along the attacker's view.
                Vec3 direction = ranged ? direct.m_20184_().m_82541_() : attacker.m_20154_();
                if (!ranged) {
                    point = NihilSwordRifts.anchor(visibleTarget, point, direction);
                    NihilSwordRifts.open(
                        attacker,
                        visibleTarget,
                        point,
                        budget * 0.24999999F,
                        new Snapshot(hit.attackerMark, hit.targetMark, hit.fullArmor, hit.critical, target.m_20148_()));
                }
                // The same receipt goes to everyone tracking the visible target and to the
                // attacker, so the attacker receives it even when not tracking that entity.
                PacketNihilSwordHit receipt = new PacketNihilSwordHit(attacker.m_9236_().m_46472_().m_135782_(),
                    UUID.randomUUID(), visibleTarget.m_19879_(), visibleTarget.m_20148_(), point, direction,
                    hit.critical, ranged, UUID.randomUUID().hashCode());
                ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> visibleTarget), receipt);
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> attacker), receipt);
            }
            // Reports success if either the ordinary call accepted the amount or any wave was seen
            // to land.
            return accepted || hit.committed;
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    /**
     * The hit state frozen when a rift opens, replayed by closeRift so the follow-up matches the
     * original hit.
     */
    record Snapshot(int attackerMark, int targetMark, boolean fullArmor, boolean critical, UUID damageTarget) {}

    /**
     * Runs the rift's follow-up strike against the visible target, using the recorded budget and
     * snapshot.
     */
    static void closeRift(ServerPlayer owner, LivingEntity visibleTarget, float budget, Snapshot snapshot) {
        LivingEntity target = visibleTarget;
        if (target instanceof com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy policy) {
            LivingEntity pool = policy.goeticLegacy$forcedDamageTarget();
            if (pool != null) {
                target = pool;
            }
        }
        if (!snapshot.damageTarget().equals(target.m_20148_())) {
            return;
        }

        // Cooldown and last-hurt are saved and then zeroed, so the follow-up is not absorbed by
        // the target's existing cooldown; they are restored afterwards.
        int invulnerability = target.f_19802_;
        float lastHurt = ((NihilSwordDamageAccess) target).nihilSword$lastHurt();
        DamageSource source = owner.m_269291_().m_269075_(owner);
        target.f_19802_ = 0;
        try {
            strike(owner, owner, visibleTarget, source, budget, false, visibleTarget.m_20182_(),
                amount -> visibleTarget.m_6469_(source, amount), snapshot);
        } finally {
            target.f_19802_ = invulnerability;
            ((NihilSwordDamageAccess) target).nihilSword$lastHurt(lastHurt);
        }
    }

    /**
     * Commits only when health fell below the value read before the bound source was applied.
     */
    public static void healthCommitted(LivingEntity target, DamageSource source, float before) {
        Hit hit = current(target, source);
        if (hit != null && target.m_21223_() < before) hit.commit();
    }

    /**
     * A death caused by the bound source commits the hit, covering kills where no health-drop
     * check ran.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        Hit hit = current(event.getEntity(), event.getSource());
        if (hit != null) hit.commit();
    }

    /**
     * One sword strike's state: its targets, the source currently bound, the claim flag, and the
     * mark and critical results fixed when it is made.
     */
    public static final class Hit {
        private final ServerPlayer attacker;
        private final LivingEntity target;
        private final LivingEntity visibleTarget;
        private DamageSource source;
        private boolean awaitingOrdinaryCall;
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
            // A follow-up copies these from the snapshot; a first strike reads the mark levels
            // now.
            this.attackerMark = this.followup ? snapshot.attackerMark() : NihilMarkHelper.level(attacker);
            this.targetMark = this.followup ? snapshot.targetMark() : NihilMarkHelper.level(target);
            this.fullArmor = this.followup ? snapshot.fullArmor()
                : NihilArmorItem.countPieces(attacker) == 4;
            // A critical needs the target to already carry a mark and then a roll under 0.20.
            this.critical = this.followup ? snapshot.critical()
                : this.targetMark > 0 && attacker.m_217043_().m_188501_() < CRITICAL_CHANCE;
        }

        /**
         * Idempotent: commit runs many times during one hit, but effects fire only on the first
         * call.
         */
        private void commit() {
            if (committed) return;
            committed = true;
            // Follow-ups never reapply marks or critical effects, so a rift cannot stack them
            // twice.
            if (followup) return;
            if (critical) NihilDomainService.swordCritical(attacker);
            if (NihilDomainService.affects(attacker, target)) NihilMarkHelper.applyEmpowered(target);
            NihilMarkHelper.apply(target, MARK_TICKS);
            // With a pool redirect, the visible entity is marked as well as the pool entity that
            // took the damage.
            if (visibleTarget != target) {
                NihilMarkHelper.apply(visibleTarget, MARK_TICKS);
            }
        }
    }
}
