/*
 * Describes one NightCube entry: its content, how an acquired stack is recognised, its icon, its
 * required conditions, its presentation and its display order. builtin wraps existing content.
 * decode builds an entry from datapack JSON, either layered over a previous entry (keeping its
 * content, icon, matcher, presentation and order unless overridden) or as a new scripted entry
 * backed by ScriptContent. displayStack and projectTooltip produce the stack players see.
 * effectStack produces the stack handed to effects and falls back to a tagged item when the icon
 * check fails.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public record NightCubeEntryDefinition(ResourceLocation id, INightCubeContent content,
        Predicate<ItemStack> acquisitionMatcher, Supplier<ItemStack> icon,
        boolean firstHolderRequired, Set<String> requiredConditions,
        NightCubeEntryConditions conditions, NightCubeEntryPresentation presentation, int displayOrder) {

    /**
     * Id, content, matcher and icon must be non-null. requiredConditions is replaced by
     * Set.copyOf, which also rejects null elements. A negative order is refused; Integer.MAX_VALUE
     * serves as the default order elsewhere in this record.
     */
    public NightCubeEntryDefinition {
        Objects.requireNonNull(id);
        Objects.requireNonNull(content);
        Objects.requireNonNull(acquisitionMatcher);
        Objects.requireNonNull(icon);
        requiredConditions = Set.copyOf(requiredConditions);
        if (displayOrder < 0) throw new IllegalArgumentException("NightCube display order must be non-negative");
    }

    /**
     * Derives conditions from the same required set with no acquired items, uses INHERIT
     * presentation, and gives the default order Integer.MAX_VALUE.
     */
    public NightCubeEntryDefinition(ResourceLocation id, INightCubeContent content, Predicate<ItemStack> acquisitionMatcher,
            Supplier<ItemStack> icon, boolean firstHolderRequired, Set<String> requiredConditions) {
        this(id, content, acquisitionMatcher, icon, firstHolderRequired, requiredConditions,
                new NightCubeEntryConditions(requiredConditions, false, Map.of()),
                NightCubeEntryPresentation.INHERIT, Integer.MAX_VALUE);
    }

    public ItemStack displayStack() {
        ItemStack display = icon.get().m_41777_();
        // When the icon stack fails this check, the shared ItemStack constant is returned and
        // presentation never writes to it.
        if (display.m_41619_()) return ItemStack.f_41583_;
        presentation.apply(display, content.getSlotType());
        return display;
    }

    /**
     * Runs only when presentation has no explicit tooltip. The content's lines are flattened, and
     * the first line becomes the title unless a title is set. A title over 8192 serialized
     * characters falls back to the id. The loop always starts at the second line and stops at 16
     * lines or when the running total would pass 8192. Example: a 100-character title and three
     * 4000-character lines give 4100, then 8100, then 12100, which is too many, so two lines are
     * kept.
     */
    public void projectTooltip(Player viewer, ItemStack display) {
        if (display.m_41619_() || presentation.tooltip() != null) return;
        NightCubeTooltip base = new NightCubeTooltip();
        // The disabled feature stored on the display stack is passed into the tooltip so the
        // content can reflect it.
        String disabled = NightCubeFeatureHelper.getDisabledValue(display);
        if (disabled != null) base.setDisabledFeatures(Set.of(disabled));
        content.appendTooltip(viewer, display, base);
        List<Component> lines = new ArrayList<>();
        for (NightCubeTooltip.Entry entry : base.getEntries()) lines.addAll(entry.lines);
        Component title = presentation.title();
        if (title == null) title = lines.isEmpty() ? Component.m_237113_(id.toString()) : lines.get(0);
        if (Component.Serializer.m_130703_(title).length() > 8192) title = Component.m_237113_(id.toString());
        int used = Component.Serializer.m_130703_(title).length();
        List<Component> tooltip = new ArrayList<>();
        for (int i = 1; i < lines.size() && tooltip.size() < 16; i++) {
            int lineUsed = Component.Serializer.m_130703_(lines.get(i)).length();
            if (used + lineUsed > 8192) break;
            used += lineUsed;
            tooltip.add(lines.get(i));
        }
        new NightCubeEntryPresentation(title, tooltip).apply(display, content.getSlotType());
    }

    /**
     * "acquired" uses the full matcher. Any other condition is looked up in acquiredItems and
     * matches only on an exact item registry id, so an unlisted condition returns false.
     */
    public boolean recordsAcquisition(ItemStack carried, String condition) {
        if ("acquired".equals(condition)) return acquisitionMatcher.test(carried);
        ResourceLocation required = conditions.acquiredItems().get(condition);
        return required != null && required.equals(ForgeRegistries.ITEMS.getKey(carried.m_41720_()));
    }

    /**
     * Matches a stack only when its resolved content is this very instance (reference equality).
     * The entry requires the first holder and has the single condition "acquired".
     */
    public static NightCubeEntryDefinition builtin(INightCubeContent content) {
        return new NightCubeEntryDefinition(content.getContentId(), content,
                carried -> NightCubeContentHandler.getContent(carried) == content, content::getDisplayStack,
                true, Set.of("acquired"), new NightCubeEntryConditions(Set.of("acquired"), false, Map.of()),
                NightCubeEntryPresentation.INHERIT, Integer.MAX_VALUE);
    }

    public ItemStack effectStack(@Nullable String disabledFeature) {
        ItemStack stack = icon.get().m_41777_();
        // When the icon stack fails the check, a fallback item is tagged GoeticLegacyVirtualEntry
        // with the entry id, so effects can still tell which entry it stands for.
        if (stack.m_41619_()) {
            stack = new ItemStack(Items.f_42516_);
            stack.m_41784_().m_128359_("GoeticLegacyVirtualEntry", id.toString());
        }
        NightCubeFeatureHelper.setDisabled(stack, disabledFeature);
        return stack;
    }

    public static NightCubeEntryDefinition decode(ResourceLocation id, JsonObject json, NightCubeEntryDefinition previous) {
        // first_holder defaults to true when absent. Order comes from JSON, else the previous
        // entry, else Integer.MAX_VALUE.
        boolean firstHolderRequired = !json.has("first_holder") || json.get("first_holder").getAsBoolean();
        NightCubeEntryConditions conditions = NightCubeEntryConditions.decode(json);
        NightCubeEntryPresentation presentation = NightCubeEntryPresentation.decode(json,
                previous == null ? NightCubeEntryPresentation.INHERIT : previous.presentation(),
                previous == null, id.toString());
        int displayOrder = json.has("order") ? json.get("order").getAsInt()
                : previous == null ? Integer.MAX_VALUE : previous.displayOrder();
        ResourceLocation explicitItem = json.has("item") ? requireId(json.get("item").getAsString()) : null;
        ResourceLocation iconId = json.has("icon") ? requireId(json.get("icon").getAsString()) : explicitItem;
        // The icon falls back to the item. A new entry with neither uses minecraft:paper, while an
        // override with neither keeps the previous icon supplier.
        if (iconId == null && previous == null) iconId = ResourceLocation.fromNamespaceAndPath("minecraft", "paper");
        Item requiredItem = explicitItem == null ? null : ForgeRegistries.ITEMS.getValue(explicitItem);
        // Both null and this Items constant are treated as an unknown id, so a registry lookup
        // that yields that constant is rejected too.
        if (explicitItem != null && (requiredItem == null || requiredItem == net.minecraft.world.item.Items.f_41852_)) {
            throw new IllegalArgumentException("Unknown entry item: " + explicitItem);
        }
        Item iconItem = iconId == null ? null : ForgeRegistries.ITEMS.getValue(iconId);
        if (iconId != null && (iconItem == null || iconItem == net.minecraft.world.item.Items.f_41852_)) {
            throw new IllegalArgumentException("Unknown icon item: " + iconId);
        }
        for (ResourceLocation itemId : conditions.acquiredItems().values()) {
            if (!ForgeRegistries.ITEMS.containsKey(itemId)) throw new IllegalArgumentException("Unknown acquired item: " + itemId);
        }
        for (String condition : conditions.facts()) {
            // The text after the first colon must be a registered entity type id. For example,
            // "killed:minecraft:zombie" checks "minecraft:zombie".
            if (condition.startsWith("killed:") || condition.startsWith("soul_captured:")) {
                ResourceLocation entityId = requireId(condition.substring(condition.indexOf(':') + 1));
                if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
                    throw new IllegalArgumentException("Unknown entity condition: " + condition);
                }
            }
        }
        // A new entry that uses the plain "acquired" fact must name an item, or its matcher could
        // never accept a stack through that fact.
        if (conditions.facts().contains("acquired") && requiredItem == null && previous == null) {
            throw new IllegalArgumentException("Legacy acquired condition requires item");
        }
        CompoundTag required = new CompoundTag();
        if (json.has("nbt")) {
            try {
                required = TagParser.m_129359_(json.get("nbt").getAsString());
            } catch (CommandSyntaxException ex) {
                throw new IllegalArgumentException("Invalid entry identity NBT: " + id, ex);
            }
        }
        // Identity NBT that carries the first-holder key is refused, so matching on identity
        // cannot also assert first-holder status.
        if (required.m_128441_("goeticlegacy:nightcube_first_holder")) {
            throw new IllegalArgumentException("Virtual entry identity cannot contain first-holder evidence: " + id);
        }
        CompoundTag identity = required.m_6426_();
        // Each call builds a new stack and attaches the identity tag only when that tag is
        // non-empty.
        Supplier<ItemStack> icon = iconItem == null && previous != null ? previous.icon() : () -> {
            ItemStack stack = new ItemStack(iconItem);
            if (!identity.m_128456_()) stack.m_41751_(identity.m_6426_());
            return stack;
        };
        // With no item, the previous matcher is reused, or the matcher never matches for a new
        // entry. With an item, the stack must be that item, and when identity NBT is set it must
        // pass NbtUtils comparison against the stack's tag.
        Predicate<ItemStack> legacyMatcher = requiredItem == null ? previous == null ? stack -> false : previous.acquisitionMatcher()
                : stack -> stack.m_150930_(requiredItem)
                && (identity.m_128456_() || NbtUtils.m_129235_(identity, stack.m_41783_(), true));
        // Any item listed among acquiredItems also counts, whichever condition names it.
        Predicate<ItemStack> matcher = stack -> legacyMatcher.test(stack)
                || conditions.acquiredItems().containsValue(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        // "category" takes precedence over "slot_type". An override may only repeat the existing
        // slot type, compared case-insensitively.
        String category = json.has("category") ? json.get("category").getAsString()
                : json.has("slot_type") ? json.get("slot_type").getAsString() : null;
        if (previous != null && category != null && !previous.content().getSlotType().name().equalsIgnoreCase(category)) {
            throw new IllegalArgumentException("Cannot change a built-in entry category");
        }
        // A new entry without a category fails with a null-pointer error naming "category". A
        // category that is not a SlotType name after upper-casing makes valueOf throw.
        INightCubeContent content = previous != null ? previous.content() : new ScriptContent(
                id, iconId, NightCubeTooltip.SlotType.valueOf(Objects.requireNonNull(category, "category").toUpperCase(Locale.ROOT)),
                id.toString(), matcher, icon);
        return new NightCubeEntryDefinition(id, content, matcher, icon, firstHolderRequired,
                conditions.facts(), conditions, presentation, displayOrder);
    }

    /**
     * Rejects values that do not parse as a resource id, and any value longer than 256 characters.
     */
    private static ResourceLocation requireId(String value) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null || value.length() > 256) {
            throw new IllegalArgumentException("Invalid resource ID: " + value);
        }
        return id;
    }

    /**
     * Content for entries defined only in data: matching uses the built matcher, display calls the
     * icon supplier, and the tooltip is a single line of the title under the slot type.
     */
    private record ScriptContent(ResourceLocation id, ResourceLocation itemId, NightCubeTooltip.SlotType slotType,
            String title, Predicate<ItemStack> matcher, Supplier<ItemStack> icon) implements INightCubeContent {
        @Override public ResourceLocation getContentId() { return id; }
        @Override public ResourceLocation getItemId() { return itemId; }
        @Override public NightCubeTooltip.SlotType getSlotType() { return slotType; }
        @Override public boolean matches(ItemStack stack) { return matcher.test(stack); }
        @Override public ItemStack getDisplayStack() { return icon.get(); }
        @Override public void appendTooltip(Player viewer, ItemStack stack, NightCubeTooltip tooltip) {
            tooltip.add(slotType, Component.m_237113_(title));
        }
    }
}
