// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader (host type; the world's registries read from its data packs).
package net.minecraft.resources;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import net.minecraft.core.Registry;
import net.minecraft.server.packs.resources.ResourceManager;

/** Loads a registry of data (the biomes, worldgen/biome) as a world loads its packs, before its dimensions. */
public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    /**
     * Host: each data/<namespace>/<the registry's path>/<path>.json of the packs, decoded by the registry's codec, is
     * its entry <namespace>:<path>; a file that does not decode stops the world's load, as in the game.
     */
    public static <E> Registry<E> load(ResourceManager packs, ResourceKey<? extends Registry<E>> key, Codec<E> codec) {
        Registry<E> registry = new Registry<>(key);
        FileToIdConverter files = FileToIdConverter.m_246568_(key.m_135782_().m_135815_());
        files.m_247457_(packs).forEach((file, resource) -> {
            try (Reader reader = resource.m_215508_()) {
                registry.register(files.m_245273_(file), codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                        .getOrThrow(false, error -> {
                            throw new IllegalStateException("Failed to parse " + file + " from " + resource.m_215506_() + ": " + error);
                        }));
            } catch (IOException e) {
                throw new UncheckedIOException("Couldn't read " + file, e);
            }
        });
        return registry;
    }
}
