/*
 * Defines the thunder scroll curio, which fits only the non-cosmetic goeticlegacy_scroll slot.
 * Through SchoolAccessoryEffectProvider it grants storm-school servants damage and resistance
 * bonuses. Its tooltip merges those effects with the storm spell damage line that
 * ThunderScrollEffects applies.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.tooltip.CurioEffectTooltip;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.servant.effect.SchoolAccessoryEffectProvider;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;

public final class ThunderScrollItem extends Item implements SchoolAccessoryEffectProvider {
   public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "thunder_scroll");

   /**
    * Built fresh on each call so current config values are read; both entries target only the
    * STORM school.
    */
   private static List<ServantSchoolEffect> schoolEffects() {
      return List.of(
         new ServantSchoolEffect(
            new ResourceLocation("goeticlegacy", "thunder_scroll/servant_damage"),
            Set.of(ServantSchool.STORM),
            ServantSchoolEffect.Kind.DAMAGE,
            Config.read(Config.SCROLLS.thunderServantDamage)
         ),
         new ServantSchoolEffect(
            new ResourceLocation("goeticlegacy", "thunder_scroll/servant_resistance"),
            Set.of(ServantSchool.STORM),
            ServantSchoolEffect.Kind.RESISTANCE,
            Config.read(Config.SCROLLS.thunderServantResistance)
         )
      );
   }

   @Override
   public boolean servantSchoolEffectsAvailable(ItemStack stack) {
      // Config.valuesAvailable gates both the school effects and the tooltip additions.
      return Config.valuesAvailable();
   }

   public ThunderScrollItem() {
      super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
   }

   public boolean canEquip(SlotContext context, ItemStack stack) {
      return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
   }

   /**
    * Both overloads ignore their argument and return the same config-driven list.
    */
   @Override
   public List<ServantSchoolEffect> servantSchoolEffects(ItemStack stack) {
      return schoolEffects();
   }

   @Override
   public List<ServantSchoolEffect> servantSchoolEffects(ItemEffectContext context) {
      return schoolEffects();
   }

   @Override
   public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
      // With config values unavailable, the incoming tooltip is returned unchanged instead of
      // reading config.
      if (!this.servantSchoolEffectsAvailable(stack)) {
         return tooltips;
      } else {
         List<Component> result = CurioEffectTooltip.merge(tooltips, stack, schoolEffects());
         // The storm line shows thunderSpellDamage, the same value ThunderScrollEffects.refresh
         // applies.
         return CurioEffectTooltip.spellDamageLine(result, stack, "storm", Config.read(Config.SCROLLS.thunderSpellDamage));
      }
   }
}
