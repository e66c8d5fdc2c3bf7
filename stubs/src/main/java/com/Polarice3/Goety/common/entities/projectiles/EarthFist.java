// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.EarthFist (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A fist of earth an owner raises at a block, with its extra damage and warmup delay. */
public class EarthFist extends SpellEntity {
    private float extraDamage;
    private int warmupDelayTicks;

    public EarthFist(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public EarthFist(Level level, LivingEntity owner, BlockPos pos) {
        this(ModEntityType.EARTH_FIST.get(), level);
        this.setOwner(owner);
        this.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    public void setExtraDamage(float extraDamage) {
        this.extraDamage = extraDamage;
    }

    public void setWarmupDelayTicks(int warmupDelayTicks) {
        this.warmupDelayTicks = warmupDelayTicks;
    }
}
