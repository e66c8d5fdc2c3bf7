/*
 * Remembers, per thread, which entity is being hurt by a thunder-chain damage source. A damage
 * source built during that hurt call can then be swapped back for the original one. enterHurt and
 * exitHurt must bracket the hurt call: enterHurt returns the previous frame, and exitHurt restores
 * it. hurt wraps the pair as a Scope for try-with-resources. preserve only reads the current
 * frame.
 */
package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class ThunderChainSourceScope {
   private static final ResourceLocation FALSE_JUSTICE =
      new ResourceLocation("enigmaticaddons", "false_justice");
   private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
   /**
    * Sentinel separate from null, because a null previous value tells exitHurt to remove the
    * frame, while UNCHANGED tells it to do nothing.
    */
   private static final Object UNCHANGED = new Object();
   private static final Scope NOOP = () -> {};

   private record Frame(Entity target, DamageSource source) {
   }

   public interface Scope extends AutoCloseable {
      @Override
      void close();
   }

   private ThunderChainSourceScope() {
   }

   /**
    * Returns the frame to restore later. A non-thunder hurt nested inside a thunder one clears the
    * frame, so the inner call cannot inherit the outer source.
    */
   public static Object enterHurt(Entity target, DamageSource source) {
      Frame previous = CURRENT.get();
      if (ChainDamageSource.isThunderChain(source)) {
         CURRENT.set(new Frame(target, source));
         return previous;
      } else if (previous == null) {
         return UNCHANGED;
      } else {
         CURRENT.remove();
         return previous;
      }
   }

   public static void exitHurt(Object previous) {
      if (previous == UNCHANGED) {
         return;
      }

      if (previous == null) {
         CURRENT.remove();
      } else {
         CURRENT.set((Frame) previous);
      }
   }

   public static Scope hurt(Entity target, DamageSource source) {
      Object previous = enterHurt(target, source);
      if (previous == UNCHANGED) {
         return NOOP;
      }

      // Captures previous so that closing the scope puts back exactly the frame that was active
      // before entry.
      return () -> exitHurt(previous);
   }

   public static DamageSource preserve(
      DamageSource result,
      Entity target,
      ResourceKey<DamageType> type,
      Entity direct,
      Entity causing
   ) {
      // Gives back the saved source only when the target, the false_justice type and both the
      // direct and causing entities match the frame; otherwise the freshly built result is kept.
      Frame frame = CURRENT.get();
      if (
         frame == null
            || frame.target != target
            || !FALSE_JUSTICE.equals(type.m_135782_())
            || !result.m_276093_(type)
            || direct != frame.source.m_7640_()
            || causing != frame.source.m_7639_()
            || result.m_7640_() != direct
            || result.m_7639_() != causing
      ) {
         return result;
      }

      return frame.source;
   }
}
