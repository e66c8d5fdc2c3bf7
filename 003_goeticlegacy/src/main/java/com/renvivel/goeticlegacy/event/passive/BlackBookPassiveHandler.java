/*
 * Grants a fixed additive soul_regen modifier while the player carries one particular Patchouli
 * guide book, the one whose NBT names the Goety black book. The book counts in the 36 main
 * inventory slots or in the antique book bag. At the end of each server player tick the handler
 * searches for the book and then reconciles the modifier. The modifier is removed when no book is
 * found and added when missing or when its amount differs from SOUL_REGEN_BONUS. Otherwise it is
 * left alone, so the attribute is not rewritten every tick.
 */
package com.renvivel.goeticlegacy.event.passive;

import auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability;
import auviotre.enigmatic.addon.contents.objects.bookbag.IAntiqueBagHandler;

import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * 监听玩家 Tick，检测黑暗典籍被动效果的激活/失活，管理 soul_regen 属性修饰符。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BlackBookPassiveHandler {

    /**
     * The guide book item is shared by many books, which differ only by the NBT string compared
     * against GOETY_BLACK_BOOK.
     */
    private static final ResourceLocation BLACK_BOOK_ID =
        ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_TAG = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";

    // 专用于黑暗典籍修改的 UUID，避免与其他来源冲突
    private static final UUID BLACK_BOOK_SOUL_REGEN_UUID =
        UUID.fromString("8eb9fa9d-1116-42f4-8bdf-580cb7bb7fd9");
    // 固定属性加值
    private static final double SOUL_REGEN_BONUS = 10.0;

    /**
     * A stack matches only when it is non-empty, its registry id is the guide book, and it carries
     * a tag whose book entry equals the black book id. A guide book with no tag, or with another
     * book id, fails.
     */
    private static boolean isGoetyBlackBook(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(BLACK_BOOK_ID)) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        String book = tag.m_128461_(PATCHOULI_BOOK_TAG);
        return GOETY_BLACK_BOOK.equals(book);
    }

    /**
     * Returns at the first match, checking inventory slots 0 to 35 before the bag; slots past 35
     * are not scanned.
     */
    private static boolean hasBlackBook(Player player) {
        // 背包 0-35 格
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isGoetyBlackBook(stack)) return true;
        }
        // 典籍袋 Capability
        LazyOptional<IAntiqueBagHandler> capability = player.getCapability(AntiqueBagCapability.INVENTORY);
        // A player without the bag capability is judged on the inventory alone.
        if (capability.isPresent()) {
            // The capability was confirmed present just above, so this returns the handler rather
            // than throwing.
            IAntiqueBagHandler handler = capability.orElseThrow(() -> new IllegalStateException("Capability missing"));
            IItemHandlerModifiable inventory = handler.getInventory();
            // A null bag inventory is treated the same as an empty bag.
            if (inventory != null) {
                for (int i = 0; i < inventory.getSlots(); i++) {
                    ItemStack stack = inventory.getStackInSlot(i);
                    if (isGoetyBlackBook(stack)) return true;
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase does work, so the check runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return; // 仅服务端处理

        // 获取 soul_regen 属性实例
        AttributeInstance soulRegen = player.m_21051_(ModAttributes.SOUL_REGEN.get());
        if (soulRegen == null) return;

        boolean active = hasBlackBook(player);
        // The lookup happens before branching so both the removal path and the update path know
        // whether a modifier is already attached.
        AttributeModifier existing = soulRegen.m_22111_(BLACK_BOOK_SOUL_REGEN_UUID);

        if (!active) {
            // 被动未激活：移除可能存在的修饰符
            if (existing != null) {
                soulRegen.m_22120_(BLACK_BOOK_SOUL_REGEN_UUID);
            }
            return;
        }

        // 被动激活：确保存在且值为 SOUL_REGEN_BONUS
        if (existing == null || existing.m_22218_() != SOUL_REGEN_BONUS) {
            // 如果存在但值不同，先移除
            if (existing != null) {
                soulRegen.m_22120_(BLACK_BOOK_SOUL_REGEN_UUID);
            }
            // 添加新的固定值修饰符（ADDITION）
            AttributeModifier mod = new AttributeModifier(
                BLACK_BOOK_SOUL_REGEN_UUID,
                "black_book_passive_soul_regen",
                SOUL_REGEN_BONUS,
                AttributeModifier.Operation.ADDITION
            );
            // 只在修饰符不存在或值不对时添加，避免每 tick 重复操作
            soulRegen.m_22118_(mod);
        }
    }
}
