/*
 * Plays the meteor spell's sounds, choosing between two layered sound recipes by the configured
 * sound set. The cast sound and pitch, the launch sound and the impact sound all read the same
 * setting through one helper. Each layer goes through a shared player that adds a random pitch
 * offset, so repeated casts sound slightly different.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.config.MeteorConfig;

import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MeteorSounds {
    /**
     * One layer of a composite sound: which event to play, at what volume, and at what base pitch
     * before the random offset.
     */
    public record Layer(SoundEvent sound, float volume, float pitch) {}

    public static List<Layer> launchA() {
        return List.of(
                new Layer(ModSounds.PROJECTILE_SPELL.get(), 0.9F, 1.0F),
                new Layer(SoundEvents.f_144243_, 5.0F, 1.15F));
    }

    public static List<Layer> impactA() {
        return List.of(
                new Layer(ModSounds.BOLT_IMPACT.get(), 1.0F, 1.0F),
                new Layer(ModSounds.HELL_BLAST_IMPACT.get(), 0.35F, 1.2F),
                new Layer(SoundEvents.f_144245_, 1.0F, 0.85F));
    }

    private MeteorSounds() {}

    /**
     * Uses the configured set once the common config spec is loaded, and the declared default
     * before that, so sound lookups do not depend on config load order.
     */
    private static MeteorConfig.SoundSet recipe() {
        return Config.COMMON_SPEC.isLoaded()
                ? MeteorConfig.SOUND_SET.get()
                : MeteorConfig.SOUND_SET.getDefault();
    }

    public static SoundEvent cast() {
        // The switch names both A and B with no default branch, so adding a new SoundSet constant
        // makes this fail to compile until it is handled here.
        return switch (recipe()) {
            case B -> ModSounds.SHOCK_CAST.get();
            case A -> ModSounds.CAST_SPELL.get();
        };
    }

    public static float castVolume() { return 1.0F; }

    /**
     * Set A casts at unmodified pitch, and any other set casts slightly higher.
     */
    public static float castPitch() { return recipe() == MeteorConfig.SoundSet.A ? 1.0F : 1.05F; }

    /**
     * Set A plays every layer of launchA together at one point; the other set plays a single
     * projectile sound instead.
     */
    public static void playLaunch(Level level, Vec3 at) {
        if (recipe() == MeteorConfig.SoundSet.A) {
            for (Layer layer : launchA()) {
                play(level, at, layer.sound(), layer.volume(), layer.pitch());
            }
        } else {
            play(level, at, ModSounds.PROJECTILE_SPELL.get(), 0.95F, 1.15F);
        }
    }

    /**
     * Set A stacks three impact layers; the other set plays an ice-spike hit plus a quieter, lower
     * bolt impact.
     */
    public static void playImpact(Level level, Vec3 at) {
        if (recipe() == MeteorConfig.SoundSet.A) {
            for (Layer layer : impactA()) {
                play(level, at, layer.sound(), layer.volume(), layer.pitch());
            }
        } else {
            play(level, at, ModSounds.ICE_SPIKE_HIT.get(), 1.0F, 0.95F);
            play(level, at, ModSounds.BOLT_IMPACT.get(), 0.45F, 0.8F);
        }
    }

    private static void play(Level level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Two draws from the same random source are subtracted, so the offset is centred on zero.
        // The difference is scaled by 0.16 and added to the base pitch, which means a 1.15 base
        // varies around 1.15 instead of only rising.
        float shiftedPitch = pitch + (level.f_46441_.m_188501_() - level.f_46441_.m_188501_()) * 0.16F;
        // The first argument is null and the sound is filed under the PLAYERS category at the
        // given coordinates.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, shiftedPitch);
    }
}
