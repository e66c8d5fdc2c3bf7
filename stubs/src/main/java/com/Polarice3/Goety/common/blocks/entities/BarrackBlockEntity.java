// Stand-in for a Goety barrack's block entity (other mod; one plain barrack, naming the mob a servant trains into).
package com.Polarice3.Goety.common.blocks.entities;

import com.Polarice3.Goety.api.blocks.entities.IBarrack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BarrackBlockEntity extends BlockEntity implements IBarrack {
    private EntityType<? extends Mob> trainedMob;

    public BarrackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The mob a servant training here becomes; null while the barrack names none. */
    @Override
    public EntityType<? extends Mob> getTrainedMob(ServerLevel level, BlockPos pos) {
        return this.trainedMob;
    }

    public void setTrainedMob(EntityType<? extends Mob> trainedMob) {
        this.trainedMob = trainedMob;
        this.m_6596_();
    }
}
