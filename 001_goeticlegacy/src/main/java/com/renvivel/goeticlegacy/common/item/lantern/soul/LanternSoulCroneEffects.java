/*
 * Changes how a player with an active crone soul takes damage and drinks brews. It is driven by
 * Forge attack, hurt and use-start events and by a brew-retention query. The attack and hurt
 * handlers share one gate: a server player, a finite positive amount, a source that passes
 * ordinary, and eligible without correction. The brew paths instead call eligible with correction,
 * so the soul's context must also enable the crone correction.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.ModDamageSource;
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
    private LanternSoulCroneEffects() {
    }

    public static void attack(LivingAttackEvent event) {
        DamageSource source = event.getSource();
        // Two specific damage types are cancelled outright rather than reduced. Any other source,
        // an invalid amount or a failed check lets the attack proceed unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player) || !positive(event.getAmount()) || (!source.m_276093_(DamageTypes.f_268585_) && !source.m_276093_(DamageTypes.f_268469_)) || !ordinary(player, source) || !eligible(player, false)) {
            return;
        }
        event.setCanceled(true);
    }

    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !positive(event.getAmount()) || !event.getSource().m_269533_(DamageTypeTags.f_268731_) || !ordinary(player, event.getSource()) || !eligible(player, false)) {
            return;
        }
        // Damage in the checked tag is scaled down: for example, 10 becomes 5 with a witch robe
        // and 1.5 without one.
        event.setAmount(event.getAmount() * (CuriosFinder.hasWitchRobe(player) ? 0.5F : 0.15F));
    }

    public static boolean retainBrew(LivingEntity consumer, ItemStack drink) {
        // Because of short-circuiting, the random check runs only after every other condition has
        // passed. An empty stack or a player flagged by the ability check yields false.
        return consumer instanceof ServerPlayer player && !player.m_150110_().f_35937_ && drink.m_41720_() instanceof BrewItem && !drink.m_41619_() && eligible(player, true) && player.m_217043_().m_188499_();
    }

    public static void start(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getDuration() <= 0 || !eligible(player, true)) {
            return;
        }
        ItemStack carrier = event.getItem();
        // A brew counts only when its use animation is drinking. A goblet counts when its stored
        // drink is a brew.
        boolean brew = carrier.m_41720_() instanceof BrewItem && carrier.m_41780_() == UseAnim.DRINK;
        boolean cupBrew = carrier.m_41720_() instanceof DionysusGobletItem && DionysusGobletItem.getDrink(carrier).m_41720_() instanceof BrewItem;
        // Brews are drunk in two thirds of the usual time, rounded up.
        if (brew || cupBrew) event.setDuration((int) Math.max(1, (2L * event.getDuration() + 2L) / 3L));
    }

    private static boolean eligible(ServerPlayer player, boolean corrected) {
        // The server's lookup by this player's UUID must return this same instance, so a replaced
        // player object never qualifies. At least one active soul must be a crone, and when
        // corrected is set, that soul's context must enable the crone correction.
        return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player && LanternSoulCarrierPolicy.active(player).stream().anyMatch(soul -> soul.kind() == LanternSoulKind.CRONE && (!corrected || soul.context().correctionEnabled(LanternSoulKind.CRONE.correction())));
    }

    private static boolean positive(float amount) {
        // Rejects NaN, infinities, zero and negative amounts.
        return Float.isFinite(amount) && amount > 0.0F;
    }

    private static boolean ordinary(LivingEntity target, DamageSource source) {
        // Excludes the listed tags and types, true damage in progress, the
        // HolyArmorDotDamageSource settlement case and thunder-chain hits.
        return !source.m_269533_(DamageTypeTags.f_268738_) && !source.m_269533_(DamageTypeTags.f_268437_) && !source.m_269533_(DamageTypeTags.f_268630_) && !source.m_276093_(ModDamageSource.DISMISSED) && !source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_) && !TrueDamageUtils.isApplyingTrueDamage(target) && !HolyArmorDotDamageSource.isSettlement(target, source) && !source.m_276093_(AxisBurrowingConstructs.damageType()) && !source.m_276093_(ModDamageTypes.METEOR_PERCENT) && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE) && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING) && !ChainDamageSource.isThunderChain(source);
    }
}
