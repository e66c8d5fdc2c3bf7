// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CorruptedBeam extends AbstractBeam {
    public CorruptedBeam(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public boolean itemBase;

    public Optional<LivingEntity> getOptionalOwner() {
        return Optional.ofNullable(this.getOwner());
    }

    public Vec3 getWorldPosition(float partialTick) {
        return this.m_20318_(partialTick);
    }

    public Vec3 getOffsetVector(LivingEntity owner, float partialTick) {
        return owner.m_20318_(partialTick).m_82520_(0.0D, owner.m_20192_() * 0.75D, 0.0D);
    }

    // Damage is dealt by the engine-side beam logic, which is not rebuilt here.
    public void damageEntities() {
    }
}
