/*
 * Registers the mod's entity attributes in a Forge deferred register. These are fixed multipliers
 * and reductions, one damage multiplier per spell school, and, when the config allows, a
 * multiplier and a reduction ratio per servant school. The school maps are filled by helper
 * methods called from static field initializers. Those run during class initialization in field
 * order, after ATTRIBUTES exists; moving those fields above ATTRIBUTES would make the helpers see
 * a null register. Each attribute is a RangedAttribute whose values are clamped between its
 * minimum and maximum.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.config.ServantSchoolAttributeConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModAttributes {

    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(
            ForgeRegistries.ATTRIBUTES,
            "goeticlegacy");

    // Base multiplier attributes.
    public static final RegistryObject<Attribute> CASTING_RATE = ATTRIBUTES.register("casting_rate",
            () -> new RangedAttribute("attribute.goeticlegacy.casting_rate", 1.0D, 0.25D, 4.0D).m_22084_(true));

    /**
     * Same 1.0 default and 0.25 to 4.0 range as CASTING_RATE; a computed value of 6.0 ends up
     * clamped to 4.0.
     */
    public static final RegistryObject<Attribute> FOCUS_COOLDOWN_SPEED = ATTRIBUTES.register("focus_cooldown_speed",
            () -> new RangedAttribute("attribute.goeticlegacy.focus_cooldown_speed", 1.0D, 0.25D, 4.0D)
                    .m_22084_(true));

    public static final RegistryObject<Attribute> MAGIC_DAMAGE_MULTIPLIER = ATTRIBUTES.register(
            "magic_damage_multiplier",
            () -> new RangedAttribute("attribute.goeticlegacy.magic_damage_multiplier", 1.0D, 0.0D, 255.0D)
                    .m_22084_(true));

    /**
     * Keyed by the plain school name. For example, get("frost") returns the attribute registered
     * as frost_spell_damage_multiplier, and a name that is not in the list returns null.
     */
    public static final Map<String, RegistryObject<Attribute>> SPELL_SCHOOL_DAMAGE_MULTIPLIERS = registerSchoolDamage();
    /**
     * Both servant maps come from the same helper, one call per flag. With the config disabled,
     * both are empty and get returns null for every school.
     */
    public static final Map<ServantSchool, RegistryObject<Attribute>> SERVANT_SCHOOL_DAMAGE_MULTIPLIERS =
            registerServantSchools(false);
    public static final Map<ServantSchool, RegistryObject<Attribute>> SERVANT_SCHOOL_DAMAGE_REDUCTIONS =
            registerServantSchools(true);

    private static Map<ServantSchool, RegistryObject<Attribute>> registerServantSchools(boolean resistance) {
        // The config is read once, while this class initializes. Changing it later does not add or
        // remove attributes during that run.
        if (!ServantSchoolAttributeConfig.enabled()) {
            return Map.of();
        }
        Map<ServantSchool, RegistryObject<Attribute>> result = new LinkedHashMap<>();
        for (ServantSchool school : ServantSchool.values()) {
            // The school's id is followed by _servant_damage_reduction_ratio when resistance is
            // set, else by _servant_damage_multiplier. The lambda captures this per-iteration id,
            // so each supplier keeps its own name.
            String id = school.id() + (resistance ? "_servant_damage_reduction_ratio" : "_servant_damage_multiplier");
            // Reductions default to 0 within a 0 to 1 range. Multipliers default to 1 within a 1
            // to 255 range, so a multiplier can never fall below 1.0.
            result.put(school, ATTRIBUTES.register(id,
                    () -> new RangedAttribute(
                            "attribute.goeticlegacy." + id,
                            resistance ? 0.0D : 1.0D,
                            resistance ? 0.0D : 1.0D,
                            resistance ? 1.0D : 255.0D).m_22084_(true)));
        }
        // Insertion order follows the ServantSchool constants, and the returned view rejects
        // changes.
        return Collections.unmodifiableMap(result);
    }

    private static Map<String, RegistryObject<Attribute>> registerSchoolDamage() {
        Map<String, RegistryObject<Attribute>> attributes = new LinkedHashMap<>();
        for (String school : new String[] {
                "necromancy", "nether", "ill", "frost",
                "geomancy", "wind", "storm", "abyss",
                "wild", "void"
        }) {
            String id = school + "_spell_damage_multiplier";
            // For frost, the id is frost_spell_damage_multiplier and the description key is
            // attribute.goeticlegacy.frost_spell_damage_multiplier; each entry has a 0 to 255
            // range with default 1.
            attributes.put(school, ATTRIBUTES.register(id,
                    () -> new RangedAttribute("attribute.goeticlegacy." + id, 1.0D, 0.0D, 255.0D).m_22084_(true)));
        }
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * Range 0 to 40 with default 0; SERVANT_INVUL_REDUCTION below uses the same bounds.
     */
    public static final RegistryObject<Attribute> MAGIC_INVUL_REDUCTION = ATTRIBUTES.register("magic_invul_reduction",
            () -> new RangedAttribute("attribute.goeticlegacy.magic_invul_reduction", 0.0D, 0.0D, 40.0D)
                    .m_22084_(true));

    public static final RegistryObject<Attribute> SERVANT_INVUL_REDUCTION = ATTRIBUTES.register(
            "servant_invul_reduction",
            () -> new RangedAttribute("attribute.goeticlegacy.servant_invul_reduction", 0.0D, 0.0D, 40.0D)
                    .m_22084_(true));

    public static final RegistryObject<Attribute> SERVANT_FINAL_DAMAGE_MULTIPLIER = ATTRIBUTES.register(
            "servant_final_damage_multiplier",
            () -> new RangedAttribute("attribute.goeticlegacy.servant_final_damage_multiplier", 1.0D, 0.0D, 255.0D)
                    .m_22084_(true));

    /**
     * Unlike the other ratios, this one allows negative values down to -1.0, with 0.0 as its
     * default.
     */
    public static final RegistryObject<Attribute> SERVANT_DAMAGE_REDUCTION_RATIO = ATTRIBUTES.register(
            "servant_damage_reduction_ratio",
            () -> new RangedAttribute("attribute.goeticlegacy.servant_damage_reduction_ratio", 0.0D, -1.0D, 1.0D)
                    .m_22084_(true));

    public static final RegistryObject<Attribute> SERVANT_AOE_RESISTANCE = ATTRIBUTES.register(
            "servant_aoe_resistance",
            () -> new RangedAttribute("attribute.goeticlegacy.servant_aoe_resistance", 0.0D, 0.0D, 1024.0D)
                    .m_22084_(true));

    public static final RegistryObject<Attribute> TRUE_DAMAGE_RATIO = ATTRIBUTES.register("true_damage_ratio",
            () -> new RangedAttribute("attribute.goeticlegacy.true_damage_ratio", 0.0D, 0.0D, 1024.0D)
                    .m_22084_(true));

    /**
     * The upper bound 2147483647 equals Integer.MAX_VALUE, which SOUL_REGEN also uses.
     */
    public static final RegistryObject<Attribute> TRUE_DAMAGE_FIX = ATTRIBUTES.register("true_damage_fix",
            () -> new RangedAttribute("attribute.goeticlegacy.true_damage_fix", 0.0D, 0.0D, 2147483647.0D)
                    .m_22084_(true));

    public static final RegistryObject<Attribute> SOUL_REGEN = ATTRIBUTES.register("soul_regen",
            () -> new RangedAttribute("attribute.goeticlegacy.soul_regen", 0.0D, 0.0D, 2147483647.0D).m_22084_(true));

    public static final RegistryObject<Attribute> SOUL_REGEN_RATIO = ATTRIBUTES.register("soul_regen_ratio",
            () -> new RangedAttribute("attribute.goeticlegacy.soul_regen_ratio", 0.0D, 0.0D, 100.0D).m_22084_(true));

    /**
     * Attaching the register first initializes the class, so every attribute above, including the
     * school maps, is already queued.
     */
    public static void register(IEventBus bus) {
        ATTRIBUTES.register(bus);
    }
}
