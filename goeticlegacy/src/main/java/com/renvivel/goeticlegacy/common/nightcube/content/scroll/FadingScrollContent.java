/*
 * Provides the Night Cube scroll entry that periodically drops the aggro of nearby mobs on the
 * holder. The entry's tick runs a server-side sweep every configured number of ticks. The sweep
 * finds mobs in a configured radius and strips their targeting and movement toward the player. The
 * tooltip reports the same interval and radius from config.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class FadingScrollContent implements INightCubeContent {

   public static final FadingScrollContent INSTANCE = new FadingScrollContent();
   private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
      "enigmaticdelicacy",
      "fading_scroll"
   );

   public static void register() {
      NightCubeContentHandler.register(INSTANCE);
   }

   @Override
   public boolean matches(ItemStack stack) {
      ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
      // Builds a fresh location equal to ITEM_ID on each call, so both must keep the same
      // namespace and path.
      return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticdelicacy", "fading_scroll"));
   }

   @Override
   public ResourceLocation getItemId() {
      return ITEM_ID;
   }

   @Override
   public NightCubeTooltip.SlotType getSlotType() {
      return NightCubeTooltip.SlotType.SCROLL;
   }

   @Override
   public void tick(Player player, ItemStack stack) {
      int interval = Config.FADING_SCROLL.clearAggroIntervalTicks.get();
      // Uses the player's tick counter, so sweeps line up with the player's age rather than when
      // the scroll was equipped. The interval must be positive, since a zero interval makes the
      // modulo throw.
      if (player.f_19797_ % interval == 0) {
         this.clearAggro(player);
      }
   }

   private void clearAggro(Player player) {
      if (!player.m_9236_().f_46443_) {
         double radius = Config.FADING_SCROLL.clearAggroRadius.get();
         // The box is the player's bounding box inflated by the radius on every side, so it is a
         // cube, not a sphere. Candidates are mobs targeting the player, or mobs whose recorded
         // attacker has the player's UUID.
         List<Mob> mobs = player.m_9236_()
            .m_6443_(
               Mob.class,
               player.m_20191_().m_82400_(radius),
               candidate -> candidate.m_5448_() == player
                  || candidate.m_21188_() != null && candidate.m_21188_().m_20148_().equals(player.m_20148_())
            );

         for (Mob mob : mobs) {
            // Only mobs currently targeting the player are changed; a mob matched solely by the
            // UUID check passes the filter but is left as it is.
            if (mob.m_5448_() == player) {
               mob.m_6710_(null);
               mob.m_21561_(false);
               // Identity check on the recorded attacker; only then are both recorded references
               // cleared, so a mob hurt by someone else keeps that memory.
               if (mob.m_21188_() == player) {
                  mob.m_6703_(null);
                  mob.m_6598_(null);
               }

               mob.m_21561_(false);
               mob.m_21573_().m_26573_();
               if (!mob.m_9236_().f_46443_) {
                  mob.f_21345_.m_25373_();
                  mob.f_21346_.m_25373_();
               }

               mob.m_21573_().m_26573_();
               // Sets the move target to the mob's own position at speed 0, so any pending
               // movement stops after navigation was halted.
               mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0);
            }
         }
      }
   }

   @Override
   public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
      // Integer division truncates, e.g. 30 ticks shows as 1 second and 10 ticks as 0.
      int intervalSeconds = Config.FADING_SCROLL.clearAggroIntervalTicks.get() / 20;
      int radius = Config.FADING_SCROLL.clearAggroRadius.get().intValue();
      tooltip.add(
         NightCubeTooltip.SlotType.SCROLL,
         Component.m_237115_("nightcube.scroll.fading.title"),
         Component.m_237110_(
            "nightcube.scroll.fading.line1", Component.m_237113_("" + intervalSeconds).m_130940_(ChatFormatting.GOLD)
         ),
         Component.m_237110_("nightcube.scroll.fading.line2", Component.m_237113_("" + radius).m_130940_(ChatFormatting.GOLD))
      );
   }
}
