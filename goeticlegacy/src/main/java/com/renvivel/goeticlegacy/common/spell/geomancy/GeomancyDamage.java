/*
 * Runs geomancy damage through a guarded hurt call, letting Forge event handlers scale and observe
 * only the damage event that call produces. hurt validates the hit, claims the victim in the hit
 * ledger, stores a Hit in a thread-local and invokes the underlying hurt through SpellSchoolHits.
 * applyMultiplier and onDamage recognise their event by the same victim and source identity. After
 * the call, the final damage event and the health and absorption deltas decide whether
 * GeomancyStatusService.afterHit runs. Separately, onHurt raises incoming damage by the victim's
 * Deterioration level, once per event.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallDamage;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHits;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEffects;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ensures geomancy abilities apply the caster's captured magic multiplier exactly once per
 * victim/source pair and only emit status state for the final non-canceled damage amount.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GeomancyDamage {
    /**
     * Holds the Hit of the hurt call running on this thread. Nested calls stack because each one
     * saves and restores the previous value.
     */
    private static final ThreadLocal<Hit> CURRENT = new ThreadLocal<>();
    /**
     * Weak maps mark events already scaled or already deteriorated, so a repeated handler call
     * leaves the amount alone and finished events can be collected.
     */
    private static final Map<net.minecraftforge.event.entity.living.LivingDamageEvent, Boolean> SCALED =
            new WeakHashMap<>();
    private static final Map<LivingHurtEvent, Boolean> DETERIORATED = new WeakHashMap<>();

    private GeomancyDamage() {}

    /** Mutable per-call bus state; the victim and source identity deliberately scope it. */
    private static final class Hit {
        final LivingEntity victim; final DamageSource source; final GeomancyCastContext cast;
        LivingDamageEvent finalEvent;

        Hit(LivingEntity victim, DamageSource source, GeomancyCastContext cast) {
            this.victim = victim; this.source = source; this.cast = cast;
        }
    }

    /**
     * Falls back to 1.0 when there is no caster or the caster lacks the magic damage multiplier
     * attribute.
     */
    public static double snapshotMagic(LivingEntity caster) {
        AttributeInstance attribute = caster == null ? null : caster.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        return attribute == null ? 1.0 : attribute.m_22135_();
    }

    /** @return whether the victim accepted a positive final damage event from this exact call. */
    public static boolean hurt(LivingEntity victim, DamageSource source, float amount, GeomancyCastContext cast,
                               CompoundTag logicalHitReceipt) {
        return hurt(victim, source, amount, cast, logicalHitReceipt, LivingEntity::m_6469_);
    }

    @FunctionalInterface
    public interface HurtCall {
        boolean hurt(LivingEntity victim, DamageSource source, float amount);
    }

    public static boolean hurt(LivingEntity victim, DamageSource source, float amount, GeomancyCastContext cast,
                               CompoundTag logicalHitReceipt, HurtCall originalHurt) {
        // Returns false before any ledger claim for the client side, non-positive or non-finite
        // amounts, a missing cast, zero magic, a dismissed source, or a victim failing the final
        // state check.
        if (victim.m_9236_().f_46443_ || amount <= 0.0f || !Float.isFinite(amount) || cast == null
                || cast.magicMultiplier() <= 0.0 || source.m_276093_(ModDamageSource.DISMISSED) || !victim.m_6084_()) {
            return false;
        }
        // Each victim UUID may be claimed only once per logical hit.
        if (!GeomancyHitLedger.claim(logicalHitReceipt, victim.m_20148_())) return false;
        DamageSource effectiveSource = source;
        // A Sage attacker gets its source rebuilt with a damage type chosen from the cast's spell.
        // That rebuilt object is the identity the event handlers compare against.
        if (source.m_7639_() instanceof SageEntity sage) {
            // Create the cast-typed source only after server execution has been verified.
            effectiveSource = GeomancyDamageSources.forSage(sage, cast.spellSource(), source.m_7640_());
        }
        Hit previous = CURRENT.get();
        Hit hit = new Hit(victim, effectiveSource, cast);
        CURRENT.set(hit);
        // Health and absorption are read before the call so acceptedHit can tell whether the
        // victim actually lost anything.
        float healthBefore = victim.m_21223_();
        float absorptionBefore = victim.m_6103_();
        boolean accepted;
        try {
            DamageSource hitSource = effectiveSource;
            boolean invoked = SpellSchoolHits.hurt(victim, hitSource, cast.schools(),
                    () -> originalHurt.hurt(victim, hitSource, amount));
            // Only a final damage event that was not canceled and reduced health or absorption
            // may advance geomancy state.
            LivingDamageEvent finalEvent = hit.finalEvent;
            accepted = acceptedHit(invoked, finalEvent != null, finalEvent != null && finalEvent.isCanceled(),
                    finalEvent == null ? 0.0f : finalEvent.getAmount(), healthBefore, victim.m_21223_(),
                    absorptionBefore, victim.m_6103_());
        } finally {
            // Restoring rather than clearing keeps an outer hurt call's Hit active when this call
            // ran nested inside it.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
        if (accepted) {
            boolean sageCast = effectiveSource.m_7639_() instanceof SageEntity;
            GeomancyCastContext.Policy effectPolicy = cast.effectPolicy();
            // Sage casts roll for these status policies; other casts always apply them.
            boolean statusPolicy = effectPolicy == GeomancyCastContext.Policy.DETERIORATION
                    || effectPolicy == GeomancyCastContext.Policy.STAR_FRACTURE
                    || effectPolicy == GeomancyCastContext.Policy.JUDGMENT;
            // The roll draws a fresh random double from the victim's random source. It is taken
            // only for Sage casts that carry a status policy.
            if (!sageCast || !statusPolicy
                    || SageCombatTuning.allowsStatusProc(effectPolicy, victim.m_217043_().m_188500_())) {
                // Only this execution's finalized health delta reaches geomancy state.
                GeomancyStatusService.afterHit(victim, cast);
            }
        }
        return accepted;
    }

    /** Scales the matching damage event once by the cast's magic and school multipliers. */
    public static boolean applyMultiplier(LivingDamageEvent event) {
        // Returns false for events from any other victim, source object or thread. The school
        // factor comes from the event's scope rather than from the cast.
        Hit hit = CURRENT.get();
        if (hit == null || hit.victim != event.getEntity() || hit.source != event.getSource()) return false;
        SpellSchoolData schools = SpellSchoolHitScope.data(event);
        scaleOnce(event, hit.cast.magicMultiplier() * (schools == null ? 1.0 : schools.snapshotOrNeutral()));
        return true;
    }

    static void scaleOnce(LivingDamageEvent event, double multiplier) {
        // putIfAbsent returns null only on the first call for an event, so later calls leave the
        // amount unchanged. For example, 10 scaled by 1.5 becomes 15 once, never 22.5.
        if (SCALED.putIfAbsent(event, Boolean.TRUE) == null) {
            event.setAmount((float) (event.getAmount() * multiplier));
        }
    }

    static boolean acceptedHit(boolean invoked, boolean finalDamageSeen, boolean finalCanceled,
                               float finalAmount, float healthBefore, float healthAfter,
                               float absorptionBefore, float absorptionAfter) {
        // Requires that the call was invoked and the final event was seen and not canceled. It
        // also needs either positive damage that lowered health, or any loss of absorption. For
        // example, an amount of 4 with health going from 20 to 16 passes, while an amount of 0
        // passes only if absorption fell.
        return invoked && finalDamageSeen && !finalCanceled && finalAmount >= 0.0f
                && (finalAmount > 0.0f && healthAfter < healthBefore
                || absorptionAfter < absorptionBefore);
    }

    /**
     * Receiving canceled events keeps finalEvent set even when a handler canceled the damage, and
     * acceptedHit then rejects the hit through the canceled flag.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDamage(LivingDamageEvent event) {
        Hit hit = CURRENT.get();
        if (hit != null && hit.victim == event.getEntity() && hit.source == event.getSource()) {
            // Lowest priority sees the event's final value.
            hit.finalEvent = event;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        // Client-side events, the dismissed, burrowing-construct, starfall TRUE and METEOR_PERCENT
        // types, and non-positive amounts are left unchanged. The DETERIORATED map lets each event
        // be amplified only once.
        if (event.getEntity().m_9236_().f_46443_
                || event.getSource().m_276093_(ModDamageSource.DISMISSED)
                || event.getSource().m_276093_(AxisBurrowingConstructs.damageType())
                || event.getSource().m_276093_(StarfallDamage.TRUE)
                || event.getSource().m_276093_(ModDamageTypes.METEOR_PERCENT)
                || event.getAmount() <= 0.0f || DETERIORATED.putIfAbsent(event, Boolean.TRUE) != null) {
            return;
        }
        int level = GeomancyStatusService.level(event.getEntity(), ModEffects.DETERIORATION.get());
        // Level 0 leaves the amount as is. Higher levels multiply it by deteriorationDamage for
        // that level.
        if (level > 0) {
            event.setAmount((float) (event.getAmount() * GeomancyStatusMath.deteriorationDamage(level)));
        }
    }
}
