// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ally.illager.raider.RaiderServant (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.ally.illager.raider;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RaiderServant extends Summoned {
    public RaiderServant(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    private RaiderServant leader;

    public boolean isLeader() {
        return this.leader == this;
    }

    public RaiderServant getLeader() {
        return this.leader;
    }

    public void setLeader(RaiderServant leader) {
        this.leader = leader;
    }
}
