/*
 * Client-side event that carries the fields of a received PortalCue message. It holds a unique
 * identity, a world position, a yaw in radians and a lifetime in ticks for listeners to read.
 */
package com.renvivel.goeticlegacy.network.trial;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public final class TrialPortalCueEvent extends Event {
    public final UUID identity; public final double x, y, z; public final float yawRadians; public final int lifetimeTicks;
    public TrialPortalCueEvent(UUID identity, double x, double y, double z, float yawRadians, int lifetimeTicks) { this.identity = identity; this.x = x; this.y = y; this.z = z; this.yawRadians = yawRadians; this.lifetimeTicks = lifetimeTicks; }
}
