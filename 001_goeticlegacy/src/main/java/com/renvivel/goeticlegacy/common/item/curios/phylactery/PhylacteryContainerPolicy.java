/*
 * Screens mobs before capture into a vessel and strips projection records out of stored vessel
 * data. A record counts as a projection only on structured tag data: a projection flag in its
 * ForgeData or an attribute modifier with the fixed projection-scale UUID.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Mob;

/** 亡魂遗物容器的捕获与载荷准入策略。 */
public final class PhylacteryContainerPolicy {
    public static final UUID PROJECTION_SCALE_MODIFIER_ID =
            UUID.fromString("9f3c8e4a-5b2d-4c1e-9a7f-2d6b4e8c1a05");

    private PhylacteryContainerPolicy() {
    }

    /** 排除辅助体、雕像守卫、玩家地灵、投影以及已带容器标记的实体。 */
    public static boolean canCapture(Mob mob) {
        // A mob with any vessel marker in its persistent data is refused, so an entity already
        // tied to a vessel cannot be captured again.
        return !(mob instanceof VizierSoulAuxiliary)
                && !CoreGuards.marked(mob)
                && (!(mob instanceof EarthSpiritEntity spirit) || !spirit.isPlayerSpirit())
                && !PhylacteryItem.isProjectionEntity(mob)
                && !mob.getPersistentData().m_128471_("PhylacteryRootProjection")
                && !mob.getPersistentData().m_128403_("PhylacteryVesselOwner")
                && !mob.getPersistentData().m_128403_("PhylacteryVesselId");
    }

    /** 结构化识别，不使用显示名称或本地化文本。 */
    public static boolean isProjectionRecord(CompoundTag record) {
        CompoundTag data = record.m_128469_("ForgeData");
        if (data.m_128471_("PhylacteryProjection")
                || data.m_128471_("PhylacteryRootProjection")) return true;
        // A modifier with the fixed scale UUID marks a projection even without the flags; a record
        // with no Attributes gives an empty list and falls through to false.
        for (Tag attribute : record.m_128437_("Attributes", 10)) {
            for (Tag modifier : ((CompoundTag) attribute).m_128437_("Modifiers", 10)) {
                CompoundTag tag = (CompoundTag) modifier;
                if (tag.m_128403_("UUID") && PROJECTION_SCALE_MODIFIER_ID.equals(tag.m_128342_("UUID"))) return true;
            }
        }
        return false;
    }

    /** 移除所有以 Servant_ 开头的投影记录；有改动时返回 true。 */
    public static boolean purgeProjections(CompoundTag storage) {
        boolean changed = false;
        // The keys are copied first because removing entries while iterating the live key set
        // would fail.
        for (String key : new ArrayList<>(storage.m_128431_())) {
            if (key.startsWith("Servant_") && isProjectionRecord(storage.m_128469_(key))) {
                storage.m_128473_(key);
                changed = true;
            }
        }
        return changed;
    }
}
