// Stand-in for net.minecraft.server.packs.resources.ResourceMetadata (host/library type; the .mcmeta sections of a resource).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) {
            return Optional.empty();
        }
    };

    <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) throws IOException;
}
