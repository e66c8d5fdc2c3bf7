/*
 * Provides the scroll entry for the Night Cube: it matches the item by registry id and reacts to
 * damage events with wind spells. Falls on the player trigger a cushion. Hits on servants can
 * trigger a wind horn, an empowered cyclone or a wind blast. Hits dealt by the player or a servant
 * can trigger a razor wind. Every radius, duration, potency and chance is read from config when
 * the event fires and passes through applyStaffBonus. One Random field on the shared INSTANCE
 * serves every player's rolls.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.projectiles.AbstractCyclone;
import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.Polarice3.Goety.common.entities.projectiles.RazorWind;
import com.Polarice3.Goety.common.entities.projectiles.VoidSlash;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.wind.CushionSpell;
import com.Polarice3.Goety.common.magic.spells.wind.RazorWindSpell;
import com.Polarice3.Goety.common.magic.spells.wind.WindBlastSpell;
import com.Polarice3.Goety.common.magic.spells.wind.WindHornSpell;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.query.CuriosHelper;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class FabulousScrollContent implements INightCubeContent {

   /**
    * Single shared instance; register() hands it to NightCubeContentHandler, so all state in this
    * object is shared across players.
    */
   public static final FabulousScrollContent INSTANCE = new FabulousScrollContent();
   private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
      "enigmaticlegacy",
      "fabulous_scroll"
   );
   /**
    * Shared by all chance rolls in this class; nextFloat() is uniform in [0, 1).
    */
   private final Random random = new Random();

   public static void register() {
      NightCubeContentHandler.register(INSTANCE);
   }

   @Override
   public boolean matches(ItemStack stack) {
      // Matching is by registry key only, so any stack of that item matches whatever its NBT; an
      // unregistered item yields a null key and never matches.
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

   /**
    * The bonus applies if the staff is in either hand, not only the hand used for casting.
    */
   private boolean isHoldingWindStaff(Player player) {
      ItemStack mainHand = player.m_21205_();
      ItemStack offHand = player.m_21206_();
      return mainHand.m_41720_() == ModItems.WIND_STAFF.get() || offHand.m_41720_() == ModItems.WIND_STAFF.get();
   }

   private float applyStaffBonus(Player player, float value) {
      // Scales by the configured multiplier, e.g. radius 4.0 with multiplier 1.5 becomes 6.0;
      // chances scale too, so a chance of 0.7 becomes 1.05 and then always succeeds.
      return this.isHoldingWindStaff(player) ? value * Config.FABULOUS_SCROLL.staffBonusMultiplier.get().floatValue() : value;
   }

   private int applyStaffBonus(Player player, int value) {
      // Rounds to nearest rather than truncating, e.g. 3 * 1.5 = 4.5 becomes 5 and 1 * 1.5 becomes
      // 2.
      return this.isHoldingWindStaff(player) ? Math.round(value * Config.FABULOUS_SCROLL.staffBonusMultiplier.get().floatValue()) : value;
   }

   @Override
   public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
      DamageSource source = event.getSource();
      // The source is compared by identity with one shared source from the player's damage
      // sources. Any other source, or a client-side level, leaves the event untouched.
      if (source == player.m_269291_().m_268989_() && player.m_9236_() instanceof ServerLevel) {
         ServerLevel serverLevel = (ServerLevel)player.m_9236_();
         // Starts from the spell's own default stats and overrides only radius and duration, so
         // other stats keep their defaults.
         SpellStat stat = new CushionSpell().defaultStats()
            .setRadius(this.applyStaffBonus(player, Config.FABULOUS_SCROLL.cushionRadius.get().floatValue()))
            .setDuration(this.applyStaffBonus(player, Config.FABULOUS_SCROLL.cushionDuration.get().intValue()));
         new CushionSpell().SpellResult(serverLevel, player, player.m_21205_(), stat);
         // The cushion does not cancel the hit; the amount is scaled instead, e.g. 8 damage with
         // multiplier 0.25 becomes 2.
         event.setAmount(event.getAmount() * Config.FABULOUS_SCROLL.fallDamageMultiplier.get().floatValue());
      }
   }

   @Override
   public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
      LivingEntity servant = event.getEntity();
      if (servant.m_9236_() instanceof ServerLevel) {
         ServerLevel serverLevel = (ServerLevel)servant.m_9236_();
         // Compares the pending amount with the servant's current health, so the wind horn fires
         // only on a hit that would reach zero. It is cast from the servant's position, not the
         // player's.
         if (event.getAmount() >= servant.m_21223_()) {
            SpellStat stat = new WindHornSpell().defaultStats()
               .setRadius(this.applyStaffBonus(player, Config.FABULOUS_SCROLL.windHornRadius.get().floatValue()))
               .setDuration(this.applyStaffBonus(player, Config.FABULOUS_SCROLL.windHornDuration.get().intValue()))
               .setPotency(this.applyStaffBonus(player, Config.FABULOUS_SCROLL.windHornPotency.get().intValue()));
            new WindHornSpell().SpellResult(serverLevel, servant, player.m_21205_(), stat);
         }

         // The cyclone needs a living attacker to aim at; projectiles or environmental damage with
         // no living causing entity skip this roll but can still roll the wind blast.
         LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity ? (LivingEntity)event.getSource().m_7639_() : null;
         // The three effects roll independently, so one hit can trigger the horn, the cyclone and
         // the blast together.
         if (attacker != null && this.random.nextFloat() < this.applyStaffBonus(player, Config.FABULOUS_SCROLL.cycloneChance.get().floatValue())) {
            int potency = this.applyStaffBonus(player, Config.FABULOUS_SCROLL.cyclonePotency.get().intValue());
            int duration = this.applyStaffBonus(player, Config.FABULOUS_SCROLL.cycloneDuration.get().intValue());
            float radius = this.applyStaffBonus(player, Config.FABULOUS_SCROLL.cycloneRadius.get().floatValue());
            // Potency, duration and radius passed here already include the staff multiplier, and
            // spawnEmpoweredCyclone adds a further flat staff bonus on top.
            this.spawnEmpoweredCyclone(serverLevel, player, servant, attacker, potency, duration, radius);
         }

         if (this.random.nextFloat() < this.applyStaffBonus(player, Config.FABULOUS_SCROLL.windBlastChance.get().floatValue())) {
            SpellStat stat = new WindBlastSpell().defaultStats()
               .setRange(this.applyStaffBonus(player, Config.FABULOUS_SCROLL.windBlastRange.get().intValue()))
               .setPotency(0);
            new WindBlastSpell().SpellResult(serverLevel, servant, player.m_21205_(), stat);
         }
      }
   }

   @Override
   public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
      LivingEntity target = event.getEntity();
      if (player.m_9236_() instanceof ServerLevel) {
         ServerLevel serverLevel = (ServerLevel)player.m_9236_();
         // The null check comes after the level check, so a null target on a client level simply
         // falls through.
         if (target == null) {
            return;
         }

         // Hits whose direct entity is a razor wind, cyclone or void slash never roll. Without
         // this, a razor wind spawned here could trigger another on its own hits. Cyclones spawned
         // by this class are covered too.
         if (!(event.getSource().m_7640_() instanceof RazorWind)
            && !(event.getSource().m_7640_() instanceof Cyclone)
            && !(event.getSource().m_7640_() instanceof VoidSlash)) {
            LivingEntity caster = player;
            // When the direct hitter is a servant owned by this player, the razor wind is cast
            // from that servant instead of the player.
            if (event.getSource().m_7640_() instanceof IServant && GoetyServantHelper.getOwnerPlayer((IServant)event.getSource().m_7640_()) == player) {
               caster = (LivingEntity)event.getSource().m_7640_();
            }

            float chance = this.applyStaffBonus(player, Config.FABULOUS_SCROLL.playerRazorChance.get().floatValue());
            if (this.random.nextFloat() < chance) {
               // Potency derives from the dealt damage and truncates before the staff bonus, e.g.
               // 10 damage at ratio 0.5 gives 5, which rounds to 8 with a 1.5 staff multiplier;
               // hits under 1/ratio give potency 0.
               int potency = (int)(event.getAmount() * Config.FABULOUS_SCROLL.playerRazorDamageRatio.get().floatValue());
               potency = this.applyStaffBonus(player, potency);
               SpellStat stat = new RazorWindSpell()
                  .defaultStats()
                  .setRadius(this.applyStaffBonus(player, Config.FABULOUS_SCROLL.playerRazorRadius.get().floatValue()))
                  .setPotency(potency);
               new RazorWindSpell().SpellResult(serverLevel, caster, player.m_21205_(), stat);
            }
         }
      }
   }

   @Override
   public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
      LivingEntity target = event.getEntity();
      // The causing entity is taken as the servant without checking that it is one; this hook
      // relies on its caller to have routed only servant hits here.
      LivingEntity servant = event.getSource().m_7639_() instanceof LivingEntity ? (LivingEntity)event.getSource().m_7639_() : null;
      if (servant != null && servant.m_9236_() instanceof ServerLevel) {
         ServerLevel serverLevel = (ServerLevel)servant.m_9236_();
         if (!(event.getSource().m_7640_() instanceof RazorWind)
            && !(event.getSource().m_7640_() instanceof Cyclone)
            && !(event.getSource().m_7640_() instanceof VoidSlash)) {
            float chance = this.applyStaffBonus(player, Config.FABULOUS_SCROLL.servantRazorChance.get().floatValue());
            if (this.random.nextFloat() < chance) {
               // Same derivation as the player path but with the servant ratio, e.g. 6 damage at
               // ratio 0.5 gives potency 3.
               int potency = (int)(event.getAmount() * Config.FABULOUS_SCROLL.servantRazorDamageRatio.get().floatValue());
               potency = this.applyStaffBonus(player, potency);
               SpellStat stat = new RazorWindSpell()
                  .defaultStats()
                  .setRadius(this.applyStaffBonus(player, Config.FABULOUS_SCROLL.servantRazorRadius.get().floatValue()))
                  .setPotency(potency);
               new RazorWindSpell().SpellResult(serverLevel, servant, player.m_21205_(), stat);
            }
         }
      }
   }

   /**
    * Builds one cyclone owned by the player, spawns it at the servant and aims it at the attacker.
    * Stats are scaled by the staff and, when a focus is enchanted, by the owner's enchantment
    * levels.
    */
   private void spawnEmpoweredCyclone(
      ServerLevel level, Player owner, LivingEntity source, LivingEntity target, int basePotency, int baseDuration, float baseRadius
   ) {
      int maxCount = Config.FABULOUS_SCROLL.cycloneMaxCount.get();
      // A maxCount of zero or less disables the cap. Otherwise it counts cyclones owned by this
      // player within 64 blocks of the servant's bounding box and spawns nothing once the cap is
      // reached.
      if (maxCount > 0) {
         int existing = level.m_6443_(
               AbstractCyclone.class, source.m_20191_().m_82400_(64.0), c -> c.getTrueOwner() == owner
            )
            .size();
         if (existing >= maxCount) {
            return;
         }
      }

      // Unit vector from the servant to the attacker, giving the launch direction.
      Vec3 toTarget = target.m_20182_().m_82546_(source.m_20182_()).m_82541_();
      double directionX = toTarget.f_82479_;
      double directionY = toTarget.f_82480_;
      double directionZ = toTarget.f_82481_;
      Object cyclone;
      // Either of the two owner checks swaps in a fire tornado; both types are handled through
      // AbstractCyclone below.
      if (CuriosFinder.hasUnholySet(owner) || CuriosHelper.hasHalo(owner)) {
         cyclone = new FireTornado(level, owner, directionX, directionY, directionZ);
      } else {
         cyclone = new Cyclone(level, owner, directionX, directionY, directionZ);
      }

      // This flat +1 stacks on the multiplier already applied by the caller, e.g. radius 2.0 with
      // multiplier 1.5 becomes 3.0 and then 4.0.
      if (this.isHoldingWindStaff(owner)) {
         baseRadius++;
         basePotency++;
      }

      // Potency and duration multiply by level+1 while radius adds level/10, e.g. potency 5 with
      // potency level 2 becomes 15 and radius 4.0 with radius level 3 becomes 4.3.
      if (WandUtil.enchantedFocus(owner)) {
         int potencyLevel = WandUtil.getPotencyLevel(owner) + 1;
         int durationLevel = WandUtil.getLevels(ModEnchantments.DURATION.get(), owner) + 1;
         float radiusLevel = WandUtil.getLevels(ModEnchantments.RADIUS.get(), owner) / 10.0F;
         basePotency *= potencyLevel;
         baseDuration *= durationLevel;
         baseRadius += radiusLevel;
         int velocity = 1 + WandUtil.getLevels(ModEnchantments.VELOCITY.get(), owner);
         ((AbstractCyclone)cyclone).setBoltSpeed(velocity);
      } else {
         ((AbstractCyclone)cyclone).setBoltSpeed(1);
      }

      ((AbstractCyclone)cyclone).setOwner(owner);
      ((AbstractCyclone)cyclone).setTarget(target);
      ((AbstractCyclone)cyclone).setDamage(basePotency);
      ((AbstractCyclone)cyclone).setTotalLife(baseDuration);
      ((AbstractCyclone)cyclone).setSize(baseRadius);
      // The spawn point sits half a look vector ahead of the servant in x and z and 0.2 below its
      // eye height.
      Vec3 lookVec = source.m_20252_(1.0F);
      ((AbstractCyclone)cyclone).m_6034_(
         source.m_20185_() + lookVec.f_82479_ / 2.0,
         source.m_20188_() - 0.2,
         source.m_20189_() + lookVec.f_82481_ / 2.0
      );
      // The entity joins the level before the sound plays from the cyclone's position.
      level.m_7967_((Entity)cyclone);
      ((AbstractCyclone)cyclone).m_5496_(ModSounds.WIND.get(), 1.0F, 1.0F);
   }

   @Override
   public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
      // Truncated percentage shown as a bonus, e.g. a multiplier of 1.5 gives "+50%" and 1.25
      // gives "+25%".
      int staffBonusPct = (int)((Config.FABULOUS_SCROLL.staffBonusMultiplier.get() - 1.0) * 100.0);
      Component para3 = Component.m_237115_("nightcube.scroll.fabulous.line_para3_prefix")
         .m_7220_(Component.m_237113_("+" + staffBonusPct + "%").m_130940_(ChatFormatting.GOLD))
         .m_7220_(Component.m_237115_("nightcube.scroll.fabulous.line_para3_suffix"));
      tooltip.add(
         NightCubeTooltip.SlotType.SCROLL,
         Component.m_237115_("nightcube.scroll.fabulous.title"),
         Component.m_237119_(),
         Component.m_237115_("nightcube.scroll.fabulous.line_para1"),
         Component.m_237119_(),
         Component.m_237115_("nightcube.scroll.fabulous.line_para2"),
         Component.m_237119_(),
         para3
      );
   }
}
