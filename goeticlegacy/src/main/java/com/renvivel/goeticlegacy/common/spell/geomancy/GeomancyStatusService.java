/*
 * Manages geomancy status effects on the server: three mutually exclusive focus buffs,
 * deterioration or earthbound or star fracture on hit, and a star fracture "segment" (level and
 * scheduled ticks) kept in the entity's persistent data under STAR. Forge handlers keep that
 * record in step. A stronger added star fracture rewrites it, expiry turns it into a pending next
 * segment, and removal or death deletes it. Each living tick applies a pending segment, rebuilds a
 * missing record, drops a stale one and refreshes GeomancyStatusEffect instances. Levels here are
 * amplifier + 1, with 0 meaning absent.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GeomancyStatusService {
    /**
     * Key of the compound in persistent data that holds the star fracture segment.
     */
    private static final String STAR = "goeticlegacy:star_segment_v1";

    private GeomancyStatusService() {
    }

    public static GeomancyStatusMath.Curve curve() {
        return Config.GEOMANCY_STATUS.curve();
    }

    /**
     * For example, amplifier 2 gives level 3. A missing effect gives 0.
     */
    public static int level(LivingEntity entity, MobEffect effect) {
        MobEffectInstance current = entity.m_21124_(effect);
        return current == null ? 0 : current.m_19564_() + 1;
    }

    /**
     * The multiplier is taken from the deterioration level, which is 0 when the effect is absent.
     */
    public static double attackCadenceMultiplier(LivingEntity entity) {
        return GeomancyStatusMath.deteriorationSpeed(
                level(entity, ModEffects.DETERIORATION.get()));
    }

    /**
     * The probe box reaches from 0.05 below the feet to 0.001 above them and is inset 0.001 on
     * each side. The entity must report being on the ground, pass both negated state checks and
     * have at least one collision result in the box.
     */
    public static boolean supported(LivingEntity entity) {
        AABB bounds = entity.m_20191_();
        AABB feet = new AABB(
                bounds.f_82288_ + 0.001D, bounds.f_82289_ - 0.05D, bounds.f_82290_ + 0.001D,
                bounds.f_82291_ - 0.001D, bounds.f_82289_ + 0.001D, bounds.f_82293_ - 0.001D);
        return entity.m_20096_() && !entity.m_20072_() && !entity.m_20077_()
                && entity.m_9236_().m_186434_(entity, feet).iterator().hasNext();
    }

    /**
     * Sages are refused here because projectSageBuff handles their buffs.
     */
    public static boolean grantFocusBuff(LivingEntity entity, int focusTier,
                                         int level, int duration) {
        if (entity instanceof SageEntity) {
            return false;
        }
        return replaceBuff(entity, buffForTier(focusTier), level, duration);
    }

    public static MobEffect buffForTier(int focusTier) {
        return switch (focusTier) {
            case 0 -> ModEffects.AMETHYST_SKIN.get();
            case 1 -> ModEffects.CRYSTALLIZATION.get();
            case 2 -> ModEffects.ARCANIZATION.get();
            // Only tiers 0 to 2 exist, and any other tier throws.
            default -> throw new IllegalArgumentException("unknown crystallization focus tier");
        };
    }

    /**
     * Without an established focus, all three buffs are cleared. The result is true only if none
     * is left, since a removal that did not happen makes it false. With a focus, the tier's buff
     * is set with duration -1, meaning infinite.
     */
    public static boolean projectSageBuff(SageEntity entity, int focusTier,
                                          int authoritativeLevel, boolean established) {
        if (entity.m_9236_().f_46443_) {
            return false;
        }
        if (!established) {
            clearBuffs(entity);
            for (MobEffect effect : buffs()) {
                if (entity.m_21023_(effect)) {
                    return false;
                }
            }
            return true;
        }
        return replaceBuff(entity, buffForTier(focusTier), authoritativeLevel, -1);
    }

    public static void clearBuffs(LivingEntity entity) {
        for (MobEffect effect : buffs()) {
            entity.m_21195_(effect);
        }
    }

    /**
     * A new array on each call, ordered by tier 0 to 2.
     */
    private static MobEffect[] buffs() {
        return new MobEffect[]{
                ModEffects.AMETHYST_SKIN.get(), ModEffects.CRYSTALLIZATION.get(),
                ModEffects.ARCANIZATION.get()
        };
    }

    private static boolean replaceBuff(LivingEntity entity, MobEffect selected,
                                       int level, int duration) {
        // Levels must lie in 1 to 128, and the duration must be positive or exactly -1 for
        // infinite.
        if (entity.m_9236_().f_46443_ || level < 1 || level > 128
                || duration == 0 || duration < -1) {
            return false;
        }
        // Checks that the entity can take the new buff before rivals are removed, so a refused
        // buff never strips the current one.
        if (!entity.m_7301_(new MobEffectInstance(selected, duration, level - 1,
                false, false, true))) {
            return false;
        }
        for (MobEffect effect : buffs()) {
            if (effect != selected && entity.m_21023_(effect)) {
                entity.m_21195_(effect);
                // If a rival buff is still present after removal, the switch stops here and
                // reports failure.
                if (entity.m_21023_(effect)) {
                    return false;
                }
            }
        }
        MobEffectInstance current = entity.m_21124_(selected);
        // An instance with the same amplifier and duration already in place counts as success, and
        // nothing is re-added.
        if (current != null && current.m_19564_() == level - 1
                && current.m_19557_() == duration) {
            return true;
        }
        return replace(entity, selected, level, duration);
    }

    /**
     * Success means the effect now stored is this exact new instance. Any outcome that leaves a
     * different instance counts as failure.
     */
    private static boolean replace(LivingEntity entity, MobEffect effect,
                                   int level, int duration) {
        MobEffectInstance next = new MobEffectInstance(effect, duration, level - 1,
                false, false, true);
        if (!entity.m_7301_(next)) {
            return false;
        }
        entity.m_147215_(next, null);
        return entity.m_21124_(effect) == next;
    }

    public static void afterHit(LivingEntity victim, GeomancyCastContext cast) {
        if (victim.m_9236_().f_46443_ || !victim.m_6084_()) {
            return;
        }
        GeomancyHitRules rules = cast.rules();
        switch (cast.effectPolicy()) {
            // Both policies apply deterioration, and a first hit always gives level 1. Only
            // DETERIORATION can raise the level, drawing a random roll only while the level is
            // between 1 and maxLevel − 1; otherwise the roll is 1.0. JUDGMENT keeps the current
            // level.
            case DETERIORATION, JUDGMENT -> {
                if (rules.deteriorationTicks() <= 0) {
                    return;
                }
                MobEffect effect = ModEffects.DETERIORATION.get();
                int oldLevel = level(victim, effect);
                double roll = (cast.effectPolicy() == GeomancyCastContext.Policy.DETERIORATION
                        && oldLevel > 0 && oldLevel < rules.maxLevel())
                        ? victim.m_217043_().m_188500_() : 1.0D;
                int newLevel = oldLevel == 0 ? 1
                        : cast.effectPolicy() == GeomancyCastContext.Policy.DETERIORATION
                        ? GeomancyStatusMath.deteriorationLevel(oldLevel, rules, roll)
                        : oldLevel;
                int remaining = victim.m_21023_(effect)
                        ? victim.m_21124_(effect).m_19557_() : 0;
                // The full deteriorationTicks is used on first application or when
                // refreshDeterioration is set. Otherwise the old remaining time is kept. Example:
                // level 2 with 40 ticks left and no refresh becomes the computed level with 40
                // ticks.
                replace(victim, effect, newLevel,
                        oldLevel == 0 || rules.refreshDeterioration()
                                ? rules.deteriorationTicks() : remaining);
            }
            case EARTHBOUND -> {
                if (rules.earthboundTicks() > 0) {
                    // Earthbound goes through the normal add path at amplifier 0, not through
                    // replace.
                    victim.m_7292_(new MobEffectInstance(ModEffects.EARTHBOUND.get(),
                            rules.earthboundTicks(), 0, false, false, true));
                }
            }
            case STAR_FRACTURE -> {
                if (rules.starTicks() <= 0) {
                    return;
                }
                MobEffect effect = ModEffects.STAR_FRACTURE.get();
                int oldLevel = level(victim, effect);
                double roll = oldLevel > 0 && oldLevel < rules.maxLevel()
                        ? victim.m_217043_().m_188500_() : 1.0D;
                int remaining = oldLevel == 0 ? 0
                        : victim.m_21124_(effect).m_19557_();
                CompoundTag old = victim.getPersistentData().m_128469_(STAR);
                // starHit combines the current level, the remaining ticks and the stored segment's
                // scheduled ticks, which read as 0 when no record exists. The segment is saved
                // only if the replacement sticks.
                GeomancyStatusMath.StarHit hit = GeomancyStatusMath.starHit(
                        oldLevel, remaining, old.m_128451_("Scheduled"), rules, roll);
                if (replace(victim, effect, hit.segment().level(),
                        hit.remainingTicks())) {
                    saveSegment(victim, hit.segment().level(),
                            hit.segment().scheduledTicks());
                }
            }
            default -> {
            }
        }
    }

    /**
     * Level and duration are never lowered. For example, level 3 with 100 ticks left, asked for
     * level 2 for 60, stays at level 3 for 100. The record then matches the result.
     */
    public static boolean grantStarFracture(LivingEntity entity, int requestedLevel, int ticks) {
        if (entity.m_9236_().f_46443_ || !entity.m_6084_()
                || requestedLevel < 1 || requestedLevel > 128 || ticks <= 0) {
            return false;
        }
        int selected = Math.max(requestedLevel,
                level(entity, ModEffects.STAR_FRACTURE.get()));
        MobEffectInstance old = entity.m_21124_(ModEffects.STAR_FRACTURE.get());
        int duration = Math.max(ticks, old == null ? 0 : old.m_19557_());
        if (!replace(entity, ModEffects.STAR_FRACTURE.get(), selected, duration)) {
            return false;
        }
        saveSegment(entity, selected, duration);
        return true;
    }

    /**
     * Overwrites the whole record, which drops any Pending or AfterTick entries.
     */
    private static void saveSegment(LivingEntity entity, int level, int scheduled) {
        entity.getPersistentData().m_128365_(STAR,
                new GeomancyStatusMath.Segment(level, scheduled).save());
    }

    @SubscribeEvent
    public static void onAdded(MobEffectEvent.Added event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_
                || event.getEffectInstance().m_19544_() != ModEffects.STAR_FRACTURE.get()) {
            return;
        }
        MobEffectInstance next = event.getEffectInstance();
        MobEffectInstance old = event.getOldEffectInstance();
        // The record is rewritten for a fresh effect, a higher amplifier, or the same amplifier
        // lasting longer. A weaker or equal addition leaves the record as it is.
        if (old == null || next.m_19564_() > old.m_19564_()
                || next.m_19564_() == old.m_19564_()
                && next.m_19557_() > old.m_19557_()) {
            saveSegment(entity, next.m_19564_() + 1, next.m_19557_());
        }
    }

    @SubscribeEvent
    public static void onExpired(MobEffectEvent.Expired event) {
        LivingEntity entity = event.getEntity();
        MobEffectInstance effect = event.getEffectInstance();
        if (entity.m_9236_().f_46443_
                || effect == null || effect.m_19544_() != ModEffects.STAR_FRACTURE.get()) {
            return;
        }
        CompoundTag tag = entity.getPersistentData().m_128469_(STAR);
        GeomancyStatusMath.Segment segment = GeomancyStatusMath.Segment.load(tag);
        // A follow-up segment is built only when the stored level matches the expiring instance,
        // so a stale record yields nothing.
        GeomancyStatusMath.Segment next = segment == null
                || segment.level() != effect.m_19564_() + 1
                ? null : segment.next();
        // The record is always dropped on expiry. A living entity then gets the next segment
        // re-saved as Pending, with the current game time in AfterTick.
        entity.getPersistentData().m_128473_(STAR);
        if (next != null && entity.m_6084_()) {
            saveSegment(entity, next.level(), next.scheduledTicks());
            tag = entity.getPersistentData().m_128469_(STAR);
            tag.m_128379_("Pending", true);
            tag.m_128356_("AfterTick", entity.m_9236_().m_46467_());
        }
    }

    /**
     * Lowest priority lets this see whether an earlier listener cancelled the removal. A removal
     * that goes through drops the record, so no follow-up segment is scheduled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRemove(MobEffectEvent.Remove event) {
        if (!event.isCanceled() && !event.getEntity().m_9236_().f_46443_
                && event.getEffect() == ModEffects.STAR_FRACTURE.get()) {
            event.getEntity().getPersistentData().m_128473_(STAR);
        }
    }

    /**
     * Death removes the record, unless the death event was cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && !event.getEntity().m_9236_().f_46443_) {
            event.getEntity().getPersistentData().m_128473_(STAR);
        }
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        boolean hasEffects = !entity.m_21221_().isEmpty();
        CompoundTag persistent = entity.getPersistentData();
        boolean hasStarTag = persistent.m_128441_(STAR);
        // An entity with no effects and no record needs no work this tick.
        if (!hasEffects && !hasStarTag) {
            return;
        }
        // A pending segment is applied first, and the effect list is read again so the new star
        // fracture is seen below.
        if (hasStarTag) {
            finishNaturalExpiry(entity);
            hasEffects = !entity.m_21221_().isEmpty();
        }
        MobEffectInstance star = hasEffects
                ? entity.m_21124_(ModEffects.STAR_FRACTURE.get()) : null;
        // An active star fracture with no record gets one built from the live instance.
        if (star != null && !persistent.m_128441_(STAR)) {
            saveSegment(entity, star.m_19564_() + 1, star.m_19557_());
        }
        // With no star fracture present, a record is kept only if it is a compound (NBT type 10)
        // marked Pending.
        if (star == null && persistent.m_128441_(STAR)
                && (!persistent.m_128425_(STAR, 10)
                || !persistent.m_128469_(STAR).m_128471_("Pending"))) {
            persistent.m_128473_(STAR);
        }
        if (hasEffects) {
            for (MobEffectInstance instance : entity.m_21220_()) {
                if (instance.m_19544_() instanceof GeomancyStatusEffect effect) {
                    // Each GeomancyStatusEffect is refreshed with its level, which is amplifier +
                    // 1.
                    effect.refresh(entity, instance.m_19564_() + 1);
                }
            }
        }
    }

    /**
     * Applies a pending segment at most once. The record is deleted before the attempt, so a
     * failed attempt leaves none.
     */
    public static void finishNaturalExpiry(LivingEntity entity) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.m_128425_(STAR, 10)) {
            return;
        }
        CompoundTag tag = persistent.m_128469_(STAR);
        if (!tag.m_128471_("Pending")) {
            return;
        }
        persistent.m_128473_(STAR);
        GeomancyStatusMath.Segment segment = GeomancyStatusMath.Segment.load(tag);
        // The segment is applied only to a living entity with no star fracture, for levels up to
        // 128. It is re-saved, without Pending, only when the replacement succeeds.
        if (entity.m_6084_() && !entity.m_21023_(ModEffects.STAR_FRACTURE.get())
                && segment != null && segment.level() <= 128
                && replace(entity, ModEffects.STAR_FRACTURE.get(), segment.level(),
                segment.scheduledTicks())) {
            saveSegment(entity, segment.level(), segment.scheduledTicks());
        }
    }
}
