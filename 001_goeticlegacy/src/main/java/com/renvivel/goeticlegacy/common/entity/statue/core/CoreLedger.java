/*
 * Persists one NBT record per asset in a directory bound to a single world id, loading every
 * record at construction into an asset map and two reverse indexes: source position to asset and
 * core identity to asset. Reads through get, records, at and core return nothing once the store is
 * unhealthy. commit does an optimistic revision check, validation and uniqueness checks, writes
 * the file atomically, then refreshes the indexes. A failure during that write quarantines the
 * store until it is reopened, and close likewise disables it and empties its maps.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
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

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public final class CoreLedger implements AutoCloseable {
	/**
	 * Highest record version accepted by validate and the one stamped on every commit; the
	 * world.nbt metadata uses its own fixed version 1.
	 */
	private static final int VERSION = 3;
	/**
	 * Enforced both when loading (more files than this fails the open) and when committing a new
	 * asset.
	 */
	public static final int MAX_ASSETS = 4_096;
	/**
	 * Applied in both readFile and writeAtomic, so a record that can be written can also be read
	 * back.
	 */
	public static final int MAX_RECORD_BYTES = 256 * 1024;

	public enum Phase {
		INTAKE_PENDING, PORTABLE, UNBOUND_STONE, DORMANT, ACTIVATING, ACTIVE, RETURNING, RESTORING, REBUILD_COOLDOWN,
		UNRESOLVED, CLOSED
	}

	private final Path directory;
	private final UUID world;
	private final Map<UUID, CompoundTag> assets = new HashMap<>();
	/**
	 * Keys are "dimension:packedPos" strings; at and index must build them the same way or lookups
	 * miss.
	 */
	private final Map<String, UUID> positions = new HashMap<>();
	private final Map<UUID, UUID> cores = new HashMap<>();
	/**
	 * Once false, reads return empty and commit throws; only a new instance resets it.
	 */
	private boolean healthy = true;

	public CoreLedger(Path directory) throws IOException {
		this.directory = directory;
		Files.createDirectories(directory);
		Path metadata = directory.resolve("world.nbt");
		// A fresh world id is minted only for an empty directory, so existing records are never
		// paired with a new id they would fail to validate against.
		if (!Files.exists(metadata)) {
			try (var files = Files.list(directory)) {
				if (files.findAny().isPresent())
					throw new IOException("Core metadata missing in nonempty store");
			}
			CompoundTag meta = new CompoundTag();
			meta.m_128405_("Version", 1);
			meta.m_128362_("World", UUID.randomUUID());
			writeAtomic(metadata, meta);
		}
		CompoundTag meta = readFile(metadata);
		if (meta.m_128451_("Version") != 1 || !meta.m_128403_("World"))
			throw new IOException("Invalid core metadata");
		world = meta.m_128342_("World");
		try (var files = Files.newDirectoryStream(directory, "*.asset.nbt")) {
			for (Path file : files) {
				CompoundTag record = readFile(file);
				validate(record);
				UUID id = record.m_128342_("Asset");
				// The file name must match the Asset id inside, and a repeated id or exceeding
				// MAX_ASSETS fails the whole open rather than skipping the file.
				if (!file.getFileName().toString().equals(id + ".asset.nbt")
						|| assets.putIfAbsent(id, record) != null || assets.size() > MAX_ASSETS)
					throw new IOException("Conflicting or excessive core assets");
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
	 * Quarantines the store like a failed commit, but unlike close it keeps the in-memory maps.
	 */
	void seal() {
		healthy = false;
	}

	public Optional<CompoundTag> get(UUID id) {
		return healthy && assets.containsKey(id) ? Optional.of(assets.get(id).m_6426_()) : Optional.empty();
	}

	public List<CompoundTag> records() {
		return healthy ? assets.values().stream().map(CompoundTag::m_6426_).toList() : List.of();
	}

	/**
	 * position is the packed block position, so the key matches the one index derives from
	 * StonePos.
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
	 * A non-CLOSED record holding a Core claims that core identity, and a record that is neither
	 * CLOSED nor PORTABLE claims its dimension and StonePos; re-indexing the same asset is
	 * tolerated, but another asset on either claim throws.
	 */
	private void index(UUID id, CompoundTag record) throws IOException {
		if (!record.m_128461_("Phase").equals("CLOSED") && record.m_128403_("Core")) {
			UUID previous = cores.putIfAbsent(record.m_128342_("Core"), id);
			if (previous != null && !previous.equals(id))
				throw new IOException("Conflicting core identities");
		}
		if (record.m_128461_("Phase").equals("CLOSED") || record.m_128461_("Phase").equals("PORTABLE"))
			return;
		String key = record.m_128461_("Dimension") + ":" + record.m_128454_("StonePos");
		UUID previous = positions.putIfAbsent(key, id);
		if (previous != null && !previous.equals(id))
			throw new IOException("Conflicting core source positions");
	}

	/**
	 * expected is the Revision the caller last read, or -1 for a new asset; e.g. creating with -1
	 * stores Revision 0, and the next commit must pass 0 and stores 1.
	 */
	public CompoundTag commit(UUID id, long expected, CompoundTag intended) throws IOException {
		if (!healthy)
			throw new IOException("Core store unavailable");
		CompoundTag current = assets.get(id);
		long actual = current == null ? -1 : current.m_128454_("Revision");
		if (actual != expected)
			throw new IOException("Stale core revision");
		if (current == null && assets.size() >= MAX_ASSETS)
			throw new IOException("Core asset capacity reached");
		CompoundTag next = intended.m_6426_();
		next.m_128405_("Version", VERSION);
		next.m_128362_("World", world);
		next.m_128362_("Asset", id);
		next.m_128356_("Revision", expected + 1);
		validate(next);
		// Core and position conflicts are checked before writing, so a rejected commit leaves both
		// disk and memory unchanged.
		UUID coreOccupant = next.m_128403_("Core") ? cores.get(next.m_128342_("Core")) : null;
		if (!next.m_128461_("Phase").equals("CLOSED") && coreOccupant != null && !coreOccupant.equals(id))
			throw new IOException("Core identity already owns stock");
		String key = next.m_128461_("Dimension") + ":" + next.m_128454_("StonePos");
		UUID occupant = positions.get(key);
		if (!Set.of("PORTABLE", "CLOSED").contains(next.m_128461_("Phase")) && occupant != null && !occupant.equals(id))
			throw new IOException("Core source already reserved");
		// From here a failure may leave the file and the maps disagreeing, which is why the catch
		// quarantines instead of just rethrowing.
		try {
			writeAtomic(directory.resolve(id + ".asset.nbt"), next);
			assets.put(id, next);
			// Old index entries for this asset are dropped first so a phase change or move
			// releases the previous position or core before index claims the new ones.
			positions.values().removeIf(id::equals);
			cores.values().removeIf(id::equals);
			index(id, next);
			return next.m_6426_();
		} catch (IOException | RuntimeException exception) {
			healthy = false;
			throw new IOException("Core commit uncertain; store quarantined until reopen", exception);
		}
	}

	/**
	 * Shared by the load path and commit; any broken rule rejects the whole record with an
	 * IOException.
	 */
	void validate(CompoundTag tag) throws IOException {
		if (tag.m_128451_("Version") < 1 || tag.m_128451_("Version") > VERSION || !tag.m_128403_("World")
				|| !world.equals(tag.m_128342_("World")) || !tag.m_128403_("Asset") || !tag.m_128403_("Nonce")
				|| !tag.m_128403_("Owner") || !tag.m_128425_("Revision", 4) || tag.m_128454_("Revision") < 0
				|| tag.m_128461_("Phase").isEmpty() || !tag.m_128425_("Dimension", 8)
				|| ResourceLocation.m_135820_(tag.m_128461_("Dimension")) == null || !tag.m_128425_("StonePos", 4)
				|| !tag.m_128425_("Role", 8) || !tag.m_128425_("Stone", 10))
			throw new IOException("Invalid core asset record");
		try {
			Phase.valueOf(tag.m_128461_("Phase"));
			StatueRole.valueOf(tag.m_128461_("Role"));
		} catch (IllegalArgumentException exception) {
			throw new IOException("Unknown core phase", exception);
		}
		if (tag.m_128441_("SoulSource") && (!tag.m_128425_("SoulSource", 10)
				|| !CoreSoulSupply.valid(CoreSoulSupply.source(tag))))
			throw new IOException("Invalid core soul source");
		if (tag.m_128451_("HealCredit") < 0 || tag.m_128451_("HealCredit") > 99)
			throw new IOException("Invalid paid healing credit");
		if (tag.m_128403_("Core")) {
			// The position derived from CorePos must equal StonePos, tying the core to its stone.
			if (!tag.m_128425_("CorePos", 4) || !BlockPos.m_122022_(tag.m_128454_("CorePos")).m_7494_()
					.equals(BlockPos.m_122022_(tag.m_128454_("StonePos"))))
				throw new IOException("Invalid core source position");
		} else if (!Set.of("PORTABLE", "UNBOUND_STONE", "CLOSED").contains(tag.m_128461_("Phase"))
				&& !(tag.m_128461_("Phase").equals("UNRESOLVED")
						&& Set.of("PLACE", "EXTRACT", "PLACE_CORE", "EXTRACT_CORE").contains(tag.m_128461_("Operation"))))
			throw new IOException("Bound core identity missing");
		if (Set.of("ACTIVATING", "ACTIVE", "RETURNING").contains(tag.m_128461_("Phase"))
				&& (!tag.m_128403_("Member") || !tag.m_128425_("Body", 10) || !tag.m_128425_("Birth", 10)))
			throw new IOException("Core member reservation missing");
		// Live cavalry needs HorseBirth, and unless HorseLost is set also a horse member and
		// HorseBody; a horse member equal to the rider Member is rejected.
		if (tag.m_128461_("Role").equals("CAVALRY")
				&& Set.of("ACTIVATING", "ACTIVE", "RETURNING").contains(tag.m_128461_("Phase"))
				&& (!tag.m_128425_("HorseBirth", 10) || (!tag.m_128471_("HorseLost") && (!tag.m_128403_("HorseMember")
						|| !tag.m_128425_("HorseBody", 10)))
						|| tag.m_128403_("HorseMember") && tag.m_128342_("HorseMember").equals(tag.m_128342_("Member"))))
			throw new IOException("Core pair reservation missing");
		if (tag.m_128461_("Phase").equals("UNRESOLVED") && (!Set.of("PLACE", "EXTRACT", "PLACE_CORE", "EXTRACT_CORE")
				.contains(tag.m_128461_("Operation")) || !tag.m_128403_("PreviousNonce")))
			throw new IOException("Invalid handle reservation");
		if (tag.m_128461_("Phase").equals("UNRESOLVED") && Set.of("PLACE", "PLACE_CORE").contains(tag.m_128461_("Operation"))) {
			CompoundTag prior = tag.m_128469_("PriorPlacement");
			if (!prior.m_128403_("Owner") || !prior.m_128425_("Dimension", 8) || !prior.m_128425_("StonePos", 4)
					|| !prior.m_128425_("Facing", 3)
					|| ResourceLocation.m_135820_(prior.m_128461_("Dimension")) == null)
				throw new IOException("Invalid prior portable identity");
		}
		// Each body snapshot present must be a compound that CoreSnapshot.bounded accepts and must
		// carry a finite, positive Health.
		for (String key : List.of("Body", "Birth", "HorseBody", "HorseBirth"))
			if (tag.m_128441_(key)) {
				if (!tag.m_128425_(key, 10))
					throw new IOException("Invalid core body");
				CoreSnapshot.bounded(tag.m_128469_(key));
				float health = tag.m_128469_(key).m_128457_("Health");
				if (!Float.isFinite(health) || health <= 0)
					throw new IOException("Invalid live stock health");
			}
	}

	private static CompoundTag readFile(Path file) throws IOException {
		long length = Files.size(file);
		// The size is checked before parsing so empty or oversized files are refused without
		// reading them; parsing itself is also capped by the accounter.
		if (length <= 0 || length > MAX_RECORD_BYTES)
			throw new IOException("Core record size out of bounds");
		try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
			CompoundTag tag = NbtIo.m_128934_(in, new NbtAccounter(1024L * 1024L));
			// Any byte left after the tag means the file is not exactly one record.
			if (in.read() != -1)
				throw new IOException("Trailing core record data");
			return tag;
		}
	}

	// Writes to a temp file, verifies it by reading it back, then atomically replaces the destination.
	private static void writeAtomic(Path destination, CompoundTag tag) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			NbtIo.m_128941_(tag, out);
		}
		if (bytes.size() > MAX_RECORD_BYTES)
			throw new IOException("Core record exceeds limit");
		// The temp file sits in the destination directory so the atomic move stays on one
		// filesystem.
		Path temp = Files.createTempFile(destination.getParent(), ".core-", ".tmp");
		try {
		try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
			while (buffer.hasRemaining())
				channel.write(buffer);
			// Forcing before the move makes the new content durable before it replaces the old
			// record.
			channel.force(true);
		}
		// Reading back through readFile also reapplies the size and trailing-data checks.
		if (!tag.equals(readFile(temp)))
			throw new IOException("Core record verification failed");
		Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException exception) {
			// The temp file is removed on any failure, and a failed delete is attached as
			// suppressed so the original cause still propagates.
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
		healthy = false;
		assets.clear();
		positions.clear();
		cores.clear();
	}
}
