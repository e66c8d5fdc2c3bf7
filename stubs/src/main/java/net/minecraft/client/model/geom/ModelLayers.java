// Stand-in for net.minecraft.client.model.geom.ModelLayers (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only three layers here; the game defines many more.
 */
public class ModelLayers {
    public static final ModelLayerLocation f_171162_ = main("player");
    public static final ModelLayerLocation f_171166_ = main("player_slim");
    public static final ModelLayerLocation f_171223_ = main("zombie");

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecraft", model), "main");
    }
}
