/*
 * Declares the mod's sound events, each registered under the "goeticlegacy" namespace with an id
 * equal to its registry name. The private create helper builds the id and queues a lazy supplier.
 * register attaches that queue to the mod bus, so the events are built when Forge fires sound
 * registration.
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
     * Must stay declared above the sound fields. Static initializers run in textual order and
     * create reads SOUNDS, so moving this below them would leave it null on the first create call.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "goeticlegacy");

    /**
     * The string passed to create becomes both the registry name and the sound id; for example,
     * "galeswake_ultimate_charge_loop" yields goeticlegacy:galeswake_ultimate_charge_loop.
     */
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_CHARGE_LOOP =
            create("galeswake_ultimate_charge_loop");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_PREPARE =
            create("galeswake_ultimate_prepare");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_DRAW =
            create("galeswake_ultimate_draw");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_CUT_GROUP =
            create("galeswake_ultimate_cut_group");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_BREAK =
            create("galeswake_ultimate_break");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_ECHO =
            create("galeswake_ultimate_echo");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_TAIL =
            create("galeswake_ultimate_tail");
    public static final RegistryObject<SoundEvent> RITUAL_VOID_START =
            create("ritual_void_start");
    public static final RegistryObject<SoundEvent> MUSIC_MURMUR_NATURE =
            create("music_murmur_nature");
    public static final RegistryObject<SoundEvent> MUSIC_PIANOLOOP_1 =
            create("music_pianoloop_1");
    public static final RegistryObject<SoundEvent> MUSIC_PIANOLOOP_2 =
            create("music_pianoloop_2");
    public static final RegistryObject<SoundEvent> MUSIC_WHISPER_FLUTE =
            create("music_whisper_flute");
    public static final RegistryObject<SoundEvent> MUSIC_PIANOSOLO_1 =
            create("music_pianosolo_1");
    public static final RegistryObject<SoundEvent> MUSIC_PIANOSOLO_2 =
            create("music_pianosolo_2");
    public static final RegistryObject<SoundEvent> MUSIC_PIANO_PASSAGE =
            create("music_piano_passage");
    public static final RegistryObject<SoundEvent> GALE_CHARGE_WIND_BURST =
            create("gale_charge_wind_burst");

    // Spear sounds.
    public static final RegistryObject<SoundEvent> SPEAR_USE = create("spear_use");
    public static final RegistryObject<SoundEvent> SPEAR_HIT = create("spear_hit");
    public static final RegistryObject<SoundEvent> SPEAR_ATTACK = create("spear_attack");
    public static final RegistryObject<SoundEvent> SPEAR_LUNGE = create("spear_lunge");

    public static void register(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }

    /**
     * Names are not checked here for duplicates; a second registration of the same name is
     * rejected by the DeferredRegister itself.
     */
    private static RegistryObject<SoundEvent> create(String name) {
        // Variable-range sound event whose id matches the registry name.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("goeticlegacy", name);
        // The lambda captures id, so the SoundEvent is constructed only when the registry event
        // calls the supplier, not when the class loads.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(id));
    }

    /**
     * Private constructor, because the class only holds static registrations.
     */
    private ModSounds() {
    }
}
