// Stand-in for Forge's net.minecraftforge.client.event.RegisterTextureAtlasSpriteLoadersEvent (host type; records sprite loaders by id).
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.textures.ITextureAtlasSpriteLoader;
import net.minecraftforge.eventbus.api.Event;

public class RegisterTextureAtlasSpriteLoadersEvent extends Event {
    private final String modId;
    private final Map<ResourceLocation, ITextureAtlasSpriteLoader> loaders = new LinkedHashMap<>();

    /** The host passes the id of the mod whose bus this is posted on (the namespace of the ids). */
    public RegisterTextureAtlasSpriteLoadersEvent(String modId) {
        this.modId = modId;
    }

    public void register(String name, ITextureAtlasSpriteLoader loader) {
        ResourceLocation key = new ResourceLocation(modId, name);
        if (loaders.containsKey(key)) throw new IllegalStateException("Sprite loader " + key + " registered twice");
        loaders.put(key, loader);
    }

    /** Host: the loaders registered, by id. */
    public Map<ResourceLocation, ITextureAtlasSpriteLoader> getLoaders() {
        return Collections.unmodifiableMap(loaders);
    }
}
