// Stand-in for net.minecraft.server.packs.resources.ResourceManager (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under {@code path} (a folder) whose location passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** A manager with no packs: it has no resources. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> m_213713_(ResourceLocation location) {
            return Optional.empty();
        }

        @Override
        public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
            return Map.of();
        }
    }
}
