/*
 * Rebuilds GRANTS on the server whenever m_129921_ is a multiple of 20. In each level, live
 * RaiderServants whose owner has the illager correction are grouped under a live leader in the
 * same level within RADIUS that has the same owner. A group of three or more that includes its
 * leader gives every member one shared Grant. members revalidates a grant on each query, and
 * damageBonus and resistance map the count through IllagerTrainingMath tiers. Leaving the level,
 * the owner logging out and the server stopping all drop grants.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll.illager;

import com.Polarice3.Goety.common.entities.ally.illager.raider.RaiderServant;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(
   modid = "goeticlegacy"
)
public final class IllagerSquadEffects {
   public static final double RADIUS = 32.0;
   /**
    * Weak keys keep these entries from holding servants in memory; all members of one squad share
    * a single Grant instance.
    */
   private static final Map<RaiderServant, IllagerSquadEffects.Grant> GRANTS = new WeakHashMap<>();

   private IllagerSquadEffects() {
   }

   @SubscribeEvent
   public static void tick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         if (server != null) {
            if (server.m_129921_() % 20 == 0) {
               // Cleared before each rebuild, so a squad that no longer qualifies loses its grant
               // at the next rebuild.
               GRANTS.clear();

               for (ServerLevel level : server.m_129785_()) {
                  Map<RaiderServant, List<RaiderServant>> groups = new HashMap<>();

                  for (Entity found : level.m_8583_()) {
                     if (found instanceof RaiderServant member && member.m_6084_()) {
                        ServantAttackAttribution attribution = ServantAttackAttribution.of(member);
                        if (attribution != null && IllagerTrainingEffects.corrected(attribution.owner())) {
                           RaiderServant leader = member.isLeader() ? member : member.getLeader();
                           // 1024 is the squared squad radius
                           if (leader != null
                              && leader.m_6084_()
                              && leader.isLeader()
                              && leader.m_9236_() == level
                              && !(leader.m_20280_(member) > 1024.0)) {
                              ServantAttackAttribution leaderAttribution = ServantAttackAttribution.of(leader);
                              // Owners are compared by UUID, so the member and the leader must
                              // belong to the same player.
                              if (leaderAttribution != null && leaderAttribution.owner().m_20148_().equals(attribution.owner().m_20148_())) {
                                 groups.computeIfAbsent(leader, ignored -> new ArrayList<>()).add(member);
                              }
                           }
                        }
                     }
                  }

                  groups.forEach((leader, members) -> {
                     // contains(leader) requires the leader to have passed the member filter too,
                     // and it counts toward the three. Example: a leader plus two followers gives
                     // 3, for 0.15 damage.
                     if (members.size() >= 3 && members.contains(leader)) {
                        ServantAttackAttribution leaderAttribution = ServantAttackAttribution.of(leader);
                        if (leaderAttribution != null) {
                           // expires sits 25 past the level's current m_46467_ value; members
                           // returns 0 once that value is passed, so a grant that is not renewed
                           // lapses.
                           IllagerSquadEffects.Grant grant = new IllagerSquadEffects.Grant(
                              leaderAttribution.owner().m_20148_(), leader.m_20148_(), level.m_46467_() + 25L, members.size()
                           );

                           for (RaiderServant member : members) {
                              GRANTS.put(member, grant);
                           }
                        }
                     }
                  });
               }
            }
         }
      }
   }

   /**
    * Rechecks the grant against current state: the same leader by UUID, still a live leader in the
    * same level, within range, the same owner for both, and the owner still corrected. Any
    * mismatch returns 0; otherwise it returns the count stored at the last rebuild.
    */
   private static int members(LivingEntity entity) {
      if (entity instanceof RaiderServant member && member.m_6084_()) {
         IllagerSquadEffects.Grant grant = GRANTS.get(member);
         if (grant == null || member.m_9236_().m_46467_() > grant.expires) {
            return 0;
         } else {
            RaiderServant leader = member.isLeader() ? member : member.getLeader();
            if (leader != null && leader.m_6084_() && leader.isLeader() && leader.m_9236_() == member.m_9236_()) {
               if (leader.m_20148_().equals(grant.leader) && !(leader.m_20280_(member) > 1024.0)) {
                  ServantAttackAttribution memberAttribution = ServantAttackAttribution.of(member);
                  ServantAttackAttribution leaderAttribution = ServantAttackAttribution.of(leader);
                  return memberAttribution != null
                        && leaderAttribution != null
                        && grant.owner.equals(memberAttribution.owner().m_20148_())
                        && grant.owner.equals(leaderAttribution.owner().m_20148_())
                        && IllagerTrainingEffects.corrected(memberAttribution.owner())
                     ? grant.members
                     : 0;
               } else {
                  return 0;
               }
            } else {
               return 0;
            }
         }
      } else {
         return 0;
      }
   }

   /**
    * Example: a grant of 6 members gives 0.3.
    */
   public static double damageBonus(LivingEntity entity) {
      return IllagerTrainingMath.squadDamage(members(entity));
   }

   public static double resistance(LivingEntity entity) {
      return IllagerTrainingMath.squadResistance(members(entity));
   }

   @SubscribeEvent
   public static void left(EntityLeaveLevelEvent event) {
      if (event.getEntity() instanceof RaiderServant member) {
         GRANTS.remove(member);
      }
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      UUID owner = event.getEntity().m_20148_();
      GRANTS.values().removeIf(grant -> grant.owner.equals(owner));
   }

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      GRANTS.clear();
   }

   private record Grant(UUID owner, UUID leader, long expires, int members) {
   }
}
