/*
 * Tracks, per thread, the thunder-chain source being applied to a target, so that a false-justice
 * source built later for that same hit can be swapped back to it. hurt opens a scope around the
 * hit, preserve is consulted while the scope is open, and closing the scope restores the frame
 * that was there before.
 */
package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/// Keeps the thunder chain source in place of a matching enigmaticaddons false-justice
/// source created while that thunder chain hit is being handled on the same thread.
public final class ThunderChainSourceScope {
    private static final ResourceLocation FALSE_JUSTICE =
            new ResourceLocation("enigmaticaddons", "false_justice");
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private record Frame(Entity target, DamageSource source) {}

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private ThunderChainSourceScope() {
    }

    public static Scope hurt(Entity target, DamageSource source) {
        Frame previous = CURRENT.get();
        if (ChainDamageSource.isThunderChain(source)) {
            CURRENT.set(new Frame(target, source));
        } else {
            // A non-thunder source clears the frame, so a different hit nested inside a thunder
            // hit is never swapped; scopes must close in reverse order of opening, as
            // try-with-resources does.
            CURRENT.remove();
        }
        return () -> {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    public static DamageSource preserve(DamageSource result, Entity target,
                                        ResourceKey<DamageType> type, Entity direct,
                                        Entity causing) {
        Frame frame = CURRENT.get();
        // The result is kept unless every check holds: same target instance, the false-justice
        // key, a result of that type, and direct and causing identical to the frame source's and
        // the result's entities.
        if (frame == null || frame.target != target
                || !FALSE_JUSTICE.equals(type.m_135782_())
                || !result.m_276093_(type)
                || direct != frame.source.m_7640_()
                || causing != frame.source.m_7639_()
                || result.m_7640_() != direct
                || result.m_7639_() != causing) {
            return result;
        }
        return frame.source;
    }
}
