/*
 * Scales damage that a caster deals through volcano attacks by that caster's magic damage
 * multiplier, and tracks which caster lit each burning entity so later ownerless fire-type ticks
 * can be scaled the same way. Callers route direct hits through hurt(), which puts the caster in a
 * per-thread context that applyMultiplier reads back. ignite() records a Burn claim in a weak
 * in-memory cache and in the entity's persistent data. The server-side tick, attack, death and
 * leave handlers keep that claim current or drop it. Nothing runs on the client: every handler and
 * applyMultiplier checks the level's client flag first.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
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
    private static final String BURN_TAG = "goeticlegacy:volcano_burn";
    // Caster of the damage currently being dealt through hurt(), per thread
    private static final ThreadLocal<HurtContext> CONTEXT = new ThreadLocal<>();
    /**
     * Cache of burn claims over the persistent-data copy; weak keys let unloaded entities be
     * collected, and the NBT copy restores the claim when the entity loads again.
     */
    private static final Map<LivingEntity, Burn> BURNS = new WeakHashMap<>();
    /**
     * Marks damage events already scaled, so a second applyMultiplier call on the same event
     * returns true without multiplying twice.
     */
    private static final Map<LivingDamageEvent, Boolean> SCALED = new WeakHashMap<>();

    private AxisVolcanoDamage() {
    }

    /**
     * Returns whatever m_6469_ returns; any damage event it fires on this thread sees the caster
     * through CONTEXT.
     */
    public static boolean hurt(LivingEntity target, DamageSource source, float amount, LivingEntity anchor) {
        HurtContext previous = CONTEXT.get();
        CONTEXT.set(new HurtContext(target, source, anchor));
        try {
            return target.m_6469_(source, amount);
        } finally {
            // Restoring the previous context instead of always clearing it keeps an outer hurt()
            // call working when a nested hurt() happens inside it.
            if (previous == null)
                CONTEXT.remove();
            else
                CONTEXT.set(previous);
        }
    }

    /**
     * Fire is applied first and the tick count is read around it, so claimBurn can tell whether
     * this call lengthened the burn or only ran into an existing longer one.
     */
    public static void ignite(LivingEntity target, LivingEntity anchor, int seconds) {
        if (!(target.m_9236_() instanceof ServerLevel level) || seconds <= 0 || !target.m_6084_())
            return;
        Burn previous = currentBurn(target);
        int before = target.m_20094_();
        target.m_20254_(seconds);
        int after = target.m_20094_();
        // The seconds-to-ticks product is done in long and capped at Integer.MAX_VALUE, so huge
        // durations cannot overflow before the protection reduction.
        int reduced = ProtectionEnchantment.m_45138_(target,
                (int) Math.min(Integer.MAX_VALUE, (long) seconds * 20L));
        // A null result means the burn is unowned or gone, so any stale claim is wiped rather than
        // kept.
        Burn burn = claimBurn(anchor == null ? null : anchor.m_20148_(), level.m_46467_(), before, after, reduced, previous);
        if (burn == null)
            clearBurn(target);
        else
            storeBurn(target, burn);
    }

    /**
     * Example: owner set, before 0, after 100, now 500 gives Burn(owner, 600, 100). With owner
     * null and after greater than before, unowned fire was added and null is returned. With before
     * 200, after 200, an existing claim and reduction 100, the claim is kept because 100 < 200.
     * With a reduction of 200, this owner takes the claim.
     */
    static Burn claimBurn(UUID owner, long now, int beforeTicks, int afterTicks, int reductionTicks, Burn previous) {
        if (afterTicks <= 0)
            return null;
        if (owner == null || afterTicks <= beforeTicks && (previous == null || reductionTicks < afterTicks))
            return afterTicks > beforeTicks ? null : previous;
        return new Burn(owner, now + afterTicks, afterTicks);
    }

    /**
     * The anchor whose multiplier applies is chosen in this order: a matching hurt() context, the
     * owner of a role-tagged Pyroclast, a turret's true owner, and finally the stored burn owner
     * for fire-type damage with no direct or causing entity. Returns false when none matches.
     */
    public static boolean applyMultiplier(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target.m_9236_().f_46443_ || source.m_276093_(ModDamageSource.DISMISSED))
            return false;
        if (SCALED.containsKey(event))
            return true;
        Entity direct = source.m_7640_();
        // Shell-role projectiles are scaled by 0, so their hits deal no damage.
        if (direct instanceof AxisPyroclastCarrier carrier && carrier.axis$getRole() == AxisCombatData.ProjectileRole.SHELL) {
            scaleOnce(event, 0);
            return true;
        }

        LivingEntity anchor;
        HurtContext context = CONTEXT.get();
        // The target and source are compared by reference, so only the exact hurt() call that set
        // the context matches.
        if (context != null && context.target == target && context.source == source)
            anchor = context.anchor;
        else if (direct instanceof Pyroclast pyroclast && direct instanceof AxisPyroclastCarrier carrier
                && carrier.axis$getRole() != AxisCombatData.ProjectileRole.NONE)
            anchor = pyroclast.m_19749_() instanceof LivingEntity owner ? owner : null;
        else if (direct instanceof AxisEruptionTurretEntity turret)
            anchor = turret.getTrueOwner();
        else if (source.m_276093_(DamageTypes.f_268468_) && direct == null && source.m_7639_() == null) {
            Burn burn = currentBurn(target);
            if (burn == null || !(target.m_9236_() instanceof ServerLevel level))
                return false;
            // An owner that cannot be found as a living entity in this level leaves anchor null,
            // which falls back to a multiplier of 1.
            anchor = level.m_8791_(burn.owner) instanceof LivingEntity owner ? owner : null;
        } else
            return false;

        AttributeInstance attribute = anchor == null ? null : anchor.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        scaleOnce(event, attribute == null ? 1 : attribute.m_22135_());
        return true;
    }

    static void scaleOnce(LivingDamageEvent event, double multiplier) {
        // putIfAbsent both checks and marks the event, so the amount is multiplied at most once.
        if (SCALED.putIfAbsent(event, Boolean.TRUE) == null)
            event.setAmount(scale(event.getAmount(), multiplier));
    }

    static float scale(float amount, double multiplier) {
        return (float) (amount * multiplier);
    }

    /**
     * Reads the cache first and falls back to persistent data. A tag that fails to parse is
     * removed. A valid claim is re-saved with the current fire ticks.
     */
    private static Burn currentBurn(LivingEntity target) {
        Burn burn = BURNS.get(target);
        if (burn == null) {
            CompoundTag data = target.getPersistentData();
            if (!data.m_128441_(BURN_TAG))
                return null;
            burn = Burn.load(data.m_128469_(BURN_TAG));
            if (burn == null) {
                clearBurn(target);
                return null;
            }
        }
        // The claim fails when the entity is inactive, the expiry tick has passed, the fire is
        // out, or the fire is now longer than last recorded, meaning another source lengthened it.
        if (!burn.valid(target.m_9236_().m_46467_(), target.m_20094_(),
                target.m_6084_() && !target.m_213877_() && !target.m_20071_())) {
            clearBurn(target);
            return null;
        }
        // Example: stored 100 ticks and current 80 gives a stored 80. If something later sets 140,
        // the next check sees 140 > 80 and clears the claim.
        burn = burn.observe(target.m_20094_());
        storeBurn(target, burn);
        return burn;
    }

    private static void storeBurn(LivingEntity target, Burn burn) {
        BURNS.put(target, burn);
        target.getPersistentData().m_128365_(BURN_TAG, burn.save());
    }

    private static void clearBurn(LivingEntity target) {
        BURNS.remove(target);
        target.getPersistentData().m_128473_(BURN_TAG);
    }

    /**
     * Runs at highest priority so the claim is dropped before other handlers. Any damage matching
     * the tag, other than ownerless fire-type damage, ends the caster's ownership.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_)
            return;
        DamageSource source = event.getSource();
        if (source.m_269533_(DamageTypeTags.f_268745_)
                && (!source.m_276093_(DamageTypes.f_268468_) || source.m_7640_() != null || source.m_7639_() != null))
            clearBurn(event.getEntity());
    }

    /**
     * Checking every server tick expires claims promptly and keeps the recorded fire ticks matched
     * to the real ones.
     */
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().f_46443_)
            currentBurn(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().f_46443_)
            clearBurn(event.getEntity());
    }

    /**
     * Only the cache entry is dropped; the persistent tag stays so the claim survives unloading.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living)
            BURNS.remove(living);
    }

    private record HurtContext(LivingEntity target, DamageSource source, LivingEntity anchor) {
    }

    record Burn(UUID owner, long expiresAt, int fireTicks) {
        /**
         * Requires the fire ticks to stay within 1 to fireTicks inclusive and the current tick to
         * be before expiresAt.
         */
        boolean valid(long now, int currentFireTicks, boolean active) {
            return active && now < expiresAt && currentFireTicks > 0 && currentFireTicks <= fireTicks;
        }

        Burn observe(int currentFireTicks) {
            return new Burn(owner, expiresAt, currentFireTicks);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Caster", owner);
            tag.m_128356_("ExpiresAt", expiresAt);
            tag.m_128405_("RemainingTicks", fireTicks);
            return tag;
        }

        static Burn load(CompoundTag tag) {
            // Type ids 4 and 3 are the NBT long and int tags. A non-positive remaining count is
            // rejected like a missing field.
            if (!tag.m_128403_("Caster") || !tag.m_128425_("ExpiresAt", 4)
                    || !tag.m_128425_("RemainingTicks", 3) || tag.m_128451_("RemainingTicks") <= 0)
                return null;
            return new Burn(tag.m_128342_("Caster"), tag.m_128454_("ExpiresAt"), tag.m_128451_("RemainingTicks"));
        }
    }
}
