/*
 * Classifies damage as ranged using data tags, checks on the direct entity and a per-thread
 * marker. hurt wraps a damage call so that, while it runs, matches treats that exact target and
 * source as ranged. Nested wraps stack by saving and restoring the outer marker.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;

/** Decides whether a damage source counts as a ranged attack. */
public final class LanternSoulRangedDamage {
    private static final TagKey<DamageType> RANGED = TagKey.m_203882_(Registries.f_268580_,
        new ResourceLocation("goeticlegacy", "ranged_attack"));
    private static final TagKey<DamageType> EXCLUDED = TagKey.m_203882_(Registries.f_268580_,
        new ResourceLocation("goeticlegacy", "not_ranged_attack"));
    private static final TagKey<EntityType<?>> CARRIERS = TagKey.m_203882_(Registries.f_256939_,
        new ResourceLocation("goeticlegacy", "ranged_attack_carriers"));
    private record Hit(Entity target, DamageSource source) {}
    /**
     * Holds the innermost wrapped hit on this thread, or nothing outside any wrap.
     */
    private static final ThreadLocal<Hit> CURRENT = new ThreadLocal<>();

    private LanternSoulRangedDamage() {}

    public static boolean hurt(Entity target, DamageSource source, BooleanSupplier original) {
        Hit parent = CURRENT.get();
        CURRENT.set(new Hit(target, source));
        try { return original.getAsBoolean(); }
        finally {
            // Restoring the parent in finally keeps an outer wrap's marker in place after a nested
            // call returns or throws.
            if (parent == null) CURRENT.remove();
            else CURRENT.set(parent);
        }
    }

    public static boolean matches(Entity target, DamageSource source) {
        // These exclusions override every rule below, including the wrapped marker.
        if (source.m_269533_(EXCLUDED) || source.m_276093_(DamageTypes.f_268493_)
            || source.m_276093_(DamageTypes.f_268468_)) return false;
        Hit hit = CURRENT.get();
        // Uses reference equality, so an equal but different source object does not match.
        if (hit != null && hit.target() == target && hit.source() == source) return true;
        if (source.m_269533_(RANGED)) return true;
        Entity direct = source.m_7640_();
        if (source.m_269533_(DamageTypeTags.f_268524_) || carrier(direct)) return true;
        // This type counts only when a Guardian delivers it directly.
        return source.m_276093_(DamageTypes.f_268530_) && direct instanceof Guardian;
    }

    /**
     * A null entity is never a carrier, because the tag lookup is reached only for a non-null
     * entity.
     */
    public static boolean carrier(Entity entity) {
        return entity instanceof Projectile || entity instanceof EvokerFangs
            || entity != null && entity.m_6095_().m_204039_(CARRIERS);
    }
}
