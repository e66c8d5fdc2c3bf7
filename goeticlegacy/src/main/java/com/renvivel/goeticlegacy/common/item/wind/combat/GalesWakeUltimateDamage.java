/*
 * Deals a server player's area damage. canHit rejects the caster, allies and mobs the caster owns;
 * hurt deals the raw hit and then an extra forced hit, sized by extraDamage from a configured
 * ratio.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

public final class GalesWakeUltimateDamage {
    private GalesWakeUltimateDamage() {}

    public static boolean canHit(ServerPlayer caster, LivingEntity target) {
        if (target == caster || !target.m_6084_() || !target.m_6097_() || target.m_5833_() || target.m_20201_() == caster.m_20201_()
                || !caster.m_9236_().m_6857_().m_61937_(target.m_20183_()) || caster.m_7307_(target) || target.m_7307_(caster)
                || MobUtil.areAllies(caster, target)) return false;
        // Pets and IOwned mobs whose owner id equals the caster's are skipped, and a null true
        // owner skips that second test.
        if (target instanceof OwnableEntity pet && caster.m_20148_().equals(pet.m_21805_())) return false;
        if (target instanceof IOwned owned && owned.getTrueOwner() != null && caster.m_20148_().equals(owned.getTrueOwner().m_20148_())) return false;
        // Only player targets need caster.m_7099_ to pass, and every target must pass m_142582_.
        return (!(target instanceof Player other) || caster.m_7099_(other)) && caster.m_142582_(target);
    }

    public static void hurt(ServerPlayer caster, Entity direct, LivingEntity target, float rawDamage) {
        // Bad damage or a rejected target returns before the saved frames are touched.
        if (!Float.isFinite(rawDamage) || rawDamage <= 0.0F || !canHit(caster, target)) return;
        float extra = extraDamage(rawDamage, Config.read(Config.ITEMS.galesWake.ultimateTrueDamageRatio));
        // Ignore invulnerability frames for this hit, then restore them.
        int invulnerability = target.f_19802_;
        // The finally block restores the saved value even if a damage call throws.
        try {
            target.f_19802_ = 0;
            target.m_6469_(caster.m_269291_().m_269075_(caster), rawDamage);
            if (extra > 0.0F) TrueDamageUtils.applyForcedDamage(caster.m_284548_(), target, ModDamageTypes.galesWakeTrue(caster.m_9236_().m_9598_(), direct, caster), extra);
        } finally {
            target.f_19802_ = invulnerability;
        }
    }

    /**
     * Caps the ratio at 1: raw 10 with ratio 0.25 gives 2.5, with ratio 3 gives 10, and NaN or
     * non-positive input gives 0.
     */
    static float extraDamage(float rawDamage, double ratio) {
        if (!Float.isFinite(rawDamage) || rawDamage <= 0.0F || !Double.isFinite(ratio) || ratio <= 0.0) return 0.0F;
        return (float) (rawDamage * Math.min(1.0, ratio));
    }
}
