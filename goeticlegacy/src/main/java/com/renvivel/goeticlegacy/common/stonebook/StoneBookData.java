/*
 * Stores a stone book's title, pages, mineral rewards and claimed mask as JSON strings and tags
 * under KEY in the item's tag. create builds and validates new books, and supported rejects
 * malformed or oversized data. The readers decode leniently with fallbacks. openingCopy rebuilds a
 * reduced copy for the client and checks its encoded size.
 */
package com.renvivel.goeticlegacy.common.stonebook;

import com.renvivel.goeticlegacy.registries.ModItems;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class StoneBookData {
	public static final String KEY = "GoeticStoneBook";
	/**
	 * Pages are capped at 8 and each JSON string at 2048 characters. Title and pages together may
	 * hold at most 20,000 UTF-8 bytes, as counted in supported.
	 */
	public static final int MAX_PAGES = 8, MAX_JSON = 2048, MAX_TEXT_BYTES = 20_000;
	private static final List<Item> MINERALS = List.of(Items.f_42413_, Items.f_151050_, Items.f_151051_, Items.f_151053_, Items.f_42451_, Items.f_42534_, Items.f_42415_, Items.f_42616_, Items.f_42692_, Items.f_151049_);

	private StoneBookData() {}

	public static ItemStack create(Component title, List<Component> pages, RandomSource random) {
		if (pages.isEmpty() || pages.size() > MAX_PAGES) throw new IllegalArgumentException("Stone book pages");
		ItemStack book = new ItemStack(ModItems.STONE_BOOK.get());
		CompoundTag root = new CompoundTag();
		root.m_128405_("Version", 1); root.m_128359_("Title", encode(title));
		ListTag textPages = new ListTag(); for (Component page : pages) textPages.add(StringTag.m_129297_(encode(page))); root.m_128365_("Pages", textPages);
		// Pick one to three distinct minerals as rewards
		List<Item> pool = new ArrayList<>(MINERALS); ListTag rewards = new ListTag();
		// Removing each pick from the pool keeps rewards distinct, and 1 + nextInt(3) gives 1 to 3
		// rewards. Counts are 4–7 for f_151049_ and 1–7 otherwise, both within the 1–7 range
		// reward() accepts.
		for (int count = 1 + random.m_188503_(3), i = 0; i < count; i++) { Item item = pool.remove(random.m_188503_(pool.size())); CompoundTag reward = new CompoundTag(); reward.m_128359_("Item", ForgeRegistries.ITEMS.getKey(item).toString()); reward.m_128405_("Count", item == Items.f_151049_ ? 4 + random.m_188503_(4) : 1 + random.m_188503_(7)); rewards.add(reward); }
		// Validating the finished book makes create throw rather than return a stack the menu
		// would reject.
		root.m_128365_("Minerals", rewards); book.m_41784_().m_128365_(KEY, root); if (!supported(book)) throw new IllegalArgumentException("Stone book payload too large"); return book;
	}

	private static String encode(Component text) { String json = Component.Serializer.m_130703_(text); if (json.length() > MAX_JSON) throw new IllegalArgumentException("Stone book component too large"); return json; }

	/**
	 * Without a tag this returns a detached compound, so writes to it are not kept on the stack.
	 */
	public static CompoundTag data(ItemStack book) { return book.m_41782_() ? book.m_41783_().m_128469_(KEY) : new CompoundTag(); }

	public static boolean supported(ItemStack book) {
		// A stone book without a KEY tag counts as supported and reads as one placeholder page
		// with no rewards.
		if (!(book.m_41720_() instanceof StoneBookItem)) return false; if (!book.m_41782_() || !book.m_41783_().m_128441_(KEY)) return true; var root = data(book);
		var pages = root.m_128437_("Pages", 8); var rewards = root.m_128437_("Minerals", 10);
		if (root.m_128451_("Version") != 1 || pages.isEmpty() || pages.size() > MAX_PAGES || rewards.size() > 3 || decode(root.m_128461_("Title")) == null) return false;
		int bytes = root.m_128461_("Title").getBytes(StandardCharsets.UTF_8).length;
		// The total is checked after each page is added, so the book fails as soon as the title
		// plus pages exceed 20,000 bytes.
		for (int i = 0; i < pages.size(); i++) { String json = pages.m_128778_(i); bytes += json.getBytes(StandardCharsets.UTF_8).length; if (decode(json) == null || bytes > MAX_TEXT_BYTES) return false; }
		// One reward that fails reward() rejects the whole book.
		for (int i = 0; i < rewards.size(); i++) if (reward(book, i).m_41619_()) return false;
		return true;
	}

	/**
	 * Returns null instead of throwing for empty, over-long or unparsable JSON, so callers can
	 * fall back.
	 */
	private static Component decode(String json) { if (json.isEmpty() || json.length() > MAX_JSON) return null; try { return Component.Serializer.m_130701_(json); } catch (RuntimeException ignored) { return null; } }
	public static Component title(ItemStack book) { Component parsed = decode(data(book).m_128461_("Title")); return parsed == null ? Component.m_237115_("item.goeticlegacy.stone_book") : parsed; }
	/**
	 * Undecodable pages are skipped. An empty result becomes one placeholder page, so index 0
	 * always exists.
	 */
	public static List<Component> pages(ItemStack book) { ListTag pages = data(book).m_128437_("Pages", 8); List<Component> unpackaged = new ArrayList<>(); for (int i = 0; i < Math.min(MAX_PAGES, pages.size()); i++) { Component page = decode(pages.m_128778_(i)); if (page != null) unpackaged.add(page); } return unpackaged.isEmpty() ? List.of(Component.m_237119_()) : List.copyOf(unpackaged); }
	public static int rewardCount(ItemStack book) { return Math.min(3, data(book).m_128437_("Minerals", 10).size()); }
	// Bitmask of claimed rewards, one bit per reward
	public static int claimed(ItemStack book) { return data(book).m_128451_("Claimed") & 0b111; }
	/**
	 * Returns f_41583_ when the index is out of range, the id is unparsable or unregistered, the
	 * item is not in MINERALS, or Count is outside 1–7.
	 */
	public static ItemStack reward(ItemStack book, int index) { ListTag rewards = data(book).m_128437_("Minerals", 10); if (index < 0 || index >= Math.min(3, rewards.size())) return ItemStack.f_41583_; CompoundTag tag = rewards.m_128728_(index); ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Item")); Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id); int count = tag.m_128451_("Count"); return item != null && MINERALS.contains(item) && count >= 1 && count <= 7 ? new ItemStack(item, count) : ItemStack.f_41583_; }

	// Sanitized copy for the client; falls back to a blank book if it would not fit in a packet
	public static ItemStack openingCopy(ItemStack book) {
		if (!supported(book)) return new ItemStack(ModItems.STONE_BOOK.get());
		try {
			ItemStack copy = presetCopy(book);
			FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
			// Anything over 32,000 bytes falls back to a blank book, as does any RuntimeException,
			// including an encode limit failure in presetCopy.
			try { out.m_130055_(copy); if (out.readableBytes() <= 32_000) return copy; }
			finally { out.release(); }
		} catch (RuntimeException ignored) {}
		return new ItemStack(ModItems.STONE_BOOK.get());
	}


	private static ItemStack presetCopy(ItemStack book) {
		ItemStack copy = new ItemStack(ModItems.STONE_BOOK.get());
		var oldRoot = data(book);
		if (!supported(book) || oldRoot.m_128451_("Version") != 1) return copy;
		CompoundTag root = new CompoundTag();
		root.m_128405_("Version", 1);
		// Title and pages are re-encoded from their decoded form, so fallbacks are applied and
		// undecodable pages are dropped.
		root.m_128359_("Title", encode(title(book)));
		ListTag pages = new ListTag(); for (Component page : pages(book)) pages.add(StringTag.m_129297_(encode(page))); root.m_128365_("Pages", pages);
		ListTag rewards = new ListTag();
		// Only the item id is copied, with Count fixed at 1. Real counts stay on the original,
		// which is what claims read.
		for (int i = 0; i < rewardCount(book); i++) { ItemStack reward = reward(book, i); CompoundTag tag = new CompoundTag(); tag.m_128359_("Item", ForgeRegistries.ITEMS.getKey(reward.m_41720_()).toString()); tag.m_128405_("Count", 1); rewards.add(tag); }
		root.m_128365_("Minerals", rewards); root.m_128405_("Claimed", claimed(book)); copy.m_41784_().m_128365_(KEY, root); return copy;
	}
}
