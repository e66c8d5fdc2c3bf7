// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootDataManager (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

/**
 * The loot data a server has loaded, by kind and id: a data load replaces it with the loot tables
 * (data/&lt;namespace&gt;/loot_tables/**.json) of the server's resources. It starts empty.
 */
public class LootDataManager implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<LootDataType<?>, Map<ResourceLocation, Object>> elements = new HashMap<>();

    /** Host: an element a loaded data pack supplies (a loot table, for instance). */
    public <T> void put(LootDataType<T> type, ResourceLocation id, T value) {
        elements.computeIfAbsent(type, t -> new HashMap<>()).put(id, value);
    }

    /** Reads every loot table of the resources; a table that can't be read is logged and left out. */
    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
                                          ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> {
            FileToIdConverter files = FileToIdConverter.m_246568_(LootDataType.f_278413_.directory());
            Map<ResourceLocation, Object> tables = new HashMap<>();
            files.m_247457_(manager).forEach((file, resource) -> {
                ResourceLocation id = files.m_245273_(file);
                try (Reader reader = resource.m_215508_()) {
                    LootTable table = LootTable.fromJson(JsonParser.parseReader(reader).getAsJsonObject());
                    table.setLootTableId(id);
                    tables.put(id, table);
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't parse element {}:{}", LootDataType.f_278413_.directory(), id, e);
                }
            });
            return tables;
        }, backgroundExecutor).thenCompose(barrier::m_6769_).thenAcceptAsync(tables -> {
            elements.clear();
            elements.put(LootDataType.f_278413_, tables);
        }, gameExecutor);
    }

    public LootTable m_278676_(ResourceLocation id) {
        Object table = elements.getOrDefault(LootDataType.f_278413_, Map.of()).get(id);
        return table instanceof LootTable lootTable ? lootTable : LootTable.f_79105_;
    }

    public Collection<ResourceLocation> m_278706_(LootDataType<?> type) {
        return new LinkedHashSet<>(elements.getOrDefault(type, Map.of()).keySet());
    }
}
