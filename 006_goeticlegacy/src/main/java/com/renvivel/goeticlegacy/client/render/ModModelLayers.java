/*
 * Builds the model layer keys for this mod under the "goeticlegacy" namespace. Each key pairs a
 * resource path with a layer name: "main" for single-part models, and "outer_armor" or
 * "inner_armor" for armor pairs.
 */
package com.renvivel.goeticlegacy.client.render;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public class ModModelLayers {
    /**
     * The outer and inner holy armor keys share one path and differ only in layer name, so that
     * string alone keeps the two keys apart.
     */
    public static final ModelLayerLocation HOLY_ARMOR_OUTER = createOuterArmor("holy_armor");
    public static final ModelLayerLocation HOLY_ARMOR_INNER = createInnerArmor("holy_armor");
    public static final ModelLayerLocation VOID_SHAPING_STAFF = create("void_shaping_staff", "main");
    public static final ModelLayerLocation NEROTIC_LANTERN_GLOW = create("nerotic_lantern_glow", "main");
    public static final ModelLayerLocation NIGHT_CUBE = create("night_cube", "main");
    public static final ModelLayerLocation WIND_UMBRELLA = create("wind_umbrella", "main");
    public static final ModelLayerLocation GALE_PLUME_FAN = create("gale_plume_fan", "main");
    public static final ModelLayerLocation DREAM_SAKURA_CURIO = create("dream_sakura_curio", "main");

    // 列巫小人仆
    public static final ModelLayerLocation TORMENTOR_SERVANT = create("tormentor_servant", "main");
    public static final ModelLayerLocation VIZIER_SPELL_SHIELD = create("vizier_spell_shield", "main");
    public static final ModelLayerLocation TORMENTOR_SERVANT_ARMOR_OUTER =
            createOuterArmor("tormentor_servant_armor");
    public static final ModelLayerLocation TORMENTOR_SERVANT_ARMOR_INNER =
            createInnerArmor("tormentor_servant_armor");

    private static ModelLayerLocation createOuterArmor(String name) {
        return create(name, "outer_armor");
    }

    private static ModelLayerLocation createInnerArmor(String name) {
        return create(name, "inner_armor");
    }

    /**
     * Every constant is made here. A baked-layer lookup only matches a definition registered under
     * the same path and layer pair, so renaming either part changes what every caller resolves.
     */
    private static ModelLayerLocation create(String name, String layer) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), layer);
    }
}
