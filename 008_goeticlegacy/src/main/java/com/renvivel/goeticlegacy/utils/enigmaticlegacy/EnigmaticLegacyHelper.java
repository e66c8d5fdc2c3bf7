/*
 * Connects to the optional Enigmatic Legacy mod. Each public method first checks, through a cached
 * mod-list lookup, that the mod is loaded. It then calls into the nested LegacyBridge and catches
 * NoClassDefFoundError, so a missing or mismatched Legacy yields false, zero or no action, plus a
 * warning. The helpers cover item config toggles, the amulet Vessel setting, queuing an amulet for
 * a player and curse status. When Legacy is absent, a fallback counts curse enchantments on the
 * player's held items, armor and Curios slots.
 */
package com.renvivel.goeticlegacy.utils.enigmaticlegacy;

import com.aizistral.enigmaticlegacy.config.OmniconfigHandler;
import com.aizistral.enigmaticlegacy.handlers.EnigmaticEventHandler;
import com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler;
import com.aizistral.enigmaticlegacy.items.AscensionAmulet;
import com.aizistral.enigmaticlegacy.items.EnigmaticAmulet;
import com.aizistral.enigmaticlegacy.registries.EnigmaticItems;
import com.aizistral.omniconfig.wrappers.Omniconfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;

public class EnigmaticLegacyHelper {
    public static final String MOD_ID = "enigmaticlegacy";
    public static final String STARTER_GIFT_TAG = "enigmaticlegacy.firstjoin";
    private static final Logger LOGGER = LoggerFactory.getLogger(EnigmaticLegacyHelper.class);
    /**
     * Null until the first isLoaded call; that answer is then kept for the rest of the run,
     * including a false given while the mod list was unavailable.
     */
    private static Boolean isLoaded = null;

    public static boolean isLoaded() {
        if (isLoaded == null) {
            isLoaded = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        }
        return isLoaded;
    }

    public static boolean hasGrantedStarterAmulet(Player player) {
        // The starter-gift flag lives inside the PlayerPersisted compound of the player's
        // persistent data; a missing compound reads as empty, so the result is false.
        return isLoaded() && player.getPersistentData().getCompound("PlayerPersisted").contains(STARTER_GIFT_TAG);
    }

    public static boolean isItemEnabledInLegacy(ResourceLocation itemId) {
        if (!isLoaded()) return false;
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // Both a null lookup and air are rejected, so an id that names no real item reports as not
        // enabled.
        if (item == null || item == Items.AIR) return false;
        try {
            return LegacyBridge.isItemEnabled(item);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy item config is unavailable, disabling the integration");
            return false;
        }
    }

    public static boolean isEnigmaticAmuletVesselEnabled() {
        if (!isLoaded()) return false;
        try {
            return LegacyBridge.isVesselEnabled();
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy amulet config is unavailable, hiding its Vessel tooltip");
            return false;
        }
    }

    public static void registerAddonAmuletForVessel(ServerPlayer player) {
        if (!isLoaded()) return;
        try {
            LegacyBridge.registerForVessel(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy amulet classes are unavailable, skipping Vessel integration");
        }
    }

    // Keeps all direct Enigmatic Legacy references in one class, so missing classes surface as
    // NoClassDefFoundError inside the callers' try blocks.
    private static final class LegacyBridge {
        private static boolean isItemEnabled(Item item) {
            return OmniconfigHandler.isItemEnabled(item);
        }

        private static boolean isVesselEnabled() {
            Omniconfig.BooleanParameter setting = EnigmaticAmulet.vesselEnabled;
            return setting != null && setting.getValue();
        }

        private static void registerForVessel(ServerPlayer player) {
            // Players already holding either the Enigmatic or the Ascension amulet, in a Curios
            // slot or in their inventory, are skipped. Otherwise the Enigmatic Amulet is put into
            // Legacy's postmortal possessions map for this player.
            EnigmaticAmulet original = EnigmaticItems.ENIGMATIC_AMULET;
            AscensionAmulet ascension = EnigmaticItems.ASCENSION_AMULET;
            if (SuperpositionHandler.hasCurio(player, original) || SuperpositionHandler.hasItem(player, original) ||
                    SuperpositionHandler.hasCurio(player, ascension) || SuperpositionHandler.hasItem(player, ascension)) {
                return;
            }
            EnigmaticEventHandler.POSTMORTAL_POSESSIONS.put(player, original);
        }

        private static boolean isCursed(Player player) {
            return SuperpositionHandler.isTheCursedOne(player);
        }

        private static int getCurseAmount(Player player) {
            return SuperpositionHandler.getCurseAmount(player);
        }
    }

    public static boolean isCursed(Player player) {
        if (!isLoaded()) return false;
        try {
            return LegacyBridge.isCursed(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy class not found, falling back");
            return false;
        }
    }

    public static int getCurseAmount(Player player) {
        if (!isLoaded()) return 0;
        try {
            return LegacyBridge.getCurseAmount(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy class not found, falling back");
            return 0;
        }
    }

    /**
     * If Legacy is loaded, its own count is used, even when the bridge is unavailable and that
     * count is 0. Otherwise curse enchantments are counted by hand. Example: a helmet with two
     * curses, a cursed offhand item and one cursed Curios ring give 2 + 1 + 1 = 4.
     */
    public static int getCurseAmountWithFallback(Player player) {
        if (isLoaded()) return getCurseAmount(player);
        
        int count = 0;
        count += countCurseEnchantments(player.getMainHandItem());
        count += countCurseEnchantments(player.getOffhandItem());

        var core = player.getInventory();
        // Only the worn armor slots are scanned here, not the rest of the inventory.
        for (var stack : core.armor) {
            count += countCurseEnchantments(stack);
        }

        // The Curios inventory may be absent for this player; in that case only held items and
        // armor count.
        var curios = CuriosApi.getCuriosInventory(player).resolve();
        if (curios.isPresent()) {
            var handlers = curios.get().getCurios();
            for (var entry : handlers.entrySet()) {
                var stacksHandler = entry.getValue();
                var itemInventory = stacksHandler.getStacks();
                for (int i = 0; i < itemInventory.getSlots(); i++) {
                    count += countCurseEnchantments(itemInventory.getStackInSlot(i));
                }
            }
        }
        return count;
    }

    /**
     * Counts the distinct curse enchantments on one stack, each once whatever its level, so Curse
     * of Binding at level 3 still adds 1.
     */
    private static int countCurseEnchantments(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        int curses = 0;
        var enchantments = EnchantmentHelper.getEnchantments(stack);
        for (var entry : enchantments.entrySet()) {
            var enchantment = entry.getKey();
            if (enchantment == null || !enchantment.isCurse()) {
                continue;
            }

            // A curse stored with a level of zero or below is ignored.
            if (entry.getValue() > 0) {
                curses++;
            }
        }

        return curses;
    }
}
