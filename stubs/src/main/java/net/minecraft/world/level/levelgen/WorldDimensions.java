// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions (host type; the dimensions a world starts with).
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/** The world's dimensions as its data packs load them, before its server makes a level of each. */
public final class WorldDimensions {
    private WorldDimensions() {
    }

    /**
     * Host: the dimensions of the world's settings, then each data/<namespace>/dimension/<path>.json of the packs
     * that they don't hold: a level stem of its "type" (the dimension type data/<namespace>/dimension_type/<path>.json
     * of the packs) and its "generator", decoded by the codec the chunk generator registry holds under the
     * generator's "type", with the world's registries (RegistryOps: a flat generator's biome is the biome registry's).
     * A dimension that does not decode stops the world's load, as in the game.
     */
    public static Map<ResourceKey<Level>, LevelStem> withPacks(Map<ResourceKey<Level>, LevelStem> settings, ResourceManager packs,
            RegistryAccess registries) {
        Map<ResourceKey<Level>, LevelStem> dimensions = new LinkedHashMap<>(settings);
        FileToIdConverter files = FileToIdConverter.m_246568_("dimension");
        files.m_247457_(packs).forEach((file, resource) -> {
            ResourceLocation id = files.m_245273_(file);
            var stem = read(packs, file).getAsJsonObject();
            ResourceLocation type = new ResourceLocation(stem.get("type").getAsString());
            DimensionType dimensionType = decode(DimensionType.CODEC, JsonOps.INSTANCE, read(packs,
                    new ResourceLocation(type.m_135827_(), "dimension_type/" + type.m_135815_() + ".json")), id);
            JsonElement generator = stem.get("generator");
            Codec<?> codec = BuiltInRegistries.f_256914_.m_7745_(
                    new ResourceLocation(generator.getAsJsonObject().get("type").getAsString()));
            if (codec == null) {
                throw new IllegalStateException("Unknown chunk generator type in dimension " + id + ": " + generator);
            }
            dimensions.putIfAbsent(ResourceKey.m_135785_(Registries.f_256858_, id),
                    new LevelStem(dimensionType, (ChunkGenerator) decode(codec, RegistryOps.create(JsonOps.INSTANCE, registries), generator, id)));
        });
        return dimensions;
    }

    private static JsonElement read(ResourceManager packs, ResourceLocation file) {
        try (Reader reader = packs.m_215593_(file).m_215508_()) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't read " + file, e);
        }
    }

    private static <T> T decode(Codec<T> codec, DynamicOps<JsonElement> ops, JsonElement json, ResourceLocation dimension) {
        return codec.parse(ops, json).getOrThrow(false, error -> {
            throw new IllegalStateException("Dimension " + dimension + " failed to load: " + error);
        });
    }
}
