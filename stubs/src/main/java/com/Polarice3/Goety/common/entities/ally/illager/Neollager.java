// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.illager.Neollager (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.illager;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Neollager extends AbstractIllagerServant {
    public Neollager(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    private boolean magic;

    public boolean isMagic() {
        return this.magic;
    }

    public void setMagic(boolean magic) {
        this.magic = magic;
    }
}
