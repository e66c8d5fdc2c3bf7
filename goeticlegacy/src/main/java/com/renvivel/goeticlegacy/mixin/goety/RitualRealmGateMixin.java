/*
 * Short-circuits the requirement check of the Adept Nether, Expert Nether and End ritual types
 * while in the personal court dimension. There, the answer is just Goety's structure check for
 * that ritual name, and the original requirement logic is skipped. In any other level, or when the
 * level is null, the original check runs unchanged.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.ritual.IRitualType;
import com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity;
import com.Polarice3.Goety.common.ritual.RitualRequirements;
import com.Polarice3.Goety.common.ritual.type.AdeptNetherRitualType;
import com.Polarice3.Goety.common.ritual.type.EndRitualType;
import com.Polarice3.Goety.common.ritual.type.ExpertNetherRitualType;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In the personal court dimension, these realm rituals only check
 * Goety's structure requirements.
 */
@Mixin(value = {
        AdeptNetherRitualType.class,
        ExpertNetherRitualType.class,
        EndRitualType.class
})
public class RitualRealmGateMixin {
    @Inject(method = "getRequirement", remap = false, at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$personalCourtRealmPass(RitualBlockEntity altar, Player player, BlockPos pos, Level level, CallbackInfoReturnable<Boolean> cir) {
        if (level == null || !level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            return;
        }
        // The ritual name is taken through IRitualType, so the same hook works for all three
        // mixed-in classes.
        String name = ((IRitualType) this).getName();
        // Setting the return value cancels the original method. The structure check's result alone
        // decides the outcome.
        cir.setReturnValue(RitualRequirements.getStructures(name, player, pos, level));
    }
}
