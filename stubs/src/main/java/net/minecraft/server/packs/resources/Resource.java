// Stand-in for net.minecraft.server.packs.resources.Resource (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String sourcePackId;
    private final IoSupplier<InputStream> streamSupplier;
    private final IoSupplier<ResourceMetadata> metadataSupplier;
    private ResourceMetadata metadata;

    /**
     * Takes the pack id as a string; Minecraft's Resource takes the PackResources and reads its id
     * from that.
     */
    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier, IoSupplier<ResourceMetadata> metadataSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
        this.metadataSupplier = metadataSupplier;
    }

    public String m_215506_() {
        return sourcePackId;
    }

    public InputStream m_215507_() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }

    public ResourceMetadata m_215509_() throws IOException {
        if (metadata == null) metadata = metadataSupplier.get();
        return metadata;
    }
}
