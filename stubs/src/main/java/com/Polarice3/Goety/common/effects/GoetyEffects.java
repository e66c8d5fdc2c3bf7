// Stand-in for the Goety mod's com.Polarice3.Goety.common.effects.GoetyEffects (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.effects;

import com.Polarice3.Goety.Goety;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class GoetyEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, Goety.MOD_ID);

    public static final RegistryObject<MobEffect> ACID_VENOM = EFFECTS.register("acid_venom", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> ARROWMANTIC = EFFECTS.register("arrowmantic", () -> effect(MobEffectCategory.NEUTRAL));
    public static final RegistryObject<MobEffect> BOTTLING = EFFECTS.register("bottling", () -> effect(MobEffectCategory.NEUTRAL));
    public static final RegistryObject<MobEffect> BUFF = EFFECTS.register("buff", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> BURN_HEX = EFFECTS.register("burn_hex", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> BUSTED = EFFECTS.register("busted", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> CHARGED = EFFECTS.register("charged", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> CHILL_HIDE = EFFECTS.register("chill_hide", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> CORPSE_EATER = EFFECTS.register("corpse_eater", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> CRIPPLED = EFFECTS.register("crippled", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> CURSED = EFFECTS.register("cursed", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> DEFLECTIVE = EFFECTS.register("deflective", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> DOOM = EFFECTS.register("doom", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> ENDER_FLUX = EFFECTS.register("ender_flux", () -> effect(MobEffectCategory.NEUTRAL));
    public static final RegistryObject<MobEffect> ENDER_GROUND = EFFECTS.register("ender_ground", () -> effect(MobEffectCategory.NEUTRAL));
    public static final RegistryObject<MobEffect> FREEZING = EFFECTS.register("freezing", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> INSIGHT = EFFECTS.register("insight", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> IRON_HIDE = EFFECTS.register("iron_hide", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> LEECHING = EFFECTS.register("leeching", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> PHOTOSYNTHESIS = EFFECTS.register("photosynthesis", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> RALLIED = EFFECTS.register("rallied", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> RALLYING = EFFECTS.register("rallying", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> RAMPAGE = EFFECTS.register("rampage", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> SAPPED = EFFECTS.register("sapped", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> SHIELDED = EFFECTS.register("shielded", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> SHIELDING = EFFECTS.register("shielding", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> SPASMS = EFFECTS.register("spasms", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> STUNNED = EFFECTS.register("stunned", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> SUMMON_DOWN = EFFECTS.register("summon_down", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> SWIRLING = EFFECTS.register("swirling", () -> effect(MobEffectCategory.NEUTRAL));
    public static final RegistryObject<MobEffect> TANGLED = EFFECTS.register("tangled", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> VENOMOUS_HANDS = EFFECTS.register("venomous_hands", () -> effect(MobEffectCategory.BENEFICIAL));
    public static final RegistryObject<MobEffect> VOID_TOUCHED = EFFECTS.register("void_touched", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> WANE = EFFECTS.register("wane", () -> effect(MobEffectCategory.HARMFUL));
    public static final RegistryObject<MobEffect> WILD_RAGE = EFFECTS.register("wild_rage", () -> effect(MobEffectCategory.BENEFICIAL));

    /** A plain effect of the given kind; what it does each tick is the real mod's business. */
    private static MobEffect effect(MobEffectCategory category) {
        // Every effect here is built with colour 0 and no attribute modifiers, so its particles
        // and potion colour come out black and it changes no attributes, whereas the real mod's
        // effects have their own colours.
        return new MobEffect(category, 0) {
        };
    }
}
