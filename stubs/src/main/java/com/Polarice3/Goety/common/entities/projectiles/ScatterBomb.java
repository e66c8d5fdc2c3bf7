// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.ScatterBomb (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ScatterBomb extends SpellThrowableProjectile {
    public ScatterBomb(EntityType<? extends SpellThrowableProjectile> type, Level level) {
        super(type, level);
    }

    public ScatterBomb(LivingEntity owner, Level level) {
        this(ModEntityType.SCATTER_BOMB.get(), level);
        this.m_5602_(owner);
        this.m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1D, owner.m_20189_());
    }
}
