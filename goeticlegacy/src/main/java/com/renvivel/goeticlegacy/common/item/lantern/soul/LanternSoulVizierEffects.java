/*
 * Scales the damage a server player takes while charging a non-instant wand spell, as long as one
 * of their active lantern souls is the vizier kind. hurt takes a LivingHurtEvent and leaves it
 * untouched after any of a chain of early returns. These cover canceled, non-finite or
 * non-positive amounts, non-players, calls off the server thread, a player instance no longer
 * registered under its UUID, excluded damage kinds, and a player who is not charging. The
 * multiplier comes from config, standard or corrected according to
 * LanternSoulVizierSummons.corrected.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.EverChargeSpell;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulVizierEffects {

    private LanternSoulVizierEffects() {
    }

    public static void hurt(LivingHurtEvent event) {
        // The isFinite guard keeps NaN and infinite amounts out of the multiplication below.
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        var server = player.f_8924_;
        // Only on the server thread, and only for the player instance currently registered under this UUID
        if (!server.m_18695_()
                || server.m_6846_().m_11259_(player.m_20148_()) != player
                || !ordinary(player, event.getSource()) || !charging(player)) {
            return;
        }
        // Only presence matters: several vizier souls still apply the multiplier once.
        if (LanternSoulCarrierPolicy.active(player).stream().noneMatch(s -> s.kind() == LanternSoulKind.VIZIER)) {
            return;
        }
        double multiplier = Config.read(LanternSoulVizierSummons.corrected(player)
                ? Config.LANTERN_SOULS.vizierCorrectedCastTaken : Config.LANTERN_SOULS.vizierCastTaken);
        // For example, an amount of 10 with a multiplier of 0.75 becomes 7.5. A multiplier above 1
        // would raise the damage instead.
        event.setAmount(event.getAmount() * (float) multiplier);
    }

    /**
     * Charging needs the two item-use checks on the player to pass and the used item to be an
     * IWand. Its focus stack must be non-empty and an IFocus, and its spell must be non-null, not
     * an EverChargeSpell, and reported non-instant by the wand.
     */
    private static boolean charging(ServerPlayer player) {
        if (!player.m_6117_() || player.m_21212_() <= 0) {
            return false;
        }
        ItemStack staff = player.m_21211_();
        if (!(staff.m_41720_() instanceof IWand wand)) {
            return false;
        }
        ItemStack focus = IWand.getFocus(staff);
        if (focus.m_41619_() || !(focus.m_41720_() instanceof IFocus)) {
            return false;
        }
        ISpell spell = wand.getSpell(staff);
        return spell != null && !(spell instanceof EverChargeSpell) && wand.isNotInstant(spell, player, staff);
    }

    /**
     * Follows the same exclusion pattern as school resistance, but adds two more tags and
     * thunder-chain damage and drops the level-flag check. Any excluded hit keeps its full amount.
     */
    private static boolean ordinary(LivingEntity target, DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_269533_(DamageTypeTags.f_268437_)
                && !source.m_269533_(DamageTypeTags.f_268630_)
                && !source.m_269533_(DamageTypeTags.f_268413_)
                && !source.m_269533_(DamageTypeTags.f_268490_)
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
