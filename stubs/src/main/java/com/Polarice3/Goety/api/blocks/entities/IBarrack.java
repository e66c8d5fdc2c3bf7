// Stand-in for the Goety mod's com.Polarice3.Goety.api.blocks.entities.IBarrack (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.blocks.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public interface IBarrack {
    EntityType<? extends Mob> getTrainedMob(ServerLevel level, BlockPos pos);
}
