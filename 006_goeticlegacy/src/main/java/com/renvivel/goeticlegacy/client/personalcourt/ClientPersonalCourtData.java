/*
 * Holds one client-wide copy of a personal court's state in static fields, written by three
 * independent update methods and read through static getters. update sets the center, radius and
 * boundary flag and marks the data present. updateAccess replaces the access flags and guest
 * lists, and updateLevels sets the two level values. Nothing links these calls, so access or level
 * data can be set while present is still false. Readers should check isPresent before trusting the
 * geometry.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientPersonalCourtData {
    /**
     * Starts false and changes only in update (to true) and clear (to false); no other getter
     * consults it.
     */
    private static boolean present = false;
    private static int centerX;
    private static int centerZ;
    private static int radius;
    private static boolean boundaryActive = true;
    /**
     * -1 is the starting value of both level fields until updateLevels runs, and clear does not
     * restore it.
     */
    private static int level = -1;
    private static int requestedLevel = -1;
    /** Whether the court is open to everyone. */
    private static boolean publicAccess = false;
    private static boolean voidReturnCenter = false;
    /**
     * Parallel lists filled by updateAccess; nothing checks that ids and names have equal length,
     * so pairing by index relies on the caller passing matching lists.
     */
    private static final List<UUID> guestIds = new ArrayList<>();
    private static final List<String> guestNames = new ArrayList<>();

    private ClientPersonalCourtData() {}

    public static void update(int centerX, int centerZ, int radius, boolean boundaryActive) {
        ClientPersonalCourtData.centerX = centerX;
        ClientPersonalCourtData.centerZ = centerZ;
        ClientPersonalCourtData.radius = radius;
        ClientPersonalCourtData.boundaryActive = boundaryActive;
        ClientPersonalCourtData.present = true;
    }

    /**
     * Clears and refills both guest lists in place instead of swapping them, so a list reference
     * obtained earlier from guestIds or guestNames shows the new contents.
     */
    public static void updateAccess(boolean isPublic, boolean voidReturnCenter, List<UUID> ids, List<String> names) {
        ClientPersonalCourtData.publicAccess = isPublic;
        ClientPersonalCourtData.voidReturnCenter = voidReturnCenter;
        ClientPersonalCourtData.guestIds.clear();
        ClientPersonalCourtData.guestIds.addAll(ids);
        ClientPersonalCourtData.guestNames.clear();
        ClientPersonalCourtData.guestNames.addAll(names);
    }

    public static void updateLevels(int level, int requestedLevel) {
        ClientPersonalCourtData.level = level;
        ClientPersonalCourtData.requestedLevel = requestedLevel;
    }

    /**
     * Only the present flag is reset; geometry, levels, access flags and guests keep their last
     * values until the next update overwrites them.
     */
    public static void clear() {
        present = false;
    }

    public static boolean isPresent() {
        return present;
    }

    public static boolean isBoundaryActive() {
        return boundaryActive;
    }

    /**
     * Y is always 64 because only X and Z are stored, and each call builds a new BlockPos.
     */
    public static BlockPos center() {
        return new BlockPos(centerX, 64, centerZ);
    }

    public static int radius() {
        return radius;
    }

    public static int level() {
        return level;
    }

    public static int requestedLevel() {
        return requestedLevel;
    }

    public static boolean isPublicAccess() {
        return publicAccess;
    }

    public static boolean isVoidReturnCenter() {
        return voidReturnCenter;
    }

    /**
     * Returns the live backing list, not a copy; changes made through it alter the stored guests,
     * and the next updateAccess discards them.
     */
    public static List<UUID> guestIds() {
        return guestIds;
    }

    public static List<String> guestNames() {
        return guestNames;
    }
}
