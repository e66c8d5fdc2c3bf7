/*
 * Holds an entry's optional title and tooltip lines, where null means "inherit". decode builds a
 * presentation from JSON over an inherited one. apply writes it onto a stack as a name plus a
 * compound of serialized lines, and read turns that compound back into a NightCubeTooltip. The
 * limits of 16 lines and 8192 serialized characters are checked both when decoding and when
 * reading.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record NightCubeEntryPresentation(Component title, List<Component> tooltip) {
    public static final String TAG = "GoeticLegacyEntryTooltip";
    public static final int MAX_LINES = 16;
    public static final int MAX_TEXT = 8192;
    /**
     * Both parts are null, so decode falls back to previous values and apply writes nothing.
     */
    public static final NightCubeEntryPresentation INHERIT = new NightCubeEntryPresentation(null, null);

    /**
     * The constructor and the accessors both map every component through m_6881_. toList makes
     * both the stored list and each returned list unmodifiable.
     */
    public NightCubeEntryPresentation {
        title = title == null ? null : title.m_6881_();
        tooltip = tooltip == null ? null : tooltip.stream().map(Component::m_6881_).map(Component.class::cast).toList();
    }

    @Override public Component title() { return title == null ? null : title.m_6881_(); }
    @Override public List<Component> tooltip() {
        return tooltip == null ? null : tooltip.stream().map(Component::m_6881_).map(Component.class::cast).toList();
    }

    /**
     * The title comes from JSON, else from the inherited presentation, else for custom entries
     * from the id text. A JSON tooltip array replaces the inherited lines entirely; otherwise the
     * inherited lines are kept, or an empty list is used for custom entries. The combined
     * serialized length must stay within 8192. For example, an 8000-character title plus a
     * 200-character line gives 8200, which is rejected.
     */
    public static NightCubeEntryPresentation decode(JsonObject json, NightCubeEntryPresentation inherited, boolean custom, String id) {
        Component title = json.has("title") ? text(json.get("title")) : inherited.title();
        if (title == null && custom) title = Component.m_237113_(id);
        List<Component> tooltip = inherited.tooltip();
        if (json.has("tooltip")) {
            JsonArray array = json.getAsJsonArray("tooltip");
            if (array.size() > MAX_LINES) throw new IllegalArgumentException("Tooltip has more than 16 lines");
            tooltip = new ArrayList<>();
            for (JsonElement element : array) tooltip.add(text(element));
        } else if (tooltip == null && custom) {
            tooltip = List.of();
        }
        int total = title == null ? 0 : Component.Serializer.m_130703_(title).length();
        if (tooltip != null) for (Component line : tooltip) total += Component.Serializer.m_130703_(line).length();
        if (total > MAX_TEXT) throw new IllegalArgumentException("Entry text exceeds 8192 characters");
        return new NightCubeEntryPresentation(title, tooltip);
    }

    private static Component text(JsonElement element) {
        // The raw JSON is size-checked before parsing. A primitive becomes literal text, and
        // anything else is parsed as component JSON.
        if (element.toString().length() > MAX_TEXT) throw new IllegalArgumentException("Entry component too large");
        Component result = element.isJsonPrimitive() ? Component.m_237113_(element.getAsString())
                : Component.Serializer.m_130691_(element);
        if (result == null) throw new IllegalArgumentException("Invalid entry component");
        return result;
    }

    /**
     * A non-null title always sets the stack's name. A non-null tooltip replaces any existing TAG
     * compound with the slot type name and each line as a JSON string. An empty list still writes
     * the compound with no lines.
     */
    public void apply(ItemStack stack, NightCubeTooltip.SlotType slotType) {
        if (title != null) stack.m_41714_(title.m_6881_());
        if (tooltip == null) return;
        CompoundTag root = new CompoundTag();
        root.m_128359_("Type", slotType.name());
        ListTag lines = new ListTag();
        for (Component line : tooltip) lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        root.m_128365_("Lines", lines);
        stack.m_41784_().m_128365_(TAG, root);
    }

    /**
     * Returns null rather than throwing when the slot type is unknown, when there are more than 16
     * lines, when the cumulative JSON length passes 8192, or when a line fails to parse. A
     * component taken from the stack itself always comes first, ahead of the stored lines.
     */
    public static NightCubeTooltip read(ItemStack stack) {
        // 10 = compound tag, 8 = string tag
        if (stack.m_41783_() == null || !stack.m_41783_().m_128425_(TAG, 10)) return null;
        try {
            CompoundTag root = stack.m_41783_().m_128469_(TAG);
            NightCubeTooltip.SlotType type = NightCubeTooltip.SlotType.valueOf(root.m_128461_("Type"));
            ListTag lines = root.m_128437_("Lines", 8);
            if (lines.size() > MAX_LINES) return null;
            List<Component> components = new ArrayList<>();
            components.add(stack.m_41786_());
            int used = 0;
            for (int i = 0; i < lines.size(); i++) {
                String json = lines.m_128778_(i);
                used += json.length();
                if (used > MAX_TEXT) return null;
                Component component = Component.Serializer.m_130701_(json);
                if (component == null) return null;
                components.add(component);
            }
            NightCubeTooltip tooltip = new NightCubeTooltip();
            tooltip.add(type, components.toArray(Component[]::new));
            return tooltip;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
