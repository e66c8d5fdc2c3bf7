/*
 * Loads a platform layout from a bundled structure file, checks its SHA-256 digest, and groups its
 * blocks into cells keyed by chunk offset from the platform centre. Callers ask footprint for the
 * absolute chunks a platform centred on a given chunk covers. During generation they call place
 * once per chunk with that chunk's offset, which writes its blocks and any block-entity data.
 */
package com.renvivel.goeticlegacy.common.personal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Fixed platform layout read from a checksum-verified structure asset and split into per-chunk cells. */
final class PersonalCourtPlatformTemplate {
	/**
	 * Subtracted from stored x and z so that structure position 93 becomes offset 0.
	 */
	static final int HALF = 93;
	/**
	 * Works out to -47, so a stored y of 0 is placed at absolute y -47.
	 */
	private static final int BOTTOM_Y = HALF - 140;
	private static final String SHA256 = "36714f7deefaabc07efc97c745fc82b299324fb0033e70bdcf2be767c46da2fa";

	private final Map<Long, List<Cell>> chunks;
	private final List<ChunkPos> offsets;

	/**
	 * Sorts offsets by ring distance max(|x|, |z|), then by x, then by z, so (0,0) comes first and
	 * ring 1 starts at (-1,-1).
	 */
	private PersonalCourtPlatformTemplate(Map<Long, List<Cell>> chunks) {
		this.chunks = Map.copyOf(chunks);
		this.offsets = chunks.keySet().stream()
			.map(ChunkPos::new)
			.sorted(Comparator.<ChunkPos>comparingInt(pos -> Math.max(Math.abs(pos.f_45578_), Math.abs(pos.f_45579_)))
				.thenComparingInt(pos -> pos.f_45578_)
				.thenComparingInt(pos -> pos.f_45579_))
			.toList();
	}

	/**
	 * Wraps the checked failures from read so callers need not handle them.
	 */
	static PersonalCourtPlatformTemplate load() {
		try {
			return read();
		} catch (IOException failure) {
			throw new UncheckedIOException("Cannot load personal court layout 3", failure);
		} catch (NoSuchAlgorithmException failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * Reads the whole resource into memory so the same bytes are both hashed and parsed. Any other
	 * file at this path is rejected before parsing.
	 */
	private static PersonalCourtPlatformTemplate read() throws IOException, NoSuchAlgorithmException {
		String path = "/data/goeticlegacy/" + PersonalCourtLayout.CHUNK_GENERATED.masterPath();
		byte[] bytes;
		try (InputStream input = PersonalCourtPlatformTemplate.class.getResourceAsStream(path)) {
			if (input == null) throw new IOException("Missing " + path);
			bytes = input.readAllBytes();
		}
		String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		if (!SHA256.equals(digest)) {
			throw new IOException("Layout 3 requires the original platform asset: " + path);
		}
		CompoundTag root = NbtIo.m_128939_(new ByteArrayInputStream(bytes));
		ListTag paletteTags = root.m_128437_("palette", 10);
		BlockState[] palette = new BlockState[paletteTags.size()];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), paletteTags.m_128728_(i));
			// If any palette entry fails this state check, the load stops and reports that entry's
			// index.
			if (palette[i].m_60795_()) throw new IOException("Unresolved platform palette entry " + i);
		}

		HashMap<Long, List<Cell>> chunks = new HashMap<>();
		ListTag blocks = root.m_128437_("blocks", 10);
		for (int i = 0; i < blocks.size(); i++) {
			CompoundTag block = blocks.m_128728_(i);
			ListTag pos = block.m_128437_("pos", 3);
			// Worked example: stored x of 0 gives -93. Then -93 >> 4 is chunk offset -6, and -93 &
			// 15 is local x 3, since -96 + 3 = -93.
			int x = pos.m_128763_(0) - HALF;
			int y = pos.m_128763_(1) + BOTTOM_Y;
			int z = pos.m_128763_(2) - HALF;
			BlockState state = palette[block.m_128451_("state")];
			// Blocks without an nbt compound get a null block entity, and place skips them.
			CompoundTag blockEntity = block.m_128425_("nbt", 10) ? block.m_128469_("nbt") : null;
			chunks.computeIfAbsent(ChunkPos.m_45589_(x >> 4, z >> 4), ignored -> new ArrayList<>())
				.add(new Cell(x & 15, y, z & 15, state, blockEntity));
		}
		// Replaces each chunk's growing list with an immutable copy.
		chunks.replaceAll((chunk, cells) -> List.copyOf(cells));
		return new PersonalCourtPlatformTemplate(chunks);
	}

	/**
	 * Returns chunks in the same ring order as offsets, shifted by center's coordinates.
	 */
	List<ChunkPos> footprint(ChunkPos center) {
		return offsets.stream().map(offset -> new ChunkPos(center.f_45578_ + offset.f_45578_, center.f_45579_ + offset.f_45579_)).toList();
	}

	/**
	 * Returns false when no cells fall in this offset, which leaves the chunk untouched. The y
	 * value is absolute, and x and z are added to the chunk's lowest block coordinates.
	 */
	boolean place(WorldGenRegion region, ChunkAccess chunk, int offsetX, int offsetZ) {
		List<Cell> cells = chunks.get(ChunkPos.m_45589_(offsetX, offsetZ));
		if (cells == null) return false;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int minX = chunk.m_7697_().m_45604_();
		int minZ = chunk.m_7697_().m_45605_();
		for (Cell cell : cells) {
			pos.m_122178_(minX + cell.x, cell.y, minZ + cell.z);
			// A refused write throws instead of leaving a partly built platform.
			if (!region.m_7731_(pos, cell.state, 2)) {
				throw new IllegalStateException("World generation denied personal court platform write at " + pos);
			}
			if (cell.blockEntity != null) {
				// The tag gets the placed block's coordinates and loses keepPacked before it goes
				// to the chunk.
				CompoundTag blockEntity = cell.blockEntity.m_6426_();
				blockEntity.m_128405_("x", pos.m_123341_());
				blockEntity.m_128405_("y", pos.m_123342_());
				blockEntity.m_128405_("z", pos.m_123343_());
				blockEntity.m_128473_("keepPacked");
				chunk.m_5604_(blockEntity);
			}
		}
		return true;
	}

	private record Cell(int x, int y, int z, BlockState state, CompoundTag blockEntity) {}
}
