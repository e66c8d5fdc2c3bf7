/*
 * Maps a stored construction phase and the deployment operation's outcome to the phase to resume
 * with after a restart.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;

public final class ConstructionRecovery {
   private ConstructionRecovery() {}

   public static String reconcile(String phase, DeploymentOperationPhase operation) {
      // A stored EXTRACTING phase always needs review, whatever the operation reports.
      if (phase.equals("EXTRACTING")) {
         return "REVIEW_REQUIRED";
      } else if (!phase.equals("SUBMITTED")) {
         return phase;
      } else if (operation == null) {
         return "REVIEW_REQUIRED";
      } else {
         // Completed outcomes finish the job, a rollback leads to a refund, and any other outcome
         // leaves it SUBMITTED.
         return switch (operation) {
            case COMPLETED, COMPLETED_WITH_EXCEPTIONS -> "COMPLETED";
            case ROLLED_BACK -> "REFUND_PENDING";
            default -> phase;
         };
      }
   }
}
