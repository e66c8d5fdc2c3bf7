/*
 * Lets books shelved in a golden book act as if carried. One carrier is chosen per player, and its
 * shelf contents are read live from an open menu or decoded from NBT. They are then ticked and
 * offered to lookups alongside books in the inventory, offhand and an optional book bag. Books are
 * identified by item plus a Patchouli book id, so duplicates across these places are handled once.
 * A changed stored book is sent back by write, through the open menu if it shows the same carrier
 * and otherwise straight into the carrier's NBT.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import com.renvivel.goeticlegacy.common.item.GoldenBookItem;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsBookBagHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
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
     * Identity used for deduplication; variant is empty except for Patchouli guide books.
     */
    public record BookKey(Item item, String variant) {}
    /**
     * Two guide books with different patchouli:book values give different keys. Any other item
     * gives one key for all its stacks.
     */
    public static BookKey key(ItemStack stack) {
        String guide = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString()
                .equals("patchouli:guide_book") && stack.m_41782_() ? stack.m_41783_().m_128461_("patchouli:book") : "";
        return new BookKey(stack.m_41720_(), guide);
    }
    private static boolean carrier(ItemStack stack) {
        return stack.m_41720_() instanceof GoldenBookItem
                && GoldenBookCollection.supported(GoldenBookCollection.data(stack));
    }
    /**
     * Works only on the server for a live, non-spectator player. The search runs through inventory
     * 0 to 35, then the offhand, then the ender chest, and the first golden book with valid data
     * wins. The live stack is returned, and later calls compare it by identity.
     */
    public static ItemStack selectedCarrier(Player player) {
        if (player == null || player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_()) {
            return ItemStack.f_41583_;
        }
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (carrier(stack)) return stack;
        }
        if (carrier(player.m_21206_())) return player.m_21206_();
        for (int i = 0; i < player.m_36327_().m_6643_(); i++) {
            ItemStack stack = player.m_36327_().m_8020_(i);
            if (carrier(stack)) return stack;
        }
        return ItemStack.f_41583_;
    }
    /**
     * The identity check on menu.book() makes sure the open menu shows this exact stack before its
     * live container is used. Otherwise the stacks are fresh decodes, so edits to them count only
     * once written back.
     */
    private static List<ItemStack> contents(Player player, ItemStack carrier) {
        if (carrier.m_41619_()) return List.of();
        if (player.f_36096_ instanceof GoldenBookMenu menu
                && menu.book() == carrier && menu.m_6875_(player)) return menu.passiveContents();
        return GoldenBookCollection.contents(GoldenBookCollection.data(carrier));
    }
    private static boolean storedBook(ItemStack stack) {
        return !stack.m_41619_() && !(stack.m_41720_() instanceof GoldenBookItem)
                && stack.m_204117_(GoldenBookCollection.collectableTag());
    }
    public static List<ItemStack> storedBooks(Player player) {
        return contents(player, selectedCarrier(player)).stream().filter(GoldenBookPassives::storedBook).toList();
    }
    /**
     * Items outside the collectable tag are never looked up. Returns the first stored stack of
     * that item, not a copy.
     */
    public static ItemStack findStored(Player player, Item item) {
        if (!item.m_204114_().m_203656_(GoldenBookCollection.collectableTag())) return ItemStack.f_41583_;
        return storedBooks(player).stream().filter(stack -> stack.m_150930_(item)).findFirst().orElse(ItemStack.f_41583_);
    }
    /**
     * Sources are visited in priority order: inventory, offhand, the book bag when its mod is
     * loaded, then stored books. putIfAbsent keeps the first stack per key, and the
     * insertion-ordered set passes that order on to callers.
     */
    public static Set<ItemStack> collect(Player player, Predicate<ItemStack> predicate) {
        Map<BookKey, ItemStack> result = new LinkedHashMap<>();
        if (player == null) return Set.of();
        for (int i = 0; i < 36; i++) add(result, player.m_150109_().m_8020_(i), predicate);
        add(result, player.m_21206_(), predicate);
        if (EnigmaticAddonsHelper.isLoaded()) for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) add(result, stack, predicate);
        for (ItemStack stack : storedBooks(player)) add(result, stack, predicate);
        return new LinkedHashSet<>(result.values());
    }
    private static void add(Map<BookKey, ItemStack> result, ItemStack stack, Predicate<ItemStack> predicate) {
        if (!stack.m_41619_() && predicate.test(stack)) result.putIfAbsent(key(stack), stack);
    }
    /**
     * Gathers books from the same sources in the same order as collect and applies mutator to
     * each. Carried stacks change in place. A changed stored book is found by identity in contents
     * and written to its shelf, but only while the same carrier is still the selected one after
     * the mutation.
     */
    public static void mutateBooks(Player player, Predicate<ItemStack> predicate, Consumer<ItemStack> mutator) {
        ItemStack carrier = selectedCarrier(player); List<ItemStack> contents = contents(player, carrier);
        Map<BookKey, ItemStack> result = new LinkedHashMap<>();
        for (int i = 0; i < 36; i++) add(result, player.m_150109_().m_8020_(i), predicate);
        add(result, player.m_21206_(), predicate);
        if (EnigmaticAddonsHelper.isLoaded()) for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) add(result, stack, predicate);
        for (ItemStack stack : contents) if (storedBook(stack)) add(result, stack, predicate);
        for (ItemStack stack : result.values()) {
            // A copy taken before mutation lets unchanged books skip the write.
            ItemStack before = stack.m_41777_(); mutator.accept(stack);
            if (ItemStack.m_41728_(before, stack) || selectedCarrier(player) != carrier) continue;
            for (int i = 0; i < contents.size(); i++) if (contents.get(i) == stack) { write(player, carrier, i, stack); break; }
        }
    }
    /**
     * When the carrier is open in a menu, marking the container changed makes the menu persist
     * every shelf. Otherwise the single slot is rewritten through set, and both inventory and
     * ender chest are marked changed, since the carrier can be in either.
     */
    private static void write(Player player, ItemStack carrier, int slot, ItemStack stack) {
        if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier
                && menu.m_6875_(player)) menu.persistPassiveChanges();
        else {
            CompoundTag data = GoldenBookCollection.data(carrier);
            if (GoldenBookCollection.supported(data)) {
                carrier.m_41784_().m_128365_(GoldenBookCollection.KEY, GoldenBookCollection.set(data, slot, stack));
                player.m_150109_().m_6596_(); player.m_36327_().m_6596_();
            }
        }
    }
    /**
     * Decides whether an inventory book runs its own tick. Untagged items and golden books always
     * tick. For a tagged book, only the first inventory stack sharing its key ticks, so two copies
     * of one book tick once. A stack with no key match in the inventory ticks too.
     */
    public static boolean shouldTickInventoryBook(Player player, ItemStack stack) {
        if (!stack.m_204117_(ItemTags.f_244646_) || stack.m_41720_() instanceof GoldenBookItem) return true;
        BookKey identity = key(stack);
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack candidate = player.m_150109_().m_8020_(i);
            if (!candidate.m_41619_() && key(candidate).equals(identity)) return candidate == stack;
        }
        return true;
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only at the end phase and only on the server, at highest priority.
        Player player = event.player; if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;
        ItemStack carrier = selectedCarrier(player); if (carrier.m_41619_()) return;
        // Books already ticked elsewhere are skipped
        Set<BookKey> keys = new HashSet<>();
        // Every non-empty inventory key goes in first, so a stored book matching one already
        // carried is skipped.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) keys.add(key(stack));
        }
        // From the book bag only the flower item is added, so other bag books do not block stored
        // ones.
        if (EnigmaticAddonsHelper.isLoaded()) for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) {
            if (BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals("enigmaticaddons:artificial_flower")) keys.add(key(stack));
        }
        List<ItemStack> stored = contents(player, carrier);
        for (int i = 0; i < stored.size(); i++) {
            ItemStack stack = stored.get(i);
            // A false from keys.add also skips a second stored copy of the same book. Each stored
            // book ticks with its shelf index as the slot and as not selected. It is written back
            // only if the tick changed it and the carrier is still selected.
            if (!storedBook(stack) || !keys.add(key(stack))) continue;
            ItemStack before = stack.m_41777_();
            stack.m_41720_().m_6883_(stack, player.m_9236_(), player, i, false);
            if (!ItemStack.m_41728_(before, stack) && selectedCarrier(player) == carrier) write(player, carrier, i, stack);
        }
    }
}
