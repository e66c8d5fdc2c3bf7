// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.Summoned (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.entities.ai.SummonTargetGoal;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Summoned extends Owned implements IServant {
    protected static final EntityDataAccessor<Byte> SUMMONED_FLAGS = SynchedEntityData.m_135353_(Summoned.class, EntityDataSerializers.f_135027_);
    private static final int FLAG_WANDERING = 1;
    private static final int FLAG_STAYING = 2;
    protected BlockPos commandPos;
    protected LivingEntity commandPosEntity;
    private int commandTick;
    private BlockPos boundPos;
    private String boundDim;

    public Summoned(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SUMMONED_FLAGS, (byte) 0);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.followGoal();
        this.targetRetaliateGoal();
        this.targetSelectGoal();
    }

    public void followGoal() {
        this.f_21345_.m_25352_(6, new FollowOwnerGoal<>(this, 1.0D, 10.0F, 2.0F));
    }

    public void targetRetaliateGoal() {
    }

    public void targetSelectGoal() {
        this.f_21346_.m_25352_(1, new SummonTargetGoal(this));
    }

    private boolean getFlag(int mask) {
        return (this.f_19804_.m_135370_(SUMMONED_FLAGS) & mask) != 0;
    }

    private void setFlag(int mask, boolean value) {
        int flags = this.f_19804_.m_135370_(SUMMONED_FLAGS);
        this.f_19804_.m_135381_(SUMMONED_FLAGS, (byte) (value ? flags | mask : flags & ~mask));
    }

    @Override
    public boolean isWandering() {
        return this.getFlag(FLAG_WANDERING);
    }

    @Override
    public void setWandering(boolean wandering) {
        this.setFlag(FLAG_WANDERING, wandering);
    }

    @Override
    public boolean isStaying() {
        return this.getFlag(FLAG_STAYING);
    }

    @Override
    public void setStaying(boolean staying) {
        this.setFlag(FLAG_STAYING, staying);
    }

    public boolean isGuardingArea() {
        return this.boundPos != null;
    }

    @Override
    public boolean isFollowing() {
        return !this.isWandering() && !this.isStaying() && !this.isGuardingArea();
    }

    @Override
    public void setFollowing() {
        this.setBoundPos(null);
        this.setWandering(false);
        this.setStaying(false);
    }

    public boolean canWander() {
        return true;
    }

    public boolean canStay() {
        return true;
    }

    public boolean canGuardArea() {
        return true;
    }

    public boolean canBeCommanded() {
        return true;
    }

    public boolean canWearArmorSlot(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR;
    }

    public boolean isAbleToRide(LivingEntity target) {
        return false;
    }

    public void updateMoveMode(Player player) {
        if (this.isFollowing() && this.canWander()) {
            this.setWandering(true);
        } else if (this.isWandering() && this.canStay()) {
            this.setWandering(false);
            this.setStaying(true);
        } else if (this.isStaying() && this.canGuardArea()) {
            this.setStaying(false);
            this.setBoundPos(this.m_20183_());
        } else {
            this.setFollowing();
        }
    }

    public BlockPos getBoundPos() {
        return this.boundPos;
    }

    public void setBoundPos(BlockPos pos) {
        this.boundPos = pos;
    }

    public Vec3 vec3BoundPos() {
        return this.boundPos == null ? null : Vec3.m_82539_(this.boundPos);
    }

    public String getBoundDim() {
        return this.boundDim;
    }

    public void setBoundDim(String dimension) {
        this.boundDim = dimension;
    }

    public void setBoundDim(ResourceKey<Level> dimension) {
        this.setBoundDim(dimension == null ? null : dimension.m_135782_().toString());
    }

    @Override
    public boolean isCommanded() {
        return this.commandPos != null || this.commandPosEntity != null;
    }

    public BlockPos getCommandPos() {
        return this.commandPos;
    }

    public void setCommandPos(BlockPos pos) {
        this.setCommandPos(pos, true);
    }

    public void setCommandPos(BlockPos pos, boolean removeEntity) {
        this.commandPos = pos;
        if (removeEntity) {
            this.commandPosEntity = null;
        }
    }

    public LivingEntity getCommandPosEntity() {
        return this.commandPosEntity;
    }

    public void setCommandPosEntity(LivingEntity target) {
        this.commandPosEntity = target;
        this.commandPos = target == null ? null : target.m_20183_();
    }

    public int getCommandTick() {
        return this.commandTick;
    }

    public void setCommandTick(int commandTick) {
        this.commandTick = commandTick;
    }

    public void commandMode() {
        if (this.commandPosEntity != null) {
            this.commandPos = this.commandPosEntity.m_20183_();
        }
        if (this.commandPos != null) {
            this.m_21573_().m_26519_(this.commandPos.m_123341_() + 0.5D, this.commandPos.m_123342_(), this.commandPos.m_123343_() + 0.5D, 1.0D);
        }
        if (this.commandTick > 0 && --this.commandTick == 0) {
            this.commandPos = null;
            this.commandPosEntity = null;
        }
    }

    public void servantTick() {
        if (this.isStaying()) {
            this.m_21573_().m_26573_();
        }
    }

    public void targetingTick() {
        LivingEntity target = this.m_5448_();
        if (target != null && (target == this.getTrueOwner() || !target.m_6084_())) {
            this.m_6710_(null);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            this.servantTick();
            this.targetingTick();
            if (this.isCommanded()) {
                this.commandMode();
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("wandering", this.isWandering());
        tag.m_128379_("staying", this.isStaying());
        if (this.boundPos != null) {
            tag.m_128356_("BoundPos", this.boundPos.m_121878_());
        }
        if (this.boundDim != null) {
            tag.m_128359_("BoundDim", this.boundDim);
        }
        if (this.commandPos != null) {
            tag.m_128356_("CommandPos", this.commandPos.m_121878_());
        }
        tag.m_128405_("CommandTick", this.commandTick);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.setWandering(tag.m_128471_("wandering"));
        this.setStaying(tag.m_128471_("staying"));
        this.setBoundPos(tag.m_128441_("BoundPos") ? BlockPos.m_122022_(tag.m_128454_("BoundPos")) : null);
        this.setBoundDim(tag.m_128441_("BoundDim") ? tag.m_128461_("BoundDim") : null);
        this.setCommandPos(tag.m_128441_("CommandPos") ? BlockPos.m_122022_(tag.m_128454_("CommandPos")) : null, false);
        this.setCommandTick(tag.m_128451_("CommandTick"));
    }

    public static class FollowOwnerGoal<T extends Summoned> extends Goal {
        protected final T summonedEntity;
        private final double followSpeed;
        private final float maxDist;
        private final float minDist;
        private LivingEntity owner;

        public FollowOwnerGoal(T summonedEntity, double speed, float minDist, float maxDist) {
            this.summonedEntity = summonedEntity;
            this.followSpeed = speed;
            this.minDist = minDist;
            this.maxDist = maxDist;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity living = this.summonedEntity.getTrueOwner();
            if (living == null || living.m_5833_() || !this.summonedEntity.isFollowing() || this.summonedEntity.isCommanded()
                    || this.fighting()) {
                return false;
            }
            if (this.summonedEntity.m_20280_(living) < (double) (this.minDist * this.minDist)) {
                return false;
            }
            this.owner = living;
            return true;
        }

        @Override
        public boolean m_8045_() {
            return this.owner != null && !this.summonedEntity.m_21573_().m_26571_() && this.summonedEntity.isFollowing() && !this.fighting()
                    && this.summonedEntity.m_20280_(this.owner) > (double) (this.maxDist * this.maxDist);
        }

        /** A servant with a living target fights before it follows. */
        private boolean fighting() {
            LivingEntity target = this.summonedEntity.m_5448_();
            return target != null && target.m_6084_();
        }

        @Override
        public void m_8041_() {
            this.owner = null;
            this.summonedEntity.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (this.owner == null) {
                return;
            }
            this.summonedEntity.m_21563_().m_24960_(this.owner, 10.0F, (float) this.summonedEntity.m_8132_());
            if (this.summonedEntity.m_20280_(this.owner) >= 144.0D) {
                BlockPos pos = this.owner.m_20183_();
                if (this.isTeleportFriendlyBlock(pos)) {
                    this.summonedEntity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, this.summonedEntity.m_146908_(), this.summonedEntity.m_146909_());
                    this.summonedEntity.m_21573_().m_26573_();
                }
            } else {
                this.summonedEntity.m_21573_().m_5624_(this.owner, this.followSpeed);
            }
        }

        protected boolean isTeleportFriendlyBlock(BlockPos pos) {
            return this.summonedEntity.m_9236_().m_46859_(pos) && this.summonedEntity.m_9236_().m_46859_(pos.m_7494_());
        }
    }
}
