/*
 * Splits player hits and rescales defence so that a share of each hit gets past shields and
 * defensive reduction. hurt sends every hit through playerHit. When a ServerPlayer with an
 * outgoing ratio and the FALSE_JUSTICE book attacks, playerHit runs 80% of the amount through
 * ordinaryHurt and applies the other 20% as forced damage. ordinaryHurt stores a Share (target,
 * source, ratio) in the CURRENT thread-local for the length of the inner hurt call. shield and
 * defense act only while a Share with the same target and source is present, and each lowers the
 * protection by the ratio. Both thread-locals are saved before each nested call and restored after
 * it, so a reentrant hurt leaves the outer state intact.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

public final class TransfixScrollEffects {
   /**
    * Key passed to correctionEnabled: with correction the ratios become 0.6 outgoing and 0.25
    * incoming, and without it both are 0.5.
    */
   public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "transfix_scroll");
   /**
    * Holds a Share only while ordinaryHurt's inner hurt call runs with a positive ratio; otherwise
    * it is empty.
    */
   private static final ThreadLocal<TransfixScrollEffects.Share> CURRENT = new ThreadLocal<>();
   private static final ResourceLocation FALSE_JUSTICE = new ResourceLocation("enigmaticaddons", "false_justice");
   /**
    * Lets totemResult also count a totem save that is triggered by a follow-up source of this
    * type.
    */
   private static final ResourceKey<DamageType> EA_FALSE_JUSTICE = ResourceKey.m_135785_(Registries.f_268580_, FALSE_JUSTICE);
   /**
    * Damage type used for the forced 20% part; it is resolved from the level's registry on each
    * split hit.
    */
   private static final ResourceKey<DamageType> PLAYER_TRUE = ResourceKey.m_135785_(
      Registries.f_268580_, new ResourceLocation("goeticlegacy", "transfix_true")
   );
   /**
    * ForceCall of the innermost playerHit on this thread, used by totemResult and as the reentry
    * guard.
    */
   private static final ThreadLocal<TransfixScrollEffects.ForceCall> PLAYER_CALL = new ThreadLocal<>();

   private TransfixScrollEffects() {
   }

   /**
    * True for any source while a positive-ratio hurt on this target is inside ordinaryHurt.
    */
   public static boolean isConverting(LivingEntity target) {
      TransfixScrollEffects.Share share = CURRENT.get();
      return share != null && share.target == target;
   }

   /**
    * Also requires the very same source instance (reference equality), not just an equal one.
    */
   public static boolean isConverting(LivingEntity target, DamageSource source) {
      TransfixScrollEffects.Share share = CURRENT.get();
      return share != null && share.target == target && share.source == source;
   }

   /**
    * 0.0 means no matching scroll curio is equipped, and callers treat zero as "no effect".
    */
   public static double outgoingRatio(Player owner) {
      return ItemEffectQuery.curio(owner, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof TransfixScrollItem)
         .map(c -> c.correctionEnabled(CORRECTION) ? 0.6 : 0.5)
         .orElse(0.0);
   }

   public static double incomingRatio(Player owner) {
      return ItemEffectQuery.curio(owner, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof TransfixScrollItem)
         .map(c -> c.correctionEnabled(CORRECTION) ? 0.25 : 0.5)
         .orElse(0.0);
   }

   /**
    * ordinaryHurt is the inner hit handed to playerHit, so the 80% part of a split hit still gets
    * the share logic.
    */
   public static boolean hurt(LivingEntity target, DamageSource source, float amount, TransfixScrollEffects.Hit original) {
      return playerHit(target, source, amount, (hit, value) -> ordinaryHurt(target, hit, value, original));
   }

   /**
    * Marks a save only while the 80% part is still running. It accepts either the same source, or
    * an EA_FALSE_JUSTICE source whose m_7640_ and m_7639_ entities match the call's.
    */
   public static void totemResult(LivingEntity target, DamageSource source, boolean result) {
      TransfixScrollEffects.ForceCall call = PLAYER_CALL.get();
      if (result && call != null && call.target == target && call.ordinaryRunning && !TrueDamageUtils.isApplyingTrueDamage(target)) {
         if (call.source == source) {
            call.savedByTotem = true;
         } else if (source.m_276093_(EA_FALSE_JUSTICE)
            && source.m_7640_() == call.source.m_7640_()
            && source.m_7639_() == call.source.m_7639_()) {
            call.savedByTotem = true;
         }
      }
   }

   /**
    * Splits only when every check passes. A ForceCall already open for the same target and source
    * makes the hit pass through whole, so a hit is never split twice.
    */
   public static boolean playerHit(LivingEntity target, DamageSource source, float amount, TransfixScrollEffects.Hit original) {
      TransfixScrollEffects.ForceCall previous = PLAYER_CALL.get();
      if (target.m_9236_() instanceof ServerLevel level
         && amount > 0.0F
         && Float.isFinite(amount)
         && !ChainDamageSource.isThunderChain(source)
         && !source.m_276093_(ModDamageSource.DISMISSED)
         && !TrueDamageUtils.isApplyingTrueDamage(target)
         && (previous == null || previous.target != target || previous.source != source)
         && source.m_7639_() instanceof ServerPlayer attacker
         && outgoingRatio(attacker) > 0.0
         && InventoryQueryUtils.hasBook(attacker, FALSE_JUSTICE)) {
         // Example: an amount of 10 sends 8 through the ordinary path and forces 2.
         TransfixScrollEffects.ForceCall call = new TransfixScrollEffects.ForceCall(target, source);
         PLAYER_CALL.set(call);

         try {
            // 80% goes through the ordinary hurt path, the remaining 20% is forced true damage
            boolean result;
            try {
               result = original.hurt(source, amount * 0.8F);
            } finally {
               // Cleared in finally, so totem results that arrive later, such as during the forced
               // part, are ignored.
               call.ordinaryRunning = false;
            }

            // After a totem save during the 80% part, the 20% part is skipped.
            if (call.savedByTotem) {
               return result;
            } else {
               DamageSource trueSource = new DamageSource(
                  level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(PLAYER_TRUE), source.m_7640_(), source.m_7639_()
               );
               boolean inflicted = TrueDamageUtils.applyForcedDamage(level, target, trueSource, amount * 0.2F);
               // True if either part dealt damage.
               return result || inflicted;
            }
         } finally {
            // Restoring the outer call keeps an enclosing split of a different hit working.
            if (previous == null) {
               PLAYER_CALL.remove();
            } else {
               PLAYER_CALL.set(previous);
            }
         }
      } else {
         // Ineligible hits pass the full amount.
         return original.hurt(source, amount);
      }
   }

   /**
    * ratio is the larger of the attacker owner's outgoing ratio and the victim owner's incoming
    * ratio. A missing attribution counts as 0. Example: 0.6 from a corrected attacker against 0.5
    * on the victim gives 0.6.
    */
   private static boolean ordinaryHurt(LivingEntity target, DamageSource source, float amount, TransfixScrollEffects.Hit original) {
      if (target.m_9236_() instanceof ServerLevel
         && amount > 0.0F
         && Float.isFinite(amount)
         && !ChainDamageSource.isThunderChain(source)
         && !source.m_276093_(ModDamageSource.DISMISSED)
         && !TrueDamageUtils.isApplyingTrueDamage(target)) {
         ServantAttackAttribution attack = ServantAttackAttribution.from(source);
         ServantAttackAttribution victim = ServantAttackAttribution.of(target);
         double outgoing = attack == null ? 0.0 : outgoingRatio(attack.owner());
         double incoming = victim == null ? 0.0 : incomingRatio(victim.owner());
         double ratio = Math.max(outgoing, incoming);
         TransfixScrollEffects.Share previous = CURRENT.get();
         if (ratio > 0.0) {
            CURRENT.set(new TransfixScrollEffects.Share(target, source, ratio));
         } else {
            // With ratio 0 the slot is cleared, so an outer Share cannot leak into this hit.
            CURRENT.remove();
         }

         boolean result;
         try {
            result = original.hurt(source, amount);
         } finally {
            // Restores the enclosing hit's Share, or clears the slot if there was none.
            if (previous == null) {
               CURRENT.remove();
            } else {
               CURRENT.set(previous);
            }
         }

         return result;
      } else {
         // Hits that fail the checks still go through, with any outer Share hidden.
         return neutral(source, amount, original);
      }
   }

   /**
    * Hides any outer Share for the duration of the call, so isConverting(target) cannot match,
    * then restores it.
    */
   private static boolean neutral(DamageSource source, float amount, TransfixScrollEffects.Hit original) {
      TransfixScrollEffects.Share previous = CURRENT.get();
      CURRENT.remove();

      boolean result;
      try {
         result = original.hurt(source, amount);
      } finally {
         if (previous == null) {
            CURRENT.remove();
         } else {
            CURRENT.set(previous);
         }
      }

      return result;
   }

   /**
    * Keeps only (1 - ratio) of the shield's block, then raises ratio so defense lets through the
    * same absolute amount. Example: incoming 10, blocked 10, ratio 0.5 gives a block of 5 and a
    * new ratio of min(1, 0.5*10/5) = 1.0.
    */
   public static void shield(ShieldBlockEvent event) {
      TransfixScrollEffects.Share share = CURRENT.get();
      if (!event.isCanceled()
         && share != null
         && share.target == event.getEntity()
         && share.source == event.getDamageSource()
         && !TrueDamageUtils.isApplyingTrueDamage(event.getEntity())) {
         float incoming = event.getOriginalBlockedDamage();
         float blocked = event.getBlockedDamage();
         if (Float.isFinite(incoming) && Float.isFinite(blocked) && incoming > 0.0F && blocked > 0.0F) {
            // Only part of the block applies; the ratio is rescaled to what is left after the shield
            float remainingBlock = (float)(blocked * (1.0 - share.ratio));
            event.setBlockedDamage(remainingBlock);
            share.ratio = Math.min(1.0, share.ratio * incoming / (incoming - remainingBlock));
         }
      }
   }

   /**
    * The bypass part ignores the defence, and only the rest is reduced. Example: amount 10, ratio
    * 0.5, original returns 4, so combined = 5 + 4*0.5 = 7 and ratio becomes 5/7 for any later
    * stage on the same hit.
    */
   public static float defense(LivingEntity target, DamageSource source, float amount, TransfixScrollEffects.Defense original) {
      TransfixScrollEffects.Share share = CURRENT.get();
      if (share == null
         || share.target != target
         || share.source != source
         || amount <= 0.0F
         || !Float.isFinite(amount)
         || TrueDamageUtils.isApplyingTrueDamage(target)) {
         // Without a matching Share the defence applies unchanged.
         return original.apply(source, amount);
      } else {
         double bypass = amount * share.ratio;
         float defended = original.apply(source, amount);
         float combined = (float)(bypass + defended * (1.0 - share.ratio));
         if (Float.isFinite(combined) && combined > 0.0F) {
            share.ratio = Math.min(1.0, bypass / combined);
         }

         return combined;
      }
   }

   /**
    * ratio is mutable because shield and defense rescale it as the hit shrinks.
    */
   private static final class Share {
      final LivingEntity target;
      final DamageSource source;
      double ratio;

      Share(LivingEntity target, DamageSource source, double ratio) {
         this.target = target;
         this.source = source;
         this.ratio = ratio;
      }
   }

   /**
    * Wraps an original defence-reduction step, so defense can run it and blend its result.
    */
   @FunctionalInterface
   public interface Defense {
      float apply(DamageSource source, float amount);
   }

   /**
    * Wraps an original hurt call that returns whether damage was dealt.
    */
   @FunctionalInterface
   public interface Hit {
      boolean hurt(DamageSource source, float amount);
   }

   /**
    * ordinaryRunning starts true and becomes false once the 80% part returns, and savedByTotem is
    * set only by totemResult.
    */
   private static final class ForceCall {
      final LivingEntity target;
      final DamageSource source;
      boolean savedByTotem;
      boolean ordinaryRunning = true;

      ForceCall(LivingEntity target, DamageSource source) {
         this.target = target;
         this.source = source;
      }
   }
}
