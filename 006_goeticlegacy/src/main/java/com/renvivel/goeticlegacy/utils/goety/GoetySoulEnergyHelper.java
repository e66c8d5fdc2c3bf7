/*
 * Static wrappers that read and change a player's soul energy, recoil, rest period, warding and
 * grudge or ally links by passing each call straight to Goety's SEHelper. The only method with its
 * own logic is getMaxSoulEnergy, which picks its limit from one of two sources. The class holds no
 * state, so every value comes from SEHelper, MainConfig or the found totem at the moment of the
 * call.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.items.magic.ITotem;
import com.Polarice3.Goety.config.MainConfig;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.TotemFinder;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GoetySoulEnergyHelper {

    public static boolean isSEActive(Player player) {
        return SEHelper.getSEActive(player);
    }

    public static int getSoulEnergy(Player player) {
        return SEHelper.getSoulAmountInt(player);
    }

    /**
     * Returns SEHelper's yes-or-no answer for the given amount rather than comparing against
     * getSoulEnergy here.
     */
    public static boolean hasSoulEnergy(Player player, int amount) {
        return SEHelper.getSoulsAmount(player, amount);
    }

    /**
     * Makes the same SEHelper call as getSoulEnergy, so the two methods always return the same
     * number.
     */
    public static int getAvailableSoulEnergy(Player player) {
        return SEHelper.getSoulAmountInt(player);
    }

    public static boolean hasSoulContainer(Player player) {
        return SEHelper.getSoulsContainer(player);
    }

    /**
     * Takes its limit from one of two sources, so callers should not expect a fixed maximum.
     */
    public static int getMaxSoulEnergy(Player player) {
        // When SE is active, the limit is the configured MaxArcaSouls value and any totem is
        // ignored.
        if (SEHelper.getSEActive(player)) {
            return MainConfig.MaxArcaSouls.get();
        }

        // Otherwise the limit comes from the totem TotemFinder finds. If m_41619_ reports that
        // stack as true, the method returns 0 instead.
        ItemStack totem = TotemFinder.FindTotem(player);
        if (!totem.m_41619_()) {
            return ITotem.maximumSouls(totem);
        }
        return 0;
    }

    public static void consumeSoulEnergy(Player player, int amount) {
        SEHelper.decreaseSouls(player, amount);
    }

    public static void addSoulEnergy(Player player, int amount) {
        SEHelper.increaseSouls(player, amount);
    }

    public static void setSoulEnergy(Player player, int amount) {
        SEHelper.setSoulsAmount(player, amount);
    }

    /**
     * Any recoil above zero counts; zero or a negative value gives false.
     */
    public static boolean hasRecoil(Player player) {
        return SEHelper.getRecoil(player) > 0;
    }

    public static int getRecoil(Player player) {
        return SEHelper.getRecoil(player);
    }

    public static void addRecoil(Player player, int amount) {
        SEHelper.increaseRecoil(player, amount);
    }

    /**
     * The player is in the rest period only while SEHelper reports a value above zero.
     */
    public static boolean isInRestPeriod(Player player) {
        return SEHelper.getRestPeriod(player) > 0;
    }

    public static int getRestPeriod(Player player) {
        return SEHelper.getRestPeriod(player);
    }

    public static int getWarding(Player player) {
        return SEHelper.getWardingLeft(player);
    }

    public static int getMaxWarding(Player player) {
        return SEHelper.getMaxWarding(player);
    }

    /**
     * Checks the warding left, not the maximum, so a player with a maximum but nothing left gets
     * false.
     */
    public static boolean hasWarding(Player player) {
        return SEHelper.getWardingLeft(player) > 0;
    }

    public static void addWarding(Player player, int amount) {
        SEHelper.increaseWarding(player, amount);
    }

    /**
     * Sets both the maximum and the current warding to maxAmount, so the player starts with full
     * warding.
     */
    public static void grantWarding(Player player, int maxAmount) {
        SEHelper.setMaxWarding(player, maxAmount);
        SEHelper.setCurrentWarding(player, maxAmount);
    }

    public static void damageWarding(Player player, int amount) {
        SEHelper.damageWarding(player, amount);
    }

    public static boolean isGrudged(Player player, LivingEntity target) {
        return SEHelper.isGrudged(player, target);
    }

    public static boolean isAlly(Player player, LivingEntity target) {
        return SEHelper.isAlly(player, target);
    }

    public static void addGrudge(Player player, LivingEntity target) {
        SEHelper.addGrudgeEntity(player, target);
    }

    public static void addAlly(Player player, LivingEntity target) {
        SEHelper.addAllyEntity(player, target);
    }
}
