/*
 * Declares the model-layer locations for the mod's custom models, each made from a name in the
 * goeticlegacy namespace and a layer id. Armor models get a paired outer_armor and inner_armor
 * layer under one shared name, and all other models use a single main layer.
 */
package com.renvivel.goeticlegacy.client.render;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public class ModModelLayers {
    /**
     * For example, this yields the location goeticlegacy:holy_armor with layer outer_armor, and
     * the INNER constant below differs only in its layer.
     */
    public static final ModelLayerLocation HOLY_ARMOR_OUTER = createOuterArmor("holy_armor");
    public static final ModelLayerLocation HOLY_ARMOR_INNER = createInnerArmor("holy_armor");
    public static final ModelLayerLocation VOID_SHAPING_STAFF = create("void_shaping_staff", "main");
    public static final ModelLayerLocation NEROTIC_LANTERN_GLOW = create("nerotic_lantern_glow", "main");
    public static final ModelLayerLocation NIGHT_CUBE = create("night_cube", "main");
    public static final ModelLayerLocation WIND_UMBRELLA = create("wind_umbrella", "main");
    public static final ModelLayerLocation GALE_PLUME_FAN = create("gale_plume_fan", "main");
    public static final ModelLayerLocation DREAM_SAKURA_CURIO = create("dream_sakura_curio", "main");
    public static final ModelLayerLocation TORMENTOR_SERVANT = create("tormentor_servant", "main");
    public static final ModelLayerLocation VIZIER_SPELL_SHIELD = create("vizier_spell_shield", "main");
    public static final ModelLayerLocation TORMENTOR_SERVANT_ARMOR_OUTER = createOuterArmor("tormentor_servant_armor");
    public static final ModelLayerLocation TORMENTOR_SERVANT_ARMOR_INNER = createInnerArmor("tormentor_servant_armor");

    private static ModelLayerLocation createOuterArmor(String name) {
        return create(name, "outer_armor");
    }

    private static ModelLayerLocation createInnerArmor(String name) {
        return create(name, "inner_armor");
    }

    /**
     * Every constant passes through here, which fixes the namespace for all of them.
     */
    private static ModelLayerLocation create(String name, String layer) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), layer);
    }
}
