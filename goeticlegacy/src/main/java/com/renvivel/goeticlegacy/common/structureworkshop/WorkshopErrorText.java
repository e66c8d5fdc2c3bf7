/*
 * Maps the raw English error strings of the structure workshop to message components, so callers
 * get a key-based message instead of the bare text. Exact strings are tried first through a
 * switch, then fixed prefixes that pass the rest of the string on as an argument, then a series of
 * prefix, substring and equality checks, and anything left falls back to the "unknown" key. The
 * class holds no state and only exposes the static describe method.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class WorkshopErrorText {
    /**
     * The private constructor keeps this static-only holder from being created.
     */
    private WorkshopErrorText() {
    }

    /**
     * Always returns a component and never null; a null or unrecognised error still yields the
     * "unknown" message.
     */
    public static MutableComponent describe(String raw) {
        // Null is turned into the empty string so the switch and string tests below never see
        // null; "" matches no case, prefix or substring and ends at "unknown".
        String error = raw == null ? "" : raw;
        // Exact, case-sensitive matching, so any change to an error's wording elsewhere sends it
        // to the later checks or to "unknown". Several wordings share one key, as with "project
        // missing" and "Missing project" both giving project_missing.
        String key = switch (error) {
            case "runtime unavailable" -> "unavailable";
            case "creative mode required" -> "creative";
            case "selection and anchor required" -> "selection";
            case "no saved project" -> "save_first";
            case "no active job" -> "no_job";
            case "current revision is not compiled", "compile the current revision before configuring publication" -> "compile_first";
            case "project inputs changed; compile a new revision" -> "inputs_changed";
            case "clean the existing validation copy first" -> "validation_exists";
            case "no validation copy", "no placed validation copy" -> "no_validation";
            case "validation copy is already clean" -> "validation_cleaned";
            case "captured structure is empty" -> "empty";
            case "select a connector face in the world first" -> "select_connector";
            case "connector marker is missing from the master structure" -> "marker_missing";
            case "no connectors for the current module revision", "module needs connectors for its current approved revision" -> "connectors_stale";
            case "connector not found", "entry connector not found", "output connector not found" -> "connector_missing";
            case "an exit-only connector cannot be a pool entry" -> "exit_as_entry";
            case "an entry-only connector cannot open a room pool",
                    "an entry-only connector cannot be closed as an output" -> "entry_as_exit";
            case "room pool changed; refreshed the editor",
                    "assembly changed; refreshed the editor" -> "changed";
            case "room pool entry not found", "assembly binding not found" -> "entry_missing";
            case "room pool not found" -> "pool_missing";
            case "workshop project not found", "module project not found",
                    "assembly project not found", "project missing", "Missing project" -> "project_missing";
            case "project owner mismatch", "component project owner mismatch" -> "owner";
            case "module project is not currently approved",
                    "selected component project is not approved",
                    "current approved revision fingerprint is incomplete or stale" -> "approval_stale";
            case "clean the existing assembly sample before rerolling",
                    "clean the existing composition sample before rerolling" -> "sample_exists";
            case "assembly sample is already clean",
                    "composition sample is already clean" -> "sample_cleaned";
            case "generate a completed conflict-free assembly sample first",
                    "generate a completed composition sample first" -> "sample_required";
            case "composition sample has conflicts" -> "sample_conflicts";
            // The key sample_required is also used by the case above; the two wordings differ but
            // lead to the same message.
            case "no assembly sample", "no composition sample" -> "sample_required";
            case "assembly sample is still processing",
                    "composition sample is still processing" -> "delete_busy";
            case "assembly inputs changed; generate a new sample",
                    "composition changed; generate a new sample" -> "sample_stale";
            case "room pool weights exceed supported total",
                    "room pool weight",
                    "candidate weight must be positive" -> "weight";
            case "invalid unique key" -> "unique_key";
            case "name must contain 1 to 64 characters",
                    "invalid room pool name",
                    "assembly name" -> "name";
            case "assembly limits" -> "limits";
            // The key delete_busy is shared with the "still processing" sample errors.
            case "finish or cancel the active module task before deleting it" -> "delete_busy";
            case "clean the module validation copy before deleting it",
                    "clean the module sample before deleting it",
                    "clean the assembly sample before deleting it" -> "delete_placed";
            case "run publication preflight for the current settings first" -> "preflight";
            case "publish the current revision before checking loaded data" -> "publish_first";
            case "published structure is not loaded; reopen the world and try again" -> "reopen";
            case "loaded structure does not match the publication receipt" -> "publication_stale";
            case "publication settings were not saved; try again" -> "settings_stale";
            case "generate and inspect a current conflict-free composition sample before publishing" -> "publish_sample";
            case "spacing must be between 1 and 4096",
                    "separation must be non-negative and less than spacing" -> "spacing";
            // A null key means the string matched no case, and the looser checks below take over.
            default -> null;
        };
        if (key != null) {
            return text(key);
        }
        // Each row is {prefix, key}, and the rows are tried in this order. The text after the
        // prefix is the variable part of the error and becomes the message argument.
        String[][] prefixes = {
                {"module is still used by room pool: ", "used_by_pool"},
                {"module is still used by assembly: ", "used_by_assembly"},
                {"room pool is still used by assembly: ", "pool_used"},
                {"connector is not on its outward-facing boundary: ", "connector_facing"},
                {"connector outside module: ", "connector_outside"},
                {"duplicate connector id: ", "connector_duplicate"},
                {"invalid connector id: ", "connector_id"},
                {"invalid connector type: ", "connector_type"}
        };
        for (String[] prefix : prefixes) {
            if (error.startsWith(prefix[0])) {
                // For example, "duplicate connector id: north_a" gives the key connector_duplicate
                // with the argument "north_a".
                return text(prefix[1], error.substring(prefix[0].length()));
            }
        }
        // Only the start is matched here, and the job state that follows is dropped rather than
        // passed on as an argument.
        if (error.startsWith("job cannot be paused in ")) {
            return text("pause");
        }
        if (error.startsWith("capture exceeds ")) {
            return text("too_large");
        }
        // These prefixes end in a colon with no space and pass no argument, so the module or room
        // named after it is not shown.
        if (error.startsWith("assembly module is not currently approved:")
                || error.startsWith("room project is not currently approved:")) {
            return text("approval_stale");
        }
        if (error.startsWith("assembly room pool is missing:")) {
            return text("pool_missing");
        }
        if (error.startsWith("root module is missing:")) {
            return text("root_missing");
        }
        // Codes are found anywhere in the string, and the first match wins, so a string holding
        // both NO_POOL and a later code gets no_pool.
        if (error.contains("NO_POOL")) {
            return text("no_pool");
        }
        if (error.contains("MISSING_POOL")) {
            return text("pool_missing");
        }
        if (error.contains("INVALID_CLOSURE_TOPOLOGY")) {
            return text("closure");
        }
        // Both codes lead to the same no_fitting message.
        if (error.contains("NO_FITTING_TERMINAL") || error.contains("MODULE_LIMIT")) {
            return text("no_fitting");
        }
        // The match rules differ: the first three are substrings, the capture task error is a
        // prefix, and "capture part missing" must be the whole string.
        if (error.contains("blob missing")
                || error.contains("template missing")
                || error.contains("journal missing")
                || error.startsWith("capture task missing")
                || error.equals("capture part missing")) {
            return text("data_missing");
        }
        if (error.startsWith("dimension unavailable:")) {
            return text("dimension");
        }
        if (error.startsWith("invalid resource id:")
                || error.startsWith("resource id must include a namespace:")) {
            return text("resource_id");
        }
        // This is the fallback for any error not matched above, including null and empty input.
        return text("unknown");
    }

    private static MutableComponent text(String key, Object... args) {
        // Every key is put under the shared structure_workshop error namespace, and the args go
        // along with it to fill the message.
        return Component.m_237110_("message.goeticlegacy.structure_workshop.error." + key, args);
    }
}
