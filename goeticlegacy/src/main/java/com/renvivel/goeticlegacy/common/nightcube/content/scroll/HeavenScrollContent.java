/*
 * Provides the Night Cube scroll entry that grants flight while the player has a soul container
 * and charges soul energy while they fly. Flight is granted and revoked through
 * NightCubeContentHandler under the "heaven_scroll" source. Per-player tick counts in a weak map
 * time each charge. Running short of energy stops the current flight, and onRemoved revokes flight
 * for good.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class HeavenScrollContent implements INightCubeContent {

   public static final HeavenScrollContent INSTANCE = new HeavenScrollContent();
   private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
      "enigmaticlegacy",
      "heaven_scroll"
   );
   /**
    * Ticks flown since the last charge, per player; weak keys let entries go once a player object
    * is no longer referenced elsewhere.
    */
   private final WeakHashMap<Player, Integer> tickAccumulator = new WeakHashMap<>();
   private static final String FLIGHT_SOURCE = "heaven_scroll";

   public static void register() {
      NightCubeContentHandler.register(INSTANCE);
   }

   @Override
   public boolean matches(ItemStack stack) {
      ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
      return id != null && id.equals(ID);
   }

   @Override
   public ResourceLocation getItemId() {
      return ID;
   }

   @Override
   public NightCubeTooltip.SlotType getSlotType() {
      return NightCubeTooltip.SlotType.SCROLL;
   }

   @Override
   public void tick(Player player, ItemStack stack) {
      // Creative and spectator players are skipped entirely: no charge, and no grant or revoke.
      if (!player.m_9236_().f_46443_ && !player.m_7500_() && !player.m_5833_()) {
         boolean hasContainer = GoetySoulEnergyHelper.hasSoulContainer(player);
         if (!hasContainer) {
            this.tickAccumulator.remove(player);
            NightCubeContentHandler.revokeFlight(player, "heaven_scroll");
         } else {
            int checkInterval = Config.HEAVEN_SCROLL.checkInterval.get();
            // Only active flight accumulates ticks and costs energy; merely having flight
            // available is free.
            if (player.m_150110_().f_35935_) {
               int tick = this.tickAccumulator.getOrDefault(player, 0) + 1;
               this.tickAccumulator.put(player, tick);
               if (tick >= checkInterval) {
                  this.tickAccumulator.put(player, 0);
                  int maxSoul = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
                  double percentCost = Config.HEAVEN_SCROLL.soulCostPercentPerSecond.get();
                  int fixedCost = Config.HEAVEN_SCROLL.soulCostFixedPerSecond.get();
                  double totalPerSecond = maxSoul * percentCost + fixedCost;
                  // Per-second cost scaled to the check interval and rounded up, e.g. max soul
                  // 1000, percent 0.01 and fixed 2 give 12 per second; with a 10-tick interval,
                  // ceil(12 * 10 / 20) = 6 per check.
                  int costPerCheck = (int)Math.ceil(totalPerSecond * checkInterval / 20.0);
                  int currentSoul = GoetySoulEnergyHelper.getSoulEnergy(player);
                  if (currentSoul >= costPerCheck) {
                     GoetySoulEnergyHelper.consumeSoulEnergy(player, costPerCheck);
                  } else {
                     // Running short stops the current flight and resyncs abilities to the client,
                     // but flight stays granted below, so the player can take off again.
                     player.m_150110_().f_35935_ = false;
                     player.m_6885_();
                  }
               }

               NightCubeContentHandler.grantFlight(player, "heaven_scroll");
            } else {
               // Landing resets the counter, so a partial interval never carries over to the next
               // flight.
               this.tickAccumulator.put(player, 0);
               NightCubeContentHandler.grantFlight(player, "heaven_scroll");
            }
         }
      }
   }

   @Override
   public void onRemoved(Player player, ItemStack stack) {
      if (!player.m_9236_().f_46443_) {
         this.tickAccumulator.remove(player);
         NightCubeContentHandler.revokeFlight(player, "heaven_scroll");
      }
   }

   @Override
   public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
      // Truncated to a whole percent, e.g. 0.015 shows as 1%.
      int percent = (int)(Config.HEAVEN_SCROLL.soulCostPercentPerSecond.get() * 100.0);
      int fixed = Config.HEAVEN_SCROLL.soulCostFixedPerSecond.get();
      tooltip.add(
         NightCubeTooltip.SlotType.SCROLL,
         Component.m_237115_("nightcube.scroll.heaven.title"),
         Component.m_237115_("nightcube.scroll.heaven.line1"),
         Component.m_237110_(
            "nightcube.scroll.heaven.line2",
            Component.m_237113_(percent + "%").m_130940_(ChatFormatting.GOLD),
            Component.m_237113_("" + fixed).m_130940_(ChatFormatting.GOLD)
         )
      );
   }
}
