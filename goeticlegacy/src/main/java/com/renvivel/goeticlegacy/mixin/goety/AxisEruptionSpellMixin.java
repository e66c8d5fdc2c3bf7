/*
 * Gives EruptionSpell its own cooldown rule and cast path when the Axis missile-turret enhancement
 * applies. SpellResult is cancelled and handed to AxisEruptionCasting.commitResult.
 * hasCustomCooldown is added as an override and starts the cooldown for a player only when
 * consumeCommitted accepts it.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EruptionSpell;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionCasting;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EruptionSpell.class)
public abstract class AxisEruptionSpellMixin extends Spell {

    @Override
    public boolean hasCustomCooldown(
            LivingEntity caster,
            ItemStack staff,
            ItemStack focus,
            int initialCooldown
    ) {
        // When the enhancement does not apply, the superclass keeps deciding the cooldown.
        if (!AxisEruptionCasting.applies(this, caster, staff)) {
            return super.hasCustomCooldown(caster, staff, focus, initialCooldown);
        }
        // The cooldown for the focus item is applied only once consumeCommitted accepts the
        // player's pair of values; otherwise no cooldown is set here.
        if (caster instanceof Player player
                && AxisEruptionCasting.consumeCommitted(
                player.m_20148_(), player.m_9236_().m_46467_())) {
            AxisEruptionCasting.cooldown(player, focus.m_41720_());
        }
        // true is returned whenever the enhancement applies, even when no cooldown was set, so the
        // superclass decision never runs for these casts.
        return true;
    }

    @Inject(method = "SpellResult", at = @At("HEAD"), remap = false, cancellable = true)
    private void axis$cast(
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            SpellStat stats,
            CallbackInfo ci
    ) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.ERUPTION_MISSILE_TURRET)) {
            return;
        }
        ci.cancel();
        AxisEruptionCasting.commitResult(
                (EruptionSpell) (Object) this, level, caster, staff, stats);
    }
}
