/*
 * Describes where a blueprint was placed: the dimension id, the StructureTransform applied, and
 * the bounding box; the compact constructor requires all three to be non-null.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record DeploymentRecord(
        ResourceLocation dimension,
        StructureTransform transform,
        BoundingBox bounds) {
    public DeploymentRecord {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(bounds, "bounds");
    }
}
