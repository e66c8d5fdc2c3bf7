/*
 * Wraps queries into Enigmatic Legacy about curse status, worthiness and curse counts, so callers
 * do not break when that mod is absent. isLoaded checks the mod list once and stores the answer in
 * a static field, and each query consults it first. A query returns false or 0 when the mod is
 * missing or when the handler class cannot be linked. getCurseAmountWithFallback does its own
 * count of curse enchantments over the player's stacks and Curios slots when the mod is not
 * loaded. isSpellstoneItem classifies items by registry namespace and by words in the path.
 */
package com.renvivel.goeticlegacy.utils.enigmaticlegacy;

import com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class EnigmaticLegacyHelper {

    public static final String MOD_ID = "enigmaticlegacy";
    private static final Logger LOGGER = LoggerFactory.getLogger(EnigmaticLegacyHelper.class);
    /**
     * null means not yet checked. The first isLoaded call sets it, and later calls reuse it.
     */
    private static Boolean isLoaded = null;

    private static Boolean cachedCurseCheck = null;

    /**
     * Check if Enigmatic Legacy is loaded.
     * Cached for performance.
     */
    public static boolean isLoaded() {
        if (isLoaded == null) {
            // If ModList.get() is null at the first call, false is cached and is never rechecked
            // in this run.
            isLoaded = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        }
        return isLoaded;
    }

    /**
     * Throws IllegalStateException instead of returning a flag, for code that cannot go on without
     * the mod.
     */
    public static void requireLoaded() {
        if (!isLoaded()) {
            throw new IllegalStateException("Enigmatic Legacy is required but not installed!");
        }
    }

    public static boolean isCursed(Player player) {
        if (!isLoaded())
            return false;
        try {
            // Only NoClassDefFoundError is caught. Any other throwable from the handler propagates
            // to the caller.
            return SuperpositionHandler.isTheCursedOne(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy class not found, falling back");
            return false;
        }

    }

    public static boolean isWorthy(Player player) {
        if (!isLoaded())
            return false;
        try {
            return SuperpositionHandler.isTheWorthyOne(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy class not found, falling back");
            return false;
        }

    }

    public static int getCurseAmount(Player player) {
        if (!isLoaded())
            return 0;
        try {
            return SuperpositionHandler.getCurseAmount(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy class not found, falling back");
            return 0;
        }

    }

    /**
     * With the mod loaded, this defers to getCurseAmount. Otherwise it sums countCurseEnchantments
     * over the stacks from m_21205_ and m_21206_, each stack of f_35975_, and each Curios slot.
     * For example, one stack with two curse enchantments and another with one gives 3.
     */
    public static int getCurseAmountWithFallback(Player player) {
        if (isLoaded())
            return getCurseAmount(player);

        int count = 0;
        count += countCurseEnchantments(player.m_21205_());
        count += countCurseEnchantments(player.m_21206_());
        for(ItemStack stack : player.m_150109_().f_35975_){
            count += countCurseEnchantments(stack);
        }
        // resolve() turns the LazyOptional into an Optional. With no Curios inventory, the slot
        // loop is skipped and only the earlier sum counts.
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosOptional.isPresent()){
            for(var entry : curiosOptional.get().getCurios().entrySet()){
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for(int i = 0; i < stacks.getSlots(); i++){
                    count += countCurseEnchantments(stacks.getStackInSlot(i));
                }
            }
        }
        return count;

    }

    /**
     * Counts enchantments, not levels: a single curse at level 3 adds 1. An empty stack
     * short-circuits to 0 before the enchantment map is read.
     */
    private static int countCurseEnchantments(ItemStack stack) {
        if (stack.m_41619_())
            return 0;

        int curses = 0;
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);

        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            Enchantment enchantment = entry.getKey();
            // Skips null keys and entries with level 0 or below. Only enchantments whose m_6589_
            // returns true are counted.
            if (enchantment != null && enchantment.m_6589_() && entry.getValue() > 0) {
                curses++;
            }
        }

        return curses;
    }

    /**
     * Check if an item is a spellstone from Enigmatic Legacy.
     */
    public static boolean isSpellstoneItem(ItemStack stack) {
        if (stack.m_41619_())
            return false;

        // getKey can give null for an item without a registry key, and the next check turns that
        // into false.
        net.minecraft.resources.ResourceLocation id = ForgeRegistries.ITEMS
                .getKey(stack.m_41720_());
        if (id == null)
            return false;

        // Check if it's from Enigmatic Legacy and is a spellstone
        if (EnigmaticLegacyHelper.MOD_ID.equals(id.m_135827_())) {
            String path = id.m_135815_();
            // Plain substring tests on the path. Any enigmaticlegacy item whose path contains one
            // of these words counts, so "a_stone_b" matches anywhere in the path while "ring" does
            // not. Items from other namespaces are always false.
            return path.contains("stone") || path.contains("pearl") ||
                    path.contains("core") || path.contains("heart") ||
                    path.contains("engine") || path.contains("leaf");
        }

        return false;
    }
}
