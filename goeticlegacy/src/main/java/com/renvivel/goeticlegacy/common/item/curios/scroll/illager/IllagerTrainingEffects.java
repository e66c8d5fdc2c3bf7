/*
 * Turns completed illager trainings into player bonuses while the illager scroll with correction
 * is equipped. trained records a finished training through IllagerTrainingProgress.record and
 * refreshes the player at once. tick refreshes the player every 20 f_19797_ values and sends a
 * PacketIllagerTraining only when it differs from the last one sent. refresh keeps a HEALTH
 * modifier (MULTIPLY_TOTAL) and an "ill" spell-school modifier (ADDITION) in line with the
 * rewards, while playerDamageMultiplier is read per hit. SENT is cleared on login, respawn,
 * dimension change, clone and logout to force a resend, and logout also removes both modifiers.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll.illager;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.curios.scroll.IllagerScrollItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.scroll.PacketIllagerTraining;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(
   modid = "goeticlegacy"
)
public final class IllagerTrainingEffects {
   public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "illager_scroll");
   /**
    * Fixed ids let each refresh find and replace its own modifier instead of stacking a new one.
    */
   private static final UUID HEALTH = UUID.fromString("57e40f01-ef2e-47cf-a126-92906fec3001");
   private static final UUID SPELL = UUID.fromString("57e40f01-ef2e-47cf-a126-92906fec3002");
   /**
    * Last packet sent to each player, with weak keys; a missing entry forces the next tick to
    * send.
    */
   private static final Map<ServerPlayer, PacketIllagerTraining> SENT = new WeakHashMap<>();

   private IllagerTrainingEffects() {
   }

   /**
    * False when m_6084_ is false, when no illager scroll curio is found, or when correction is
    * off.
    */
   public static boolean corrected(Player player) {
      return player.m_6084_()
         && ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof IllagerScrollItem)
            .map(c -> c.correctionEnabled(CORRECTION))
            .orElse(false);
   }

   /**
    * Example: 10 trainings give weight 10, so the multiplier is 1 + 0.1 + 0.4 = 1.5. DISMISSED and
    * thunder-chain sources always get 1.0.
    */
   public static double playerDamageMultiplier(Player player, DamageSource source) {
      return !source.m_276093_(ModDamageSource.DISMISSED) && !ChainDamageSource.isThunderChain(source) && corrected(player)
         ? 1.0 + IllagerTrainingMath.rewards(IllagerTrainingProgress.count(player)).playerDamage()
         : 1.0;
   }

   @SubscribeEvent
   public static void trained(LivingConversionEvent.Post event) {
      if (event.getEntity() instanceof AbstractIllagerServant original
         && !original.m_9236_().f_46443_
         && original.isTraining()
         && original.getTrainTime() >= original.getTotalTrainTime()
         && original.getCurrentTrain().equals(event.getOutcome().m_6095_().m_20675_())
         && original.getTrueOwner() instanceof ServerPlayer owner
         && event.getOutcome() instanceof IOwned converted
         && converted.getTrueOwner() != null
         && owner.m_20148_().equals(converted.getTrueOwner().m_20148_())) {
         ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(event.getOutcome().m_6095_());
         if (type != null && IllagerTrainingProgress.record(owner, type)) {
            // Dropping the cached packet makes the next periodic tick resend the updated history.
            SENT.remove(owner);
            refresh(owner);
         }
      }
   }

   @SubscribeEvent
   public static void tick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         if (event.player instanceof ServerPlayer player) {
            if (player.f_19797_ % 20 == 0) {
               refresh(player);
               PacketIllagerTraining packet = new PacketIllagerTraining(
                  player.m_20148_(), corrected(player), IllagerTrainingProgress.history(player)
               );
               // Only resend on change, plus once shortly after the player starts ticking
               if (!packet.equals(SENT.get(player)) || player.f_19797_ == 40) {
                  ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
                  SENT.put(player, packet);
               }
            }
         }
      }
   }

   private static void refresh(Player player) {
      // Without correction the count is treated as 0, and rewards(0) is all zeros, so refresh
      // removes both modifiers.
      IllagerTrainingMath.Rewards rewards = IllagerTrainingMath.rewards(corrected(player) ? IllagerTrainingProgress.count(player) : 0);
      modifier(player, Attributes.f_22276_, HEALTH, rewards.playerHealth(), AttributeModifier.Operation.MULTIPLY_TOTAL);
      RegistryObject<Attribute> spell = ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("ill");
      if (spell != null) {
         modifier(player, spell.get(), SPELL, rewards.spellDamage(), AttributeModifier.Operation.ADDITION);
      }

      // Keeps m_21223_ from staying above m_21233_ after the modifiers change.
      if (player.m_21223_() > player.m_21233_()) {
         player.m_21153_(player.m_21233_());
      }
   }

   /**
    * Acts only when the value or the operation differs, compared exactly; it removes the old
    * modifier, then adds the new one unless value is 0.
    */
   private static void modifier(Player player, Attribute attribute, UUID id, double value, AttributeModifier.Operation operation) {
      AttributeInstance instance = player.m_21051_(attribute);
      if (instance != null) {
         AttributeModifier current = instance.m_22111_(id);
         if (current == null || current.m_22218_() != value || current.m_22217_() != operation) {
            if (current != null) {
               instance.m_22120_(id);
            }

            if (value != 0.0) {
               instance.m_22118_(new AttributeModifier(id, "goeticlegacy:illager_training", value, operation));
            }
         }
      }
   }

   @SubscribeEvent
   public static void clone(PlayerEvent.Clone event) {
      // Copies progress to the new player entity and clears both cache entries, so the replacement
      // gets a fresh packet.
      IllagerTrainingProgress.copy(event.getOriginal(), event.getEntity());
      if (event.getOriginal() instanceof ServerPlayer original) {
         SENT.remove(original);
      }

      if (event.getEntity() instanceof ServerPlayer replacement) {
         SENT.remove(replacement);
      }
   }

   @SubscribeEvent
   public static void login(PlayerEvent.PlayerLoggedInEvent event) {
      invalidate(event.getEntity());
   }

   @SubscribeEvent
   public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
      invalidate(event.getEntity());
   }

   @SubscribeEvent
   public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      invalidate(event.getEntity());
   }

   private static void invalidate(Player player) {
      if (player instanceof ServerPlayer serverPlayer) {
         SENT.remove(serverPlayer);
      }
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      invalidate(event.getEntity());
      // A value of 0 removes the modifiers without adding new ones.
      modifier(event.getEntity(), Attributes.f_22276_, HEALTH, 0.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
      RegistryObject<Attribute> spell = ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("ill");
      if (spell != null) {
         modifier(event.getEntity(), spell.get(), SPELL, 0.0, AttributeModifier.Operation.ADDITION);
      }
   }

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      SENT.clear();
   }
}
