// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A texture atlas: its sprites by name. */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public void addSprite(ResourceLocation name, TextureAtlasSprite sprite) {
        texturesByName.put(name, sprite);
    }

    /** The sprite of that name; for a name the atlas does not hold, its missing sprite, as in the game. */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite != null ? sprite : location.equals(f_118259_) ? MissingTextureAtlasSprite.blockSprite()
                : texturesByName.computeIfAbsent(MissingTextureAtlasSprite.getLocation(),
                        id -> new TextureAtlasSprite(location, MissingTextureAtlasSprite.create(), 16, 16, 0, 0));
    }
}
