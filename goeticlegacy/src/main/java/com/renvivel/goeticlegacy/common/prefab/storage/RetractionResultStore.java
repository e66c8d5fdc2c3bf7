package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Result intents of retractions and capture jobs. An intent is created when the job is accepted
 * and records the blueprint revision expected at that time; the captured manifest is published
 * into it once, when capture has finished.
 */
public final class RetractionResultStore {
    private final Path directory;

    public RetractionResultStore(Path directory) {
        this.directory = Objects.requireNonNull(directory).toAbsolutePath().normalize();
    }

    public static RetractionResultStore inWorld(Path worldRoot) {
        return new RetractionResultStore(worldRoot.resolve("data/goeticlegacy/prefab/retraction_results"));
    }

    /** A result is null until publish stores the captured manifest. */
    public record Intent(UUID retractionId, long expectedRevision, @Nullable StructureRef.Manifest result) {
        public Intent {
            Objects.requireNonNull(retractionId, "retractionId");
        }
    }

    /** Creates the intent, or returns the stored one unchanged when it already exists. */
    public synchronized Intent beginOrGet(UUID retractionId, long expectedRevision) throws IOException {
        Intent existing = load(retractionId);
        if (existing != null) return existing;
        Intent created = new Intent(retractionId, expectedRevision, null);
        save(created);
        return created;
    }

    /**
     * Stores the result of an existing intent. Publishing the same manifest again is accepted, a
     * different one is refused.
     */
    public synchronized Intent publish(UUID retractionId, StructureRef.Manifest result) throws IOException {
        Objects.requireNonNull(result, "result");
        Intent intent = load(retractionId);
        if (intent == null) throw new IOException("Retraction result intent is missing: " + retractionId);
        if (intent.result() != null) {
            if (!intent.result().equals(result)) {
                throw new IOException("Retraction result already published: " + retractionId);
            }
            return intent;
        }
        Intent published = new Intent(retractionId, intent.expectedRevision(), result);
        save(published);
        return published;
    }

    public synchronized @Nullable Intent load(UUID retractionId) throws IOException {
        Path path = pathFor(retractionId);
        if (!Files.exists(path)) return null;
        CompoundTag tag = NbtIo.m_128937_(path.toFile());
        if (tag == null || tag.m_128451_("FormatVersion") != 1 || !tag.m_128403_("RetractionId")
                || !retractionId.equals(tag.m_128342_("RetractionId"))) {
            throw new IOException("Invalid retraction result intent: " + path);
        }
        StructureRef.Manifest result = tag.m_128441_("Result")
                ? new StructureRef.Manifest(tag.m_128461_("Result")) : null;
        return new Intent(retractionId, tag.m_128454_("ExpectedRevision"), result);
    }

    private void save(Intent intent) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", 1);
        tag.m_128362_("RetractionId", intent.retractionId());
        tag.m_128356_("ExpectedRevision", intent.expectedRevision());
        if (intent.result() != null) tag.m_128359_("Result", intent.result().blobId());
        AtomicNbtFiles.writeCompressed(pathFor(intent.retractionId()), tag);
    }

    private Path pathFor(UUID retractionId) {
        return directory.resolve(retractionId + ".nbt");
    }
}
