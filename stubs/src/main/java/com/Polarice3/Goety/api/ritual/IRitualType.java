// Stand-in for the Goety mod's com.Polarice3.Goety.api.ritual.IRitualType (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.ritual;

import com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface IRitualType {
    String getName();

    boolean getRequirement(RitualBlockEntity altar, Player player, BlockPos pos, Level level);
}
