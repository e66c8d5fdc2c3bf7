// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.SpellTargetProjectile (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;

public class SpellTargetProjectile extends SpellHurtingProjectile {
    public SpellTargetProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    private UUID targetUUID;
    private int targetClientId = -1;

    public void setOwner(LivingEntity owner) {
        this.m_5602_(owner);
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
}
