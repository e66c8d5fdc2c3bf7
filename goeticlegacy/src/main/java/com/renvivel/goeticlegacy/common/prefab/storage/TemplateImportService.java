/*
 * Runs template imports on a single daemon thread and lets callers poll for the result without
 * blocking. One service is held in a static field. start closes any previous service, and stopping
 * and stopped act only for the server that owns it. request deduplicates work by key and throws
 * TemplateImportPendingException until the task finishes, then returns the result or rethrows the
 * failure. Failed or cancelled keys are dropped, so the next request starts a fresh import.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public final class TemplateImportService implements AutoCloseable {
    /**
     * Static helpers read this without locking.
     */
    private static volatile TemplateImportService active;

    private final MinecraftServer owner;
    private final StructureBlobStore blobs;
    private final TemplateAcquisitionPins pins;
    private final ExecutorService worker;
    /**
     * Keys are "format/contentHash" and are guarded by this service's monitor. Finished successful
     * tasks stay here until close, so repeat requests return at once.
     */
    private final Map<String, FutureTask<StructureRef.Manifest>> imports = new HashMap<>();
    private boolean closed;

    /**
     * Has no owner server, so stopping and stopped never match it.
     */
    TemplateImportService(StructureBlobStore blobs, ExecutorService worker) {
        this(null, blobs, worker);
    }

    private TemplateImportService(MinecraftServer owner, StructureBlobStore blobs, ExecutorService worker) {
        this.owner = owner;
        this.blobs = blobs;
        this.pins = new TemplateAcquisitionPins(blobs);
        this.worker = worker;
    }

    public static void start(MinecraftServer server, StructureBlobStore blobs) {
        if (active != null) {
            active.close();
        }
        // A daemon thread, so an unfinished import does not keep the JVM alive.
        active = new TemplateImportService(server, blobs, Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "goeticlegacy-template-imports");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * Closes the service but leaves it registered, so forStore still finds it and ensureOpen
     * rejects new work until stopped clears it.
     */
    public static void stopping(MinecraftServer server) {
        TemplateImportService service = active;
        if (service != null && service.owner == server) {
            service.close();
        }
    }

    public static void stopped(MinecraftServer server) {
        TemplateImportService service = active;
        if (service != null && service.owner == server) {
            service.close();
            active = null;
        }
    }

    @Nullable
    static TemplateImportService forStore(StructureBlobStore blobs) {
        TemplateImportService service = active;
        // Services are matched by blob store directory, not by store identity.
        return service != null && service.blobs.directory().equals(blobs.directory()) ? service : null;
    }

    public static boolean isImporting(StructureBlobStore blobs, String format, String contentHash) {
        TemplateImportService service = forStore(blobs);
        if (service == null) {
            return false;
        }
        synchronized (service) {
            FutureTask<StructureRef.Manifest> task = service.imports.get(format + "/" + contentHash);
            // True only while a task for this key exists and has not finished.
            return task != null && !task.isDone();
        }
    }

    public static boolean hasAcquisitionPin(StructureBlobStore blobs, UUID carrierId) {
        // Uses a fresh pin view over the store, so this works even with no active service.
        return new TemplateAcquisitionPins(blobs).contains(carrierId);
    }

    @Nullable
    TemplateAcquisitionPins.Pin pin(UUID carrierId) throws IOException {
        ensureOpen();
        return pins.load(carrierId);
    }

    TemplateAcquisitionPins.Pin pin(UUID carrierId, TemplateDescriptor descriptor) throws IOException {
        ensureOpen();
        return pins.remember(carrierId, descriptor);
    }

    synchronized StructureRef.Manifest request(TemplateDescriptor descriptor) throws IOException {
        // e.g. a descriptor with format "nbt" gets the key "nbt/" followed by its content hash.
        return request(descriptor.format() + "/" + descriptor.contentHash(),
                () -> TemplateContentFreezer.freezeNow(descriptor, blobs));
    }

    synchronized StructureRef.Manifest request(String key, Callable<StructureRef.Manifest> importTask)
            throws IOException {
        ensureOpen();
        FutureTask<StructureRef.Manifest> task = imports.get(key);
        // Only the first request for a key schedules work; later requests poll the same task.
        if (task == null) {
            task = new FutureTask<>(importTask);
            imports.put(key, task);
            worker.execute(task);
        }
        if (!task.isDone()) {
            // The caller is expected to ask again later; the task keeps running.
            throw new TemplateImportPendingException();
        }
        try {
            return task.get();
        } catch (ExecutionException failure) {
            // Dropping the failed task lets the next request retry. An IOException cause is
            // rethrown as is.
            imports.remove(key);
            Throwable cause = failure.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException("Template import failed: " + key, cause);
        } catch (CancellationException cancelled) {
            imports.remove(key);
            throw new IOException("Template import cancelled: " + key, cancelled);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before converting the interruption to an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while collecting template import", interrupted);
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Template imports are stopping");
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        // cancel(true) interrupts a running task; import code that polls ImportCancellation.check
        // sees this and stops.
        imports.values().forEach(task -> task.cancel(true));
        imports.clear();
        worker.shutdownNow();
    }
}
