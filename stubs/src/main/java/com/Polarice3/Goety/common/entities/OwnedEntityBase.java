// Stand-in for no Goety type: a helper with the owner kept by the Goety entity stand-ins that are plain entities (beams, mines, traps, spell entities).
package com.Polarice3.Goety.common.entities;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An entity with an owner, found by UUID on a server and by network id on a client, saved as "Owner". */
public abstract class OwnedEntityBase extends Entity {
    protected UUID ownerUUID;
    protected int ownerClientId = -1;

    protected OwnedEntityBase(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public LivingEntity getOwner() {
        return this.findLiving(this.ownerUUID, this.ownerClientId);
    }

    public void setOwner(LivingEntity owner) {
        this.ownerUUID = owner == null ? null : owner.m_20148_();
        this.ownerClientId = owner == null ? -1 : owner.m_19879_();
    }

    public UUID getOwnerId() {
        return this.ownerUUID;
    }

    /** The living entity with this UUID on a server, else the one with this network id; null when there is none. */
    protected LivingEntity findLiving(UUID uuid, int clientId) {
        Entity found = null;
        if (uuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            found = serverLevel.m_8791_(uuid);
        } else if (clientId >= 0) {
            found = this.m_9236_().m_6815_(clientId);
        }
        return found instanceof LivingEntity living ? living : null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
