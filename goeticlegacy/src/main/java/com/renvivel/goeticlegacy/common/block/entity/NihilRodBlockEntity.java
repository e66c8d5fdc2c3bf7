/*
 * Stores the owner UUID of one placed rod and decides which living entities its field affects. The
 * rod is active only while it has an owner and the loaded block behind it is tagged. Its field is
 * a vertical cylinder around the block centre. On load, server copies register with NihilRodFields
 * and tick through it. Owner changes, removal and neighbour changes all call onRodStateChanged.
 * The owner is saved under "Owner" and reaches clients through the update tag. On a client,
 * loading posts NihilRodLoadedEvent instead.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.Polarice3.Goety.api.entities.IOwned;
import com.renvivel.goeticlegacy.api.event.NihilRodLoadedEvent;
import com.renvivel.goeticlegacy.common.block.NihilBlockTags;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/// One placed Nihil Rod and the UUID of its owner.
public final class NihilRodBlockEntity extends BlockEntity {
    /**
     * RADIUS bounds horizontal distance from the block centre. HALF_HEIGHT bounds vertical
     * distance both above and below it.
     */
    public static final double RADIUS = 8.0;
    public static final double HALF_HEIGHT = 3.0;

    @Nullable
    private UUID owner;

    public NihilRodBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NIHIL_ROD.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return this.owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        // Marks the entity for saving. On a server, it also pushes a block update (flag 3) so
        // clients receive the new owner. It then lets NihilRodFields re-evaluate this rod.
        this.m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
            if (this.f_58857_ instanceof ServerLevel serverLevel) {
                NihilRodFields.onRodStateChanged(serverLevel, this);
            }
        }
    }

    /// Active when owned and the loaded block behind the rod's facing is in
    /// `NihilBlockTags.BLOCKS`.
    public boolean active() {
        // Inactive when detached from a level, removed, unowned, or when the state at this
        // position lacks the facing property.
        if (this.f_58857_ == null || this.m_58901_() || this.owner == null
                || !this.m_58900_().m_61138_(EndRodBlock.f_52588_)) {
            return false;
        }
        Direction lift = this.m_58900_().m_61143_(EndRodBlock.f_52588_);
        // The anchor is the block opposite the facing. A rod at (0,64,0) facing up anchors on
        // (0,63,0). An unloaded anchor counts as inactive, so the check never forces a chunk to
        // load.
        BlockPos anchor = this.f_58858_.m_121945_(lift.m_122424_());
        return this.f_58857_.m_46805_(anchor)
                && this.f_58857_.m_8055_(anchor).m_204336_(NihilBlockTags.BLOCKS);
    }

    /**
     * Walks the ownership chain from the entity upward and returns true if any link is the owner.
     * For IOwned and OwnableEntity, the stored owner UUID is compared before the walk moves to the
     * owner object. This still matches when that owner is not loaded. Reaching an entity of
     * neither type returns false.
     */
    public boolean protects(LivingEntity entity) {
        if (this.owner == null) {
            return false;
        }
        Set<UUID> seen = new HashSet<>();
        LivingEntity current = entity;
        // The walk stops at a null link, after 32 steps, or on a repeated UUID, so ownership
        // cycles cannot loop.
        for (int depth = 0; current != null && depth < 32 && seen.add(current.m_20148_()); depth++) {
            if (this.owner.equals(current.m_20148_())) {
                return true;
            }
            if (current instanceof IOwned ownedEntity) {
                if (this.owner.equals(ownedEntity.getOwnerId())) {
                    return true;
                }
                current = ownedEntity.getTrueOwner();
            } else if (current instanceof OwnableEntity ownableEntity) {
                if (this.owner.equals(ownableEntity.m_21805_())) {
                    return true;
                }
                current = ownableEntity.m_269323_();
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean containsPoint(Vec3 point) {
        if (!this.active()) {
            return false;
        }
        // Measured from the block centre. For a rod at (0,64,0), the centre is (0.5,64.5,0.5). The
        // point (6.5,66,0.5) gives 6² = 36 ≤ 64 horizontally and |1.5| ≤ 3 vertically, so it is
        // inside.
        Vec3 relative = point.m_82546_(Vec3.m_82512_(this.f_58858_));
        return relative.f_82479_ * relative.f_82479_ + relative.f_82481_ * relative.f_82481_
                <= RADIUS * RADIUS
                && Math.abs(relative.f_82480_) <= HALF_HEIGHT;
    }

    public boolean affects(LivingEntity entity) {
        // The entity must be in the same level, alive, not a spectator and not protected. Only its
        // bounding-box centre is tested against the field.
        return this.active() && entity.m_9236_() == this.f_58857_ && entity.m_6084_()
                && !entity.m_5833_() && !this.protects(entity)
                && this.containsPoint(entity.m_20191_().m_82399_());
    }

    public void serverTick() {
        NihilRodFields.tick(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Client copies only announce themselves through the event. Copies in non-client levels
        // are tracked by NihilRodFields.
        if (this.f_58857_ != null && this.f_58857_.f_46443_) {
            MinecraftForge.EVENT_BUS.post(new NihilRodLoadedEvent(this));
        } else {
            NihilRodFields.track(this);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Removal notifies NihilRodFields so the field stops applying.
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            NihilRodFields.onRodStateChanged(serverLevel, this);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An unowned rod writes no key. Loading then sets owner to null, so a cleared owner also
        // round-trips.
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full save data, owner included.
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries this entity's update tag to clients.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    @Nullable
    public Packet m_58483_() {
        // Returns the same packet as the public getUpdatePacket.
        return this.getUpdatePacket();
    }
}
