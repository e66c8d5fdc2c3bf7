/*
 * Defines the nether scroll curio, a single-stack epic item that only fits the non-cosmetic scroll
 * slot. On each curio tick and on unequip, it re-syncs the player's spell bonus through
 * NetherScrollEffects. Its tooltip merges the servant damage and resistance entries through
 * CurioEffectTooltip and then adds a nether spell damage line. CORRECTION is the key under which
 * the scroll's correction toggle is read.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.common.item.curios.tooltip.CurioEffectTooltip;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class NetherScrollItem extends Item implements ICurioItem {
    /**
     * Key that NetherScrollEffects.corrected passes to correctionEnabled. It gates the Blazing
     * Core procs and the servant armor and toughness.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation(
            "goeticlegacy",
            "nether_scroll"
    );
    /**
     * Used for tooltip text here. The values reuse the 0.5 damage and 0.25 resistance constants
     * from NetherScrollEffects, both for nether-school servants.
     */
    private static final List<ServantSchoolEffect> TOOLTIP_EFFECTS = List.of(
            new ServantSchoolEffect(
                    new ResourceLocation(
                            "goeticlegacy",
                            "nether_scroll/servant_damage"
                    ),
                    Set.of(ServantSchool.NETHER),
                    ServantSchoolEffect.Kind.DAMAGE,
                    NetherScrollEffects.SERVANT_DAMAGE_BONUS
            ),
            new ServantSchoolEffect(
                    new ResourceLocation(
                            "goeticlegacy",
                            "nether_scroll/servant_resistance"
                    ),
                    Set.of(ServantSchool.NETHER),
                    ServantSchoolEffect.Kind.RESISTANCE,
                    NetherScrollEffects.SERVANT_RESISTANCE
            )
    );

    public NetherScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // Hidden when the stack's HideFlags hide modifiers
        if (stack.m_41782_() && (stack.m_41783_().m_128451_("HideFlags") & 2) != 0) {
            return tooltips;
        }
        ArrayList<Component> result = new ArrayList<>(
                CurioEffectTooltip.merge(tooltips, stack, TOOLTIP_EFFECTS)
        );
        // Appended after the merged entries, showing the 0.5 bonus as 50, with the nether spell
        // name as the school.
        result.add(
                Component.m_237110_(
                        "tooltip.goeticlegacy.spell_effects.damage",
                        ItemStack.f_41584_.format(NetherScrollEffects.SPELL_DAMAGE_BONUS * 100.0D),
                        Component.m_237115_("spell.goety.nether")
                ).m_130940_(ChatFormatting.BLUE)
        );
        return result;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Rejects every other slot and the cosmetic variant of the scroll slot, so the effects
        // come only from a real scroll slot.
        return "goeticlegacy_scroll".equals(slotContext.identifier()) && !slotContext.cosmetic();
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (slotContext.entity() instanceof ServerPlayer player) {
            // Syncs while the curio ticks, in addition to the player tick handler in
            // NetherScrollEffects.
            NetherScrollEffects.refresh(player);
        }
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        if (slotContext.entity() instanceof ServerPlayer player) {
            // Re-syncs when the scroll is taken out of the slot as well.
            NetherScrollEffects.refresh(player);
        }
    }
}
