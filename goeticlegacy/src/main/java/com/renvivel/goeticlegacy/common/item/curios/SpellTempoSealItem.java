/*
 * A curio that scales casting rate and focus cooldown speed, in one of two variants chosen by the
 * constructor flag. While equipped it applies two multiply-total modifiers whose signs depend on
 * the variant. Equipping is refused when any tempo seal is already in an equipped curio slot,
 * while the check for equipping by use always passes. The tooltip shows a line for the variant
 * plus two lines shared by both.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class SpellTempoSealItem extends Item implements ICurioItem {
    /**
     * When true, casting rate rises by 25% and cooldown speed falls by 10%. When false, casting
     * rate falls by 10% and cooldown speed rises by 20%.
     */
    private final boolean swift;

    public SpellTempoSealItem(boolean swift) {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
        this.swift = swift;
    }

    // Only one tempo seal of any kind may be equipped at a time
    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // An entity without a Curios inventory is allowed to equip. Otherwise every equipped slot
        // is scanned, and any SpellTempoSealItem, of either variant, blocks the equip.
        return CuriosApi.getCuriosInventory(context.entity()).resolve()
                .map(inventory -> {
                    IItemHandlerModifiable equipped = inventory.getEquippedCurios();
                    for (int i = 0; i < equipped.getSlots(); i++) {
                        if (equipped.getStackInSlot(i).m_41720_() instanceof SpellTempoSealItem) {
                            return false;
                        }
                    }
                    return true;
                })
                .orElse(true);
    }

    @Override
    public boolean canEquipFromUse(SlotContext context, ItemStack stack) {
        return true;
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext context, UUID uuid, ItemStack stack) {
        // Multiply-total scales the final value by one plus the amount. With a total of 1.0, the
        // swift seal gives a casting rate of 1.25 and a cooldown speed of 0.9.
        return ImmutableMultimap.of(
                ModAttributes.CASTING_RATE.get(),
                new AttributeModifier(uuid, "spell_tempo_cast", swift ? 0.25D : -0.1D, AttributeModifier.Operation.MULTIPLY_TOTAL),
                ModAttributes.FOCUS_COOLDOWN_SPEED.get(),
                new AttributeModifier(uuid, "spell_tempo_cooldown", swift ? -0.1D : 0.2D, AttributeModifier.Operation.MULTIPLY_TOTAL)
        );
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(swift ? "tooltip.goeticlegacy.swift_seal" : "tooltip.goeticlegacy.recurrence_seal").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.tempo.support").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.tempo.exclusive").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
