// Stand-in for the Goety mod's com.Polarice3.Goety.common.ritual.type.StormRitualType (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.ritual.type;

import com.Polarice3.Goety.api.ritual.IRitualType;
import com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class StormRitualType implements IRitualType {
    @Override
    public String getName() {
        return "storm";
    }

    // The stand-in keeps no structure definitions, so there is nothing left unmet.
    @Override
    public boolean getRequirement(RitualBlockEntity altar, Player player, BlockPos pos, Level level) {
        return true;
    }
}
