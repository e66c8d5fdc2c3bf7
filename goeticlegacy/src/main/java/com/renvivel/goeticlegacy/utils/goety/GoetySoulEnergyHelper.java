/*
 * Passes a player's soul-energy, recoil, rest-period, warding and grudge or ally queries and
 * updates on to Goety's SEHelper. Most methods are single pass-through calls. The has and is
 * checks for recoil, rest period and warding turn SEHelper's integer into a greater-than-zero
 * test. getMaxSoulEnergy picks its source from the player's state, and grantWarding combines two
 * setters. No method keeps state of its own.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.items.magic.ITotem;
import com.Polarice3.Goety.config.MainConfig;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.TotemFinder;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Goety模组灵魂能量系统辅助工具类
 * 提供灵魂能量、护佑、怨恨/盟约等核心系统的便捷查询与操作
 */
@SuppressWarnings("unused")
public class GoetySoulEnergyHelper {

    // ==================== 基础查询 ====================

    /**
     * 判断玩家是否处于SE状态
     */
    public static boolean isSEActive(Player player) {
        return SEHelper.getSEActive(player);
    }

    /**
     * 获取玩家当前灵魂能量值
     */
    public static int getSoulEnergy(Player player) {
        // Reads getSESouls, a different SEHelper call from the getSoulAmountInt used by
        // getAvailableSoulEnergy.
        return SEHelper.getSESouls(player);
    }

    /**
     * 判断玩家是否拥有指定数量的灵魂能量
     */
    public static boolean hasSoulEnergy(Player player, int amount) {
        // Returns the answer of SEHelper.getSoulsAmount as it is; no comparison is added here.
        return SEHelper.getSoulsAmount(player, amount);
    }

    /**
     * 获取玩家灵魂能量可用值
     */
    public static int getAvailableSoulEnergy(Player player) {
        return SEHelper.getSoulAmountInt(player);
    }

    /**
     * 判断玩家是否拥有灵魂容器
     */
    public static boolean hasSoulContainer(Player player) {
        return SEHelper.getSoulsContainer(player);
    }

    /**
     * 获取玩家最大灵魂能量
     */
    public static int getMaxSoulEnergy(Player player) {
        // While SE is active, the configured MaxArcaSouls value is returned whatever totem the
        // player carries.
        if (SEHelper.getSEActive(player)) {
            return MainConfig.MaxArcaSouls.get();
        }
        ItemStack totem = TotemFinder.FindTotem(player);
        // Without SE, the limit comes from the totem TotemFinder returns; when m_41619_ holds for
        // it, neither source applies and the result is 0.
        if (!totem.m_41619_()) {
            return ITotem.maximumSouls(totem);
        }
        return 0;
    }

    // ==================== 灵魂能量操作 ====================

    /**
     * 消耗玩家灵魂能量
     */
    public static void consumeSoulEnergy(Player player, int amount) {
        // No balance check happens here; how an amount larger than the stored souls is handled is
        // left to SEHelper.decreaseSouls.
        SEHelper.decreaseSouls(player, amount);
    }

    /**
     * 为玩家增加灵魂能量
     */
    public static void addSoulEnergy(Player player, int amount) {
        SEHelper.increaseSouls(player, amount);
    }

    /**
     * 直接设置玩家灵魂能量值
     */
    public static void setSoulEnergy(Player player, int amount) {
        SEHelper.setSoulsAmount(player, amount);
    }

    // ==================== 反噬系统 ====================

    /**
     * 判断玩家是否处于反噬状态
     */
    public static boolean hasRecoil(Player player) {
        // Zero and negative recoil both count as no recoil.
        return SEHelper.getRecoil(player) > 0;
    }

    /**
     * 获取玩家反噬值
     */
    public static int getRecoil(Player player) {
        return SEHelper.getRecoil(player);
    }

    /**
     * 为玩家增加反噬值
     */
    public static void addRecoil(Player player, int amount) {
        SEHelper.increaseRecoil(player, amount);
    }

    // ==================== 安息系统 ====================

    /**
     * 判断玩家是否处于安息状态
     */
    public static boolean isInRestPeriod(Player player) {
        // Any rest period of 1 or more counts as active.
        return SEHelper.getRestPeriod(player) > 0;
    }

    /**
     * 获取玩家安息剩余时间
     */
    public static int getRestPeriod(Player player) {
        return SEHelper.getRestPeriod(player);
    }

    // ==================== 护佑系统 ====================

    /**
     * 获取玩家当前护佑值
     */
    public static int getWarding(Player player) {
        return SEHelper.getWardingLeft(player);
    }

    /**
     * 获取玩家最大护佑值
     */
    public static int getMaxWarding(Player player) {
        return SEHelper.getMaxWarding(player);
    }

    /**
     * 判断玩家是否拥有护佑
     */
    public static boolean hasWarding(Player player) {
        // Uses the same SEHelper call as getWarding, so the result equals getWarding(player) > 0.
        return SEHelper.getWardingLeft(player) > 0;
    }

    /**
     * 为玩家增加护佑值
     */
    public static void addWarding(Player player, int amount) {
        SEHelper.increaseWarding(player, amount);
    }

    /**
     * 直接设置玩家护佑值（当前值=最大值）
     */
    public static void grantWarding(Player player, int maxAmount) {
        // The maximum is written before the current value, and both get maxAmount; grantWarding(p,
        // 20) leaves both at 20.
        SEHelper.setMaxWarding(player, maxAmount);
        SEHelper.setCurrentWarding(player, maxAmount);
    }

    /**
     * 消耗玩家护佑值
     */
    public static void damageWarding(Player player, int amount) {
        SEHelper.damageWarding(player, amount);
    }

    // ==================== 怨恨/盟约系统 ====================

    /**
     * 判断生物是否是玩家的仇敌
     */
    public static boolean isGrudged(Player player, LivingEntity target) {
        return SEHelper.isGrudged(player, target);
    }

    /**
     * 判断生物是否是玩家的盟友
     */
    public static boolean isAlly(Player player, LivingEntity target) {
        return SEHelper.isAlly(player, target);
    }

    /**
     * 为玩家增加仇敌
     */
    public static void addGrudge(Player player, LivingEntity target) {
        SEHelper.addGrudgeEntity(player, target);
    }

    /**
     * 为玩家增加盟友
     */
    public static void addAlly(Player player, LivingEntity target) {
        SEHelper.addAllyEntity(player, target);
    }
}
