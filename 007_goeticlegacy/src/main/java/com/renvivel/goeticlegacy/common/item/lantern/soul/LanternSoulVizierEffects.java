/*
 * Scales the damage a server player takes while charging a non-instant wand spell, as long as a
 * VIZIER lantern soul is active for them. hurt takes a LivingHurtEvent and checks several
 * conditions first: the event, that the entity is the same instance the server's player list holds
 * for that UUID, that the source is not an excluded kind, and that a charge is under way. Then it
 * multiplies the amount by one of two config factors.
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
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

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

    /**
     * Example: with an amount of 10 and a factor of 0.5, the amount becomes 5. The corrected
     * factor applies when LanternSoulVizierSummons.corrected(player) is true. Canceled, non-finite
     * or non-positive amounts are left untouched.
     */
    public static void hurt(LivingHurtEvent event) {
        if (!event.isCanceled() && Float.isFinite(event.getAmount()) && event.getAmount() > 0.0F
                && event.getEntity() instanceof ServerPlayer player
                && player.f_8924_.m_18695_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && ordinary(player, event.getSource())
                && charging(player)
                && !LanternSoulCarrierPolicy.active(player).stream().noneMatch(soul -> soul.kind() == LanternSoulKind.VIZIER)) {
            // The Config.read result is cast to Double, so both config entries must yield Double
            // values.
            event.setAmount(event.getAmount() * ((Double) Config.read(LanternSoulVizierSummons.corrected(player)
                    ? Config.LANTERN_SOULS.vizierCorrectedCastTaken
                    : Config.LANTERN_SOULS.vizierCastTaken)).floatValue());
        }
    }

    private static boolean charging(ServerPlayer player) {
        // Requires the player to be using an item with use ticks remaining.
        if (!player.m_6117_() || player.m_21212_() <= 0) return false;
        ItemStack held = player.m_21211_();
        if (!(held.m_41720_() instanceof IWand wand)) return false;
        // The focus comes from WandFocusCompat, not from the stack directly; an empty or
        // non-IFocus result means no charge.
        ItemStack sourceFocus = WandFocusCompat.resolveFocus(held, player);
        if (sourceFocus.m_41619_() || !(sourceFocus.m_41720_() instanceof IFocus focus)) return false;
        ISpell spell = focus.getSpell();
        // An EverChargeSpell never counts; for any other spell the wand decides through
        // isNotInstant.
        return spell != null && !(spell instanceof EverChargeSpell) && wand.isNotInstant(spell, player, held);
    }

    private static boolean ordinary(LivingEntity target, DamageSource source) {
        // Returns false for any listed tag or type, for thunder chain sources and holy armour
        // settlement hits, and while TrueDamageUtils reports true damage on the target. Those hits
        // keep their full amount.
        return !(source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_269533_(DamageTypeTags.f_268437_)
                || source.m_269533_(DamageTypeTags.f_268630_)
                || source.m_269533_(DamageTypeTags.f_268413_)
                || source.m_269533_(DamageTypeTags.f_268490_)
                || source.m_276093_(ModDamageSource.DISMISSED)
                || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)
                || TrueDamageUtils.isApplyingTrueDamage(target)
                || HolyArmorDotDamageSource.isSettlement(target, source)
                || source.m_276093_(AxisBurrowingConstructs.damageType())
                || source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                || source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                || source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
                || ChainDamageSource.isThunderChain(source));
    }
}
