/*
 * Records spell casts for a player. recordSpell works out the spell's class name, soul cost, type
 * and a display name taken from a focus. It stores them through UnholyScrollPlayerData as an
 * unlocked spell plus a history entry, then sends that entry to the player's client as an
 * incremental update. A separate in-memory map keyed by player UUID holds the game tick of each
 * spell's latest markOnCast, and hasRecentOnCast checks it against a 200-tick window. The other
 * methods pass calls through to UnholyScrollPlayerData or read per-spell lifetime stats from it.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 不死死灵书 - 法术历史记录管理器
 *
 * <p>当玩家使用法术时，将法术信息记录到持久数据中。
 *
 * <p>数据存储在 {@link UnholyScrollPlayerData} 的 Player.getPersistentData() 中，
 * death 后法术数据不再丢失。
 *
 * <h3>数据格式</h3>
 * <pre>
 * PlayerPersistentData:
 *   SpellList: ListTag&lt;String&gt;  -- 冗余 SpellClass 列表（便于快速读取）
 *   SpellHistory: ListTag&lt;CompoundTag&gt;  -- 法术历史记录
 *   SpellNameMap: CompoundTag  -- SpellClass -> SpellName 映射
 *
 * SpellHistory 中每个条目：
 * {
 *   "SpellId": "com.example.SpellClass",
 *   "SpellName": "火球术",
 *   "RecordTime": 1234567890,
 *   "Source": "CAST",
 *   "MatchedOnCast": true,
 *   "SoulCost": 10,
 *   "CastDuration": -1,
 *   "SpellType": "NONE"
 * }
 * </pre>
 */
public class UnholyScrollSpellHistoryManager {

	// 向后兼容的静态 NBT tag 常量
	public static final String SPELL_LIST_TAG = UnholyScrollPlayerData.SPELL_LIST_TAG;
	public static final String SPELL_NAME_MAP_TAG = UnholyScrollPlayerData.SPELL_NAME_MAP_TAG;
	public static final String SPELL_HISTORY_TAG = UnholyScrollPlayerData.SPELL_HISTORY_TAG;

	/**
	 * Maps each player UUID to spell class names and the game tick of each one's latest
	 * markOnCast. Concurrent maps allow access from several threads. The map lives only in memory,
	 * so it starts empty after a restart.
	 */
	private static final Map<java.util.UUID, Map<String, Long>> RECENT_ON_CAST_SPELLS = new ConcurrentHashMap<>();

	/**
	 * 获取玩家当前已解锁的 SpellClass 集合（从持久数据读取）。
	 */
	public static Set<String> getUnlockedSpellIds(Player player) {
		return UnholyScrollPlayerData.getUnlockedSpellIds(player);
	}

	/**
	 * 检查玩家是否已解锁指定法术。
	 */
	public static boolean hasSpell(Player player, String spellId) {
		return UnholyScrollPlayerData.hasSpell(player, spellId);
	}

	/**
	 * 解锁一个法术（若尚未解锁）。写入玩家持久数据。
	 */
	public static void unlockSpell(Player player, String spellId) {
		UnholyScrollPlayerData.unlockSpell(player, spellId);
	}

	/**
	 * 兼容旧调用的过期方法，保留签名。使用玩家持久数据后，Item 不再存储法术数据。
	 */
	@Deprecated
	public static Set<String> getUnlockedSpellIds(ItemStack stack) {
		// Always empty, because spell data is now read from the player.
		return java.util.Collections.emptySet();
	}

	/**
	 * 兼容旧调用的过期方法。使用玩家持久数据后，不再需要手动查找 Scroll Item。
	 */
	@Deprecated
	public static ItemStack findUnholyScroll(ServerPlayer player) {
		// Always returns the empty stack.
		return ItemStack.f_41583_;
	}

	/**
	 * 同步含信息的记录：法术已加入 SpellList，法术信息写入 SpellHistory 并自动推送到客户端 HUD。
	 */
	public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast) {
		// A cast duration of -1 marks it as unknown, and the empty stack means no explicit focus.
		recordSpell(player, spell, source, seenOnCast, -1, ItemStack.f_41583_);
	}

	/**
	 * 同步含信息的记录（含实际施法时长）：法术已加入 SpellList，法术信息写入 SpellHistory 并自动推送到客户端 HUD。
	 */
	public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast, int actualCastDuration) {
		recordSpell(player, spell, source, seenOnCast, actualCastDuration, ItemStack.f_41583_);
	}

	/**
	 * 同步含信息的记录：法术已加入 SpellList，法术信息写入 SpellHistory 并推送到客户端 HUD。
	 *
	 * <p>使用持久数据存储，存入法术 ID、名称、录入时间、录入来源、魔耗、施法时长、法术类型等。
	 *
	 * @param player 玩家
	 * @param spell 法术对象
	 * @param source 录入来源
	 * @param seenOnCast 是否曾在施法时看到
	 * @param actualCastDuration 实际施法时长（负数表示未知）
	 * @param explicitFocus 明确指定的 focus（用于绑定法术名称与 focus）
	 */
	public static void recordSpell(ServerPlayer player, ISpell spell, String source, boolean seenOnCast, int actualCastDuration, ItemStack explicitFocus) {
		String spellClassName = spell.getClass().getName();
		String spellName = spellClassName.substring(spellClassName.lastIndexOf('.') + 1);

		// 获取魔力消耗（从实际装备中获取精确值）
		int soulCost = -1;
		// The main-hand cost is tried first. If that call throws, the off hand is tried, and if
		// both throw the entry records -1.
		try {
			soulCost = spell.soulCost(player, player.m_21205_());
		} catch (Exception e) {
			try {
				soulCost = spell.soulCost(player, player.m_21206_());
			} catch (Exception ignored) {
			}
		}

		// 获取法术类型（Dark / Life 等）
		String spellType = spell.getSpellType() != null ? spell.getSpellType().getBaseName() : "NONE";

		// 检查是否是新法术（必须在调用 unlockSpell 之前）
		boolean wasNewSpell = !UnholyScrollPlayerData.hasSpell(player, spellClassName);

		// An explicit focus item sets the name from its hover name; otherwise the name comes from
		// a wand's focus, main hand first. If neither gives a name, any earlier name in the map
		// stays.
		if (!explicitFocus.m_41619_() && explicitFocus.m_41720_() instanceof IFocus) {
			String focusDisplayName = focusNameToSpellName(explicitFocus.m_41786_().getString());
			if (focusDisplayName != null && !focusDisplayName.isBlank()) {
				UnholyScrollPlayerData.upsertSpellName(player, spellClassName, focusDisplayName);
			}
		} else {
			upsertSpellDisplayName(player, spellClassName);
		}
		unlockSpell(player, spellClassName);

		// 取法术显示名称，供 HUD 使用
		CompoundTag dataCheck = UnholyScrollPlayerData.getOrCreateData(player);
		CompoundTag nameMapCheck = dataCheck.m_128469_(SPELL_NAME_MAP_TAG);
		// Read back after the update so the entry carries the newest name. When no name was ever
		// stored, this gives an empty string.
		String spellDisplayName = nameMapCheck.m_128461_(spellClassName);

		// 构建历史记录条目
		CompoundTag historyEntry = new CompoundTag();
		historyEntry.m_128359_("SpellId", spellClassName);
		historyEntry.m_128359_("SpellName", spellDisplayName);
		// Wall-clock milliseconds, unlike the game ticks that markOnCast uses.
		historyEntry.m_128356_("RecordTime", System.currentTimeMillis());
		historyEntry.m_128359_("Source", source);
		historyEntry.m_128379_("MatchedOnCast", seenOnCast);
		historyEntry.m_128405_("SoulCost", soulCost);
		historyEntry.m_128405_("CastDuration", actualCastDuration);
		historyEntry.m_128359_("SpellType", spellType);

		// 写入玩家持久数据
		UnholyScrollPlayerData.appendSpellHistory(player, historyEntry);

		// 将录入信息通过网络发送到客户端 HUD
		boolean hasSpellNameForSync = !spellDisplayName.isEmpty();
		// Sent only to this player. With no name, an empty key and value are sent, which
		// applyIncrementalUpdate skips, so the client's name map keeps what it has.
		com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
				net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
				new com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollPlayerDataIncremental(
						historyEntry,
						wasNewSpell,
						spellClassName,
						hasSpellNameForSync ? spellClassName : "",
						hasSpellNameForSync ? spellDisplayName : ""
				)
		);
	}

	public static void markOnCast(ServerPlayer player, ISpell spell) {
		String spellClassName = spell.getClass().getName();
		// Game time in ticks of the player's level. A later call for the same spell overwrites the
		// earlier tick.
		long now = player.m_9236_().m_46467_();
		RECENT_ON_CAST_SPELLS
				.computeIfAbsent(player.m_20148_(), ignored -> new ConcurrentHashMap<>())
				.put(spellClassName, now);
	}

	public static boolean hasRecentOnCast(ServerPlayer player, ISpell spell) {
		Map<String, Long> playerMap = RECENT_ON_CAST_SPELLS.get(player.m_20148_());
		if (playerMap == null) {
			return false;
		}

		String spellClassName = spell.getClass().getName();
		Long onCastTick = playerMap.get(spellClassName);
		if (onCastTick == null) {
			return false;
		}

		long now = player.m_9236_().m_46467_();
		// True when the spell was marked at most 200 ticks ago. If it was marked at tick 1000, a
		// check at 1200 gives true and a check at 1201 gives false.
		return now - onCastTick <= 200;
	}

	// ===== 累计统计查询方法 =====

	/**
	 * 获取某法术在持久数据中的累计施法次数。
	 */
	public static int getCastCount(Player player, String spellId) {
		long total = spellLifetime(player, spellId).m_128454_("TotalCasts");
		// Clamped into the int range. An unknown spell reads 0.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, total));
	}

	/**
	 * 获取某法术在持久数据中的最早记录时间。
	 */
	public static long getFirstRecordTime(Player player, String spellId) {
		long ts = spellLifetime(player, spellId).m_128454_("FirstTime");
		// A zero or missing value gives -1.
		return ts > 0 ? ts : -1;
	}

	/**
	 * 获取某法术在持久数据中的最近记录时间。
	 */
	public static long getLastRecordTime(Player player, String spellId) {
		// Same convention as FirstTime: no recorded time gives -1.
		long ts = spellLifetime(player, spellId).m_128454_("LastTime");
		return ts > 0 ? ts : -1;
	}

	private static CompoundTag spellLifetime(Player player, String spellId) {
		// An unknown spell id gives an empty compound, so the getters above read 0.
		return UnholyScrollPlayerData.getLifetimeStats(player).m_128469_("BySpell").m_128469_(spellId);
	}

	/**
	 * 以本地化显示名称写入法术名称映射。
	 */
	private static void upsertSpellDisplayName(Player player, String spellClassName) {
		String localizedSpellName = resolveLocalizedSpellNameFromWand(player);
		if (localizedSpellName != null && !localizedSpellName.isBlank()) {
			UnholyScrollPlayerData.upsertSpellName(player, spellClassName, localizedSpellName);
			return;
		}
	}

	/**
	 * 从玩家手上法杖的法术 focus 中读取法术名称，优先主手。
	 */
	private static String resolveLocalizedSpellNameFromWand(Player player) {
		// The main hand wins, and the off hand is used only when the main hand gives null.
		ItemStack main = player.m_21205_();
		ItemStack off = player.m_21206_();

		String mainName = getSpellNameFromWandStack(main);
		if (mainName != null) return mainName;

		return getSpellNameFromWandStack(off);
	}

	/**
	 * 从法杖 Item Stack 中获取法术名称文本。
	 */
	private static String getSpellNameFromWandStack(ItemStack wandStack) {
		// Only wand items with a non-empty focus yield a name.
		if (wandStack.m_41619_() || !(wandStack.m_41720_() instanceof IWand)) {
			return null;
		}

		ItemStack focus = IWand.getFocus(wandStack);
		if (focus == null || focus.m_41619_()) {
			return null;
		}

		return focusNameToSpellName(focus.m_41786_().getString());
	}

	/**
	 * 将 focus 名称转换为可读的法术名称（去掉 Focus / 聚晶 字样）。
	 */
	private static String focusNameToSpellName(String focusName) {
		// A null or blank name gives null, so callers keep the existing map entry.
		if (focusName == null) return null;
		String trimmed = focusName.trim();
		if (trimmed.isEmpty()) return null;
		// "火球聚晶" loses its last two characters and becomes "火球法术".
		if (trimmed.endsWith("聚晶")) {
			return trimmed.substring(0, trimmed.length() - 2) + "法术";
		}
		String lower = trimmed.toLowerCase();
		// The suffix is checked on a lowercase copy but cut from the original, so "Fireball Focus"
		// drops six characters and becomes "Fireball Spell".
		if (lower.endsWith(" focus")) {
			return trimmed.substring(0, trimmed.length() - 6) + " Spell";
		}
		// Without a space, "FireFocus" drops five characters and becomes "Fire Spell".
		if (lower.endsWith("focus")) {
			return trimmed.substring(0, trimmed.length() - 5) + " Spell";
		}
		// Names without a known suffix come back trimmed but otherwise unchanged.
		return trimmed;
	}
}
