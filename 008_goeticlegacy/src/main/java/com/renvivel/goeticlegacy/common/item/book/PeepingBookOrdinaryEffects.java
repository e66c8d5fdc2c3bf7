/*
 * Applies Peeping book passives that need no correction. The two mob types in
 * filtersProactiveTarget stay neutral to book holders, one entity type's EnderManAngerEvent is
 * cancelled for them, and Watchling, Blastling and Snareling servants get configured multipliers
 * on the damage they deal and take. enabled() is the common gate: the player must hold a Peeping
 * book whose passive is not disabled. damageMultiplier and resistanceMultiplier return 1.0
 * whenever they don't apply, so a caller can always multiply by their result. Both use ordinary()
 * to leave out client-side, tagged, true and special damage.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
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

/** Ordinary-mode Peeping book effects. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PeepingBookOrdinaryEffects {
    private PeepingBookOrdinaryEffects() {}

    /** True when the owner has a Peeping book whose passive is not disabled. */
    public static boolean enabled(Player owner) {
        // Matches on the exact item via m_150930_, where PeepingBookEffects uses instanceof. There
        // is no correction check, only the passive toggle.
        return ItemEffectQuery.book(owner, stack -> stack.m_150930_(ModItems.PEEPING_BOOK.get())
                        && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack))
                .isPresent();
    }

    /** True only for the two mob types whose proactive targeting is filtered. */
    public static boolean filtersProactiveTarget(Mob mob) {
        return mob.m_6095_() == EntityType.f_20567_ || mob.m_6095_() == EntityType.f_20521_;
    }

    /** Whether the mob should stay neutral to a candidate Peeping book owner. */
    public static boolean neutralTo(Mob mob, LivingEntity candidate) {
        // The Player pattern fails on null or non-player candidates, so enabled() only ever gets a
        // player.
        return filtersProactiveTarget(mob) && candidate instanceof Player player && enabled(player);
    }

    @SubscribeEvent
    public static void gaze(EnderManAngerEvent event) {
        // Only the anger event of entity type f_20566_ is cancelled, and only when the provoking
        // player has an enabled book. Other types are left alone.
        if (event.getEntity().m_6095_() == EntityType.f_20566_ && enabled(event.getPlayer())) event.setCanceled(true);
    }

    /**
     * Exact type comparison, so subclasses and other servant types are not covered.
     */
    private static boolean supported(LivingEntity servant) {
        EntityType<?> type = servant.m_6095_();
        return type == ModEntityType.WATCHLING_SERVANT.get() || type == ModEntityType.BLASTLING_SERVANT.get()
                || type == ModEntityType.SNARELING_SERVANT.get();
    }

    /**
     * Every condition must hold: an attribution is present, its servant is a supported type and
     * passes m_6084_, the damage is ordinary, and the owner has an enabled book. Any failure, a
     * null attack included, gives 1.0. For example, a configured 1.5 turns a 4-damage servant hit
     * into 6 once the caller multiplies.
     */
    public static double damageMultiplier(ServantAttackAttribution attack, LivingEntity target, DamageSource source) {
        return attack != null && supported(attack.servant()) && attack.servant().m_6084_()
        && ordinary(target, source) && enabled(attack.owner())
                ? Config.read(Config.BOOKS.peeperServantDamageMultiplier) : 1.0;
    }

    /**
     * Damage tagged f_268490_ is excluded as well as non-ordinary damage. The owner is then found
     * through ServantAttackAttribution.of on the target itself, and a missing attribution gives
     * 1.0.
     */
    public static double resistanceMultiplier(LivingEntity target, DamageSource source) {
        if (!(supported(target) && target.m_6084_() && ordinary(target, source)
                && !source.m_269533_(DamageTypeTags.f_268490_))) return 1.0;
        ServantAttackAttribution servant = ServantAttackAttribution.of(target);
        return servant != null && enabled(servant.owner())
                ? Config.read(Config.BOOKS.peeperServantTakenMultiplier) : 1.0;
    }

    /**
     * Rejects null sources, client-side targets, four damage tags, dismissal, two vanilla damage
     * types, true damage in progress on the target, holy-armor settlement, the listed mod damage
     * types and thunder chains. Anything else counts as ordinary.
     */
    private static boolean ordinary(LivingEntity target, DamageSource source) {
        return source != null && !target.m_9236_().f_46443_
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
