/*
 * Turns a structure template compound into an order-independent snapshot. capture reads the size
 * and active palette, then turns each block into a BlockEntry at origin-shifted coordinates and
 * each entity into an EntityEntry with exact coordinate bits. It rejects anything outside the size
 * box, bad palette indices and repeated positions. Block states and payloads go through
 * CanonicalNbt.encode, so equal content yields equal strings whatever the key order. fingerprint
 * hashes the size, the blocks sorted by y, z, x and the sorted entities with SHA-256 to give
 * contentHash, and fromEntries reuses that hash for entries built elsewhere.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.compile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/// Canonical block and entity state of a structure template, with a content hash.
public record CanonicalStructureSnapshot(Vec3i size, Map<BlockPos, CanonicalStructureSnapshot.BlockEntry> blocks, List<CanonicalStructureSnapshot.EntityEntry> entities, String contentHash) {
	/**
	 * Captures with the zero origin, so entries keep the template's local coordinates.
	 */
	public static CanonicalStructureSnapshot capture(CompoundTag structure) {
		return capture(structure, BlockPos.f_121853_);
	}

	public static CanonicalStructureSnapshot capture(CompoundTag structure, BlockPos origin) {
		Vec3i size = com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler.readSize(structure);
		ListTag palette = palette(structure);
		Map<BlockPos, BlockEntry> blocks = new LinkedHashMap<>();
		// 10 = compound tag
		ListTag rawBlocks = structure.m_128437_("blocks", 10);
		for (int i = 0; i < rawBlocks.size(); i++) {
			CompoundTag block = rawBlocks.m_128728_(i);
			BlockPos local = intPosition(block, "pos");
			// Bounds are checked on the local position, before the origin shift; for a size of
			// 4x3x4, local (4,0,0) is rejected.
			requireInside(local, size, "block", i);
			int state = block.m_128451_("state");
			if (state < 0 || state >= palette.size()) {
				throw new IllegalArgumentException("invalid block state index " + state + " at " + local);
			}
			// Entries are keyed by the shifted position, so with origin (10,64,10) the local
			// position (1,0,2) lands at (11,64,12).
			BlockPos absolute = local.m_121955_(origin);
			// The payload is a copy with pos and state removed, leaving only the block's extra
			// data; the input tag itself stays unchanged.
			CompoundTag payload = block.m_6426_();
			payload.m_128473_("pos");
			payload.m_128473_("state");
			BlockEntry entry = new BlockEntry(absolute, CanonicalNbt.encode(palette.get(state)),
					CanonicalNbt.encode(payload));
			// putIfAbsent detects a second block at the same absolute position and fails instead
			// of letting one silently overwrite the other.
			if (blocks.putIfAbsent(absolute, entry) != null) {
				throw new IllegalArgumentException("duplicate block position: " + absolute);
			}
		}
		List<EntityEntry> entities = new ArrayList<>();
		ListTag rawEntities = structure.m_128437_("entities", 10);
		for (int i = 0; i < rawEntities.size(); i++) {
			// Works on a copy because pos is removed and blockPos may be rewritten below.
			CompoundTag entity = rawEntities.m_128728_(i).m_6426_();
			// 6 = double tag
			ListTag pos = entity.m_128437_("pos", 6);
			if (pos.size() != 3) {
				throw new IllegalArgumentException("invalid entity pos " + i);
			}
			// Absolute coordinates keep the fractional part of the entity position; only the
			// bounds check uses a block cell.
			double x = pos.m_128772_(0) + origin.m_123341_();
			double y = pos.m_128772_(1) + origin.m_123342_();
			double z = pos.m_128772_(2) + origin.m_123343_();
			// The raw local position, not the shifted one, is turned into a block cell so the
			// bounds test matches the one used for blocks.
			BlockPos anchor = BlockPos.m_274561_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
			requireInside(anchor, size, "entity", i);
			entity.m_128473_("pos");
			// 11 = int array tag, 9 = list tag
			if (entity.m_128425_("blockPos", 11) || entity.m_128425_("blockPos", 9)) {
				BlockPos attachment = intPosition(entity, "blockPos").m_121955_(origin);
				entity.m_128365_("blockPos", ints(attachment.m_123341_(), attachment.m_123342_(), attachment.m_123343_()));
			}
			// Coordinates are stored as raw double bits so the hash tells values apart exactly,
			// including -0.0 from 0.0.
			entities.add(new EntityEntry(Double.doubleToLongBits(x), Double.doubleToLongBits(y), Double.doubleToLongBits(z),
					CanonicalNbt.encode(entity)));
		}
		// Sorting by the string key gives an order independent of input order; it is lexical on
		// hex bits, not spatial.
		entities.sort(Comparator.comparing(EntityEntry::sortKey));
		// Map.copyOf does not keep insertion order, which is why fingerprint sorts the blocks
		// itself.
		Map<BlockPos, BlockEntry> immutableBlocks = Map.copyOf(blocks);
		List<EntityEntry> immutableEntities = List.copyOf(entities);
		return new CanonicalStructureSnapshot(size, immutableBlocks, immutableEntities,
				fingerprint(size, immutableBlocks, immutableEntities));
	}

	/**
	 * Builds a snapshot from prepared entries without bounds checks; entities are sorted the same
	 * way as in capture, so equal contents give the same contentHash.
	 */
	public static CanonicalStructureSnapshot fromEntries(Vec3i size, Map<BlockPos, BlockEntry> blocks, List<EntityEntry> entities) {
		Map<BlockPos, BlockEntry> immutableBlocks = Map.copyOf(blocks);
		List<EntityEntry> sortedEntities = new ArrayList<>(entities);
		sortedEntities.sort(Comparator.comparing(EntityEntry::sortKey));
		List<EntityEntry> immutableEntities = List.copyOf(sortedEntities);
		return new CanonicalStructureSnapshot(size, immutableBlocks, immutableEntities,
				fingerprint(size, immutableBlocks, immutableEntities));
	}

	/**
	 * Each part is fed as a tagged, newline-ended line: the size first, then each block in y, z, x
	 * order, then the entities in their already sorted order.
	 */
	private static String fingerprint(Vec3i size, Map<BlockPos, BlockEntry> blocks, List<EntityEntry> entities) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			update(digest, "size:" + size.m_123341_() + "," + size.m_123342_() + "," + size.m_123343_() + "\n");
			blocks.values().stream()
					.sorted(Comparator.comparing(BlockEntry::position, Comparator.comparingInt(Vec3i::m_123342_)
							.thenComparingInt(Vec3i::m_123343_).thenComparingInt(Vec3i::m_123341_)))
					.forEach(block -> update(digest, "block:" + block.sortKey() + "\n"));
			for (EntityEntry entity : entities) {
				update(digest, "entity:" + entity.sortKey() + "\n");
			}
			// Yields 64 lowercase hex characters.
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 unavailable", impossible);
		}
	}

	private static void update(MessageDigest digest, String value) {
		digest.update(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Accepts a list of block states or, when the list's elements are themselves lists, the first
	 * inner palette; any other shape or a missing key fails, and an empty palette makes every
	 * block's state index invalid.
	 */
	private static ListTag palette(CompoundTag structure) {
		Tag raw = structure.m_128423_("palette");
		if (raw instanceof ListTag list) {
			// 9 = list tag: multi-palette structures use the first palette
			if (!list.isEmpty() && list.m_7264_() == 9) {
				return list.m_128744_(0);
			}
			return list;
		}
		throw new IllegalArgumentException("missing palette");
	}

	/**
	 * Reads a three-int position from an int array, or else from a list of ints; a wrong-length
	 * array falls through to the list form, which must then hold exactly three ints or the call
	 * throws.
	 */
	private static BlockPos intPosition(CompoundTag owner, String key) {
		// 11 = int array tag
		if (owner.m_128425_(key, 11)) {
			int[] values = owner.m_128465_(key);
			if (values.length == 3) {
				return new BlockPos(values[0], values[1], values[2]);
			}
		}
		// 3 = int tag
		ListTag values = owner.m_128437_(key, 3);
		if (values.size() != 3) {
			throw new IllegalArgumentException("invalid " + key);
		}
		return new BlockPos(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2));
	}

	/**
	 * Each coordinate must lie in [0, size); a zero size along any axis rejects every position.
	 */
	private static void requireInside(BlockPos pos, Vec3i size, String kind, int index) {
		if (pos.m_123341_() < 0 || pos.m_123342_() < 0 || pos.m_123343_() < 0
				|| pos.m_123341_() >= size.m_123341_() || pos.m_123342_() >= size.m_123342_() || pos.m_123343_() >= size.m_123343_()) {
			throw new IllegalArgumentException(kind + " " + index + " outside structure: " + pos);
		}
	}

	/**
	 * Builds a list of int tags, the form used for the rewritten blockPos.
	 */
	private static ListTag ints(int... values) {
		ListTag result = new ListTag();
		for (int value : values) {
			result.add(IntTag.m_128679_(value));
		}
		return result;
	}

	public record BlockEntry(BlockPos position, String state, String payload) {
		/**
		 * Joins the position value, encoded state and payload; fingerprint orders blocks by
		 * position before using this key.
		 */
		String sortKey() {
			return position.m_123344_() + "|" + state + "|" + payload;
		}
	}

	public record EntityEntry(long xBits, long yBits, long zBits, String payload) {
		/**
		 * Hex of the exact coordinate bits followed by the payload; it serves both as the sort key
		 * and as the hashed text.
		 */
		String sortKey() {
			return Long.toHexString(xBits) + "," + Long.toHexString(yBits) + "," + Long.toHexString(zBits)
					+ "|" + payload;
		}
	}
}
