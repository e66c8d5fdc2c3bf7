// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.util.UpdraftBlast (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class UpdraftBlast extends AbstractTrap {
    public UpdraftBlast(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    private float areaOfEffect;

    public float getAreaOfEffect() {
        return this.areaOfEffect;
    }

    public void setAreaOfEffect(float areaOfEffect) {
        this.areaOfEffect = areaOfEffect;
    }
}
