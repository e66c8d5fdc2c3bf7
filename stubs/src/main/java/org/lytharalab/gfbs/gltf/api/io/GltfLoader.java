// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.io.GltfLoader (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.io;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

/**
 * Reads glTF assets from resources. The stand-in has no glTF parser: it opens the resource (so a
 * missing one fails as usual) and then fails to load it.
 */
public final class GltfLoader {
    private GltfLoader() {
    }

    public static GltfAsset load(ResourceLocation id, ResourceOpener resources) throws IOException {
        try (InputStream ignored = resources.open(id)) {
            throw new IOException("glTF parsing is not available in the stand-in: " + id);
        }
    }

    /** Opens a resource by id. */
    @FunctionalInterface
    public interface ResourceOpener {
        InputStream open(ResourceLocation id) throws IOException;
    }
}
