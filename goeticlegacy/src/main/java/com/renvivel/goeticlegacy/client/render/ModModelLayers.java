/*
 * Holds the mod's model layer ids as static constants, each built once when the class is
 * initialized, so code that refers to a constant always gets that same object.
 */
package com.renvivel.goeticlegacy.client.render;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

/**
 * Model layer ids in the "goeticlegacy" namespace. Each id pairs a path with a layer name, and
 * every path plus layer pair has to be unique. Armor sets share one path across two layers:
 * "holy_armor" yields goeticlegacy:holy_armor with layers outer_armor and inner_armor. Other
 * models use the single layer "main".
 */
public class ModModelLayers {
    /**
     * Each armor set takes two constants built from one path and differing only in layer name,
     * which keeps the outer and inner pieces of a set on the same location.
     */
    public static final ModelLayerLocation HOLY_ARMOR_OUTER = createOuterArmor("holy_armor");
    public static final ModelLayerLocation HOLY_ARMOR_INNER = createInnerArmor("holy_armor");
    public static final ModelLayerLocation VOID_ARMOR_OUTER = createOuterArmor("void_armor");
    public static final ModelLayerLocation VOID_ARMOR_INNER = createInnerArmor("void_armor");
    public static final ModelLayerLocation NIHIL_ARMOR_OUTER = createOuterArmor("nihil_armor");
    public static final ModelLayerLocation NIHIL_ARMOR_INNER = createInnerArmor("nihil_armor");
    /**
     * Models with a single layer call create directly with "main" and need no helper.
     */
    public static final ModelLayerLocation VOID_SHAPING_STAFF = create("void_shaping_staff", "main");
    public static final ModelLayerLocation NEROTIC_LANTERN_GLOW = create("nerotic_lantern_glow", "main");
    public static final ModelLayerLocation NIGHT_CUBE = create("night_cube", "main");
    public static final ModelLayerLocation WIND_UMBRELLA = create("wind_umbrella", "main");
    public static final ModelLayerLocation GALE_PLUME_FAN = create("gale_plume_fan", "main");
    public static final ModelLayerLocation DREAM_SAKURA_CURIO = create("dream_sakura_curio", "main");
    public static final ModelLayerLocation SAGE_LAUREL = create("sage_laurel", "main");
    public static final ModelLayerLocation SAGE_ROBE = create("sage_robe", "main");
    public static final ModelLayerLocation TORMENTOR_SERVANT = create("tormentor_servant", "main");
    public static final ModelLayerLocation VIZIER_SPELL_SHIELD = create("vizier_spell_shield", "main");
    public static final ModelLayerLocation SAGE = create("sage", "main");
    public static final ModelLayerLocation EARTH_SPIRIT = create("earth_spirit", "main");
    public static final ModelLayerLocation STATUE_SPEARMAN = create("statue_spearman", "main");
    public static final ModelLayerLocation STATUE_SHIELD_GUARD = create("statue_shield_guard", "main");
    public static final ModelLayerLocation STATUE_ARCHER = create("statue_archer", "main");
    public static final ModelLayerLocation STATUE_GOLEM = create("statue_golem", "main");
    /**
     * The three cavalry ids all use "main" but have distinct paths, so each still forms a unique
     * path and layer pair.
     */
    public static final ModelLayerLocation SAGE_CAVALRY_MOUNTED = create("sage_cavalry_mounted", "main");
    public static final ModelLayerLocation SAGE_CAVALRY_V2 = create("sage_cavalry_v2", "main");
    public static final ModelLayerLocation SAGE_CAVALRY_WALKING = create("sage_cavalry_walking", "main");
    /**
     * For example, "tormentor_servant_armor" gives goeticlegacy:tormentor_servant_armor once with
     * outer_armor and once with inner_armor.
     */
    public static final ModelLayerLocation TORMENTOR_SERVANT_ARMOR_OUTER = createOuterArmor("tormentor_servant_armor");
    public static final ModelLayerLocation TORMENTOR_SERVANT_ARMOR_INNER = createInnerArmor("tormentor_servant_armor");

    /**
     * Fixing the layer string here lets no armor constant misspell "outer_armor" or "inner_armor".
     */
    private static ModelLayerLocation createOuterArmor(String name) {
        return create(name, "outer_armor");
    }

    private static ModelLayerLocation createInnerArmor(String name) {
        return create(name, "inner_armor");
    }

    /**
     * Builds the namespaced location that all constants above go through.
     */
    private static ModelLayerLocation create(String name, String layer) {
        // fromNamespaceAndPath rejects paths with characters outside the allowed lowercase set,
        // and the exception would surface during static initialization. The names used above are
        // all lowercase with underscores.
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), layer);
    }
}
