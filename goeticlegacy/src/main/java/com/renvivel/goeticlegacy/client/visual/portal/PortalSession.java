/*
 * Tracks up to eight portal visuals for one client world, with all times in ticks. Each public
 * query first calls tick(), which drops every entry when the level object changes and prunes those
 * outside [born, end). Entries are immutable records, so open, close and move replace them in the
 * list. Ids come from a counter that clear() does not reset, so ids are not reused.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class PortalSession {
    // Maximum number of portal visuals active at once.
    public static final int MAX_ACTIVE = 8;

    public record Entry(long id, Vec3 anchor, double yaw, PortalPreset preset, PortalMount mount,
                        PortalStyle style, double born, double end, StructuredGateVariant variant) {
        public Entry(long id, Vec3 anchor, double yaw, PortalPreset preset, PortalMount mount,
                     PortalStyle style, double born, double end) {
            this(id, anchor, yaw, preset, mount, style, born, end, StructuredGateVariant.choose(id));
        }

        public Entry(long id, Vec3 anchor, double yaw, PortalPreset preset, PortalMount mount,
                     double born, double end) {
            this(id, anchor, yaw, preset, mount, PortalStyle.ORDINARY, born, end);
        }

        // Seconds elapsed since the portal was opened.
        public double motionTime(double now) {
            return Math.max(0, (now - born) / 20);
        }

        // Opening phase while alive, closing phase in the last 4.8 ticks, 0.8 outside the lifetime.
        public double openingAge(double now) {
            if (now < born || now >= end)
                return .8;
            // With end 100, tick 97 gives .56 + 1.8/20 = .65; the small epsilon keeps tick 95.2
            // itself in the closing branch despite rounding.
            if (now >= end - 4.8 - 1.0e-9)
                return .56 + Math.max(0, now - (end - 4.8)) / 20;
            // Rises from 0 and reaches its cap of .4 after 8 ticks.
            return Math.min(.4, motionTime(now));
        }
        public Vec3 center() {
            return anchor.m_82520_(0, mount.centerLift(preset), 0);
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Compared by identity, not equals.
     */
    private Object world;
    /**
     * Last id handed out; the first id is 1.
     */
    private long serial;

    public void tick(Object level, double now) {
        if (world != level) {
            entries.clear();
            world = level;
        }
        entries.removeIf(e -> now >= e.end || now < e.born);
    }

    public long open(Object level, double now, Vec3 anchor, double yaw,
                     PortalPreset preset, PortalMount mount, int ticks) {
        return open(level, now, anchor, yaw, preset, mount, PortalStyle.ORDINARY, ticks);
    }

    public long open(Object level, double now, Vec3 anchor, double yaw,
                     PortalPreset preset, PortalMount mount, PortalStyle style, int ticks) {
        // serial + 1 is the id openAt will assign on success, so the default variant matches the
        // one Entry derives from that id.
        return open(level, now, anchor, yaw, preset, mount, style, ticks,
                StructuredGateVariant.choose(serial + 1));
    }

    public long open(Object level, double now, Vec3 anchor, double yaw,
                     PortalPreset preset, PortalMount mount, PortalStyle style, int ticks,
                     StructuredGateVariant variant) {
        return openAt(level, now, anchor, yaw, preset, mount, style, now, now + ticks, variant);
    }

    public long openAt(Object level, double now, Vec3 anchor, double yaw,
                       PortalPreset preset, PortalMount mount, PortalStyle style,
                       double born, double end, StructuredGateVariant variant) {
        double ticks = end - born;
        // Requires born <= now < end, finite coordinates and yaw, and a lifetime of 8 to 72000
        // ticks.
        if (level == null || anchor == null || preset == null || mount == null
                || !Double.isFinite(now) || !Double.isFinite(yaw)
                || !Double.isFinite(born) || !Double.isFinite(end) || born > now || now >= end
                || style == null || variant == null
                || !Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                || !Double.isFinite(anchor.f_82481_) || ticks < 8.0
                || ticks > 72000.0)
            throw new IllegalArgumentException("Invalid portal visual request");
        tick(level, now);
        // Pruning runs before the limit check, so expired entries do not count against it.
        if (entries.size() >= MAX_ACTIVE)
            throw new IllegalStateException("At most 8 portal visuals per client");
        long id = ++serial;
        entries.add(new Entry(id, anchor, yaw, preset, mount, style, born, end, variant));
        return id;
    }

    public boolean close(Object level, double now, long id) {
        tick(level, now);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.id == id) {
                // Shortens the lifetime but never extends it. An ordinary portal born at 0 and
                // closed at 1 gets min(end, 3.2 + 4.8) = 8, leaving exactly the 4.8-tick closing
                // phase; structured summons stay open at least 35 ticks and take 30 to close.
                double end = e.style == PortalStyle.STRUCTURED_SUMMON
                        ? Math.min(e.end, Math.max(now, e.born + 35.0) + 30.0)
                        : Math.min(e.end, Math.max(now, e.born + 3.2) + 4.8);
                entries.set(i, new Entry(e.id, e.anchor, e.yaw, e.preset, e.mount, e.style, e.born, end, e.variant));
                return true;
            }
        }
        return false;
    }

    public boolean move(Object level, double now, long id, Vec3 anchor, double yaw) {
        // Invalid position or yaw is rejected before pruning, leaving the session untouched.
        if (anchor == null || !Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                || !Double.isFinite(anchor.f_82481_) || !Double.isFinite(yaw))
            return false;
        tick(level, now);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.id == id) {
                entries.set(i, new Entry(e.id, anchor, yaw, e.preset, e.mount, e.style, e.born, e.end, e.variant));
                return true;
            }
        }
        return false;
    }

    public List<Entry> active(Object level, double now) {
        tick(level, now);
        // Returns an unmodifiable snapshot that later changes do not affect.
        return List.copyOf(entries);
    }

    public void clear() {
        entries.clear();
        world = null;
    }
}
