// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.projectiles.AbstractBeam (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.projectiles;

import com.Polarice3.Goety.common.entities.OwnedEntityBase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractBeam extends OwnedEntityBase {
    public AbstractBeam(EntityType<? extends Entity> type, Level level) {
        super(type, level);
    }

    public float beamWidth;

    public float getBeamWidth() {
        return this.beamWidth;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("BeamWidth", this.beamWidth);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.beamWidth = tag.m_128457_("BeamWidth");
    }
}
