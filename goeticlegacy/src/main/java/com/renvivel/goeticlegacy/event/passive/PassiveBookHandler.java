/*
 * Dispatches passive-book callbacks to every IPassiveBook item a server player carries in the
 * inventory or book bag, as found by InventoryQueryUtils. Each end-of-tick scan keys the found
 * stacks by GoldenBookPassives.key. It calls onPassiveRemove for keys present on the previous tick
 * but now gone, stores copies of the current stacks, and then calls onPassiveTick for each current
 * book. Logout and cloning call remove for every remembered book and drop the record, while server
 * stop clears all records. Target-change and fall events rescan and forward to the books of the
 * players involved.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookPassives;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy",bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PassiveBookHandler {

    /**
     * Weak keys let entries for players no longer referenced elsewhere be dropped; the values are
     * snapshot stacks from the last tick.
     */
    private static final Map<Player, Map<GoldenBookPassives.BookKey, ItemStack>> previousOwnership = new WeakHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        Set<ItemStack> currentBooks = scanPlayerBooks(player);

        Map<GoldenBookPassives.BookKey, ItemStack> prev = previousOwnership.getOrDefault(player, Map.of());
        Map<GoldenBookPassives.BookKey, ItemStack> current = new LinkedHashMap<>();
        for (ItemStack stack : currentBooks) {
            // Stacks with equal keys collapse into one entry, and the last one scanned wins.
            current.put(GoldenBookPassives.key(stack), stack.m_41777_());
        }

        // Removal callbacks run before this tick's passive ticks and receive the remembered
        // snapshot, not a live stack.
        for (Map.Entry<GoldenBookPassives.BookKey, ItemStack> entry : prev.entrySet()) {
            ItemStack stack = entry.getValue();
            if (!current.containsKey(entry.getKey())) {
                if (stack.m_41720_() instanceof IPassiveBook book) {
                    book.onPassiveRemove(player, stack);
                }
            }
        }

        // Stored before ticking so the next tick compares against this set.
        previousOwnership.put(player, current);

        for (ItemStack stack : currentBooks) {
            if (stack.m_41720_() instanceof IPassiveBook book) {
                book.onPassiveTick(player, stack);
            }
        }
    }

    /**
     * Removing the entry first makes a second release for the same player do nothing.
     */
    private static void release(Player player) {
        Map<GoldenBookPassives.BookKey, ItemStack> books = previousOwnership.remove(player);
        if (books != null) {
            for (ItemStack stack : books.values()) {
                if (stack.m_41720_() instanceof IPassiveBook book) {
                    book.onPassiveRemove(player, stack);
                }
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            release(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            // Releases the old player object; the new one has no record, so its books are detected
            // afresh on its next tick.
            release(event.getOriginal());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears all records without calling any remove callbacks.
        previousOwnership.clear();
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity attacker = event.getEntity();
        if (attacker instanceof Player player && !player.m_9236_().f_46443_) {
            dispatchToPlayer(player, event);
        }

        // A player who is the original target also gets a dispatch, separate from the one for the
        // entity changing target.
        if (event.getOriginalTarget() instanceof Player targetPlayer && !targetPlayer.m_9236_().f_46443_) {
            dispatchToPlayer(targetPlayer, event);
        }
    }

    private static void dispatchToPlayer(Player player, LivingChangeTargetEvent event) {
        Set<ItemStack> books = scanPlayerBooks(player);
        for (ItemStack stack : books) {
            if (stack.m_41720_() instanceof IPassiveBook book) {
                book.onChangeTarget(player, stack, event);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (player.m_9236_().f_46443_) return;
            Set<ItemStack> books = scanPlayerBooks(player);
            for (ItemStack stack : books) {
                if (stack.m_41720_() instanceof IPassiveBook book) {
                    book.onLivingFall(player, stack, event);
                }
            }
        }
    }

    /**
     * Rescans on every call, so each forwarded event costs a full inventory and book-bag scan.
     */
    private static Set<ItemStack> scanPlayerBooks(Player player) {
        return InventoryQueryUtils.collectItemsFromInventoryAndBookBag(
                player,
                stack -> stack.m_41720_() instanceof IPassiveBook);
    }
}
