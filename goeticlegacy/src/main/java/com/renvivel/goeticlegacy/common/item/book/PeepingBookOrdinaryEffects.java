/*
 * Applies the peeping book for its owner. Two entity types are kept from targeting the owner
 * proactively, EnderManAngerEvent is cancelled for one type, and three servant types deal 1.5× and
 * take 0.5× ordinary damage. enabled is the shared gate: a PEEPING_BOOK stack found by
 * ItemEffectQuery whose passive is not disabled. ordinary decides which damage counts, so special
 * damage paths bypass both multipliers.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.EnderManAngerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PeepingBookOrdinaryEffects {
    private PeepingBookOrdinaryEffects() {
    }

    public static boolean enabled(Player owner) {
        return ItemEffectQuery.book(
            owner,
            stack -> stack.m_150930_(ModItems.PEEPING_BOOK.get())
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack)
        ).isPresent();
    }

    /**
     * Compares the mob's type against two vanilla types. neutralTo adds the player and book checks
     * on top of this.
     */
    public static boolean filtersProactiveTarget(Mob mob) {
        return mob.m_6095_() == EntityType.f_20567_ || mob.m_6095_() == EntityType.f_20521_;
    }

    public static boolean neutralTo(Mob mob, LivingEntity candidate) {
        return filtersProactiveTarget(mob) && candidate instanceof Player player && enabled(player);
    }

    @SubscribeEvent
    public static void gaze(EnderManAngerEvent event) {
        // Cancels the anger event only when the entity type matches and the player has the enabled
        // book.
        if (event.getEntity().m_6095_() == EntityType.f_20566_ && enabled(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only watchling, blastling and snareling servants receive the multipliers.
     */
    private static boolean supported(LivingEntity servant) {
        EntityType<?> type = servant.m_6095_();
        return type == ModEntityType.WATCHLING_SERVANT.get()
            || type == ModEntityType.BLASTLING_SERVANT.get()
            || type == ModEntityType.SNARELING_SERVANT.get();
    }

    /**
     * Returns 1.5 for damage from a supported servant that passes m_6084_, when the hit is
     * ordinary and the attribution's owner has the enabled book; otherwise it returns 1.0. A null
     * attribution also gives 1.0. For example, a 4-damage hit becomes 6 when multiplied by this
     * value.
     */
    public static double damageMultiplier(ServantAttackAttribution attack, LivingEntity target, DamageSource source) {
        return attack != null
            && supported(attack.servant())
            && attack.servant().m_6084_()
            && ordinary(target, source)
            && enabled(attack.owner())
            ? 1.5 : 1.0;
    }

    public static double resistanceMultiplier(LivingEntity target, DamageSource source) {
        // Besides the ordinary checks, damage in the f_268490_ tag is never halved.
        if (!supported(target) || !target.m_6084_() || !ordinary(target, source) || source.m_269533_(DamageTypeTags.f_268490_)) {
            return 1.0;
        }
        // The owner comes from ServantAttackAttribution.of on the target itself. With no
        // attribution the multiplier stays 1.0, and an enabled owner halves the damage, for
        // example 8 to 4.
        ServantAttackAttribution servant = ServantAttackAttribution.of(target);
        return servant != null && enabled(servant.owner()) ? 0.5 : 1.0;
    }

    /**
     * A null source, a level with f_46443_ set, the four excluded tags, the listed damage types,
     * true damage in progress, holy-armor settlement, burrowing-construct, meteor-percent, gale
     * true, divine-spear piercing and thunder-chain damage all count as not ordinary.
     */
    private static boolean ordinary(LivingEntity target, DamageSource source) {
        return source != null
            && !target.m_9236_().f_46443_
            && !source.m_269533_(DamageTypeTags.f_268738_)
            && !source.m_269533_(DamageTypeTags.f_268437_)
            && !source.m_269533_(DamageTypeTags.f_268630_)
            && !source.m_269533_(DamageTypeTags.f_268413_)
            && !source.m_276093_(ModDamageSource.DISMISSED)
            && !source.m_276093_(DamageTypes.f_286979_)
            && !source.m_276093_(DamageTypes.f_268724_)
            && !TrueDamageUtils.isApplyingTrueDamage(target)
            && !HolyArmorDotDamageSource.isSettlement(target, source)
            && !source.m_276093_(AxisBurrowingConstructs.damageType())
            && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
            && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
            && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
            && !ChainDamageSource.isThunderChain(source);
    }
}
