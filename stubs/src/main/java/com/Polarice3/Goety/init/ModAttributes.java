// Stand-in for the Goety mod's com.Polarice3.Goety.init.ModAttributes (other mod; only what this add-on uses).
package com.Polarice3.Goety.init;

import com.Polarice3.Goety.Goety;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModAttributes {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, Goety.MOD_ID);

    public static final RegistryObject<Attribute> SPELL_POTENCY = attribute("spell_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> SOUL_DISCOUNT = attribute("soul_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> COOLDOWN_DISCOUNT = attribute("cooldown_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> ABYSS_POTENCY = attribute("abyss_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> ABYSS_DISCOUNT = attribute("abyss_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> FROST_POTENCY = attribute("frost_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> FROST_DISCOUNT = attribute("frost_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> GEOMANCY_POTENCY = attribute("geomancy_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> GEOMANCY_DISCOUNT = attribute("geomancy_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> NECROMANCY_POTENCY = attribute("necromancy_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> NECROMANCY_DISCOUNT = attribute("necromancy_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> NETHER_POTENCY = attribute("nether_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> NETHER_DISCOUNT = attribute("nether_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> STORM_POTENCY = attribute("storm_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> STORM_DISCOUNT = attribute("storm_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> VOID_POTENCY = attribute("void_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> VOID_DISCOUNT = attribute("void_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> WILD_POTENCY = attribute("wild_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> WILD_DISCOUNT = attribute("wild_discount", 0.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> WIND_POTENCY = attribute("wind_potency", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> WIND_DISCOUNT = attribute("wind_discount", 0.0D, 0.0D, 1.0D);

    private static RegistryObject<Attribute> attribute(String name, double base, double min, double max) {
        return ATTRIBUTES.register(name, () -> new RangedAttribute("attribute.name.goety." + name, base, min, max).m_22084_(true));
    }

    /** The share of a spell cooldown left after the caster's cooldown discount. */
    public static double getCooldownDiscount(LivingEntity entity) {
        AttributeInstance discount = entity.m_21051_(COOLDOWN_DISCOUNT.get());
        return discount == null ? 1.0D : Math.max(0.0D, 1.0D - discount.m_22135_());
    }
}
