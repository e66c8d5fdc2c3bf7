// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.illager;

import com.Polarice3.Goety.api.blocks.entities.IBarrack;
import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ITrainable;
import com.Polarice3.Goety.common.entities.ally.illager.raider.RaiderServant;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

public class AbstractIllagerServant extends RaiderServant implements ITrainable {
    public AbstractIllagerServant(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    private BlockPos trainPos;
    private String currentTrain = "";
    private int trainTime;
    private int totalTrainTime;

    @Override
    public boolean isTraining() {
        return this.trainPos != null;
    }

    @Override
    public Optional<BlockPos> getTrainPos() {
        return Optional.ofNullable(this.trainPos);
    }

    @Override
    public void setTrainPos(BlockPos pos) {
        this.trainPos = pos;
        if (pos == null) {
            this.trainTime = 0;
        }
    }

    @Override
    public boolean canTrain(ServerLevel level, BlockPos pos, EntityType<?> type) {
        return type != null && pos != null && pos.equals(this.trainPos);
    }

    @Override
    public void train(EntityType<?> type) {
        String id = type.m_20675_();
        if (!id.equals(this.currentTrain)) {
            this.currentTrain = id;
            this.trainTime = 0;
        }
        ++this.trainTime;
    }

    public String getCurrentTrain() {
        return this.currentTrain;
    }

    public int getTrainTime() {
        return this.trainTime;
    }

    public void setTrainTime(int trainTime) {
        this.trainTime = trainTime;
    }

    public int getTotalTrainTime() {
        return this.totalTrainTime;
    }

    public void setTotalTrainTime(int totalTrainTime) {
        this.totalTrainTime = totalTrainTime;
    }

    /**
     * The server's tick: a servant set to train at a barrack (an IBarrack block entity at its train position) trains
     * there toward the mob the barrack names; once its train time reaches its total train time it converts into that
     * mob, which keeps its owner, unless LivingConversionEvent.Pre is cancelled (then it waits).
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel level && this.m_6084_() && this.trainPos != null
                && level.m_7702_(this.trainPos) instanceof IBarrack barrack) {
            EntityType<? extends Mob> type = barrack.getTrainedMob(level, this.trainPos);
            if (this.canTrain(level, this.trainPos, type)) {
                this.train(type);
                if (this.trainTime >= this.totalTrainTime && ForgeEventFactory.canLivingConvert(this, type)) {
                    Mob trained = this.m_21406_(type, true);
                    if (trained instanceof IOwned owned) {
                        owned.setOwnerId(this.getOwnerId());
                    }
                    if (trained != null) {
                        ForgeEventFactory.onLivingConvert(this, trained);
                    }
                }
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.trainPos != null) {
            tag.m_128356_("TrainPos", this.trainPos.m_121878_());
        }
        tag.m_128359_("CurrentTrain", this.currentTrain);
        tag.m_128405_("TrainTime", this.trainTime);
        tag.m_128405_("TotalTrainTime", this.totalTrainTime);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.trainPos = tag.m_128441_("TrainPos") ? BlockPos.m_122022_(tag.m_128454_("TrainPos")) : null;
        this.currentTrain = tag.m_128461_("CurrentTrain");
        this.trainTime = tag.m_128451_("TrainTime");
        this.totalTrainTime = tag.m_128451_("TotalTrainTime");
    }
}
