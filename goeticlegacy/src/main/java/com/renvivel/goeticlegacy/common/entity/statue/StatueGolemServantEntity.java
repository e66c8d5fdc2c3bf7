/*
 * Player-servant golem, the same statue golem built with the servant flag set to true.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.entities.neutral.Owned;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Servant variant of the statue golem. */
public final class StatueGolemServantEntity extends StatueGolemEntity {

    public StatueGolemServantEntity(EntityType<? extends Owned> type, Level level) {
        super(type, level, true);
    }
}
