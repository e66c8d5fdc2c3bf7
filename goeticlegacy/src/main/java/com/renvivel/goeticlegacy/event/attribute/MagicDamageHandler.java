/*
 * Scales spell damage by the caster's MAGIC_DAMAGE_MULTIPLIER attribute value times a spell-school
 * multiplier, in a HIGH-priority LivingDamageEvent handler. Some sources are exempt: Holy Armor
 * settlement, DISMISSED, METEOR_PERCENT, Starfall TRUE, and damage that geomancy or axis-volcano
 * code already scaled. hurtPreScaled lets callers deal damage they have already scaled. It marks
 * the target and source in a ThreadLocal for the length of the hurt call, so the handler skips
 * that damage. Otherwise SpellDamageAttribution supplies the caster and school, and the event
 * amount is multiplied.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoDamage;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallDamage;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageAttribution;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolResolver;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class MagicDamageHandler {

    /**
     * Holds one marker per thread, present only while a hurtPreScaled call is running.
     */
    private static final ThreadLocal<PreScaledDamage> PRE_SCALED_DAMAGE = new ThreadLocal<>();

    /**
     * Both fields are matched by reference in onLivingDamage.
     */
    private record PreScaledDamage(LivingEntity target, DamageSource source) {}

    public static boolean hurtPreScaled(LivingEntity target, DamageSource source, float amount) {
        return hurtPreScaled(target, target, source, amount);
    }

    /**
     * Hurts {@code entry} with an amount that is already scaled, so this handler skips its
     * multiplier for the matching target and source during the wrapped hurt call.
     * The entry and the damaged target may differ.
     */
    public static boolean hurtPreScaled(LivingEntity entry, LivingEntity damageTarget, DamageSource source, float amount) {
        // The previous marker is saved so a nested call restores the outer one when it returns.
        // The finally block also clears or restores the marker when the hurt call throws.
        PreScaledDamage previous = PRE_SCALED_DAMAGE.get();
        PRE_SCALED_DAMAGE.set(new PreScaledDamage(damageTarget, source));
        try {
            return entry.m_6469_(source, amount);
        } finally {
            if (previous == null) {
                PRE_SCALED_DAMAGE.remove();
            } else {
                PRE_SCALED_DAMAGE.set(previous);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;

        DamageSource source = event.getSource();

        // These sources are never scaled here.
        if (source instanceof HolyArmorDotDamageSource
                || source.m_276093_(ModDamageSource.DISMISSED)
                || source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                || source.m_276093_(StarfallDamage.TRUE)) {
            return;
        }

        PreScaledDamage preScaled = PRE_SCALED_DAMAGE.get();
        // Matching is by reference, so a different DamageSource object of the same type is still
        // scaled.
        if (preScaled != null && preScaled.target == target && preScaled.source == event.getSource()) {
            return;
        }

        // Geomancy applies its own multiplier, so the generic one is skipped.
        if (GeomancyDamage.applyMultiplier(event)) {
            return;
        }

        if (AxisVolcanoDamage.applyMultiplier(event)) {
            return;
        }

        SpellDamageAttribution attribution = SpellDamageAttribution.resolve(event);
        // Damage with no resolved caster keeps its amount.
        if (attribution == null) return;

        Player caster = attribution.caster();
        SpellSchoolData schoolData = attribution.school();

        AttributeInstance inst = caster.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (inst == null) return;

        // With no school data the factor is 1.0; a stored snapshot takes precedence over a live
        // lookup from the caster and origin. For example, an attribute value of 1.2 and a school
        // factor of 1.5 give 1.8, so 10 damage becomes 18.
        double school = schoolData == null
                ? 1.0
                : schoolData.snapshot() != null
                        ? schoolData.snapshotOrNeutral()
                        : SpellSchoolResolver.multiplier(caster, schoolData.origin());
        double multiplier = inst.m_22135_() * school;
        if (multiplier == 1.0) return;

        float originalDamage = event.getAmount();
        float newDamage = (float) (originalDamage * multiplier);

        event.setAmount(newDamage);
    }

}
