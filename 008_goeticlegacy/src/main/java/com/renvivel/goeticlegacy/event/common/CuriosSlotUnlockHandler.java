/*
 * Grants extra Curios slots to a player as permanent attribute modifiers and records each grant in
 * the player's persistent data so it can be rebuilt later. Item pickup, crafting and container
 * close pass stacks to checkAndUnlock, which maps item tags to slot ids and calls doUnlock for
 * each slot not yet flagged. Three consumables (lost book, tears end, void apple) each have a
 * public use method: it applies a modifier first, sets its flag only if the modifier is confirmed,
 * then pushes progress to the client through syncConsumableProgress. Login and respawn strip two
 * older slot sources and then reapply every recorded modifier, and clone copies the flags onto the
 * new entity.
 */
package com.renvivel.goeticlegacy.event.common;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketSlotConsumableProgress;

import java.util.ArrayList;
import java.util.List;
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
 * Holds no mutable state of its own; every unlock lives in player persistent data and in the
 * Curios stacks handlers.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class CuriosSlotUnlockHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CuriosSlotUnlockHandler.class);

    /**
     * Joined with a slot id to form one boolean flag per slot, e.g. goeticlegacy_scroll gives
     * GoeticLegacySlotUnlocked_goeticlegacy_scroll.
     */
    private static final String TAG_UNLOCK_PREFIX = "GoeticLegacySlotUnlocked_";
    private static final String TAG_LOST_BOOK_READ = "GoeticLegacyLostBookRead";
    private static final String TAG_TEARS_END_USED = "GoeticLegacyTearsEndUsed";
    /**
     * Bit mask of the void apple rewards already granted: bit 0 is charm, bit 1 is ring, bit 2 is
     * goeticlegacy_scroll. Only the low three bits are ever read.
     */
    private static final String TAG_VOID_APPLE_REWARDS =
        "GoeticLegacyVoidAppleRewards";

    private static final String SLOT_GOETICLEGACY = "goeticlegacy";
    private static final String SLOT_GL_SCROLL = "goeticlegacy_scroll";
    /**
     * Older slot ids whose modifiers are retired on login and respawn; getUUIDForSlot still maps
     * them.
     */
    private static final String SLOT_SCROLL = "scroll";
    private static final String SLOT_SPELLSTONE = "spellstone";

    // Modifier UUIDs (stable per slot so we can track and update them)
    private static final UUID UUID_GOETICLEGACY = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    /**
     * Each modifier source has its own UUID, so it can be looked up in getModifiers and removed on
     * its own. Void apple uses three of them, one per target slot.
     */
    private static final UUID UUID_GL_SCROLL    = UUID.fromString("d5bda687-7640-4ba7-bc72-538a456e1a31");
    private static final UUID UUID_LOST_BOOK     = UUID.fromString("3b8b94a6-d22e-41f1-871d-0f6536e65215");
    private static final UUID UUID_TEARS_END     = UUID.fromString("908c978b-ae77-4a67-9a58-0480c798f3d8");
    private static final UUID UUID_VOID_APPLE    = UUID.fromString("63005243-649e-48e5-a98d-4d5e98be6be2");
    private static final UUID UUID_VOID_APPLE_CHARM = UUID.fromString("197e9b43-56bf-4df7-a41b-fcda3ed59841");
    private static final UUID UUID_VOID_APPLE_RING = UUID.fromString("3b106e01-32ab-423a-a6a5-2824345bde76");
    private static final UUID UUID_SCROLL = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");
    private static final UUID UUID_SPELLSTONE = UUID.fromString("c3d4e5f6-a7b8-9012-cdef-123456789012");

    /**
     * Items in these curios-namespace tags unlock the matching slot when picked up, crafted or
     * found during an inventory scan.
     */
    private static final TagKey<Item> TAG_GOETICLEGACY =
        TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("curios:goeticlegacy"));
    private static final TagKey<Item> TAG_GL_SCROLL =
        TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("curios:goeticlegacy_scroll"));

    // === Event Listeners ===

    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.ItemPickupEvent event)
    {
        checkAndUnlock(event.getEntity(), event.getStack());
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event)
    {
        checkAndUnlock(event.getEntity(), event.getCrafting());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event)
    {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return; // server only
        scanPlayerInventory(player);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        // Legacy sources are removed before reapplying. The scan after the reapply can only add
        // slots that are not yet flagged, and the sync comes last so the client gets the final
        // flags.
        retireLegacySlotSources(player);
        reapplyAllUnlockedSlots(player);
        scanPlayerInventory(player);
        syncConsumableProgress(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event)
    {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        retireLegacySlotSources(player);
        // Rebuilds modifiers from the flags on this entity, which onPlayerClone copies over from
        // the old one.
        reapplyAllUnlockedSlots(player);
        syncConsumableProgress(player);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        // Has no side check of its own; syncConsumableProgress sends only for a ServerPlayer.
        syncConsumableProgress(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event)
    {
        // Only the flags are copied here; the modifiers themselves are rebuilt from these flags by
        // reapplyAllUnlockedSlots.
        if (event.getEntity().m_9236_().f_46443_) return;
        // Carry slot unlocks and consumable progress over to the new player entity
        if (isSlotUnlocked(event.getOriginal(), SLOT_GOETICLEGACY))
            markSlotUnlocked(event.getEntity(), SLOT_GOETICLEGACY);
        if (isSlotUnlocked(event.getOriginal(), SLOT_GL_SCROLL))
            markSlotUnlocked(event.getEntity(), SLOT_GL_SCROLL);
        if (hasReadLostBook(event.getOriginal()))
            event.getEntity().getPersistentData().m_128379_(TAG_LOST_BOOK_READ, true);
        if (hasUsedTearsEnd(event.getOriginal()))
            event.getEntity().getPersistentData().m_128379_(TAG_TEARS_END_USED, true);
        // The mask is copied only when it is nonzero, which is the test hasUsedVoidApple makes.
        if (hasUsedVoidApple(event.getOriginal()))
            event.getEntity().getPersistentData().m_128405_(
                TAG_VOID_APPLE_REWARDS, voidAppleRewards(event.getOriginal()));
    }

    // === Core Logic ===

    private static void scanPlayerInventory(Player player)
    {
        // Walks both inventory lists, the offhand and then every Curios slot, so an item the
        // player already holds still counts.
        for (ItemStack stack : player.m_150109_().f_35974_)
            if (!stack.m_41619_()) checkAndUnlock(player, stack);
        for (ItemStack stack : player.m_150109_().f_35975_)
            if (!stack.m_41619_()) checkAndUnlock(player, stack);
        // Offhand is index 0 of f_35976_
        if (!player.m_150109_().f_35976_.get(0).m_41619_())
            checkAndUnlock(player, player.m_150109_().f_35976_.get(0));

        // With no Curios inventory present, this part does nothing.
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler ->
            handler.getCurios().forEach((slotId, curios) -> {
                for (int i = 0; i < curios.getSlots(); i++)
                {
                    ItemStack stack = curios.getStacks().getStackInSlot(i);
                    if (!stack.m_41619_()) checkAndUnlock(player, stack);
                }
            })
        );
    }

    private static void checkAndUnlock(Player player, ItemStack stack)
    {
        // The guard is repeated here because the pickup and crafting handlers call in without one.
        if (player.m_9236_().f_46443_) return; // server only
        if (stack.m_41619_()) return;
        // A stack carrying both tags unlocks both slots. doUnlock sets the flag only when a stacks
        // handler exists, so a slot type that is not registered is tried again, and logged, on
        // every check.
        for (String slot : determineSlots(stack))
            if (!isSlotUnlocked(player, slot))
                doUnlock(player, slot);
    }

    private static List<String> determineSlots(ItemStack stack)
    {
        // An untagged stack gives an empty list, which turns checkAndUnlock into a no-op.
        List<String> slots = new ArrayList<>();
        if (stack.m_204117_(TAG_GOETICLEGACY)) slots.add(SLOT_GOETICLEGACY);
        if (stack.m_204117_(TAG_GL_SCROLL))   slots.add(SLOT_GL_SCROLL);
        return slots;
    }

    private static boolean isSlotUnlocked(Player player, String slot)
    {
        return player.getPersistentData().m_128471_(TAG_UNLOCK_PREFIX + slot);
    }

    private static void markSlotUnlocked(Player player, String slot)
    {
        player.getPersistentData().m_128379_(TAG_UNLOCK_PREFIX + slot, true);
    }

    public static boolean hasReadLostBook(Player player)
    {
        return player.getPersistentData().m_128471_(TAG_LOST_BOOK_READ);
    }

    /**
     * Returns false on the client, when the book was already read, or when the modifier could not
     * be confirmed. The flag is set only after success, so a failed use can be tried again.
     */
    public static boolean readLostBook(Player player)
    {
        if (player.m_9236_().f_46443_ || hasReadLostBook(player))
        {
            return false;
        }
        if (!applyLostBookSlot(player))
        {
            return false;
        }
        player.getPersistentData().m_128379_(TAG_LOST_BOOK_READ, true);
        syncConsumableProgress(player);
        return true;
    }

    private static boolean applyLostBookSlot(Player player)
    {
        return CuriosApi.getCuriosInventory(player)
            .resolve()
            .flatMap(handler -> handler.getStacksHandler(SLOT_GL_SCROLL))
            .map(stacks -> {
                // An existing modifier under this UUID that is already 1.0 ADDITION and held in
                // the permanent set counts as done, so reapplying it on login changes nothing.
                AttributeModifier existing = stacks.getModifiers().get(UUID_LOST_BOOK);
                if (existing != null
                    && existing.m_22218_() == 1.0
                    && existing.m_22217_() == AttributeModifier.Operation.ADDITION
                    && stacks.getPermanentModifiers().contains(existing))
                {
                    return true;
                }
                // Anything else stored under this UUID is removed first, so the new modifier is
                // the only one holding it.
                stacks.removeModifier(UUID_LOST_BOOK);
                AttributeModifier modifier = new AttributeModifier(
                    UUID_LOST_BOOK, "GoeticLegacyLostBook", 1.0, AttributeModifier.Operation.ADDITION);
                stacks.addPermanentModifier(modifier);
                // Success is checked by identity: the map must hold this exact instance and the
                // permanent set must contain it.
                return stacks.getModifiers().get(UUID_LOST_BOOK) == modifier
                    && stacks.getPermanentModifiers().contains(modifier);
            })
            .orElse(false);
    }

    public static boolean hasUsedTearsEnd(Player player)
    {
        return player.getPersistentData().m_128471_(TAG_TEARS_END_USED);
    }

    /**
     * Uses the same guard order and flag-after-success rule as readLostBook.
     */
    public static boolean useTearsEnd(Player player)
    {
        if (player.m_9236_().f_46443_ || hasUsedTearsEnd(player))
        {
            return false;
        }
        if (!applyTearsEndSlot(player))
        {
            return false;
        }
        player.getPersistentData().m_128379_(TAG_TEARS_END_USED, true);
        syncConsumableProgress(player);
        return true;
    }

    private static boolean applyTearsEndSlot(Player player)
    {
        return CuriosApi.getCuriosInventory(player)
            .resolve()
            .flatMap(handler -> handler.getStacksHandler(SLOT_GL_SCROLL))
            .map(stacks -> {
                // Drop any cached copy of this modifier before checking the permanent one.
                stacks.getCachedModifiers().removeIf(
                    modifier -> UUID_TEARS_END.equals(modifier.m_22209_()));
                // From here the steps match applyLostBookSlot, with the tears end UUID.
                AttributeModifier existing = stacks.getModifiers().get(UUID_TEARS_END);
                if (existing != null
                    && existing.m_22218_() == 1.0
                    && existing.m_22217_() == AttributeModifier.Operation.ADDITION
                    && stacks.getPermanentModifiers().contains(existing))
                {
                    return true;
                }
                stacks.removeModifier(UUID_TEARS_END);
                AttributeModifier modifier = new AttributeModifier(
                    UUID_TEARS_END, "GoeticLegacyTearsEnd", 1.0, AttributeModifier.Operation.ADDITION);
                stacks.addPermanentModifier(modifier);
                return stacks.getModifiers().get(UUID_TEARS_END) == modifier
                    && stacks.getPermanentModifiers().contains(modifier);
            })
            .orElse(false);
    }

    /**
     * Masks to the low three bits, e.g. a stored 13 (0b1101) reads as 5 (0b101): charm and scroll
     * granted, ring not.
     */
    public static int voidAppleRewards(Player player)
    {
        return player.getPersistentData().m_128451_(TAG_VOID_APPLE_REWARDS) & 0b111;
    }

    public static boolean hasUsedVoidApple(Player player)
    {
        return voidAppleRewards(player) != 0;
    }

    public static boolean voidAppleExhausted(Player player)
    {
        // True once all three bits are set, i.e. the mask equals 7.
        return voidAppleRewards(player) == 0b111;
    }

    /**
     * Returns the lowest unset bit, e.g. mask 0b101 gives 1 (ring). When all three bits are set it
     * returns 3.
     */
    public static int nextVoidAppleReward(Player player)
    {
        int mask = voidAppleRewards(player);
        for (int reward = 0; reward < 3; reward++)
        {
            if ((mask & (1 << reward)) == 0)
            {
                return reward;
            }
        }
        return 3;
    }

    public static boolean useVoidApple(Player player)
    {
        if (player.m_9236_().f_46443_ || voidAppleExhausted(player))
        {
            return false;
        }
        // The reward is chosen before applying, and its bit is set only after the modifier is
        // confirmed, so rewards are granted in order: charm, ring, scroll.
        int reward = nextVoidAppleReward(player);
        if (!applyVoidAppleSlot(player, reward))
        {
            return false;
        }
        // Reads the mask again and ORs in the new bit, e.g. mask 0b001 with reward 1 stores 0b011.
        int mask = voidAppleRewards(player);
        player.getPersistentData().m_128405_(
            TAG_VOID_APPLE_REWARDS, mask | (1 << reward));
        syncConsumableProgress(player);
        return true;
    }

    private static boolean applyVoidAppleSlot(Player player, int reward)
    {
        // Any reward other than 0 or 1 goes to goeticlegacy_scroll with UUID_VOID_APPLE.
        String slot = switch (reward)
        {
            case 0 -> "charm";
            case 1 -> "ring";
            default -> SLOT_GL_SCROLL;
        };
        UUID source = switch (reward)
        {
            case 0 -> UUID_VOID_APPLE_CHARM;
            case 1 -> UUID_VOID_APPLE_RING;
            default -> UUID_VOID_APPLE;
        };
        // Returns false when the player has no Curios inventory or the slot type is not
        // registered.
        return CuriosApi.getCuriosInventory(player)
            .resolve()
            .flatMap(handler -> handler.getStacksHandler(slot))
            .map(stacks -> {
                // Drop any cached copy of this modifier before checking the permanent one.
                stacks.getCachedModifiers().removeIf(
                    modifier -> source.equals(modifier.m_22209_()));
                AttributeModifier existing = stacks.getModifiers().get(source);
                if (existing != null
                    && existing.m_22218_() == 1.0
                    && existing.m_22217_() == AttributeModifier.Operation.ADDITION
                    && stacks.getPermanentModifiers().contains(existing))
                {
                    return true;
                }
                stacks.removeModifier(source);
                AttributeModifier modifier = new AttributeModifier(
                    source, "GoeticLegacyVoidApple", 1.0, AttributeModifier.Operation.ADDITION);
                stacks.addPermanentModifier(modifier);
                return stacks.getModifiers().get(source) == modifier
                    && stacks.getPermanentModifiers().contains(modifier);
            })
            .orElse(false);
    }

    /**
     * Actually unlock a slot by adding a permanent attribute modifier.
     */
    private static void doUnlock(Player player, String slot)
    {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler ->
        {
            handler.getStacksHandler(slot).ifPresentOrElse(stacks ->
            {
                // getUUIDForSlot throws for ids outside its four cases; the tag path only ever
                // passes goeticlegacy or goeticlegacy_scroll.
                UUID uuid = getUUIDForSlot(slot);
                AttributeModifier modifier = new AttributeModifier(
                    uuid, "GoeticLegacySlot", 1.0, AttributeModifier.Operation.ADDITION);

                stacks.addPermanentModifier(modifier);
                // The flag is set only inside the present branch, so a missing handler leaves the
                // slot locked and it is tried again on the next check.
                markSlotUnlocked(player, slot);
                // The advancement method checks the modifier itself before awarding.
                if (SLOT_GL_SCROLL.equals(slot))
                    awardScrollSlotAdvancement(player);
                LOGGER.info("Unlocked Curios slot '{}' for player {} (via permanent modifier)",
                    slot, player.m_7755_().getString());
            }, () -> {
                LOGGER.error(
                    "Cannot unlock slot '{}' for player {}: no stacks handler found. "
                    + "This slot type may not be registered in Curios.",
                    slot, player.m_7755_().getString());
            });
        });
    }

    /**
     * Re-apply permanent modifiers on login/respawn for all slots and consumables
     * the player has previously unlocked.
     */
    private static void reapplyAllUnlockedSlots(Player player)
    {
        // Each reapply is guarded by its own flag. awardScrollSlotAdvancement returns early unless
        // the scroll flag is set and its modifier is present.
        reapplySlotIfUnlocked(player, SLOT_GOETICLEGACY);
        reapplySlotIfUnlocked(player, SLOT_GL_SCROLL);
        awardScrollSlotAdvancement(player);
        if (hasReadLostBook(player))
        {
            applyLostBookSlot(player);
        }
        if (hasUsedTearsEnd(player))
        {
            applyTearsEndSlot(player);
        }
        int voidApples = voidAppleRewards(player);
        // Walks bits 0 to 2, e.g. mask 0b110 reapplies the ring and scroll rewards only.
        for (int reward = 0; reward < 3; reward++)
        {
            if ((voidApples & (1 << reward)) != 0)
            {
                applyVoidAppleSlot(player, reward);
            }
        }
    }

    public static void syncConsumableProgress(Player player)
    {
        // Does nothing for any player that is not a ServerPlayer.
        if (player instanceof ServerPlayer serverPlayer)
        {
            // Sent to this player only, carrying the player UUID, the current dimension id and all
            // three progress values.
            ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> serverPlayer),
                new PacketSlotConsumableProgress(player.m_20148_(),
                    player.m_9236_().m_46472_().m_135782_(),
                    voidAppleRewards(player), hasUsedTearsEnd(player),
                    hasReadLostBook(player)));
        }
    }

    public static void receiveConsumableProgress(
        Player player, int voidAppleRewards, boolean tearsEndUsed, boolean lostBookRead)
    {
        // Client-side counterpart of the sync: it overwrites the three local values with what the
        // server sent and trims the mask to three bits.
        if (!player.m_9236_().f_46443_) return;
        player.getPersistentData().m_128405_(TAG_VOID_APPLE_REWARDS, voidAppleRewards & 0b111);
        player.getPersistentData().m_128379_(TAG_TEARS_END_USED, tearsEndUsed);
        player.getPersistentData().m_128379_(TAG_LOST_BOOK_READ, lostBookRead);
    }

    private static void retireLegacySlotSources(Player player)
    {
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
        {
            retireLegacySlotSource(handler, "scroll", UUID_SCROLL);
            retireLegacySlotSource(handler, "spellstone", UUID_SPELLSTONE);
        });
    }

    private static void retireLegacySlotSource(
        ICuriosItemHandler handler,
        String slot,
        UUID source)
    {
        // A slot type that is not registered is skipped.
        ICurioStacksHandler stacks =
            handler.getStacksHandler(slot).orElse(null);
        if (stacks == null)
        {
            return;
        }
        // Remove cached copies of the legacy modifier, then the modifier itself if present.
        stacks.getCachedModifiers().removeIf(modifier -> source.equals(modifier.m_22209_()));
        // Nothing more to do when the legacy modifier is not applied.
        if (!stacks.getModifiers().containsKey(source))
        {
            return;
        }

        // Cosmetic stacks are copied before the removal because removing the modifier can lower
        // the slot count, e.g. 3 slots dropping to 2 leaves the stack at index 2 to hand over.
        List<ItemStack> cosmeticStacks = new ArrayList<>();
        for (int i = 0; i < stacks.getSlots(); i++)
        {
            cosmeticStacks.add(stacks.getCosmeticStacks().getStackInSlot(i).m_41777_());
        }

        stacks.removeModifier(source);

        // Cosmetic stacks from slots removed above are handed to Curios' invalid-stack handling.
        int unlockedSlots = stacks.getSlots();
        // Only indices at or past the new count are handed over; the kept slots are left as they
        // are.
        for (int i = unlockedSlots; i < cosmeticStacks.size(); i++)
        {
            if (!cosmeticStacks.get(i).m_41619_())
            {
                handler.loseInvalidStack(cosmeticStacks.get(i));
            }
        }
    }

    private static void awardScrollSlotAdvancement(Player player)
    {
        // Requires a server player and the scroll flag. It then also requires the UUID_GL_SCROLL
        // modifier as 1.0 ADDITION in the permanent set, which is the UUID doUnlock uses for this
        // slot.
        if (!(player instanceof ServerPlayer serverPlayer)
            || !isSlotUnlocked(player, SLOT_GL_SCROLL))
        {
            return;
        }
        CuriosApi.getCuriosInventory(player)
            .resolve()
            .flatMap(handler -> handler.getStacksHandler(SLOT_GL_SCROLL))
            .ifPresent(stacks -> {
                AttributeModifier modifier = stacks.getModifiers().get(UUID_GL_SCROLL);
                if (modifier != null
                    && modifier.m_22218_() == 1.0
                    && modifier.m_22217_() == AttributeModifier.Operation.ADDITION
                    && stacks.getPermanentModifiers().contains(modifier))
                {
                    // Reached on every login and respawn as well as at unlock time.
                    AdvancementUtil.award(
                        serverPlayer, "first_scroll_slot", "first_scroll_slot");
                }
            });
    }

    private static void reapplySlotIfUnlocked(Player player, String slot)
    {
        // Unlike doUnlock, this neither sets a flag nor checks for an existing modifier; it runs
        // only for slots that are already flagged.
        if (!isSlotUnlocked(player, slot)) return;

        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler ->
        {
            handler.getStacksHandler(slot).ifPresentOrElse(stacks ->
            {
                UUID uuid = getUUIDForSlot(slot);
                AttributeModifier modifier = new AttributeModifier(
                    uuid, "GoeticLegacySlot", 1.0, AttributeModifier.Operation.ADDITION);

                stacks.addPermanentModifier(modifier);
            }, () -> {
                LOGGER.warn(
                    "Cannot reapply slot '{}' for player {}: no stacks handler found "
                    + "(slot type not registered in Curios)",
                    slot, player.m_7755_().getString());
            });
        });
    }

    /**
     * Throws IllegalArgumentException for any other slot id.
     */
    private static UUID getUUIDForSlot(String slot)
    {
        return switch (slot)
        {
            case SLOT_GOETICLEGACY -> UUID_GOETICLEGACY;
            case SLOT_GL_SCROLL   -> UUID_GL_SCROLL;
            case SLOT_SCROLL -> UUID_SCROLL;
            case SLOT_SPELLSTONE -> UUID_SPELLSTONE;
            default -> throw new IllegalArgumentException("Unknown slot: " + slot);
        };
    }
}
