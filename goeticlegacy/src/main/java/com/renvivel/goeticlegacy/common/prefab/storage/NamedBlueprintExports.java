/*
 * Periodically exports captured blueprints from the world's registry as named gzip NBT files under
 * the config directory, on a single background daemon thread. The server tick handler scans up to
 * 32 records per pass in round-robin order through a shared cursor. It submits at most one export,
 * and only once the previous Future is done. The export task records an outcome string per key in
 * RESULTS, which status combines with checks of the disk. The stopping handler shuts the worker
 * down and resets all shared state, so the next server session starts with nothing attempted.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.nbt.NbtIo;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NamedBlueprintExports {
    private static final Logger LOGGER = LoggerFactory.getLogger(NamedBlueprintExports.class);
    /**
     * Cap on the uncompressed NBT bytes BudgetOutput accepts during the trial serialization: 8
     * MiB, or 8,388,608 bytes.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /**
     * Keys already submitted this session, touched only by tick and stop; entries stay until stop,
     * so a failed export is not retried.
     */
    private static final Set<String> ATTEMPTED = new HashSet<>();
    /**
     * Written by the worker thread and read by status, hence the concurrent map.
     */
    private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();
    private static ExecutorService worker;
    /**
     * The single in-flight export; tick submits nothing new until it reports done.
     */
    private static Future<?> active;
    /**
     * Grows across ticks; floorMod maps it into range even after the list shrinks or the int wraps
     * negative.
     */
    private static int cursor;

    private NamedBlueprintExports() { }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Skips the START phase, every value of m_129921_ not divisible by 20, a configured limit
        // of zero (the feature is off), and any tick while an export still runs.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 20 != 0
                || Config.PREFAB_CONFIG.namedExportMaxBlocks.get() == 0
                || active != null && !active.isDone()) {
            return;
        }
        // Without a runtime there is no world root or blob store to export from.
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            return;
        }
        // A fixed copy, so indexing by cursor sees a stable list for this pass.
        List<BlueprintRecord> records = List.copyOf(
                BlueprintRegistrySavedData.get(event.getServer().m_129783_()).all());
        if (records.isEmpty()) {
            return;
        }
        // Visits at most 32 records; with 5 records and cursor 7 it checks indices 2, 3, 4, 0, 1
        // and leaves cursor at 12.
        for (int count = 0; count < Math.min(32, records.size()); count++) {
            BlueprintRecord record = records.get(Math.floorMod(cursor++, records.size()));
            if (record.lifecycle() == BlueprintLifecycle.BROKEN
                    || record.traits().origin() != BlueprintOrigin.CAPTURED
                    || !(record.structure() instanceof StructureRef.Manifest manifest)) {
                continue;
            }
            String key = key(record, manifest);
            // add returns false for a key seen before, so each blueprint/blob/name combination is
            // tried once per session.
            if (!ATTEMPTED.add(key)) {
                continue;
            }
            if (worker == null) {
                // A daemon thread, so a pending export does not keep the JVM alive.
                worker = Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "goeticlegacy-named-blueprints");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            // Read on the server thread and handed to the task by value.
            int maxBlocks = Config.PREFAB_CONFIG.namedExportMaxBlocks.get();
            active = worker.submit(() -> export(runtime.worldRoot(), runtime.blobs(), record, manifest, maxBlocks));
            // Stops after one submission; the remaining records wait for later passes.
            return;
        }
    }

    private static void export(Path world,
            StructureBlobStore blobs,
            BlueprintRecord record,
            StructureRef.Manifest ref,
            int maxBlocks) {
        String key = key(record, ref);
        try {
            StructureManifest manifest = new StructureBundleImporter(blobs).load(ref);
            // Any axis over 64, or a block total over maxBlocks, leaves the blueprint for
            // on-demand export; summing as long avoids int overflow across pieces.
            if (manifest.size().m_123341_() > 64 || manifest.size().m_123342_() > 64 || manifest.size().m_123343_() > 64
                    || manifest.pieces().stream().mapToLong(StructurePiece::blockCount).sum() > maxBlocks) {
                RESULTS.put(key, "on_demand");
                return;
            }
            // One budget spans all pieces, so the 8 MiB cap covers their combined size; the bytes
            // are only counted, never kept.
            BudgetOutput budget = new BudgetOutput();
            for (StructurePiece piece : manifest.pieces()) {
                NbtIo.m_128941_(blobs.get(piece.content()), new DataOutputStream(budget));
            }
            Path target = target(world, record, ref);
            // An existing file counts as saved, since PortableBlueprintFiles.write refuses to
            // overwrite.
            if (Files.exists(target)) {
                RESULTS.put(key, "server_saved");
                return;
            }
            JsonObject metadata = new JsonObject();
            metadata.addProperty("displayName", record.displayName());
            PortableBlueprintFiles.write(target, new StructureBundleExporter(blobs).export(ref), metadata);
            RESULTS.put(key, "server_saved");
            LOGGER.info("[PrefabArchive] Named building NBT saved in server config: blueprint={} file={}",
                    record.blueprintId(), target);
        } catch (Exception failure) {
            RESULTS.put(key, "export_failed");
            LOGGER.warn("[PrefabArchive] Named NBT export deferred/failed; authoritative building remains intact, use archive export: blueprint={} reason={}",
                    record.blueprintId(), failure.toString());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        if (worker != null) {
            worker.shutdown();
        }
        // shutdown stops new tasks but does not interrupt a running export; clearing the field
        // makes the next session create a fresh executor.
        worker = null;
        active = null;
        ATTEMPTED.clear();
        RESULTS.clear();
        cursor = 0;
    }

    public static String status(Path world, BlueprintRecord record) {
        if (record.traits().origin() != BlueprintOrigin.CAPTURED
                || !(record.structure() instanceof StructureRef.Manifest ref)) return "on_demand";
        // Order matters: a file on disk reports server_saved even when the feature is off, and a
        // blueprint with no result yet reports queued.
        if (Files.isRegularFile(target(world, record, ref))) return "server_saved";
        if (Config.PREFAB_CONFIG.namedExportMaxBlocks.get() == 0) return "on_demand";
        return RESULTS.getOrDefault(key(record, ref), "queued");
    }

    private static String key(BlueprintRecord record, StructureRef.Manifest ref) {
        // A new capture or a rename yields a different key and so a new export attempt.
        return record.blueprintId() + "/" + ref.blobId() + "/" + record.displayName();
    }

    private static Path target(Path world, BlueprintRecord record, StructureRef.Manifest ref) {
        // A name-based UUID of the world path, cut to 12 characters, gives each world its own
        // folder.
        String worldId = UUID.nameUUIDFromBytes(world.toString().getBytes(StandardCharsets.UTF_8)).toString()
                .substring(0, 12);
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // e.g. "Old Tower!" becomes "Old_Tower_".
        String name = record.displayName().replaceAll("[^\\p{L}\\p{N}_-]", "_");
        // Only an empty display name can be blank here, since each character maps to itself or an
        // underscore.
        if (name.isBlank()) name = "building";
        if (name.length() > 48) name = name.substring(0, 48);
        return FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/captures/named")
                .resolve(worldId)
                .resolve(name + "__" + record.blueprintId().toString().substring(0, 8)
                        + "__" + ref.blobId().substring(0, 12) + ".nbt");
    }

    /**
     * Counting sink that stores nothing and throws once the running total passes MAX_BYTES, which
     * ends serialization early.
     */
    private static final class BudgetOutput extends OutputStream {
        private int bytes;

        @Override
        public void write(int b) throws IOException {
            check(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            check(len);
        }

        private void check(int count) throws IOException {
            // addExact throws ArithmeticException on int overflow instead of wrapping to a small
            // total.
            bytes = Math.addExact(bytes, count);
            if (bytes > MAX_BYTES) {
                throw new IOException("Automatic export exceeds 8 MiB decoded NBT budget");
            }
        }
    }
}
