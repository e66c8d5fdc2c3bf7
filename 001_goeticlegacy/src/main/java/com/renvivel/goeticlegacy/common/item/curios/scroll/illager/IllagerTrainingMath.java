/*
 * Turns a training count into four reward bonuses with halving returns, and a squad size into
 * tiered damage and resistance bonuses.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll.illager;

public final class IllagerTrainingMath {
   private IllagerTrainingMath() {
   }

   /**
    * Example: count 25 gives weight 10 + 5 + 1.25 = 16.25, so playerDamage = 0.1 + 0.04*16.25 =
    * 0.75. The weight stays below 20, and the loop ends if contribution underflows to zero. A
    * count of 0 or less gives all zeros.
    */
   public static IllagerTrainingMath.Rewards rewards(int count) {
      if (count <= 0) {
         return new IllagerTrainingMath.Rewards(0.0, 0.0, 0.0, 0.0);
      } else {
         double weight = 0.0;
         double contribution = 1.0;

         // Each block of ten trainings counts half as much as the previous block
         for (int remaining = count; remaining > 0 && contribution > 0.0; contribution *= 0.5) {
            int group = Math.min(10, remaining);
            weight += group * contribution;
            remaining -= group;
         }

         return new IllagerTrainingMath.Rewards(0.1 + 0.04 * weight, 0.1 + 0.05 * weight, 0.2 + 0.08 * weight, 0.2 + 0.08 * weight);
      }
   }

   /**
    * Negative counts act as 0, so next(0) is the full first step, for example 0.14 playerDamage.
    */
   public static IllagerTrainingMath.Rewards next(int count) {
      IllagerTrainingMath.Rewards current = rewards(count);
      IllagerTrainingMath.Rewards next = rewards(Math.max(0, count) + 1);
      return new IllagerTrainingMath.Rewards(
         next.playerDamage - current.playerDamage,
         next.playerHealth - current.playerHealth,
         next.spellDamage - current.spellDamage,
         next.servantDamage - current.servantDamage
      );
   }

   /**
    * Tiers start at 3, 6 and 10 members, for example 0.3 at 6 to 9 members.
    */
   public static double squadDamage(int members) {
      return members >= 10 ? 0.5 : (members >= 6 ? 0.3 : (members >= 3 ? 0.15 : 0.0));
   }

   public static double squadResistance(int members) {
      return members >= 10 ? 0.3 : (members >= 6 ? 0.2 : (members >= 3 ? 0.1 : 0.0));
   }

   public record Rewards(double playerDamage, double playerHealth, double spellDamage, double servantDamage) {
   }
}
