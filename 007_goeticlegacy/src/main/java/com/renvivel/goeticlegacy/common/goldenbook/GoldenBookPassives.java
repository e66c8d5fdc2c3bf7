/*
 * Lets books kept inside golden book carriers behave as if the player held them. The code first
 * finds carriers: the first one in the 36 main slots, or else the offhand, plus every one in the
 * ender chest and, when Enigmatic Addons is loaded, in the book bag. It reads each carrier's
 * contents from its open menu if there is one, and from the stack data otherwise. Lookup,
 * collection and mutation all dedupe by BookKey, and the first stack found for a key wins. A
 * server player tick runs each stored book's inventory tick and writes changed stacks back to
 * their carrier.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import com.renvivel.goeticlegacy.common.item.GoldenBookItem;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsBookBagHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GoldenBookPassives {
    private GoldenBookPassives() {}

    /**
     * Identity used for deduplication. The variant is non-empty only for Patchouli guide books, so
     * different Patchouli books stay distinct, while other stacks of one item share a key whatever
     * their other tag data.
     */
    public record BookKey(Item item, String variant) {}

    public static BookKey key(ItemStack stack) {
        var id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // The variant is empty for any other item, and for a guide book that has no tag.
        var variant = id.toString().equals("patchouli:guide_book") && stack.m_41782_()
            ? stack.m_41783_().m_128461_("patchouli:book") : "";
        return new BookKey(stack.m_41720_(), variant);
    }

    static boolean carrier(ItemStack stack) { return stack.m_41720_() instanceof GoldenBookItem && GoldenBookCollection.hasSupportedData(stack); }

    private static List<ItemStack> activeCarriers(Player player) {
        // Gives nothing for a null player, on a client-side level, or when the player is not alive
        // or is spectating. Callers therefore see no stored books in those cases.
        if (player == null || player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_()) return List.of();
        List<ItemStack> carriers = new ArrayList<>();
        // The break keeps only the first carrier found in the main slots. The offhand is checked
        // only when none was found there, but every carrier in the ender chest and book bag is
        // added.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (carrier(stack)) { carriers.add(stack); break; }
        }
        if (carriers.isEmpty() && carrier(player.m_21206_())) carriers.add(player.m_21206_());
        PlayerEnderChestContainer chest = player.m_36327_();
        for (int i = 0; i < chest.m_6643_(); i++) if (carrier(chest.m_8020_(i))) carriers.add(chest.m_8020_(i));
        if (EnigmaticAddonsHelper.isLoaded()) for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) if (carrier(stack)) carriers.add(stack);
        return carriers;
    }

    static List<ItemStack> contents(Player player, ItemStack carrier) {
        if (carrier.m_41619_()) return List.of();
        // While this carrier's menu is open and still valid, its live contents are read, so edits
        // not yet saved are visible.
        if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier && menu.m_6875_(player)) return menu.passiveContents();
        return GoldenBookCollection.contents(GoldenBookCollection.data(carrier));
    }

    static boolean storedBook(ItemStack stack) {
        // Golden book items are excluded, so carriers nested inside carriers never count as stored
        // books.
        return !stack.m_41619_() && !(stack.m_41720_() instanceof GoldenBookItem) && stack.m_204117_(GoldenBookCollection.collectableTag());
    }

    public static List<ItemStack> storedBooks(Player player) {
        return activeCarriers(player).stream().flatMap(carrier -> contents(player, carrier).stream())
            .filter(GoldenBookPassives::storedBook).toList();
    }

    public static ItemStack findStored(Player player, Item item) {
        if (!item.m_204114_().m_203656_(GoldenBookCollection.collectableTag())) return ItemStack.f_41583_;
        return findInCarriers(player, stack -> stack.m_150930_(item));
    }

    /**
     * Search order is main slots, offhand, book bag, then stored books. Because add keeps the
     * first stack per key, a held copy shadows a stored copy of the same book.
     */
    public static Set<ItemStack> collect(Player player, Predicate<ItemStack> matcher) {
        var books = new LinkedHashMap<BookKey, ItemStack>();
        if (player == null) return Set.of();
        var inventory = player.m_150109_();
        for (int i = 0; i < 36; i++) add(books, inventory.m_8020_(i), matcher);
        add(books, player.m_21206_(), matcher);
        if (EnigmaticAddonsHelper.isLoaded()) {
            for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) add(books, stack, matcher);
        }
        for (ItemStack stack : storedBooks(player)) add(books, stack, matcher);
        return new LinkedHashSet<>(books.values());
    }

    /**
     * Uses the same order as collect but returns the first match without deduplication. Only
     * matches from carriers are limited to the collectable tag.
     */
    public static ItemStack findFirst(Player player, Predicate<ItemStack> matcher) {
        if (player == null) return ItemStack.f_41583_;
        for (int i = 0; i < 36; i++) {
            var stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && matcher.test(stack)) return stack;
        }
        var offhand = player.m_21206_();
        if (!offhand.m_41619_() && matcher.test(offhand)) return offhand;
        if (EnigmaticAddonsHelper.isLoaded()) {
            var found = EnigmaticAddonsBookBagHelper.findFirst(player, matcher);
            if (!found.m_41619_()) return found;
        }
        return findInCarriers(player, matcher);
    }

    private static ItemStack findInCarriers(Player player, Predicate<ItemStack> matcher) {
        for (ItemStack carrier : activeCarriers(player))
            for (ItemStack stack : contents(player, carrier))
                if (storedBook(stack) && matcher.test(stack)) return stack;
        return ItemStack.f_41583_;
    }

    private static void add(Map<BookKey, ItemStack> books, ItemStack stack, Predicate<ItemStack> matcher) {
        if (!stack.m_41619_() && matcher.test(stack)) books.putIfAbsent(key(stack), stack);
    }

    /**
     * The action runs once per key. Held stacks are changed in place. A stored stack is skipped
     * when its key was already handled, and it is written back only if it differs from its
     * snapshot.
     */
    public static void mutateBooks(Player player, Predicate<ItemStack> matcher, Consumer<ItemStack> action) {
        var books = new LinkedHashMap<BookKey, ItemStack>();
        var inventory = player.m_150109_();
        for (int i = 0; i < 36; i++) add(books, inventory.m_8020_(i), matcher);
        add(books, player.m_21206_(), matcher);
        if (EnigmaticAddonsHelper.isLoaded()) for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) add(books, stack, matcher);
        books.values().forEach(action);
        var handled = new HashSet<BookKey>(books.keySet());
        for (ItemStack carrier : activeCarriers(player)) {
            var stored = contents(player, carrier);
            for (int i = 0; i < stored.size(); i++) {
                var stack = stored.get(i);
                if (!storedBook(stack) || !matcher.test(stack) || !handled.add(key(stack))) continue;
                var before = stack.m_41777_();
                action.accept(stack);
                if (!ItemStack.m_41728_(before, stack)) write(player, carrier, i, stack);
            }
        }
    }

    private static void write(Player player, ItemStack carrier, int slot, ItemStack stack) {
        // The carrier is compared by identity with the current carriers, so nothing is written
        // when it is no longer one of them.
        if (activeCarriers(player).stream().noneMatch(candidate -> candidate == carrier)) return;
        if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier && menu.m_6875_(player)) {
            // An open menu saves its own state; otherwise the slot is replaced in the encoded
            // collection. Both the inventory and the ender chest are marked changed because the
            // carrier may sit in either.
            menu.persistPassiveChanges();
        } else {
            var collection = GoldenBookCollection.data(carrier);
            if (GoldenBookCollection.supported(collection)) {
                carrier.m_41784_().m_128365_("GoeticGoldenBooks", GoldenBookCollection.set(collection, slot, stack));
                player.m_150109_().m_6596_();
                player.m_36327_().m_6596_();
            }
        }
    }

    /**
     * Returns false only for a duplicate. If a tagged, non-golden-book stack shares its key with
     * an earlier inventory slot, only that first slot ticks. For example, with the same book in
     * slots 3 and 7, slot 3 ticks and slot 7 does not. A stack not found in the inventory ticks.
     */
    public static boolean shouldTickInventoryBook(Player player, ItemStack stack) {
        if (!stack.m_204117_(ItemTags.f_244646_) || stack.m_41720_() instanceof GoldenBookItem) return true;
        var identity = key(stack);
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            var candidate = player.m_150109_().m_8020_(i);
            if (!candidate.m_41619_() && key(candidate).equals(identity)) return candidate == stack;
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        var player = event.player;
        // Runs once per tick, at the end phase and on the server only.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;
        var carriers = activeCarriers(player);
        if (carriers.isEmpty()) return;
        // Pre-filled with the key of every occupied inventory slot and of any artificial flower in
        // the book bag. Stored copies of those keys then never tick, and each other key ticks once
        // across all carriers.
        var ticked = new HashSet<BookKey>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            var stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) ticked.add(key(stack));
        }
        if (EnigmaticAddonsHelper.isLoaded()) {
            for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) {
                if (BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals("enigmaticaddons:artificial_flower")) ticked.add(key(stack));
            }
        }
        for (ItemStack carrier : carriers) {
            var stored = contents(player, carrier);
            for (int i = 0; i < stored.size(); i++) {
                var stack = stored.get(i);
                if (!storedBook(stack) || !ticked.add(key(stack))) continue;
                var before = stack.m_41777_();
                // The slot passed is the book's index inside the carrier's contents, with the
                // selected flag false.
                stack.m_41720_().m_6883_(stack, player.m_9236_(), player, i, false);
                if (!ItemStack.m_41728_(before, stack)) write(player, carrier, i, stack);
            }
        }
    }
}
