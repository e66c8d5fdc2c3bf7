/*
 * Keeps one NBT record per core asset in a directory and caches them in memory, indexed by stone
 * position and by bound core UUID. Opening the ledger creates or checks world.nbt, which holds the
 * ledger's world UUID, then loads, validates and indexes every asset file. Any conflict aborts
 * opening. `commit` applies optimistic revision checks, stamps the bookkeeping fields and
 * validates the result. It then writes the file atomically and re-indexes the asset. A failed
 * write seals the ledger, and while sealed it refuses reads and writes until reopened.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public final class CoreLedger implements AutoCloseable {
    /**
     * MAX_ASSETS is checked both when loading and when creating an asset. MAX_RECORD_BYTES bounds
     * each file at 256 KiB on read and write.
     */
    public static final int MAX_ASSETS = 4096;
    public static final int MAX_RECORD_BYTES = 262144;

    /**
     * `validate` rejects any record whose Phase string is not one of these names.
     */
    public enum Phase {
        INTAKE_PENDING,
        PORTABLE,
        UNBOUND_STONE,
        DORMANT,
        ACTIVATING,
        ACTIVE,
        RETURNING,
        RESTORING,
        REBUILD_COOLDOWN,
        UNRESOLVED,
        CLOSED
    }

    private final Path directory;
    private final UUID world;
    /**
     * The authoritative in-memory copy of each asset, keyed by asset UUID. Callers only ever
     * receive copies.
     */
    private final Map<UUID, CompoundTag> assets = new HashMap<>();
    /**
     * The key is the dimension plus ":" plus the packed StonePos long. CLOSED and PORTABLE assets
     * reserve no position.
     */
    private final Map<String, UUID> positions = new HashMap<>();
    /**
     * Maps a bound core UUID to the asset that owns it. CLOSED assets release their core.
     */
    private final Map<UUID, UUID> cores = new HashMap<>();
    private boolean healthy = true;

    public CoreLedger(Path directory) throws IOException {
        this.directory = directory;
        Files.createDirectories(directory);
        Path metadata = directory.resolve("world.nbt");
        // A directory that has files but no metadata is refused, so a new world UUID is never
        // minted over existing assets.
        if (!Files.exists(metadata)) {
            try (Stream<Path> files = Files.list(directory)) {
                if (files.findAny().isPresent()) {
                    throw new IOException("Core metadata missing in nonempty store");
                }
            }
            CompoundTag meta = new CompoundTag();
            meta.m_128405_("Version", 1);
            meta.m_128362_("World", UUID.randomUUID());
            writeAtomic(metadata, meta);
        }
        CompoundTag meta = readFile(metadata);
        if (meta.m_128451_("Version") != 1 || !meta.m_128403_("World")) {
            throw new IOException("Invalid core metadata");
        }
        this.world = meta.m_128342_("World");
        // Each file must validate and be named after its own Asset UUID. Duplicates and more than
        // MAX_ASSETS files abort loading, as do index conflicts.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.asset.nbt")) {
            for (Path assetPath : files) {
                CompoundTag record = readFile(assetPath);
                validate(record);
                UUID id = record.m_128342_("Asset");
                if (!assetPath.getFileName().toString().equals(id + ".asset.nbt") || assets.putIfAbsent(id, record) != null || assets.size() > MAX_ASSETS) {
                    throw new IOException("Conflicting or excessive core assets");
                }
                index(id, record);
            }
        }
    }

    public UUID world() {
        return world;
    }

    public boolean healthy() {
        return healthy;
    }

    /**
     * Same effect as a failed commit: reads return empty and commits throw until the ledger is
     * reopened.
     */
    void seal() {
        healthy = false;
    }

    /**
     * Returns a copy, so callers cannot change the cached record without going through `commit`.
     */
    public Optional<CompoundTag> get(UUID id) {
        return healthy && assets.containsKey(id) ? Optional.of(assets.get(id).m_6426_()) : Optional.empty();
    }

    public List<CompoundTag> records() {
        return healthy ? assets.values().stream().map(CompoundTag::m_6426_).toList() : List.of();
    }

    /**
     * Position is the packed block position long, used in the same key form as `index`.
     */
    public Optional<CompoundTag> at(String dimension, long position) {
        UUID id = positions.get(dimension + ":" + position);
        return id == null ? Optional.empty() : get(id);
    }

    public Optional<CompoundTag> core(UUID core) {
        UUID id = cores.get(core);
        return id == null ? Optional.empty() : get(id);
    }

    /**
     * Throws if another asset already holds the same core or the same dimension/position key. This
     * is how loading detects two files claiming one slot.
     */
    private void index(UUID id, CompoundTag record) throws IOException {
        if (!record.m_128461_("Phase").equals("CLOSED") && record.m_128403_("Core")) {
            UUID previous = cores.putIfAbsent(record.m_128342_("Core"), id);
            if (previous != null && !previous.equals(id)) {
                throw new IOException("Conflicting core identities");
            }
        }
        if (record.m_128461_("Phase").equals("CLOSED") || record.m_128461_("Phase").equals("PORTABLE")) return;
        String key = record.m_128461_("Dimension") + ":" + record.m_128454_("StonePos");
        UUID previous = positions.putIfAbsent(key, id);
        if (previous != null && !previous.equals(id)) {
            throw new IOException("Conflicting core source positions");
        }
    }

    /**
     * Optimistic update: `expected` must equal the stored Revision, or -1 for a new asset.
     * Creating an asset with expected -1 gives Revision 0, and committing it again with 0 gives 1.
     */
    public CompoundTag commit(UUID id, long expected, CompoundTag intended) throws IOException {
        if (!healthy) throw new IOException("Core store unavailable");
        CompoundTag current = assets.get(id);
        if ((current == null ? -1L : current.m_128454_("Revision")) != expected) throw new IOException("Stale core revision");
        if (current == null && assets.size() >= MAX_ASSETS) throw new IOException("Core asset capacity reached");
        // Version, World, Asset and Revision are always overwritten here, so callers cannot forge
        // them.
        CompoundTag next = intended.m_6426_();
        next.m_128405_("Version", 3);
        next.m_128362_("World", world);
        next.m_128362_("Asset", id);
        next.m_128356_("Revision", expected + 1);
        validate(next);
        // Both reservation checks run before anything is written. A clash throws here and leaves
        // the ledger healthy.
        UUID coreOccupant = next.m_128403_("Core") ? cores.get(next.m_128342_("Core")) : null;
        if (!next.m_128461_("Phase").equals("CLOSED") && coreOccupant != null && !coreOccupant.equals(id)) {
            throw new IOException("Core identity already owns stock");
        }
        String key = next.m_128461_("Dimension") + ":" + next.m_128454_("StonePos");
        UUID occupant = positions.get(key);
        if (!Set.of("PORTABLE", "CLOSED").contains(next.m_128461_("Phase")) && occupant != null && !occupant.equals(id)) {
            throw new IOException("Core source already reserved");
        }
        // Once the write starts, any failure seals the ledger, because the file on disk may no
        // longer match memory. Old index entries for this asset are dropped before re-indexing so
        // a moved asset frees its previous slot.
        try {
            writeAtomic(directory.resolve(id + ".asset.nbt"), next);
            assets.put(id, next);
            positions.values().removeIf(id::equals);
            cores.values().removeIf(id::equals);
            index(id, next);
            return next.m_6426_();
        } catch (IOException | RuntimeException ex) {
            healthy = false;
            throw new IOException("Core commit uncertain; store quarantined until reopen", ex);
        }
    }

    void validate(CompoundTag tag) throws IOException {
        // The numbers are NBT tag type ids: 4 is long, 8 is string, 10 is compound and 3 is int.
        // Dimension must parse as a resource location.
        if (tag.m_128451_("Version") < 1 || tag.m_128451_("Version") > 3 || !tag.m_128403_("World") || !world.equals(tag.m_128342_("World"))
                || !tag.m_128403_("Asset") || !tag.m_128403_("Nonce") || !tag.m_128403_("Owner")
                || !tag.m_128425_("Revision", 4) || tag.m_128454_("Revision") < 0 || tag.m_128461_("Phase").isEmpty()
                || !tag.m_128425_("Dimension", 8) || ResourceLocation.m_135820_(tag.m_128461_("Dimension")) == null
                || !tag.m_128425_("StonePos", 4) || !tag.m_128425_("Role", 8) || !tag.m_128425_("Stone", 10)) {
            throw new IOException("Invalid core asset record");
        }
        try {
            Phase.valueOf(tag.m_128461_("Phase"));
            StatueRole.valueOf(tag.m_128461_("Role"));
        } catch (IllegalArgumentException ex) {
            throw new IOException("Unknown core phase", ex);
        }
        if (tag.m_128441_("SoulSource") && (!tag.m_128425_("SoulSource", 10)
                || !CoreSoulSupply.valid(CoreSoulSupply.source(tag)))) {
            throw new IOException("Invalid core soul source");
        }
        if (tag.m_128451_("HealCredit") < 0 || tag.m_128451_("HealCredit") > 99) {
            throw new IOException("Invalid paid healing credit");
        }
        // A bound core must sit directly below the stone. Without a core, the record must be
        // PORTABLE, UNBOUND_STONE or CLOSED, or UNRESOLVED during a place or extract operation.
        if (tag.m_128403_("Core")) {
            if (!tag.m_128425_("CorePos", 4)
                    || !BlockPos.m_122022_(tag.m_128454_("CorePos")).m_7494_().equals(BlockPos.m_122022_(tag.m_128454_("StonePos")))) {
                throw new IOException("Invalid core source position");
            }
        } else if (!Set.of("PORTABLE", "UNBOUND_STONE", "CLOSED").contains(tag.m_128461_("Phase"))
                && (!"UNRESOLVED".equals(tag.m_128461_("Phase")) || !Set.of("PLACE", "EXTRACT", "PLACE_CORE", "EXTRACT_CORE").contains(tag.m_128461_("Operation")))) {
            throw new IOException("Bound core identity missing");
        }
        // Live phases need a Member UUID plus Body and Birth snapshots.
        if (Set.of("ACTIVATING", "ACTIVE", "RETURNING").contains(tag.m_128461_("Phase"))
                && (!tag.m_128403_("Member") || !tag.m_128425_("Body", 10) || !tag.m_128425_("Birth", 10))) {
            throw new IOException("Core member reservation missing");
        }
        if (tag.m_128461_("Role").equals("CAVALRY")
                && Set.of("ACTIVATING", "ACTIVE", "RETURNING").contains(tag.m_128461_("Phase"))) {
            // A single-body cavalry needs MountedBirth, no HorseMember and body format 3. A pair
            // needs HorseBirth, and needs a HorseMember and HorseBody unless the horse is lost.
            // The horse member must also differ from the rider.
            if (CoreCavalryStock.single(tag)) {
                if (!tag.m_128425_("MountedBirth", 10) || tag.m_128403_("HorseMember")
                        || tag.m_128469_("Body").m_128451_("CavalryBodyVersion") != 3) {
                    throw new IOException("Core single cavalry reservation missing");
                }
            } else if (!tag.m_128425_("HorseBirth", 10) || (!tag.m_128471_("HorseLost")
                    && (!tag.m_128403_("HorseMember") || !tag.m_128425_("HorseBody", 10)))
                    || tag.m_128403_("HorseMember") && tag.m_128342_("HorseMember").equals(tag.m_128342_("Member"))) {
                throw new IOException("Core pair reservation missing");
            }
        }
        if ("UNRESOLVED".equals(tag.m_128461_("Phase")) && (!Set.of("PLACE", "EXTRACT", "PLACE_CORE", "EXTRACT_CORE").contains(tag.m_128461_("Operation"))
                || !tag.m_128403_("PreviousNonce"))) {
            throw new IOException("Invalid handle reservation");
        }
        // An unresolved placement must keep enough of the prior portable identity (owner,
        // dimension, stone position, and facing as an int if present) to be rolled back.
        if ("UNRESOLVED".equals(tag.m_128461_("Phase")) && Set.of("PLACE", "PLACE_CORE").contains(tag.m_128461_("Operation"))) {
            CompoundTag prior = tag.m_128469_("PriorPlacement");
            if (!prior.m_128403_("Owner") || !prior.m_128425_("Dimension", 8)
                    || !prior.m_128425_("StonePos", 4) || prior.m_128441_("Facing") && !prior.m_128425_("Facing", 3)
                    || ResourceLocation.m_135820_(prior.m_128461_("Dimension")) == null) {
                throw new IOException("Invalid prior portable identity");
            }
        }
        // Each snapshot present must be a compound, pass `bounded`, and have finite positive
        // Health.
        for (String key : List.of("Body", "Birth", "HorseBody", "HorseBirth", "MountedBirth")) {
            if (tag.m_128441_(key)) {
                if (!tag.m_128425_(key, 10)) throw new IOException("Invalid core body");
                CoreSnapshot.bounded(tag.m_128469_(key));
                float health = tag.m_128469_(key).m_128457_("Health");
                if (!Float.isFinite(health) || health <= 0.0F) throw new IOException("Invalid live stock health");
            }
        }
    }

    private static CompoundTag readFile(Path file) throws IOException {
        long length = Files.size(file);
        // Empty files and files over 256 KiB are rejected before parsing. Parsing is further
        // capped at 1 MiB by the accounter.
        if (length <= 0 || length > MAX_RECORD_BYTES) throw new IOException("Core record size out of bounds");
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            CompoundTag tag = NbtIo.m_128934_(in, new NbtAccounter(1024L * 1024L));
            // Extra bytes after the root compound make the whole file invalid.
            if (in.read() != -1) throw new IOException("Trailing core record data");
            return tag;
        }
    }

    /**
     * Serializes in memory first so the size limit is checked before anything touches disk.
     */
    private static void writeAtomic(Path destination, CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.m_128941_(tag, out);
        }
        if (bytes.size() > MAX_RECORD_BYTES) throw new IOException("Core record exceeds limit");
        // The temp file is made in the destination's own directory so the later atomic move stays
        // within one file system.
        Path temp = Files.createTempFile(destination.getParent(), ".core-", ".tmp");
        try {
        try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
            while (buffer.hasRemaining()) channel.write(buffer);
            // Forcing flushes both content and metadata before verification and the move.
            channel.force(true);
        }
        // Read the temp file back before it replaces the destination
        if (!tag.equals(readFile(temp))) throw new IOException("Core record verification failed");
        // The replace is atomic, so readers see either the old record or the new one, never a
        // partial file.
        Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException exception) {
            // On any failure the temp file is removed, and a delete error is attached to the
            // original exception instead of replacing it.
            try {
                Files.deleteIfExists(temp);
            } catch (IOException suppressed) {
                exception.addSuppressed(suppressed);
            }
            throw exception;
        }
    }

    @Override
    public void close() {
        // Closing seals the ledger and drops every cache. Reading again needs a fresh instance
        // built from disk.
        healthy = false;
        assets.clear();
        positions.clear();
        cores.clear();
    }
}
