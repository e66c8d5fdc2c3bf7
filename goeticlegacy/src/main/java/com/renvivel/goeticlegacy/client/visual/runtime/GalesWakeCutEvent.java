/*
 * Captures twelve cut planes once from an origin and a unit look direction and answers sign-region
 * queries against them. capture checks and canonicalizes the look, asks GalesWakeCutVolumePreview
 * for the planes, and the constructor turns plane i into Cut i, then wraps each run of four cuts
 * in a LegacyBatch view holding the same Cut objects. A region is a 12-bit mask whose bit i is set
 * when a point lies on the positive side of cut i; regionFor builds it, and the openingOffset
 * methods turn it back into a displacement that pushes the two sides of every cut apart over time.
 * All lists are immutable once built.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * Cut field captured once from an origin and a look direction.
 *
 * <p>Cuts keep their id order. Legacy batches are read-only views over the cuts
 * 0-3, 4-7 and 8-11.
 */
public final class GalesWakeCutEvent {

    /**
     * Region masks use bits 0 to CUT_COUNT-1, so they fit easily in an int; the constructor
     * rejects a plane list of any other size.
     */
    public static final int CUT_COUNT = 12;
    public static final int REGION_CAPACITY = 48;

    /**
     * Three batches of four cover all twelve cuts exactly; batch b holds ids 4b to 4b+3.
     */
    public static final int LEGACY_BATCH_COUNT = 3;
    public static final int LEGACY_BATCH_SIZE = 4;

    /**
     * Squared-length floor (a length of 1e-4) used to reject zero or near-zero vectors for the
     * look, the cut normals and the tangents.
     */
    private static final double MIN_LOOK_LENGTH_SQR = 1.0e-8;
    /**
     * Distance each side of a cut moves along the normal once fully revealed: the positive side
     * moves forward, the negative side backward.
     */
    private static final double OPENING_DISTANCE = 0.095;

    /**
     * One cut plane: a point on it, a unit normal whose direction defines the positive side, a
     * unit tangent lying in the plane, and the timing values onset and power, of which only onset
     * is read here.
     */
    public final record Cut(int id, Vec3 point, Vec3 normal, Vec3 tangent, double onset, double power) {

        public Cut {
            if (id < 0 || id >= CUT_COUNT) {
                throw new IllegalArgumentException("cut id out of range");
            }
            point = Objects.requireNonNull(point, "point");
            normal = Objects.requireNonNull(normal, "normal");
            if (!finite(normal) || normal.m_82556_() < MIN_LOOK_LENGTH_SQR) {
                throw new IllegalArgumentException("cut normal is invalid");
            }
            normal = normal.m_82541_();
            tangent = Objects.requireNonNull(tangent, "tangent");
            if (!finite(tangent) || tangent.m_82556_() < MIN_LOOK_LENGTH_SQR) {
                throw new IllegalArgumentException("cut tangent is invalid");
            }
            // Removes the normal component from the tangent and normalizes, leaving it
            // perpendicular to the normal; e.g. normal (0,1,0) and tangent (1,1,0) give (1,0,0). A
            // tangent along the normal leaves a near-zero remainder that the next check rejects.
            tangent = tangent.m_82546_(normal.m_82490_(tangent.m_82526_(normal))).m_82541_();
            if (tangent.m_82556_() < MIN_LOOK_LENGTH_SQR) {
                throw new IllegalArgumentException("cut tangent is parallel to normal");
            }
            if (!Double.isFinite(onset) || !Double.isFinite(power)) {
                throw new IllegalArgumentException("cut timing is not finite");
            }
        }

        /**
         * Positive on the normal's side and zero on the plane, measured in world units because the
         * normal is unit length.
         */
        public double signedDistance(Vec3 worldPoint) {
            return worldPoint.m_82546_(point).m_82526_(normal);
        }

        public boolean positive(Vec3 worldPoint) {
            // Points within 1e-6 of the plane count as negative, so a point lying on a cut leaves
            // that region bit clear.
            return signedDistance(worldPoint) > 1.0e-6;
        }
    }

    /**
     * Four-cut view of the global field; cutMask holds the batch's four bits at their global
     * positions, e.g. batch 1 holds ids 4-7 and mask 0xF0. The constructor rejects cuts whose ids
     * are not index*4+slot in slot order, and any mask that does not match them.
     */
    public final record LegacyBatch(int index,
                                    List<Cut> cuts,
                                    int cutMask) {

        public LegacyBatch {
            if (index < 0 || index >= LEGACY_BATCH_COUNT) {
                throw new IllegalArgumentException("legacy batch index out of range");
            }
            if (cuts == null || cuts.size() != LEGACY_BATCH_SIZE) {
                throw new IllegalArgumentException("legacy batch must contain four cuts");
            }
            cuts = List.copyOf(cuts);

            int expectedMask = 0;
            for (int slot = 0; slot < cuts.size(); slot++) {
                Cut cut = Objects.requireNonNull(cuts.get(slot), "cut");
                int expectedId = index * LEGACY_BATCH_SIZE + slot;
                if (cut.id() != expectedId) {
                    throw new IllegalArgumentException("legacy cuts must retain global order");
                }
                expectedMask |= 1 << expectedId;
            }
            if (cutMask != expectedMask) {
                throw new IllegalArgumentException("legacy batch cut mask mismatch");
            }
        }

        public Cut cut(int slot) {
            if (slot < 0 || slot >= LEGACY_BATCH_SIZE) {
                throw new IndexOutOfBoundsException("legacy slot " + slot);
            }
            return cuts.get(slot);
        }

        /** Projects a global sign-region to this legacy batch's four-bit region space. */
        public int localRegion(int globalRegion) {
            requireGlobalRegion(globalRegion);
            int result = 0;
            for (int slot = 0; slot < LEGACY_BATCH_SIZE; slot++) {
                if ((globalRegion & (1 << (index * LEGACY_BATCH_SIZE + slot))) != 0) {
                    result |= 1 << slot;
                }
            }
            return result;
        }

        /** Replaces this batch's slice in a global region without touching other batches. */
        public int withLocalRegion(int globalRegion, int localRegion) {
            requireGlobalRegion(globalRegion);
            requireLocalRegion(localRegion);
            // Clears only this batch's four bits, then sets the local bits back at their global
            // positions; e.g. batch 1 with global 0xFFF and local 0b0001 gives 0xF1F.
            int result = globalRegion & ~cutMask;
            for (int slot = 0; slot < LEGACY_BATCH_SIZE; slot++) {
                if ((localRegion & (1 << slot)) != 0) {
                    result |= 1 << (index * LEGACY_BATCH_SIZE + slot);
                }
            }
            return result;
        }

        /** The other legacy batches' cut bits, retaining their global numeric positions. */
        public int outsideMask() {
            // Subtraction binds tighter than &, so this is 0xFFF & ~cutMask; batch 1 gives 0xF0F.
            return (1 << CUT_COUNT) - 1 & ~cutMask;
        }

        public int outsideRegion(int globalRegion) {
            requireGlobalRegion(globalRegion);
            return globalRegion & outsideMask();
        }

        /** Four plane equations (normal x, y, z and offset) for this batch's cuts. */
        public float[] coefficients() {
            float[] result = new float[LEGACY_BATCH_SIZE * 4];
            for (int slot = 0; slot < LEGACY_BATCH_SIZE; slot++) {
                Cut cut = cuts.get(slot);
                int base = slot * 4;
                result[base] = (float) cut.normal().f_82479_;
                result[base + 1] = (float) cut.normal().f_82480_;
                result[base + 2] = (float) cut.normal().f_82481_;
                // The fourth value is the plane offset d = point·normal, so a point p is on the
                // positive side when normal·p − d > 0, matching Cut.signedDistance. The array
                // holds four floats per slot, in slot order.
                result[base + 3] = (float) cut.point().m_82526_(cut.normal());
            }
            return result;
        }

        /** Gathers the batch's global signed-opening contributions for a sign-region. */
        public Vec3 openingOffset(int globalRegion, double time) {
            requireGlobalRegion(globalRegion);
            Vec3 result = Vec3.f_82478_;
            for (Cut cut : cuts) {
                // The positive side of a cut moves +OPENING_DISTANCE along its normal and the
                // negative side the opposite way, so the two sides separate.
                double amount = (globalRegion & (1 << cut.id())) != 0
                        ? OPENING_DISTANCE
                        : -OPENING_DISTANCE;
                // Reveal eases from 0 at onset+0.025 to 1 at onset+0.30; time is capped at 1.15,
                // so a cut with onset above 0.85 never fully opens. This sum covers only the
                // batch's four cuts, with the same formula GalesWakeCutEvent.openingOffset applies
                // to all twelve.
                double reveal = smooth(cut.onset() + 0.025,
                        cut.onset() + 0.30,
                        Math.min(time, 1.15));
                result = result.m_82549_(cut.normal().m_82490_(amount * reveal));
            }
            return result;
        }
    }

    private final Vec3 origin;
    private final Vec3 look;
    private final List<Cut> cuts;
    private final List<LegacyBatch> legacyBatches;
    private final List<GalesWakeCutVolumePreview.Plane> previewPlanes;

    /**
     * Plane order fixes the cut ids: plane i becomes cut i, and cuts 4b to 4b+3 become legacy
     * batch b. A list of any size other than CUT_COUNT is rejected before any cut is built.
     */
    private GalesWakeCutEvent(Vec3 origin,
                              Vec3 look,
                              List<GalesWakeCutVolumePreview.Plane> previewPlanes) {
        this.origin = Objects.requireNonNull(origin, "origin");
        Vec3 normalizedLook = Objects.requireNonNull(look, "look");
        if (normalizedLook.m_82556_() < MIN_LOOK_LENGTH_SQR) {
            throw new IllegalArgumentException("look direction is zero");
        }
        this.look = normalizedLook.m_82541_();
        if (previewPlanes.size() != CUT_COUNT) {
            throw new IllegalArgumentException("expected 12 cuts");
        }
        this.previewPlanes = List.copyOf(previewPlanes);

        ArrayList<Cut> captured = new ArrayList<>(CUT_COUNT);
        for (int id = 0; id < this.previewPlanes.size(); id++) {
            GalesWakeCutVolumePreview.Plane plane = this.previewPlanes.get(id);
            captured.add(new Cut(id,
                    plane.point(),
                    plane.normal(),
                    plane.tangent(),
                    plane.onset(),
                    plane.power()));
        }
        this.cuts = List.copyOf(captured);

        ArrayList<LegacyBatch> batches = new ArrayList<>(LEGACY_BATCH_COUNT);
        for (int batch = 0; batch < LEGACY_BATCH_COUNT; batch++) {
            int from = batch * LEGACY_BATCH_SIZE;
            batches.add(new LegacyBatch(batch,
                    this.cuts.subList(from, from + LEGACY_BATCH_SIZE),
                    (1 << LEGACY_BATCH_SIZE) - 1 << from));
        }
        this.legacyBatches = List.copyOf(batches);
    }

    /**
     * Rejects null, non-finite or near-zero input, then canonicalizes the look, so the direction
     * used to build the preview planes is the same one stored by the constructor.
     */
    public static GalesWakeCutEvent capture(Vec3 origin, Vec3 look) {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(look, "look");
        if (!finite(origin) || !finite(look) || look.m_82556_() < MIN_LOOK_LENGTH_SQR) {
            throw new IllegalArgumentException("origin/look direction is invalid");
        }
        Vec3 normalizedLook = canonicalDirection(look);
        return new GalesWakeCutEvent(origin,
                normalizedLook,
                GalesWakeCutVolumePreview.planes(origin, normalizedLook));
    }

    public Vec3 origin() {
        return origin;
    }

    public Vec3 look() {
        return look;
    }

    public List<Cut> cuts() {
        return cuts;
    }

    public Cut cut(int id) {
        if (id < 0 || id >= cuts.size()) {
            throw new IndexOutOfBoundsException("cut " + id);
        }
        return cuts.get(id);
    }

    public List<LegacyBatch> legacyBatches() {
        return legacyBatches;
    }

    public LegacyBatch legacyBatch(int index) {
        if (index < 0 || index >= legacyBatches.size()) {
            throw new IndexOutOfBoundsException("legacy batch " + index);
        }
        return legacyBatches.get(index);
    }

    /**
     * Sets bit id for each cut whose positive() test holds; e.g. a point on the positive side of
     * cuts 0 and 5 only gives 0x021.
     */
    public int regionFor(Vec3 worldPoint) {
        Objects.requireNonNull(worldPoint, "worldPoint");
        int region = 0;
        for (Cut cut : cuts) {
            if (cut.positive(worldPoint)) {
                region |= 1 << cut.id();
            }
        }
        return region;
    }

    /**
     * Only the cut index is bounds-checked; region is read as is.
     */
    public boolean positive(int region, int cut) {
        if (cut < 0 || cut >= CUT_COUNT) {
            throw new IndexOutOfBoundsException("cut " + cut);
        }
        return (region & (1 << cut)) != 0;
    }

    public Vec3 openingOffset(int region, double time) {
        Vec3 result = Vec3.f_82478_;
        for (Cut cut : cuts) {
            // Maps the region bit to +1 or −1 before scaling by OPENING_DISTANCE.
            double amount =2.0 * (positive(region, cut.id()) ? 1.0 : 0.0) - 1.0;
            amount *= OPENING_DISTANCE;
            double reveal = smooth(cut.onset() + 0.025,
                    cut.onset() + 0.30,
                    Math.min(time, 1.15));
            result = result.m_82549_(cut.normal().m_82490_(amount * reveal));
        }
        return result;
    }

    /**
     * Package-private so GalesWakeCutVolumeCellGeometry can split space with the same planes the
     * cuts were built from.
     */
    List<GalesWakeCutVolumePreview.Plane> previewPlanes() {
        return previewPlanes;
    }

    /**
     * Clamped smoothstep: the linear position t in [0,1] is shaped by 3t²−2t³; e.g. start 0.025,
     * end 0.30 and time 0.1625 give t 0.5 and a result of 0.5. end must differ from start.
     */
    private static double smooth(double start, double end, double time) {
        double t = Math.max(0.0, Math.min(1.0, (time - start) / (end - start)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static void requireGlobalRegion(int region) {
        // Accepts only 0 to 0xFFF; any bit from 12 up, including the sign bit, fails.
        if (region < 0 || (region & ~((1 << CUT_COUNT) - 1)) != 0) {
            throw new IllegalArgumentException("global region is not a twelve-cut mask");
        }
    }

    private static void requireLocalRegion(int region) {
        // Accepts only 0 to 0xF.
        if (region < 0 || (region & ~((1 << LEGACY_BATCH_SIZE) - 1)) != 0) {
            throw new IllegalArgumentException("local region is not a four-cut mask");
        }
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Normalizes, rounds each component to the nearest multiple of 1e-12, then normalizes again
     * because rounding can move the length slightly away from one.
     */
    private static Vec3 canonicalDirection(Vec3 value) {
        Vec3 normalized = value.m_82541_();
        return new Vec3(roundDirection(normalized.f_82479_),
                roundDirection(normalized.f_82480_),
                roundDirection(normalized.f_82481_))
                .m_82541_();
    }

    private static double roundDirection(double component) {
        // Math.rint rounds exact halves to the even neighbour.
        return Math.rint(component * 1_000_000_000_000.0) / 1_000_000_000_000.0;
    }
}
