/*
 * Wraps Enigmatic Legacy lookups so callers get fixed defaults when that mod is absent. Each
 * public method checks a cached isLoaded result first and only then calls into the nested
 * LegacyBridge, whose bodies hold the direct references to the mod's classes. Most calls also
 * catch NoClassDefFoundError, log a warning and return false or 0. When the mod is not loaded,
 * getCurseAmountWithFallback counts curse enchantments itself across held items, inventory and
 * Curios slots.
 */
package com.renvivel.goeticlegacy.utils.enigmaticlegacy;

import com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnigmaticLegacyHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnigmaticLegacyHelper.class);
    /**
     * Null until the first isLoaded call, then kept for the rest of the run. A false computed
     * while ModList.get() is null also stays.
     */
    private static Boolean isLoaded = null;

    public static final String MOD_ID = "enigmaticlegacy";
    public static final String STARTER_GIFT_TAG = "enigmaticlegacy.firstjoin";

    public static boolean isLoaded() {
        if (isLoaded == null) {
            isLoaded = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        }
        return isLoaded;
    }

    /**
     * True only when the mod is loaded and STARTER_GIFT_TAG is present under the PlayerPersisted
     * entry of the player's persistent data. It touches no Enigmatic Legacy class, so it has no
     * NoClassDefFoundError handling.
     */
    public static boolean hasGrantedStarterAmulet(Player player) {
        return isLoaded()
                && player.getPersistentData().m_128469_("PlayerPersisted").m_128441_(STARTER_GIFT_TAG);
    }

    /** Delegates to Enigmatic Legacy's OmniconfigHandler.isItemEnabled. */
    public static boolean isItemEnabledInLegacy(ResourceLocation itemId) {
        if (!isLoaded())
            return false;

        // An id with no registered item, or one resolving to Items.f_41852_, counts as disabled
        // without asking the mod.
        var item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || item == Items.f_41852_)
            return false;

        try {
            return LegacyBridge.isItemEnabled(item);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy item config is unavailable, disabling the integration");
            return false;
        }
    }

    /** Whether the Enigmatic Amulet's Vessel option is enabled. */
    public static boolean isEnigmaticAmuletVesselEnabled() {
        if (!isLoaded())
            return false;

        try {
            return LegacyBridge.isVesselEnabled();
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy amulet config is unavailable, hiding its Vessel tooltip");
            return false;
        }
    }

    /** Whether Enigmatic Legacy's custom dungeon loot option is enabled. */
    public static boolean isLegacyCustomDungeonLootEnabled() {
        if (!isLoaded())
            return false;

        try {
            return LegacyBridge.isCustomDungeonLootEnabled();
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy loot config is unavailable, skipping its dungeon loot");
            return false;
        }
    }

    /**
     * Registers Enigmatic Legacy's amulet as a postmortal possession unless the player already
     * carries it or the Ascension Amulet.
     */
    public static void registerAddonAmuletForVessel(ServerPlayer player) {
        if (!isLoaded())
            return;

        try {
            LegacyBridge.registerForVessel(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy amulet classes are unavailable, skipping Vessel integration");
        }
    }

    /** Holds the direct Enigmatic Legacy references so they only load after the isLoaded check. */
    private static final class LegacyBridge {
        /**
         * The JVM loads this nested class on first use of a bridge method, so the Enigmatic Legacy
         * references below resolve only after isLoaded has returned true. A link failure then
         * reaches the caller as NoClassDefFoundError.
         */
        private static boolean isItemEnabled(net.minecraft.world.item.Item item) {
            return com.aizistral.enigmaticlegacy.config.OmniconfigHandler.isItemEnabled(item);
        }

        private static boolean isVesselEnabled() {
            // A null setting reads as disabled.
            var setting = com.aizistral.enigmaticlegacy.items.EnigmaticAmulet.vesselEnabled;
            return setting != null && setting.getValue();
        }

        private static boolean isCustomDungeonLootEnabled() {
            var setting = com.aizistral.enigmaticlegacy.config.OmniconfigHandler.customDungeonLootEnabled;
            return setting != null && setting.getValue();
        }

        private static void registerForVessel(ServerPlayer player) {
            var originalAmulet = com.aizistral.enigmaticlegacy.registries.EnigmaticItems.ENIGMATIC_AMULET;
            var ascensionAmulet = com.aizistral.enigmaticlegacy.registries.EnigmaticItems.ASCENSION_AMULET;
            // Returns early when either the original or the ascension amulet is found through
            // hasCurio or hasItem. Only a player holding neither gets the original amulet recorded
            // in POSTMORTAL_POSESSIONS.
            if (SuperpositionHandler.hasCurio(player, originalAmulet)
                    || SuperpositionHandler.hasItem(player, originalAmulet)
                    || SuperpositionHandler.hasCurio(player, ascensionAmulet)
                    || SuperpositionHandler.hasItem(player, ascensionAmulet))
                return;

            com.aizistral.enigmaticlegacy.handlers.EnigmaticEventHandler.POSTMORTAL_POSESSIONS
                    .put(player, originalAmulet);
        }

        private static boolean isWorthy(Player player) {
            return SuperpositionHandler.isTheWorthyOne(player);
        }

        private static boolean isCursed(Player player) {
            return SuperpositionHandler.isTheCursedOne(player);
        }

        private static int getCurseAmount(Player player) {
            return SuperpositionHandler.getCurseAmount(player);
        }
    }

    public static boolean isWorthy(Player player) {
        return isLoaded() && LegacyBridge.isWorthy(player);
    }

    public static boolean isCursed(Player player) {
        if (!isLoaded())
            return false;

        try {
            return LegacyBridge.isCursed(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy class not found, falling back");
            return false;
        }
    }

    /**
     * Returns 0 both when the mod is absent and when its classes fail to load, the same value as a
     * player with no curses.
     */
    public static int getCurseAmount(Player player) {
        if (!isLoaded())
            return 0; // Fallback

        try {
            return LegacyBridge.getCurseAmount(player);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Enigmatic Legacy class not found, falling back");
            return 0;
        }
    }

    /**
     * When the mod is loaded, its own count is returned unchanged. Otherwise the count is summed
     * locally; for example, a held item with two curse enchantments and a curio with one give 3.
     */
    public static int getCurseAmountWithFallback(Player player) {
        if (isLoaded())
            return getCurseAmount(player);

        int count = 0;

        count += countCurseEnchantments(player.m_21205_());
        count += countCurseEnchantments(player.m_21206_());

        for (ItemStack stack : player.m_150109_().f_35975_)
            count += countCurseEnchantments(stack);

        // An absent Curios inventory adds nothing. Otherwise every slot of every curio entry is
        // counted.
        var curiosOpt = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).resolve();
        if (curiosOpt.isPresent()) {
            var curiosHandler = curiosOpt.get();
            for (var entry : curiosHandler.getCurios().entrySet()) {
                var stacks = entry.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++)
                    count += countCurseEnchantments(stacks.getStackInSlot(i));
            }
        }

        return count;
    }

    /**
     * Counts the enchantments on the stack for which m_6589_ holds with a level above zero, not
     * their levels, so one such enchantment at level III adds 1. Stacks for which m_41619_ holds
     * add 0.
     */
    private static int countCurseEnchantments(ItemStack stack) {
        if (stack.m_41619_())
            return 0;

        int curses = 0;
        var enchants = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(stack);
        for (var entry : enchants.entrySet()) {
            var ench = entry.getKey();
            if (ench != null && ench.m_6589_() && entry.getValue() > 0)
                curses++;
        }
        return curses;
    }
}
