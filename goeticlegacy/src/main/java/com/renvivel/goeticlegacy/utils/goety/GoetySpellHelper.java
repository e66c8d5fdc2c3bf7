/*
 * Pulls loggable details out of Goety spells and keeps a bounded per-player history of spell
 * events. getSpellInfo fills a SpellInfo whose defaults stand for fields that could not be read.
 * saveHistory stores that info's shortName and soulCost, with the event and a timestamp, in the
 * player's persistent data.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Goety模组法术系统辅助工具类
 * 提供法术基础判定、信息提取与历史记录管理
 */
public class GoetySpellHelper {

    /**
     * 判断对象是否为服务端玩家
     */
    public static boolean isValidCaster(Object entity) {
        if (entity instanceof ServerPlayer serverPlayer) {
            // A ServerPlayer counts only when f_46443_ is false on its level; any other object
            // gives false.
            return !serverPlayer.m_9236_().f_46443_;
        }
        return false;
    }

    /**
     * 获取实体类型ID
     */
    public static String getEntityTypeId(ServerPlayer player) {
        return player.m_6095_().toString();
    }

    /**
     * 法术信息数据类
     */
    public static class SpellInfo {
        /**
         * Defaults mark data that was not read: "unknown" for text and -1 for cost and duration.
         */
        public String fullName = "unknown";
        public String shortName = "unknown";
        public int soulCost = -1;
        public int castDuration = -1;
        public boolean isCharging = false;
        public String category = "unknown";
    }

    /**
     * 提取法术信息
     */
    public static SpellInfo getSpellInfo(ISpell spell, ServerPlayer caster) {
        SpellInfo info = new SpellInfo();

        if (spell == null) {
            return info;
        }

        try {
            Class<?> clazz = spell.getClass();
            info.fullName = clazz.getName();
            info.shortName = clazz.getSimpleName();
            info.isCharging = spell instanceof IChargingSpell;

            try {
                // Cost is tried with the m_21205_ item first, then with the m_21206_ item if that
                // throws; when both throw it stays -1.
                info.soulCost = spell.soulCost(caster, caster.m_21205_());
            } catch (Exception ignored) {
                try {
                    info.soulCost = spell.soulCost(caster, caster.m_21206_());
                } catch (Exception ignored2) {}
            }

            try {
                // Duration is tried with the m_21205_ item only; on an exception it stays -1.
                info.castDuration = spell.castDuration(caster, caster.m_21205_());
            } catch (Exception ignored) {}

            try {
                info.category = spell.getSpellType().toString();
            } catch (Exception ignored) {}

        } catch (Exception e) {
            System.err.println("[GoetySpell] 信息提取失败: " + e);
        }

        return info;
    }

    /**
     * 保存法术历史记录
     */
    public static void saveHistory(ServerPlayer player, String event, SpellInfo info, int max) {
        CompoundTag data = player.getPersistentData();
        ListTag list;

        // The stored list is reused only when m_128425_ with 9 holds for the key; otherwise a new
        // list replaces the old entry once it is written back.
        if (data.m_128425_("spellMonitorHistory", 9)) {
            list = data.m_128437_("spellMonitorHistory", 10);
        } else {
            list = new ListTag();
        }

        // Drops entries from the front until fewer than max remain, so with max of at least 1 the
        // list holds at most max after the add; max 5 with 5 entries removes the single oldest.
        while (list.size() >= max) {
            list.remove(0);
        }

        CompoundTag entry = new CompoundTag();
        entry.m_128359_("event", event);
        entry.m_128359_("spell", info.shortName);
        entry.m_128405_("soulCost", info.soulCost);
        // Wall-clock milliseconds from System.currentTimeMillis, not game time.
        entry.m_128356_("time", System.currentTimeMillis());

        list.add(entry);
        // Writing back under the same key is needed for the case where a new list was created
        // above.
        data.m_128365_("spellMonitorHistory", list);
    }
}
