/*
 * Keeps the local player inside a server-sent starfall boundary on the client. receive() stores
 * each packet in pending; the end-of-tick handler promotes a valid pending sample to active and
 * clamps the controlled body's motion. The movement-input handler runs at lowest priority, limits
 * the player's motion and rewrites the horizontal input. pressure() and high() read active for
 * screen effects. Every use re-runs valid(), which ties a sample to the current level, player,
 * dimension and body and to a 0.3 second age limit.
 */
package com.renvivel.goeticlegacy.client.starfall;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallBoundaryRules;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;
import com.renvivel.goeticlegacy.network.starfall.PacketStarfallBoundary;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StarfallBoundaryClient {
    /**
     * The level and player objects are captured at receipt, so a world or player change
     * invalidates the sample; receivedNanos measures its age.
     */
    private record Pending(PacketStarfallBoundary packet, Object level, Object player, long receivedNanos) {
    }

    /**
     * pending holds the newest unconsumed packet and active the boundary being enforced; both are
     * static and shared by every handler here.
     */
    private static Pending pending;
    private static Pending active;

    private StarfallBoundaryClient() {
    }

    public static void receive(PacketStarfallBoundary packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.m_91104_()) {
            pending = null;
            return;
        }
        // Replaces the pending packet when none is held, the level changed, or the new server tick
        // is not older. Example: with pending at tick 100, a packet for 99 is ignored, while one
        // for 100 or 101 replaces it.
        if (pending == null || pending.level != minecraft.f_91073_ || packet.serverTick() >= pending.packet.serverTick()) {
            pending = new Pending(packet, minecraft.f_91073_, minecraft.f_91074_, System.nanoTime());
        }
    }

    private static boolean valid(Pending boundary) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // The age limit is 300,000,000 ns, that is 0.3 seconds after receipt.
        if (boundary == null || player == null || minecraft.f_91073_ == null || minecraft.m_91104_()
                || !player.m_6084_() || player.m_7500_() || player.m_5833_() || player.m_5803_()
                || boundary.level != minecraft.f_91073_ || boundary.player != player
                || System.nanoTime() - boundary.receivedNanos > 300_000_000L) {
            return false;
        }
        PacketStarfallBoundary packet = boundary.packet;
        Entity body = player.m_20201_();
        // Also requires the same dimension, a server tick within 40 of the local game time, and
        // the id and UUID of the body from m_20201_(). The player must be that body or its
        // m_6688_() result.
        return minecraft.f_91073_.m_46472_().m_135782_().equals(packet.dimension())
                && Math.abs((double) minecraft.f_91073_.m_46467_() - packet.serverTick()) <= 40.0
                && body.m_19879_() == packet.bodyId() && body.m_20148_().equals(packet.bodyUuid())
                && (body == player || body.m_6688_() == player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // pending is consumed every tick. An invalid sample leaves the previous active in place,
        // and that one lapses once it is older than 0.3 seconds.
        Pending sample = pending;
        pending = null;
        if (valid(sample)) {
            active = sample;
        }
        if (!valid(active)) {
            active = null;
            return;
        }

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Entity body = player.m_20201_();
        PacketStarfallBoundary packet = active.packet;
        // Offsets are taken from the player's own position even when the body is another entity,
        // and that body's velocity is the one constrained.
        Vec3 p = player.m_20182_();
        double dx = p.f_82479_ - packet.center().f_82479_;
        double dz = p.f_82481_ - packet.center().f_82481_;
        double dy = p.f_82480_ - packet.center().f_82480_;
        Vec3 constrained = StarfallBoundaryRules.constrainMotion(
                packet.settings(), dx, dz, dy, body.m_20184_(), body.m_20096_());
        body.m_20256_(constrained);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void movementInput(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        Pending sample = active;
        // Only applies while m_20201_() returns the player itself; any other body is handled by
        // the tick clamp instead.
        if (!valid(sample) || event.getEntity() != player || player.m_20201_() != player) {
            return;
        }
        PacketStarfallBoundary packet = sample.packet;
        Vec3 p = player.m_20182_();
        double dx = p.f_82479_ - packet.center().f_82479_;
        double dz = p.f_82481_ - packet.center().f_82481_;
        double dy = p.f_82480_ - packet.center().f_82480_;
        player.m_20256_(StarfallBoundaryRules.limitMotion(packet.settings(), dx, dz, dy,
                player.m_20184_(), player.m_20096_()));
        StarfallBoundaryRules.Force force = StarfallBoundaryRules.force(packet.settings(), dx, dz, dy);

        Input input = event.getInput();
        // The two horizontal input fields are rotated by yaw into world x/z, constrained, then
        // rotated back with the inverse rotation. Example: at yaw 0, sin is 0 and cos is 1, so
        // local is (first field, 0, second field) and both come back unchanged if the rules leave
        // them alone.
        double yaw = Math.toRadians(player.m_146908_());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        Vec3 local = new Vec3(
                input.f_108566_ * cos - input.f_108567_ * sin,
                0.0,
                input.f_108567_ * cos + input.f_108566_ * sin);
        Vec3 constrained = StarfallBoundaryRules.constrainHorizontalInput(force, local);
        input.f_108566_ = (float) (constrained.f_82479_ * cos + constrained.f_82481_ * sin);
        input.f_108567_ = (float) (constrained.f_82481_ * cos - constrained.f_82479_ * sin);
        // A positive vertical force clears the f_108572_ input flag for this update.
        if (force.vertical() > 0.0) {
            input.f_108572_ = false;
        }
    }

    public static float pressure(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        Pending sample = active;
        // Returns zero unless m_91288_() is the local player.
        if (!valid(sample) || minecraft.m_91288_() != minecraft.f_91074_) {
            return 0.0F;
        }
        // Uses the position interpolated by partialTick so the effect moves smoothly between
        // ticks.
        Vec3 position = minecraft.f_91074_.m_20318_(partialTick);
        double dx = position.f_82479_ - sample.packet.center().f_82479_;
        double dz = position.f_82481_ - sample.packet.center().f_82481_;
        double dy = position.f_82480_ - sample.packet.center().f_82480_;
        // The config value is read as a percentage and multiplied by a client option value; for
        // example, config 50 with an option of 1.0 gives half of the rules' pressure.
        double intensity = SpellVisualConfig.STARFALL_BOUNDARY_INTENSITY.get() / 100.0
                * minecraft.f_91066_.m_231924_().m_231551_();
        return (float) (StarfallBoundaryRules.screenPressure(sample.packet.settings(),
                Math.hypot(dx, dz), dy) * intensity);
    }

    public static float high(float partialTick) {
        if (!valid(active)) {
            return 0.0F;
        }
        Vec3 position = Minecraft.m_91087_().f_91074_.m_20318_(partialTick);
        // Only the height above the boundary centre is used; screenHeight turns it into the
        // returned value.
        double distance = position.f_82480_ - active.packet.center().f_82480_;
        return (float) StarfallBoundaryRules.screenHeight(active.packet.settings(), distance);
    }
}
