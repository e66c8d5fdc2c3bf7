package com.renvivel.goeticlegacy.common.nightcube.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Utility class for building styled NightCube tooltips.
 * Usage:
 * NightCubeTooltip b = new NightCubeTooltip();
 * b.add(SlotType.SPELLSTONE, spellComponents...);
 * b.add(SlotType.BOOK, bookComponents...);
 */
public class NightCubeTooltip {

    private Set<String> disabledFeatures = Set.of();

    public void setDisabledFeatures(Set<String> disabled) {
        // A null set is stored as an empty set so lookups never need a null check.
        this.disabledFeatures = disabled != null ? disabled : Set.of();
    }

    public boolean isFeatureDisabled(String key) {
        // The all-disabled sentinel in the set makes every key read as disabled.
        return disabledFeatures.contains(NightCubeFeatureHelper.ALL_DISABLED) || disabledFeatures.contains(key);
    }

    /** Slot type determines the accent color used for the side bar and bg tint. */
    public enum SlotType {
        SPELLSTONE,
        SCROLL,
        BOOK;

        /** Solid accent color for the left side-bar (ARGB). */
        public int getAccentColor() {
            return switch (this) {
                case SPELLSTONE -> 0xFFFFAA00; // gold-orange
                case SCROLL -> 0xFFCC88FF;     // light purple
                case BOOK -> 0xFF5D9BEC;       // blue
                };
        }

        /** Translucent background tint applied over the tooltip panel (ARGB). */
        public int getBgColor() {
            return switch (this) {
                case SPELLSTONE -> 0xBB3D2000; // dark amber tint
                case SCROLL -> 0xBB1A0033;     // dark purple tint
                case BOOK -> 0xBB1A2A4F;       // dark blue tint
                };
        }

        /** Small icon prefix for the header line. */
        public String getIcon() {
            return switch (this) {
                case SPELLSTONE -> "◆"; // filled diamond
                case SCROLL -> "✦";     // four-pointed star
                case BOOK -> "▤";       // lined square
            };
        }

        public MutableComponent getLabel() {
            return Component.m_237115_("nightcube.slottype." + this.name().toLowerCase());
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /** Add a slot section with one or more description lines. */
    public void add(SlotType slot, Component... lines) {
        // List.of copies the lines into an immutable list and throws if any line is null.
        entries.add(new Entry(slot, List.of(lines)));
    }

    public List<Entry> getEntries() {
        // The live list is returned, so callers can change the tooltip's entries.
        return entries;
    }

    public static MutableComponent styleDisabledRecursive(Component component) {
        // Works on a copy so the caller's component is not restyled; applies strikethrough and
        // gray.
        MutableComponent result = component.m_6881_();
        result.m_6270_(result.m_7383_().m_178522_(true).m_178520_(ChatFormatting.GRAY.m_126665_()));
        List<Component> siblings = result.m_7360_();
        for (int i = 0; i < siblings.size(); i++) {
            // Siblings keep their own styles, so each is replaced with a restyled copy to grey out
            // the whole text.
            siblings.set(i, styleDisabledRecursive(siblings.get(i)));
        }
        return result;
    }

    /** One logical section in the tooltip body. */
    public static class Entry {
        public final SlotType slot;
        public final List<Component> lines;

        public Entry(SlotType slot, List<Component> lines) {
            this.slot = slot;
            this.lines = lines;
        }
    }
}
