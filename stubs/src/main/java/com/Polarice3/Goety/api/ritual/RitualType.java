// Stand-in for the Goety mod's com.Polarice3.Goety.api.ritual.RitualType (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.ritual;

import com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public enum RitualType implements IRitualType {
    END;

    @Override
    public String getName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    // The stand-in keeps no structure definitions, so there is nothing left unmet.
    @Override
    public boolean getRequirement(RitualBlockEntity altar, Player player, BlockPos pos, Level level) {
        return true;
    }
}
