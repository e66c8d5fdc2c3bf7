// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootDataManager (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/**
 * The loot data a server has loaded, by kind and id. The stand-in host loads no data packs, so it
 * starts empty.
 */
public class LootDataManager {
    private final Map<LootDataType<?>, Map<ResourceLocation, Object>> elements = new HashMap<>();

    /** Host: an element a loaded data pack supplies (a loot table, for instance). */
    public <T> void put(LootDataType<T> type, ResourceLocation id, T value) {
        elements.computeIfAbsent(type, t -> new HashMap<>()).put(id, value);
    }

    public LootTable m_278676_(ResourceLocation id) {
        Object table = elements.getOrDefault(LootDataType.f_278413_, Map.of()).get(id);
        return table instanceof LootTable lootTable ? lootTable : LootTable.f_79105_;
    }

    public Collection<ResourceLocation> m_278706_(LootDataType<?> type) {
        Set<ResourceLocation> keys = new LinkedHashSet<>(elements.getOrDefault(type, Map.of()).keySet());
        return keys;
    }
}
