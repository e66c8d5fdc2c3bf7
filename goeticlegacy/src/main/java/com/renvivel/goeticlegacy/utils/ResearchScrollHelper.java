package com.renvivel.goeticlegacy.utils;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles NBT tagging and tooltip naming for research scrolls.
 *
 * NBT keys:
 *   GoeticLegacySubPending  — present while a substitute is pending
 *   GoeticLegacySub         String — substitute INightCubeContent item ID
 *   GoeticLegacySubRerolls  Int — number of rerolls remaining
 */
public class ResearchScrollHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResearchScrollHelper.class);

    public static final TagKey<Item> RESEARCH_SCROLLS_TAG = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("goeticlegacy", "research_scrolls"));
    public static final String TAG_PENDING = "GoeticLegacySubPending";
    public static final String TAG_SUBSTITUTE = "GoeticLegacySub";
    public static final String TAG_REROLLS = "GoeticLegacySubRerolls";

    private static Map<String, INightCubeContent> substituteMap = null;

    private static final Random RANDOM = new Random();

    // ── Init ─────────────────────────────────────────────────────────────────

    public static void buildSubstituteMap() {
        // Map.of() is immutable, so nothing can be put into this map afterwards.
        substituteMap = Map.of();
    }

    // ── Query ────────────────────────────────────────────────────────────────

    public static boolean isResearchScroll(ItemStack stack) {
        if (stack.m_41619_()) return false;
        return stack.m_204117_(RESEARCH_SCROLLS_TAG);
    }

    /**
     * Returns the substitute ID assigned to the stack, or null when none is assigned.
     */
    @Nullable
    public static String getSubstituteId(ItemStack stack) {
        if (stack.m_41619_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        String subId = tag.m_128461_(TAG_SUBSTITUTE);
        // An empty stored ID is treated as none, so callers only need the null check.
        return subId.isEmpty() ? null : subId;
    }

    /**
     * True when the stack carries the pending-substitute tag.
     */
    public static boolean hasPendingTag(ItemStack stack) {
        if (stack.m_41619_()) return false;
        CompoundTag tag = stack.m_41783_();
        // Only the key's presence counts; its stored value is never read.
        return tag != null && tag.m_128441_(TAG_PENDING);
    }

    public static int getRerolls(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0;
        // Empty or untagged stacks report 0, the same as an exhausted count.
        return tag.m_128451_(TAG_REROLLS);
    }

    public static void setRerolls(ItemStack stack, int rerolls) {
        // No range check: negative counts are stored as given.
        stack.m_41784_().m_128405_(TAG_REROLLS, rerolls);
    }

    /**
     * Create a properly tagged scroll with a known substitute, name, and Unbreaking I.
     */
    public static ItemStack createTaggedScroll(Item item, String subId, int rerolls) {
        ItemStack stack = new ItemStack(item, 1);
        stack.m_41784_().m_128359_(TAG_SUBSTITUTE, subId);
        stack.m_41784_().m_128405_(TAG_REROLLS, rerolls);

        // getContentBySubstituteId always returns null, so the scroll is never renamed here; it
        // keeps the stored ID without a custom name.
        INightCubeContent content = getContentBySubstituteId(subId);
        if (content != null) {
            stack.m_41714_(getContentDisplayName(content).m_6881_()
                    .m_130948_(Style.f_131099_));
        }

        Enchantment unbreaking = ForgeRegistries.ENCHANTMENTS.getValue(ResourceLocation.parse("minecraft:unbreaking"));
        if (unbreaking != null) {
            stack.m_41663_(unbreaking, 1);
        }
        // HideFlags keeps the enchantment line out of the tooltip, and is written even when
        // Unbreaking was not found.
        stack.m_41784_().m_128405_("HideFlags", ItemStack.TooltipPart.ENCHANTMENTS.m_41809_());
        return stack;
    }

    // ── Tooltip helpers ──────────────────────────────────────────────────────

    /**
     * Get the first line of the content's tooltip.
     * Falls back to the item ID (or "Unknown") when the tooltip has no lines.
     */
    public static Component getContentDisplayName(INightCubeContent content) {
        NightCubeTooltip tooltip = new NightCubeTooltip();
        // Content must build its tooltip with a null first argument and an empty stack.
        content.appendTooltip(null, net.minecraft.world.item.ItemStack.f_41583_, tooltip);
        if (!tooltip.getEntries().isEmpty()) {
            NightCubeTooltip.Entry entry = tooltip.getEntries().get(0);
            if (!entry.lines.isEmpty()) {
                return entry.lines.get(0);
            }
        }
        // Reached both when there are no entries and when the first entry is blank; later entries
        // are never consulted.
        return Component.m_237113_(content.getItemId() != null ? content.getItemId().toString() : "Unknown");
    }

    // ── Random selection ─────────────────────────────────────────────────────

    @Nullable
    public static String getRandomSubstituteId() {
        return getRandomSubstituteId(null);
    }

    // Substitute assignment is inactive; no substitute is ever chosen.
    @Nullable
    public static String getRandomSubstituteId(@Nullable NightCubeTooltip.SlotType preferredSlot) {
        return null;
    }

    @Nullable
    public static INightCubeContent getContentBySubstituteId(String subId) {
        return null;
    }

    // ── Fallback display item ─────────────────────────────────────────────────

    /**
     * Return the first item in the research scrolls tag, renamed to the
     * content's display name. Empty when the content has no item ID or no
     * research scroll item is registered.
     */
    public static ItemStack getFallbackDisplayStack(INightCubeContent content) {
        ResourceLocation itemId = content.getItemId();
        // Content without an item ID gets no display stack even if a scroll item exists.
        if (itemId == null) return ItemStack.f_41583_;
        ItemStack result = ItemStack.f_41583_;
        IForgeRegistry<Item> registry = ForgeRegistries.ITEMS;
        // Takes the first tagged item in the order getEntries yields them, so which scroll appears
        // depends on that order.
        for (java.util.Map.Entry<ResourceKey<Item>, Item> entry : registry.getEntries()) {
            if (entry.getValue().m_204114_().m_203656_(RESEARCH_SCROLLS_TAG)) {
                result = new ItemStack(entry.getValue());
                break;
            }
        }
        if (result.m_41619_()) return ItemStack.f_41583_;
        // Unlike createTaggedScroll, the name keeps the content's own style here.
        result.m_41714_(getContentDisplayName(content));
        return result;
    }

    public static boolean hasSubstitutes() {
        return !availableSubstituteIds().isEmpty();
    }

    public static int getSubstituteCount() {
        return availableSubstituteIds().size();
    }

    private static List<String> availableSubstituteIds() {
        // Always empty, so hasSubstitutes is false and getSubstituteCount is 0.
        return List.of();
    }
}
