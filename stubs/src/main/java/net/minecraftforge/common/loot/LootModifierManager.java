// Stand-in for Forge's net.minecraftforge.common.loot.LootModifierManager (host type; the global loot modifiers loaded with a server's data).
package net.minecraftforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;
import org.slf4j.Logger;

/**
 * Reads data/forge/loot_modifiers/global_loot_modifiers.json ("replace", "entries") and, in the
 * listed order, each data/&lt;namespace&gt;/loot_modifiers/&lt;path&gt;.json it names, decoded by the codec
 * its "type" names in the modifier serializer registry. A modifier the list does not name is not
 * loaded; one that can't be read is logged and left out.
 */
public class LootModifierManager extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation LIST = new ResourceLocation("forge", "loot_modifiers/global_loot_modifiers.json");
    private static final FileToIdConverter FILES = FileToIdConverter.m_246568_("loot_modifiers");

    private Map<ResourceLocation, IGlobalLootModifier> registeredLootModifiers = Map.of();

    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> files = new HashMap<>();
        FILES.m_247457_(manager).forEach((file, resource) -> {
            try (Reader reader = resource.m_215508_()) {
                files.put(FILES.m_245273_(file), JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse data file {}", file, e);
            }
        });
        return files;
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<ResourceLocation> locations = new ArrayList<>();
        // This stub reads the list only from the highest-priority data pack, so "replace" only
        // ever clears an empty list; Forge reads the list from every pack in order and merges
        // their entries unless a later pack sets replace.
        manager.m_213713_(LIST).ifPresent(resource -> {
            try (Reader reader = resource.m_215508_()) {
                JsonObject list = JsonParser.parseReader(reader).getAsJsonObject();
                if (list.get("replace").getAsBoolean()) locations.clear();
                for (JsonElement entry : list.getAsJsonArray("entries")) {
                    ResourceLocation location = new ResourceLocation(entry.getAsString());
                    locations.remove(location);
                    locations.add(location);
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't read global loot modifier list {} in data pack {}", LIST, resource.m_215506_(), e);
            }
        });
        Map<ResourceLocation, IGlobalLootModifier> modifiers = new LinkedHashMap<>();
        for (ResourceLocation location : locations) {
            try {
                JsonElement json = files.get(location);
                ResourceLocation type = new ResourceLocation(GsonHelper.m_13906_(json.getAsJsonObject(), "type"));
                Codec<?> codec = RegistryManager.get(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS).getValue(type);
                if (codec == null) throw new IllegalArgumentException("Unknown loot modifier type " + type);
                codec.parse(JsonOps.INSTANCE, json)
                        .resultOrPartial(error -> LOGGER.warn("Could not decode GlobalLootModifier with json id {} - error: {}", location, error))
                        .ifPresent(modifier -> modifiers.put(location, (IGlobalLootModifier) modifier));
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't parse loot modifier {}", location, e);
            }
        }
        registeredLootModifiers = modifiers;
    }

    public Collection<IGlobalLootModifier> getAllLootMods() {
        return registeredLootModifiers.values();
    }
}
