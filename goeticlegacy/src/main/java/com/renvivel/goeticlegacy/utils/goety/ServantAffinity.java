/*
 * Sorts servants into elemental affinities by mob type and entity-type tag. matches is true when
 * the constant's mob-type test passes, or failing that when its tag test passes; a null entity
 * never matches.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.init.ModMobType;
import com.Polarice3.Goety.init.ModTags;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;

public enum ServantAffinity {
    FROST(s -> s.m_6336_() == ModMobType.FROST, s -> s.m_6095_().m_204039_(ModTags.EntityTypes.FROST_HEAL)),
    /**
     * WIND, STORM and GEO have no mob-type test, so only their tag decides.
     */
    WIND(null, s -> s.m_6095_().m_204039_(ModTags.EntityTypes.WIND_HEAL)),
    STORM(null, s -> s.m_6095_().m_204039_(ModTags.EntityTypes.STORM_HEAL)),
    WILD(s -> {
        MobType type = s.m_6336_();
        // WILD accepts either ModMobType.NATURAL or MobType.f_21642_.
        return type == ModMobType.NATURAL || type == MobType.f_21642_;
    }, s -> s.m_6095_().m_204039_(ModTags.EntityTypes.WILD_HEAL)),
    GEO(null, s -> s.m_6095_().m_204039_(ModTags.EntityTypes.GEO_HEAL)),
    NETHER(s -> s.m_6336_() == ModMobType.NETHER, s -> s.m_6095_().m_204039_(ModTags.EntityTypes.NETHER_HEAL)),
    NECRO(s -> s.m_6336_() == MobType.f_21641_, s -> s.m_6095_().m_204039_(ModTags.EntityTypes.NECRO_HEAL)),
    ABYSS(s -> s.m_6336_() == MobType.f_21644_, s -> s.m_6095_().m_204039_(ModTags.EntityTypes.ABYSS_HEAL));
    
    private final Predicate<LivingEntity> mobCheck;
    private final Predicate<LivingEntity> tagCheck;
    
    ServantAffinity(Predicate<LivingEntity> mobCheck, Predicate<LivingEntity> tagCheck) {
        this.mobCheck = mobCheck;
        this.tagCheck = tagCheck;
    }
    
    public boolean matches(LivingEntity entity) {
        if (entity == null) return false;
        // A null mobCheck is skipped instead of counting as a failure, so the tag test still runs.
        if (mobCheck != null && mobCheck.test(entity)) return true;
        return tagCheck != null && tagCheck.test(entity);
    }
}
