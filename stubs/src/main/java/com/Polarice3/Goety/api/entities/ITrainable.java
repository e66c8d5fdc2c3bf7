// Stand-in for the Goety mod's com.Polarice3.Goety.api.entities.ITrainable (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.entities;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

public interface ITrainable {
    boolean isTraining();

    Optional<BlockPos> getTrainPos();

    void setTrainPos(BlockPos pos);

    boolean canTrain(ServerLevel level, BlockPos pos, EntityType<?> type);

    void train(EntityType<?> type);
}
