/*
 * Stores manifest retraction records as one compressed NBT file per retraction id in a single
 * directory, and keeps an optional in-memory index of every record. all() fills the index by
 * loading each .nbt file, while the lookup and compare methods call all() first when the index is
 * unset; persist updates the index only when it is already present. clear() drops the index so the
 * next read scans the disk again. saveOwnedStepIfCurrent is a compare-and-set against the indexed
 * record, and saveProgress skips the write when the file already holds the same encoding. Every
 * public method is synchronized on the store.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.ReportedException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public final class ManifestRetractionStore {
	private final Path directory;
	/**
	 * A null value means the directory has not been scanned yet, or clear() dropped the index;
	 * all() rebuilds it.
	 */
	@Nullable private Map<UUID, ManifestRetractionRecord> index;

	public ManifestRetractionStore(Path root) {
		// An absolute, normalized directory lets path() return the same path for an id whatever
		// the working directory is.
		this.directory = root.toAbsolutePath().normalize();
	}

	public static ManifestRetractionStore inWorld(Path root) {
		return new ManifestRetractionStore(root.resolve("data/goeticlegacy/prefab/manifest_retractions"));
	}

	public synchronized void save(ManifestRetractionRecord value) throws IOException { persist(value, encode(value)); }

	public synchronized boolean matchesCurrentOwned(ManifestRetractionRecord expected) throws IOException {
		// Only ENCOUNTER_OWNED_TOP_DOWN records in APPLYING can match; any other record returns
		// false without touching the disk.
		if (expected.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN || expected.phase() != ManifestRetractionPhase.APPLYING) return false;
		if (index == null) all();
		// The whole stored record must equal expected. An id that is not in the index gives null,
		// so the result is false.
		return expected.equals(index.get(expected.retractionId()));
	}

	public synchronized @Nullable ManifestRetractionRecord currentOwnedRecord(UUID id) throws IOException {
		// An id missing from the index returns null; this method does not fall back to load().
		if (index == null) all();
		return index.get(id);
	}

	public synchronized boolean saveOwnedStepIfCurrent(ManifestRetractionRecord expected, ManifestRetractionRecord next) throws IOException {
		// A step is rejected in these cases: next is not what expected.progress(...).phase(...)
		// builds from next's task index, cursor and phase; the cursor goes backwards; the phase is
		// not APPLYING or COMMITTING; or taskIndex neither stays the same nor jumps to taskCount.
		// For example, with expected at task 2 of 5, a next step at task 5 passes and a next step
		// at task 3 throws.
		if (!next.equals(expected.progress(next.taskIndex(), next.cursor()).phase(next.phase())) || next.cursor() < expected.cursor()
			|| (next.phase() != ManifestRetractionPhase.APPLYING && next.phase() != ManifestRetractionPhase.COMMITTING)
			|| (next.taskIndex() != expected.taskIndex() && next.taskIndex() != expected.taskCount())) {
			throw new IOException("Invalid owned cleanup publication");
		}
		// A malformed step throws, but a stale expected record only returns false and nothing is
		// written.
		if (!matchesCurrentOwned(expected)) return false;
		save(next);
		return true;
	}

	public synchronized void saveProgress(ManifestRetractionRecord previous, ManifestRetractionRecord next) throws IOException {
		// The no-rewrite path is used only for an unchanged CURRENT_WORLD record in APPLYING. Any
		// other call always writes.
		if (!next.equals(previous) || next.phase() != ManifestRetractionPhase.APPLYING || next.mode() != ManifestRetractionMode.CURRENT_WORLD) {
			save(next);
			return;
		}
		CompoundTag expected = encode(next);
		ImportCancellation.check();
		Path target = path(next.retractionId());
		CompoundTag actual = null;
		// NOFOLLOW_LINKS means a symlink at the target is not read as the file. If the read fails,
		// actual stays null and the code falls through to a full rewrite.
		if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) try {
			actual = readProgressTarget(target);
		} catch (IOException failure) {
			ImportCancellation.check();
		} catch (ReportedException failure) {
			ImportCancellation.check();
			// A ReportedException caused by an IOException counts as an unreadable file; any other
			// cause is rethrown.
			if (!(failure.getCause() instanceof IOException)) throw failure;
		}
		ImportCancellation.check();
		// The file already holds the same tag, so only the index entry is refreshed.
		if (expected.equals(actual)) {
			ImportCancellation.check();
			if (index != null) index.put(next.retractionId(), next);
			return;
		}
		persist(next, expected);
	}

	private static CompoundTag readProgressTarget(Path target) throws IOException {
		SeekableByteChannel handle;
		try {
			handle = Files.newByteChannel(target, Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS));
		} catch (UnsupportedOperationException failure) {
			// When the platform cannot open the file without following links, the failure becomes
			// an IOException, and saveProgress then rewrites the file.
			throw new IOException("Non-following progress read unavailable", failure);
		}
		try (handle; GZIPInputStream compressed = new GZIPInputStream(Channels.newInputStream(handle));
			DataInputStream input = new DataInputStream(new BufferedInputStream(ImportCancellation.input(compressed)))) {
			CompoundTag actual = NbtIo.m_128928_(input);
			// The stream is drained to its end after the tag so that GZIPInputStream reaches and
			// checks the gzip trailer. A truncated or corrupt file therefore fails here.
			// Cancellation is checked after each 1 KiB chunk.
			byte[] remainder = new byte[1024];
			while (input.read(remainder) != -1) ImportCancellation.check();
			ImportCancellation.check();
			return actual;
		}
	}

	private void persist(ManifestRetractionRecord value, CompoundTag tag) throws IOException {
		// The index is updated only after the write succeeds, so a failed write leaves it
		// unchanged.
		AtomicNbtFiles.writeCompressed(path(value.retractionId()), tag);
		if (index != null) index.put(value.retractionId(), value);
	}

	private static CompoundTag encode(ManifestRetractionRecord value) {
		CompoundTag tag = new CompoundTag();
		// The current format is 5; load() accepts versions 0 through 5 and fills defaults for
		// fields that older versions lack.
		tag.m_128405_("FormatVersion", 5);
		tag.m_128362_("RetractionId", value.retractionId());
		tag.m_128362_("DeploymentId", value.deploymentOperationId());
		tag.m_128362_("BlueprintId", value.blueprintId());
		tag.m_128362_("ActorId", value.actorId());
		tag.m_128359_("Dimension", value.dimension().toString());
		tag.m_128405_("TaskIndex", value.taskIndex()); tag.m_128405_("Cursor", value.cursor()); tag.m_128405_("TaskCount", value.taskCount());
		tag.m_128362_("SettlementId", value.settlement().settlementId()); tag.m_128405_("SoulDelta", value.settlement().delta());
		tag.m_128359_("Phase", value.phase().name()); tag.m_128359_("LastError", value.lastError());
		tag.m_128405_("ProcessInterval", value.executionProfile().processInterval());
		tag.m_128350_("BlockMultiplier", value.executionProfile().blockMultiplier());
		tag.m_128379_("EffectsEnabled", value.executionProfile().effectsEnabled());
		tag.m_128359_("VisualTier", value.visualTier().name());
		tag.m_128379_("CaptureAllEntities", value.captureAllEntities());
		tag.m_128359_("Mode", value.mode().name());
		return tag;
	}

	public synchronized @Nullable ManifestRetractionRecord load(UUID id) throws IOException {
		Path path = path(id); if (!Files.exists(path)) return null;
		CompoundTag tag = NbtIo.m_128937_(path.toFile()); if (tag == null) throw new IOException("empty retraction");
		var dim = ResourceLocation.m_135820_(tag.m_128461_("Dimension")); if (dim == null) throw new IOException("invalid retraction dimension");
		// Files from a newer format are rejected instead of being misread.
		int version = tag.m_128451_("FormatVersion"); if (version < 0 || version > 5) throw new IOException("Unsupported retraction version: " + version);
		ManifestRetractionMode mode;
		try {
			// Records before version 5 carry no mode and are read as CURRENT_WORLD. An unknown
			// mode name becomes an IOException and the file is kept.
			mode = version >= 5 ? ManifestRetractionMode.valueOf(tag.m_128461_("Mode"))
				: ManifestRetractionMode.CURRENT_WORLD;
		} catch (IllegalArgumentException failure) {
			throw new IOException("Unrecognized retraction mode; retained", failure);
		}
		// Before version 2 the normal profile is used. Before version 3 the visual tier is derived
		// from the task count. Before version 4 CaptureAllEntities is false.
		var profile = version >= 2 ? new JobExecutionProfile(tag.m_128451_("ProcessInterval"), tag.m_128457_("BlockMultiplier"), tag.m_128471_("EffectsEnabled")) : JobExecutionProfile.normal();
		return new ManifestRetractionRecord(tag.m_128342_("RetractionId"), tag.m_128342_("DeploymentId"), tag.m_128342_("BlueprintId"), tag.m_128342_("ActorId"), dim,
			tag.m_128451_("TaskIndex"), tag.m_128451_("Cursor"), tag.m_128451_("TaskCount"), new SoulSettlement(tag.m_128342_("SettlementId"), tag.m_128451_("SoulDelta")), ManifestRetractionPhase.valueOf(tag.m_128461_("Phase")), tag.m_128461_("LastError"),
			profile, version >= 3 ? PrefabVisualTier.parseOrDefault(tag.m_128461_("VisualTier"), PrefabVisualTier.LIGHT) : PrefabVisualTier.forRetraction(0L, tag.m_128451_("TaskCount")), version >= 4 && tag.m_128471_("CaptureAllEntities"), mode);
	}

	public synchronized List<ManifestRetractionRecord> all() throws IOException {
		// Callers get a copy, so they cannot change the index.
		if (index != null) return List.copyOf(index.values());
		var recovered = new LinkedHashMap<UUID, ManifestRetractionRecord>();
		// A missing directory yields an empty index.
		if (Files.exists(directory)) try (Stream<Path> stream = Files.list(directory)) {
			for (Path p : stream.filter(x -> x.toString().endsWith(".nbt")).toList()) {
				String n = p.getFileName().toString();
				// The name minus its four-character ".nbt" suffix must parse as a UUID; otherwise
				// UUID.fromString throws and the scan stops.
				var id = UUID.fromString(n.substring(0, n.length() - 4));
				var value = load(id);
				// load() returns null when a listed file is gone by the time it is read.
				if (value == null) throw new IOException("Retraction disappeared during recovery: " + p);
				recovered.put(id, value);
			}
		}
		// The index is set only after every file has loaded, so a failed scan leaves it null and
		// the next call scans again.
		index = recovered;
		return List.copyOf(index.values());
	}
	public synchronized void clear() { index = null; }
	private Path path(UUID id) { return directory.resolve(id + ".nbt"); }
}
