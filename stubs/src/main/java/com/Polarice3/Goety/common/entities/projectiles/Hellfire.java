// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.Hellfire (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Hellfire extends SpellEntity {
    public Hellfire(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public Hellfire(Level level, double x, double y, double z, LivingEntity owner) {
        this(ModEntityType.HELLFIRE.get(), level);
        this.m_6034_(x, y, z);
        this.setOwner(owner);
    }

    public int lifeTicks;

    @Override
    public void m_8119_() {
        super.m_8119_();
        ++this.lifeTicks;
    }
}
