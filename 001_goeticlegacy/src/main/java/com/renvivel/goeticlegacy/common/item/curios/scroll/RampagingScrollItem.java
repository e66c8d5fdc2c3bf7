/*
 * Defines the rampaging scroll as a single-stack, epic curio that fits only the non-cosmetic
 * scroll slot and grants +0.6 to the servant final damage multiplier. Curios supplies the modifier
 * through getAttributeModifiers, and RampagingScrollEffects.refresh, called on curio tick and
 * unequip, reconciles the same-UUID modifier. The tooltip hides that modifier's line.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class RampagingScrollItem extends Item implements ICurioItem {
    /**
     * Key passed to the item context by RampagingScrollEffects.corrected to decide whether the
     * corrected effects apply.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "rampaging_scroll");
    /**
     * Shared by the Curios modifier and the one refresh manages, so both address the same modifier
     * entry.
     */
    public static final UUID DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a521");

    public RampagingScrollItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // Works on a copy so the caller's list is not changed.
        List<Component> result = new ArrayList<>(tooltips);
        // Drop the default servant damage modifier line
        result.removeIf(line -> line.m_214077_() instanceof TranslatableContents text
            && text.m_237508_().equals("attribute.modifier.plus.0")
            && text.m_237523_().length == 2
            && ItemStack.f_41584_.format(0.6).equals(text.m_237523_()[0])
            && text.m_237523_()[1] instanceof Component name
            && name.m_214077_() instanceof TranslatableContents attribute
            && attribute.m_237508_().equals("attribute.goeticlegacy.servant_final_damage_multiplier"));
        // Counts any line left that is neither blank nor a "curios.modifiers." slot header.
        boolean hasRows = result.stream().anyMatch(line -> {
            return !(line.m_214077_() instanceof TranslatableContents text
                && text.m_237508_().startsWith("curios.modifiers."))
                && !line.getString().isBlank();
        });
        // When only a header or blank lines remain, returns nothing so no empty modifier section
        // shows.
        return hasRows ? result : List.of();
    }

    @Override
    public boolean canEquip(final SlotContext context, final ItemStack stack) {
        // Restricts the scroll to the scroll slot and rejects cosmetic slots.
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(
        final SlotContext context,
        final UUID slotId,
        final ItemStack stack
    ) {
        // Off the allowed slot the item grants no modifier.
        if (!this.canEquip(context, stack)) return ImmutableMultimap.of();
        return ImmutableMultimap.of(
            ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
            new AttributeModifier(DAMAGE, "rampaging_scroll_damage", 0.6, AttributeModifier.Operation.ADDITION)
        );
    }

    @Override
    public void curioTick(final SlotContext context, final ItemStack stack) {
        // Also refreshed each player tick; refresh returns early when the modifier already
        // matches.
        if (context.entity() instanceof ServerPlayer player) RampagingScrollEffects.refresh(player);
    }

    @Override
    public void onUnequip(final SlotContext context, final ItemStack newStack, final ItemStack stack) {
        // Re-runs refresh so the modifier follows what the scroll slot now holds.
        if (context.entity() instanceof ServerPlayer player) RampagingScrollEffects.refresh(player);
    }
}
