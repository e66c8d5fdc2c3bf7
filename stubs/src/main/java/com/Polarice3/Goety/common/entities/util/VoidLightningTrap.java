// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.util.VoidLightningTrap (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.util;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VoidLightningTrap extends AbstractTrap {
    public VoidLightningTrap(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public VoidLightningTrap(Level level, double x, double y, double z) {
        this(ModEntityType.VOID_LIGHTNING_TRAP.get(), level);
        this.m_6034_(x, y, z);
    }

    // Damage is dealt by the engine-side strike, which is not rebuilt here.
    public void damageEntities() {
    }

    /** Filter for the entities the strike may hit; the stand-in filters none out. */
    protected boolean canHitEntity(Entity entity) {
        return true;
    }
}
