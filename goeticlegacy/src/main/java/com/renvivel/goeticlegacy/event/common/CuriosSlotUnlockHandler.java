/*
 * Grants extra Curios slots on the server by adding permanent +1 attribute modifiers, and records
 * each grant in the player's persistent data so it can be rebuilt later. Pickups, crafting,
 * container closes and logins pass stacks through checkAndUnlock, which maps curio item tags to
 * slot names and unlocks each slot not yet marked. Three consumables (Lost Book, Tears End, Nihil
 * Apple) each add one slot through a check-or-replace modifier step, then set a flag or a reward
 * bit. Login and respawn first remove the scroll and spellstone modifiers, then rebuild modifiers
 * from the stored flags, and clone copies those flags to the new entity. Consumable progress is
 * sent to the owning client as a packet and written into the client copy by
 * receiveConsumableProgress.
 */
package com.renvivel.goeticlegacy.event.common;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketSlotConsumableProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Server-side handler that unlocks Curios slots when players obtain items carrying the
 * matching curio tags, applies the extra slots granted by consumables as permanent
 * modifiers, re-applies them on login and respawn, and syncs consumable progress to the client.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class CuriosSlotUnlockHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CuriosSlotUnlockHandler.class);

    /** Player NBT key prefix for slot unlock records. */
    private static final String TAG_UNLOCK_PREFIX = "GoeticLegacySlotUnlocked_";
    /**
     * Boolean flag in persistent data, set only after the Lost Book modifier is confirmed, and
     * copied to the new entity on clone.
     */
    private static final String TAG_LOST_BOOK_READ = "GoeticLegacyLostBookRead";
    /**
     * Same kind of flag for Tears End, set only after its modifier is confirmed.
     */
    private static final String TAG_TEARS_END_USED = "GoeticLegacyTearsEndUsed";
    /** Bits 0-2 mark the applied Nihil Apple rewards (charm, ring, scroll). */
    private static final String TAG_NIHIL_APPLE_REWARDS = "GoeticLegacyNihilAppleRewards";

    /**
     * Curios slot type identifiers passed to getStacksHandler; the first two also form unlock keys
     * with TAG_UNLOCK_PREFIX, e.g. GoeticLegacySlotUnlocked_goeticlegacy_scroll.
     */
    private static final String SLOT_GOETICLEGACY = "goeticlegacy";
    private static final String SLOT_GL_SCROLL = "goeticlegacy_scroll";
    /**
     * The scroll and spellstone names are used only to remove their modifiers; nothing here
     * unlocks these slots.
     */
    private static final String SLOT_SCROLL = "scroll";
    private static final String SLOT_SPELLSTONE = "spellstone";

    /**
     * Each source has its own UUID, so one slot can carry several +1 modifiers at once, and each
     * can be looked up, checked or removed by ID without touching the others.
     */
    private static final UUID UUID_GOETICLEGACY =
        UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final UUID UUID_GL_SCROLL =
        UUID.fromString("d5bda687-7640-4ba7-bc72-538a456e1a31");
    private static final UUID UUID_LOST_BOOK =
        UUID.fromString("3b8b94a6-d22e-41f1-871d-0f6536e65215");
    private static final UUID UUID_TEARS_END =
        UUID.fromString("908c978b-ae77-4a67-9a58-0480c798f3d8");
    private static final UUID UUID_NIHIL_APPLE =
        UUID.fromString("63005243-649e-48e5-a98d-4d5e98be6be2");
    /**
     * Charm and ring UUIDs belong to Nihil Apple reward bits 0 and 1; UUID_NIHIL_APPLE is used for
     * bit 2, the scroll slot.
     */
    private static final UUID UUID_NIHIL_APPLE_CHARM =
        UUID.fromString("197e9b43-56bf-4df7-a41b-fcda3ed59841");
    private static final UUID UUID_NIHIL_APPLE_RING =
        UUID.fromString("3b106e01-32ab-423a-a6a5-2824345bde76");
    /** Legacy slot sources; removed again on login and respawn. */
    private static final UUID UUID_SCROLL =
        UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");
    private static final UUID UUID_SPELLSTONE =
        UUID.fromString("c3d4e5f6-a7b8-9012-cdef-123456789012");

    /**
     * An item in either tag unlocks the slot of the same name; an item in both tags unlocks both
     * slots.
     */
    private static final TagKey<Item> TAG_GOETICLEGACY =
        TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("curios:goeticlegacy"));
    private static final TagKey<Item> TAG_GL_SCROLL =
        TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("curios:goeticlegacy_scroll"));

    // -------------------------------------------------------------------------
    // Forge event listeners
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        // Checks only the picked-up stack; checkAndUnlock itself returns on the client.
        checkAndUnlock(event.getEntity(), event.getStack());
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        checkAndUnlock(event.getEntity(), event.getCrafting());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        Player player = event.getEntity();
        // Closing any container rescans the whole inventory, which catches items gained without a
        // pickup or crafting event.
        if (player.m_9236_().f_46443_) return;
        scanPlayerInventory(player);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        // Order matters: old modifiers are removed, stored unlocks are rebuilt, the scan then
        // unlocks new slots for items already held, and the sync goes last so the client gets the
        // final state.
        retireLegacySlotSources(player);
        reapplyAllUnlockedSlots(player);
        scanPlayerInventory(player);
        syncConsumableProgress(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        // Re-derive modifiers from the persisted unlock tags.
        retireLegacySlotSources(player);
        // Respawn skips the inventory scan and only rebuilds from the flags that onPlayerClone
        // copied.
        reapplyAllUnlockedSlots(player);
        syncConsumableProgress(player);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // No side check here; syncConsumableProgress sends nothing unless the player is a
        // ServerPlayer, and the packet carries the new dimension id.
        syncConsumableProgress(event.getEntity());
    }

    /** Carry the slot unlock and consumable records over to the cloned player. */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Each flag is copied from the original to the new entity one by one; modifiers are not
        // copied here, and respawn rebuilds them from these flags.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (isSlotUnlocked(event.getOriginal(), SLOT_GOETICLEGACY)) {
            markSlotUnlocked(event.getEntity(), SLOT_GOETICLEGACY);
        }
        if (isSlotUnlocked(event.getOriginal(), SLOT_GL_SCROLL)) {
            markSlotUnlocked(event.getEntity(), SLOT_GL_SCROLL);
        }
        if (hasReadLostBook(event.getOriginal())) {
            event.getEntity().getPersistentData().m_128379_(TAG_LOST_BOOK_READ, true);
        }
        if (hasUsedTearsEnd(event.getOriginal())) {
            event.getEntity().getPersistentData().m_128379_(TAG_TEARS_END_USED, true);
        }
        // Copied only when at least one reward bit is set, and the value read is already masked to
        // three bits.
        if (hasUsedNihilApple(event.getOriginal())) {
            event.getEntity().getPersistentData().m_128405_(TAG_NIHIL_APPLE_REWARDS,
                nihilAppleRewards(event.getOriginal()));
        }
    }

    // -------------------------------------------------------------------------
    // Scanning and unlock logic
    // -------------------------------------------------------------------------

    private static void scanPlayerInventory(Player player) {
        // Checks the main inventory and armor lists, then the offhand, then every stack in every
        // Curios slot type.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_()) checkAndUnlock(player, stack);
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (!stack.m_41619_()) checkAndUnlock(player, stack);
        }
        ItemStack offhand = player.m_150109_().f_35976_.get(0);
        if (!offhand.m_41619_()) {
            checkAndUnlock(player, offhand);
        }
        // Check all Curios slots.
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(inv -> {
            // If the player has no Curios inventory, only the vanilla lists above are checked.
            for (Map.Entry<String, ICurioStacksHandler> entry : inv.getCurios().entrySet()) {
                ICurioStacksHandler handler = entry.getValue();
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStacks().getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        checkAndUnlock(player, stack);
                    }
                }
            }
        });
    }

    /**
     * A slot that is already marked is skipped, so repeated scans add no further modifier for it.
     */
    private static void checkAndUnlock(Player player, ItemStack stack) {
        if (player.m_9236_().f_46443_) return; // server only
        if (stack.m_41619_()) return;
        for (String slot : determineSlots(stack)) {
            if (!isSlotUnlocked(player, slot)) {
                doUnlock(player, slot);
            }
        }
    }

    /**
     * Returns zero, one or two slot names, depending on which of the two tags the stack carries.
     */
    private static List<String> determineSlots(ItemStack stack) {
        List<String> slots = new ArrayList<>();
        if (stack.m_204117_(TAG_GOETICLEGACY)) slots.add(SLOT_GOETICLEGACY);
        if (stack.m_204117_(TAG_GL_SCROLL))   slots.add(SLOT_GL_SCROLL);
        return slots;
    }

    /**
     * A missing key reads as false, so a new player starts with neither slot unlocked.
     */
    private static boolean isSlotUnlocked(Player player, String slotName) {
        return player.getPersistentData().m_128471_(TAG_UNLOCK_PREFIX + slotName);
    }

    private static void markSlotUnlocked(Player player, String slotName) {
        player.getPersistentData().m_128379_(TAG_UNLOCK_PREFIX + slotName, true);
    }

    /** Whether this player has already read the Lost Book. */
    public static boolean hasReadLostBook(Player player) {
        return player.getPersistentData().m_128471_(TAG_LOST_BOOK_READ);
    }

    /** Grant the Lost Book's extra scroll slot; returns true only when newly granted. */
    public static boolean readLostBook(Player player) {
        // Returns false on the client, when the book was already read, or when the modifier could
        // not be applied or confirmed; the flag is only set after success, so a failed attempt can
        // be repeated.
        if (player.m_9236_().f_46443_ || hasReadLostBook(player)) return false;
        if (!applyLostBookSlot(player)) return false;
        player.getPersistentData().m_128379_(TAG_LOST_BOOK_READ, true);
        syncConsumableProgress(player);
        return true;
    }

    /**
     * Returns true with no change when a permanent +1 ADDITION modifier under UUID_LOST_BOOK is
     * already active; otherwise replaces it and confirms the new one. Returns false when there is
     * no Curios inventory or no goeticlegacy_scroll handler.
     */
    private static boolean applyLostBookSlot(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
            .flatMap(inv -> inv.getStacksHandler(SLOT_GL_SCROLL))
            .map(handler -> {
                var mod = handler.getModifiers().get(UUID_LOST_BOOK);
                // A modifier with this UUID but another amount or operation, or one that is not
                // permanent, falls through and is replaced below.
                if (mod != null && mod.m_22218_() == 1.0
                        && mod.m_22217_() == AttributeModifier.Operation.ADDITION
                        && handler.getPermanentModifiers().contains(mod)) {
                    return true;
                }
                // Removed first so the new instance takes the UUID's place instead of sitting
                // beside a stale one.
                handler.removeModifier(UUID_LOST_BOOK);
                AttributeModifier freshModifier = new AttributeModifier(
                    UUID_LOST_BOOK, "GoeticLegacyLostBook", 1.0, AttributeModifier.Operation.ADDITION);
                handler.addPermanentModifier(freshModifier);
                // Confirm the modifier was actually applied.
                return handler.getModifiers().get(UUID_LOST_BOOK) == freshModifier
                    && handler.getPermanentModifiers().contains(freshModifier);
            })
            .orElse(false);
    }

    /** Whether this player has already used the Tears End. */
    public static boolean hasUsedTearsEnd(Player player) {
        return player.getPersistentData().m_128471_(TAG_TEARS_END_USED);
    }

    /** Grant the Tears End's extra scroll slot; returns true only when newly granted. */
    public static boolean useTearsEnd(Player player) {
        // Same rules as readLostBook: nothing is marked or synced unless applyTearsEndSlot
        // confirms the modifier.
        if (player.m_9236_().f_46443_ || hasUsedTearsEnd(player)) return false;
        if (!applyTearsEndSlot(player)) return false;
        player.getPersistentData().m_128379_(TAG_TEARS_END_USED, true);
        syncConsumableProgress(player);
        return true;
    }

    /**
     * Works like applyLostBookSlot, but first strips cached entries with UUID_TEARS_END so only
     * the live modifier map decides whether a new one is needed.
     */
    private static boolean applyTearsEndSlot(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
            .flatMap(inv -> inv.getStacksHandler(SLOT_GL_SCROLL))
            .map(handler -> {
                // Drop any cached copy of this modifier before checking the live one.
                handler.getCachedModifiers().removeIf(m -> UUID_TEARS_END.equals(m.m_22209_()));
                var mod = handler.getModifiers().get(UUID_TEARS_END);
                if (mod != null && mod.m_22218_() == 1.0
                        && mod.m_22217_() == AttributeModifier.Operation.ADDITION
                        && handler.getPermanentModifiers().contains(mod)) {
                    return true;
                }
                handler.removeModifier(UUID_TEARS_END);
                AttributeModifier freshModifier = new AttributeModifier(
                    UUID_TEARS_END, "GoeticLegacyTearsEnd", 1.0, AttributeModifier.Operation.ADDITION);
                handler.addPermanentModifier(freshModifier);
                // The == check tests that the exact new instance is the active one, not just any
                // modifier with the same UUID.
                return handler.getModifiers().get(UUID_TEARS_END) == freshModifier
                    && handler.getPermanentModifiers().contains(freshModifier);
            })
            .orElse(false);
    }

    /** Bits 0-2 are the rewards already applied to the charm, ring and scroll slots. */
    public static int nihilAppleRewards(Player player) {
        // Only the low three bits are kept; e.g. a stored 13 (0b1101) reads as 5 (0b101), meaning
        // the charm and scroll rewards are applied.
        return player.getPersistentData().m_128451_(TAG_NIHIL_APPLE_REWARDS) & 0b111;
    }

    public static boolean hasUsedNihilApple(Player player) {
        return nihilAppleRewards(player) != 0;
    }

    /** True only after all three rewards have been applied. */
    public static boolean nihilAppleExhausted(Player player) {
        return nihilAppleRewards(player) == 0b111;
    }

    /** Index of the first reward not yet applied, in the order charm, ring, scroll; 3 when all are applied. */
    public static int nextNihilAppleReward(Player player) {
        // Example: rewards 0b101 → bit 0 is set, bit 1 is clear → returns 1, the ring reward.
        int rewards = nihilAppleRewards(player);
        for (int bit = 0; bit < 3; bit++) {
            if ((rewards & (1 << bit)) == 0) return bit;
        }
        return 3;
    }

    /** Apply the next Nihil Apple reward; returns true when it was applied. */
    public static boolean useNihilApple(Player player) {
        // Each call applies at most one reward, in the order charm, ring, scroll, and sets its bit
        // only after the modifier is confirmed.
        if (player.m_9236_().f_46443_ || nihilAppleExhausted(player)) return false;
        int next = nextNihilAppleReward(player);
        if (!applyNihilAppleSlot(player, next)) return false;
        // ORs in the new bit; e.g. stored 0b011 with next 2 writes 0b111, after which
        // nihilAppleExhausted is true.
        player.getPersistentData().m_128405_(TAG_NIHIL_APPLE_REWARDS,
            nihilAppleRewards(player) | (1 << next));
        syncConsumableProgress(player);
        return true;
    }

    /**
     * Any level other than 0 or 1 goes to the scroll slot; useNihilApple passes only 0 to 2
     * because it stops once all three bits are set. When the charm or ring slot type has no
     * handler, this returns false and the bit stays clear.
     */
    private static boolean applyNihilAppleSlot(Player player, int level) {
        String slot = switch (level) {
            case 0 -> "charm";
            case 1 -> "ring";
            default -> SLOT_GL_SCROLL;
        };
        UUID id = switch (level) {
            case 0 -> UUID_NIHIL_APPLE_CHARM;
            case 1 -> UUID_NIHIL_APPLE_RING;
            default -> UUID_NIHIL_APPLE;
        };
        return CuriosApi.getCuriosInventory(player).resolve()
            .flatMap(inv -> inv.getStacksHandler(slot))
            .map(handler -> {
                // Drop any cached copy of this modifier before checking the live one.
                handler.getCachedModifiers().removeIf(m -> id.equals(m.m_22209_()));
                var mod = handler.getModifiers().get(id);
                if (mod != null && mod.m_22218_() == 1.0
                        && mod.m_22217_() == AttributeModifier.Operation.ADDITION
                        && handler.getPermanentModifiers().contains(mod)) {
                    return true;
                }
                handler.removeModifier(id);
                AttributeModifier freshModifier = new AttributeModifier(
                    id, "GoeticLegacyNihilApple", 1.0, AttributeModifier.Operation.ADDITION);
                handler.addPermanentModifier(freshModifier);
                return handler.getModifiers().get(id) == freshModifier
                    && handler.getPermanentModifiers().contains(freshModifier);
            })
            .orElse(false);
    }

    /**
     * Adds a permanent +1 under the slot's own UUID and marks the unlock; the mark is set only
     * when a handler exists, so a slot type without one is tried again and logged again on the
     * next check.
     */
    private static void doUnlock(Player player, String slotName) {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(inv -> {
            inv.getStacksHandler(slotName).ifPresentOrElse(handler -> {
                // getUUIDForSlot throws for unknown names, but only the two names from
                // determineSlots reach this point.
                UUID modUUID = getUUIDForSlot(slotName);
                AttributeModifier mod = new AttributeModifier(
                    modUUID, "GoeticLegacySlot", 1.0, AttributeModifier.Operation.ADDITION);
                handler.addPermanentModifier(mod);
                markSlotUnlocked(player, slotName);
                if (SLOT_GL_SCROLL.equals(slotName)) {
                    awardScrollSlotAdvancement(player);
                }
                LOGGER.info("Unlocked Curios slot '{}' for player {} (via permanent modifier)", slotName, player.m_7755_().getString());
            }, () -> {
                LOGGER.error(
                    "Cannot unlock slot '{}' for player {}: no stacks handler found. "
                        + "This slot type may not be registered in Curios.",
                    slotName, player.m_7755_().getString());
            });
        });
    }

    /** Re-derive permanent modifiers from the persisted unlock and consumable tags. */
    private static void reapplyAllUnlockedSlots(Player player) {
        // Return values of the apply methods are ignored here; a failed reapply leaves the stored
        // flags and bits as they are.
        reapplySlotIfUnlocked(player, SLOT_GOETICLEGACY);
        reapplySlotIfUnlocked(player, SLOT_GL_SCROLL);
        // Runs on each login and respawn; it returns early unless the scroll slot is marked and
        // its modifier is confirmed.
        awardScrollSlotAdvancement(player);
        if (hasReadLostBook(player)) applyLostBookSlot(player);
        if (hasUsedTearsEnd(player)) applyTearsEndSlot(player);
        // Example: rewards 0b011 → the charm and ring modifiers are reapplied, the scroll one is
        // not.
        int rewards = nihilAppleRewards(player);
        for (int bit = 0; bit < 3; bit++) {
            if ((rewards & (1 << bit)) != 0) applyNihilAppleSlot(player, bit);
        }
    }

    /** Send this player's consumable progress to their client. */
    public static void syncConsumableProgress(Player player) {
        // The packet holds the player's UUID, the current dimension id, the masked reward bits and
        // both booleans.
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> serverPlayer),
                new PacketSlotConsumableProgress(
                    player.m_20148_(),
                    player.m_9236_().m_46472_().m_135782_(),
                    nihilAppleRewards(player),
                    hasUsedTearsEnd(player),
                    hasReadLostBook(player)
                )
            );
        }
    }

    /** Apply consumable progress received on the client. */
    public static void receiveConsumableProgress(Player player, int rewardMask, boolean hasUsedTearsEnd, boolean hasReadLostBook) {
        // Returns unless on the client, so this path writes only the client copy's persistent
        // data; the mask is clipped to three bits, as on read.
        if (!player.m_9236_().f_46443_) return;
        player.getPersistentData().m_128405_(TAG_NIHIL_APPLE_REWARDS, rewardMask & 0b111);
        player.getPersistentData().m_128379_(TAG_TEARS_END_USED, hasUsedTearsEnd);
        player.getPersistentData().m_128379_(TAG_LOST_BOOK_READ, hasReadLostBook);
    }

    /** Remove the retired scroll and spellstone slot modifiers. */
    private static void retireLegacySlotSources(Player player) {
        CuriosApi.getCuriosInventory(player).ifPresent(inv -> {
            retireLegacySlotSource(inv, SLOT_SCROLL, UUID_SCROLL);
            retireLegacySlotSource(inv, SLOT_SPELLSTONE, UUID_SPELLSTONE);
        });
    }

    /** Remove one retired modifier, dropping cosmetic items from the slots it took away. */
    private static void retireLegacySlotSource(ICuriosItemHandler inv, String slot, UUID uuid) {
        // Removes cached entries with this UUID first; if the live modifiers lack the UUID, it
        // stops there without changing the slot count.
        ICurioStacksHandler handler = inv.getStacksHandler(slot).orElse(null);
        if (handler == null) return;
        handler.getCachedModifiers().removeIf(m -> uuid.equals(m.m_22209_()));
        if (!handler.getModifiers().containsKey(uuid)) return;

        // Copies are taken before removal because removing the modifier can lower the slot count,
        // which would put the higher indices out of reach.
        List<ItemStack> retained = new ArrayList<>();
        for (int i = 0; i < handler.getSlots(); i++) {
            retained.add(handler.getCosmeticStacks().getStackInSlot(i).m_41777_());
        }
        handler.removeModifier(uuid);
        // Cosmetic stacks beyond the new slot count are dropped.
        int prunedSlots = handler.getSlots();
        for (int i = prunedSlots; i < retained.size(); i++) {
            if (!retained.get(i).m_41619_()) {
                inv.loseInvalidStack(retained.get(i));
            }
        }
    }

    /** Award the scroll-slot advancement once the scroll slot's permanent modifier is in place. */
    private static void awardScrollSlotAdvancement(Player player) {
        // Only server players qualify, and only when the unlock flag is set and a permanent +1
        // ADDITION modifier under UUID_GL_SCROLL is active.
        if (!(player instanceof ServerPlayer sp)) return;
        if (!isSlotUnlocked(player, SLOT_GL_SCROLL)) return;
        CuriosApi.getCuriosInventory(sp).resolve()
            .flatMap(inv -> inv.getStacksHandler(SLOT_GL_SCROLL))
            .ifPresent(handler -> {
                var mod = handler.getModifiers().get(UUID_GL_SCROLL);
                if (mod == null || mod.m_22218_() != 1.0
                        || mod.m_22217_() != AttributeModifier.Operation.ADDITION
                        || !handler.getPermanentModifiers().contains(mod)) {
                    return;
                }
                AdvancementUtil.award(sp, "first_scroll_slot", "first_scroll_slot");
            });
    }

    /** Reapply the effective modifier for one unlocked slot. */
    private static void reapplySlotIfUnlocked(Player player, String slotName) {
        // Adds the same permanent +1 as doUnlock for a slot that is already marked; unlike
        // doUnlock it neither marks the slot nor awards anything, and a missing handler is only
        // logged as a warning.
        if (!isSlotUnlocked(player, slotName)) return;
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(inv -> {
            inv.getStacksHandler(slotName).ifPresentOrElse(handler -> {
                UUID modUUID = getUUIDForSlot(slotName);
                AttributeModifier mod = new AttributeModifier(
                    modUUID, "GoeticLegacySlot", 1.0, AttributeModifier.Operation.ADDITION);
                handler.addPermanentModifier(mod);
            }, () -> {
                LOGGER.warn(
                    "Cannot reapply slot '{}' for player {}: no stacks handler found "
                        + "(slot type not registered in Curios)",
                    slotName, player.m_7755_().getString());
            });
        });
    }

    /**
     * Maps the four known slot names to their modifier UUIDs; any other name throws
     * IllegalArgumentException.
     */
    private static UUID getUUIDForSlot(String slotName) {
        return switch (slotName) {
            case SLOT_GOETICLEGACY -> UUID_GOETICLEGACY;
            case SLOT_GL_SCROLL   -> UUID_GL_SCROLL;
            case SLOT_SCROLL      -> UUID_SCROLL;
            case SLOT_SPELLSTONE  -> UUID_SPELLSTONE;
            default -> throw new IllegalArgumentException("Unknown slot: " + slotName);
        };
    }
}
