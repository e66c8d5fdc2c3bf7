/*
 * Captures one cut event as a fixed plan of world fragments for client visuals. capture builds the
 * event's cells, keeps those visible from its origin, and numbers them in list order. For each
 * cell it derives an axis-aligned sample box from the face vertices, and it groups the cells into
 * batches through the adapter. All lists are built once in the constructor and never change
 * afterward, and region and opening lookups are passed on to the event.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import net.minecraft.world.phys.Vec3;

final class GalesWakeWorldFragmentPlan {
    /**
     * Axis-aligned box; each min coordinate must be at most the matching max, so a degenerate box
     * of one point is allowed.
     */
    record Bounds(Vec3 min, Vec3 max) {
        Bounds {
            Objects.requireNonNull(min, "min");
            Objects.requireNonNull(max, "max");
            if (min.f_82479_ > max.f_82479_ || min.f_82480_ > max.f_82480_
                    || min.f_82481_ > max.f_82481_) {
                throw new IllegalArgumentException("invalid fragment bounds");
            }
        }
    }

    /**
     * Pairs a fragment's index and region with its sample box and centre; negative indices or
     * regions are rejected.
     */
    record SampleRequest(int index, int region, Bounds bounds, Vec3 center) {
        SampleRequest {
            if (index < 0 || region < 0) {
                throw new IllegalArgumentException("invalid sample request");
            }
            Objects.requireNonNull(bounds, "bounds");
            Objects.requireNonNull(center, "center");
        }
    }

    record Fragment(int index, GalesWakeCutVolumeCellGeometry.Cell cell) {
        Fragment {
            if (index < 0) {
                throw new IllegalArgumentException("fragment index out of range");
            }
            Objects.requireNonNull(cell, "cell");
        }

        int region() {
            return cell.region();
        }

        Vec3 center() {
            return cell.center();
        }
    }

    private final GalesWakeCutEvent event;
    private final List<Fragment> fragments;
    private final List<SampleRequest> sampleRequests;
    private final List<GalesWakeCutVolumeLegacyAdapter.BatchView> batches;

    private GalesWakeWorldFragmentPlan(GalesWakeCutEvent event,
                                       List<GalesWakeCutVolumeCellGeometry.Cell> cells) {
        this.event = Objects.requireNonNull(event, "event");
        // One to 48 cells are accepted; an event with no visible cells makes capture throw.
        if (cells.isEmpty() || cells.size() > 48) {
            throw new IllegalArgumentException("Invalid bounded world fragment count");
        }
        // The cells are copied, so later changes to the caller's list do not alter the plan.
        // Fragments, sample requests and batches are all built from this same copy.
        List<GalesWakeCutVolumeCellGeometry.Cell> copy = List.copyOf(cells);
        // A fragment's index equals its list position, which keeps fragment(index) and the index
        // in each sample request in step.
        this.fragments = IntStream.range(0, copy.size())
                .mapToObj(index -> new Fragment(index, copy.get(index)))
                .toList();
        this.sampleRequests = fragments.stream()
                .map(GalesWakeWorldFragmentPlan::request)
                .toList();
        this.batches = GalesWakeCutVolumeLegacyAdapter.split(event, copy);
    }

    static GalesWakeWorldFragmentPlan capture(GalesWakeCutEvent event) {
        Objects.requireNonNull(event, "event");
        return new GalesWakeWorldFragmentPlan(event,
                GalesWakeCutVolumeCellGeometry.visible(GalesWakeCutVolumeCellGeometry.build(event),
                        event.origin()));
    }

    GalesWakeCutEvent event() {
        return event;
    }

    List<Fragment> fragments() {
        return fragments;
    }

    List<SampleRequest> sampleRequests() {
        return sampleRequests;
    }

    List<GalesWakeCutVolumeLegacyAdapter.BatchView> batches() {
        return batches;
    }

    Fragment fragment(int index) {
        return fragments.get(index);
    }

    int regionFor(Vec3 worldPoint) {
        return event.regionFor(worldPoint);
    }

    Vec3 openingOffset(int region, double time) {
        return event.openingOffset(region, time);
    }

    /**
     * Grows the box over every vertex of every face of the cell. If a cell had no vertices, min
     * would stay at +∞ and max at −∞, and the Bounds check would throw.
     */
    private static SampleRequest request(Fragment fragment) {
        Vec3 min = new Vec3(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        Vec3 max = new Vec3(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        for (GalesWakeCutVolumeCellGeometry.Face face : fragment.cell().faces()) {
            for (Vec3 point : face.vertices()) {
                min = new Vec3(
                        Math.min(min.f_82479_, point.f_82479_),
                        Math.min(min.f_82480_, point.f_82480_),
                        Math.min(min.f_82481_, point.f_82481_));
                max = new Vec3(
                        Math.max(max.f_82479_, point.f_82479_),
                        Math.max(max.f_82480_, point.f_82480_),
                        Math.max(max.f_82481_, point.f_82481_));
            }
        }
        return new SampleRequest(fragment.index(), fragment.region(), new Bounds(min, max), fragment.center());
    }

    /**
     * True only if the event maps each fragment's centre back to the region stored in its cell. An
     * empty list cannot occur here because the constructor rejects it.
     */
    boolean ownsAllRegions() {
        for (Fragment fragment : fragments) {
            if (event.regionFor(fragment.center()) != fragment.region()) {
                return false;
            }
        }
        return true;
    }
}
