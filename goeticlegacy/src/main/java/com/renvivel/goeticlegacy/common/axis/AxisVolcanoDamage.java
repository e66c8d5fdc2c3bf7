/*
 * Scales volcano-related damage by a caster's magic damage multiplier and a spell school factor,
 * and remembers who set a living entity on fire so later unattributed burn ticks can be scaled the
 * same way. hurt installs a per-thread context so the damage events raised during its call know
 * the caster, and it records the final LivingDamageEvent. applyMultiplier picks a caster from that
 * context, the projectile role, a turret owner or the stored burn, then scales each event at most
 * once. ignite lets claimBurn decide whether the caster takes over the fire, and the resulting
 * record is kept both in a weak map and in the entity's persistent data, which the event listeners
 * clear or refresh.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolResolver;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.enchantment.ProtectionEnchantment;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisVolcanoDamage {
    /**
     * Key of the saved Burn in persistent data; currentBurn reloads from it whenever the map has
     * no entry, for example after onLeave dropped the cache.
     */
    private static final String BURN_TAG = "goeticlegacy:volcano_burn";
    /**
     * Current hurt call on this thread; nested hurt calls save the outer value and put it back
     * when they finish.
     */
    private static final ThreadLocal<HurtContext> CONTEXT = new ThreadLocal<>();
    // In-memory cache of the burn owner per entity; mirrored in the entity's persistent data.
    private static final Map<LivingEntity, Burn> BURNS = new WeakHashMap<>();
    /**
     * Events already scaled, so a second applyMultiplier call on the same event cannot multiply
     * twice; weak keys let finished events be collected.
     */
    private static final Map<LivingDamageEvent, Boolean> SCALED = new WeakHashMap<>();

    private AxisVolcanoDamage() {
    }

    /**
     * Matches one hurt call by identity of target and source; onDamage fills finalEvent when the
     * matching event fires.
     */
    private static final class HurtContext {
        final LivingEntity target;
        final DamageSource source;
        final LivingEntity caster;
        LivingDamageEvent finalEvent;

        HurtContext(LivingEntity target, DamageSource source, LivingEntity caster) {
            this.target = target;
            this.source = source;
            this.caster = caster;
        }
    }

    /**
     * remainingTicks is the fire timer last seen; a NaN magicSnapshot or null schools means none
     * was captured.
     */
    record Burn(UUID caster, long expiresAt, int remainingTicks, double magicSnapshot,
                SpellSchoolData schools) {
        Burn(UUID caster, long expiresAt, int remainingTicks, double magicSnapshot) {
            this(caster, expiresAt, remainingTicks, magicSnapshot, null);
        }

        Burn(UUID caster, long expiresAt, int remainingTicks) {
            this(caster, expiresAt, remainingTicks, Double.NaN, null);
        }

        /**
         * Fire ticks may only shrink between checks: with remainingTicks 100, a timer of 120 means
         * the fire was refreshed outside ignite, so the burn no longer counts.
         */
        boolean valid(long now, int fireTicks, boolean alive) {
            return alive && now < expiresAt && fireTicks > 0 && fireTicks <= remainingTicks;
        }

        /**
         * Stores the current timer so the next valid check compares against this lower value.
         */
        Burn observe(int fireTicks) {
            return new Burn(caster, expiresAt, fireTicks, magicSnapshot, schools);
        }

        CompoundTag save() {
            CompoundTag data = new CompoundTag();
            data.m_128362_("Caster", caster);
            data.m_128356_("ExpiresAt", expiresAt);
            data.m_128405_("RemainingTicks", remainingTicks);
            // NaN and negative snapshots are not saved, so load returns NaN for them.
            if (Double.isFinite(magicSnapshot) && magicSnapshot >= 0.0) {
                data.m_128347_("MagicSnapshot", magicSnapshot);
            }
            if (schools != null) {
                schools.write(data);
            }
            return data;
        }

        static Burn load(CompoundTag data) {
            // A record without caster, expiry or a positive remaining count loads as null, and
            // currentBurn then deletes the tag.
            if (!data.m_128403_("Caster") || !data.m_128425_("ExpiresAt", 4)
                    || !data.m_128425_("RemainingTicks", 3) || data.m_128451_("RemainingTicks") <= 0) {
                return null;
            }
            double snapshot = data.m_128425_("MagicSnapshot", 99)
                    ? data.m_128459_("MagicSnapshot") : Double.NaN;
            // Bad snapshots become NaN so applyMultiplier falls back to the caster's live
            // attribute.
            if (snapshot < 0.0 || Double.isInfinite(snapshot)) {
                snapshot = Double.NaN;
            }
            return new Burn(data.m_128342_("Caster"), data.m_128454_("ExpiresAt"),
                    data.m_128451_("RemainingTicks"), snapshot, SpellSchoolData.read(data));
        }
    }

    /**
     * Returns true only when m_6469_ reports success, a LivingDamageEvent was seen for this exact
     * call and not canceled, and health or absorption actually dropped.
     */
    public static boolean hurt(LivingEntity target, DamageSource source, float amount, LivingEntity caster) {
        HurtContext previous = CONTEXT.get();
        HurtContext hit = new HurtContext(target, source, caster);
        CONTEXT.set(hit);
        float healthBefore = target.m_21223_();
        float absorptionBefore = target.m_6103_();
        try {
            boolean reported = target.m_6469_(source, amount);
            return reported && hit.finalEvent != null && !hit.finalEvent.isCanceled()
                    && (target.m_21223_() < healthBefore || target.m_6103_() < absorptionBefore);
        } finally {
            if (previous == null) {
                CONTEXT.remove();
            } else {
                CONTEXT.set(previous);
            }
        }
    }

    public static void ignite(LivingEntity target, LivingEntity caster, int seconds) {
        ignite(target, caster, seconds, Double.NaN);
    }

    public static void ignite(LivingEntity target, LivingEntity caster, int seconds,
                              double magicSnapshot) {
        ignite(target, caster, seconds, magicSnapshot, null);
    }

    public static void ignite(LivingEntity target, LivingEntity caster, int seconds,
                              double magicSnapshot, SpellSchoolData schools) {
        // Only server-side targets for which m_6084_ is true, with a positive duration, are
        // ignited.
        if (!(target.m_9236_() instanceof ServerLevel level) || seconds <= 0 || !target.m_6084_()) {
            return;
        }
        // Read before the timer changes, because a longer timer would make valid reject the old
        // burn.
        Burn previous = currentBurn(target);
        int before = target.m_20094_();
        target.m_20254_(seconds);
        int after = target.m_20094_();
        // The seconds-to-ticks product uses long arithmetic and is capped at Integer.MAX_VALUE so
        // a large duration cannot overflow.
        int appliedTicks = ProtectionEnchantment.m_45138_(target, (int) Math.min(
                Integer.MAX_VALUE, seconds * 20L));
        Burn next = claimBurn(caster == null ? null : caster.m_20148_(), level.m_46467_(),
                before, after, appliedTicks, previous, magicSnapshot, schools);
        // A null claim removes any stored owner, so the fire's later ticks are not scaled.
        if (next == null) {
            clearBurn(target);
        } else {
            storeBurn(target, next);
        }
    }

    static Burn claimBurn(UUID caster, long now, int before, int after, int appliedTicks,
                          Burn previous) {
        return claimBurn(caster, now, before, after, appliedTicks, previous, Double.NaN);
    }

    static Burn claimBurn(UUID caster, long now, int before, int after, int appliedTicks,
                          Burn previous, double magicSnapshot) {
        return claimBurn(caster, now, before, after, appliedTicks, previous, magicSnapshot, null);
    }

    /**
     * No fire left gives null. Without a caster, or when the timer did not grow and there is no
     * previous burn or appliedTicks is below the timer, the fire is not claimed: growth gives
     * null, else previous stays. Example: now 1000, before 40, after 100 with a caster gives
     * expiry 1100 and 100 remaining.
     */
    static Burn claimBurn(UUID caster, long now, int before, int after, int appliedTicks,
                          Burn previous, double magicSnapshot, SpellSchoolData schools) {
        if (after <= 0) {
            return null;
        }
        if (caster == null || (after <= before && (previous == null || appliedTicks < after))) {
            return after > before ? null : previous;
        }
        // School data is kept only when its origin names the same caster.
        return new Burn(caster, now + after, after, magicSnapshot,
                schools != null && caster.equals(schools.origin().caster()) ? schools : null);
    }

    /**
     * Returns true when the event was handled here (scaled now or before), false when no rule
     * applies and it is left untouched.
     */
    public static boolean applyMultiplier(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target.m_9236_().f_46443_ || source.m_276093_(ModDamageSource.DISMISSED)) return false;
        if (SCALED.containsKey(event)) return true;

        Entity direct = source.m_7640_();
        HurtContext context = CONTEXT.get();
        // A pyroclast carrying the AxisMotherImpactDamage number, hit inside a matching hurt call,
        // counts as a direct impact.
        boolean motherImpact = context != null
                && context.target == target && context.source == source
                && direct instanceof Pyroclast shot
                && shot.getPersistentData().m_128425_("AxisMotherImpactDamage", 99);
        // Shell-role carriers otherwise deal zero damage.
        if (direct instanceof AxisPyroclastCarrier carrier
                && carrier.axis$getRole() == AxisCombatData.ProjectileRole.SHELL
                && !motherImpact) {
            scaleOnce(event, 0.0);
            return true;
        }

        LivingEntity caster;
        double burnSnapshot = Double.NaN;
        SpellSchoolData schools = SpellSchoolCarriers.from(source);
        // A matching hurt context wins over the projectile owner, turret owner and stored burn, in
        // that order.
        if (context != null && context.target == target && context.source == source) {
            caster = context.caster;
        } else if (direct instanceof Pyroclast pyroclast
                && direct instanceof AxisPyroclastCarrier pyroclastCarrier
                && pyroclastCarrier.axis$getRole() != AxisCombatData.ProjectileRole.NONE) {
            caster = pyroclast.m_19749_() instanceof LivingEntity owner ? owner : null;
        } else if (direct instanceof AxisEruptionTurretEntity turret) {
            caster = turret.getTrueOwner();
        } else if (source.m_276093_(DamageTypes.f_268468_) && direct == null && source.m_7639_() == null) {
            // Only unattributed burn damage of this type falls back to the stored burn owner.
            Burn burn = currentBurn(target);
            // No live burn means an ordinary burn tick, which is left unscaled.
            if (burn == null || !(target.m_9236_() instanceof ServerLevel level)) return false;
            // A caster not found in this level resolves to null, so only a saved snapshot can
            // still raise the multiplier.
            caster = level.m_8791_(burn.caster) instanceof LivingEntity owner ? owner : null;
            burnSnapshot = burn.magicSnapshot;
            schools = burn.schools;
        } else {
            return false;
        }
        AttributeInstance attribute = caster == null
                ? null : caster.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        // No school data gives 1.0; a stored snapshot is used as is, otherwise the resolver
        // computes it from the caster.
        double school = schools == null ? 1.0
                : schools.snapshot() != null
                ? schools.snapshotOrNeutral()
                : SpellSchoolResolver.multiplier(caster, schools.origin());
        // Example: burn snapshot 1.5 and school 1.2 give 1.8, turning 10 damage into 18; without a
        // snapshot or caster attribute the base is 1.0.
        scaleOnce(event, (Double.isFinite(burnSnapshot) ? burnSnapshot
                : attribute == null ? 1.0 : attribute.m_22135_()) * school);
        return true;
    }

    static void scaleOnce(LivingDamageEvent event, double multiplier) {
        // putIfAbsent returns null only for the first call on this event.
        if (SCALED.putIfAbsent(event, Boolean.TRUE) == null) {
            event.setAmount(scale(event.getAmount(), multiplier));
        }
    }

    static float scale(float amount, double multiplier) {
        return (float) (amount * multiplier);
    }

    /**
     * Each successful call also rewrites the saved record with the current fire timer.
     */
    private static Burn currentBurn(LivingEntity target) {
        Burn burn = BURNS.get(target);
        if (burn == null) {
            CompoundTag persistentData = target.getPersistentData();
            if (!persistentData.m_128441_(BURN_TAG)) {
                return null;
            }
            burn = Burn.load(persistentData.m_128469_(BURN_TAG));
            if (burn == null) {
                clearBurn(target);
                return null;
            }
        }
        // Burns end on expiry, a grown or zero timer, or when m_6084_ fails or m_213877_ or
        // m_20071_ holds.
        if (!burn.valid(target.m_9236_().m_46467_(), target.m_20094_(),
                target.m_6084_() && !target.m_213877_() && !target.m_20071_())) {
            clearBurn(target);
            return null;
        }
        Burn observed = burn.observe(target.m_20094_());
        storeBurn(target, observed);
        return observed;
    }

    private static void storeBurn(LivingEntity target, Burn burn) {
        CompoundTag existing = target.getPersistentData().m_128469_(BURN_TAG);
        // Unreadable school data leaves both the tag and the cache unchanged, so the earlier
        // record stays in effect.
        if (existing.m_128441_("goeticlegacy:spell_school_v1")
                && SpellSchoolData.read(existing) == null) {
            // Keep unreadable school data as it is instead of writing current fields over it.
            return;
        }
        BURNS.put(target, burn);
        target.getPersistentData().m_128365_(BURN_TAG, burn.save());
    }

    /**
     * Clears both the cache and the saved tag so neither path can restore the burn.
     */
    private static void clearBurn(LivingEntity target) {
        BURNS.remove(target);
        target.getPersistentData().m_128473_(BURN_TAG);
    }

    // Fire damage other than an unattributed burn tick ends the stored burn ownership
    // before damage is applied.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Client-side events are ignored; only the server tracks burns.
        if (event.getEntity().m_9236_().f_46443_) return;
        DamageSource source = event.getSource();
        if (source.m_269533_(DamageTypeTags.f_268745_)
                && (!source.m_276093_(DamageTypes.f_268468_)
                || source.m_7640_() != null || source.m_7639_() != null)) {
            clearBurn(event.getEntity());
        }
    }

    /**
     * Lowest priority and receiving canceled events lets hurt see the final amount and
     * cancellation state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDamage(LivingDamageEvent event) {
        HurtContext hit = CONTEXT.get();
        if (hit != null && hit.target == event.getEntity() && hit.source == event.getSource()) {
            hit.finalEvent = event;
        }
    }

    // The stored burn stays valid only while the entity's fire timer is active.
    // The tick listener itself never applies damage.
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        // Called only for its effects: expired burns are cleared and the remaining-tick count is
        // refreshed each tick.
        if (!event.getEntity().m_9236_().f_46443_) currentBurn(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Removes both cache and saved tag so a dead entity keeps no owner.
        if (!event.getEntity().m_9236_().f_46443_) clearBurn(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only the cache entry goes; the persistent tag stays and is reloaded if the entity
        // returns.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living) {
            BURNS.remove(living);
        }
    }
}
