/*
 * Scales down hurt amounts on a server player when LanternSoulRangedDamage.matches accepts the
 * source and ordinary() does not exclude it, running inside a LivingHurtEvent handler. An active
 * shield from LanternSoulWitherShield takes priority over the passive carrier reduction. Both
 * cases pick a smaller factor when the soul's context has the wither correction enabled.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.utils.ModDamageSource;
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
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulWitherRangedEffects {
    private LanternSoulWitherRangedEffects() {
    }

    /**
     * Non-finite or non-positive amounts are left alone, so each multiplier below only ever scales
     * a positive finite value; the victim must also be the same object the f_8924_ lookup returns
     * for its m_20148_.
     */
    public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player) || !player.f_8924_.m_18695_() || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player || !LanternSoulRangedDamage.matches(player, event.getSource()) || !ordinary(player, event.getSource())) {
            return;
        }
        // source() also clears a stale shield as it checks. With a shield, 10 damage becomes 2
        // when corrected or 4 otherwise, and the method returns so the carrier reduction below
        // never stacks on top.
        LanternSoulCarrierPolicy.ActiveSoul shield = LanternSoulWitherShield.source(player);
        if (shield != null) {
            boolean corrected = shield.context().correctionEnabled(LanternSoulKind.WITHER.correction());
            event.setAmount(event.getAmount() * (corrected ? 0.2F : 0.4F));
            return;
        }
        // Only the first wither soul found applies: 10 damage becomes 4 when corrected or 6
        // otherwise, and the return stops further wither souls from multiplying again.
        for (LanternSoulCarrierPolicy.ActiveSoul soul : LanternSoulCarrierPolicy.active(player)) {
            if (soul.kind() != LanternSoulKind.WITHER) {
                continue;
            }
            boolean corrected = soul.context().correctionEnabled(LanternSoulKind.WITHER.correction());
            event.setAmount(event.getAmount() * (corrected ? 0.4F : 0.6F));
            return;
        }
    }

    /**
     * True only when the source has none of the three excluded tags or listed damage types, the
     * target is not mid true-damage, it is not a holy-armor settlement, and it is not a thunder
     * chain.
     */
    static boolean ordinary(LivingEntity target, DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_) && !source.m_269533_(DamageTypeTags.f_268437_) && !source.m_269533_(DamageTypeTags.f_268630_) && !source.m_276093_(ModDamageSource.DISMISSED) && !source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_) && !TrueDamageUtils.isApplyingTrueDamage(target) && !HolyArmorDotDamageSource.isSettlement(target, source) && !source.m_276093_(AxisBurrowingConstructs.damageType()) && !source.m_276093_(ModDamageTypes.METEOR_PERCENT) && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE) && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING) && !ChainDamageSource.isThunderChain(source);
    }
}
