/*
 * Declares the mod's mob effects in a deferred register under goeticlegacy, filled once
 * register(bus) attaches it to the event bus. Five effects are built by their own classes'
 * constructors. The six geomancy effects share GeomancyStatusEffect, and each is built with its
 * Kind constant and a colour. Each registry name becomes goeticlegacy:<name>, the id that saved
 * effect instances carry. Renaming an entry therefore orphans effects stored under the old name,
 * while renaming a field affects only code.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.effects.DrunkennessEffect;
import com.renvivel.goeticlegacy.common.effects.InspirationAuraEffect;
import com.renvivel.goeticlegacy.common.effects.InspirationEffect;
import com.renvivel.goeticlegacy.common.effects.VoidMarkEffect;
import com.renvivel.goeticlegacy.common.effects.VulnerabilityMarkEffect;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEffects {

	public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "goeticlegacy");

    /**
     * A field and its registry name usually match in lower case; NIHIL is the one exception in
     * this class.
     */
    public static final RegistryObject<MobEffect> VULNERABILITY_MARK = MOB_EFFECTS.register(
            "vulnerability_mark",
            VulnerabilityMarkEffect::new);

    /**
     * The field NIHIL is registered as "void" and builds a VoidMarkEffect. Code refers to the
     * field, but saved data refers to the name.
     */
    public static final RegistryObject<MobEffect> NIHIL = MOB_EFFECTS.register(
            "void",
            VoidMarkEffect::new);

    public static final RegistryObject<MobEffect> INSPIRATION = MOB_EFFECTS.register(
            "inspiration",
            InspirationEffect::new);

    public static final RegistryObject<MobEffect> INSPIRATION_AURA = MOB_EFFECTS.register(
            "inspiration_aura",
            InspirationAuraEffect::new);

    public static final RegistryObject<MobEffect> DRUNKENNESS = MOB_EFFECTS.register(
            "drunkenness",
            DrunkennessEffect::new);

    // Geomancy status effects, each with its kind and colour.
    public static final RegistryObject<MobEffect> AMETHYST_SKIN = MOB_EFFECTS.register(
            "amethyst_skin",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.AMETHYST_SKIN, 0x9C62CE));

    /**
     * The int is a 0xRRGGBB colour; here 0xB57BE7 is red 0xB5, green 0x7B and blue 0xE7.
     */
    public static final RegistryObject<MobEffect> CRYSTALLIZATION = MOB_EFFECTS.register(
            "crystallization",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.CRYSTALLIZATION, 0xB57BE7));

    public static final RegistryObject<MobEffect> ARCANIZATION = MOB_EFFECTS.register(
            "arcanization",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.ARCANIZATION, 0xE5B5FF));

    public static final RegistryObject<MobEffect> DETERIORATION = MOB_EFFECTS.register(
            "deterioration",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.DETERIORATION, 0x71665C));

    public static final RegistryObject<MobEffect> EARTHBOUND = MOB_EFFECTS.register(
            "earthbound",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.EARTHBOUND, 0x927656));

    /**
     * Each geomancy Kind constant used here appears only once among these six, and each registry
     * path is that constant's name in lower case.
     */
    public static final RegistryObject<MobEffect> STAR_FRACTURE = MOB_EFFECTS.register(
            "star_fracture",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.STAR_FRACTURE, 0x8790D4));

    /**
     * Call this once with the mod event bus; every RegistryObject here stays empty until the
     * registry fires.
     */
    public static void register(IEventBus bus) {
        MOB_EFFECTS.register(bus);
    }
}
