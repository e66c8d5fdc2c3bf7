/*
 * Defines the rampaging scroll curio, which fits only the non-cosmetic goeticlegacy_scroll slot
 * and grants an ADDITION modifier to servant final damage under DAMAGE. That is the same UUID that
 * RampagingScrollEffects.refresh maintains. Curio ticks and unequipping call that refresh, and the
 * tooltip hides the line for this modifier.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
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
    * Key of the correction toggle read by RampagingScrollEffects.corrected.
    */
   public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "rampaging_scroll");
   /**
    * Shared with RampagingScrollEffects, so both routes set one modifier rather than two.
    */
   public static final UUID DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a521");

   public RampagingScrollItem() {
      super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
   }

   /**
    * Works on a copy, dropping the plus line whose amount equals rampagingDamage in item tooltip
    * number format and whose attribute is the servant final damage multiplier; if only curios slot
    * headers or blank lines remain, an empty list hides the block entirely.
    */
   public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
      List<Component> result = new ArrayList<>(tooltips);
      result.removeIf(
         line -> {
            ComponentContents contents = line.m_214077_();
            return contents instanceof TranslatableContents text
               && text.m_237508_().equals("attribute.modifier.plus.0")
               && text.m_237523_().length == 2
               && ItemStack.f_41584_.format(Config.read(Config.SCROLLS.rampagingDamage)).equals(text.m_237523_()[0])
               && text.m_237523_()[1] instanceof Component name
               && name.m_214077_() instanceof TranslatableContents attribute
               && attribute.m_237508_().equals("attribute.goeticlegacy.servant_final_damage_multiplier");
         }
      );
      boolean hasRows = result.stream().anyMatch(line -> {
         ComponentContents lineContents = line.m_214077_();
         return !(lineContents instanceof TranslatableContents text && text.m_237508_().startsWith("curios.modifiers.")) && !line.getString().isBlank();
      });
      return hasRows ? result : List.of();
   }

   /**
    * Cosmetic slots and every other slot type are refused.
    */
   public boolean canEquip(SlotContext context, ItemStack stack) {
      return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
   }

   @Override
   public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext context, UUID slotId, ItemStack stack) {
      // Builds a new modifier on each call from the current config value; outside an allowed slot
      // it grants nothing.
      return this.canEquip(context, stack)
         ? ImmutableMultimap.of(
            ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
            new AttributeModifier(DAMAGE, "rampaging_scroll_damage", Config.read(Config.SCROLLS.rampagingDamage), AttributeModifier.Operation.ADDITION)
         )
         : ImmutableMultimap.of();
   }

   /**
    * For server players, each curio tick lets refresh repair or remove the DAMAGE modifier.
    */
   public void curioTick(SlotContext context, ItemStack stack) {
      if (context.entity() instanceof ServerPlayer player) {
         RampagingScrollEffects.refresh(player);
      }
   }

   public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
      if (context.entity() instanceof ServerPlayer player) {
         RampagingScrollEffects.refresh(player);
      }
   }
}
