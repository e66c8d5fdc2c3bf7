// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.neutral.AbstractObsidianMonolith (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.neutral;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractObsidianMonolith extends AbstractMonolith {
    public int empowered;
    public boolean shouldSpawnHeretics;

    public AbstractObsidianMonolith(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }
}
