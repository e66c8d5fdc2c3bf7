/*
 * Grants the thunder scroll's storm spell damage bonus on the server by keeping one SPELL_DAMAGE
 * modifier on the player's storm school damage multiplier attribute. Each player tick adds or
 * updates it while the player is alive and wears the scroll, and removes it otherwise. Logout
 * removes it as well.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ThunderScrollEffects {
   public static final double SPELL_DAMAGE_BONUS = 0.5;
   /**
    * Fixed UUID so the modifier is found and replaced rather than stacked.
    */
   public static final UUID SPELL_DAMAGE = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a536");

   private ThunderScrollEffects() {
   }

   public static boolean equipped(ServerPlayer player) {
      // Searches the goeticlegacy_scroll curio slot for any stack whose item is a
      // ThunderScrollItem.
      return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof ThunderScrollItem).isPresent();
   }

   public static void refresh(ServerPlayer player) {
      AttributeInstance attribute = player.m_21051_((Attribute)ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("storm").get());
      if (attribute != null) {
         // Dead players lose the bonus too; the modifier is replaced only when missing or when its
         // amount or operation no longer match thunderSpellDamage.
         if (player.m_6084_() && equipped(player)) {
            AttributeModifier current = attribute.m_22111_(SPELL_DAMAGE);
            if (current == null
               || current.m_22218_() != Config.read(Config.SCROLLS.thunderSpellDamage)
               || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
               // Removal first, so the new modifier never collides with an old one under the same
               // UUID.
               attribute.m_22120_(SPELL_DAMAGE);
               attribute.m_22118_(new AttributeModifier(SPELL_DAMAGE, "thunder_scroll_storm_spell_damage", Config.read(Config.SCROLLS.thunderSpellDamage), AttributeModifier.Operation.ADDITION));
            }
         } else {
            attribute.m_22120_(SPELL_DAMAGE);
         }
      }
   }

   @SubscribeEvent
   public static void tick(TickEvent.PlayerTickEvent event) {
      // END phase only and server players only, so refresh runs once per player tick.
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         refresh(player);
      }
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         // Same storm attribute lookup as refresh; a player without it is skipped.
         AttributeInstance attribute = player.m_21051_((Attribute)ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("storm").get());
         if (attribute != null) {
            attribute.m_22120_(SPELL_DAMAGE);
         }
      }
   }
}
