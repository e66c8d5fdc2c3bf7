/*
 * Pipeline checks map MirrorDesktopMixins.pipeline() onto two flags, where Oculus implies
 * Embeddium. captureBatchingState reads a LevelRenderer field found by reflection and returns a
 * BatchingState. That state can write the same value back with restore and check it with restored,
 * giving a save-and-restore pair around changes to that field.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.renvivel.goeticlegacy.mixin.MirrorDesktopMixins;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.client.renderer.LevelRenderer;

/**
 * Queries the detected desktop render pipeline and reads or restores the
 * Oculus entity batching state held by the level renderer.
 */
public final class ReflectionPlatformCompat {
    public static boolean hasEmbeddium() {
        return switch (MirrorDesktopMixins.pipeline()) {
            case EMBEDDIUM, EMBEDDIUM_OCULUS -> true;
            default -> false;
        };
    }

    public static boolean hasOculus() {
        return MirrorDesktopMixins.pipeline()
                == MirrorDesktopMixins.Pipeline.EMBEDDIUM_OCULUS;
    }

    public static boolean desktopCandidateAvailable() {
        return MirrorDesktopMixins.enabled();
    }

    /**
     * Fails fast with IllegalStateException when no field of the Groupable type exists or none
     * could be made accessible.
     */
    static BatchingState captureBatchingState(LevelRenderer renderer) {
        var field = BatchedEntities.GROUPABLE;
        if (field == null)
            throw new IllegalStateException(
                    "Expected Oculus batching state on the pinned desktop pair");
        return new BatchingState(renderer, read(field, renderer));
    }

    private static final class BatchedEntities {
        /**
         * Resolved once, when BatchedEntities is first used, by matching the field's type name, so
         * this class needs no compile-time dependency on that type. The first field that
         * trySetAccessible accepts wins; otherwise the value is null.
         */
        private static final Field GROUPABLE = Arrays
                .stream(LevelRenderer.class.getDeclaredFields())
                .filter(field -> field.getType().getName().equals(
                        "net.irisshaders.batchedentityrendering.impl.Groupable"))
                .filter(AccessibleObject::trySetAccessible)
                .findFirst()
                .orElse(null);
    }

    record BatchingState(LevelRenderer renderer, Object previous) {
        void restore() {
            try {
                BatchedEntities.GROUPABLE.set(renderer, previous);
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(
                        "Cannot restore Oculus batching state", failure);
            }
        }

        boolean restored() {
            // Compares by identity, so an equal but different object counts as not restored.
            return read(BatchedEntities.GROUPABLE, renderer) == previous;
        }
    }

    private static Object read(Field field, LevelRenderer renderer) {
        try {
            return field.get(renderer);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException(
                    "Cannot read Oculus batching state", failure);
        }
    }

    private ReflectionPlatformCompat() {}
}
