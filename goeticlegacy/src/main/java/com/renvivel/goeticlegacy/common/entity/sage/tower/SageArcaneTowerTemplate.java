/*
 * Names and validates the arcane tower prefab templates, and builds the TemplatePermit records
 * used to place them. Two kinds exist. One is a fixed debug template pinned to HASH. The other is
 * a "v2" template whose id ends in a 64-character lowercase hex content hash, under either a boss
 * prefix or a player prefix. v2 permits use CURRENT_SOURCE as their catalog source, and they pass
 * CORE, ORB and each weak point through the same m_6630_(2) offset that SageTowerStructure applies
 * to v2 origins.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateId;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementOrder;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class SageArcaneTowerTemplate {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "encounters/arcane_tower_debug");
    public static final String HASH = "f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f";
    public static final BlockPos CORE = new BlockPos(3, 1, 3);
    public static final BlockPos ORB = new BlockPos(3, 8, 3);
    public static final float NODE_WIDTH = 0.98F;
    public static final float NODE_HEIGHT = 0.98F;
    /**
     * There are four anchors, one at each corner of the 0..6 x/z footprint at y 1.
     * SageTowerStructure maps their list index to regions 2 through 5, so the order here matters.
     */
    public static final List<BlockPos> WEAK_POINTS = List.of(
            new BlockPos(0, 1, 0), new BlockPos(6, 1, 0),
            new BlockPos(0, 1, 6), new BlockPos(6, 1, 6));
    /**
     * Only v2 permits use this as the catalog source. The id placed in a permit is the versioned
     * id, not this one.
     */
    public static final TemplateId CURRENT_SOURCE = new TemplateId(ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "encounters/arcane_tower"));
    private static final String BOSS_V2 = "encounters/arcane_tower_v2/";
    private static final String PLAYER_V2 = "encounters/player_arcane_tower_v2/";

    private SageArcaneTowerTemplate() {
    }

    /**
     * Builds the permit for the fixed debug id, with the pinned HASH and unshifted positions. The
     * float arguments and the placement order are identical to version2Permit.
     */
    public static EncounterPrefabService.TemplatePermit permit(long maxLifetimeTicks) {
        return new EncounterPrefabService.TemplatePermit(
                ID,
                new StructureRef.Catalog(new TemplateId(ID), HASH),
                CORE,
                ORB,
                maxLifetimeTicks,
                2.0F,
                4.0F,
                BlockPlacementOrder.BOTTOM_UP,
                WEAK_POINTS);
    }

    /**
     * String.matches must match the whole string, so the hash must be exactly 64 characters of 0-9
     * and a-f. Uppercase or short hashes throw. A null hash fails on the matches call. For
     * example, player=true builds the path "encounters/player_arcane_tower_v2/" followed by the
     * hash.
     */
    public static ResourceLocation versionedId(boolean player, String hash) {
        if (!hash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid tower content hash");
        }
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                (player ? PLAYER_V2 : BOSS_V2) + hash);
    }

    public static boolean version2(ResourceLocation id, String hash, boolean player) {
        // The pattern is checked first, and && short-circuits, so a malformed hash returns false
        // here instead of throwing from versionedId.
        return hash.matches("[a-f0-9]{64}") && versionedId(player, hash).equals(id);
    }

    public static boolean isBossContent(ResourceLocation id, String hash) {
        // && binds tighter than ||. The content is boss content if it is the exact debug id and
        // hash pair, or if it is a well-formed boss v2 id built from the same hash.
        return ID.equals(id) && HASH.equals(hash) || version2(id, hash, false);
    }

    /**
     * Unlike version2, this only checks the shape of the path and not a particular hash. For the
     * player side, the fixed id is PlayerArcaneTowers.TEMPLATE.
     */
    public static boolean isTowerIdentity(ResourceLocation id, boolean player) {
        return (player ? PlayerArcaneTowers.TEMPLATE : ID).equals(id)
                || id.m_135827_().equals("goeticlegacy")
                && id.m_135815_().matches((player ? PLAYER_V2 : BOSS_V2) + "[a-f0-9]{64}");
    }

    /**
     * Throws through versionedId if the hash is malformed, before any permit is built.
     */
    public static EncounterPrefabService.TemplatePermit version2Permit(
            boolean player, String hash, long lifetime) {
        return new EncounterPrefabService.TemplatePermit(
                versionedId(player, hash), new StructureRef.Catalog(CURRENT_SOURCE, hash),
                CORE.m_6630_(2), ORB.m_6630_(2), lifetime, 2.0F, 4.0F,
                BlockPlacementOrder.BOTTOM_UP,
                WEAK_POINTS.stream().map(position -> position.m_6630_(2)).toList());
    }
}
