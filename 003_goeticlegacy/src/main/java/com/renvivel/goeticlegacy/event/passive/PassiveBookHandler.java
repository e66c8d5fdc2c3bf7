/*
 * Drives items that implement IPassiveBook for the players who carry them. On every server player
 * tick, each carried book stack gets onPassiveTick, and a stack carried last tick but not this one
 * gets onPassiveRemove. Target-change events aimed at a player are forwarded to each carried
 * book's onChangeTarget. Both listeners use scanPlayerBooks, which collects matching stacks from
 * inventory slots 0 to 35 and the antique book bag. Two weak-keyed maps carry state between ticks:
 * the stacks each player held last tick, and the book each stack was last seen with.
 */
package com.renvivel.goeticlegacy.event.passive;

import auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability;
import auviotre.enigmatic.addon.contents.objects.bookbag.IAntiqueBagHandler;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * 统一被动书处理器。
 * 负责扫描玩家物品（背包 0-35 格、典籍袋）中实现了 {@link IPassiveBook} 的物品，
 * 并在每个 tick 调用各自的被动方法，同时派发需要的事件（如目标变更）。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PassiveBookHandler {

    // 用于记录每个玩家上一 tick 拥有的被动书物品引用集合（通过对象引用区分同种类型物品栈）
    // 注意：ItemStack 内容可能变化，但引用不变则说明是同一个物品栈
    private static final Map<Player, Set<ItemStack>> previousOwnership = new WeakHashMap<>();

    // 记录每个物品栈引用对应的被动书，物品栈被清空后仍能找到对应的书
    private static final Map<ItemStack, IPassiveBook> recordedBooks = new WeakHashMap<>();

    /**
     * 每次服务端玩家 tick 调用被动逻辑，并检测移除事件。
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return; // 只处理服务端逻辑

        // 获取当前玩家拥有的所有被动书物品栈（以引用集合形式）
        Set<ItemStack> currentBooks = scanPlayerBooks(player);

        // 获取或创建上一 tick 的拥有记录
        Set<ItemStack> prev = previousOwnership.computeIfAbsent(player, k -> new HashSet<>());

        // 计算被移除的物品（即上次有但本次没有的引用）
        Set<ItemStack> removed = new HashSet<>(prev);
        // removed starts as a copy of prev, so prev keeps the old stacks until retainAll runs.
        // Example: last tick {A, B}, now {B, C}; removed is {A}, A gets onPassiveRemove, and prev
        // ends as {B, C}.
        removed.removeAll(currentBooks);

        // 对每个被移除的物品调用其 onPassiveRemove 方法
        for (ItemStack stack : removed) {
            // A stack with no recorded book gets no removal call.
            IPassiveBook book = recordedBooks.get(stack);
            if (book != null) {
                book.onPassiveRemove(player, stack);
            }
        }

        // 更新记录为当前持有的引用集合（以便下次比较）
        prev.retainAll(currentBooks); // 移除已经不存在的引用
        // 添加新增的引用（用于 tick）
        for (ItemStack stack : currentBooks) {
            // scanPlayerBooks already filtered on IPassiveBook, so every stack passes here; the
            // match only binds the typed book.
            if (stack.m_41720_() instanceof IPassiveBook book) {
                // onPassiveTick runs every tick for every held book, whether it is new or was
                // already held.
                book.onPassiveTick(player, stack);
                prev.add(stack); // 确保记录中包含当前拥有的物品
                // The entry is refreshed each tick, so a later removal call uses the book seen on
                // the stack's last held tick.
                recordedBooks.put(stack, book);
            }
        }
    }

    /**
     * 监听生物目标变更事件，将变更事件分发给玩家持有的被动书。
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity attacker = event.getEntity();
        // A mob dropping its target has a null new target and fails this check, as do non-player
        // targets.
        if (!(event.getNewTarget() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // The inventory is scanned again here instead of reading previousOwnership, so the books
        // reflect the moment of the event rather than the last tick.
        Set<ItemStack> books = scanPlayerBooks(player);
        for (ItemStack stack : books) {
            if (stack.m_41720_() instanceof IPassiveBook book) {
                book.onChangeTarget(player, stack, event);
            }
        }
    }

    /**
     * 扫描玩家背包 0-35 格与典籍袋，
     * 返回所有实现了 IPassiveBook 的物品栈引用集合。
     */
    private static Set<ItemStack> scanPlayerBooks(Player player) {
        // Stacks are kept as distinct objects, so two identical books in different slots both get
        // calls. A book moved to another slot as the same object is not reported as removed.
        Set<ItemStack> result = new HashSet<>();

        // 1. 背包 0-35 格（快捷栏与主物品栏）
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof IPassiveBook) {
                result.add(stack); // 注意：这里添加的是引用，同一物品栈对象
            }
        }

        // 2. 典籍袋 Capability（如果有）
        LazyOptional<IAntiqueBagHandler> capability = player.getCapability(AntiqueBagCapability.INVENTORY);
        // A missing bag capability, or a null bag inventory, adds no stacks.
        if (capability.isPresent()) {
            IAntiqueBagHandler handler = capability.orElseThrow(() -> new IllegalStateException("Capability missing"));
            IItemHandlerModifiable inventory = handler.getInventory();
            if (inventory != null) {
                for (int i = 0; i < inventory.getSlots(); i++) {
                    ItemStack stack = inventory.getStackInSlot(i);
                    if (stack.m_41720_() instanceof IPassiveBook) {
                        result.add(stack);
                    }
                }
            }
        }

        return result;
    }
}
