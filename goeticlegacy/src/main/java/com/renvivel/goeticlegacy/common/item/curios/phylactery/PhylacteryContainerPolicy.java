/*
 * Decides which mobs a phylactery may capture and strips projection records out of stored servant
 * data, judging by ForgeData flags, vessel tags and the projection scale modifier id.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Mob;

public final class PhylacteryContainerPolicy
{
    /**
     * Attribute modifier UUID that marks a projection; isProjectionRecord matches saved records
     * against it.
     */
    public static final UUID PROJECTION_SCALE_MODIFIER_ID = UUID.fromString("9f3c8e4a-5b2d-4c1e-9a7f-2d6b4e8c1a05");

    private PhylacteryContainerPolicy()
    {
    }

    public static boolean canCapture(Mob mob)
    {
        // Refuses projections and any mob already tied to a vessel by owner or by id.
        return !PhylacteryItem.isProjectionEntity(mob)
                && !mob.getPersistentData().m_128471_("PhylacteryRootProjection")
                && !mob.getPersistentData().m_128403_("PhylacteryVesselOwner")
                && !mob.getPersistentData().m_128403_("PhylacteryVesselId");
    }

    public static boolean isProjectionRecord(CompoundTag record)
    {
        CompoundTag data = record.m_128469_("ForgeData");
        if (data.m_128471_("PhylacteryProjection") || data.m_128471_("PhylacteryRootProjection"))
        {
            return true;
        }
        // Without either ForgeData flag, a record still counts as a projection when any attribute
        // holds a modifier carrying PROJECTION_SCALE_MODIFIER_ID.
        for (Tag attribute : record.m_128437_("Attributes", 10))
        {
            for (Tag modifier : ((CompoundTag) attribute).m_128437_("Modifiers", 10))
            {
                CompoundTag tag = (CompoundTag) modifier;
                if (tag.m_128403_("UUID") && PROJECTION_SCALE_MODIFIER_ID.equals(tag.m_128342_("UUID")))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean purgeProjections(CompoundTag storage)
    {
        boolean changed = false;
        // Keys are copied first so entries can be removed inside the loop. Only Servant_ keys are
        // tested: with Servant_0 a projection and Servant_1 not, only Servant_0 is removed and
        // true is returned.
        for (String key : new ArrayList<>(storage.m_128431_()))
        {
            if (!key.startsWith("Servant_"))
            {
                continue;
            }
            if (isProjectionRecord(storage.m_128469_(key)))
            {
                storage.m_128473_(key);
                changed = true;
            }
        }
        return changed;
    }
}
