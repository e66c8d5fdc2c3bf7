package com.renvivel.goeticlegacy.client.visual.voidbottle;

/** Timing of the void bottle's screen flashes, in seconds. */
public final class VoidBottleTimeline {
   public static final double END = 0.8;

   private VoidBottleTimeline() {}

   /**
    * Four half-open windows inside [0, END), 0.43 s of flashing in all; the -1 used for "not
    * showing" never flashes.
    */
   public static boolean flash(double seconds) {
      return seconds >= 0.0 && seconds < 0.07
            || seconds >= 0.17 && seconds < 0.4
            || seconds >= 0.59 && seconds < 0.65
            || seconds >= 0.7 && seconds < 0.77;
   }
}
