/*
 * Declares the mod's sound events in one deferred register, each built through the private create
 * helper from a plain name under the goeticlegacy namespace. register attaches that register to
 * the mod event bus; until the sound registry event has run, get() on any of these fields fails.
 * The name given to create is both the registry path and the sound id, so one string ties each
 * field to its sound.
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
     * Private constructor, so no instance can be made outside the class.
     */
    private ModSounds() {
    }

    /**
     * Declared above every field that calls create, because static fields initialize top to bottom
     * and create would otherwise register into a null register.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS,
            "goeticlegacy"
    );

    /**
     * Each name must be unique in this register; a repeated name makes DeferredRegister throw
     * while the class initializes.
     */
    public static final RegistryObject<SoundEvent> GALESWAKE_BASIC_SWISH = create("galeswake_basic_swish");
    public static final RegistryObject<SoundEvent> GALESWAKE_BASIC_WIND = create("galeswake_basic_wind");

    public static final RegistryObject<SoundEvent> NIHIL_ARMOR_HURT = create("nihil_armor_hurt");
    public static final RegistryObject<SoundEvent> NIHIL_ARMOR_HURT_SELF = create("nihil_armor_hurt_self");
    public static final RegistryObject<SoundEvent> NIHIL_SWORD_SWING = create("nihil_sword_swing");
    public static final RegistryObject<SoundEvent> NIHIL_SWORD_WAVE = create("nihil_sword_wave");
    public static final RegistryObject<SoundEvent> NIHIL_MARK_HURT = create("nihil_mark_hurt");
    public static final RegistryObject<SoundEvent> NIHIL_MARK_ATTACK = create("nihil_mark_attack");
    public static final RegistryObject<SoundEvent> NIHIL_BUFF_BACKGROUND = create("nihil_buff_background");
    public static final RegistryObject<SoundEvent> NIHIL_BOTTLE_DRINK = create("nihil_bottle_drink");
    public static final RegistryObject<SoundEvent> NIHIL_BOTTLE_SHATTER = create("nihil_bottle_shatter");
    public static final RegistryObject<SoundEvent> NIHIL_BOTTLE_FEED = create("nihil_bottle_feed");
    public static final RegistryObject<SoundEvent> NIHIL_APPLE_EAT = create("nihil_apple_eat");

    /**
     * Block and tool sounds sit in the same flat register as the rest; the grouping is layout
     * only, so the id alone tells them apart.
     */
    public static final RegistryObject<SoundEvent> NIHIL_BLOCK_HIT = create("nihil_block_hit");
    public static final RegistryObject<SoundEvent> NIHIL_BLOCK_BREAK = create("nihil_block_break");
    public static final RegistryObject<SoundEvent> NIHIL_BLOCK_PLACE = create("nihil_block_place");

    public static final RegistryObject<SoundEvent> NIHIL_TOOL_SWING = create("nihil_tool_swing");
    public static final RegistryObject<SoundEvent> NIHIL_AXE_HIT = create("nihil_axe_hit");
    public static final RegistryObject<SoundEvent> NIHIL_AXE_STRIP = create("nihil_axe_strip");
    public static final RegistryObject<SoundEvent> NIHIL_AXE_SCRAPE = create("nihil_axe_scrape");
    public static final RegistryObject<SoundEvent> NIHIL_PICKAXE_HIT = create("nihil_pickaxe_hit");
    public static final RegistryObject<SoundEvent> NIHIL_PICKAXE_IMPACT = create("nihil_pickaxe_impact");
    public static final RegistryObject<SoundEvent> NIHIL_SCYTHE_HIT = create("nihil_scythe_hit");
    public static final RegistryObject<SoundEvent> NIHIL_HOE_TILL = create("nihil_hoe_till");
    public static final RegistryObject<SoundEvent> NIHIL_HOE_HIT = create("nihil_hoe_hit");
    public static final RegistryObject<SoundEvent> NIHIL_SHOVEL_FLATTEN = create("nihil_shovel_flatten");
    public static final RegistryObject<SoundEvent> NIHIL_SHOVEL_HIT = create("nihil_shovel_hit");
    /**
     * NIHIL_SPEAR_HIT and the later SPEAR_HIT differ only by prefix, nihil_spear_hit versus
     * spear_hit, and are separate events.
     */
    public static final RegistryObject<SoundEvent> NIHIL_SPEAR_ATTACK = create("nihil_spear_attack");
    public static final RegistryObject<SoundEvent> NIHIL_SPEAR_HIT = create("nihil_spear_hit");
    public static final RegistryObject<SoundEvent> NIHIL_ROD_PLACE = create("nihil_rod_place");
    public static final RegistryObject<SoundEvent> NIHIL_ROD_HIT = create("nihil_rod_hit");
    public static final RegistryObject<SoundEvent> NIHIL_ROD_BREAK = create("nihil_rod_break");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_CHARGE_LOOP = create("galeswake_ultimate_charge_loop");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_PREPARE = create("galeswake_ultimate_prepare");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_DRAW = create("galeswake_ultimate_draw");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_CUT_GROUP = create("galeswake_ultimate_cut_group");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_BREAK = create("galeswake_ultimate_break");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_ECHO = create("galeswake_ultimate_echo");
    public static final RegistryObject<SoundEvent> GALESWAKE_ULTIMATE_TAIL = create("galeswake_ultimate_tail");
    public static final RegistryObject<SoundEvent> RITUAL_VOID_START = create("ritual_void_start");

    /**
     * The music entries are ordinary sound events; nothing here marks them as music beyond the
     * name.
     */
    public static final RegistryObject<SoundEvent> MUSIC_MURMUR_NATURE = create("music_murmur_nature");
    public static final RegistryObject<SoundEvent> MUSIC_PIANOLOOP_1 = create("music_pianoloop_1");
    public static final RegistryObject<SoundEvent> MUSIC_PIANOLOOP_2 = create("music_pianoloop_2");
    public static final RegistryObject<SoundEvent> MUSIC_WHISPER_FLUTE = create("music_whisper_flute");
    public static final RegistryObject<SoundEvent> MUSIC_PIANOSOLO_1 = create("music_pianosolo_1");
    public static final RegistryObject<SoundEvent> MUSIC_PIANOSOLO_2 = create("music_pianosolo_2");
    public static final RegistryObject<SoundEvent> MUSIC_PIANO_PASSAGE = create("music_piano_passage");
    public static final RegistryObject<SoundEvent> MUSIC_SAGE_BATTLE = create("music_sage_battle");

    public static final RegistryObject<SoundEvent> GALE_CHARGE_WIND_BURST = create("gale_charge_wind_burst");

    public static final RegistryObject<SoundEvent> SPEAR_USE = create("spear_use");
    public static final RegistryObject<SoundEvent> SPEAR_HIT = create("spear_hit");
    public static final RegistryObject<SoundEvent> SPEAR_ATTACK = create("spear_attack");
    public static final RegistryObject<SoundEvent> SPEAR_LUNGE = create("spear_lunge");

    /**
     * Split over two lines only for width; it goes through create like every other entry.
     */
    public static final RegistryObject<SoundEvent> GOLDEN_SCALE_SPARK_LAUNCH =
            create("golden_scale_spark_launch");

    /**
     * Must be called during mod setup, before the registry events fire, or none of these sounds
     * are added; ModRegistries makes this call.
     */
    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }

    /**
     * Builds the ResourceLocation outside the supplier so the lambda captures a ready id, while
     * the SoundEvent itself is created only when the supplier runs during registration. For
     * example, create("spear_use") registers goeticlegacy:spear_use, and the supplier builds its
     * event from that id alone.
     */
    private static RegistryObject<SoundEvent> create(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("goeticlegacy", name);
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(id));
    }
}
