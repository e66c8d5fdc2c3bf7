/*
 * Maps each geomancy spell to one of five damage-type keys and builds a DamageSource for a Sage
 * caster from the level's damage-type registry. kindOf picks the kind, and Kind.key turns its id
 * into a registry key in the goeticlegacy namespace. forSage looks up that entry and pairs it with
 * the direct entity, with the Sage as attacker.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/** Builds cast-typed geomancy damage sources for Sage casts on the server. */
public final class GeomancyDamageSources {
    public enum Kind {
        PROJECTILE("geomancy_projectile"),
        GROUND("geomancy_ground"),
        BEAM("geomancy_beam"),
        METEOR("geomancy_meteor"),
        CONSTRUCT("geomancy_construct");

        private final String id;

        Kind(String id) { this.id = id; }

        ResourceKey<DamageType> key() {
            return ResourceKey.m_135785_(Registries.f_268580_,
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", id));
        }
    }

    private GeomancyDamageSources() {}

    public static DamageSource forSage(SageEntity sage, GeomancyCastContext.Source spell, Entity direct) {
        // A null Sage or a client-side level throws instead of returning a source.
        if (sage == null || sage.m_9236_().f_46443_) {
            throw new IllegalArgumentException("Sage damage sources are server-side only");
        }
        Kind kind = kindOf(spell);
        RegistryAccess access = sage.m_9236_().m_9598_();
        return new DamageSource(access.m_175515_(Registries.f_268580_).m_246971_(kind.key()),
                direct, sage);
    }

    public static Kind kindOf(GeomancyCastContext.Source spell) {
        // Null falls back to PROJECTILE, as do the spells without their own case: BASIC,
        // GEOMANCY_MISSILE and SMACK.
        if (spell == null) return Kind.PROJECTILE;
        return switch (spell) {
            case QUAKE, SLAM -> Kind.GROUND;
            case LASER -> Kind.BEAM;
            case METEOR, THUNDERSTORM -> Kind.METEOR;
            case ERUPTION, SCATTER, JUDGMENT -> Kind.CONSTRUCT;
            default -> Kind.PROJECTILE;
        };
    }
}
