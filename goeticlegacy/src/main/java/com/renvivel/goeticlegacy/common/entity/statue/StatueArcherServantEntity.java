/*
 * Archer StatueEntity that differs from StatueArcherEntity only by passing true as the fourth
 * StatueEntity constructor argument.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.entities.neutral.Owned;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class StatueArcherServantEntity extends StatueEntity {
    public StatueArcherServantEntity(EntityType<? extends Owned> type, Level level) {
        super(type, level, StatueRole.ARCHER, true);
    }
}
