/*
 * Keeps a short, newest-first history of a meteor's positions and turns it into trail points
 * limited by age (LIFE) and arc length (LENGTH). Callers add a sample each tick, may freeze the
 * trail at a contact point, and then call sample with the current head. sample uses the frozen
 * path only when headTick matches the freeze tick. Arc on the returned points starts at 0 at the
 * head and grows outward, and positionAtArc depends on that order.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class MeteorR2Trail {
    public static final double LIFE = 32.0;
    public static final double LENGTH = 9.0;
    public record Point(Vec3 position, double tick, double arc) {}
    /**
     * Newest sample sits at index 0, and add keeps at most 64 entries.
     */
    private final List<Point> samples = new ArrayList<>();
    private boolean frozen; private double frozenTick, frozenSpeed; private Vec3 frozenContact = Vec3.f_82478_;
    /**
     * This overload stores speed 0, so sampleFrozen returns the base history without sliding it.
     */
    public void freeze(Vec3 contact, double tick) { freezeState(contact, tick, 0); samples.removeIf(p -> p.tick >= tick); add(contact, tick); }
    // Drops samples lying beyond the contact point along the incoming direction before freezing.
    public void freeze(Vec3 contact, double tick, Vec3 incoming) { samples.removeIf(p -> p.position.m_82546_(contact).m_82526_(incoming) > 0); freezeState(contact, tick, incoming.m_82553_()); samples.removeIf(p -> p.tick >= tick); add(contact, tick); }
    private void freezeState(Vec3 contact, double tick, double speed) { frozen = true; frozenContact = contact; frozenTick = tick; frozenSpeed = speed; }
    // Newest sample first; history resets on a large jump or a tick going backwards.
    public void add(Vec3 position, double tick) { if (!samples.isEmpty() && (samples.get(0).position.m_82557_(position) > 256 || tick < samples.get(0).tick)) samples.clear(); if (!samples.isEmpty() && tick == samples.get(0).tick) samples.remove(0); samples.add(0, new Point(position, tick, 0)); if (samples.size() > 64) samples.remove(samples.size()-1); }
    /**
     * Ticks are compared within 1e-6. When the head tick differs from the freeze tick, the live
     * history is used instead.
     */
    public List<Point> sample(Vec3 head, double headTick, double now) { return frozen && Math.abs(headTick - frozenTick) < 1.0E-6 ? sampleFrozen(head, headTick, now) : sampleHistory(head, headTick, now); }
    // After impact the trail slides into the contact point at the frozen speed.
    private List<Point> sampleFrozen(Vec3 head, double headTick, double now) {
        if (now - headTick >= LIFE) return List.of();
        List<Point> base = sampleHistory(frozenContact, frozenTick, frozenTick); if (base.size() < 2 || now <= frozenTick || frozenSpeed <= 1.0E-8) return base;
        // advance is the distance slid since impact. For example, speed 0.5 four ticks after
        // freezing gives advance 2. If the base's last arc is 1.8, the whole tail has been used up
        // and only the head remains.
        double advance = frozenSpeed * Math.max(0, now - frozenTick), available = base.get(base.size()-1).arc(); if (advance >= available - 1.0E-8) return List.of(new Point(head, headTick, 0));
        List<Point> result = new ArrayList<>(); result.add(new Point(head, headTick, 0));
        // Index 0 is skipped because the head replaces it. Each later sample moves toward the
        // contact by advance and keeps its tick.
        for (int i = 1; i < base.size(); i++) { Point s = base.get(i); if (s.arc <= advance + 1.0E-8) continue; double a = s.arc - advance; Vec3 p = positionAtArc(base, a); result.add(new Point(p, s.tick, a)); if (result.size() >= 193) break; }
        return result;
    }
    private static Vec3 positionAtArc(List<Point> path, double arc) {
        if (path.size() == 1 || arc <= 0) return path.get(0).position;
        // Finds the first segment whose end arc reaches the target and interpolates inside it. A
        // zero-length segment yields its start.
        for (int i = 1; i < path.size(); i++) { Point a = path.get(i-1), b = path.get(i); if (arc <= b.arc + 1.0E-8) { double d = b.arc - a.arc, f = d > 1.0E-8 ? (arc - a.arc) / d : 0; return a.position.m_165921_(b.position, Math.max(0, Math.min(1, f))); } }
        return path.get(path.size()-1).position;
    }
    // Walks back from the head, limited by age (LIFE) and total arc length (LENGTH).
    private List<Point> sampleHistory(Vec3 head, double headTick, double now) {
        // The head is always first. If the newest sample is past add's 256 threshold, the trail is
        // only the head.
        List<Point> result = new ArrayList<>(); if (now - headTick >= LIFE) return result; result.add(new Point(head, headTick, 0)); if (!samples.isEmpty() && samples.get(0).position.m_82557_(head) > 256) return result;
        double arc = 0;
        for (Point p : samples) {
            Point prev = result.get(result.size()-1); if (p.tick >= prev.tick) continue;
            // tf cuts the segment at the age limit and af cuts it at LENGTH. For example, arc 8
            // with d 2 gives af 0.5, so half the segment is drawn and the walk stops.
            double d = prev.position.m_82554_(p.position), tf = p.tick < now - LIFE ? (prev.tick - (now - LIFE)) / (prev.tick - p.tick) : 1, af = d > 1.0E-8 ? Math.min(1, (LENGTH - arc)/d) : 1, f = Math.max(0, Math.min(tf, af)); if (f <= 0) break;
            // Uses about one step per 0.12 units or three per tick, scaled by f and clamped to
            // 1–12.
            int n = Math.max(1, Math.min(12, (int) Math.ceil(Math.max(d / 0.12, (prev.tick - p.tick) * 3) * f)));
            for (int i = 1; i <= n && result.size() < 193; i++) { double t = f * i / n; result.add(new Point(prev.position.m_165921_(p.position, t), prev.tick + (p.tick - prev.tick) * t, arc + d * t)); }
            arc += d * f; if (f < 1 || arc >= LENGTH || result.size() >= 193) break;
        }
        return result;
    }
}
