// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.SpellEntity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

public class SpellEntity extends Entity implements ISpellEntity, OwnableEntity {
    public SpellEntity(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    protected UUID ownerUUID;
    protected int ownerClientId = -1;

    public LivingEntity getOwner() {
        Entity owner = null;
        if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            owner = serverLevel.m_8791_(this.ownerUUID);
        } else if (this.ownerClientId >= 0) {
            owner = this.m_9236_().m_6815_(this.ownerClientId);
        }
        return owner instanceof LivingEntity living ? living : null;
    }

    public void setOwner(LivingEntity owner) {
        this.ownerUUID = owner == null ? null : owner.m_20148_();
        this.ownerClientId = owner == null ? -1 : owner.m_19879_();
    }

    public UUID getOwnerId() {
        return this.ownerUUID;
    }

    private UUID targetUUID;
    private int targetClientId = -1;

    @Override
    public UUID m_21805_() {
        return this.ownerUUID;
    }

    @Override
    public LivingEntity m_269323_() {
        return this.getOwner();
    }

    public void setTargetId(UUID targetId) {
        this.targetUUID = targetId;
    }

    public UUID getTargetId() {
        return this.targetUUID;
    }

    public void setTargetClientId(int targetClientId) {
        this.targetClientId = targetClientId;
    }

    public int getTargetClientId() {
        return this.targetClientId;
    }

    public LivingEntity getTarget() {
        Entity target = null;
        if (this.targetUUID != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            target = serverLevel.m_8791_(this.targetUUID);
        } else if (this.targetClientId >= 0) {
            target = this.m_9236_().m_6815_(this.targetClientId);
        }
        return target instanceof LivingEntity living ? living : null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        if (this.targetUUID != null) {
            tag.m_128362_("Target", this.targetUUID);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.targetUUID = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
    }
}
