/*
 * Fixed constants for the Arcane Tower structure: catalog id, content hash, core and orb offsets,
 * node size and four weak-point offsets. permit() packs these into an
 * EncounterPrefabService.TemplatePermit that places blocks bottom up and has the caller's maximum
 * lifetime.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateId;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementOrder;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/// Arcane Tower structure template, pinned by its source hash.
public final class SageArcaneTowerTemplate {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "encounters/arcane_tower_debug");
    public static final String HASH =
            "f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f";
    public static final BlockPos CORE = new BlockPos(3, 1, 3);
    public static final BlockPos ORB = new BlockPos(3, 8, 3);
    public static final float NODE_WIDTH = 0.98F;
    public static final float NODE_HEIGHT = 0.98F;
    /**
     * The four corners of the 0..6 footprint at height 1.
     */
    public static final List<BlockPos> WEAK_POINTS = List.of(
            new BlockPos(0, 1, 0), new BlockPos(6, 1, 0),
            new BlockPos(0, 1, 6), new BlockPos(6, 1, 6));

    private SageArcaneTowerTemplate() {}

    /**
     * The catalog reference pairs the template id with HASH so the template is tied to that exact
     * content.
     */
    public static EncounterPrefabService.TemplatePermit permit(long maxLifetimeTicks) {
        return new EncounterPrefabService.TemplatePermit(ID,
                new StructureRef.Catalog(
                        new TemplateId(ID), HASH),
                CORE, ORB, maxLifetimeTicks, 2F, 4F, BlockPlacementOrder.BOTTOM_UP, WEAK_POINTS);
    }
}
