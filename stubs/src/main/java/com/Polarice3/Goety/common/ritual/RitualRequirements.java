// Stand-in for the Goety mod's com.Polarice3.Goety.common.ritual.RitualRequirements (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.ritual;

import com.Polarice3.Goety.api.ritual.IRitualType;
import com.Polarice3.Goety.api.ritual.RitualType;
import com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity;
import com.Polarice3.Goety.common.ritual.type.AdeptNetherRitualType;
import com.Polarice3.Goety.common.ritual.type.ExpertNetherRitualType;
import com.Polarice3.Goety.common.ritual.type.NecroturgyRitualType;
import com.Polarice3.Goety.common.ritual.type.StormRitualType;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class RitualRequirements {
    private static final List<IRitualType> TYPES = List.of(RitualType.END, new AdeptNetherRitualType(),
            new ExpertNetherRitualType(), new NecroturgyRitualType(), new StormRitualType());

    /** The structure a craft type needs around the altar; a craft type with no structure needs nothing. */
    public static boolean getProperStructure(String craftType, Player player, RitualBlockEntity altar, BlockPos pos, Level level) {
        for (IRitualType type : TYPES) {
            if (type.getName().equals(craftType)) {
                return type.getRequirement(altar, player, pos, level);
            }
        }
        return true;
    }

    public static boolean getStructures(String craftType, Player player, BlockPos pos, Level level) {
        return level.m_7702_(pos) instanceof RitualBlockEntity altar && getProperStructure(craftType, player, altar, pos, level);
    }
}
