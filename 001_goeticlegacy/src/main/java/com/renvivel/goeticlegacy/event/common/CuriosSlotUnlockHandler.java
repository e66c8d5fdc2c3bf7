/*
 * Grants extra Curios slots to a player the first time a stack with a matching curios item tag is
 * picked up, crafted or found by an inventory scan. It does so by adding a permanent +1.0 ADDITION
 * modifier to that slot's stacks handler and setting a boolean flag in the player's persistent
 * data. The flags are the lasting record: login and respawn rebuild modifiers from them through
 * reapplyAllUnlockedSlots, and clone copies some of them to the new player. readLostBook and
 * useTearsEnd are one-time bonuses that stack more modifiers on the goeticlegacy_scroll handler.
 * Event handlers and both bonus methods stop when player.m_9236_().f_46443_ is true, either
 * directly or through checkAndUnlock.
 */
package com.renvivel.goeticlegacy.event.common;

import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Handles unlocking Curios slots for the Goetic Legacy mod.
 * Players unlock slots by picking up, crafting, or carrying items with specific tags.
 * 
 * Slots:
 * - goeticlegacy (a1b2c3d4-e5f6-7890-abcd-ef1234567890)
 * - goeticlegacy_scroll (d5bda687-7640-4ba7-bc72-538a456e1a31)
 * - scroll (b2c3d4e5-f6a7-8901-bcde-f12345678901): Only when EnigmaticLegacy is not loaded
 * - spellstone (c3d4e5f6-a7b8-9012-cdef-123456789012): Only when EnigmaticLegacy is not loaded
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class CuriosSlotUnlockHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CuriosSlotUnlockHandler.class);

    /**
     * Keys in the player's persistent data; the prefix is joined with a slot name, so the
     * goeticlegacy_scroll flag is stored under GoeticLegacySlotUnlocked_goeticlegacy_scroll.
     */
    private static final String TAG_UNLOCK_PREFIX = "GoeticLegacySlotUnlocked_";
    private static final String TAG_LOST_BOOK_READ = "GoeticLegacyLostBookRead";
    private static final String TAG_TEARS_END_USED = "GoeticLegacyTearsEndUsed";
    
    private static final String SLOT_GOETICLEGACY = "goeticlegacy";
    private static final String SLOT_GL_SCROLL = "goeticlegacy_scroll";
    private static final String SLOT_SCROLL = "scroll";
    private static final String SLOT_SPELLSTONE = "spellstone";

    /**
     * getModifiers() is looked up by these UUIDs, and every reapply builds its modifier with the
     * same UUID for that slot.
     */
    private static final java.util.UUID UUID_GOETICLEGACY = java.util.UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final java.util.UUID UUID_GL_SCROLL = java.util.UUID.fromString("d5bda687-7640-4ba7-bc72-538a456e1a31");
    /**
     * The bonus UUIDs differ from UUID_GL_SCROLL, so the removeModifier calls in the apply methods
     * never touch the slot-unlock modifier, and all three modifiers can sit on the
     * goeticlegacy_scroll handler together.
     */
    private static final java.util.UUID UUID_LOST_BOOK = java.util.UUID.fromString("3b8b94a6-d22e-41f1-871d-0f6536e65215");
    private static final java.util.UUID UUID_TEARS_END = java.util.UUID.fromString("908c978b-ae77-4a67-9a58-0480c798f3d8");
    
    private static final java.util.UUID UUID_SCROLL = java.util.UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");
    private static final java.util.UUID UUID_SPELLSTONE = java.util.UUID.fromString("c3d4e5f6-a7b8-9012-cdef-123456789012");

    /**
     * Item tags in the curios namespace named after the slots; determineSlots maps each tag to the
     * slot of the same name.
     */
    private static final TagKey<Item> TAG_GOETICLEGACY = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("curios:goeticlegacy"));
    private static final TagKey<Item> TAG_GL_SCROLL = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("curios:goeticlegacy_scroll"));
    
    private static final TagKey<Item> TAG_SCROLL = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("curios:scroll"));
    private static final TagKey<Item> TAG_SPELLSTONE = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("curios:spellstone"));

    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        checkAndUnlock(event.getEntity(), event.getStack());
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        checkAndUnlock(event.getEntity(), event.getCrafting());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        Player player = event.getEntity();
        // Scanning on close also catches tagged items that reached the inventory without a pickup
        // or crafting event, such as ones taken from a container.
        if (player.m_9236_().f_46443_) return;
        scanPlayerInventory(player);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        // Reapply has to run before the scan: the scan only calls doUnlock for slots whose flag is
        // still unset, so slots that are already unlocked get their modifiers back only from
        // reapplyAllUnlockedSlots.
        reapplyAllUnlockedSlots(player);
        scanPlayerInventory(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        // Respawn only restores modifiers from the flags; unlike login, no inventory scan runs
        // here.
        reapplyAllUnlockedSlots(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only the two slot flags and the lost book and Tears End flags are carried from the old
        // player to the new one.
        if (event.getEntity().m_9236_().f_46443_) return;
        // These copies matter because reapplyAllUnlockedSlots decides what to restore from the
        // flags alone; markSlotUnlocked sets only the flag, not a modifier.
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
    }

    private static void scanPlayerInventory(Player player) {
        // Checks every stack in f_35974_ and f_35975_, only index 0 of f_35976_, and then every
        // slot of every Curios handler, skipping stacks whose m_41619_() is true.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_()) checkAndUnlock(player, stack);
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (!stack.m_41619_()) checkAndUnlock(player, stack);
        }
        if (!player.m_150109_().f_35976_.get(0).m_41619_()) {
            checkAndUnlock(player, player.m_150109_().f_35976_.get(0));
        }

        // Equipped curios count too, so an item worn in another Curios slot can still unlock; when
        // the player has no Curios inventory, this part does nothing.
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(curios -> {
            for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
                ICurioStacksHandler stacksHandler = entry.getValue();
                for (int i = 0; i < stacksHandler.getSlots(); i++) {
                    ItemStack stack = stacksHandler.getStacks().getStackInSlot(i);
                    if (!stack.m_41619_()) checkAndUnlock(player, stack);
                }
            }
        });
    }

    private static void checkAndUnlock(Player player, ItemStack stack) {
        if (player.m_9236_().f_46443_) return;
        if (stack.m_41619_()) return;
        // Slots that are already flagged are skipped, so repeated scans add no extra modifiers. A
        // slot whose doUnlock found no handler stays unflagged and is tried again on the next
        // matching stack.
        for (String slotToUnlock : determineSlots(stack)) {
            if (!isSlotUnlocked(player, slotToUnlock)) {
                doUnlock(player, slotToUnlock);
            }
        }
    }

    /**
     * Order is fixed: goeticlegacy, goeticlegacy_scroll, scroll, spellstone. Example: a stack
     * tagged curios:goeticlegacy_scroll and curios:spellstone yields [goeticlegacy_scroll,
     * spellstone] without EnigmaticLegacy and [goeticlegacy_scroll] with it. An untagged stack
     * yields an empty list, so checkAndUnlock does nothing.
     */
    private static List<String> determineSlots(ItemStack stack) {
        List<String> slots = new ArrayList<>();

        if (stack.m_204117_(TAG_GOETICLEGACY)) slots.add(SLOT_GOETICLEGACY);
        if (stack.m_204117_(TAG_GL_SCROLL)) slots.add(SLOT_GL_SCROLL);

        if (!EnigmaticLegacyHelper.isLoaded()) {
            if (stack.m_204117_(TAG_SCROLL)) slots.add(SLOT_SCROLL);
            if (stack.m_204117_(TAG_SPELLSTONE)) slots.add(SLOT_SPELLSTONE);
        }
        return slots;
    }

    private static boolean isSlotUnlocked(Player player, String slot) {
        return player.getPersistentData().m_128471_(TAG_UNLOCK_PREFIX + slot);
    }

    private static void markSlotUnlocked(Player player, String slot) {
        player.getPersistentData().m_128379_(TAG_UNLOCK_PREFIX + slot, true);
    }

    public static boolean hasReadLostBook(Player player) {
        return player.getPersistentData().m_128471_(TAG_LOST_BOOK_READ);
    }

    /**
     * Returns true only on the call that applies the bonus. The flag is written after
     * applyLostBookSlot succeeds, so a player with no goeticlegacy_scroll handler keeps the flag
     * unset and can try again, while any call after a success returns false.
     */
    public static boolean readLostBook(Player player) {
        if(player.m_9236_().f_46443_) return false;
        if(hasReadLostBook(player)) return false;
        if(!applyLostBookSlot(player)) return false;
        player.getPersistentData().m_128379_(TAG_LOST_BOOK_READ, true);
        return true;
    }

    /**
     * If a modifier under UUID_LOST_BOOK already matches what this method builds (1.0, ADDITION)
     * and is permanent, it returns true and changes nothing. Otherwise it removes any modifier
     * under that UUID, adds a new permanent one, and checks by identity that the handler now holds
     * that exact instance as both active and permanent. It returns false when there is no Curios
     * inventory or no goeticlegacy_scroll handler.
     */
    private static boolean applyLostBookSlot(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(curios -> curios.getStacksHandler(SLOT_GL_SCROLL))
                .map(handler -> {
                    net.minecraft.world.entity.ai.attributes.AttributeModifier existing = handler.getModifiers().get(UUID_LOST_BOOK);
                    if (existing != null
                            && existing.m_22218_() == 1.0
                            && existing.m_22217_() == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION
                            && handler.getPermanentModifiers().contains(existing)) {
                        return true;
                    }
                    // Clears a stale entry under the same UUID, such as one with a different
                    // amount or one that is not permanent, before adding the replacement.
                    handler.removeModifier(UUID_LOST_BOOK);
                    net.minecraft.world.entity.ai.attributes.AttributeModifier modifier =
                            new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                            UUID_LOST_BOOK,
                            "GoeticLegacyLostBook",
                            1.0,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
                    handler.addPermanentModifier(modifier);
                    return handler.getModifiers().get(UUID_LOST_BOOK) == modifier
                            && handler.getPermanentModifiers().contains(modifier);
                })
                .orElse(false);
    }

    public static boolean hasUsedTearsEnd(Player player) {
        return player.getPersistentData().m_128471_(TAG_TEARS_END_USED);
    }

    /**
     * Follows the same one-time pattern as readLostBook with its own flag and UUID, so the two
     * bonuses are independent and both can apply.
     */
    public static boolean useTearsEnd(Player player) {
        if (player.m_9236_().f_46443_ || hasUsedTearsEnd(player)) return false;
        if (!applyTearsEndSlot(player)) return false;
        player.getPersistentData().m_128379_(TAG_TEARS_END_USED, true);
        return true;
    }

    private static boolean applyTearsEndSlot(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(curios -> curios.getStacksHandler(SLOT_GL_SCROLL))
                .map(handler -> {
                    // Drops cached modifiers whose m_22209_() equals UUID_TEARS_END before the
                    // existence check, so this step runs even when the method returns true early;
                    // applyLostBookSlot has no such step.
                    handler.getCachedModifiers().removeIf(modifier -> UUID_TEARS_END.equals(modifier.m_22209_()));
                    net.minecraft.world.entity.ai.attributes.AttributeModifier existing = handler.getModifiers().get(UUID_TEARS_END);
                    if (existing != null
                            && existing.m_22218_() == 1.0
                            && existing.m_22217_()
                            == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION
                            && handler.getPermanentModifiers().contains(existing)) {
                        return true;
                    }
                    handler.removeModifier(UUID_TEARS_END);
                    net.minecraft.world.entity.ai.attributes.AttributeModifier modifier =
                            new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                            UUID_TEARS_END,
                            "GoeticLegacyTearsEnd",
                            1.0,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
                    handler.addPermanentModifier(modifier);
                    return handler.getModifiers().get(UUID_TEARS_END) == modifier
                            && handler.getPermanentModifiers().contains(modifier);
                })
                .orElse(false);
    }

    /**
     * doUnlock does not check the flag itself; checkAndUnlock does. The modifier and the flag are
     * only written when the handler exists, so a missing handler logs an error and leaves the slot
     * unflagged.
     */
    private static void doUnlock(Player player, String slot) {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(curios -> {
            curios.getStacksHandler(slot).ifPresentOrElse(handler -> {
                java.util.UUID uuid = getUUIDForSlot(slot);
                net.minecraft.world.entity.ai.attributes.AttributeModifier modifier =
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        uuid,
                        "GoeticLegacySlot",
                        1.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
                handler.addPermanentModifier(modifier);
                // The flag has to be set before awardScrollSlotAdvancement runs, because that
                // method returns early unless isSlotUnlocked is true for goeticlegacy_scroll.
                markSlotUnlocked(player, slot);
                if (SLOT_GL_SCROLL.equals(slot)) {
                    awardScrollSlotAdvancement(player);
                }
                LOGGER.info("Unlocked Curios slot '{}' for player {} (via permanent modifier)",
                        slot, player.m_7755_().getString());
            }, () -> LOGGER.error("Cannot unlock slot '{}' for player {}: no stacks handler found. This slot type may not be registered in Curios.", 
                    slot, player.m_7755_().getString()));
        });
    }

    /**
     * goeticlegacy_scroll is reapplied before the advancement call because that call needs the
     * UUID_GL_SCROLL modifier present and permanent. Bonuses are restored only when their flags
     * are set, and scroll and spellstone only without EnigmaticLegacy, which matches
     * determineSlots.
     */
    private static void reapplyAllUnlockedSlots(Player player) {
        reapplySlotIfUnlocked(player, SLOT_GOETICLEGACY);
        reapplySlotIfUnlocked(player, SLOT_GL_SCROLL);
        awardScrollSlotAdvancement(player);
        if (hasReadLostBook(player)) {
            applyLostBookSlot(player);
        }
        if (hasUsedTearsEnd(player)) {
            applyTearsEndSlot(player);
        }
        if (!EnigmaticLegacyHelper.isLoaded()) {
            reapplySlotIfUnlocked(player, SLOT_SCROLL);
            reapplySlotIfUnlocked(player, SLOT_SPELLSTONE);
        }
    }

    /**
     * Awards first_scroll_slot only to a ServerPlayer whose goeticlegacy_scroll flag is set and
     * whose handler holds the UUID_GL_SCROLL modifier at 1.0 ADDITION as a permanent modifier. It
     * is called on every unlock of that slot and every reapply, so repeats rely on the m_8193_()
     * check in AdvancementUtil.award.
     */
    private static void awardScrollSlotAdvancement(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || !isSlotUnlocked(player, SLOT_GL_SCROLL)) {
            return;
        }
        CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(curios -> curios.getStacksHandler(SLOT_GL_SCROLL))
                .ifPresent(handler -> {
                    net.minecraft.world.entity.ai.attributes.AttributeModifier source =
                            handler.getModifiers().get(UUID_GL_SCROLL);
                    if (source == null
                            || source.m_22218_() != 1.0
                            || source.m_22217_()
                            != net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION
                            || !handler.getPermanentModifiers().contains(source)) {
                        return;
                    }
                    com.renvivel.goeticlegacy.event.common.AdvancementUtil.award(
                            serverPlayer,
                            "first_scroll_slot",
                            "first_scroll_slot");
                });
    }

    /**
     * Builds the same modifier that doUnlock adds, using the slot's UUID from getUUIDForSlot; a
     * missing handler logs a warning and leaves the flag set.
     */
    private static void reapplySlotIfUnlocked(Player player, String slot) {
        if (!isSlotUnlocked(player, slot)) return;
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(curios -> {
            curios.getStacksHandler(slot).ifPresentOrElse(handler -> {
                java.util.UUID uuid = getUUIDForSlot(slot);
                net.minecraft.world.entity.ai.attributes.AttributeModifier modifier =
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        uuid,
                        "GoeticLegacySlot",
                        1.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
                handler.addPermanentModifier(modifier);
            }, () -> LOGGER.warn("Cannot reapply slot '{}' for player {}: no stacks handler found (slot type not registered in Curios)",
                    slot, player.m_7755_().getString()));
        });
    }

    /**
     * Every caller in this class passes one of the four slot constants, either from determineSlots
     * or from the fixed reapply calls.
     */
    private static java.util.UUID getUUIDForSlot(String slot) {
        return switch (slot) {
            case SLOT_GOETICLEGACY -> UUID_GOETICLEGACY;
            case SLOT_GL_SCROLL -> UUID_GL_SCROLL;
            case SLOT_SCROLL -> UUID_SCROLL;
            case SLOT_SPELLSTONE -> UUID_SPELLSTONE;
            default -> throw new IllegalArgumentException("Unknown slot: " + slot);
        };
    }
}
