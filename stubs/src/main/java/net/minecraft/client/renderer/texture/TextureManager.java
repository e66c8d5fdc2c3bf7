// Stand-in for net.minecraft.client.renderer.texture.TextureManager (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** The textures by location; asking for an unknown one registers a file texture for it. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new ConcurrentHashMap<>();

    /**
     * Stores the texture without loading it and without adding it to any list of textures to tick,
     * whereas the game's TextureManager loads a newly registered texture with its resource manager
     * first.
     */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return m_118506_(location);
    }

    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    public void m_174784_(ResourceLocation location) {
        m_118506_(location);
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }
}
