/*
 * Declares the mod's sound events and registers them with Forge under the goeticlegacy namespace.
 * When the class initializes, each public field calls create, which queues a supplier in the
 * shared SOUNDS register and builds nothing yet. register attaches SOUNDS to an event bus. Forge
 * then runs those suppliers when it fires the registry event there, and only then does each
 * RegistryObject hold its sound.
 */
package com.renvivel.goeticlegacy.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {
	/**
	 * This must stay declared above the sound fields. Static initializers run in source order, so
	 * a field placed earlier would call create while SOUNDS is still null and fail with a
	 * NullPointerException during class loading.
	 */
	private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "goeticlegacy");

	/**
	 * Calling this first initializes the class, so every create call below has already queued its
	 * entry before the register is attached. Call it once, before the sound registry event fires
	 * on that bus.
	 */
	public static void register(IEventBus eventBus) {
		SOUNDS.register(eventBus);
	}

	/**
	 * Queues one sound under the given path. For example, create("spear_use") yields the registry
	 * id goeticlegacy:spear_use, and the event built later carries that same location. The
	 * namespace here has to match the one given to DeferredRegister.create. The name must be a
	 * valid lowercase resource path, or ResourceLocation throws while the class loads.
	 */
	private static RegistryObject<SoundEvent> create(String name) {
		ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("goeticlegacy", name);
		// rl is built eagerly, but SoundEvent.m_262824_ runs only inside the supplier, when Forge
		// processes the registry event; until then the returned RegistryObject is empty.
		return SOUNDS.register(name, () -> SoundEvent.m_262824_(rl));
	}

	// Don't use this
	private ModSounds() {
	}

	// ===========================================
	// Sounds
	// ===========================================

	public static final RegistryObject<SoundEvent> GALESWAKE_BASIC_SWISH = create(
		"galeswake_basic_swish");
	public static final RegistryObject<SoundEvent> GALESWAKE_BASIC_WIND = create("galeswake_basic_wind");

	public static final RegistryObject<SoundEvent> VOID_ARMOR_HURT = create("void_armor_hurt");
	public static final RegistryObject<SoundEvent> VOID_ARMOR_HURT_SELF = create("void_armor_hurt_self");
	public static final RegistryObject<SoundEvent> VOID_SWORD_SWING = create("void_sword_swing");
	public static final RegistryObject<SoundEvent> VOID_SWORD_WAVE = create("void_sword_wave");
	public static final RegistryObject<SoundEvent> VOID_MARK_HURT = create("void_mark_hurt");
	public static final RegistryObject<SoundEvent> VOID_MARK_ATTACK = create("void_mark_attack");
	public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_CHARGE_LOOP = create("galeswake_ultimate_charge_loop");
	public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_PREPARE = create("galeswake_ultimate_prepare");
	public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_DRAW = create("galeswake_ultimate_draw");
	public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_CUT_GROUP = create("galeswake_ultimate_cut_group");
	public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_BREAK = create("galeswake_ultimate_break");
	public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_ECHO = create("galeswake_ultimate_echo");
	public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_TAIL = create("galeswake_ultimate_tail");
	public static final RegistryObject<SoundEvent> RITUAL_VOID_START = create("ritual_void_start");
	public static final RegistryObject<SoundEvent> MUSIC_MURMUR_NATURE = create("music_murmur_nature");
	public static final RegistryObject<SoundEvent> MUSIC_PIANOLOOP_1   = create("music_pianoloop_1");
	public static final RegistryObject<SoundEvent> MUSIC_PIANOLOOP_2  = create("music_pianoloop_2");
	public static final RegistryObject<SoundEvent> MUSIC_WHISPER_FLUTE  = create("music_whisper_flute");
	public static final RegistryObject<SoundEvent> MUSIC_PIANOSOLO_1    = create("music_pianosolo_1");
	public static final RegistryObject<SoundEvent> MUSIC_PIANOSOLO_2    = create("music_pianosolo_2");
	public static final RegistryObject<SoundEvent> MUSIC_PIANO_PASSAGE  = create("music_piano_passage");
	public static final RegistryObject<SoundEvent> MUSIC_SAGE_BATTLE    = create("music_sage_battle");

	public static final RegistryObject<SoundEvent> GALE_CHARGE_WIND_BURST = create("gale_charge_wind_burst");

	public static final RegistryObject<SoundEvent> SPEAR_USE    = create("spear_use");
	public static final RegistryObject<SoundEvent> SPEAR_HIT    = create("spear_hit");
	public static final RegistryObject<SoundEvent> SPEAR_ATTACK = create("spear_attack");
	public static final RegistryObject<SoundEvent> SPEAR_LUNGE  = create("spear_lunge");
}
