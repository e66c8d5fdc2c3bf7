package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.config.MeteorConfig;

import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The meteor sound palette. Every sound plays at {@link #VOLUME_SCALE} of its layer volume
 * with a small random pitch scatter.
 *
 * <p>Set A layers several sounds for the launch and the impact; set B plays simpler
 * fallbacks.</p>
 */
public final class MeteorSounds {

	/**
	 * Every layer volume is multiplied by this. For example, 5.0 plays at 3.5.
	 */
	private static final float VOLUME_SCALE = 0.7F;

	/** A sound layer with its calibrated volume and pitch. */
	public record Layer(SoundEvent sound, float volume, float pitch) {}

	private MeteorSounds() {
	}

	/**
	 * Every method reads the configured set at call time instead of caching it.
	 */
	private static MeteorConfig.SoundSet recipe() {
		return MeteorConfig.SOUND_SET;
	}

	public static SoundEvent cast() {
		// This switch expression has no default, so a new sound set must get a case here.
		return switch (recipe()) {
			case A -> ModSounds.CAST_SPELL.get();
			case B -> ModSounds.SHOCK_CAST.get();
		};
	}

	/**
	 * Cast volume is the same for both sets; only the sound and pitch differ.
	 */
	public static float castVolume() {
		return VOLUME_SCALE;
	}

	public static float castPitch() {
		return recipe() == MeteorConfig.SoundSet.A ? 1.0F : 1.05F;
	}

	/** The launch layers of sound set A. */
	public static List<Layer> launchA() {
		return List.of(
				new Layer(ModSounds.PROJECTILE_SPELL.get(), 0.9F, 1.0F),
				new Layer(SoundEvents.f_144243_, 5.0F, 1.15F));
	}

	/** The impact layers of sound set A. */
	public static List<Layer> impactA() {
		return List.of(new Layer(ModSounds.BOLT_IMPACT.get(), 1.0F, 1.0F),
				new Layer(ModSounds.HELL_BLAST_IMPACT.get(), 0.35F, 1.2F),
				new Layer(SoundEvents.f_144245_, 1.0F, 0.85F));
	}

	public static void playLaunch(Level level, Vec3 pos) {
		if (recipe() == MeteorConfig.SoundSet.A) {
			for (Layer layer : launchA()) {
				play(level, pos, layer.sound(), layer.volume(), layer.pitch());
			}
		} else {
			play(level, pos, ModSounds.PROJECTILE_SPELL.get(), 0.95F, 1.15F);
		}
	}

	public static void playImpact(Level level, Vec3 pos) {
		if (recipe() == MeteorConfig.SoundSet.A) {
			for (Layer layer : impactA()) {
				play(level, pos, layer.sound(), layer.volume(), layer.pitch());
			}
		} else {
			play(level, pos, ModSounds.ICE_SPIKE_HIT.get(), 1.0F, 0.95F);
			play(level, pos, ModSounds.BOLT_IMPACT.get(), 0.45F, 0.8F);
		}
	}

	private static void play(Level level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
		// The difference of two uniform floats lies between -1 and 1 and clusters near 0. The
		// pitch therefore varies by up to ±0.16, so 1.15 lands between 0.99 and 1.31.
		float pitchScatter = pitch + (level.f_46441_.m_188501_() - level.f_46441_.m_188501_()) * 0.16F;
		// Passing null as the player means the caster hears the sound as well.
		level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, sound, SoundSource.PLAYERS,
				volume * VOLUME_SCALE, pitchScatter);
	}
}
