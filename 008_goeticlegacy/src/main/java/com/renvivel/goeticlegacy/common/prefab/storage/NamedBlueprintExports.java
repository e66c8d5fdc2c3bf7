/*
 * Queues automatic copies of small captured manifest blueprints into a per-world folder under the
 * Forge config directory. Every 20 server ticks, tick steps a shared round-robin cursor over the
 * registry and sends the first unattempted eligible record to a single daemon worker, so at most
 * one export runs at a time. export checks size limits and an NBT byte budget, then writes the
 * file and records an outcome in RESULTS, which status reads. stop shuts the worker down and
 * resets all static state.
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

import javax.annotation.Nullable;

import net.minecraft.nbt.NbtIo;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues named captured buildings through a hard decoded-NBT budget before copying their manifest
 * members into GoeticLegacy's server config directory. The world archive remains canonical and
 * available for larger structures.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NamedBlueprintExports {
    private static final Logger LOGGER = LoggerFactory.getLogger(NamedBlueprintExports.class);
    /**
     * Budget of 8 × 1024 × 1024 = 8,388,608 re-encoded NBT bytes across all pieces.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Keys already sent to the worker; only tick and stop read or change it.
     */
    private static final Set<String> ATTEMPTED = new HashSet<>();
    /**
     * Concurrent because the worker thread writes outcomes while status reads them.
     */
    private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();
    @Nullable private static ExecutorService worker;
    @Nullable private static Future<?> active;
    /**
     * Kept across scans so each scan resumes where the last stopped; floorMod keeps the index in
     * range even after the int wraps negative.
     */
    private static int cursor;

    private NamedBlueprintExports() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // A max-blocks setting of 0 disables exports entirely.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0
                || Config.read(Config.PREFAB_CONFIG.namedExportMaxBlocks) == 0 || (active != null && !active.isDone())) {
            return;
        }
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) return;
        List<BlueprintRecord> records = List.copyOf(BlueprintRegistrySavedData
                .get(event.getServer().m_129783_()).all());
        if (records.isEmpty()) return;
        // Looks at no more than 32 records per scan; with 100 records and cursor 90 it visits 90
        // to 99, then 0 to 21.
        for (int count = 0; count < Math.min(32, records.size()); count++) {
            BlueprintRecord record = records.get(Math.floorMod(cursor++, records.size()));
            if (record.lifecycle() == BlueprintLifecycle.BROKEN
                    || record.traits().origin() != BlueprintOrigin.CAPTURED
                    || !(record.structure() instanceof StructureRef.Manifest manifest)) continue;
            String key = key(record, manifest);
            // Succeeds only the first time a key is seen, so a failed export is not retried until
            // stop clears the set.
            if (ATTEMPTED.add(key)) {
                if (worker == null) {
                    // Created lazily; the thread is a daemon, so it does not keep the JVM alive.
                    worker = Executors.newSingleThreadExecutor(task -> {
                        Thread thread = new Thread(task, "goeticlegacy-named-blueprints");
                        thread.setDaemon(true);
                        return thread;
                    });
                }
                int maxBlocks = Config.read(Config.PREFAB_CONFIG.namedExportMaxBlocks);
                active = worker.submit(() -> export(runtime.worldRoot(), runtime.blobs(), record, manifest, maxBlocks));
                // Returns after one submission, so each scan queues at most one export.
                return;
            }
        }
    }

    private static void export(Path world, StructureBlobStore blobs, BlueprintRecord record,
                               StructureRef.Manifest ref, int maxBlocks) {
        String key = key(record, ref);
        try {
            StructureManifest manifest = new StructureBundleImporter(blobs).load(ref);
            // Any side over 64 or a total block count over maxBlocks marks the record on_demand
            // and writes nothing.
            if (manifest.size().m_123341_() > 64 || manifest.size().m_123342_() > 64
                    || manifest.size().m_123343_() > 64
                    || manifest.pieces().stream().mapToLong(piece -> piece.blockCount()).sum() > maxBlocks) {
                RESULTS.put(key, "on_demand");
                return;
            }
            // Re-encodes every piece into a counting sink only to enforce MAX_BYTES; going over
            // throws and ends up as export_failed.
            BudgetOutput budget = new BudgetOutput();
            for (StructurePiece piece : manifest.pieces()) {
                NbtIo.m_128941_(blobs.get(piece.content()), new DataOutputStream(budget));
            }
            Path target = target(world, record, ref);
            // An existing file is never overwritten and counts as saved.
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
        // shutdown lets a running export finish; the reset means the next server start scans from
        // scratch.
        if (worker != null) worker.shutdown();
        worker = null;
        active = null;
        ATTEMPTED.clear();
        RESULTS.clear();
        cursor = 0;
    }

    public static String status(Path world, BlueprintRecord record) {
        if (record.traits().origin() != BlueprintOrigin.CAPTURED
                || !(record.structure() instanceof StructureRef.Manifest ref)) return "on_demand";
        // A file on disk takes priority over any in-memory outcome; queued covers records that
        // were never attempted or are still running.
        if (Files.isRegularFile(target(world, record, ref))) return "server_saved";
        if (Config.read(Config.PREFAB_CONFIG.namedExportMaxBlocks) == 0) return "on_demand";
        return RESULTS.getOrDefault(key(record, ref), "queued");
    }

    private static String key(BlueprintRecord record, StructureRef.Manifest ref) {
        // The display name is part of the key, so renaming a blueprint makes it eligible for
        // another attempt.
        return record.blueprintId() + "/" + ref.blobId() + "/" + record.displayName();
    }

    private static Path target(Path world, BlueprintRecord record, StructureRef.Manifest ref) {
        // Name-based UUID of the world path string, cut to 12 characters, so each world path maps
        // to a stable folder.
        String worldId = UUID.nameUUIDFromBytes(world.toString().getBytes(StandardCharsets.UTF_8))
                .toString().substring(0, 12);
        // Every character that is not a letter, digit, underscore or hyphen becomes an underscore,
        // so "Old Mill!" becomes "Old_Mill_".
        String name = record.displayName().replaceAll("[^\\p{L}\\p{N}_-]", "_");
        if (name.isBlank()) name = "building";
        if (name.length() > 48) name = name.substring(0, 48);
        return FMLPaths.CONFIGDIR.get().resolve("goeticlegacy/captures/named").resolve(worldId)
                .resolve(name + "__" + record.blueprintId().toString().substring(0, 8)
                        + "__" + ref.blobId().substring(0, 12) + ".nbt");
    }

    /**
     * Discards every byte and only counts them, throwing once the running total passes MAX_BYTES.
     */
    private static final class BudgetOutput extends OutputStream {
        private int bytes;
        @Override public void write(int b) throws IOException {check(1);}
        @Override public void write(byte[] b, int off, int len) throws IOException {check(len);}
        private void check(int count) throws IOException {
            bytes = Math.addExact(bytes, count);
            if (bytes > MAX_BYTES) throw new IOException("Automatic export exceeds 8 MiB decoded NBT budget");
        }
    }
}
