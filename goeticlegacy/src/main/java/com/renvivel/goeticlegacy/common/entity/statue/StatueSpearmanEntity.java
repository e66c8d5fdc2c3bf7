/*
 * Spearman statue built through StatueEntity's role constructor; all behaviour comes from
 * StatueEntity.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.entities.neutral.Owned;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class StatueSpearmanEntity extends StatueEntity {
    public StatueSpearmanEntity(EntityType<? extends Owned> type, Level level) {
        super(type, level, StatueRole.SPEARMAN);
    }
}
