/*
 * Collects tooltip lines grouped by slot type, in the order they are added, and tracks which
 * feature keys are disabled. Each slot type supplies its own accent and background colors, an icon
 * glyph and a translatable label, and disabled text can be restyled gray across its whole sibling
 * tree.
 */
package com.renvivel.goeticlegacy.common.nightcube.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class NightCubeTooltip {
    /**
     * Starts as an empty set, and the setter maps null back to empty, so lookups never see null.
     */
    private Set<String> disabledFeatures = Set.of();

    /** Sets the disabled feature keys. "__ALL__" disables every feature. */
    public void setDisabledFeatures(Set<String> disabled) { this.disabledFeatures = disabled != null ? disabled : Set.of(); }

    /** Checks whether the given feature, or every feature, is disabled. */
    public boolean isFeatureDisabled(String featureType) {
        return disabledFeatures.contains("__ALL__") || disabledFeatures.contains(featureType);
    }
    public enum SlotType {
        SPELLSTONE, SCROLL, BOOK;

        public int getAccentColor() {
            return switch (this) {
                case SPELLSTONE -> 0xFFFFAA00;
                case SCROLL -> 0xFFCC88FF;
                case BOOK -> 0xFF5D9BEC;
            };
        }

        public int getBgColor() {
            return switch (this) {
                case SPELLSTONE -> 0xBB3D2000;
                case SCROLL -> 0xBB1A0033;
                case BOOK -> 0xBB1A2A4F;
            };
        }

        public String getIcon() {
            return switch (this) {
                case SPELLSTONE -> "◆";
                case SCROLL -> "✦";
                case BOOK -> "▤";
            };
        }

        public MutableComponent getLabel() {
            // The key comes from the lowercased enum name, so BOOK gives
            // "nightcube.slottype.book".
            return net.minecraft.network.chat.Component.m_237115_("nightcube.slottype." + this.name().toLowerCase());
        }
    }

    public static class Entry {
        public final SlotType slot;
        public final List<Component> lines;
        public Entry(SlotType slot, List<Component> lines) { this.slot = slot; this.lines = lines; }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void add(SlotType slot, Component... components) {
        // List.of stores the components as an unmodifiable list and rejects null elements.
        entries.add(new Entry(slot, List.of(components)));
    }

    public List<Entry> getEntries() {
        // Returns the live internal list, so later calls to add show up in it.
        return entries;
    }

    /** Recursively applies disabled styling to a formatted text component and all its siblings. */
    public static MutableComponent styleDisabledRecursive(Component component) {
        MutableComponent result = component.m_6881_();
        result.m_6270_(result.m_7383_().m_178522_(true).m_178520_(ChatFormatting.GRAY.m_126665_()));
        // Each sibling is replaced in place by its restyled result, so nested siblings at any
        // depth get the same style.
        List<Component> siblings = result.m_7360_();
        for (int i = 0; i < siblings.size(); i++) {
            siblings.set(i, styleDisabledRecursive(siblings.get(i)));
        }
        return result;
    }
}
