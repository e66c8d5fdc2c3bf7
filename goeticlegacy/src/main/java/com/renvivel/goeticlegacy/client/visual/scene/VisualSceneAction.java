/*
 * Defines the closed set of actions that a scene cue can trigger: five records plus a data-free
 * singleton enum, so a switch over VisualSceneAction can cover every case. Each record checks its
 * input in its compact constructor. String ids go through requireId, which stores the trimmed
 * text. Camera numbers go through positive.
 */
package com.renvivel.goeticlegacy.client.visual.scene;

import java.util.Objects;

public sealed interface VisualSceneAction
        permits VisualSceneAction.Environment,
        VisualSceneAction.ReleaseEnvironment,
        VisualSceneAction.CameraImpulse,
        VisualSceneAction.Sound,
        VisualSceneAction.Particles,
        VisualSceneAction.Visual {

    record Environment(
            String skyProfile,
            String fogProfile,
            String colorGradingProfile,
            String fullscreenProfile) implements VisualSceneAction {

        /**
         * Each parameter is reassigned to its trimmed form, so " fog " is stored as "fog". A null
         * throws NullPointerException with the field name as its message.
         */
        public Environment {
            skyProfile = requireId(skyProfile, "skyProfile");
            fogProfile = requireId(fogProfile, "fogProfile");
            colorGradingProfile = requireId(colorGradingProfile, "colorGradingProfile");
            fullscreenProfile = requireId(fullscreenProfile, "fullscreenProfile");
        }
    }

    /**
     * It carries no fields, so its one constant serves as the only release action value.
     */
    enum ReleaseEnvironment implements VisualSceneAction {
        INSTANCE
    }

    record CameraImpulse(
            double amplitudeDegrees,
            double durationSeconds,
            double frequencyHz) implements VisualSceneAction {

        /**
         * Zero, negative, NaN and infinite values are all rejected; for example, a durationSeconds
         * of 0.0 throws IllegalArgumentException.
         */
        public CameraImpulse {
            positive(amplitudeDegrees, "amplitudeDegrees");
            positive(durationSeconds, "durationSeconds");
            positive(frequencyHz, "frequencyHz");
        }
    }

    record Sound(String id) implements VisualSceneAction {

        public Sound {
            id = requireId(id, "sound id");
        }
    }

    record Particles(String id) implements VisualSceneAction {

        public Particles {
            id = requireId(id, "particle id");
        }
    }

    record Visual(String id) implements VisualSceneAction {

        public Visual {
            id = requireId(id, "visual id");
        }
    }

    /**
     * The blank test runs after trimming, so "   " is rejected just like "".
     */
    private static String requireId(String value, String name) {
        var checked = Objects.requireNonNull(value, name).trim();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return checked;
    }

    private static void positive(double value, String name) {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }
}
