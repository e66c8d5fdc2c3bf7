/*
 * Hands Pulverize's block casts to AxisPulverizeService when a player casts with the deep-chain
 * enhancement active on the staff. Any other caster, or a player without it, runs the original
 * spell.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.PulverizeSpell;
import com.renvivel.goeticlegacy.common.axis.AxisPulverizeService;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PulverizeSpell.class)
public abstract class AxisPulverizeSpellMixin {
    @Inject(method = "blockResult", at = @At("HEAD"), remap = false, cancellable = true)
    private void axis$cast(ServerLevel level, LivingEntity caster, ItemStack staff, BlockPos target,
                           Direction direction, SpellStat stats, CallbackInfo ci) {
        if (!(caster instanceof Player player)) {
            return;
        }

        if (!AxisStaffEnhancement.isActive(player, staff, AxisStaffEnhancement.Feature.PULVERIZE_DEEP_CHAIN)) {
            return;
        }

        // Cancelled before the service call, so the original block handling never runs alongside
        // the replacement. The spell stats are not passed on.
        ci.cancel();
        AxisPulverizeService.cast(level, player, target, direction);
    }
}
