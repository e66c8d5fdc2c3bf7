/*
 * Decides which mobs the phylactery may capture, and finds and deletes projection snapshots in its
 * stored data. canCapture rejects sage tower nodes, vizier auxiliaries, mobs marked by CoreGuards
 * and player-owned earth spirits. It also rejects live projections and any mob whose persistent
 * data carries the root-projection flag or a vessel owner or vessel id entry. isProjectionRecord
 * judges a saved entity record by its ForgeData flags or by the projection scale modifier, and
 * purgeProjections applies it to the Servant_ entries of a storage tag.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Mob;

public final class PhylacteryContainerPolicy {
    /**
     * Matched against saved attribute modifiers, so a record still counts as a projection when its
     * ForgeData flags are absent.
     */
    public static final UUID PROJECTION_SCALE_MODIFIER_ID =
            UUID.fromString("9f3c8e4a-5b2d-4c1e-9a7f-2d6b4e8c1a05");

    private PhylacteryContainerPolicy() {
    }

    public static boolean canCapture(Mob mob) {
        return !(mob instanceof SageArcaneTowerNodeEntity)
                && !(mob instanceof VizierSoulAuxiliary)
                && !CoreGuards.marked(mob)
                && !(mob instanceof EarthSpiritEntity spirit && spirit.isPlayerSpirit())
                && !PhylacteryItem.isProjectionEntity(mob)
                && !mob.getPersistentData().m_128471_("PhylacteryRootProjection")
                && !mob.getPersistentData().m_128403_("PhylacteryVesselOwner")
                && !mob.getPersistentData().m_128403_("PhylacteryVesselId");
    }

    public static boolean isProjectionRecord(CompoundTag record) {
        var data = record.m_128469_("ForgeData");
        if (data.m_128471_("PhylacteryProjection")
                || data.m_128471_("PhylacteryRootProjection")) {
            return true;
        }
        for (Tag attribute : record.m_128437_("Attributes", 10)) {
            for (Tag modifier : ((CompoundTag) attribute).m_128437_("Modifiers", 10)) {
                var tag = (CompoundTag) modifier;
                if (tag.m_128403_("UUID")
                        && PROJECTION_SCALE_MODIFIER_ID.equals(tag.m_128342_("UUID"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 从系咒玩偶内部存储中永久删除投影快照，保留正式仆从数据。
     */
    public static boolean purgeProjections(CompoundTag storage) {
        boolean changed = false;
        // Walks a copy of the key set so that entries can be removed inside the loop.
        for (String key : new ArrayList<>(storage.m_128431_())) {
            // Only Servant_ keys are tested; other entries stay even if they would match.
            if (key.startsWith("Servant_") && isProjectionRecord(storage.m_128469_(key))) {
                storage.m_128473_(key);
                changed = true;
            }
        }
        // True when at least one entry was removed; an empty storage returns false.
        return changed;
    }
}
