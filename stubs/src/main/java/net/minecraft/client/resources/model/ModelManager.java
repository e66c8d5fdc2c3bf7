// Stand-in for net.minecraft.client.resources.model.ModelManager (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * The baked models by id as the host loaded them; an unknown id gives the missing model, whose
 * sprite is the block atlas's missing sprite.
 */
public class ModelManager {
    private final Map<ResourceLocation, BakedModel> bakedRegistry = new ConcurrentHashMap<>();
    private final BakedModel missingModel = new SimpleBakedModel(List.of(), Map.of(), false, false, false,
            MissingTextureAtlasSprite.blockSprite(), ItemTransforms.f_111786_, ItemOverrides.f_111734_);

    public Map<ResourceLocation, BakedModel> getModels() {
        return bakedRegistry;
    }

    public BakedModel m_119422_(ModelResourceLocation location) {
        return bakedRegistry.getOrDefault(location, missingModel);
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
