/*
 * Holds the client's copy of the player's personal court, filled from server sync packets and read
 * by client code. applyBoundarySync records the levels every time, then either stores the court's
 * centre, radius and boundary flag or marks the court absent. Access settings and guests arrive
 * separately through updateAccess. All state is static and is reset on logout, so nothing carries
 * over to the next server.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncPersonalCourt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientPersonalCourtData {

    /**
     * Stays false until a sync that includes a court arrives; while it is false, the geometry
     * fields may still hold the last court's values.
     */
    private static boolean present;
    private static int centerX;
    private static int centerY;
    private static int centerZ;
    private static int radius;
    private static boolean boundaryActive = true;
    /**
     * -1 means no level is known yet; onLogout restores it.
     */
    private static int level = -1;
    private static int requestedLevel = -1;
    // Per-court access state and guest list.
    private static boolean publicAccess;
    private static boolean voidReturnCenter;
    /**
     * Replaced together with guestNames in updateAccess.
     */
    private static final List<UUID> guestIds = new ArrayList<>();
    private static final List<String> guestNames = new ArrayList<>();

    private ClientPersonalCourtData() {
    }

    public static void update(int centerX, int centerY, int centerZ, int radius, boolean boundaryActive) {
        ClientPersonalCourtData.centerX = centerX;
        ClientPersonalCourtData.centerY = centerY;
        ClientPersonalCourtData.centerZ = centerZ;
        ClientPersonalCourtData.radius = radius;
        ClientPersonalCourtData.boundaryActive = boundaryActive;
        present = true;
    }

    public static void applyBoundarySync(PacketSyncPersonalCourt packet) {
        // Levels are applied even when the packet reports no court.
        updateLevels(packet.level(), packet.requestedLevel());
        if (packet.present()) {
            update(packet.centerX(), packet.centerY(), packet.centerZ(), packet.radius(), packet.boundaryActive());
        } else {
            clear();
        }
    }

    /**
     * Copies the given lists into the stored ones, so later changes to the caller's lists do not
     * show up here.
     */
    public static void updateAccess(boolean isPublic, boolean voidReturnCenter, List<UUID> ids, List<String> names) {
        ClientPersonalCourtData.publicAccess = isPublic;
        ClientPersonalCourtData.voidReturnCenter = voidReturnCenter;
        guestIds.clear();
        guestIds.addAll(ids);
        guestNames.clear();
        guestNames.addAll(names);
    }

    public static void updateLevels(int level, int requestedLevel) {
        ClientPersonalCourtData.level = level;
        ClientPersonalCourtData.requestedLevel = requestedLevel;
    }

    /**
     * Only hides the court; the centre, radius and flags keep their last values until the next
     * update or logout.
     */
    public static void clear() {
        present = false;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        present = false;
        centerX = 0;
        centerY = 0;
        centerZ = 0;
        radius = 0;
        boundaryActive = true;
        level = -1;
        requestedLevel = -1;
        // Empties both guest lists and turns off public access and void return.
        updateAccess(false, false, List.of(), List.of());
    }

    public static boolean isPresent() {
        return present;
    }

    public static boolean isBoundaryActive() {
        return boundaryActive;
    }

    public static BlockPos center() {
        return new BlockPos(centerX, centerY, centerZ);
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
     * Returns the live list, so callers see later updates, and any change a caller makes alters
     * the stored state.
     */
    public static List<UUID> guestIds() {
        return guestIds;
    }

    public static List<String> guestNames() {
        return guestNames;
    }
}
