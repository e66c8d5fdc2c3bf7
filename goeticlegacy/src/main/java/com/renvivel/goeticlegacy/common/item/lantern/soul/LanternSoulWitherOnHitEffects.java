/*
 * Applies a 200-tick f_19615_ effect to a living target that a server player damages while
 * carrying an active wither lantern soul, as a LivingDamageEvent handler. damage() first checks
 * the attacker and target, then ownedAttack() confirms the hit came from the player or from
 * something the player owns. ordinary() then filters out special damage. Allies, the player
 * itself, and other players for which m_7099_ returns false are skipped.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class LanternSoulWitherOnHitEffects {
    private LanternSoulWitherOnHitEffects() {
    }

    public static void damage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // The attacker comes from m_7639_, which can differ from the direct entity that
        // ownedAttack inspects; attacker and target must share the same m_9236_ and must not be
        // the same entity.
        if (event.isCanceled() || target.m_9236_().f_46443_ || !target.m_6084_() || target.m_213877_() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F || !(source.m_7639_() instanceof ServerPlayer player) || !player.f_8924_.m_18695_() || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player || player.m_9236_() != target.m_9236_() || player == target || !ownedAttack(player, source) || MobUtil.areAllies(player, target) || target instanceof ServerPlayer other && !player.m_7099_(other)) {
            return;
        }
        // Any one wither soul among the active ones is enough; having several does not add extra
        // effects.
        if (!ordinary(target, source) || LanternSoulCarrierPolicy.active(player).stream().noneMatch(soul -> soul.kind() == LanternSoulKind.WITHER)) {
            return;
        }
        // The player is passed as the second argument, and the duration of 200 is in ticks, as
        // MobEffectInstance uses.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 200), player);
    }

    /**
     * Same filter as the ranged effects' ordinary(), except that NightCubeSummonUtil.canProc must
     * also accept the source and thunder-chain damage is not excluded here.
     */
    static boolean ordinary(LivingEntity target, DamageSource source) {
        return NightCubeSummonUtil.canProc(source) && !source.m_269533_(DamageTypeTags.f_268738_) && !source.m_269533_(DamageTypeTags.f_268437_) && !source.m_269533_(DamageTypeTags.f_268630_) && !source.m_276093_(ModDamageSource.DISMISSED) && !source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_) && !TrueDamageUtils.isApplyingTrueDamage(target) && !HolyArmorDotDamageSource.isSettlement(target, source) && !source.m_276093_(AxisBurrowingConstructs.damageType()) && !source.m_276093_(ModDamageTypes.METEOR_PERCENT) && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE) && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING);
    }

    /**
     * The player as direct entity is accepted at once. Otherwise the direct entity must be
     * non-null, not pass m_213877_, share the player's m_9236_, and not be a LivingEntity, so even
     * an IOwned minion's melee hit is refused. Ownership is then checked by type in the order
     * Projectile, IOwned, OwnableEntity, and any other kind returns false.
     */
    static boolean ownedAttack(ServerPlayer player, DamageSource source) {
        Entity direct = source.m_7640_();
        if (direct == player) {
            return true;
        }
        if (direct == null || direct.m_213877_() || direct.m_9236_() != player.m_9236_() || direct instanceof LivingEntity) {
            return false;
        }
        if (direct instanceof Projectile projectile) {
            return projectile.m_19749_() == player;
        } else if (direct instanceof IOwned owned) {
            return owned.getTrueOwner() == player;
        } else if (direct instanceof OwnableEntity ownable) {
            return ownable.m_269323_() == player;
        } else {
            return false;
        }
    }
}
