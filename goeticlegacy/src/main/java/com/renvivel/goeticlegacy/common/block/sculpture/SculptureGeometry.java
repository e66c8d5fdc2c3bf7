/*
 * Loads sculpture collision shapes once, during class initialisation, from a JSON resource and
 * serves them per kind and horizontal facing. For each facing, every box of a kind is rotated
 * about the block centre and then cut into per-cell VoxelShapes keyed by their offset from the
 * anchor. Slices that fall in the same cell are merged. The resulting maps are unmodifiable and
 * shared. A missing resource or malformed entry surfaces as an IllegalStateException during class
 * loading, and an unknown kind passed to height or cells throws a NullPointerException.
 */
package com.renvivel.goeticlegacy.common.block.sculpture;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SculptureGeometry {
    /**
     * Height of the fallback pad added at the anchor offset when no box reaches it, 1/8 of a
     * block.
     */
    private static final double DEPTH = 1D / 8;

    /**
     * Inset on each horizontal side of that pad, so the pad spans 6/16 to 10/16 on x and z.
     */
    private static final double HORIZONTAL_INSET = 6D / 16;

    /**
     * Any box thinner than this on an axis is widened to it, so flat boxes still produce a shape
     * with volume.
     */
    private static final double MINIMUM_THICKNESS = 2D / 1000;

    private static final Map<String, Model> MODELS = load();

    private record Model(double height, Map<Direction, Map<BlockPos, VoxelShape>> cells) { }

    private SculptureGeometry() { }

    public static double height(String kind) {
        return MODELS.get(kind).height();
    }

    public static Map<BlockPos, VoxelShape> cells(String kind, Direction facing) {
        return MODELS.get(kind).cells().get(facing);
    }

    private static Map<String, Model> load() {
        try (final var stream = Objects.requireNonNull(
                     SculptureGeometry.class.getResourceAsStream(
                         "/assets/goeticlegacy/sculptures/geometry.json"
                     )
                 );
                 final var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            final var data = JsonParser.parseReader(reader).getAsJsonObject();
            final Map<String, Model> models = new HashMap<>();

            // Only these seven kinds are read and other JSON entries are ignored. If any of the
            // seven is missing, the whole load fails.
            for (final var kind: List.of(
                "gargoyle", "necromancer", "sage",
                "gargoyle_original", "necromancer_original",
                "necromancer_original_large", "sage_original_large"
            )) {
                final var model = data.getAsJsonObject(kind);
                final double height = model.get("height").getAsDouble();

                // Height must lie strictly between 0 and 16. The negated form also rejects NaN.
                if (!(height > 0 && height < 16)) throw new IllegalArgumentException("Sculpture height");

                final var facings = new EnumMap<Direction, Map<BlockPos, VoxelShape>>(Direction.class);
                for (final var facing: Direction.Plane.HORIZONTAL) {
                    final var cells = new LinkedHashMap<BlockPos, VoxelShape>();

                    // Each box is six numbers, with x, y and z minimum at indices 0 to 2 and
                    // maximum at 3 to 5. Horizontal values are measured from the anchor's centre
                    // and y from its base.
                    for (final var boxElement: model.getAsJsonArray("boxes")) {
                        final var box = boxElement.getAsJsonArray();
                        // y is copied straight across because rotation is about the vertical axis.
                        // x and z start at infinities so that the corner loop can narrow them.
                        final double[] minimum = {
                            Double.POSITIVE_INFINITY,
                            box.get(1).getAsDouble(),
                            Double.POSITIVE_INFINITY
                        };
                        final double[] maximum = {
                            Double.NEGATIVE_INFINITY,
                            box.get(4).getAsDouble(),
                            Double.NEGATIVE_INFINITY
                        };

                        // Rotate each horizontal corner of the box around the block centre.
                        for (final int x: new int[] { 0, 3 }) {
                            for (final int z: new int[] { 2, 5 }) {
                                final double ix = box.get(x).getAsDouble();
                                final double iz = box.get(z).getAsDouble();
                                // Example for EAST: corner (ix, iz) = (1, 0) becomes (rx, rz) =
                                // (0, 1) and then shifts to (0.5, 1.5). NORTH keeps the box
                                // unrotated.
                                final double rx = switch (facing) {
                                    case EAST -> -iz;
                                    case SOUTH -> -ix;
                                    case WEST -> iz;
                                    default -> ix;
                                };
                                final double rz = switch (facing) {
                                    case EAST -> ix;
                                    case SOUTH -> -iz;
                                    case WEST -> -ix;
                                    default -> iz;
                                };

                                minimum[0] = Math.min(minimum[0], rx + 0.5);
                                maximum[0] = Math.max(maximum[0], rx + 0.5);
                                minimum[2] = Math.min(minimum[2], rz + 0.5);
                                maximum[2] = Math.max(maximum[2], rz + 0.5);
                            }
                        }

                        // Example: a box whose x minimum and maximum are both 0.5 becomes 0.5 to
                        // 0.502.
                        for (int dimension = 0; dimension < 3; dimension++) {
                            if (maximum[dimension] - minimum[dimension] < MINIMUM_THICKNESS) {
                                maximum[dimension] = minimum[dimension] + MINIMUM_THICKNESS;
                            }
                        }

                        // Split the box into per-block slices within the 5x16x5 footprint.
                        for (int x = Math.max(-2, (int) Math.floor(minimum[0]));
                             x <= Math.min(2, (int) Math.ceil(maximum[0]) - 1); x++) {
                            // Cell ranges are clamped to offsets -2 to 2 horizontally and 0 to 15
                            // vertically, and any part of a box outside them is dropped. Example:
                            // y from 1.25 to 3.0 gives floor 1 and ceil 3 minus 1 = 2, so cells
                            // y=1 and y=2.
                            for (int y = Math.max(0, (int) Math.floor(minimum[1]));
                                 y <= Math.min(15, (int) Math.ceil(maximum[1]) - 1); y++) {
                                for (int z = Math.max(-2, (int) Math.floor(minimum[2]));
                                     z <= Math.min(2, (int) Math.ceil(maximum[2]) - 1); z++) {
                                    // Each slice is the box moved into the cell's own 0 to 1 space
                                    // and clipped there. For cell y=1 in that example, y runs 0.25
                                    // to 1.
                                    final var slice = Shapes.m_83048_(
                                        Math.max(0, minimum[0] - x), Math.max(0, minimum[1] - y),
                                        Math.max(0, minimum[2] - z), Math.min(1, maximum[0] - x),
                                        Math.min(1, maximum[1] - y), Math.min(1, maximum[2] - z)
                                    );
                                    // Slices from several boxes in one cell are joined with
                                    // Shapes.m_83110_. LinkedHashMap keeps the order in which
                                    // offsets were first seen.
                                    cells.merge(new BlockPos(x, y, z), slice, Shapes::m_83110_);
                                }
                            }
                        }
                    }

                    // Guarantees an entry at the f_121853_ offset, which SculptureBlock uses as
                    // the anchor's own shape. A box that already reached that cell keeps its
                    // merged shape.
                    cells.putIfAbsent(BlockPos.f_121853_, Shapes.m_83048_(
                        HORIZONTAL_INSET, 0, HORIZONTAL_INSET,
                        1 - HORIZONTAL_INSET, DEPTH, 1 - HORIZONTAL_INSET
                    ));
                    facings.put(facing, Collections.unmodifiableMap(cells));
                }

                models.put(kind, new Model(height, Collections.unmodifiableMap(facings)));
            }

            return Map.copyOf(models);
        } catch (final Exception failure) {
            throw new IllegalStateException("Cannot load sculpture collision data", failure);
        }
    }
}
