package com.renvivel.goeticlegacy.common.prefab.preview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Extracts the blocks that have at least one visible face, together with a mask of their visible faces.
 *
 * <p>The mask bit layout follows {@link Direction#ordinal()}.</p>
 */
public final class PrefabSurfaceExtractor {
    /**
     * Six directions give 0b111111 = 63, so every face mask fits in a byte.
     */
    public static final int ALL_FACES = (1 << Direction.values().length) - 1;

    private PrefabSurfaceExtractor() {}

    public static int mask(Direction direction) {
        return 1 << direction.ordinal();
    }

    public record SurfaceBlock<T>(BlockPos pos, T value, byte visibleFaces) {
        public boolean isFaceVisible(Direction direction) {
            return (visibleFaces & mask(direction)) != 0;
        }
    }

    @FunctionalInterface
    public interface FaceOcclusion<T> {
        boolean isHidden(BlockPos pos, T block, Direction face, T neighbour);
    }

    public static <T> List<SurfaceBlock<T>> extract(Map<BlockPos, T> source) {
        // Any present neighbour hides the face.
        return extract(source, (pos, block, face, neighbour) -> neighbour != null);
    }

    public static <T> List<SurfaceBlock<T>> extract(Map<BlockPos, T> source,
                                                   FaceOcclusion<T> occlusion) {
        if (source.isEmpty()) return List.of();

        // A face is visible unless the occlusion callback hides it;
        // blocks without any visible face are left out.
        Map<BlockPos, T> occupied = new LinkedHashMap<>(source);
        List<SurfaceBlock<T>> output = new ArrayList<>();
        for (Map.Entry<BlockPos, T> entry : occupied.entrySet()) {
            int visibleFaces = 0;
            for (Direction direction : Direction.values()) {
                T neighbour = occupied.get(entry.getKey().m_121945_(direction));
                // The callback receives null for an absent neighbour. With the default rule, only
                // a missing neighbour leaves a face visible.
                if (!occlusion.isHidden(
                        entry.getKey(),
                        entry.getValue(),
                        direction,
                        neighbour
                )) {
                    visibleFaces |= mask(direction);
                }
            }
            // Blocks with every face hidden are omitted, and the returned list is immutable.
            if (visibleFaces != 0) {
                output.add(new SurfaceBlock<>(entry.getKey(), entry.getValue(), (byte) visibleFaces));
            }
        }
        return List.copyOf(output);
    }
}
