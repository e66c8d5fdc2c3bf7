/*
 * Ten servant schools, each matched either by an entity type tag named
 * goeticlegacy:servant_schools/<id> or by a native predicate on the living entity. resolve returns
 * the full membership set that school effects match against, while explicitlyTagged looks at tags
 * only.
 */
package com.renvivel.goeticlegacy.common.servant.effect;

import com.Polarice3.Goety.utils.ServantUtil;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;

/** Servant schools, each resolved from an entity type tag or a native membership predicate. */
public enum ServantSchool {
    NECROMANCY("necromancy", ServantUtil::isNecroHeal),
    NETHER("nether", ServantUtil::isNetherHeal),
    ILL("ill", entity -> entity.m_6336_() == MobType.f_21643_),
    FROST("frost", ServantUtil::isFrostHeal),
    GEOMANCY("geomancy", ServantUtil::isGeoHeal),
    WIND("wind", ServantUtil::isWindHeal),
    STORM("storm", ServantUtil::isStormHeal),
    ABYSS("abyss", ServantUtil::isAbyssHeal),
    WILD("wild", ServantUtil::isWildHeal),
    VOID("void", ServantUtil::isVoidHeal);

    private final String id;
    private final Predicate<LivingEntity> nativeMembership;
    private final TagKey<EntityType<?>> tag;

    ServantSchool(String id, Predicate<LivingEntity> nativeMembership) {
        this.id = id;
        this.nativeMembership = nativeMembership;
        // The tag key is built once per constant from its id; e.g. FROST uses
        // servant_schools/frost.
        this.tag = TagKey.m_203882_(Registries.f_256939_,
                new ResourceLocation("goeticlegacy", "servant_schools/" + id));
    }

    public String id() { return id; }
    public TagKey<EntityType<?>> tag() { return tag; }

    /**
     * Tag and predicate are ORed per school, so an entity may belong to several schools or to
     * none, and the returned set is unmodifiable and possibly empty.
     */
    public static Set<ServantSchool> resolve(LivingEntity entity) {
        EnumSet<ServantSchool> result = EnumSet.noneOf(ServantSchool.class);
        for (ServantSchool school : values()) {
            if (entity.m_6095_().m_204039_(school.tag) || school.nativeMembership.test(entity)) {
                result.add(school);
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Predicates are ignored here, so an entity matched only natively returns false.
     */
    public static boolean explicitlyTagged(LivingEntity entity) {
        for (ServantSchool school : values()) {
            if (entity.m_6095_().m_204039_(school.tag)) return true;
        }
        return false;
    }
}
