/*
 * Makes the necroturgy ritual requirement treat the personal court dimension as dark and sky-lit.
 * When the level's key equals PersonalCourtSavedData.LEVEL_KEY, getSkyDarken reads as 4 and
 * hasSkyLight as true. In every other level both originals run. require = 1 with allow = 1 pins
 * each wrapper to exactly one call site.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity;
import com.Polarice3.Goety.common.ritual.type.NecroturgyRitualType;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NecroturgyRitualType.class)
public abstract class CourtNecroturgyEnvironmentMixin {
    @WrapOperation(
            method = "getRequirement(Lcom/Polarice3/Goety/common/blocks/entities/RitualBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/Level;)Z",
            remap = false,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getSkyDarken()I", remap = true),
            require = 1,
            allow = 1)
    private int goeticlegacy$courtDarkness(Level level, Operation<Integer> original) {
        // Inside the court the value is a fixed 4 whatever the level's real state, and the
        // original call is skipped.
        return level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY) ? 4 : original.call(level);
    }

    @WrapOperation(
            method = "getRequirement(Lcom/Polarice3/Goety/common/blocks/entities/RitualBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/Level;)Z",
            remap = false,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/dimension/DimensionType;hasSkyLight()Z", remap = true),
            require = 1,
            allow = 1)
    private boolean goeticlegacy$courtSky(
            DimensionType type,
            Operation<Boolean> original,
            RitualBlockEntity altar,
            Player summoner,
            BlockPos pos,
            Level level) {
        // The dimension check uses getRequirement's own level argument, not the wrapped
        // DimensionType. In the court the original hasSkyLight is short-circuited and never
        // called.
        return level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY) || original.call(type);
    }
}
