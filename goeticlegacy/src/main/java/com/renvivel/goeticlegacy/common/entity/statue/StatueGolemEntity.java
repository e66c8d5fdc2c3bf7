/*
 * Golem role of the statue family, with combat mechanics on and its follow range taken from
 * Goety's ice golem config.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.config.AttributesConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class StatueGolemEntity extends StatueEntity {

    public StatueGolemEntity(EntityType<? extends Owned> type, Level level) {
        this(type, level, false);
    }

    /**
     * playerServant is passed through to StatueEntity; the public constructor passes false and the
     * servant subclass true.
     */
    protected StatueGolemEntity(EntityType<? extends Owned> type, Level level, boolean playerServant) {
        super(type, level, StatueRole.GOLEM, playerServant);
    }

    @Override
    protected boolean hasCombatMechanics() {
        return true;
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        // After loading, attributes are reset from config and then health is clamped, since the
        // saved health may exceed the current max.
        super.m_7378_(compound);
        this.setConfigurableAttributes();
        if (this.m_21223_() > this.m_21233_()) {
            this.m_21153_(this.m_21233_());
        }
    }

    @Override
    public void setConfigurableAttributes() {
        // The base attributes are applied first, then the follow range base value is overwritten
        // with the config value.
        super.setConfigurableAttributes();
        this.m_21051_(Attributes.f_22277_).m_22100_(AttributesConfig.IceGolemFollowRange.get());
    }
}
