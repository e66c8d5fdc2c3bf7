// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic.spells.geomancy;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public class BurrowingSpell extends Spell {
    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    public static boolean canMineBlock(ServerLevel level, Player player, BlockPos pos, BlockState state) {
        return !state.m_60795_() && state.m_60800_(level, pos) >= 0.0F && level.m_7966_(player, pos);
    }

    // Block cracking is drawing only, which the stand-in does not do.
    public static void destroyBlockProgress(ServerLevel level, int breakerId, BlockPos pos, int progress) {
    }

    // Block-breaking progress is drawn on the client only; there is none to reset here.
    public static void resetMiningProgress(ServerLevel level, Player player) {
    }

    public void breakBlocks(ServerLevel level, BlockState state, BlockPos pos, Player player, SoundType sound,
                            int silkTouch, int fortune, int burning, ItemStack tool, Tier tier) {
        if (canMineBlock(level, player, pos, state)) {
            level.m_46953_(pos, !player.m_7500_(), player);
        }
    }
}
