/*
 * Declares the mod's custom entity attributes in a Forge DeferredRegister under the "goeticlegacy"
 * namespace. Each entry is a RangedAttribute with a translation key, a default and a lower and
 * upper bound, and each is marked syncable so its value is sent to clients. Nothing here reads the
 * attributes. The entries exist only after register is called with the mod event bus.
 */
package com.renvivel.goeticlegacy.registries;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModAttributes {
    /**
     * Holds suppliers only; each attribute is created when Forge fires the registry event, not
     * when this class loads.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(
            ForgeRegistries.ATTRIBUTES,
            "goeticlegacy"
    );
    /**
     * Multipliers default to 1.0, which leaves a value unchanged; RangedAttribute clamps results
     * to 0..255, so a total of 300 becomes 255.
     */
    public static final RegistryObject<Attribute> MAGIC_DAMAGE_MULTIPLIER = ATTRIBUTES.register(
            "magic_damage_multiplier",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.magic_damage_multiplier",
                    1.0,
                    0,
                    255
            )
                    .m_22084_(true)
    );
    /**
     * Defaults to 0, meaning no reduction, and is capped at 40.
     */
    public static final RegistryObject<Attribute> MAGIC_INVUL_REDUCTION = ATTRIBUTES.register(
            "magic_invul_reduction",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.magic_invul_reduction",
                    0.0,
                    0,
                    40
            )
                    .m_22084_(true)
    );
    /**
     * Same default 0 and cap of 40 as the magic variant above.
     */
    public static final RegistryObject<Attribute> SERVANT_INVUL_REDUCTION = ATTRIBUTES.register(
            "servant_invul_reduction",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.servant_invul_reduction",
                    0.0,
                    0,
                    40
            )
                    .m_22084_(true)
    );

    /**
     * Same 1.0 default and 0..255 range as the other multipliers.
     */
    public static final RegistryObject<Attribute> SERVANT_FINAL_DAMAGE_MULTIPLIER = ATTRIBUTES.register(
            "servant_final_damage_multiplier",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.servant_final_damage_multiplier",
                    1.0,
                    0,
                    255
            )
                    .m_22084_(true)
    );
    /**
     * Flat amount defaulting to 0, bounded above only by Integer.MAX_VALUE converted to a double.
     */
    public static final RegistryObject<Attribute> SERVANT_DAMAGE_REDUCTION_FIX = ATTRIBUTES.register(
            "servant_damage_reduction_fix",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.servant_damage_reduction_fix",
                    0,
                    0,
                    Integer.MAX_VALUE
            )
                    .m_22084_(true)
    );
    /**
     * Ratio limited to 0..1, so a sum of modifiers reaching 1.4 is clamped to 1.
     */
    public static final RegistryObject<Attribute> SERVANT_DAMAGE_REDUCTION_RATIO = ATTRIBUTES.register(
            "servant_damage_reduction_ratio",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.servant_damage_reduction_ratio",
                    0,
                    0,
                    1
            )
                    .m_22084_(true)
    );
    /**
     * Unlike the 0..1 ratios, this ratio may reach 1024.
     */
    public static final RegistryObject<Attribute> SERVANT_PIERCING_TRUE_DAMAGE_RATIO = ATTRIBUTES.register(
            "servant_piercing_true_damage_ratio",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.servant_piercing_true_damage_ratio",
                    0,
                    0,
                    1024
            )
                    .m_22084_(true)
    );
    /**
     * Flat amount with the same 0 to Integer.MAX_VALUE range as the other flat values.
     */
    public static final RegistryObject<Attribute> SERVANT_PIERCING_TRUE_DAMAGE_FIX = ATTRIBUTES.register(
            "servant_piercing_true_damage_fix",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.servant_piercing_true_damage_fix",
                    0,
                    0,
                    Integer.MAX_VALUE
            )
                    .m_22084_(true)
    );
    /**
     * Shares the 0..1024 range of the piercing ratio.
     */
    public static final RegistryObject<Attribute> SERVANT_SET_HEALTH_TRUE_DAMAGE_RATIO = ATTRIBUTES.register(
            "servant_set_health_true_damage_ratio",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.servant_set_health_true_damage_ratio",
                    0,
                    0,
                    1024
            )
                    .m_22084_(true)
    );
    public static final RegistryObject<Attribute> SERVANT_SET_HEALTH_TRUE_DAMAGE_FIX = ATTRIBUTES.register(
            "servant_set_health_true_damage_fix",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.servant_set_health_true_damage_fix",
                    0,
                    0,
                    Integer.MAX_VALUE
            )
                    .m_22084_(true)
    );
    /**
     * The general counterpart of the servant multiplier, with the same 1.0 default and 0..255
     * range.
     */
    public static final RegistryObject<Attribute> FINAL_DAMAGE_MULTIPLIER = ATTRIBUTES.register(
            "final_damage_multiplier",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.final_damage_multiplier",
                    1.0,
                    0,
                    255
            )
                    .m_22084_(true)
    );
    /**
     * Defaults to 0 with an upper bound of 1024.
     */
    public static final RegistryObject<Attribute> TRUE_DAMAGE_RATIO = ATTRIBUTES.register(
            "true_damage_ratio",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.true_damage_ratio",
                    0,
                    0,
                    1024
            )
                    .m_22084_(true)
    );
    public static final RegistryObject<Attribute> TRUE_DAMAGE_FIX = ATTRIBUTES.register(
            "true_damage_fix",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.true_damage_fix",
                    0,
                    0,
                    Integer.MAX_VALUE
            )
                    .m_22084_(true)
    );
    /**
     * Flat amount from 0 up to Integer.MAX_VALUE.
     */
    public static final RegistryObject<Attribute> SOUL_REGEN = ATTRIBUTES.register(
            "soul_regen",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.soul_regen",
                    0,
                    0,
                    Integer.MAX_VALUE
            )
                    .m_22084_(true)
    );
    /**
     * Ratio clamped to 0..1, unlike the unbounded flat soul_regen above.
     */
    public static final RegistryObject<Attribute> SOUL_REGEN_RATIO = ATTRIBUTES.register(
            "soul_regen_ratio",
            () -> new RangedAttribute(
                    "attribute.goeticlegacy.soul_regen_ratio",
                    0,
                    0,
                    1
            )
                    .m_22084_(true)
    );

    /**
     * Must receive the mod event bus early enough to catch the attribute registry event; later
     * calls miss it and no attribute is registered.
     */
    public static void register(IEventBus bus) {
        ATTRIBUTES.register(bus);
    }
}
