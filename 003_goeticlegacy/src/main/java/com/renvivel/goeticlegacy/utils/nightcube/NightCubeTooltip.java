/*
 * Collects preview cards, one per add call, each tagged with a SlotType that supplies its icon,
 * two colour values and a fixed label. Card height is derived from the number of text lines, so a
 * renderer can lay out the cards returned by getEntries.
 */
package com.renvivel.goeticlegacy.utils.nightcube;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Data structure for collecting Night Cube preview components.
 */
public class NightCubeTooltip {
    public enum SlotType {
        SPELLSTONE("\u25c6", 0xFFFFAA00, 0xBB3D2000),
        SCROLL("\u2726", 0xFFCC88FF, 0xBB1A0033),
        BOOK("\u273f", 0xFF5D9BEC, 0xBB1A2A4F);

        private final String icon;
        private final int accentColor;
        private final int bgColor;

        SlotType(String icon, int accentColor, int bgColor) {
            this.icon = icon;
            this.accentColor = accentColor;
            this.bgColor = bgColor;
        }

        public int getAccentColor() { return this.accentColor; }
        public int getBgColor() { return this.bgColor; }
        public String getIcon() { return this.icon; }
        public String getLabel() {
            return switch (this) {
                case SPELLSTONE -> "\u672f\u77f3";
                case SCROLL -> "\u5377\u8f74";
                case BOOK -> "\u5178\u7c4d";
            };
        }
    }

    public static class Entry {
        public final SlotType slot;
        public final List<Component> lines;

        public Entry(SlotType slot, List<Component> lines) {
            this.slot = slot;
            this.lines = lines;
        }

        /**
         * Three lines give 16 + 30 + 8 = 54, and an entry with no lines is still 24 tall.
         */
        public int getCardHeight() {
            return 16 + lines.size() * 10 + 8; // header 16 + lines*10 + padding 8
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void add(SlotType slot, Component... components) {
        // List.of stores the components in an unmodifiable list and throws NullPointerException if
        // any component is null.
        entries.add(new Entry(slot, List.of(components)));
    }

    /**
     * Returns the live backing list, so entries added later through add also appear in a list
     * obtained earlier.
     */
    public List<Entry> getEntries() {
        return entries;
    }
}
