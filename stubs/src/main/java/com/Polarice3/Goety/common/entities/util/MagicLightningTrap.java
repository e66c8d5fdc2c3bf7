// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.util.MagicLightningTrap (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.util;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MagicLightningTrap extends AbstractTrap {
    public MagicLightningTrap(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public MagicLightningTrap(Level level, double x, double y, double z) {
        this(ModEntityType.MAGIC_LIGHTNING_TRAP.get(), level);
        this.m_6034_(x, y, z);
    }
}
