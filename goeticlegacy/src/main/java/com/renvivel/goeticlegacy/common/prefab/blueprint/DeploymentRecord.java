/*
 * Describes where a blueprint was deployed: dimension, structure transform, bounding box, an
 * optional source operation id and a visual tier. The compact constructor rejects null required
 * parts, forces the LIGHT tier when there is no source operation, stores copies of the transform's
 * position and size and of the box, and for deployments with a source operation requires the box
 * to equal the bounds computed from the transform. The bounds accessor hands out a fresh copy, so
 * callers never share the stored box.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record DeploymentRecord(ResourceLocation dimension, StructureTransform transform, BoundingBox bounds,
        @Nullable UUID sourceOperationId, PrefabVisualTier visualTier) {
    /**
     * Builds a deployment with no source operation, which always gets the LIGHT tier and skips the
     * bounds check.
     */
    public DeploymentRecord(ResourceLocation dimension, StructureTransform transform, BoundingBox bounds) {
        this(dimension, transform, bounds, null, PrefabVisualTier.LIGHT);
    }

    public DeploymentRecord {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(visualTier, "visualTier");
        // Any tier passed without a source operation is replaced, so only operation-backed
        // deployments keep a non-LIGHT tier.
        if (sourceOperationId == null) {
            visualTier = PrefabVisualTier.LIGHT;
        }
        // Copy the position and box values so later changes to the inputs do not leak into the record.
        transform = new StructureTransform(transform.origin().m_7949_(), transform.placementRotation(),
                transform.selfRotation(), transform.mirror(), transform.pivot(),
                new Vec3i(transform.sourceSize().m_123341_(),
                        transform.sourceSize().m_123342_(), transform.sourceSize().m_123343_()));
        // The box is copied before the check below, so the check runs against the value actually
        // stored.
        bounds = new BoundingBox(
                bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
        // Only deployments with a source operation are checked against their transform.
        if (sourceOperationId != null
                && !bounds.equals(StructureBounds.transformed(transform))) {
            throw new IllegalArgumentException("Current deployment bounds do not match its transform");
        }
    }

    /** BoundingBox is mutable, so this value type exposes a fresh copy at each boundary. */
    public BoundingBox bounds() {
        return new BoundingBox(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
    }
}
