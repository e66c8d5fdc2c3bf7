/*
 * Stores and reads a loot-container marker inside an ordinary block entity's Forge persistent
 * data, under one compound key, so a real container can be tagged without replacing its block. set
 * and clear act on a live block entity and mark it changed. findInSavedBlockEntity and
 * stripFromSavedBlockEntity act on the block entity's saved tag, where that data sits under
 * ForgeData.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.marker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class InlineWorkshopMarker {

    /**
     * The inline schema is versioned apart from the marker block entity's schema.
     * MarkerResolutionPass rejects any inline marker whose schema differs from this value.
     */
    public static final int SCHEMA_VERSION = 2;

    public static final String ROOT = "GoeticLegacyWorkshop";
    public static final String SCHEMA = "MarkerSchema";
    public static final String TYPE = "MarkerType";
    public static final String TIER = "LootTier";
    public static final String LOOT_CONTAINER = StructureWorkshopMarkerBlockEntity.TYPE_LOOT_CONTAINER;

    private InlineWorkshopMarker() {
    }

    /**
     * The new compound overwrites the ROOT key, so any earlier marker is replaced as a whole
     * rather than merged.
     */
    public static void set(BlockEntity blockEntity, LootTier tier) {
        CompoundTag marker = new CompoundTag();
        marker.m_128405_(SCHEMA, SCHEMA_VERSION);
        marker.m_128359_(TYPE, LOOT_CONTAINER);
        marker.m_128405_(TIER, tier.value());
        blockEntity.getPersistentData().m_128365_(ROOT, marker);
        blockEntity.m_6596_();
    }

    /**
     * Returns whether a marker compound was present, and marks the block entity changed only then.
     * A ROOT key of another tag type is still removed but reported as absent.
     */
    public static boolean clear(BlockEntity blockEntity) {
        boolean present = blockEntity.getPersistentData().m_128425_(ROOT, Tag.TAG_COMPOUND);
        blockEntity.getPersistentData().m_128473_(ROOT);
        if (present) {
            blockEntity.m_6596_();
        }
        return present;
    }

    /**
     * Returns an empty compound, never null, when ForgeData or ROOT is missing or not a compound,
     * so callers test the result for emptiness.
     */
    public static CompoundTag findInSavedBlockEntity(CompoundTag blockEntityTag) {
        if (blockEntityTag.m_128425_("ForgeData", Tag.TAG_COMPOUND)) {
            CompoundTag forge = blockEntityTag.m_128469_("ForgeData");
            if (forge.m_128425_(ROOT, Tag.TAG_COMPOUND)) {
                return forge.m_128469_(ROOT);
            }
        }
        return new CompoundTag();
    }

    public static void stripFromSavedBlockEntity(CompoundTag blockEntityTag) {
        if (!blockEntityTag.m_128425_("ForgeData", Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag forge = blockEntityTag.m_128469_("ForgeData");
        forge.m_128473_(ROOT);
        // ForgeData is dropped when the marker was its only content, so a stripped tag matches one
        // that never held a marker.
        if (forge.m_128456_()) {
            blockEntityTag.m_128473_("ForgeData");
        }
    }
}
