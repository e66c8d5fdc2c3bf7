// Stand-in for the Goety mod's com.Polarice3.Goety.init.ModSounds (other mod; only what this add-on uses).
package com.Polarice3.Goety.init;

import com.Polarice3.Goety.Goety;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, Goety.MOD_ID);

    public static final RegistryObject<SoundEvent> ALTAR_FINISH = sound("altar_finish");
    public static final RegistryObject<SoundEvent> APOSTLE_TELEPORT = sound("apostle_teleport");
    public static final RegistryObject<SoundEvent> BOLT_IMPACT = sound("bolt_impact");
    public static final RegistryObject<SoundEvent> CAST_SPELL = sound("cast_spell");
    public static final RegistryObject<SoundEvent> CAULDRON_CHIMES = sound("cauldron_chimes");
    public static final RegistryObject<SoundEvent> COMMAND = sound("command");
    public static final RegistryObject<SoundEvent> DIRT_DEBRIS = sound("dirt_debris");
    public static final RegistryObject<SoundEvent> ENDERLING_TELEPORT_IN = sound("enderling_teleport_in");
    public static final RegistryObject<SoundEvent> FOCUS_PICK = sound("focus_pick");
    public static final RegistryObject<SoundEvent> HELL_BLAST_IMPACT = sound("hell_blast_impact");
    public static final RegistryObject<SoundEvent> HELL_BOLT_SHOOT = sound("hell_bolt_shoot");
    public static final RegistryObject<SoundEvent> ICE_SPIKE_HIT = sound("ice_spike_hit");
    public static final RegistryObject<SoundEvent> MINISTER_SPEECH = sound("minister_speech");
    public static final RegistryObject<SoundEvent> OBSIDIAN_CLAYMORE_SMASH = sound("obsidian_claymore_smash");
    public static final RegistryObject<SoundEvent> PLATE_DROP = sound("plate_drop");
    public static final RegistryObject<SoundEvent> PREPARE_SPELL = sound("prepare_spell");
    public static final RegistryObject<SoundEvent> PREPARE_SUMMON = sound("prepare_summon");
    public static final RegistryObject<SoundEvent> PROJECTILE_SPELL = sound("projectile_spell");
    public static final RegistryObject<SoundEvent> RADIANCE_WAVE = sound("radiance_wave");
    public static final RegistryObject<SoundEvent> RESONANCE_CRYSTAL_ON = sound("resonance_crystal_on");
    public static final RegistryObject<SoundEvent> ROAR_SPELL = sound("roar_spell");
    public static final RegistryObject<SoundEvent> RUMBLE = sound("rumble");
    public static final RegistryObject<SoundEvent> SHOCK_CAST = sound("shock_cast");
    public static final RegistryObject<SoundEvent> SOUL_EAT = sound("soul_eat");
    public static final RegistryObject<SoundEvent> SOUL_HEAL = sound("soul_heal");
    public static final RegistryObject<SoundEvent> SPELL_FAIL = sound("spell_fail");
    public static final RegistryObject<SoundEvent> SUMMON_SPELL = sound("summon_spell");
    public static final RegistryObject<SoundEvent> THUNDER_STRIKE_EPIC = sound("thunder_strike_epic");
    public static final RegistryObject<SoundEvent> THUNDER_STRIKE_FAST = sound("thunder_strike_fast");
    public static final RegistryObject<SoundEvent> TOCK = sound("tock");
    public static final RegistryObject<SoundEvent> URN_BREAK = sound("urn_break");
    public static final RegistryObject<SoundEvent> VOID_PREPARE_SPELL = sound("void_prepare_spell");
    public static final RegistryObject<SoundEvent> VOID_RIFT_OPEN = sound("void_rift_open");
    public static final RegistryObject<SoundEvent> VOID_TOUCHED_ACTIVATE = sound("void_touched_activate");
    public static final RegistryObject<SoundEvent> VOID_TOUCHED_DEACTIVATE = sound("void_touched_deactivate");
    public static final RegistryObject<SoundEvent> VOID_TOUCHED_LOOP = sound("void_touched_loop");
    public static final RegistryObject<SoundEvent> VOID_VAULT_OPEN_SHUTTER = sound("void_vault_open_shutter");
    public static final RegistryObject<SoundEvent> WALL_DISAPPEAR = sound("wall_disappear");
    public static final RegistryObject<SoundEvent> WALL_ERUPT = sound("wall_erupt");
    public static final RegistryObject<SoundEvent> WILD_PREPARE_SPELL = sound("wild_prepare_spell");
    public static final RegistryObject<SoundEvent> WIND = sound("wind");
    public static final RegistryObject<SoundEvent> WIND_BLAST = sound("wind_blast");

    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation(Goety.MOD_ID, name)));
    }
}
