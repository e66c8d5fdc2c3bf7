/*
 * Registers the mod's custom entity attributes in a deferred register under the goeticlegacy
 * namespace; register(bus) must be called during mod setup before any field's value is read. Each
 * field is a RangedAttribute whose translation key matches its registry name, with a default and a
 * range that values are clamped into. Multipliers default to 1.0, so an entity without modifiers
 * keeps its base value unchanged; ratios and flat "fix" amounts default to 0. Creative flight is
 * limited to the range 0 to 1.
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
     * Declared above the RegistryObject fields because static initializers run in text order and
     * each field calls ATTRIBUTES.register; placed lower, it would still be null when they run.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "goeticlegacy");

    /**
     * Hooks the register onto the mod event bus; the attributes only exist once the registry event
     * has fired, so reading a field's value earlier fails.
     */
    public static void register(IEventBus bus) {
        ATTRIBUTES.register(bus);
    }

    // ── Damage / invulnerability ──────────────────────────────────────────────

    public static final RegistryObject<Attribute> MAGIC_DAMAGE_MULTIPLIER =
            ATTRIBUTES.register("magic_damage_multiplier",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.magic_damage_multiplier",
                        1.0, 0.0, 255.0).m_22084_(true));

    /**
     * Range 0 to 40 with default 0; a computed 50 is clamped to 40.
     */
    public static final RegistryObject<Attribute> MAGIC_INVUL_REDUCTION =
            ATTRIBUTES.register("magic_invul_reduction",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.magic_invul_reduction",
                        0.0, 0.0, 40.0).m_22084_(true));

    /**
     * Same 0 to 40 range and zero default as the magic reduction above, but kept as a separate
     * attribute for servants.
     */
    public static final RegistryObject<Attribute> SERVANT_INVUL_REDUCTION =
            ATTRIBUTES.register("servant_invul_reduction",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_invul_reduction",
                        0.0, 0.0, 40.0).m_22084_(true));

    /**
     * Default 1.0 leaves damage unchanged; the range 0 to 255 lets it scale damage down to zero or
     * up, for example 2.0 doubles it.
     */
    public static final RegistryObject<Attribute> SERVANT_FINAL_DAMAGE_MULTIPLIER =
            ATTRIBUTES.register("servant_final_damage_multiplier",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_final_damage_multiplier",
                        1.0, 0.0, 255.0).m_22084_(true));

    /**
     * Flat amount with no practical ceiling: Integer.MAX_VALUE is widened to a double bound, and
     * the zero floor keeps it from going negative.
     */
    public static final RegistryObject<Attribute> SERVANT_DAMAGE_REDUCTION_FIX =
            ATTRIBUTES.register("servant_damage_reduction_fix",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_damage_reduction_fix",
                        0.0, 0.0, Integer.MAX_VALUE).m_22084_(true));

    /**
     * The only attribute here whose floor is below zero: values run from -1.0 to 1.0, so -1.5 is
     * clamped to -1.0 and 0.3 stays as it is.
     */
    public static final RegistryObject<Attribute> SERVANT_DAMAGE_REDUCTION_RATIO =
            ATTRIBUTES.register("servant_damage_reduction_ratio",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_damage_reduction_ratio",
                        0.0, -1.0, 1.0).m_22084_(true));

    /**
     * Range 0 to 1024 with default 0.
     */
    public static final RegistryObject<Attribute> SERVANT_AOE_RESISTANCE =
            ATTRIBUTES.register("servant_aoe_resistance",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_aoe_resistance",
                        0.0, 0.0, 1024.0).m_22084_(true));

    /**
     * As a ratio it is not capped at 1; any value from 0 up to 1024 is kept.
     */
    public static final RegistryObject<Attribute> SERVANT_PIERCING_TRUE_DAMAGE_RATIO =
            ATTRIBUTES.register("servant_piercing_true_damage_ratio",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_piercing_true_damage_ratio",
                        0.0, 0.0, 1024.0).m_22084_(true));

    /**
     * Flat counterpart to the ratio above, with the same unbounded-above, non-negative range as
     * the other fix attributes.
     */
    public static final RegistryObject<Attribute> SERVANT_PIERCING_TRUE_DAMAGE_FIX =
            ATTRIBUTES.register("servant_piercing_true_damage_fix",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_piercing_true_damage_fix",
                        0.0, 0.0, Integer.MAX_VALUE).m_22084_(true));

    /**
     * Same ratio and flat pairing and ranges as the piercing pair above.
     */
    public static final RegistryObject<Attribute> SERVANT_SET_HEALTH_TRUE_DAMAGE_RATIO =
            ATTRIBUTES.register("servant_set_health_true_damage_ratio",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_set_health_true_damage_ratio",
                        0.0, 0.0, 1024.0).m_22084_(true));

    /**
     * Flat counterpart to the set-health ratio above.
     */
    public static final RegistryObject<Attribute> SERVANT_SET_HEALTH_TRUE_DAMAGE_FIX =
            ATTRIBUTES.register("servant_set_health_true_damage_fix",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.servant_set_health_true_damage_fix",
                        0.0, 0.0, Integer.MAX_VALUE).m_22084_(true));

    // ── General damage ────────────────────────────────────────────────────────

    public static final RegistryObject<Attribute> FINAL_DAMAGE_MULTIPLIER =
            ATTRIBUTES.register("final_damage_multiplier",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.final_damage_multiplier",
                        1.0, 0.0, 255.0).m_22084_(true));

    /**
     * Ratio from 0 to 1024 with default 0, the general counterpart of the servant ratios.
     */
    public static final RegistryObject<Attribute> TRUE_DAMAGE_RATIO =
            ATTRIBUTES.register("true_damage_ratio",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.true_damage_ratio",
                        0.0, 0.0, 1024.0).m_22084_(true));

    /**
     * Flat amount with a zero floor and an Integer.MAX_VALUE ceiling.
     */
    public static final RegistryObject<Attribute> TRUE_DAMAGE_FIX =
            ATTRIBUTES.register("true_damage_fix",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.true_damage_fix",
                        0.0, 0.0, Integer.MAX_VALUE).m_22084_(true));

    // ── Soul system ───────────────────────────────────────────────────────────

    public static final RegistryObject<Attribute> SOUL_REGEN =
            ATTRIBUTES.register("soul_regen",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.soul_regen",
                        0.0, 0, Integer.MAX_VALUE).m_22084_(true));

    /**
     * The int literals 0 and 100 are widened to doubles, giving a range of 0.0 to 100.0.
     */
    public static final RegistryObject<Attribute> SOUL_REGEN_RATIO =
            ATTRIBUTES.register("soul_regen_ratio",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.soul_regen_ratio",
                        0.0, 0, 100).m_22084_(true));

    // ── Flight ────────────────────────────────────────────────────────────────

    public static final RegistryObject<Attribute> CREATIVE_FLIGHT =
            ATTRIBUTES.register("creative_flight",
                () -> new RangedAttribute(
                        "attribute.goeticlegacy.creative_flight",
                        0.0, 0, 1).m_22084_(true));
}
