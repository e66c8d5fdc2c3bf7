/*
 * Runs the passive effects of books stored inside Golden Books, on the server only. It finds the
 * player's carrier books in the first 36 inventory slots, the offhand, the ender chest and, when
 * Enigmatic Addons is loaded, its book bag, then reads the stored books inside each one. Contents
 * come from an open, still-valid GoldenBookMenu on that carrier when there is one, and otherwise
 * from the carrier's saved data. The lookup and mutation helpers check loose stacks before stored
 * ones. BookKey (item plus Patchouli variant) deduplicates books, and a changed stored book is
 * written back into its carrier slot.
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

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GoldenBookPassives {
    private static final ResourceLocation PATCHOULI_GUIDE_BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final ResourceLocation ARTIFICIAL_FLOWER_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "artificial_flower");

    private GoldenBookPassives() {
    }

    /**
     * Identifies a book type for deduplication through record equality. Two copies of one book
     * share a key, while guide books for different Patchouli books get different keys.
     */
    public record BookKey(Item item, String variant) {
    }

    /**
     * Compares the item's registry id with the given id.
     */
    private static boolean hasItemId(Item item, ResourceLocation id) {
        return id.equals(item.m_204114_().m_205785_().m_135782_());
    }

    /**
     * Only a tagged Patchouli guide book gets a variant, read from its "patchouli:book" string.
     * Every other stack, and an untagged guide book, maps to "".
     */
    private static String bookVariant(ItemStack stack) {
        return (!stack.m_41782_() || !hasItemId(stack.m_41720_(), PATCHOULI_GUIDE_BOOK_ID))
            ? ""
            : stack.m_41783_().m_128461_("patchouli:book");
    }

    public static BookKey key(ItemStack stack) {
        return new BookKey(stack.m_41720_(), bookVariant(stack));
    }

    /**
     * A carrier must be a GoldenBookItem whose data GoldenBookCollection accepts as supported.
     */
    static boolean carrier(ItemStack stack) {
        return stack.m_41720_() instanceof GoldenBookItem&& GoldenBookCollection.hasSupportedData(stack);
    }

    /**
     * A null, client-side, dead or spectating player has no carriers, so no passive runs for them.
     */
    private static List<ItemStack> activeCarriers(Player player) {
        if (player == null || player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_()) {
            return List.of();
        }
        return collectActiveCarriers(
            player.m_150109_(),
            player.m_21206_(),
            player.m_36327_(),
            EnigmaticAddonsHelper.isLoaded() ? EnigmaticAddonsBookBagHelper.getAllItems(player) : List.of(),
            GoldenBookPassives::carrier
        );
    }

    /**
     * Search order sets which carrier is tried first: main inventory, then offhand, then the whole
     * ender chest, then the book bag. Null sources and null bag entries are skipped.
     */
    static List<ItemStack> collectActiveCarriers(
        Container inventory,
        ItemStack offhand,
        Container enderChest,
        Iterable<ItemStack> bookBag,
        Predicate<ItemStack> isCarrier
    ) {
        List<ItemStack> carriers = new ArrayList<>();
        if (inventory != null) {
            // The cap keeps the scan to the 36 main slots. The player inventory also holds armor
            // and the offhand, and the offhand would otherwise be counted twice.
            int limit = Math.min(36, inventory.m_6643_());
            for (int i = 0; i < limit; i++) {
                ItemStack stack = inventory.m_8020_(i);
                if (isCarrier.test(stack)) {
                    carriers.add(stack);
                }
            }
        }
        if (offhand != null && isCarrier.test(offhand)) {
            carriers.add(offhand);
        }
        if (enderChest != null) {
            for (int i = 0; i < enderChest.m_6643_(); i++) {
                ItemStack stack = enderChest.m_8020_(i);
                if (isCarrier.test(stack)) {
                    carriers.add(stack);
                }
            }
        }
        if (bookBag != null) {
            for (ItemStack stack : bookBag) {
                if (stack != null && isCarrier.test(stack)) {
                    carriers.add(stack);
                }
            }
        }
        return carriers;
    }

    static List<ItemStack> contents(Player player, ItemStack carrier) {
        if (carrier.m_41619_()) {
            return List.of();
        }
        // An open menu on this book holds the live contents
        if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier && menu.m_6875_(player)) {
            return menu.passiveContents();
        }
        // With no matching open menu, the contents are decoded from the carrier's saved data.
        return GoldenBookCollection.readContents(carrier);
    }

    /**
     * Golden books themselves are excluded, so a nested carrier never counts as a stored book.
     */
    static boolean storedBook(ItemStack stack) {
        return !stack.m_41619_()
            && !(stack.m_41720_() instanceof GoldenBookItem)
            && stack.m_204117_(GoldenBookCollection.collectableTag());
    }

    /**
     * Concatenates stored books in carrier order with no deduplication. A book kept in two
     * carriers appears twice.
     */
    public static List<ItemStack> storedBooks(Player player) {
        List<ItemStack> carriers = activeCarriers(player);
        if (carriers.isEmpty()) {
            return List.of();
        }
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack carrier : carriers) {
            if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier && menu.m_6875_(player)) {
                for (ItemStack stack : menu.passiveContents()) {
                    if (storedBook(stack)) {
                        result.add(stack);
                    }
                }
            } else {
                GoldenBookCollection.forEachStoredBook(carrier, result::add);
            }
        }
        return result;
    }

    /**
     * An item outside the collectable tag can never be stored, so the method returns EMPTY without
     * scanning. The registry id string is passed to findFirstStored along with the item-equality
     * matcher.
     */
    public static ItemStack findStored(Player player, Item item) {
        if (!item.m_204114_().m_203656_(GoldenBookCollection.collectableTag())) {
            return ItemStack.f_41583_;
        }
        String expectedItemId = item.m_204114_().m_205785_().m_135782_().toString();
        return findInCarriers(player, expectedItemId, stack -> stack.m_150930_(item));
    }

    /**
     * The first stack seen for each BookKey wins, in this order: inventory slots 0-35, offhand,
     * book bag, then the stored books of each carrier. The ender chest is searched only through
     * the carriers it holds. A null player gives an empty set.
     */
    public static Set<ItemStack> collect(Player player, Predicate<ItemStack> matcher) {
        Map<BookKey, ItemStack> books = new LinkedHashMap<>();
        if (player == null) return Set.of();

        for (int i = 0; i < 36; i++) add(books, player.m_150109_().m_8020_(i), matcher);
        add(books, player.m_21206_(), matcher);

        if (EnigmaticAddonsHelper.isLoaded()) {
            for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) {
                add(books, stack, matcher);
            }
        }

        for (ItemStack carrier : activeCarriers(player)) {
            if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier && menu.m_6875_(player)) {
                for (ItemStack stack : menu.passiveContents()) {
                    if (storedBook(stack)) {
                        add(books, stack, matcher);
                    }
                }
            } else {
                GoldenBookCollection.forEachStoredBook(carrier, stored -> add(books, stored, matcher));
            }
        }

        return new LinkedHashSet<>(books.values());
    }

    /**
     * Returns the matching stack itself rather than a copy. The order is the main slots, offhand,
     * book bag, then carriers. EMPTY means no match.
     */
    public static ItemStack findFirst(Player player, Predicate<ItemStack> matcher) {
        if (player == null) {
            return ItemStack.f_41583_;
        }

        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && matcher.test(stack)) {
                return stack;
            }
        }

        ItemStack offhand = player.m_21206_();
        if (!offhand.m_41619_() && matcher.test(offhand)) {
            return offhand;
        }

        if (EnigmaticAddonsHelper.isLoaded()) {
            ItemStack found = EnigmaticAddonsBookBagHelper.findFirst(player, matcher);
            if (!found.m_41619_()) {
                return found;
            }
        }

        return findInCarriers(player, null, matcher);
    }

    /**
     * A null expectedItemId gives findFirstStored no id hint.
     */
    private static ItemStack findInCarriers(Player player, @Nullable String expectedItemId, Predicate<ItemStack> matcher) {
        for (ItemStack carrier : activeCarriers(player)) {
            if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier && menu.m_6875_(player)) {
                for (ItemStack stack : menu.passiveContents()) {
                    if (storedBook(stack) && matcher.test(stack)) {
                        return stack;
                    }
                }
                // When the menu is open on this carrier, only its live contents are searched, so
                // the carrier's saved data is not read as well.
                continue;
            }

            ItemStack found = GoldenBookCollection.findFirstStored(carrier, expectedItemId, matcher);
            if (!found.m_41619_()) {
                return found;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * putIfAbsent keeps the earliest stack for each key.
     */
    private static void add(Map<BookKey, ItemStack> books, ItemStack stack, Predicate<ItemStack> matcher) {
        if (!stack.m_41619_() && matcher.test(stack)) {
            books.putIfAbsent(key(stack), stack);
        }
    }

    /**
     * Applies the action once per BookKey, to loose books first. Their keys seed the handled set,
     * so a stored copy of a book already acted on is skipped. For example, with a guide book in
     * slot 3 and the same book stored in a carrier, only slot 3 is changed. Unlike collect, this
     * method does not check for a null player.
     */
    public static void mutateBooks(Player player, Predicate<ItemStack> matcher, Consumer<ItemStack> action) {
        Map<BookKey, ItemStack> books = new LinkedHashMap<>();

        for (int i = 0; i < 36; i++) {
            add(books, player.m_150109_().m_8020_(i), matcher);
        }
        add(books, player.m_21206_(), matcher);

        if (EnigmaticAddonsHelper.isLoaded()) {
            for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) {
                add(books, stack, matcher);
            }
        }

        books.values().forEach(action);

        Set<BookKey> handled = new HashSet<>(books.keySet());
        for (ItemStack carrier : activeCarriers(player)) {
            List<ItemStack> slots = contents(player, carrier);
            for (int i = 0; i < slots.size(); i++) {
                ItemStack stack = slots.get(i);
                // A false result from handled.add marks a duplicate key, which also stops the same
                // book in a second carrier from being processed twice.
                if (!storedBook(stack) || !matcher.test(stack) || !handled.add(key(stack))) {
                    continue;
                }

                // The copy taken before the action lets the method write back only stacks the
                // action actually changed.
                ItemStack before = stack.m_41777_();
                action.accept(stack);
                if (!ItemStack.m_41728_(before, stack)) {
                    write(player, carrier, i, stack);
                }
            }
        }
    }

    /**
     * Writes nothing if the carrier, compared by identity, is no longer among the player's active
     * carriers.
     */
    private static void write(Player player, ItemStack carrier, int slot, ItemStack stack) {
        if (activeCarriers(player).stream().noneMatch(candidate -> candidate == carrier)) {
            return;
        }
        if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier && menu.m_6875_(player)) {
            // An open menu saves its own live contents, so no single slot is re-encoded here.
            menu.persistPassiveChanges();
            return;
        }
        CompoundTag data = GoldenBookCollection.data(carrier);
        if (GoldenBookCollection.supported(data)) {
            // Re-encodes the carrier's "GoeticGoldenBooks" data with the changed slot. The
            // inventory and ender chest are then marked changed so the update is saved.
            carrier.m_41784_().m_128365_("GoeticGoldenBooks", GoldenBookCollection.set(data, slot, stack));
            player.m_150109_().m_6596_();
            player.m_36327_().m_6596_();
        }
    }

    // Only the first inventory copy of a book (same item and variant) ticks
    public static boolean shouldTickInventoryBook(Player player, ItemStack stack) {
        // Empty stacks, golden books and items outside the tag always tick.
        if (stack.m_41619_()) {
            return true;
        }

        Item item = stack.m_41720_();
        if (item instanceof GoldenBookItem || !stack.m_204117_(ItemTags.f_244646_)) {
            return true;
        }

        // The variant is computed lazily, only once an earlier stack with the same item turns up.
        // Reaching the stack itself first means it is the first copy. For example, with copies in
        // slots 2 and 5, slot 2 returns true at i=2, and slot 5 returns false on matching slot 2.
        String variant = null;
        Inventory inventory = player.m_150109_();
        int size = inventory.m_6643_();
        for (int i = 0; i < size; i++) {
            ItemStack candidate = inventory.m_8020_(i);
            if (candidate == stack) {
                return true;
            }
            if (candidate.m_41720_() != item) {
                continue;
            }

            if (variant == null) {
                variant = bookVariant(stack);
            }
            if (variant.equals(bookVariant(candidate))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stored books tick once per player tick, at END, on the server, and only when the player has
     * a carrier.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) {
            return;
        }
        List<ItemStack> carriers = activeCarriers(player);
        if (carriers.isEmpty()) {
            return;
        }
        // Books already ticking elsewhere are skipped for stored copies
        Set<BookKey> ticked = new HashSet<>();
        // Every non-empty stack in the full inventory, not only the 36 main slots, marks its key
        // as already ticking, whether or not it is a book.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                ticked.add(key(stack));
            }
        }
        // From the book bag, only the artificial flower counts as already ticking.
        if (EnigmaticAddonsHelper.isLoaded()) {
            for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) {
                if (hasItemId(stack.m_41720_(), ARTIFICIAL_FLOWER_ID)) {
                    ticked.add(key(stack));
                }
            }
        }
        for (ItemStack carrier : carriers) {
            List<ItemStack> slots = contents(player, carrier);
            for (int i = 0; i < slots.size(); i++) {
                ItemStack stack = slots.get(i);
                // ticked.add also keeps the same stored book in several carriers from ticking
                // twice.
                if (!storedBook(stack) || !ticked.add(key(stack))) {
                    continue;
                }
                ItemStack before = stack.m_41777_();
                // The stored book ticks with its slot index within the carrier and is not treated
                // as the selected item.
                stack.m_41720_().m_6883_(stack, player.m_9236_(), player, i, false);
                // The stack is written back only when the tick changed it.
                if (!ItemStack.m_41728_(before, stack)) {
                    write(player, carrier, i, stack);
                }
            }
        }
    }
}
