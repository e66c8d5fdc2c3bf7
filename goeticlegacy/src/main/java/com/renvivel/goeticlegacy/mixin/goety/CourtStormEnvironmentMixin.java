/*
 * Makes the storm ritual requirement treat the personal court dimension as thundering, and
 * replaces its sky-visibility test there with a column scan above the ritual position. Outside the
 * court, isThundering and canSeeSky run as usual. Both wrappers are pinned to one call site each
 * by require = 1 and allow = 1.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.ritual.type.StormRitualType;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(StormRitualType.class)
public abstract class CourtStormEnvironmentMixin {
    @WrapOperation(
            method = "getRequirement(Lcom/Polarice3/Goety/common/blocks/entities/RitualBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/Level;)Z",
            remap = false,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isThundering()Z", remap = true),
            require = 1,
            allow = 1)
    private boolean goeticlegacy$courtStorm(Level level, Operation<Boolean> original) {
        // In the court the original isThundering is never called, so the requirement sees a storm
        // regardless of weather.
        return level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY) || original.call(level);
    }

    @WrapOperation(
            method = "getRequirement(Lcom/Polarice3/Goety/common/blocks/entities/RitualBlockEntity;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/Level;)Z",
            remap = false,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;canSeeSky(Lnet/minecraft/core/BlockPos;)Z", remap = true),
            require = 1,
            allow = 1)
    private boolean goeticlegacy$courtExposure(
            Level level,
            BlockPos pos,
            Operation<Boolean> original) {
        // Only the court uses the column scan. Other levels keep the original canSeeSky result.
        return !level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                ? original.call(level, pos)
                : goeticlegacy$unobstructedColumn(level, pos);
    }

    // Walks down from the build limit to pos, failing on any block that would stop sky light.
    @Unique
    private static boolean goeticlegacy$unobstructedColumn(Level level, BlockPos pos) {
        // previous holds the state of the block above lower. It is seeded with the default state
        // of Blocks.f_50016_, so the first comparison at the top has a block above it.
        BlockState previous = Blocks.f_50016_.m_49966_();
        // lower starts at pos's x and z at height level.m_151558_(). upper starts as a copy of it
        // and is moved onto lower at the end of each step, so it always sits one block above
        // lower.
        BlockPos.MutableBlockPos lower = new BlockPos.MutableBlockPos(
                pos.m_123341_(),
                level.m_151558_(),
                pos.m_123343_());
        BlockPos.MutableBlockPos upper = lower.m_122032_();
        // The range is inclusive and reaches pos itself. For pos at y = 70, every block from
        // level.m_151558_() - 1 down to 70 is tested. The lower bound never drops below
        // level.m_141937_().
        for (int y = level.m_151558_() - 1; y >= Math.max(
                pos.m_123342_(),
                level.m_141937_()); --y) {
            lower.m_142448_(y);
            BlockState current = level.m_8055_(lower);
            // A block fails the scan when its m_60739_ value is nonzero. It also fails when
            // Shapes.m_83145_ reports that the down face of the block above and the up face of
            // this block occlude each other.
            if (current.m_60739_(level, lower) != 0
                    || Shapes.m_83145_(
                    LightEngine.m_284189_(level, upper, previous, Direction.DOWN),
                    LightEngine.m_284189_(level, lower, current, Direction.UP))) {
                return false;
            }
            // Shifting the pair down one block lets the next step compare this block with the one
            // beneath it.
            previous = current;
            upper.m_122190_(lower);
        }
        // A clear column still fails when pos is below level.m_141937_(). For example, with that
        // value at -64 and pos at y = -70, the loop stops at -64 and this returns false.
        return pos.m_123342_() >= level.m_141937_();
    }
}
