/*
 * Grants Curios slots, on the server side, the first time a player has an item carrying one of
 * three curios tags. Pickup and crafting events check the one stack gained. Container close and
 * login rescan the main inventory, the f_35975_ list, the offhand and every equipped curio. Each
 * check maps the stack's tags to slot ids and skips slots already flagged in the player's
 * persistent data. For any other slot it adds a permanent 1.0 modifier to that slot's stacks
 * handler and sets the flag. Login and respawn reapply the modifier for flagged slots, and scroll
 * and spellstone are handled only while EnigmaticLegacyHelper.isLoaded() is false.
 */
package com.renvivel.goeticlegacy.event.common;

import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听物品获取事件，检测到 GoeticSlot 标签物品时给玩家解锁对应 Curios 槽位。
 * 带解锁标记确保每个槽位只解锁一次。
 * 支持物品通过拾取、合成、关闭容器等方式获取时触发检测。
 * 使用永久属性修饰符解锁槽位，登录和重生时重新应用。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class CuriosSlotUnlockHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CuriosSlotUnlockHandler.class);
    /**
     * The slot id is appended to this prefix to form a boolean key in persistent data, so the
     * scroll flag lives under GoeticLegacySlotUnlocked_scroll.
     */
    private static final String TAG_UNLOCK_PREFIX = "GoeticLegacySlotUnlocked_";

    // Curios 槽位 ID
    private static final String SLOT_GOETICLEGACY = "goeticlegacy";
    /**
     * These ids are the lookup key for getStacksHandler and the switch labels in getUUIDForSlot,
     * so a new id also needs a matching UUID case there or getUUIDForSlot throws.
     */
    private static final String SLOT_SCROLL = "scroll";
    private static final String SLOT_SPELLSTONE = "spellstone";

    // 永久属性修饰符 UUID（用于重生后自动重新解锁槽位）
    private static final java.util.UUID UUID_GOETICLEGACY =
        java.util.UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    /**
     * One fixed UUID per slot lets reapplySlotIfUnlocked rebuild a modifier with the same identity
     * after login or respawn.
     */
    private static final java.util.UUID UUID_SCROLL =
        java.util.UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");
    private static final java.util.UUID UUID_SPELLSTONE =
        java.util.UUID.fromString("c3d4e5f6-a7b8-9012-cdef-123456789012");

    // 从 Curios 模组读取标签，确保标签列表保持一致
    private static final TagKey<Item> TAG_GOETICLEGACY = TagKey.m_203882_(
        net.minecraft.core.registries.Registries.f_256913_,
        ResourceLocation.parse("curios:goeticlegacy"));
    /**
     * A stack may carry several of these tags, and determineSlots then returns every matching
     * slot.
     */
    private static final TagKey<Item> TAG_SCROLL = TagKey.m_203882_(
        net.minecraft.core.registries.Registries.f_256913_,
        ResourceLocation.parse("curios:scroll"));
    private static final TagKey<Item> TAG_SPELLSTONE = TagKey.m_203882_(
        net.minecraft.core.registries.Registries.f_256913_,
        ResourceLocation.parse("curios:spellstone"));

    // ===== 物品获取事件监听 =====

    @SubscribeEvent
    public static void onItemPickup(net.minecraftforge.event.entity.player.PlayerEvent.ItemPickupEvent event) {
        // The picked-up stack is checked directly, and checkAndUnlock drops client-side calls and
        // the m_41619_ case itself.
        checkAndUnlock(event.getEntity(), event.getStack());
    }

    @SubscribeEvent
    public static void onItemCrafted(net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent event) {
        checkAndUnlock(event.getEntity(), event.getCrafting());
    }

    @SubscribeEvent
    public static void onContainerClose(net.minecraftforge.event.entity.player.PlayerContainerEvent.Close event) {
        Player player = event.getEntity();
        // The close event names no single stack, so the whole inventory is rescanned.
        if (player.m_9236_().f_46443_) return; // 仅在服务端执行

        // 遍历库存检查是否有新的 GoeticSlot 物品
        scanPlayerInventory(player);
    }

    @SubscribeEvent
    public static void onPlayerLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;

        // 重新应用之前已解锁的槽位属性修饰符
        reapplyAllUnlockedSlots(player);
        // Reapply runs before the scan; the scan then unlocks slots for carried items whose flag
        // is still unset.
        scanPlayerInventory(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        // Respawn only reapplies flagged slots and does not rescan, so no new slot is granted
        // here.
        if (player.m_9236_().f_46443_) return;

        // 重生后重新应用已解锁的槽位属性修饰符
        reapplyAllUnlockedSlots(player);
    }

    // ===== 核心逻辑 =====

    private static void scanPlayerInventory(Player player) {
        // 扫描主背包
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_()) {
                checkAndUnlock(player, stack);
            }
        }
        // 扫描装备栏
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (!stack.m_41619_()) {
                checkAndUnlock(player, stack);
            }
        }
        // 扫描副手
        if (!player.m_150109_().f_35976_.get(0).m_41619_()) {
            // Only index 0 of the offhand list is checked.
            checkAndUnlock(player, player.m_150109_().f_35976_.get(0));
        }
        // 扫描已装备的 Curios 物品（装备后不再触发其他事件）
        net.minecraftforge.common.util.LazyOptional<top.theillusivec4.curios.api.type.capability.ICuriosItemHandler> invOpt =
            top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player);
        // If the player has no curios inventory, resolve() is empty and this part is skipped.
        invOpt.resolve().ifPresent(handler -> {
            for (java.util.Map.Entry<String, top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler stacksHandler = entry.getValue();
                // Every slot of every registered curio type is visited, so a tagged item worn in
                // any curio slot still counts.
                for (int i = 0; i < stacksHandler.getSlots(); i++) {
                    ItemStack curioStack = stacksHandler.getStacks().getStackInSlot(i);
                    if (!curioStack.m_41619_()) {
                        checkAndUnlock(player, curioStack);
                    }
                }
            }
        });
    }

    private static void checkAndUnlock(Player player, ItemStack stack) {
        if (player.m_9236_().f_46443_) return; // 仅服务端
        if (stack.m_41619_()) return;

        // determineSlots returns zero to three ids, and an empty list does nothing. The flag check
        // means repeat events for an already unlocked slot stop before doUnlock.
        for (String slot : determineSlots(stack)) {
            if (!isSlotUnlocked(player, slot)) {
                doUnlock(player, slot);
            }
        }
    }

    // 确定物品应匹配的槽位
    // curios:goeticlegacy 标签 → goeticlegacy 槽位
    // curios:scroll 标签 → scroll 槽位
    // curios:spellstone 标签 → spellstone 槽位
    // 安装 EnigmaticLegacy 时，本模组不再解锁 scroll 和 spellstone 槽位
    private static List<String> determineSlots(ItemStack stack) {
        List<String> slots = new ArrayList<>();
        // Example: an item tagged curios:goeticlegacy and curios:scroll yields [goeticlegacy,
        // scroll] when EnigmaticLegacy is absent, but only [goeticlegacy] when it is loaded.
        if (stack.m_204117_(TAG_GOETICLEGACY)) {
            slots.add(SLOT_GOETICLEGACY);
        }
        // 仅当 EnigmaticLegacy 未安装时，作为后备处理 scroll/spellstone 槽位
        if (!EnigmaticLegacyHelper.isLoaded()) {
            if (stack.m_204117_(TAG_SCROLL)) {
                slots.add(SLOT_SCROLL);
            }
            if (stack.m_204117_(TAG_SPELLSTONE)) {
                slots.add(SLOT_SPELLSTONE);
            }
        }
        return slots;
    }

    private static boolean isSlotUnlocked(Player player, String slot) {
        return player.getPersistentData().m_128471_(TAG_UNLOCK_PREFIX + slot);
    }

    private static void markSlotUnlocked(Player player, String slot) {
        player.getPersistentData().m_128379_(TAG_UNLOCK_PREFIX + slot, true);
    }

    // 通过永久属性修饰符为玩家增加 Curios 槽位
    private static void doUnlock(Player player, String slot) {
        net.minecraftforge.common.util.LazyOptional<top.theillusivec4.curios.api.type.capability.ICuriosItemHandler> invOpt =
            top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player);
        // The flag is set only in the success branch. If the curios inventory is missing or the
        // slot type has no handler, the slot stays unflagged and a later event tries again.
        invOpt.resolve().ifPresent(handler -> {
            // 先确认该槽位类型已注册
            handler.getStacksHandler(slot).ifPresentOrElse(stacks -> {
                // 使用永久属性修饰符确保重生后槽位保留
                java.util.UUID uuid = getUUIDForSlot(slot);
                // An amount of 1.0 with ADDITION adds one to the slot type's size, and the
                // per-slot UUID identifies the modifier.
                net.minecraft.world.entity.ai.attributes.AttributeModifier mod =
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        uuid,
                        "GoeticLegacySlot",
                        1.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
                stacks.addPermanentModifier(mod);
                markSlotUnlocked(player, slot);
                LOGGER.info("Unlocked Curios slot '{}' for player {} (via permanent modifier)", slot, player.m_7755_().getString());
            }, () -> {
                LOGGER.error("Cannot unlock slot '{}' for player {}: no stacks handler found. This slot type may not be registered in Curios.",
                    slot, player.m_7755_().getString());
            });
        });
    }

    // 登录或重生后重新应用已解锁的槽位
    private static void reapplyAllUnlockedSlots(Player player) {
        // The slot list and the EnigmaticLegacy gate mirror determineSlots, so a scroll or
        // spellstone flag is not reapplied while EnigmaticLegacy is loaded.
        reapplySlotIfUnlocked(player, SLOT_GOETICLEGACY);
        if (!EnigmaticLegacyHelper.isLoaded()) {
            reapplySlotIfUnlocked(player, SLOT_SCROLL);
            reapplySlotIfUnlocked(player, SLOT_SPELLSTONE);
        }
    }

    private static void reapplySlotIfUnlocked(Player player, String slot) {
        // Unflagged slots return here before any curios lookup.
        if (!isSlotUnlocked(player, slot)) return;

        net.minecraftforge.common.util.LazyOptional<top.theillusivec4.curios.api.type.capability.ICuriosItemHandler> invOpt =
            top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player);
        invOpt.resolve().ifPresent(handler -> {
            handler.getStacksHandler(slot).ifPresentOrElse(stacks -> {
                java.util.UUID uuid = getUUIDForSlot(slot);
                net.minecraft.world.entity.ai.attributes.AttributeModifier mod =
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        uuid,
                        "GoeticLegacySlot",
                        1.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
                // Builds the same modifier as doUnlock but leaves the flag alone. A missing
                // handler only logs a warning, and the flag stays set for the next login or
                // respawn.
                stacks.addPermanentModifier(mod);
            }, () -> {
                LOGGER.warn("Cannot reapply slot '{}' for player {}: no stacks handler found (slot type not registered in Curios)",
                    slot, player.m_7755_().getString());
            });
        });
    }

    private static java.util.UUID getUUIDForSlot(String slot) {
        // Unknown ids throw IllegalArgumentException. The callers shown pass only the three slot
        // constants, because determineSlots and reapplyAllUnlockedSlots use only those.
        return switch (slot) {
            case SLOT_GOETICLEGACY -> UUID_GOETICLEGACY;
            case SLOT_SCROLL -> UUID_SCROLL;
            case SLOT_SPELLSTONE -> UUID_SPELLSTONE;
            default -> throw new IllegalArgumentException("Unknown slot: " + slot);
        };
    }
}
