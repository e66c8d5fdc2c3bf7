/*
 * Ties BurrowingSpell's lifecycle for players to AxisBurrowingRuntime. startSpell ends with begin.
 * Each SpellResult call is replaced by tick when the miner-focus feature is active. stopSpell ends
 * with end, so what begin opens at the start is closed at the stop.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingRuntime;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BurrowingSpell.class)
public abstract class AxisBurrowingSpellMixin {
    @Inject(method = "SpellResult", at = @At("HEAD"), remap = false, cancellable = true)
    private void axis$cast(
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            SpellStat stats,
            CallbackInfo ci
    ) {
        // Non-player casters always fall through to Goety's own SpellResult.
        if (!(caster instanceof Player player)) return;
        // Without the feature the original result runs. With it, the original is cancelled and
        // tick does the work instead.
        if (!AxisStaffEnhancement.isActive(player, staff, AxisStaffEnhancement.Feature.BURROWING_MINER_FOCUS)) return;
        ci.cancel();
        AxisBurrowingRuntime.tick(level, (BurrowingSpell) (Object) this, player, staff, stats);
    }
    
    @Inject(method = "startSpell", at = @At("TAIL"), remap = false)
    private void axis$begin(
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            SpellStat stats,
            CallbackInfo ci
    ) {
        // begin and end run for every player caster whether or not the feature is active, so the
        // runtime sees a start and a stop around each spell.
        if (caster instanceof Player player) AxisBurrowingRuntime.begin(player);
    }
    
    @Inject(method = "stopSpell", at = @At("TAIL"), remap = false)
    private void axis$end(
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            @Nullable ItemStack visualStaff,
            int ticks,
            SpellStat stats,
            CallbackInfo ci
    ) {
        if (caster instanceof Player player) AxisBurrowingRuntime.end(level, player);
    }
}
