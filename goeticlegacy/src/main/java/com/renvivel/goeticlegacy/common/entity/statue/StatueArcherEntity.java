/*
 * StatueEntity fixed to the ARCHER role through the three-argument constructor; it adds no
 * behaviour of its own.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.entities.neutral.Owned;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class StatueArcherEntity extends StatueEntity {
    public StatueArcherEntity(EntityType<? extends Owned> type, Level level) {
        super(type, level, StatueRole.ARCHER);
    }
}
