/*
 * Defines a Curios scroll that scales two attribute bonuses with how many spells its NBT records,
 * and shows that record in the tooltip. getSpellCount reads the SpellList tag and feeds getBonus,
 * which drives both the attribute modifiers and the percentages in the tooltip. The SpellHistory
 * entries are shown either as a list of the five newest or, with Alt held, as pages of 12. Page
 * numbers and key-held flags are kept in static fields shared by every scroll the client renders.
 */
package com.renvivel.goeticlegacy.content.item.curios;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class UnholyScrollItem extends Item implements ICurioItem {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Upper bound on the spell count; getSpellCount clamps to it, so records beyond 300 add no
     * further bonus.
     */
    public static final int MAX_SPELLS = 300;

    private static final String SPELL_LIST_TAG = "SpellList";
    private static final String SPELL_NAME_MAP_TAG = "SpellNameMap";
    private static final String SPELL_HISTORY_TAG = "SpellHistory";

    // tooltip 默认显示条数
    private static final int RECENT_DEFAULT_COUNT = 5;

    // alt 翻页
    private static final int ALT_PAGE_SIZE = 12;
    /**
     * Remembers the current page per stack, keyed by the hash of the stack tag's text. Two stacks
     * with identical NBT therefore share a page, and any change to the NBT produces a new key that
     * starts again at page 0.
     */
    private static final Map<Integer, Integer> ALT_PAGE_BY_STACK = new HashMap<>();
    /**
     * Key state from the previous tooltip render, so a held key turns the page once per press
     * rather than on every frame.
     */
    private static boolean NEXT_PAGE_KEY_HELD = false;
    private static boolean PREV_PAGE_KEY_HELD = false;

    private static final UUID LUCK_UUID = UUID.fromString("bac5b479-a848-42a6-b1a9-8890650855b9");
    private static final UUID MAGIC_UUID = UUID.fromString("d3c5b479-a848-42a6-b1a9-8890650855b9");

    public UnholyScrollItem() {
        this(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1));
    }

    public UnholyScrollItem(Item.Properties props) {
        super(props.m_41487_(1));
    }

    /**
     * Rises toward 2 and never reaches it: 0 spells gives 0, 80 gives 2*(1-e^-1)≈1.264, and 300
     * gives 2*(1-e^-3.75)≈1.953. Each added spell therefore gains less than the one before.
     */
    private static double getBonus(int spellCount) {
        return 2 * (1 - Math.exp(-spellCount / 80.0));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> map = HashMultimap.create();

        int spellCount = getSpellCount(stack);
        if (spellCount <= 0) {
            return map;
        }

        double bonus = getBonus(spellCount);

        map.put(Attributes.f_22286_, new AttributeModifier(LUCK_UUID, "unholy_scroll_luck", bonus, AttributeModifier.Operation.MULTIPLY_TOTAL));
        map.put(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), new AttributeModifier(MAGIC_UUID, "unholy_scroll_magic", bonus, AttributeModifier.Operation.MULTIPLY_TOTAL));

        return map;
    }

    @Override
    public void curioTick(SlotContext ctx, ItemStack stack) {
        LivingEntity entity = ctx.entity();
        if (entity.m_9236_().f_46443_) {
            return;
        }

        if (entity.f_19797_ % 200 == 0) {
        }
    }

    // 从NBT读取已记录法术数
    public static int getSpellCount(ItemStack stack) {
        // Only the size of the list matters here; the entries themselves are not read.
        ListTag spellList = stack.m_41784_().m_128437_(SPELL_LIST_TAG, 8);
        int recordedCount = spellList.size();
        return Math.min(recordedCount, MAX_SPELLS);
    }

    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> list, TooltipFlag flagIn) {
        int count = getSpellCount(stack);
        // Truncated to whole percent, so 1.264 is shown as +126%.
        int bonus = (int) (getBonus(count) * 100);
        CompoundTag tag = stack.m_41784_();

        ListTag history = tag.m_128437_(SPELL_HISTORY_TAG, 10);
        CompoundTag nameMap = tag.m_128469_(SPELL_NAME_MAP_TAG);

        boolean isAltDown = Screen.m_96639_();
        boolean isShiftDown = Screen.m_96638_();

        // Alt replaces the whole tooltip with the paged list and returns early, so the counts and
        // bonuses are not shown alongside it.
        if (isAltDown) {
            appendAltPagedList(stack, list, history, nameMap);
            return;
        }

        if (!isShiftDown) {
            list.add(Component.m_237115_("tooltip.enigmaticlegacy.holdShift"));
        }
        if (!isAltDown) {
            list.add(Component.m_237113_("按住 §6Alt §5查看法术总表").m_130940_(ChatFormatting.DARK_PURPLE));
        }

        list.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
        list.add(Component.m_237113_("当前加成").m_130940_(ChatFormatting.LIGHT_PURPLE));

        list.add(Component.m_237113_(count + "/" + MAX_SPELLS).m_130940_(ChatFormatting.GOLD).m_7220_(Component.m_237113_("已记录法术").m_130940_(ChatFormatting.DARK_PURPLE)));
        list.add(Component.m_237113_("+" + bonus + "%").m_130940_(ChatFormatting.GOLD).m_7220_(Component.m_237113_("幸运值").m_130940_(ChatFormatting.DARK_PURPLE)));
        list.add(Component.m_237113_("+" + bonus + "%").m_130940_(ChatFormatting.GOLD).m_7220_(Component.m_237113_("巫术伤害乘数").m_130940_(ChatFormatting.DARK_PURPLE)));

        if (isShiftDown) {
            list.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
            list.add(Component.m_237113_("增益呈指数衰减曲线。").m_130940_(ChatFormatting.DARK_PURPLE));
            list.add(Component.m_237113_("记录法术越少，单次收益越高。").m_130940_(ChatFormatting.DARK_PURPLE));
        }

        list.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
        list.add(Component.m_237113_("最近记录").m_130940_(ChatFormatting.LIGHT_PURPLE));
        appendRecentHistory(list, history, nameMap, RECENT_DEFAULT_COUNT);
    }

    /**
     * Walks the history from its last entry backward, so the newest records come first. With 8
     * entries and a limit of 5, it shows indices 7 down to 3.
     */
    private static void appendRecentHistory(List<Component> list, ListTag history, CompoundTag nameMap, int limit) {
        if (history.isEmpty()) {
            list.add(Component.m_237113_("暂无").m_130940_(ChatFormatting.DARK_RED));
            return;
        }

        int shown = 0;
        for (int i = history.size() - 1; i >= 0 && shown < limit; i--, shown++) {
            CompoundTag entry = history.m_128728_(i);
            String spellId = entry.m_128461_("SpellId");
            String display = resolveDisplayName(entry, nameMap, spellId);
            list.add(Component.m_237113_("· " + display).m_130940_(ChatFormatting.AQUA));
        }
    }

    /**
     * Pages run from newest to oldest, and each render reads the paging keys once and moves at
     * most one page in each direction.
     */
    private static void appendAltPagedList(ItemStack stack, List<Component> list, ListTag history, CompoundTag nameMap) {
        if (history.isEmpty()) {
            list.add(Component.m_237113_("法术总表").m_130940_(ChatFormatting.GOLD));
            list.add(Component.m_237113_("暂无").m_130940_(ChatFormatting.DARK_RED));
            return;
        }

        int stackKey = stack.m_41784_().toString().hashCode();
        int totalRecords = history.size();
        // Ceiling division: 30 records at 12 per page gives 3 pages.
        int totalPages = (totalRecords + ALT_PAGE_SIZE - 1) / ALT_PAGE_SIZE;

        // Raw key polling on the client window; the footer line labels these two codes Z for next
        // page and X for previous page.
        boolean nextDown = GLFW.glfwGetKey(Minecraft.m_91087_().m_91268_().m_85439_(), 90) == 1;
        boolean prevDown = GLFW.glfwGetKey(Minecraft.m_91087_().m_91268_().m_85439_(), 88) == 1;

        int page = ALT_PAGE_BY_STACK.getOrDefault(stackKey, 0);
        // Acts only when the key was up on the previous render, and clamps the page between 0 and
        // totalPages-1.
        if (nextDown && !NEXT_PAGE_KEY_HELD) {
            page = Math.min(page + 1, totalPages - 1);
        }
        if (prevDown && !PREV_PAGE_KEY_HELD) {
            page = Math.max(page - 1, 0);
        }

        // Stores this frame's key state and the chosen page for the next render to compare
        // against.
        NEXT_PAGE_KEY_HELD = nextDown;
        PREV_PAGE_KEY_HELD = prevDown;
        ALT_PAGE_BY_STACK.put(stackKey, page);

        // Works out the slice of history for this page. With 30 records, page 0 covers indices 18
        // to 29 and page 2 covers 0 to 5. The loop below walks each slice backward so that newer
        // entries come first.
        int startRecent = Math.max(0, totalRecords - ((page + 1) * ALT_PAGE_SIZE));
        int endRecentExclusive = totalRecords - (page * ALT_PAGE_SIZE);

        list.add(Component.m_237113_("法术总表").m_130940_(ChatFormatting.GOLD));
        list.add(Component.m_237113_("第 " + (page + 1) + "/" + totalPages + " 页").m_130940_(ChatFormatting.DARK_PURPLE));

        for (int i = endRecentExclusive - 1; i >= startRecent; i--) {
            CompoundTag entry = history.m_128728_(i);
            String spellId = entry.m_128461_("SpellId");
            String display = resolveDisplayName(entry, nameMap, spellId);
            list.add(Component.m_237113_("· " + display).m_130940_(ChatFormatting.AQUA));
        }

        list.add(Component.m_237113_("§6Alt+Z §5下一页  §6Alt+X §5上一页").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Picks a name in this order: a non-blank SpellName on the history entry, then a non-blank
     * entry for spellId in the shared name map, then the id itself. Blank strings count as missing
     * at both steps.
     */
    private static String resolveDisplayName(CompoundTag historyEntry, CompoundTag nameMap, String spellId) {
        if (historyEntry.m_128425_("SpellName", 8)) {
            String saved = historyEntry.m_128461_("SpellName");
            if (!saved.isBlank()) {
                return saved;
            }
        }
        if (nameMap.m_128425_(spellId, 8)) {
            String saved = nameMap.m_128461_(spellId);
            if (!saved.isBlank()) {
                return saved;
            }
        }

        // 未解析到名称时回退为法术id
        return spellId;
    }
}
