/*
 * Wraps a hurt call in a SpellSchoolHitScope call scope, passing data only when the target's class
 * uses the standard damage path. STANDARD resolves two LivingEntity methods by key with the
 * reflection helper. The class qualifies when its public hurt method is declared by one of four
 * listed classes and the nearest declaration of the second method is in LivingEntity or Player.
 * Results are cached per class, and any lookup failure counts as false.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Wraps entity hurt calls so that standard damage dispatch can pick up spell-school data. */
public final class SpellSchoolHits {
    private SpellSchoolHits() {
    }

    private static final ClassValue<Boolean> STANDARD = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                String hurt = ObfuscationReflectionHelper.findMethod(
                    LivingEntity.class, "m_6469_", DamageSource.class, float.class).getName();
                String actual = ObfuscationReflectionHelper.findMethod(
                    LivingEntity.class, "m_6475_", DamageSource.class, float.class).getName();
                // getMethod includes inherited public methods, so the declaring class is the
                // nearest override seen from type.
                Class<?> entry = type.getMethod(hurt, DamageSource.class, float.class).getDeclaringClass();
                if (entry != LivingEntity.class && entry != Zombie.class
                        && entry != Player.class
                        && entry != ServerPlayer.class) {
                    return false;
                }
                // getDeclaredMethod sees only a class's own methods, so walking up the
                // superclasses finds the nearest declaration first.
                for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                    try {
                        Class<?> phase = c.getDeclaredMethod(actual, DamageSource.class, float.class)
                            .getDeclaringClass();
                        return phase == LivingEntity.class
                            || phase == Player.class;
                    } catch (NoSuchMethodException ignored) {
                        // Continue to the nearest override.
                    }
                }
                return false;
            // Lookup failures disable the feature for this type.
            } catch (RuntimeException | ReflectiveOperationException exception) {
                return false;
            }
        }
    };

    public static boolean standardDispatch(Class<?> type) {
        return STANDARD.get(type);
    }

    public static boolean hurt(Entity target, DamageSource source, SpellSchoolData data,
                               BooleanSupplier original) {
        try (SpellSchoolHitScope.Scope ignored = SpellSchoolHitScope.call(
                target, source, target instanceof LivingEntity && standardDispatch(target.getClass()) ? data : null)) {
            return original.getAsBoolean();
        }
    }
}
