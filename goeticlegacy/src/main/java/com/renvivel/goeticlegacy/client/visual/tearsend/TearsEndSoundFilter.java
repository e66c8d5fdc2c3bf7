/*
 * While a show is active, attaches an audio filter to each sound channel the engine starts, and on
 * every start also asks the engine to attach the filter to sources already playing. begin, called
 * when a show starts, switches filtering on. end, engineDestroyed or any attach failure switches
 * it off and clears filtered sources through the last seen engine, or through
 * TearsEndEfxState.abandonAll when that engine has no accessor. active is volatile, so the event
 * handlers can skip early without the lock, and the attach methods check it again under the lock.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.logging.LogUtils;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class TearsEndSoundFilter {
	/**
	 * Channels playing this sound id get the filter with its flag set to true; all other channels
	 * get false.
	 */
	private static final String PORTAL_TRIGGER = "minecraft:block.portal.trigger";
	private static volatile boolean active;
	/**
	 * Limits the failure warning to once per begin.
	 */
	private static boolean failureLogged;
	private static volatile SoundEngine lastEngine;

	private TearsEndSoundFilter() {
	}

	public static synchronized void begin() {
		active = true;
		failureLogged = false;
		TearsEndEfxState.resetMetrics();
	}

	public static boolean isActive() {
		return active;
	}

	public static synchronized void end() {
		active = false;
		SoundEngine engine = lastEngine;
		lastEngine = null;
		if (engine instanceof TearsEndSoundEngineAccess engineAccess) {
			engineAccess.goeticlegacy$clearTearsEndSources();
		} else {
			TearsEndEfxState.abandonAll();
		}
	}

	@SubscribeEvent
	public static void source(PlaySoundSourceEvent event) {
		if (!active) {
			return;
		}
		lastEngine = event.getEngine();
		attach(event.getSound(), event.getChannel());
		attachExisting(event.getEngine());
	}

	@SubscribeEvent
	public static void streaming(PlayStreamingSourceEvent event) {
		if (!active) {
			return;
		}
		lastEngine = event.getEngine();
		attach(event.getSound(), event.getChannel());
		attachExisting(event.getEngine());
	}

	/**
	 * Any RuntimeException or LinkageError from the channel hook turns filtering off for the rest
	 * of the show and clears the sources, leaving game audio unchanged.
	 */
	private static synchronized void attach(SoundInstance sound, Channel channel) {
		if (!active || !(channel instanceof TearsEndChannelAccess access)) {
			return;
		}
		try {
			access.goeticlegacy$attachTearsEndFilter(PORTAL_TRIGGER.equals(sound.m_7904_().toString()));
		} catch (RuntimeException | LinkageError error) {
			active = false;
			SoundEngine engine = lastEngine;
			if (engine instanceof TearsEndSoundEngineAccess engineAccess) {
				engineAccess.goeticlegacy$clearTearsEndSources();
			} else {
				TearsEndEfxState.abandonAll();
			}
			if (!failureLogged) {
				failureLogged = true;
				LogUtils.getLogger().warn("[TearsEnd] OpenAL EFX unavailable; leaving game audio unchanged", error);
			}
		}
	}

	/**
	 * A failure here falls back to abandonAll instead of clearing through the engine.
	 */
	private static synchronized void attachExisting(net.minecraft.client.sounds.SoundEngine engine) {
		if (!active || !(engine instanceof TearsEndSoundEngineAccess engineAccess)) {
			return;
		}
		try {
			engineAccess.goeticlegacy$attachTearsEndExistingSources();
		} catch (RuntimeException | LinkageError error) {
			active = false;
			TearsEndEfxState.abandonAll();
			if (!failureLogged) {
				failureLogged = true;
				LogUtils.getLogger().warn("[TearsEnd] Could not enumerate existing audio sources; leaving game audio unchanged", error);
			}
		}
	}

	/**
	 * Does nothing when the engine is not the remembered one and no show is active. Otherwise it
	 * deactivates and clears, and forgets the engine only if it was the remembered one.
	 */
	public static synchronized void engineDestroyed(SoundEngine engine) {
		if (lastEngine != engine && !active) {
			return;
		}
		active = false;
		if (lastEngine == engine) {
			lastEngine = null;
		}
		if (engine instanceof TearsEndSoundEngineAccess engineAccess) {
			engineAccess.goeticlegacy$clearTearsEndSources();
		} else {
			TearsEndEfxState.abandonAll();
		}
	}
}
