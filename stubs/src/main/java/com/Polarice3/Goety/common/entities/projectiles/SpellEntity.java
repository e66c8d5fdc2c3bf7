// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.SpellEntity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.common.entities.OwnedEntityBase;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

public class SpellEntity extends OwnedEntityBase implements ISpellEntity, OwnableEntity {
    public SpellEntity(EntityType<? extends Entity> type, Level level) {
        super(type, level);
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
        return this.findLiving(this.targetUUID, this.targetClientId);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.targetUUID != null) {
            tag.m_128362_("Target", this.targetUUID);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.targetUUID = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
    }
}
