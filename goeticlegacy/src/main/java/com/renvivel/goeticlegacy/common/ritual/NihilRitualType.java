/*
 * Defines the nihil ritual requirement, which extends the built-in End ritual condition. An altar
 * qualifies only when the End check passes and enough nihil blocks and nihil rods lie within
 * ritual range. When the structure falls short, a present player is told which parts are missing.
 */
package com.renvivel.goeticlegacy.common.ritual;

import com.Polarice3.Goety.api.ritual.IRitualType;
import com.Polarice3.Goety.api.ritual.RitualType;
import com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.Polarice3.Goety.common.ritual.RitualChecker;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class NihilRitualType implements IRitualType {
    private static final int REQUIRED_BLOCKS = 4;
    private static final int REQUIRED_RODS = 4;

    @Override
    public String getName() {
        return "nihil";
    }

    public ItemStack getJeiIcon() {
        return new ItemStack(ModBlocks.NIHIL_BLOCK.get());
    }

    @Override
    public boolean getRequirement(RitualBlockEntity altar, @Nullable Player player, BlockPos pos, Level level) {
        // The End condition comes first, so a failing End check never reaches the structure scan
        // or sends the structure message.
        if (!RitualType.END.getRequirement(altar, player, pos, level)) {
            return false;
        }

        RitualChecker checker = new RitualChecker(level, pos, blockPos -> false, Ritual.RANGE, 0);
        boolean hasBlocks = checker.hasBlocks(state -> state.m_60713_(ModBlocks.NIHIL_BLOCK.get()), REQUIRED_BLOCKS);
        boolean hasRods = checker.hasBlocks(state -> state.m_60713_(ModBlocks.NIHIL_ROD.get()), REQUIRED_RODS);
        // Both counts must be met; four blocks with no rods still fails.
        if (hasBlocks && hasRods) {
            return true;
        }

        // The check can run without a player, and in that case it just returns false with no
        // message.
        if (player != null) {
            // The key names whatever is missing: with enough blocks but too few rods it is the
            // rods key, and with both short it is the combined key.
            String key = !hasBlocks && !hasRods ? "info.goeticlegacy.ritual.structure.nihil_blocks_and_rods"
                    : !hasBlocks ? "info.goeticlegacy.ritual.structure.nihil_blocks"
                    : "info.goeticlegacy.ritual.structure.nihil_rods";
            player.m_5661_(Component.m_237115_(key), true);
        }
        return false;
    }
}
