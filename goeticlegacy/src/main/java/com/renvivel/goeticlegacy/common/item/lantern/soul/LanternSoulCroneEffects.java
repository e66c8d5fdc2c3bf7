/*
 * Forge event handlers for the crone soul's passive traits. attack cancels two specific damage
 * types outright. hurt scales magic-tagged damage by a configured factor chosen by
 * CuriosFinder.hasWitchRobe. retainBrew decides by chance whether a drunk brew is kept, and start
 * shortens drinking time for brews and for goblets holding a brew. attack and hurt ignore
 * non-finite or non-positive amounts and sources that ordinary rejects; retainBrew and start also
 * need the crone correction enabled.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulCroneEffects {
    private LanternSoulCroneEffects() {}

    public static void attack(LivingAttackEvent event) {
        DamageSource source = event.getSource();
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !positive(event.getAmount())
                || !(source.m_276093_(DamageTypes.f_268585_) || source.m_276093_(DamageTypes.f_268469_))
                || !ordinary(player, source)
                || !eligible(player, false)) {
            return;
        }
        // Cancelling the event drops the hit entirely rather than reducing it.
        event.setCanceled(true);
    }

    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !positive(event.getAmount())
                || !event.getSource().m_269533_(DamageTypeTags.f_268731_)
                || !ordinary(player, event.getSource())
                || !eligible(player, false)) {
            return;
        }
        // Example: 10 magic damage with a factor of 0.5 becomes 5. The robe factor replaces the
        // plain one rather than stacking with it.
        event.setAmount(event.getAmount() * Config.read(CuriosFinder.hasWitchRobe(player)
                ? Config.LANTERN_SOULS.croneRobeMagicTaken
                : Config.LANTERN_SOULS.croneMagicTaken).floatValue());
    }

    public static boolean retainBrew(LivingEntity consumer, ItemStack drink) {
        // A chance of exactly 0.5 uses a coin flip (m_188499_). Any other value compares a uniform
        // double in [0, 1) against it, so 0 never retains and 1 always does. Players with
        // m_150110_().f_35937_ set never retain.
        return consumer instanceof ServerPlayer player && !player.m_150110_().f_35937_
                && drink.m_41720_() instanceof BrewItem && !drink.m_41619_()
                && eligible(player, true)
                && (Config.read(Config.LANTERN_SOULS.croneBrewRetentionChance) == 0.5D
                ? player.m_217043_().m_188499_()
                : player.m_217043_().m_188500_()
                < Config.read(Config.LANTERN_SOULS.croneBrewRetentionChance));
    }

    public static void start(LivingEntityUseItemEvent.Start event) {
        // Durations of zero or less are left unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getDuration() <= 0 || !eligible(player, true)) return;
        var carrier = event.getItem();
        boolean brew = carrier.m_41720_() instanceof BrewItem
                && carrier.m_41780_() == UseAnim.DRINK;
        boolean cupBrew = carrier.m_41720_() instanceof DionysusGobletItem
                && DionysusGobletItem.getDrink(carrier).m_41720_() instanceof BrewItem;
        if (brew || cupBrew) {
            // Example: a duration of 32 with multiplier 1.5 gives ceil(21.33) = 22. The result
            // stays at least 1 for huge multipliers, and a multiplier below 1 lengthens the drink.
            event.setDuration((int) Math.max(1L, (long) Math.ceil(event.getDuration()
                    / Config.read(Config.LANTERN_SOULS.croneDrinkSpeedMultiplier))));
        }
    }

    /**
     * With corrected false, any active crone soul is enough. With corrected true, that soul's
     * context must also have the crone correction enabled.
     */
    private static boolean eligible(ServerPlayer player, boolean corrected) {
        return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && LanternSoulCarrierPolicy.active(player).stream().anyMatch(soul ->
                soul.kind() == LanternSoulKind.CRONE
                        && (!corrected || soul.context()
                        .correctionEnabled(LanternSoulKind.CRONE.correction())));
    }

    private static boolean positive(float amount) {
        return Float.isFinite(amount) && amount > 0;
    }

    /**
     * Rejects three damage type tags, several built-in and mod damage types, true-damage and holy
     * settlement passes, and thunder chains, so these hits are neither cancelled nor scaled.
     */
    private static boolean ordinary(LivingEntity target, DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_269533_(DamageTypeTags.f_268437_)
                && !source.m_269533_(DamageTypeTags.f_268630_)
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
