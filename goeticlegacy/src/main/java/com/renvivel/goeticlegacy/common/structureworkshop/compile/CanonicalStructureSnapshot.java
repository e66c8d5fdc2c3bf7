/*
 * Turns structure NBT into a canonical, order-independent snapshot: blocks keyed by position,
 * entities keyed by exact coordinates, and each payload encoded through `CanonicalNbt`, plus a
 * SHA-256 fingerprint. `capture` parses and validates the raw tag, rejecting positions outside the
 * size, bad palette indices and duplicate block positions, and optionally shifts everything by an
 * origin. `fromEntries` rebuilds a snapshot from existing entries, reordering them so the
 * fingerprint does not depend on input order. Both return unmodifiable collections.
 * `ImportCancellation.check` runs at each loop step so a long import can be aborted midway.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.compile;

import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** 结构草稿与官方 NBT 的方块/实体内容快照。尺寸参与保存内容和指纹。 */
public record CanonicalStructureSnapshot(Vec3i size, Map<BlockPos, CanonicalStructureSnapshot.BlockEntry> blocks,
                                         List<CanonicalStructureSnapshot.EntityEntry> entities, String contentHash) {
    /**
     * Orders positions by y, then z, then x, as the axes used for the origin shift in `capture`
     * show.
     */
    private static final Comparator<BlockPos> POSITION_ORDER =
            Comparator.<BlockPos>comparingInt(Vec3i::m_123342_).thenComparingInt(Vec3i::m_123343_).thenComparingInt(Vec3i::m_123341_);
    /**
     * Blocks with no extra keys share this encoding of an empty compound.
     */
    private static final String EMPTY_PAYLOAD = CanonicalNbt.encode(new CompoundTag());

    /** 以零点为原点捕获结构快照。 */
    public static CanonicalStructureSnapshot capture(CompoundTag structure) {
        return capture(structure, BlockPos.f_121853_);
    }

    /** 按 {@code origin} 平移结构中的方块与实体坐标后捕获快照。 */
    public static CanonicalStructureSnapshot capture(CompoundTag structure, BlockPos origin) {
        ImportCancellation.check();
        Vec3i size = StructurePlanCompiler.readSize(structure);
        ListTag palette = palette(structure);
        // Caches each palette entry's encoding, filling it on first use, so shared states are
        // encoded once.
        String[] canonical = new String[palette.size()];
        Map<BlockPos, BlockEntry> blocks = new TreeMap<>(POSITION_ORDER);
        ListTag rawBlocks = structure.m_128437_("blocks", 10);
        for (int i = 0; i < rawBlocks.size(); i++) {
            ImportCancellation.check();
            CompoundTag block = rawBlocks.m_128728_(i);
            BlockPos local = intPosition(block, "pos");
            // Bounds are checked on the unshifted local position, before the origin is added.
            requireInside(local, size, "block", i);
            int state = block.m_128451_("state");
            if (state < 0 || state >= palette.size())
                throw new IllegalArgumentException("invalid block state index " + state + " at " + local);
            BlockPos position = local.m_121955_(origin);
            if (canonical[state] == null) canonical[state] = CanonicalNbt.encode(palette.get(state));
            String payload = EMPTY_PAYLOAD;
            // Extra data exists when there are more keys than `pos` and `state`; for example, a
            // block with `pos`, `state` and `nbt` has 3 keys, so its payload encodes the copy with
            // only `nbt` left.
            if (block.m_128440_() > (block.m_128441_("state") ? 2 : 1)) {
                CompoundTag data = block.m_6426_();
                data.m_128473_("pos");
                data.m_128473_("state");
                payload = CanonicalNbt.encode(data);
            }
            BlockEntry entry = new BlockEntry(position, canonical[state], payload);
            // Duplicates are detected after the origin shift.
            if (blocks.putIfAbsent(position, entry) != null)
                throw new IllegalArgumentException("duplicate block position: " + position);
        }
        List<EntityEntry> entities = new ArrayList<>();
        ListTag rawEntities = structure.m_128437_("entities", 10);
        BlockPos snapshotMin = optionalIntPosition(structure, "snapshotMin");
        for (int i = 0; i < rawEntities.size(); i++) {
            ImportCancellation.check();
            // The entity tag is copied because keys are removed and rewritten below.
            CompoundTag entity = rawEntities.m_128728_(i).m_6426_();
            ListTag pos = entity.m_128437_("pos", 6);
            if (pos.size() != 3) throw new IllegalArgumentException("invalid entity pos " + i);
            // The exact double coordinates are shifted by the origin, but the bounds anchor uses
            // the unshifted values.
            double x = pos.m_128772_(0) + origin.m_123341_();
            double y = pos.m_128772_(1) + origin.m_123342_();
            double z = pos.m_128772_(2) + origin.m_123343_();
            BlockPos anchor = BlockPos.m_274561_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
            requireInside(anchor, size, "entity", i);
            entity.m_128473_("pos");
            // Derives a `blockPos` when none exists but `snapshotMin` and integer
            // `TileX`/`TileY`/`TileZ` do; for example, `TileX` 105 with a minimum x of 100 gives x
            // 5.
            if (!entity.m_128425_("blockPos", 11) && !entity.m_128425_("blockPos", 9)
                    && snapshotMin != null && entity.m_128425_("nbt", 10)) {
                CompoundTag nbt = entity.m_128469_("nbt");
                if (nbt.m_128425_("TileX", 3) && nbt.m_128425_("TileY", 3)
                        && nbt.m_128425_("TileZ", 3))
                    entity.m_128365_("blockPos", ints(
                            nbt.m_128451_("TileX") - snapshotMin.m_123341_(),
                            nbt.m_128451_("TileY") - snapshotMin.m_123342_(),
                            nbt.m_128451_("TileZ") - snapshotMin.m_123343_()));
            }
            // Either stored form of `blockPos` is shifted and rewritten as an int list, so both
            // forms encode identically.
            if (entity.m_128425_("blockPos", 11) || entity.m_128425_("blockPos", 9)) {
                BlockPos attached = intPosition(entity, "blockPos").m_121955_(origin);
                entity.m_128365_("blockPos", ints(attached.m_123341_(), attached.m_123342_(), attached.m_123343_()));
            }
            // Raw long bits keep the exact coordinates for sorting and hashing.
            entities.add(new EntityEntry(Double.doubleToLongBits(x), Double.doubleToLongBits(y),
                    Double.doubleToLongBits(z), CanonicalNbt.encode(entity)));
        }
        entities.sort(ImportCancellation.comparator(Comparator.comparing(EntityEntry::sortKey)));
        Map<BlockPos, BlockEntry> frozenBlocks = Collections.unmodifiableMap(blocks);
        List<EntityEntry> frozenEntities = List.copyOf(entities);
        return new CanonicalStructureSnapshot(size, frozenBlocks, frozenEntities,
                fingerprint(size, frozenBlocks.values(), frozenEntities));
    }

    /** 由已有条目构建快照：按位置和排序键重排后计算指纹。 */
    public static CanonicalStructureSnapshot fromEntries(Vec3i size, Map<BlockPos, BlockEntry> blocks,
                                                         List<EntityEntry> entities) {
        ImportCancellation.check();
        Map<BlockPos, BlockEntry> ordered = new TreeMap<>(POSITION_ORDER);
        // A one-element array is used because the lambda cannot assign a local variable.
        boolean[] positionsMatchEntries = {true};
        blocks.forEach((pos, entry) -> {
            ImportCancellation.check();
            ordered.put(pos, Objects.requireNonNull(entry));
            // Records whether every map key equals its entry's own position.
            positionsMatchEntries[0] &= pos.equals(entry.position());
        });
        Map<BlockPos, BlockEntry> frozenBlocks = Collections.unmodifiableMap(ordered);
        List<EntityEntry> ordered_entities = new ArrayList<>(entities);
        ordered_entities.sort(ImportCancellation.comparator(Comparator.comparing(EntityEntry::sortKey)));
        List<EntityEntry> frozenEntities = List.copyOf(ordered_entities);
        return new CanonicalStructureSnapshot(size, frozenBlocks, frozenEntities,
                fingerprint(size, positionsMatchEntries[0] ? frozenBlocks.values() : sortedValues(frozenBlocks),
                        frozenEntities));
    }

    private static List<BlockEntry> sortedValues(Map<BlockPos, BlockEntry> blocks) {
        ArrayList<BlockEntry> values = new ArrayList<>(blocks.values());
        values.sort(ImportCancellation.comparator(Comparator.comparing(BlockEntry::position, POSITION_ORDER)));
        return values;
    }

    /**
     * Hashes the line `size:x,y,z`, then one `block:` line per block and one `entity:` line per
     * entity, all in the given order, and returns 64 lowercase hex characters.
     */
    private static String fingerprint(Vec3i size, Iterable<BlockEntry> blocks, List<EntityEntry> entities) {
        try {
            ImportCancellation.check();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, "size:" + size.m_123341_() + "," + size.m_123342_() + "," + size.m_123343_() + "\n");
            for (BlockEntry block : blocks) {
                ImportCancellation.check();
                update(digest, "block:" + block.sortKey() + "\n");
            }
            for (EntityEntry entity : entities) {
                ImportCancellation.check();
                update(digest, "entity:" + entity.sortKey() + "\n");
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static void update(MessageDigest digest, String text) {
        digest.update(text.getBytes(StandardCharsets.UTF_8));
    }

    private static ListTag palette(CompoundTag structure) {
        Tag value = structure.m_128423_("palette");
        if (value instanceof ListTag list) {
            // When the list holds lists (element type 9), only the first inner list is used as the
            // palette.
            if (!list.isEmpty() && list.m_7264_() == 9) return list.m_128744_(0);
            return list;
        }
        throw new IllegalArgumentException("missing palette");
    }

    private static BlockPos intPosition(CompoundTag owner, String key) {
        // Accepts a 3-element int array; any other form is read as an int list, which must have
        // exactly 3 elements.
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) return new BlockPos(values[0], values[1], values[2]);
        }
        ListTag values = owner.m_128437_(key, 3);
        if (values.size() != 3) throw new IllegalArgumentException("invalid " + key);
        return new BlockPos(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2));
    }

    private static BlockPos optionalIntPosition(CompoundTag owner, String key) {
        return owner.m_128425_(key, 11) || owner.m_128425_(key, 9)
                ? intPosition(owner, key) : null;
    }

    /**
     * Each coordinate must satisfy 0 ≤ value < size; for example, a width of 4 allows x from 0 to
     * 3.
     */
    private static void requireInside(BlockPos pos, Vec3i size, String kind, int index) {
        if (pos.m_123341_() < 0 || pos.m_123342_() < 0 || pos.m_123343_() < 0
                || pos.m_123341_() >= size.m_123341_() || pos.m_123342_() >= size.m_123342_()
                || pos.m_123343_() >= size.m_123343_())
            throw new IllegalArgumentException(kind + " " + index + " outside structure: " + pos);
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.m_128679_(value));
        return list;
    }

    /** 单个方块；state 是调色板条目的规范编码，payload 是去掉 pos/state 后方块数据的规范编码。 */
    public record BlockEntry(BlockPos position, String state, String payload) {
        /**
         * Sorting by the position's `m_123344_` value first keeps entries grouped by position,
         * with state and payload breaking ties.
         */
        String sortKey() { return position.m_123344_() + "|" + state + "|" + payload; }
    }

    public record EntityEntry(long xBits, long yBits, long zBits, String payload) {
        /**
         * Coordinates appear as hex of their raw bits, followed by the encoded entity data.
         */
        String sortKey() {
            return Long.toHexString(xBits) + "," + Long.toHexString(yBits) + "," + Long.toHexString(zBits)
                    + "|" + payload;
        }
    }

}
