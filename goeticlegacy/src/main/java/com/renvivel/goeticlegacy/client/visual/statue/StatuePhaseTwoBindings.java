/*
 * Supplies fixed per-role data for statue models: a 4x4 inverse bind matrix and an axis-aligned
 * box, each for either the head or the body. Both methods switch on the same roles and fall back
 * to shared default values for any role not named, and every call builds new objects, so a caller
 * may change a result without affecting later calls.
 */
package com.renvivel.goeticlegacy.client.visual.statue;

import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import org.joml.Matrix4f;

final class StatuePhaseTwoBindings {
    // Column-major inverse bind matrices for the head or body of each role.
    static Matrix4f inverse(StatueRole role, boolean head) {
        // Matrix4f.set(float[]) reads the sixteen values column by column, so the last four
        // entries of each array form the translation column, always ending in 1.
        return new Matrix4f().set(switch (role) {
            case SPEARMAN -> head ? new float[]{1.1764706f,0,-0f,0,0,-1.1764706f,0,0,0,0,-1.1764706f,0,0.04328893f,1.5f,-0.08315726f,1} : new float[]{1.0435421f,0,-0.5432337f,0,0,-1.1764706f,0,0,-0.5432337f,0,-1.0435421f,0,0,0.75f,-0.125f,1};
            case SHIELD_GUARD -> head ? new float[]{1.1719937f,0,0.10253617f,0,0,-1.1764706f,0,0,0.10253617f,0,-1.1719937f,0,-0.02137626f,1.5f,-0.05873079f,1} : new float[]{1.0662445f,0,0.49719796f,0,0,-1.1764706f,0,0,0.49719796f,0,-1.0662445f,0,0,0.75f,-0.125f,1};
            case ARCHER -> head ? new float[]{1.1764706f,0,0f,0,0,-1.1764706f,0,0,-0f,0,-1.1764706f,0,0.06911975f,1.5f,-0.06333658f,1} : new float[]{0.794812f,0,-0.8673851f,0,0,-1.1764706f,0,0,-0.8673851f,0,-0.794812f,0,0,0.75f,-0.125f,1};
            case GOLEM -> head ? new float[]{1.3399272f,-0.459136f,0.18602559f,0,-0.4310137f,-1.3449354f,-0.2149238f,0,0.24421017f,0.14546187f,-1.4000067f,0,0.42844385f,1.62368f,0.92141294f,1} : new float[]{1.4285715f,0,0,0,0,-1.379894f,0.3697415f,0,0,-0.3697415f,-1.379894f,0,0,1.3447602f,-0.0731914f,1};
            // Every role other than the four named above gets these values.
            default -> head ? new float[]{1.1764706f,0,0,0,0,-1.1764706f,0,0,0,0,-1.1764706f,0,0,1.5f,0,1} : new float[]{1,0,0,0,0,-1,0,0,0,0,-1,0,0,1,0,1};
        });
    }

    /**
     * Returns two rows of x, y, z: the first is the minimum corner and the second the maximum,
     * which holds on every axis in each case below.
     */
    static float[][] bounds(StatueRole role, boolean head) {
        return switch (role) {
            case SPEARMAN -> head
                ? new float[][]{{-0.24929559f, 1.328125f, -0.25662118f}, {0.1757044f, 1.859375f, 0.16837883f}}
                : new float[][]{{-0.2794461f, 0.6428125f, -0.2794461f}, {0.2303853f, 1.3228126f, 0.1852012f}};
            case SHIELD_GUARD -> head
                ? new float[][]{{-0.20776038f, 1.328125f, -0.27835956f}, {0.25266355f, 1.859375f, 0.18206437f}}
                : new float[][]{{-0.23043367f, 0.6428125f, -0.27533686f}, {0.27533686f, 1.3228126f, 0.17904167f}};
            case ARCHER -> head
                ? new float[][]{{-0.2712518f, 1.328125f, -0.2397736f}, {0.15374821f, 1.859375f, 0.18522641f}}
                : new float[][]{{-0.29272848f, 0.6428125f, -0.29272848f}, {0.21439278f, 1.3228126f, 0.22094704f}};
            case GOLEM -> head
                ? new float[][]{{-0.25077784f, 0.9642261f, 0.38545996f}, {0.31235594f, 1.8243486f, 0.6894992f}}
                : new float[][]{{-0.284375f, 0.877224f, 0.025109444f}, {0.284375f, 1.6439588f, 0.5443568f}};
            default -> head
                ? new float[][]{{-0.25f, 1.0f, -0.25f}, {0.25f, 1.75f, 0.25f}}
                : new float[][]{{-0.28f, 0.65f, -0.28f}, {0.28f, 1.35f, 0.28f}};
        };
    }

    /**
     * The private constructor keeps this class a holder of static methods only.
     */
    private StatuePhaseTwoBindings() {
    }
}
