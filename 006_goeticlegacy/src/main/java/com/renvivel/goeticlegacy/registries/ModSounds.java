/*
 * Declares the mod's sound events, each added to a private deferred register through the create
 * helper, which uses the same string as the registry name and the sound id. The static fields run
 * in declaration order when the class loads, so every sound joins SOUNDS before register attaches
 * it to the mod bus.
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
     * Must stay declared above the RegistryObject fields, because static initializers run top to
     * bottom and create would otherwise find SOUNDS still null.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "goeticlegacy");

    /**
     * Each field only holds a handle. The SoundEvent itself is built when the registry event
     * fires, so get() works only after that.
     */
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

    /**
     * Private so the class is used only through its static members.
     */
    private ModSounds() {
    }

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /**
     * For example, create("gale_charge_wind_burst") registers goeticlegacy:gale_charge_wind_burst,
     * and that id must match an entry in the mod's sound definitions for anything to play.
     */
    private static RegistryObject<SoundEvent> create(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("goeticlegacy", name);
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(id));
    }
}
