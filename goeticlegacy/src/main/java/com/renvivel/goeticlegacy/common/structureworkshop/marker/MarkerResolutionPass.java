/*
 * Turns a structure template that contains workshop loot markers into a publishable one, with
 * every edit made on a deep copy of the source tag. A block counts as a marker either because it
 * is the dedicated marker block, whose saved original state and block entity are restored, or
 * because its block entity carries an inline marker, which is stripped. Both kinds then lose their
 * items, seed and coordinates and get a LootTable id from the profile. The palette is then rebuilt
 * from the states still in use, and a Report gives per-tier counts and the result's content hash.
 * requireResolved checks a finished template and throws if any marker trace remains.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.marker;

import com.renvivel.goeticlegacy.common.structureworkshop.compile.CanonicalStructureSnapshot;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.ConnectorResolutionPass;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class MarkerResolutionPass {

    public static final String MARKER_BLOCK = "goeticlegacy:structure_workshop_marker";
    /**
     * Block entity ids accepted as marker targets. validateContainer rejects any other id.
     */
    private static final Set<String> SUPPORTED_CONTAINERS = Set.of(
        "minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel", "minecraft:shulker_box",
        "minecraft:dispenser", "minecraft:dropper", "minecraft:hopper",
        "goety:chest", "goety:trapped_chest", "goety:crypt_chest", "goety:lofty_chest"
    );

    private MarkerResolutionPass() {
    }

    /**
     * Throws IllegalArgumentException at the first bad block, so a template with any invalid
     * marker yields no result. The source tag is left as it was because the palette and blocks
     * edited below belong to its copy.
     */
    public static Result resolve(CompoundTag source, LootTableProfile profile) {
        CompoundTag output = source.m_6426_();
        ListTag palette = palette(output);
        ListTag blocks = output.m_128437_("blocks", Tag.TAG_COMPOUND);
        // Every tier starts at zero so the report lists all three tiers even when one has no
        // markers.
        EnumMap<LootTier, Integer> counts = new EnumMap<>(LootTier.class);
        List<Entry> entries = new ArrayList<>();
        for (LootTier tier : LootTier.values()) {
            counts.put(tier, 0);
        }

        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            int stateIndex = block.m_128451_("state");
            // Without this check an out-of-range index would read as an empty compound instead of
            // failing.
            if (stateIndex < 0 || stateIndex >= palette.size()) {
                throw new IllegalArgumentException("invalid palette state at block " + i);
            }
            BlockPos pos = position(block, i);
            CompoundTag paletteState = palette.m_128728_(stateIndex);
            final LootTier tier;
            final CompoundTag originalState;
            final CompoundTag originalBlockEntity;
            // Marker block path: the marker's own nbt holds the original container state and block
            // entity. The block's state index is pointed back at that original state, which is
            // appended to the palette when no equal entry exists.
            if (MARKER_BLOCK.equals(paletteState.m_128461_("Name"))) {
                CompoundTag marker = requireCompound(block, "nbt", pos);
                int schema = marker.m_128451_("WorkshopMarkerSchema");
                if (schema != StructureWorkshopMarkerBlockEntity.SCHEMA_VERSION) {
                    throw new IllegalArgumentException("unsupported marker schema " + schema + " at " + pos.m_123344_());
                }
                if (!StructureWorkshopMarkerBlockEntity.TYPE_LOOT_CONTAINER.equals(marker.m_128461_("WorkshopMarkerType"))) {
                    throw new IllegalArgumentException("unsupported marker type at " + pos.m_123344_());
                }
                tier = LootTier.fromValue(marker.m_128451_("WorkshopLootTier"));
                originalState = requireCompound(marker, "WorkshopOriginalState", pos).m_6426_();
                originalBlockEntity = requireCompound(marker, "WorkshopOriginalBlockEntity", pos).m_6426_();
                block.m_128405_("state", paletteIndex(palette, originalState));
            } else if (block.m_128425_("nbt", Tag.TAG_COMPOUND)) {
                originalBlockEntity = block.m_128469_("nbt").m_6426_();
                CompoundTag marker = InlineWorkshopMarker.findInSavedBlockEntity(originalBlockEntity);
                if (marker.m_128456_()) {
                    continue;
                }
                int schema = marker.m_128451_("MarkerSchema");
                if (schema != InlineWorkshopMarker.SCHEMA_VERSION) {
                    throw new IllegalArgumentException("unsupported inline marker schema " + schema + " at " + pos.m_123344_());
                }
                if (!StructureWorkshopMarkerBlockEntity.TYPE_LOOT_CONTAINER.equals(marker.m_128461_("MarkerType"))) {
                    throw new IllegalArgumentException("unsupported inline marker type at " + pos.m_123344_());
                }
                tier = LootTier.fromValue(marker.m_128451_("LootTier"));
                // The block keeps its existing palette state here, so only its block entity
                // changes.
                originalState = paletteState.m_6426_();
                InlineWorkshopMarker.stripFromSavedBlockEntity(originalBlockEntity);
            } else {
                // A block without nbt has no block entity data and so cannot be either kind of
                // marker.
                continue;
            }
            // Both paths share this check, so a marker on one half of a double chest, or on an
            // unsupported block entity, fails the whole pass.
            validateContainer(originalState, originalBlockEntity, pos);
            // Drop contents and position so the container is filled from its loot table when placed
            originalBlockEntity.m_128473_("Items");
            originalBlockEntity.m_128473_("LootTableSeed");
            originalBlockEntity.m_128473_("x");
            originalBlockEntity.m_128473_("y");
            originalBlockEntity.m_128473_("z");
            // The table depends only on the tier and the profile, so all markers with the same
            // tier get the same id.
            ResourceLocation lootTable = profile.table(tier);
            originalBlockEntity.m_128359_("LootTable", lootTable.toString());
            block.m_128365_("nbt", originalBlockEntity);
            // Example: two TIER_2 markers and one TIER_1 marker end as TIER_1=1, TIER_2=2,
            // TIER_3=0, with totalMarkers 3.
            counts.put(tier, counts.get(tier) + 1);
            entries.add(new Entry(pos, tier, lootTable));
        }

        // Compaction runs after every block is rewritten. Marker block states no block uses any
        // more drop out, while original states appended above stay because their blocks use them.
        // The hash is taken from the compacted tag.
        compactPalette(output);
        CanonicalStructureSnapshot snapshot = CanonicalStructureSnapshot.capture(output);
        return new Result(output, new Report(entries.size(), Map.copyOf(counts), List.copyOf(entries), snapshot.contentHash()));
    }

    /**
     * Checks connectors first through ConnectorResolutionPass, then throws on any palette entry
     * that names the marker block, any block nbt that still has marker block entity keys, or any
     * inline marker in ForgeData. A block without nbt reads as an empty compound and passes.
     */
    public static void requireResolved(CompoundTag structure) {
        ConnectorResolutionPass.requireResolved(structure);
        ListTag palette = palette(structure);
        for (int i = 0; i < palette.size(); i++) {
            if (MARKER_BLOCK.equals(palette.m_128728_(i).m_128461_("Name"))) {
                throw new IllegalArgumentException("published template still contains workshop marker palette state");
            }
        }
        ListTag blocks = structure.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag nbt = blocks.m_128728_(i).m_128469_("nbt");
            if (nbt.m_128441_("WorkshopMarkerSchema")
                || nbt.m_128441_("WorkshopOriginalState")
                || nbt.m_128441_("WorkshopOriginalBlockEntity")) {
                throw new IllegalArgumentException("published template still contains workshop marker data at block " + i);
            }
            if (!InlineWorkshopMarker.findInSavedBlockEntity(nbt).m_128456_()) {
                throw new IllegalArgumentException("published template still contains inline workshop marker at block " + i);
            }
        }
    }

    /**
     * Requires a Name string in the state and an id from SUPPORTED_CONTAINERS. When the state has
     * a type property, it must be empty or single, so a value such as left or right throws.
     */
    private static void validateContainer(CompoundTag state, CompoundTag blockEntity, BlockPos pos) {
        if (!state.m_128425_("Name", Tag.TAG_STRING)) {
            throw new IllegalArgumentException("marker has no original state at " + pos.m_123344_());
        }
        String id = blockEntity.m_128461_("id");
        if (!SUPPORTED_CONTAINERS.contains(id)) {
            throw new IllegalArgumentException("unsupported container " + id + " at " + pos.m_123344_());
        }
        if (state.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            String type = state.m_128469_("Properties").m_128461_("type");
            if (!type.isEmpty() && !"single".equals(type)) {
                throw new IllegalArgumentException("double chest marker at " + pos.m_123344_());
            }
        }
    }

    private static CompoundTag requireCompound(CompoundTag parent, String key, BlockPos pos) {
        if (!parent.m_128425_(key, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("marker missing " + key + " at " + pos.m_123344_());
        }
        return parent.m_128469_(key);
    }

    /**
     * Accepts only a palette that is a list of state compounds. A missing key or a non-list value
     * throws.
     */
    private static ListTag palette(CompoundTag source) {
        Tag raw = source.m_128423_("palette");
        if (raw instanceof ListTag list) {
            // A list of lists holds several palettes
            if (!list.isEmpty() && list.m_7264_() == Tag.TAG_LIST) {
                throw new IllegalArgumentException("multiple palettes are not supported by marker resolution");
            }
            return list;
        }
        throw new IllegalArgumentException("missing palette");
    }

    private static BlockPos position(CompoundTag block, int index) {
        // Reading pos as an int list gives an empty list when the key is missing or holds another
        // type, and that list fails the size check.
        ListTag pos = block.m_128437_("pos", Tag.TAG_INT);
        if (pos.size() != 3) {
            throw new IllegalArgumentException("invalid marker position at block " + index);
        }
        return new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2));
    }

    /**
     * Matches by full NBT equality, so a state with the same Name but other Properties gets its
     * own entry. The palette stores a copy of the state, not the caller's compound.
     */
    private static int paletteIndex(ListTag palette, CompoundTag state) {
        for (int i = 0; i < palette.size(); i++) {
            if (palette.m_128728_(i).equals(state)) {
                return i;
            }
        }
        palette.add(state.m_6426_());
        return palette.size() - 1;
    }

    /**
     * Builds a new palette in order of first use by blocks. Example: states [5, 2, 5] map 5 to 0
     * and 2 to 1, giving blocks [0, 1, 0] and a palette of two entries. Entries no block uses are
     * dropped.
     */
    private static void compactPalette(CompoundTag structure) {
        ListTag oldPalette = structure.m_128437_("palette", Tag.TAG_COMPOUND);
        ListTag blocks = structure.m_128437_("blocks", Tag.TAG_COMPOUND);
        Map<Integer, Integer> remap = new LinkedHashMap<>();
        ListTag compact = new ListTag();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            int old = block.m_128451_("state");
            int replacement = remap.computeIfAbsent(old, key -> {
                compact.add(oldPalette.m_128728_(key).m_6426_());
                return compact.size() - 1;
            });
            block.m_128405_("state", replacement);
        }
        structure.m_128365_("palette", compact);
    }

    /**
     * One resolved marker: its template position, its tier and the loot table written into it.
     */
    public record Entry(BlockPos position, LootTier tier, ResourceLocation lootTable) {
    }

    /**
     * entries keeps the order in which blocks were visited, and tierCounts holds all three tiers.
     */
    public record Report(int totalMarkers, Map<LootTier, Integer> tierCounts, List<Entry> entries, String resolvedContentHash) {
    }

    public record Result(CompoundTag structure, Report report) {
    }
}
