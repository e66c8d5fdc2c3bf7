/*
 * Snapshot of a bonded servant, kept in a "BondedServant" compound inside a parent tag. It holds
 * the entity type, UUID, source NBT, bind time, health, max health and an optional display name.
 * save writes the whole snapshot and replaces any earlier one. load rebuilds it, or returns null
 * when the type or UUID cannot be read. hasRecord and remove test for and delete the compound
 * without parsing it.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record BondedServantRecord(
        ResourceLocation entityType,
        UUID entityUUID,
        CompoundTag sourceNBT,
        long boundAtGameTime,
        float health,
        float maxHealth,
        String displayName
) {
    private static final String TAG_BONDED_SERVANT = "BondedServant";
    private static final String KEY_ENTITY_TYPE = "EntityType";
    private static final String KEY_ENTITY_UUID = "EntityUUID";
    private static final String KEY_SOURCE_NBT = "SourceNBT";
    private static final String KEY_BOUND_AT = "BoundAtGameTime";
    private static final String KEY_HEALTH = "Health";
    private static final String KEY_MAX_HEALTH = "MaxHealth";
    private static final String KEY_DISPLAY_NAME = "DisplayName";

    /**
     * An existing BondedServant compound is replaced, not merged.
     */
    public void save(CompoundTag parent) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(KEY_ENTITY_TYPE, entityType.toString());
        tag.m_128362_(KEY_ENTITY_UUID, entityUUID);
        tag.m_128365_(KEY_SOURCE_NBT, sourceNBT);
        tag.m_128356_(KEY_BOUND_AT, boundAtGameTime);
        tag.m_128350_(KEY_HEALTH, health);
        tag.m_128350_(KEY_MAX_HEALTH, maxHealth);
        // A null or empty name is left out, so load gives null for it.
        if (displayName != null && !displayName.isEmpty()) {
            tag.m_128359_(KEY_DISPLAY_NAME, displayName);
        }
        parent.m_128365_(TAG_BONDED_SERVANT, tag);
    }

    @Nullable
    public static BondedServantRecord load(@Nullable CompoundTag parent) {
        // hasRecord uses the same key test, so a present compound can still load as null if its
        // contents are invalid.
        if (parent == null || !parent.m_128441_(TAG_BONDED_SERVANT)) {
            return null;
        }
        CompoundTag tag = parent.m_128469_(TAG_BONDED_SERVANT);
        String typeStr = tag.m_128461_(KEY_ENTITY_TYPE);
        // The type string and the UUID are the required fields; without either, no record is
        // built.
        if (typeStr.isEmpty() || !tag.m_128403_(KEY_ENTITY_UUID)) {
            return null;
        }
        ResourceLocation type;
        // Both a thrown exception and a null result from parsing are treated as having no record.
        try {
            type = ResourceLocation.m_135820_(typeStr);
        } catch (Exception e) {
            return null;
        }
        if (type == null) {
            return null;
        }
        // Missing optional keys read as defaults: an empty compound for the source NBT and zero
        // for the time and the health values.
        return new BondedServantRecord(
                type,
                tag.m_128342_(KEY_ENTITY_UUID),
                tag.m_128469_(KEY_SOURCE_NBT),
                tag.m_128454_(KEY_BOUND_AT),
                tag.m_128457_(KEY_HEALTH),
                tag.m_128457_(KEY_MAX_HEALTH),
                tag.m_128441_(KEY_DISPLAY_NAME) ? tag.m_128461_(KEY_DISPLAY_NAME) : null
        );
    }

    public static void remove(CompoundTag parent) {
        if (parent != null) {
            parent.m_128473_(TAG_BONDED_SERVANT);
        }
    }

    public static boolean hasRecord(@Nullable CompoundTag parent) {
        return parent != null && parent.m_128441_(TAG_BONDED_SERVANT);
    }
}
