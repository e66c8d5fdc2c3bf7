// Stand-in for Forge's net.minecraftforge.client.event.ModelEvent (host type; model registration and baking hooks).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.model.geometry.IGeometryLoader;
import net.minecraftforge.eventbus.api.Event;

public class ModelEvent extends Event {
    /** Extra models to load that no block or item names. */
    public static class RegisterAdditional extends ModelEvent {
        private final List<ResourceLocation> models = new ArrayList<>();

        public void register(ResourceLocation model) {
            models.add(model);
        }

        /** Host: the models registered, in order. */
        public List<ResourceLocation> getModels() {
            return Collections.unmodifiableList(models);
        }
    }

    /** After baking; the map of baked models may be changed. */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }

    /** Custom geometry loaders by id. */
    public static class RegisterGeometryLoaders extends ModelEvent {
        private final String modId;
        private final Map<ResourceLocation, IGeometryLoader<?>> loaders = new LinkedHashMap<>();

        /** The host passes the id of the mod whose bus this is posted on (the namespace of the ids). */
        public RegisterGeometryLoaders(String modId) {
            this.modId = modId;
        }

        public void register(String name, IGeometryLoader<?> loader) {
            ResourceLocation key = new ResourceLocation(modId, name);
            if (loaders.containsKey(key)) throw new IllegalStateException("Geometry loader " + key + " registered twice");
            loaders.put(key, loader);
        }

        /** Host: the loaders registered, by id. */
        public Map<ResourceLocation, IGeometryLoader<?>> getLoaders() {
            return Collections.unmodifiableMap(loaders);
        }
    }
}
