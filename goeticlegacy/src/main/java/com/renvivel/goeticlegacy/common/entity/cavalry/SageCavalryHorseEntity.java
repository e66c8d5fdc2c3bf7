/*
 * Pairs this horse with a SageCavalryEntity rider and an optional owner, keeping rider id, owner
 * id, hostility and tier in synched entity data, while expiry, orphan ticks, lifespan and
 * dismissal live in plain fields saved to NBT. On the server, each m_8119_ call may first be
 * vetoed by CoreCavalry for core-marked horses, then hands control to SageCavalryService.tickHorse
 * unless a dismissal is running. Damage carrying ModDamageSource.DISMISSED is routed to
 * SageCavalryService.dismissPair. beginDismissal then pins health at zero until m_6153_ has
 * counted to 20 and calls finishDismissal. Movement goes through the SageCavalryMoveControl
 * installed in the constructor.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEnhancement;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSkinInteraction;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreCavalry;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SageCavalryHorseEntity extends Horse implements IOwned {
   /**
    * Defaults to false in m_8097_ and is set by setCoreProjection, including on load when
    * persistent data holds "StatueCoreSource"; nothing here clears it again.
    */
   private static final EntityDataAccessor<Boolean> CORE =
           SynchedEntityData.m_135353_(SageCavalryHorseEntity.class, EntityDataSerializers.f_135035_);
   public boolean coreProjectionMarked() {
      return this.f_19804_.m_135370_(CORE);
   }
   public void setCoreProjection() {
      this.f_19804_.m_135381_(CORE, true);
   }

   /**
    * An empty Optional means no owner or no rider; riderId and ownerId turn that into null.
    */
   private static final EntityDataAccessor<Optional<UUID>> OWNER_ID =
           SynchedEntityData.m_135353_(SageCavalryHorseEntity.class, EntityDataSerializers.f_135041_);
   private static final EntityDataAccessor<Optional<UUID>> RIDER_ID =
           SynchedEntityData.m_135353_(SageCavalryHorseEntity.class, EntityDataSerializers.f_135041_);
   /**
    * Defaults to true; setPair clears it, setNeutralPair sets it, and loading derives it from
    * whether an owner id was saved.
    */
   private static final EntityDataAccessor<Boolean> HOSTILE =
           SynchedEntityData.m_135353_(SageCavalryHorseEntity.class, EntityDataSerializers.f_135035_);
   /**
    * Holds CavalryTier.id(); cavalryTier() reads this synched copy, while the cavalryTier field is
    * what gets written to NBT.
    */
   private static final EntityDataAccessor<Integer> CAVALRY_TIER =
           SynchedEntityData.m_135353_(SageCavalryHorseEntity.class, EntityDataSerializers.f_135028_);
   private static final String NBT_OWNER = "CavalryOwner";
   private static final String NBT_RIDER = "CavalryRider";
   private static final String NBT_EXPIRES = "CavalryExpiresAt";
   private static final String NBT_ORPHAN = "CavalryOrphanTicks";
   private static final String NBT_TIER = "CavalryTier";
   private static final String NBT_DISMISSAL = "CavalryDismissal";

   /**
    * Once true, damage is refused, every health write becomes zero and the service tick is
    * skipped; it is saved so that a reload resumes the dismissal.
    */
   private boolean dismissing;
   private long expiresAt;
   /**
    * Counted up by orphanTick and reset whenever a pair is set or the rider is cleared; loading
    * clamps it to 0..40.
    */
   private int orphanTicks;
   private boolean limitedLifespan;
   /**
    * Kept non-negative by setLifespan and saved as "LifeTicks" only when positive.
    */
   private int lifespan;
   private CavalryTier cavalryTier = CavalryTier.PHASE_TWO;
   /**
    * While true, the end of each server tick re-applies summonYaw, so the facing set there wins
    * over any steering done by the service.
    */
   private boolean summonYawLocked;
   private float summonYaw;

   public SageCavalryHorseEntity(EntityType<? extends Horse> type, Level level) {
      super((EntityType) type, level);
      // steer and stopCavalryMovement cast f_21342_ to SageCavalryMoveControl, so replacing this
      // controller would make those casts fail.
      this.f_21342_ = new SageCavalryMoveControl(this);
      this.m_21530_();
   }

   /**
    * These are only starting values; setCavalryTier overwrites health, armor, toughness and the
    * f_22279_ value with configured or fixed ones.
    */
   public static AttributeSupplier.Builder createAttributes() {
      return Mob.m_21552_()
              .m_22268_(Attributes.f_22276_, 40.0)
              .m_22268_(Attributes.f_22279_, 0.3)
              .m_22268_(Attributes.f_22288_, 0.7)
              .m_22268_(Attributes.f_22284_, 8.0)
              .m_22268_(Attributes.f_22285_, 4.0);
   }

   /**
    * The empty body means nothing from the Horse version of m_8099_ runs.
    */
   @Override
   protected void m_8099_() {
   }

   @Override
   protected boolean m_7310_(Entity passenger) {
      // A core-marked horse accepts only the passenger CoreGuards.pairedVehicle approves, while
      // any other horse accepts only a SageCavalryEntity; both still need the superclass check to
      // pass.
      if (CoreGuards.marked(this)) {
         return CoreGuards.pairedVehicle(passenger, this) && super.m_7310_(passenger);
      }
      return passenger instanceof SageCavalryEntity && super.m_7310_(passenger);
   }

   @Override
   public InteractionResult m_6071_(Player player, InteractionHand hand) {
      // Delegates only for a passenger that is the recorded rider, names this horse as its mount
      // and shares its owner, where Objects.equals lets two null owners match; every other case
      // returns PASS.
      for (Entity passenger : this.m_20197_()) {
         if (passenger instanceof SageCavalryEntity rider
                 && rider.m_20148_().equals(this.riderId())
                 && this.m_20148_().equals(rider.mountId())
                 && Objects.equals(this.ownerId(), rider.getOwnerId())) {
            return StatueSkinInteraction.use(rider, player, hand);
         }
      }
      return InteractionResult.PASS;
   }

   @Override
   public void m_8119_() {
      // A false result from CoreCavalry.beforeHorseTick ends the call before super.m_8119_, so the
      // vetoed tick skips the inherited behaviour as well.
      if (!m_9236_().f_46443_ && !dismissing && !f_20890_
              && CoreGuards.marked(this)
              && !CoreCavalry.beforeHorseTick(this)) {
         return;
      }
      // The summon yaw lock is released once a core rider has left the AWAKENING state.
      if (!m_9236_().f_46443_
              && CoreGuards.marked(this)
              && m_146895_() instanceof SageCavalryEntity rider
              && rider.state() != StatueEntityState.AWAKENING) {
         unlockSummonYaw();
      }
      super.m_8119_();
      if (m_9236_().f_46443_ || m_213877_()) {
         return;
      }
      // Cleared on every tick of a dismissal so the horse stands still until m_6153_ finishes it.
      if (dismissing) {
         stopCavalryMovement();
         m_6710_(null);
         m_20256_(Vec3.f_82478_);
         return;
      }
      SageCavalryService.tickHorse(this);
      if (summonYawLocked) {
         applySummonYaw();
      }
   }

   void steer(Vec3 heading, double speed) {
      ((SageCavalryMoveControl) f_21342_).steer(heading, speed);
   }
   void steer(Vec3 heading, double speed, Vec3 lookHeading) {
      ((SageCavalryMoveControl) f_21342_).steer(heading, speed, lookHeading);
   }
   void stopCavalryMovement() {
      m_21573_().m_26573_();
      ((SageCavalryMoveControl) f_21342_).stop();
   }

   /**
    * True only while the passenger is a SageCavalryEntity reporting the same; it gates the four
    * overrides below.
    */
   boolean passesThroughLiving() {
      return m_146895_() instanceof SageCavalryEntity rider && rider.passesThroughLiving();
   }

   /**
    * For living entities this becomes false while passing through; other entities still follow the
    * superclass.
    */
   @Override
   public boolean m_7337_(Entity entity) {
      return (!(entity instanceof LivingEntity) || !passesThroughLiving()) && super.m_7337_(entity);
   }

   @Override
   public boolean m_6094_() {
      return !passesThroughLiving() && super.m_6094_();
   }

   @Override
   public void m_7334_(Entity entity) {
      if (!(entity instanceof LivingEntity) || !passesThroughLiving()) {
         super.m_7334_(entity);
      }
   }

   @Override
   protected void m_7324_(Entity entity) {
      if (!(entity instanceof LivingEntity) || !passesThroughLiving()) {
         super.m_7324_(entity);
      }
   }

   /**
    * Only the horse's side of the pair is written, so pairedRider matches only once the rider's
    * own mountId and owner agree elsewhere.
    */
   void setPair(SageCavalryEntity rider, LivingEntity owner, long expiry) {
      this.f_19804_.m_135381_(RIDER_ID, Optional.of(rider.m_20148_()));
      this.setOwnerId(owner.m_20148_());
      this.setHostile(false);
      this.expiresAt = expiry;
      this.orphanTicks = 0;
   }

   // this is used for summoning hostile cavalry
   void setNeutralPair(SageCavalryEntity rider, long expiry) {
      this.f_19804_.m_135381_(RIDER_ID, Optional.of(rider.m_20148_()));
      this.setOwnerId(null); // resets owner id to null
      this.expiresAt = expiry;
      this.orphanTicks = 0;
      this.setHostile(true);
   }

   // this reconfigures stats of the cavalry horse for the given tier, keeping its health fraction
   void setCavalryTier(CavalryTier tier) {
      // Client calls and a null tier are ignored. For example, 30 of 40 health gives a fraction of
      // 0.75, and if the new tier's maximum is 60, health becomes 45; a zero m_21233_ falls back
      // to a fraction of 1.
      if (m_9236_().f_46443_ || tier == null) return;

      float fraction = m_21233_() > 0 ? m_21223_() / m_21233_() : 1;
      cavalryTier = tier;
      // The field and the synched id are updated together, so the saved tier and cavalryTier()
      // agree.
      f_19804_.m_135381_(CAVALRY_TIER, tier.id());
      boolean enhanced = tier.phaseTwo();

      setBase(Attributes.f_22276_, enhanced ? (double) SageCombatTuning.configuredCavalryHorsePhaseTwoHealth() : SageCombatTuning.configuredCavalryHorseHealth());
      setBase(Attributes.f_22284_, enhanced ? SageCombatTuning.configuredCavalryHorsePhaseTwoArmor() : SageCombatTuning.configuredCavalryHorseArmor());
      setBase(Attributes.f_22285_, enhanced ? SageCombatTuning.configuredCavalryHorsePhaseTwoToughness() : SageCombatTuning.configuredCavalryHorseToughness());
      // Speed is fixed per tier rather than taken from SageCombatTuning.
      setBase(Attributes.f_22279_, enhanced ? 0.38 : 0.34);
      // The fraction is clamped to 0..1 before scaling, so a stale ratio cannot push health past
      // the new maximum.
      m_21153_(Math.max(0, m_21233_() * Math.max(0, Math.min(1, fraction))));
   }

   /**
    * Returns early on the client, for a dead, removed or dismissing horse, or when the phase
    * already matches. Otherwise it gives StatueEnhancement.reconfigure one action that restores
    * the old tier and one that applies the requested one.
    */
   public void syncPlayerEnhancement(boolean enhanced) {
      if (m_9236_().f_46443_ || !m_6084_() || m_213877_()
              || isDismissing() || cavalryTier().phaseTwo() == enhanced) {
         return;
      }
      CavalryTier old = cavalryTier();
      StatueEnhancement.reconfigure(this,
              () -> setCavalryTier(old),
              () -> setCavalryTier(enhanced ? CavalryTier.PHASE_TWO : CavalryTier.PHASE_ONE));
   }

   /** Holds the horse's facing at the given summon yaw until unlocked. */
   void lockSummonYaw(float yaw) {
      this.summonYaw = yaw;
      this.summonYawLocked = true;
      applySummonYaw();
   }

   /** Stops re-applying the summon yaw each tick. */
   void unlockSummonYaw() {
      this.summonYawLocked = false;
   }

   /**
    * Writes the same yaw to all four rotation values so none of them lags behind the others.
    */
   private void applySummonYaw() {
      m_146922_(summonYaw);
      m_5616_(summonYaw);
      f_20883_ = summonYaw;
      f_20885_ = summonYaw;
   }

   /**
    * Reads the synched id, so it gives the same answer on both sides, unlike the cavalryTier
    * field.
    */
   CavalryTier cavalryTier() {return CavalryTier.byId(this.f_19804_.m_135370_(CAVALRY_TIER));}
   private void setBase(Attribute attribute, double value) {
      // Attributes the horse lacks are skipped instead of failing.
      if (this.m_21051_(attribute) != null) this.m_21051_(attribute).m_22100_(value);
   }

   void clearRider() {this.f_19804_.m_135381_(RIDER_ID, Optional.empty());this.orphanTicks = 0;}

   @Nullable UUID riderId() {return (UUID) ((Optional) this.f_19804_.m_135370_(RIDER_ID)).orElse(null);}
   @Nullable UUID ownerId() {return (UUID) ((Optional) this.f_19804_.m_135370_(OWNER_ID)).orElse(null);}
   long expiresAt() {return this.expiresAt;}
   /**
    * The absolute expiry is zeroed, and the remaining time is handed to setLimitedLife as a tick
    * count.
    */
   void useRemainingLifetime(int ticks) {this.expiresAt = 0;setLimitedLife(ticks);}
   int orphanTicks() {return this.orphanTicks;}
   void orphanTick() {++this.orphanTicks;}
   void resetOrphanTicks() {this.orphanTicks = 0;}

   @Override
   public boolean m_6469_(DamageSource source, float amount) {
      // A dismissal source is turned into a pair dismissal and never deals damage; during a
      // dismissal all damage is refused.
      if (source.m_276093_(ModDamageSource.DISMISSED)) {
         SageCavalryService.dismissPair(this);
         return false;
      } else if (dismissing) return false;

      // The paired rider is captured before the hit, and amount is replaced by whatever
      // protectWithShield lets through.
      SageCavalryEntity paired = pairedRider();
      if (!m_9236_().f_46443_ && paired != null) {
         paired.syncMountedHealth(this);
         amount = paired.protectWithShield(source, amount);
      }
      // Retargeting uses lookup(riderId()) rather than pairedRider, so it still reaches a recorded
      // rider that fails the mount or owner checks, provided isValidCombatTarget accepts the
      // attacker.
      if (!m_9236_().f_46443_ && source.m_7639_() instanceof LivingEntity attacker) {
         Entity rider = lookup(riderId());
         if (rider instanceof SageCavalryEntity cavalry && cavalry.isValidCombatTarget(attacker)) {
            cavalry.m_6710_(attacker);
            cavalry.m_6703_(attacker);
         }
      }
      boolean hurt = super.m_6469_(source, amount);
      // Health is synced to the rider again only if m_6084_ still holds after the hit.
      if (paired != null && this.m_6084_()) paired.syncMountedHealth(this);
      return hurt;
   }

   @Override
   public void m_6667_(DamageSource source) {
      if (source.m_276093_(ModDamageSource.DISMISSED)) {
         SageCavalryService.dismissPair(this);
         return;
      }
      if (dismissing) return;
      // Captured before super.m_6667_ so onHorseDeath receives the rider as it was paired before
      // this call.
      SageCavalryEntity paired = pairedRider();
      super.m_6667_(source);
      // Non-core and core horses take separate paths, and each runs only if f_20890_ is set once
      // super returns.
      if (!m_9236_().f_46443_ && this.f_20890_ && !CoreGuards.marked(this)) {
         SageCavalryService.onHorseDeath(this, paired);
      }
      if (!m_9236_().f_46443_ && this.f_20890_ && CoreGuards.marked(this)) {
         CoreCavalry.horseDied(this);
      }
   }

   @Override public void setHasLifespan(boolean lifespan) { this.limitedLifespan = lifespan;}
   @Override public boolean hasLifespan() {return this.limitedLifespan;}
   @Override public void setLifespan(int lifespan) {this.lifespan = Math.max(0, lifespan);}
   @Override public int getLifespan() {return this.lifespan;}

   /**
    * Core-marked and dismissing horses ignore this, and only the server forwards it to
    * expireFromLifespan.
    */
   @SuppressWarnings("unused") public void lifeSpanDamage() {
      if (CoreGuards.marked(this)) {
         return;
      }
      if (dismissing) {
         return;
      }
      if (!m_9236_().f_46443_) {
         SageCavalryService.expireFromLifespan(this);
      }
   }

   void beginDismissal() {
      // Repeated calls, and calls on a removed, non-living or already f_20890_ horse, do nothing.
      if (m_9236_().f_46443_
              || m_213877_()
              || dismissing
              || !m_6084_()
              || f_20890_) {
         return;
      }

      this.dismissing = true;
      this.f_20890_ = true;
      this.m_21153_(0F);
      // The counter restarts at 0 so that m_6153_ counts a full 20 calls before finishing.
      this.f_20919_ = 0;
      this.m_21557_(true);
      this.m_5810_();
      m_6710_(null);
      stopCavalryMovement();
      m_20256_(Vec3.f_82478_);
   }

   boolean isDismissing() {return this.dismissing;
   }

   /**
    * Both a real death and a dismissal set f_20890_; only the dismissing flag tells them apart.
    */
   boolean battleDeathCommitted() {return this.f_20890_ && !this.dismissing;
   }

   @Override
   public void m_21153_(float health) {
      // Any health write during a dismissal is stored as zero, so healing cannot bring the horse
      // back.
      super.m_21153_(this.dismissing ? 0F : health);
   }

   @Override
   protected void m_6153_() {
      if (!this.dismissing) {
         super.m_6153_();
         return;
      }
      // The counter is pre-incremented, so finishDismissal runs on the 20th call after a reset and
      // on any later call; the client never calls it.
      if (++this.f_20919_ < 20 || m_9236_().f_46443_) return;
      SageCavalryService.finishDismissal(this);
   }

   @Override
   public LivingEntity getTrueOwner() {
      // Returns null on the client, when there is no owner id, or when the lookup finds no living
      // entity.
      UUID owner = ownerId();
      if (owner == null || m_9236_().f_46443_) {
         return null;
      }
      Entity entity = lookup(owner);
      return entity instanceof LivingEntity living ? living : null;
   }
   /**
    * Set the owner UUID for this entity.
    * @param owner the UUID to set
    */
   public void setOwnerId(@Nullable UUID owner) {this.f_19804_.m_135381_(OWNER_ID, Optional.ofNullable(owner));}
   @Override public UUID getOwnerId() {return this.ownerId();}
   @Override public void setHostile(boolean hostile) {this.f_19804_.m_135381_(HOSTILE, hostile);}
   // this is needed to satisfy IOwned by Goety
   @Override public boolean isHostile() {return this.f_19804_.m_135370_(HOSTILE);}
   /**
    * The rider must name this horse as its mount, must not be dismounted and must share the owner
    * id; otherwise null.
    */
   @Nullable SageCavalryEntity pairedRider() {
      Entity rider = lookup(this.riderId());
      return rider instanceof SageCavalryEntity cavalry
              && this.m_20148_().equals(cavalry.mountId())
              && !cavalry.isDismounted()
              && Objects.equals(this.ownerId(), cavalry.getOwnerId()) ? cavalry : null;
   }
   @Nullable
   private Entity lookup(@Nullable UUID id) {
      // The current passenger is checked first; other ids are resolved only through ServerLevel,
      // so on the client they give null.
      if (id != null && m_146895_() instanceof SageCavalryEntity passenger
              && id.equals(passenger.m_20148_())) return passenger;
      return id != null && m_9236_() instanceof ServerLevel server ? server.m_8791_(id) : null;
   }

   @Override
   protected void m_8097_() {
      super.m_8097_();
      this.f_19804_.m_135372_(CORE, false);
      this.f_19804_.m_135372_(OWNER_ID, Optional.empty());
      this.f_19804_.m_135372_(RIDER_ID, Optional.empty());
      this.f_19804_.m_135372_(HOSTILE, true);
      this.f_19804_.m_135372_(CAVALRY_TIER, CavalryTier.PHASE_TWO.id());
   }

   @Override
   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      UUID owner = ownerId();
      UUID rider = riderId();
      if (owner != null) tag.m_128362_(NBT_OWNER, owner);
      if (rider != null) tag.m_128362_(NBT_RIDER, rider);
      tag.m_128356_(NBT_EXPIRES, this.expiresAt);
      tag.m_128405_(NBT_ORPHAN, this.orphanTicks);
      tag.m_128405_(NBT_TIER, this.cavalryTier.id());
      tag.m_128379_(NBT_DISMISSAL, this.dismissing);
      if (this.lifespan > 0) tag.m_128405_("LifeTicks", this.lifespan);
   }

   @Override
   public void m_7378_(CompoundTag tag) {
      // Read before super.m_7378_ so that the m_21153_ override already zeroes any health restored
      // by super during a dismissal.
      this.dismissing = tag.m_128471_(NBT_DISMISSAL);
      super.m_7378_(tag);
      if (this.getPersistentData().m_128441_("StatueCoreSource")) {
         this.setCoreProjection();
      }
      this.setOwnerId(tag.m_128403_(NBT_OWNER) ? tag.m_128342_(NBT_OWNER) : null);
      // Hostility is not saved; it is rebuilt as true exactly when no owner id was stored.
      this.setHostile(this.ownerId() == null);
      this.f_19804_.m_135381_(RIDER_ID, tag.m_128403_(NBT_RIDER)
              ? Optional.of(tag.m_128342_(NBT_RIDER)) : Optional.empty());
      this.expiresAt = tag.m_128454_(NBT_EXPIRES);
      this.orphanTicks = Math.max(0, Math.min(40, tag.m_128451_(NBT_ORPHAN)));
      // Tag type 3 is checked, so a missing or non-int entry falls back to PHASE_TWO.
      this.cavalryTier = CavalryTier.byId(tag.m_128425_(NBT_TIER, 3)
              ? tag.m_128451_(NBT_TIER) : CavalryTier.PHASE_TWO.id());
      this.f_19804_.m_135381_(CAVALRY_TIER, this.cavalryTier.id());
      // Re-applies the tier's attributes on the server while keeping the loaded health fraction.
      this.setCavalryTier(this.cavalryTier);
      if (tag.m_128441_("LifeTicks")) setLimitedLife(tag.m_128451_("LifeTicks"));
      if (this.dismissing) {
         this.f_20890_ = true;
         m_21153_(0F);
         m_21557_(true);
         // The death counter is clamped to 0..20, so a resumed dismissal finishes within at most
         // 20 more calls of m_6153_.
         f_20919_ = Math.max(0, Math.min(20, f_20919_));
      }
   }
}
