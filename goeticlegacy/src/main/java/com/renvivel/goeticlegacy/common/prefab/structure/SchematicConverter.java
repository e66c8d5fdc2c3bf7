/*
 * Converts a loaded schematic tag into a StructureTemplate by rebuilding the template's own tag
 * layout and loading it. convert first maps the source format to a layout number (1 for
 * byte-per-block arrays, 2 and 3 for VarInt data), and each parse step switches on that number.
 * parsePalette builds an index-to-state array, parseBlocks turns the raw data into one state per
 * cell through it, and parseBlockEntities collects block-entity tags keyed by position. convert
 * then walks the cells, writing a palette list, non-air block entries and matching block-entity
 * data. Failures yield null rather than an exception.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchematicConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SchematicConverter.class);

    /**
     * Reads a schematic NBT CompoundTag and converts it to a Minecraft StructureTemplate.
     * Supports Classic MCEdit, Schematica, and Sponge v1-3.
     *
     * @param schematicNbt the loaded schematic root tag
     * @return a new StructureTemplate, or null if conversion failed or unrecognized format
     */
    @Nullable
    public static StructureTemplate convert(CompoundTag schematicNbt) {
        try {
            int version = detectVersion(schematicNbt);

            int width = schematicNbt.m_128448_("Width");
            int height = schematicNbt.m_128448_("Height");
            int length = schematicNbt.m_128448_("Length");

            BlockState[] palette = parsePalette(schematicNbt, version);
            // An empty palette, such as one from a PaletteMax of zero, leaves nothing for block
            // ids to point at, so conversion stops.
            if (palette == null || palette.length == 0) return null;

            BlockState[] blocksById = parseBlocks(schematicNbt, version, palette, width, height, length);
            if (blocksById == null) return null;

            Map<BlockPos, CompoundTag> tileEntities = parseBlockEntities(schematicNbt, version);

            // Build the StructureTemplate NBT directly
            CompoundTag out = new CompoundTag();
            // The size list is ordered x, y, z, so Width, Height, Length land on those axes.
            out.m_128365_("size", intList(width, height, length));

            // Palette entries
            ListTag paletteList = new ListTag();
            // Every palette slot is written, air filler included, so list positions match the
            // array indexes returned by indexOf.
            for (BlockState state : palette) {
                paletteList.add(NbtUtils.m_129202_(state));
            }
            out.m_128365_("palette", paletteList);

            // Block entries
            ListTag blocksList = new ListTag();
            // The product is taken as a long so large sides cannot overflow. It is forced to zero
            // when any side is non-positive, which also keeps the loop from dividing by a zero
            // width, and only decoded cells are visited.
            long volume = width > 0 && height > 0 && length > 0 ? (long) width * height * length : 0L;
            int count = (int) Math.min(volume, blocksById.length);
            for (int idx = 0; idx < count; idx++) {
                // Cells run x fastest, then z, then y: with width 4 and length 3, idx 17 gives x =
                // 17 % 4 = 1, z = (17 / 4) % 3 = 1, y = 17 / 4 / 3 = 1, and 1*12 + 1*4 + 1 = 17.
                int x = idx % width;
                int z = (idx / width) % length;
                int y = idx / width / length;
                BlockState state = blocksById[idx];
                // Air cells get no block entry, so the template places nothing there, and a block
                // entity recorded at an air position is dropped with it.
                if (state.m_60795_()) continue;

                CompoundTag blockEntry = new CompoundTag();
                blockEntry.m_128365_("pos", intList(x, y, z));
                // Identity comparison works because each state in blocksById came from the palette
                // array; a state held in several slots resolves to the first.
                int stateIdx = indexOf(palette, state);
                blockEntry.m_128405_("state", stateIdx);

                BlockPos pos = new BlockPos(x, y, z);
                // Block-entity positions share this schematic-relative frame, so an equal
                // coordinate attaches the tag.
                CompoundTag teNBT = tileEntities.get(pos);
                if (teNBT != null) {
                    blockEntry.m_128365_("nbt", teNBT);
                }
                blocksList.add(blockEntry);
            }
            out.m_128365_("blocks", blocksList);

            StructureTemplate template = new StructureTemplate();
            template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), out);
            return template;

        } catch (Exception e) {
            LOGGER.error("Failed to convert schematic to structure template", e);
            return null;
        }
    }

    /**
     * Schematica and Classic MCEdit map to 1, since they share the byte-per-block "Blocks"
     * layout; Sponge v1 maps to 2, whose block layout it shares. A "Version" outside 1..3 also
     * falls back to 1.
     */
    private static int detectVersion(CompoundTag nbt) {
        // Sponge v1-v3 have a "Version" int tag
        if (nbt.m_128425_("Version", 3)) {
            int v = nbt.m_128451_("Version");
            // A Sponge v1 file carrying a "BlockData" array shares the v2 layout and is treated as
            // 2.
            if (v == 1 && nbt.m_128425_("BlockData", 7)) return 2;
            if (v >= 1 && v <= 3) return v;
        }
        if (nbt.m_128425_("Blocks", 7)) return 1; // Schematica
        // Classic MCEdit: Blocks + Data byte arrays
        return 1;
    }

    @Nullable
    private static BlockState[] parsePalette(CompoundTag nbt, int version) throws Exception {
        // Layout 1 gets 4096 slots, enough for every id an 8-bit Blocks byte plus a 4-bit
        // AddBlocks nibble can form (0 to 0xFFF).
        int paletteSize = switch (version) {
            // Palette indexes are read as shorts, so entries beyond that range are never filled
            case 2 -> Math.max(0, Math.min(nbt.m_128451_("PaletteMax"), Short.MAX_VALUE + 1));
            case 3 -> nbt.m_128469_("Blocks").m_128469_("Palette").m_128440_();
            default -> 0x1000;
        };

        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState[] palette = new BlockState[paletteSize];
        // Pre-filling with air makes any id the file never names decode to air.
        Arrays.fill(palette, air);

        // "BlockIDs" maps numeric id strings to state strings; non-numeric keys are ignored and
        // ids past the palette length are skipped.
        if (nbt.m_128425_("BlockIDs", 10)) {
            CompoundTag tag = nbt.m_128469_("BlockIDs");
            for (String idStr : tag.m_128431_()) {
                String key = tag.m_128461_(idStr);
                try {
                    int id = Integer.parseInt(idStr);
                    if (id >= palette.length) continue;
                    BlockState state = parseBlockState(key);
                    if (state != null) {
                        palette[id] = state;
                    }
                } catch (NumberFormatException ignored) {}
            }
        } else {
            // Otherwise the mapping runs from state string to index; indexes outside the palette
            // are skipped, and when two keys name one index the one read last wins.
            CompoundTag tag = null;
            if (version == 2) {
                tag = nbt.m_128469_("Palette");
            } else if (version == 3) {
                tag = nbt.m_128469_("Blocks").m_128469_("Palette");
            } else if (nbt.m_128425_("SchematicaMapping", 10)) {
                tag = nbt.m_128469_("SchematicaMapping");
            }
            if (tag != null) {
                for (String key : tag.m_128431_()) {
                    int idx = tag.m_128448_(key);
                    if (idx >= 0 && idx < palette.length) {
                        palette[idx] = parseBlockState(key);
                    }
                }
            }
        }
        return palette;
    }

    @Nullable
    private static BlockState[] parseBlocks(CompoundTag nbt, int version, BlockState[] palette,
                                            int width, int height, int length) throws Exception {
        byte[] raw = switch (version) {
            case 1 -> nbt.m_128463_("Blocks");
            case 2 -> nbt.m_128463_("BlockData");
            case 3 -> nbt.m_128469_("Blocks").m_128463_("Data");
            default -> null;
        };
        if (raw == null || raw.length == 0) return null;

        // Each value takes at least one byte, so raw.length bounds the cell count; with multi-byte
        // values, slots past the last decoded cell stay null.
        BlockState[] result = new BlockState[raw.length];
        if (version == 2 || version == 3) {
            // VarInt encoding
            int index = 0;
            for (int i = 0; i < raw.length; ) {
                int value = 0;
                int varintLen = 0;
                while (true) {
                    // Each byte contributes its low seven bits, lowest group first, and a set top
                    // bit means more follow: bytes 0x96 0x01 give 22 + (1 << 7) = 150.
                    value |= (raw[i] & 127) << (varintLen++ * 7);
                    // More than five bytes cannot fit an int, so the whole conversion fails here.
                    if (varintLen > 5) throw new RuntimeException("VarInt too big in schematic");
                    if ((raw[i] & 128) != 128) { i++; break; }
                    i++;
                }
                // Values outside the palette, including negatives from a five-byte value, decode
                // to air.
                result[index] = (value >= 0 && value < palette.length) ? palette[value] : Blocks.f_50016_.m_49966_();
                index++;
            }
        } else {
            for (int i = 0; i < raw.length; i++) {
                int id = raw[i] & 0xFF;
                result[i] = id < palette.length ? palette[id] : Blocks.f_50016_.m_49966_();
            }
            if (nbt.m_128425_("AddBlocks", 7)) {
                byte[] add = nbt.m_128463_("AddBlocks");
                // Each AddBlocks byte carries the top four id bits for two cells, high nibble for
                // the even cell and low nibble for the odd one: raw bytes 0x10 and 0x05 with add
                // byte 0x23 give ids 0x210 and 0x305.
                for (int bi = 0, ai = 0; bi < raw.length - 1 && ai < add.length; bi += 2, ai++) {
                    int addVal = add[ai] & 0xFF;
                    int id = (raw[bi] & 0xFF) | ((addVal & 0xF0) << 4);
                    if (id < palette.length) result[bi] = palette[id];
                    if (bi + 1 < raw.length) {
                        id = (raw[bi + 1] & 0xFF) | ((addVal & 0x0F) << 8);
                        if (id < palette.length) result[bi + 1] = palette[id];
                    }
                }
                // Trailing block when the block count is odd
                if (raw.length % 2 != 0 && add.length > raw.length / 2) {
                    int bi = raw.length - 1;
                    int ai = raw.length / 2;
                    int addVal = add[ai] & 0xFF;
                    int id = (raw[bi] & 0xFF) | ((addVal & 0xF0) << 4);
                    if (id < palette.length) result[bi] = palette[id];
                }
            }
        }
        return result;
    }

    private static Map<BlockPos, CompoundTag> parseBlockEntities(CompoundTag nbt, int version) {
        Map<BlockPos, CompoundTag> map = new HashMap<>();
        if (version == 1) {
            ListTag list = nbt.m_128437_("TileEntities", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.m_128728_(i);
                // Layout 1 stores positions as separate x, y, z ints, and the entry is kept whole.
                BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
                map.put(pos, tag);
            }
        } else if (version == 2) {
            // Sponge v1 names the same list "TileEntities"
            ListTag list = nbt.m_128437_(nbt.m_128441_("BlockEntities") ? "BlockEntities" : "TileEntities", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.m_128728_(i).m_6426_();
                int[] posArr = tag.m_128465_("Pos");
                // Pos is removed so it isn't carried into the stored block-entity data.
                tag.m_128473_("Pos");
                map.put(new BlockPos(posArr[0], posArr[1], posArr[2]), tag);
            }
        } else if (version == 3) {
            ListTag list = nbt.m_128469_("Blocks").m_128437_("BlockEntities", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.m_128728_(i).m_6426_();
                int[] posArr = tag.m_128465_("Pos");
                CompoundTag data = tag.m_128469_("Data");
                // Layout 3 keeps the payload in "Data" and the type under "Id"; the type is
                // written into the payload as "id" so the stored tag carries it.
                data.m_128359_("id", tag.m_128461_("Id"));
                map.put(new BlockPos(posArr[0], posArr[1], posArr[2]), data);
            }
        }
        return map;
    }

    /**
     * A syntax error degrades only this entry to air with a warning, so one bad palette string
     * doesn't fail the conversion.
     */
    private static BlockState parseBlockState(String key) {
        try {
            return BlockStateParser.m_245437_(
                    BuiltInRegistries.f_256975_.m_255303_(), key, true
            ).f_234748_();
        } catch (CommandSyntaxException e) {
            LOGGER.warn("Could not parse block state '{}', replacing with air", key);
            return Blocks.f_50016_.m_49966_();
        }
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.m_128679_(value));
        }
        return list;
    }

    /**
     * A linear scan per non-air cell, so layout 1 can cost up to 4096 comparisons for each cell.
     */
    private static int indexOf(BlockState[] arr, BlockState target) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == target) return i;
        }
        return 0; // fallback to the first palette entry
    }
}
