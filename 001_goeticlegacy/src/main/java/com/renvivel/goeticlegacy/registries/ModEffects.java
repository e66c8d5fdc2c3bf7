/*
 * Registers the mod's mob effects in a Forge deferred register under goeticlegacy. Four effects
 * have classes of their own. Six share GeomancyStatusEffect and differ only in the Kind constant
 * and the hex integer passed to its constructor. None of them are built until register attaches
 * the deferred register to a bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.effects.DrunkennessEffect;
import com.renvivel.goeticlegacy.common.effects.InspirationAuraEffect;
import com.renvivel.goeticlegacy.common.effects.InspirationEffect;
import com.renvivel.goeticlegacy.common.effects.VulnerabilityMarkEffect;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(
            ForgeRegistries.MOB_EFFECTS,
            "goeticlegacy");

    /**
     * The four plain effects pass a constructor reference, so each instance is created only when
     * the register fires.
     */
    public static final RegistryObject<MobEffect> VULNERABILITY_MARK = MOB_EFFECTS.register(
            "vulnerability_mark",
            VulnerabilityMarkEffect::new);

    public static final RegistryObject<MobEffect> INSPIRATION = MOB_EFFECTS.register(
            "inspiration",
            InspirationEffect::new);

    public static final RegistryObject<MobEffect> INSPIRATION_AURA = MOB_EFFECTS.register(
            "inspiration_aura",
            InspirationAuraEffect::new);

    public static final RegistryObject<MobEffect> DRUNKENNESS = MOB_EFFECTS.register(
            "drunkenness",
            DrunkennessEffect::new);

    /**
     * Each geomancy entry builds a fresh GeomancyStatusEffect with its own Kind. The registry id
     * string is written by hand beside the Kind, so renaming one does not rename the other.
     */
    public static final RegistryObject<MobEffect> AMETHYST_SKIN = MOB_EFFECTS.register("amethyst_skin",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.AMETHYST_SKIN, 0x9C62CE));
    public static final RegistryObject<MobEffect> CRYSTALLIZATION = MOB_EFFECTS.register("crystallization",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.CRYSTALLIZATION, 0xB57BE7));
    public static final RegistryObject<MobEffect> ARCANIZATION = MOB_EFFECTS.register("arcanization",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.ARCANIZATION, 0xE5B5FF));
    public static final RegistryObject<MobEffect> DETERIORATION = MOB_EFFECTS.register("deterioration",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.DETERIORATION, 0x71665C));
    public static final RegistryObject<MobEffect> EARTHBOUND = MOB_EFFECTS.register("earthbound",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.EARTHBOUND, 0x927656));
    public static final RegistryObject<MobEffect> STAR_FRACTURE = MOB_EFFECTS.register("star_fracture",
            () -> new GeomancyStatusEffect(GeomancyStatusEffect.Kind.STAR_FRACTURE, 0x8790D4));

    /**
     * Must receive the bus for any of these suppliers to run. Fields read through get before that
     * have no value.
     */
    public static void register(IEventBus bus) {
        MOB_EFFECTS.register(bus);
    }
}
