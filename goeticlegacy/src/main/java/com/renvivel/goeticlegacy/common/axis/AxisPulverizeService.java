/*
 * Breaks blocks through their pulverize recipes, replacing each with the recipe's block result and
 * dropping its item result. cast looks up the recipe for the targeted block first and stops when
 * there is none. When the player passes the m_6047_ check, only that block is handled. Otherwise
 * the code walks the 27 positions from volume and pulverizes only blocks whose recipe id matches
 * the targeted block's recipe. Each block must pass canBreak before pulverize changes the world.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;
import com.Polarice3.Goety.common.crafting.PulverizeRecipe;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public final class AxisPulverizeService {
    /**
     * Depth of the volume along the inward direction: 3 layers of 9 give 27 positions.
     */
    public static final int LAYERS = 3;

    private AxisPulverizeService() {
    }

    /** Face-centred 3×3 × depth volume, with the targeted block at the centre of the first layer. */
    public static List<BlockPos> volume(BlockPos target, Direction face) {
        // Steps go opposite to the clicked face, that is, into the surface.
        var inward = face.m_122424_();
        var axis = face.m_122434_();
        var out = new ArrayList<BlockPos>(LAYERS * 9);
        for (int d = 0; d < LAYERS; d++) {
            var layer = target.m_5484_(inward, d);
            for (int i = 0; i < 9; i++) {
                // Offsets for the 9 cells come from AxisBurrowingGeometry.sectionOffset for the
                // face's axis, so each layer lies across that axis.
                out.add(layer.m_121955_(AxisBurrowingGeometry.sectionOffset(axis, i)));
            }
        }
        return out;
    }

    @Nullable
    public static PulverizeRecipe findRecipe(ServerLevel level, BlockState state) {
        // Recipes are matched against a one-item stack of the block's item form.
        var input = new ItemStack(state.m_60734_());
        // The first matching recipe in the manager's list wins, so when several recipes accept one
        // block, their order decides.
        return level.m_7465_()
                .m_44013_(ModRecipeSerializer.PULVERIZE_TYPE.get())
                .stream()
                .filter(recipe -> recipe.ingredient.test(input))
                .findFirst()
                .orElse(null);
    }

    /** Cast one Pulverize activation. */
    public static void cast(ServerLevel level, Player player, BlockPos target, Direction face) {
        var targeted = level.m_8055_(target);
        var anchorRecipe = findRecipe(level, targeted);
        if (anchorRecipe == null) {
            return; // hit a non-recipe block: let the hit fail
        }
        // Comparing recipe ids keeps mixed blocks in the volume from being pulverized by a
        // different recipe.
        var anchorId = anchorRecipe.m_6423_();

        if (player.m_6047_()) {
            if (canBreak(level, player, target, targeted)) {
                pulverize(level, target, targeted, anchorRecipe);
            }
            return;
        }

        for (var targetPos : volume(target, face)) {
            var targetBlock = level.m_8055_(targetPos);
            // Positions failing the m_60795_ check are skipped before any recipe lookup.
            if (targetBlock.m_60795_()) {
                continue;
            }
            var targetRecipe = findRecipe(level, targetBlock);
            if (targetRecipe == null || !anchorId.equals(targetRecipe.m_6423_())) {
                continue; // only blocks sharing the targeted block's recipe are pulverized
            }
            if (canBreak(level, player, targetPos, targetBlock)) {
                pulverize(level, targetPos, targetBlock, targetRecipe);
            }
        }
    }

    private static void pulverize(ServerLevel level, BlockPos pos, BlockState state, PulverizeRecipe recipe) {
        // Plays a level event for the old state before the block is replaced.
        level.m_46796_(2001, pos, Block.m_49956_(state));
        var result = Blocks.f_50627_.m_49966_();
        // The default result is Blocks.f_50627_. Any other block result is applied through
        // m_152465_ with the old state, so properties from the old block carry into the new one.
        if (recipe.getBlockResult() != Blocks.f_50627_) {
            result = recipe.getBlockResult().m_152465_(state);
        }
        var drops = recipe.m_8043_(level.m_9598_());
        if (!drops.m_41619_()) {
            // Drops a copy so the recipe's own result stack is never handed to the world.
            var copy = drops.m_41777_();
            Block.m_49840_(level, pos, copy);
        }
        // The block is replaced only after the drops are spawned at pos.
        level.m_46597_(pos, result);
    }

    /**
     * Three gates in order: the player's m_36326_ check, the level's m_7966_ check for this
     * position, then a Forge BreakEvent. Posting returns true when a listener cancels the event,
     * so any handler can veto the break.
     */
    private static boolean canBreak(ServerLevel level, Player player, BlockPos pos, BlockState state) {
        if (!player.m_36326_()) {
            return false;
        }
        if (!level.m_7966_(player, pos)) {
            return false;
        }
        return !MinecraftForge.EVENT_BUS.post(
                new BlockEvent.BreakEvent(level, pos, state, player));
    }
}
