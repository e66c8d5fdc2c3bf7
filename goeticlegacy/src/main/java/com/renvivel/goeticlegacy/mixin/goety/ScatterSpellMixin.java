/*
 * For players whose staff has the scatter ring mines feature active, cancels Goety's Scatter
 * particles on the server and draws the charging arc in their place.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.spells.geomancy.ScatterSpell;
import com.renvivel.goeticlegacy.common.axis.AxisScatterVisuals;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the Scatter spell's particles with the charging arc for enhanced staffs. */
@Mixin(ScatterSpell.class)
public abstract class ScatterSpellMixin {
    @Inject(method = "useParticle", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$chargeArc(Level level, LivingEntity caster, ItemStack wand, CallbackInfo ci) {
        // Client levels and non-player casters return before cancelling, so Goety draws its own
        // particles for them.
        if (!(level instanceof ServerLevel serverLevel) || !(caster instanceof Player player)) return;
        if (!AxisStaffEnhancement.isActive(player, wand, AxisStaffEnhancement.Feature.SCATTER_RING_MINES)) return;
        // Cancelling only stops Goety's method, so the arc below is the only effect left.
        ci.cancel(); // the charging arc replaces Goety's particles
        AxisScatterVisuals.chargeArc(serverLevel, caster);
    }
}
