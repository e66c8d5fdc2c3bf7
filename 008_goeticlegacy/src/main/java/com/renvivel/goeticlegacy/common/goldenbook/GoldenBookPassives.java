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

/**
 * Server-side handling of passive books kept inside a golden book carrier. It runs at HIGHEST
 * priority on the END phase of each player tick.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GoldenBookPassives {
	private GoldenBookPassives() {
	}

	/**
	 * Identity used to deduplicate copies. For items other than Patchouli guide books the variant
	 * is empty, so all copies of one item share a key.
	 */
	public record BookKey(Item item, String variant) {
	}

	public static BookKey key(ItemStack stack) {
		// The book id is read only from a tagged "patchouli:guide_book". An untagged guide book
		// gets an empty variant and shares its key with other untagged guide books.
		String variant = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString()
				.equals("patchouli:guide_book") && stack.m_41782_()
				? stack.m_41783_().m_128461_("patchouli:book") : "";
		return new BookKey(stack.m_41720_(), variant);
	}

	private static boolean carrier(ItemStack stack) {
		return stack.m_41720_() instanceof GoldenBookItem
				&& GoldenBookCollection.supported(GoldenBookCollection.data(stack));
	}

	/**
	 * The first supported golden book found in the main inventory, the offhand,
	 * then the ender chest. Empty on the client and for dead or spectating
	 * players.
	 */
	public static ItemStack selectedCarrier(Player player) {
		if (player == null || player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_())
			return ItemStack.f_41583_;
		// Slots 0-35 are the hotbar and main storage. Armor is not searched, and the offhand is
		// checked separately after them.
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
	 * Live menu contents when the carrier is still open. Other contexts read
	 * the stored NBT.
	 */
	private static List<ItemStack> contents(Player player, ItemStack carrier) {
		if (carrier.m_41619_()) return List.of();
		// Compared by reference. While this carrier's menu is open, its live list holds edits that
		// may not be saved to NBT yet.
		if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier
				&& menu.m_6875_(player)) return menu.passiveContents();
		return GoldenBookCollection.contents(GoldenBookCollection.data(carrier));
	}

	private static boolean storedBook(ItemStack stack) {
		return !stack.m_41619_() && !(stack.m_41720_() instanceof GoldenBookItem)
				&& stack.m_204117_(GoldenBookCollection.collectableTag());
	}

	/** Collectable books stored in the selected carrier, in slot order. */
	public static List<ItemStack> storedBooks(Player player) {
		return contents(player, selectedCarrier(player)).stream()
				.filter(GoldenBookPassives::storedBook).toList();
	}

	public static ItemStack findStored(Player player, Item item) {
		// An item outside the collectable tag can never be stored, so the scan is skipped.
		if (!item.m_204114_().m_203656_(GoldenBookCollection.collectableTag()))
			return ItemStack.f_41583_;
		return storedBooks(player).stream().filter(stack -> stack.m_150930_(item)).findFirst()
				.orElse(ItemStack.f_41583_);
	}

	/**
	 * Matching books from the inventory, offhand, book bag and carrier, one per
	 * key, in that search order. Decisions that consume a specific copy use
	 * {@link #findFirst}.
	 */
	public static Set<ItemStack> collect(Player player, Predicate<ItemStack> matcher) {
		// Insertion order equals search order. Because add uses putIfAbsent, the first copy found
		// for each key is the one kept.
		Map<BookKey, ItemStack> books = new LinkedHashMap<>();
		if (player == null) return Set.of();
		for (int i = 0; i < 36; i++)
			add(books, player.m_150109_().m_8020_(i), matcher);
		add(books, player.m_21206_(), matcher);
		if (EnigmaticAddonsHelper.isLoaded())
			for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player))
				add(books, stack, matcher);
		for (ItemStack stack : storedBooks(player))
			add(books, stack, matcher);
		return new LinkedHashSet<>(books.values());
	}

	/**
	 * First matching book in the search order; carrier contents are searched
	 * last.
	 */
	public static ItemStack findFirst(Player player, Predicate<ItemStack> matcher) {
		if (player == null) return ItemStack.f_41583_;
		for (int i = 0; i < 36; i++) {
			ItemStack stack = player.m_150109_().m_8020_(i);
			// Unlike collect, there is no per-key deduplication. The first matching stack is
			// returned even if an earlier-searched copy would share its key.
			if (!stack.m_41619_() && matcher.test(stack)) return stack;
		}
		ItemStack offhand = player.m_21206_();
		if (!offhand.m_41619_() && matcher.test(offhand)) return offhand;
		if (EnigmaticAddonsHelper.isLoaded()) {
			ItemStack found = EnigmaticAddonsBookBagHelper.findFirst(player, matcher);
			if (!found.m_41619_()) return found;
		}
		// storedBook excludes golden books and non-collectable items from the carrier's contents.
		for (ItemStack stack : contents(player, selectedCarrier(player)))
			if (storedBook(stack) && matcher.test(stack)) return stack;
		return ItemStack.f_41583_;
	}

	/**
	 * Empty stacks are skipped. A later copy with a key already present is dropped.
	 */
	private static void add(Map<BookKey, ItemStack> books, ItemStack stack, Predicate<ItemStack> matcher) {
		if (!stack.m_41619_() && matcher.test(stack))
			books.putIfAbsent(key(stack), stack);
	}

	/**
	 * Applies a mutation to every uniquely matching copy. Changed stored copies
	 * are written back into their carrier slots.
	 */
	public static void mutateBooks(Player player, Predicate<ItemStack> matcher,
			Consumer<ItemStack> action) {
		ItemStack carrier = selectedCarrier(player);
		// Read once before any mutation. Write-back finds the slot by reference identity in this
		// list, so it has to be the same list the books were collected from.
		List<ItemStack> stored = contents(player, carrier);
		Map<BookKey, ItemStack> books = new LinkedHashMap<>();
		for (int i = 0; i < 36; i++)
			add(books, player.m_150109_().m_8020_(i), matcher);
		add(books, player.m_21206_(), matcher);
		if (EnigmaticAddonsHelper.isLoaded())
			for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player))
				add(books, stack, matcher);
		for (ItemStack stack : stored)
			if (storedBook(stack))
				add(books, stack, matcher);
		// Inventory, offhand and bag copies are changed in place. Only a changed copy found by
		// identity in the stored list is written back, and the loop stops at the first such slot.
		for (ItemStack stack : books.values()) {
			ItemStack before = stack.m_41777_();
			action.accept(stack);
			// Write back only while the same carrier is still selected.
			if (!ItemStack.m_41728_(before, stack) && selectedCarrier(player) == carrier)
				for (int i = 0; i < stored.size(); i++)
					if (stored.get(i) == stack) { write(player, carrier, i, stack); break; }
		}
	}

	private static void write(Player player, ItemStack carrier, int slot, ItemStack stack) {
		// An open menu for this carrier owns the contents, so changes are persisted through it.
		// Otherwise only the given slot is patched in the carrier's NBT.
		if (player.f_36096_ instanceof GoldenBookMenu menu && menu.book() == carrier
				&& menu.m_6875_(player)) menu.persistPassiveChanges();
		else {
			CompoundTag data = GoldenBookCollection.data(carrier);
			// Carrier data that is not supported is left untouched.
			if (GoldenBookCollection.supported(data)) {
				carrier.m_41784_().m_128365_("GoeticGoldenBooks",
						GoldenBookCollection.set(data, slot, stack));
				// Both containers are marked changed because the carrier may sit in the inventory,
				// the offhand or the ender chest.
				player.m_150109_().m_6596_();
				player.m_36327_().m_6596_();
			}
		}
	}

	/** False for an inventory copy shadowed by an earlier copy with the same key. */
	public static boolean shouldTickInventoryBook(Player player, ItemStack stack) {
		// Items outside that tag, and golden books, always tick.
		if (!stack.m_204117_(ItemTags.f_244646_) || stack.m_41720_() instanceof GoldenBookItem)
			return true;
		BookKey identity = key(stack);
		// The first inventory slot holding this key decides, and only that copy ticks. A stack
		// whose key matches no inventory slot still ticks.
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			ItemStack candidate = player.m_150109_().m_8020_(i);
			if (!candidate.m_41619_() && key(candidate).equals(identity))
				return candidate == stack;
		}
		return true;
	}

	/**
	 * Ticks the books stored in the selected carrier, skipping keys already
	 * present in the inventory or as artificial flowers in the book bag.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		Player player = event.player;
		// Runs on the server only, once per tick.
		if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_)
			return;
		ItemStack carrier = selectedCarrier(player);
		if (carrier.m_41619_())
			return;
		// Seeded with the key of every inventory item so stored copies of those keys are skipped.
		// Because add returns false on repeats, each stored key also ticks at most once.
		Set<BookKey> ticked = new HashSet<>();
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			ItemStack stack = player.m_150109_().m_8020_(i);
			if (!stack.m_41619_())
				ticked.add(key(stack));
		}
		if (EnigmaticAddonsHelper.isLoaded()) {
			// Only artificial flowers in the book bag block a stored copy. Other bag items do not.
			for (ItemStack stack : EnigmaticAddonsBookBagHelper.getAllItems(player)) {
				if (BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString()
						.equals("enigmaticaddons:artificial_flower"))
					ticked.add(key(stack));
			}
		}
		List<ItemStack> slots = contents(player, carrier);
		for (int i = 0; i < slots.size(); i++) {
			ItemStack stack = slots.get(i);
			if (storedBook(stack) && ticked.add(key(stack))) {
				ItemStack before = stack.m_41777_();
				// The slot index passed is the carrier slot, not an inventory slot, and the
				// selected flag is always false.
				stack.m_41720_().m_6883_(stack, player.m_9236_(), player, i, false);
				// Persist changes made by the tick into the carrier slot.
				if (!ItemStack.m_41728_(before, stack) && selectedCarrier(player) == carrier)
					write(player, carrier, i, stack);
			}
		}
	}
}
