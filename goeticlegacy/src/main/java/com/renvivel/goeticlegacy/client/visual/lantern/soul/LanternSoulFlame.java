/*
 * current picks one visual for a lantern stack by filtering views on owner, vessel, unreleased
 * state and source presence, and keeping the one that started latest. Its age then drives either
 * the capture timing phases or a short release feed curve, producing a State. State turns clock,
 * flare and heat into light gain, tint strength and vertex offsets.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Flame state of a lantern, driven by the newest active capture or release
 * visual of its owner and vessel.
 */
public final class LanternSoulFlame {
    private LanternSoulFlame() {}

    public record State(double clock, double flare, double heat, double surge,
            boolean capture) {
        /** Extra light added by the flame. */
        public double gain() { return capture ? heat * 1.8 : flare * 5.0; }

        /** Strength of the jade tint. */
        public double jade() { return capture ? heat * 0.55 : flare; }

        /**
         * Returns an offset, not a new position; with flare 0 the lift is zero, p.y equals baseY,
         * and the sway differences cancel. Capture weights by the squared mushroom ramp of height,
         * while release uses max(0, y), so vertices at or below y = 0 stay put.
         */
        public Vector3f deform(Vector3f original) {
            Vector3f p = new Vector3f(original);
            if (capture) {
                double h = mushroom(p.y);
                double baseY = p.y;
                p.y = (float) (p.y + h * h * flare * 0.55);
                p.x = (float) (p.x + h * h * ((Math.sin(clock * 2.7 + p.y * 2.0F)
                    - Math.sin(clock * 2.7 + baseY * 2.0F)) * 0.032
                    + flare * 0.035 * Math.sin(clock * 9.0 + p.y * 7.0F)));
                p.z = (float) (p.z + h * h * ((Math.cos(clock * 2.1 + p.y * 3.0F)
                    - Math.cos(clock * 2.1 + baseY * 3.0F)) * 0.025
                    + flare * 0.022 * Math.sin(clock * 7.3 + p.y * 9.0F)));
            } else {
                double h = Math.max(0.0F, p.y);
                double baseY = p.y;
                p.y = (float) (p.y + h * flare * 0.60);
                p.x = (float) (p.x + h * h * ((Math.sin(clock * 2.7 + p.y * 2.0F)
                    - Math.sin(clock * 2.7 + baseY * 2.0F)) * 0.032
                    + flare * 0.025));
                p.z = (float) (p.z + h * h * (Math.cos(clock * 2.1 + p.y * 3.0F)
                    - Math.cos(clock * 2.1 + baseY * 3.0F)) * 0.025);
            }
            return p.sub(original);
        }

        private static double mushroom(double y) { return LanternSoulScreenMist.smooth(-0.05, 1.20, y); }
    }

    /**
     * Returns null when the client world, owner id or vessel id is missing, when the owner lookup
     * fails its checks, or when no view matches.
     */
    public static State current(UUID ownerId, ItemStack stack,
            boolean functionalSlot) {
        Minecraft mc = Minecraft.m_91087_();
        UUID vessel = LanternSoulData.vesselId(stack.m_41783_());
        if (mc.f_91073_ == null || ownerId == null || vessel == null) return null;
        Player owner = mc.f_91073_.m_46003_(ownerId);
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) return null;
        double now = mc.f_91073_.m_46467_() + (double) mc.m_91296_();
        State selected = null;
        long latest = Long.MIN_VALUE;
        for (LanternSoulVisualState.View view : LanternSoulVisualState.views()) {
            PacketLanternSoulVisual p = view.packet();
            if (view.releasedAt() >= 0L || !p.player().equals(ownerId)
                || !p.vessel().equals(vessel)
                || !LanternSoulVisualState.sourcePresent(owner, p)) continue;
            // now and startedAt share one clock; dividing their difference by 20 gives the age
            // used against the second-based windows.
            double age = (now - p.startedAt()) / 20.0;
            // Views that started before the best so far are skipped; on equal start times a later
            // view in iteration replaces the earlier one.
            if (age < 0.0 || p.startedAt() < latest) continue;
            if (p.mode() == PacketLanternSoulVisual.Mode.CAPTURE) {
                // Capture is ignored in a functional slot and from 5.45 s on, where its surge fade
                // ends.
                if (functionalSlot || age >= 5.45) continue;
                var phase = LanternSoulCaptureTiming.at(age);
                // Fade the surge out at the end of the capture.
                double phaseReturn = 1.0 - LanternSoulScreenMist.smooth(5.30, 5.45, age);
                selected = new State(age + 1.0, phase.arrival() * 0.90,
                    phase.warm() * 0.55 + phase.arrival() * 0.45,
                    phase.surge() * phaseReturn, true);
            } else {
                if (!view.burst() || age >= 0.94) continue;
                double feed = LanternSoulScreenMist.smooth(0.00, 0.08, age)
                    * (1.0 - LanternSoulScreenMist.smooth(0.48, 0.88, age));
                // Release sets only flare, so gain is flare × 5 and heat and surge stay zero.
                selected = new State(age + 1.0, feed * 1.6, 0, 0, false);
            }
            latest = p.startedAt();
        }
        return selected;
    }
}
