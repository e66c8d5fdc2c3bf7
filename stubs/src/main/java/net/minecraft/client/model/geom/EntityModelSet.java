// Stand-in for net.minecraft.client.model.geom.EntityModelSet (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions by layer location; bakeLayer builds a fresh part tree from one. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new ConcurrentHashMap<>();

    public void register(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }

    /** Host: the resource reload's part: the game's own layer definitions, then the mods' (Forge's RegisterLayerDefinitions). */
    public void reload(Map<ModelLayerLocation, Supplier<LayerDefinition>> modLayers) {
        LayerDefinitions.m_171110_().forEach(this::register);
        modLayers.forEach((layer, definition) -> register(layer, definition.get()));
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.m_171564_();
    }
}
