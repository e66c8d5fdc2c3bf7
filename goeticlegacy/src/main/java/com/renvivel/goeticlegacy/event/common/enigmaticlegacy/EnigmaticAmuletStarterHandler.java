/*
 * Gives each player one starter amulet on first join while Enigmatic Legacy is loaded, picking
 * either Legacy's own amulet or this addon's jade or marble amulet. The choice is stored in a gift
 * compound under PlayerPersisted in the player's persistent data, which holds Choice, Item, Issued
 * and LegacyGiftPreexisted. On login, ensureSelection runs at HIGHEST priority to settle the
 * choice. tryIssue runs at LOWEST priority and again on ticks to place the addon amulet, and keeps
 * retrying until it fits. Each issued amulet carries its owner's UUID, so a claimed amulet the
 * player already holds is not given twice, and Clone passes the gift compound on to the respawned
 * player.
 */
package com.renvivel.goeticlegacy.event.common.enigmaticlegacy;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EnigmaticAmuletStarterHandler {

    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String GIFT_TAG = "goeticlegacy:enigmatic_amulet_starter";
    private static final String CHOICE_TAG = "Choice";
    private static final String LEGACY_CHOICE = "enigmaticlegacy";
    private static final String ADDON_CHOICE = "goeticlegacy";
    private static final String ITEM_TAG = "Item";
    private static final String ISSUED_TAG = "Issued";
    private static final String LEGACY_GIFT_PREEXISTED_TAG = "LegacyGiftPreexisted";
    private static final String CLAIM_OWNER_TAG = "goeticlegacy:starter_claim_owner";
    private static final String PROPERLY_GRANTED_TAG = "ProperlyGranted";
    /**
     * Legacy's own starter amulet. The coin flip checks that it is enabled before it can be
     * picked.
     */
    private static final ResourceLocation LEGACY_AMULET = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "enigmatic_amulet");

    private EnigmaticAmuletStarterHandler() {
    }

    /**
     * Highest priority settles Choice, and may set enigmaticlegacy.firstjoin, before
     * lower-priority listeners on the same login event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void selectStarterAmulet(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ensureSelection(player);
        }
    }

    /**
     * Lowest priority issues the amulet after every other login listener has run, so
     * ensureSelection has already stored the choice.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tryIssue(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Writing the old gift compound onto the new player entity keeps Choice and Issued, so a
        // respawn neither rerolls the choice nor grants a second amulet.
        CompoundTag oldPersisted = event.getOriginal().getPersistentData().m_128469_(PLAYER_PERSISTED);
        // 10 = compound tag type
        if (!oldPersisted.m_128425_(GIFT_TAG, 10)) return;
        CompoundTag newPersisted = event.getEntity().getPersistentData().m_128469_(PLAYER_PERSISTED);
        newPersisted.m_128365_(GIFT_TAG, oldPersisted.m_128469_(GIFT_TAG).m_6426_());
        event.getEntity().getPersistentData().m_128365_(PLAYER_PERSISTED, newPersisted);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Retries only when this counter is a multiple of 20, so the inventory and curios scans in
        // tryIssue do not run on every tick.
        if (player.f_19797_ % 20 != 0) return;

        tryIssue(player);
    }

    private static void tryIssue(ServerPlayer player) {
        if (!EnigmaticLegacyHelper.isLoaded()) return;

        // Tags older claim-owned amulets and settles the choice before the gift is read, so the
        // checks below see the current Choice and Item.
        migrateGrantedAmulets(player);
        ensureSelection(player);

        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_(PLAYER_PERSISTED);
        CompoundTag gift = persisted.m_128469_(GIFT_TAG);
        // Only an addon choice that has not yet been issued goes further; a Legacy choice gets
        // nothing from this method.
        if (!ADDON_CHOICE.equals(gift.m_128461_(CHOICE_TAG)) || gift.m_128471_(ISSUED_TAG)) return;
        String itemId = gift.m_128461_(ITEM_TAG);
        if (!isStarterItemId(itemId)) return;

        if (hasPendingClaim(player)) {
            // The player already holds a starter amulet claimed for them; only mark the gift as issued.
            gift.m_128379_(ISSUED_TAG, true);
            persisted.m_128365_(GIFT_TAG, gift);
            root.m_128365_(PLAYER_PERSISTED, persisted);
            return;
        }

        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(itemId));
        // An unknown id returns before Issued is set, so the next call tries again.
        if (item == null || item == Items.f_41852_) return;
        int freeSlot = player.m_150109_().m_36062_();
        // With a full inventory Issued stays false, and a later call retries once a slot is free.
        if (freeSlot < 0) return;
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.m_41784_();
        // hasPendingClaim later matches on this owner UUID, and ProperlyGranted makes markGranted
        // leave the stack alone.
        tag.m_128362_(CLAIM_OWNER_TAG, player.m_20148_());
        tag.m_128359_("Inscription", player.m_36316_().getName());
        tag.m_128379_(PROPERLY_GRANTED_TAG, true);
        player.m_150109_().m_6836_(freeSlot, stack);
        // Issued is stored only after the stack is in its slot, so any early return above leaves
        // the gift to be retried.
        gift.m_128379_(ISSUED_TAG, true);
        persisted.m_128365_(GIFT_TAG, gift);
        root.m_128365_(PLAYER_PERSISTED, persisted);
        player.m_150109_().m_6596_();
    }

    /**
     * Settles Choice and returns early once it is Legacy. Example: a new player has no
     * enigmaticlegacy.firstjoin flag and no starter Item, so preexisting and legacyGranted are
     * false and the coin flip runs. If Legacy's amulet is enabled and the roll is true, Choice
     * becomes enigmaticlegacy and Issued becomes true. Otherwise Choice becomes goeticlegacy, Item
     * is set to jade or marble, and the firstjoin flag is set.
     */
    private static void ensureSelection(ServerPlayer player) {
        if (!EnigmaticLegacyHelper.isLoaded()) return;

        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_(PLAYER_PERSISTED);
        CompoundTag gift = persisted.m_128469_(GIFT_TAG);
        String choice = gift.m_128461_(CHOICE_TAG);
        if (LEGACY_CHOICE.equals(choice)) return;

        if (ADDON_CHOICE.equals(choice)) {
            boolean changed = false;
            // Repairs an addon choice whose Item is missing or is not jade or marble by rolling a
            // new one.
            if (!isStarterItemId(gift.m_128461_(ITEM_TAG))) {
                gift.m_128359_(ITEM_TAG, randomAddonAmuletId(player));
                changed = true;
            }
            // Setting the firstjoin flag together with an addon choice means legacyGranted reads
            // true on later calls.
            if (!persisted.m_128441_("enigmaticlegacy.firstjoin")) {
                persisted.m_128379_("enigmaticlegacy.firstjoin", true);
                changed = true;
            }
            if (changed) {
                persisted.m_128365_(GIFT_TAG, gift);
                root.m_128365_(PLAYER_PERSISTED, persisted);
            }
            return;
        }

        boolean legacyGranted = persisted.m_128441_("enigmaticlegacy.firstjoin");
        // 1 = byte tag type
        if (!gift.m_128425_(LEGACY_GIFT_PREEXISTED_TAG, 1)) {
            // Recorded only once, on the first call with no choice. That keeps whether the flag
            // existed before this addon looked fixed, even after this addon sets the flag itself.
            gift.m_128379_(LEGACY_GIFT_PREEXISTED_TAG, legacyGranted);
        }
        boolean preexisting = gift.m_128471_(LEGACY_GIFT_PREEXISTED_TAG);
        String itemId = gift.m_128461_(ITEM_TAG);
        if (preexisting || (legacyGranted && !gift.m_128471_(ISSUED_TAG))) {
            // Legacy's own first-join gift already applies to this player, so keep Legacy's choice.
            gift.m_128359_(CHOICE_TAG, LEGACY_CHOICE);
            gift.m_128379_(ISSUED_TAG, true);
        } else if (isStarterItemId(itemId)) {
            gift.m_128359_(CHOICE_TAG, ADDON_CHOICE);
            persisted.m_128379_("enigmaticlegacy.firstjoin", true);
        } else if (!legacyGranted && !gift.m_128471_(ISSUED_TAG)) {
            // Coin flip between Legacy's amulet (when enabled there) and one of the addon amulets.
            if (EnigmaticLegacyHelper.isItemEnabledInLegacy(LEGACY_AMULET)
                    && player.m_217043_().m_188499_()) {
                gift.m_128359_(CHOICE_TAG, LEGACY_CHOICE);
                gift.m_128379_(ISSUED_TAG, true);
            } else {
                gift.m_128359_(CHOICE_TAG, ADDON_CHOICE);
                gift.m_128359_(ITEM_TAG, randomAddonAmuletId(player));
                persisted.m_128379_("enigmaticlegacy.firstjoin", true);
            }
        } else {
            // This branch is reached only when Issued is already true and no starter Item is
            // stored, so the gift is recorded as Legacy's.
            gift.m_128359_(CHOICE_TAG, LEGACY_CHOICE);
            gift.m_128379_(ISSUED_TAG, true);
        }
        persisted.m_128365_(GIFT_TAG, gift);
        root.m_128365_(PLAYER_PERSISTED, persisted);
    }

    /**
     * Picks jade or marble with even odds from the player's random source.
     */
    private static String randomAddonAmuletId(ServerPlayer player) {
        return player.m_217043_().m_188499_()
            ? ModItems.ENIGMATIC_AMULET_JADE.getId().toString()
            : ModItems.ENIGMATIC_AMULET_MARBLE.getId().toString();
    }

    /**
     * Walks the main inventory and then every curios stack handler. It gives ProperlyGranted to
     * each starter amulet that has a claim owner but lacks the tag.
     */
    private static void migrateGrantedAmulets(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (markGranted(stack)) player.m_150109_().m_6596_();
        }
        Optional<ICuriosItemHandler> handler = CuriosApi.getCuriosInventory(player).resolve();
        if (handler.isPresent()) {
            for (ICurioStacksHandler stacks : handler.get().getCurios().values()) {
                IDynamicStackHandler cosmeticStacks = stacks.getStacks();
                for (int i = 0; i < cosmeticStacks.getSlots(); i++) {
                    ItemStack stack = cosmeticStacks.getStackInSlot(i);
                    // Puts the edited stack back into its curios slot through the handler.
                    if (markGranted(stack)) cosmeticStacks.setStackInSlot(i, stack);
                }
            }
        }
    }

    /**
     * Returns true only when it added ProperlyGranted, which tells the caller to record a change.
     * Empty stacks, other items, stacks without a tag or claim owner, and stacks already granted
     * all return false.
     */
    private static boolean markGranted(ItemStack stack) {
        if (stack.m_41619_() || !isStarterItem(stack.m_41720_()) || stack.m_41783_() == null) return false;
        CompoundTag tag = stack.m_41783_();
        if (!tag.m_128403_(CLAIM_OWNER_TAG) || tag.m_128471_(PROPERLY_GRANTED_TAG)) return false;
        tag.m_128379_(PROPERLY_GRANTED_TAG, true);
        return true;
    }

    /**
     * Scans the same inventory and curios slots as migrateGrantedAmulets and stops at the first
     * starter amulet whose claim owner equals this player's UUID.
     */
    private static boolean hasPendingClaim(ServerPlayer player) {
        UUID owner = player.m_20148_();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (isPendingClaim(player.m_150109_().m_8020_(i), owner)) return true;
        }
        Optional<ICuriosItemHandler> handler = CuriosApi.getCuriosInventory(player).resolve();
        if (handler.isPresent()) {
            for (ICurioStacksHandler stacks : handler.get().getCurios().values()) {
                IDynamicStackHandler cosmeticStacks = stacks.getStacks();
                for (int i = 0; i < cosmeticStacks.getSlots(); i++) {
                    if (isPendingClaim(cosmeticStacks.getStackInSlot(i), owner)) return true;
                }
            }
        }
        return false;
    }

    /**
     * ProperlyGranted is not checked here, so any claim-tagged jade or marble owned by this player
     * counts.
     */
    private static boolean isPendingClaim(ItemStack stack, UUID owner) {
        if (stack.m_41619_() || !isStarterItem(stack.m_41720_())) return false;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(CLAIM_OWNER_TAG) && tag.m_128342_(CLAIM_OWNER_TAG).equals(owner);
    }

    private static boolean isStarterItem(Item item) {
        return item == ModItems.ENIGMATIC_AMULET_JADE.get() || item == ModItems.ENIGMATIC_AMULET_MARBLE.get();
    }

    private static boolean isStarterItemId(String id) {
        return id.equals(ModItems.ENIGMATIC_AMULET_JADE.getId().toString())
            || id.equals(ModItems.ENIGMATIC_AMULET_MARBLE.getId().toString());
    }
}
