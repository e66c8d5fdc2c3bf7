/*
 * Drives items that implement IPassiveBook and sit in a player's inventory or book bag. On each
 * server end-of-tick it calls onPassiveTick for every one, and calls onPassiveRemove once for each
 * stack present last tick but gone now. Target-change and fall events are forwarded to the books
 * of the players involved. Ownership is tracked per player by stack reference in weak maps, so
 * players and stacks that are no longer referenced elsewhere can drop out.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PassiveBookHandler {
    /**
     * Holds, for each player, the set of stacks ticked on the previous pass. This set is compared
     * against each new scan.
     */
    private static final Map<Player, Set<ItemStack>> previousOwnership =
        new WeakHashMap<>();

    /**
     * The book each recorded stack reference was ticked as, so an emptied stack (which reports
     * air) still gets its removal.
     */
    private static final Map<ItemStack, IPassiveBook> recordedBooks = new WeakHashMap<>();
    
    /**
     * Tick passive books and detect removed ownership.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        Set<ItemStack> currentBooks = scanPlayerBooks(player);

        Set<ItemStack> prev = previousOwnership.computeIfAbsent(player, k -> new HashSet<>());

        // Handle removals
        Set<ItemStack> removed = new HashSet<>(prev);
        // Example: previous {A, B} and current {B, C} gives removed {A}, so only A gets
        // onPassiveRemove.
        removed.removeAll(currentBooks);
        for (ItemStack stack : removed) {
            IPassiveBook passive = recordedBooks.get(stack);
            if (passive != null) {
                passive.onPassiveRemove(player, stack);
            }
        }

        // Tick active books and sync ownership
        prev.retainAll(currentBooks);
        for (ItemStack stack : currentBooks) {
            if (stack.m_41720_() instanceof IPassiveBook passive) {
                passive.onPassiveTick(player, stack);
                // A stack is only tracked after its first tick, so a book that appears and
                // vanishes between ticks gets neither call.
                prev.add(stack);
                recordedBooks.put(stack, passive);
            }
        }
    }
    
    /**
     * Dispatch target changed events to player's books.
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity attacker = event.getEntity();
        if (attacker instanceof Player player) {
            if (!player.m_9236_().f_46443_) {
                dispatchToPlayer(player, event);
            }
        }

        // When a mob targets a player, that player's books react. When one player targets another,
        // both players' books receive the event.
        if (event.getOriginalTarget() instanceof Player targetPlayer) {
            if (!targetPlayer.m_9236_().f_46443_) {
                dispatchToPlayer(targetPlayer, event);
            }
        }
    }
    
    private static void dispatchToPlayer(Player player, LivingChangeTargetEvent event) {
        // The scan runs fresh for each event instead of reading previousOwnership, so books picked
        // up since the last tick are included.
        Set<ItemStack> books = scanPlayerBooks(player);
        for (ItemStack stack : books) {
            if (stack.m_41720_() instanceof IPassiveBook passive) {
                passive.onChangeTarget(player, stack, event);
            }
        }
    }
    
    /**
     * Dispatch fall event to player's books.
     */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        Set<ItemStack> books = scanPlayerBooks(player);
        for (ItemStack stack : books) {
            if (stack.m_41720_() instanceof IPassiveBook passive) {
                passive.onLivingFall(player, stack, event);
            }
        }
    }
    
    /**
     * Scan player inventory and book bag for passive books.
     */
    private static Set<ItemStack> scanPlayerBooks(Player player) {
        // Matching is by item class alone, so any item implementing IPassiveBook counts whatever
        // its tag holds.
        return InventoryQueryUtils.collectItemsFromInventoryAndBookBag(player,
            s -> s.m_41720_() instanceof IPassiveBook);
    }
    
}
