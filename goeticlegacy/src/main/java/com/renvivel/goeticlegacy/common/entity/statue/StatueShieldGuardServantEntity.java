/*
 * Shield-guard statue built through StatueEntity's constructor with its extra flag set to true.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.entities.neutral.Owned;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class StatueShieldGuardServantEntity extends StatueEntity {
    public StatueShieldGuardServantEntity(EntityType<? extends Owned> type, Level level) {
        super(type, level, StatueRole.SHIELD_GUARD, true);
    }
}
