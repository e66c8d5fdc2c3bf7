package com.renvivel.goeticlegacy.client.visual.portal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic closed portal mesh built from rows of seven cross-section samples.
 *
 * <p>The front and back skins share one outline and are joined by a side ribbon. Front positions follow a moving macro shape
 * plus a micro displacement along the outline; back vertices receive the same planar displacement as their front counterparts.
 */
public final class PortalMesh {
    /** Number of rows sampled along the full height of the portal. */
    private static final int ROWS = 47;
    /** Number of samples across each row, one per {@link #CROSS} entry. */
    private static final int COLS = 7;
    private static final double TAU = Math.PI * 2D;
    /** Cross-section fractions from the left edge (-1) through the center (0) to the right edge (1). */
    private static final double[] CROSS = { -1.0, -0.85, -0.50, 0.0, 0.50, 0.85, 1.0 };

    /**
     * Complete immutable result for one rendered frame. {@code front} and {@code back} list the outline vertex indices of the
     * two skins, and {@code contour} holds the x/y pairs of the front outline.
     */
    public record Frame(
        List<Vec3> positions,
        List<Vec3> normals,
        List<Vec3> shellNormals,
        List<Vec3> materialPositions,
        List<Vec3> materialNormals,
        int[] indices,
        int [] front,
        int[] back,
        float[] contour
    ) {
        public boolean visible() {
            return indices.length > 0;
        }
    }

    private PortalMesh() {
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double smooth(double value) {
        value = clamp(value, 0.0D, 1.0D);
        return value * value * (3.0D - 2.0D * value);
    }

    private static double gaussian(double value, double center, double width) {
        return Math.exp(-Math.pow((value - center) / width, 2.0D));
    }

    public static double[][] sections(PortalPreset preset, PortalMount mount) {
        return sections(preset, mount, PortalStyle.ORDINARY);
    }

    public static double[][] sections(PortalPreset seed, PortalMount mount, PortalStyle style) {
        if (style == PortalStyle.STRUCTURED_SUMMON) return structuredSections(seed, mount);
        /* Base outline: an ellipse blended toward the preset's top/bottom fullness, with shoulder bulge, taper and seeded
         * wobble. Each row is { height, left, right, depth }. */
        double[][] base = new double[17][4];
        for (int row = 0; row < base.length; row++) {
            // Row 0 maps to y = -1, row 8 to 0 and row 16 to 1, in steps of 0.125.
            double y = -1.0D + row * 2.0D / (base.length - 1);
            // The 0.06 floor keeps the end rows from reaching zero width: at y = ±1 the ellipse
            // term is about 0.245.
            double ellipse = Math.sqrt(Math.max(0.06D, 1.0D - y * y));
            double capability = y >= 0.0D ? seed.top : seed.bottom;
            capability += (1.0D - capability) * ellipse;
            double shoulder = 1.0D + seed.bulge * gaussian(Math.abs(y), 0.38D, 0.26D);
            double half = seed.width * 0.5D * capability * shoulder
                * (1.0D - seed.taper * smooth((-y + 0.15D) / 1.15D))
                * (1.0D + 0.055D * Math.sin(y * 7.1D + seed.seed)
                    + 0.025D * Math.sin(y * 17.3D - seed.seed * 0.7D));
            double center = seed.width * (seed.skew * (0.18D + 0.82D * ((y + 1.0D) * 0.5D))
                + 0.018D * Math.sin(y * 4.3D + seed.seed));
            base[row] = new double[] { y * seed.height * 0.5D, center - half, center + half,
                seed.rise * (0.82D + 0.18D * Math.sin(((y + 1.0D) * 0.5D) * Math.PI)) };
        }
        /* Around the middle, rows are pushed out toward the chord hull of their neighbours so local dents are filled. */
        double[][] out = new double[17][4];
        for (int row = 0; row < base.length; row++) {
            double[] source = base[row];
            double y = source[0] / (seed.height * 0.5D);
            // Full weight for |y| up to 0.28, none beyond 0.64.
            double underWeight = 1.0D - smooth((Math.abs(y) - 0.28D) / 0.36D);
            double left = source[1] - underWeight * 0.9D * (1.0D - 0.18D * gaussian(y, 0.2D, 0.32D))
                * Math.max(0.0D, source[1] - support(base, row, 1)) - seed.width * 0.008D * underWeight;
            double right = source[2] + underWeight * 0.9D * (1.0D - 0.18D * gaussian(y, -0.24D, 0.32D))
                * Math.max(0.0D, support(base, row, 2) - source[2]) + seed.width * 0.008D * underWeight;
            if (mount == PortalMount.GROUNDED && y < 0.0D) {
                /* Grounded portals flare the lower half toward a wider, slightly wobbling footprint, fading out near the
                 * very bottom row and above the middle. Rows are only widened, never narrowed. */
                double floor = (1.0D - smooth((y + 0.56D) / 0.56D)) * smooth((y + 1.0D) / 0.075D);
                double mid = (left + right) * 0.5D;
                double apronHalf = seed.width * 0.5D * 1.24D;
                double floorLeft = mid - apronHalf * (1.0D + 0.025D * Math.sin(y * 4.5D + seed.seed));
                double floorRight = mid + apronHalf * (1.0D + 0.025D * Math.sin(y * 4.1D + seed.seed + 1.2D));
                left -= floor * Math.max(0.0D, left - floorLeft);
                right += floor * Math.max(0.0D, floorRight - right);
            }
            out[row] = new double[] { source[0], left, right, source[3] };
        }
        return out;
    }

    private static double[][] structuredSections(PortalPreset seed, PortalMount mount) {
        /* Structured summon uses a plain rectangle of the preset's width with a gently varying depth. */
        double[][] out = new double[17][4];
        for (int row = 0; row < out.length; row++) {
            double v = -1.0D + row * 2.0D / (out.length - 1);
            double x = v * seed.height * 0.5D;
            double fullWidth = seed.width * 0.5D;
            double shoulder = 0.0D;
            double depth = (seed.rise * 0.72D + 0.36D) * (0.92D + 0.08D * Math.cos(((v + 1.0D) * 0.5D) * Math.PI));
            double center = mount == PortalMount.GROUNDED ? 0.0D : seed.skew * 0.05D;
            out[row] = new double[] { x, center - fullWidth - shoulder, center + fullWidth + shoulder, depth };
        }
        return out;
    }

    /** Outermost value of the given edge column over chords between rows 3..13 that span the row and at most eight rows. */
    private static double support(double[][] rows, int index, int edge) {
        double result = rows[index][edge];
        for (int low = 3; low < index; low++) {
            for (int high = index + 1; high <= 13; high++) {
                // Chords longer than eight rows are skipped, so a dent is only filled from nearby
                // rows.
                if (high - low > 8) continue;
                double alpha = (rows[index][0] - rows[low][0]) / (rows[high][0] - rows[low][0]);
                double chord = rows[low][edge] + alpha * (rows[high][edge] - rows[low][edge]);
                result = edge == 1 ? Math.min(result, chord) : Math.max(result, chord);
            }
        }
        return result;
    }

    public static Frame at(PortalPreset preset, PortalMount mount, double openingAge, double motionTime) {
        return at(preset, mount, PortalStyle.ORDINARY, openingAge, motionTime);
    }

    public static Frame at(
        PortalPreset seed, PortalMount mount, PortalStyle style, double openingAge,
        double motionTime
    ) {
        if (!Double.isFinite(openingAge) || !Double.isFinite(motionTime) || motionTime < 0.0D) {
            throw new IllegalArgumentException("Invalid portal clock");
        }
        if (style == null) throw new IllegalArgumentException("Invalid portal style");
        double[][] source = sections(seed, mount, style);
        Sampler sourceSampler = new Sampler(source, source);
        double low = source[0][0];
        double high = source[16][0];
        double fullLength = high - low;

        // Only ages in [0, 0.8) produce geometry: growth until 0.16, full height until 0.56, then
        // closing until 0.8.
        if (openingAge < 0.0D || openingAge >= 0.80D) return empty();
        /* Ordinary portals grow downward from the top while opening and are consumed from the bottom while closing;
         * structured summons instead scale vertically from the foot. */
        boolean structured = style == PortalStyle.STRUCTURED_SUMMON;
        double summonFoot = structured ? groundReveal(openingAge) : 1.0D;
        if (structured && summonFoot <= 0.00015D) return empty();
        if (!structured) {
            // Example: at openingAge 0.08, smooth(0.5) = 0.5, so only the upper half is visible
            // and visibleHeight is 0.5.
            if (openingAge < 0.16D) low = high - fullLength * smooth(openingAge / 0.16D);
            else if (openingAge > 0.56D) low += fullLength * smooth((openingAge - 0.56D) / 0.24D);
        }
        double visibleHeight = (high - low) / fullLength;
        if (visibleHeight <= 0.00015D) return empty();
        // Snapping to exactly 1.0 matters because the full-height branch below and the bottom-row
        // arch in skin both test for equality with 1.0.
        if (visibleHeight >= 0.99999D) visibleHeight = 1.0D;

        ArrayList<double[]> target = new ArrayList<>();
        double window = 0.0D;
        if (visibleHeight == 1.0D) {
            for (int row = 0; row < ROWS; row++) target.add(sourceSampler.at(low + (high - low) * row / (ROWS - 1.0D)));
        } else {
            /* A partially visible portal gets a short collar at its lower end that narrows to a point, followed by the
             * regular source rows above it. */
            window = Math.min((high - low) * 0.80D,
                Math.min(0.42D, Math.max(0.08D, (high - low) * 0.20D)) * Math.min(1.0D, (1.0D - visibleHeight) * 6.0D));
            double[] inserted = sourceSampler.at(low);
            double centerY = inserted[1] + (inserted[2] - inserted[1]) * 0.52D;
            // A small non-zero width and depth keep the collar tip from collapsing into a single
            // point.
            double epsilon = Math.max(0.0005D, (inserted[2] - inserted[1]) * 0.002D);
            target.add(new double[] { low, centerY - epsilon, centerY + epsilon, Math.max(0.0005D, inserted[3] * 0.02D) });
            for (int i = 1; i <= 4; i++) {
                inserted = sourceSampler.at(low + window * i / 4.0D);
                centerY = inserted[1] + (inserted[2] - inserted[1]) * 0.52D;
                // The collar widens along smooth(i / 4): 0.156 at i = 1 and the full row at i = 4.
                double alpha = smooth(i / 4.0D);
                target.add(new double[] { inserted[0], centerY + (inserted[1] - centerY) * alpha,
                    centerY + (inserted[2] - centerY) * alpha, inserted[3] * alpha });
            }
            for (int row = 0; row < ROWS; row++) {
                double x = source[0][0] + fullLength * row / (ROWS - 1.0D);
                // Source rows inside the collar or at the top are skipped, with a small tolerance
                // against near-duplicates, so target heights stay strictly ascending; the top row
                // is added once as an exact copy.
                if (x > low + window + 0.000001D && x < high - 0.000001D) target.add(sourceSampler.at(x));
            }
            target.add(source[16].clone());
        }
        /* Motion is computed on the full source rows, then each target row is remapped relative to the moved outline. */
        double[][] moved = macro(source, seed, motionTime, style);
        Sampler movedSampler = new Sampler(moved, source);
        ArrayList<double[]> sections = new ArrayList<>();
        for (double[] point : target) {
            double[] shape = sourceSampler.at(point[0]);
            double[] motion = movedSampler.at(point[0]);
            // Target edges are expressed as fractions of the unmoved row width, where 0 is the
            // left edge and 1 the right, and then placed on the moved row. This requires every
            // source row to have non-zero width.
            double ratio = (point[1] - shape[1]) / (shape[2] - shape[1]);
            double left = motion[1] + ratio * (motion[2] - motion[1]);
            ratio = (point[2] - shape[1]) / (shape[2] - shape[1]);
            double right = motion[1] + ratio * (motion[2] - motion[1]);
            /* In the body the moving row may not become narrower than its target row. */
            if (Math.abs(point[0] / (seed.height * 0.5D)) <= 0.55D && right - left < point[2] - point[1]) {
                double center = (left + right) * 0.5D;
                left = center - (point[2] - point[1]) * 0.5D;
                right = center + (point[2] - point[1]) * 0.5D;
            }
            // Height follows the moved outline, but depth always comes from the target row.
            sections.add(new double[] { motion[0], left, right, point[3] });
        }

        ArrayList<Vec3> shell = new ArrayList<>();
        ArrayList<Vec3> materialFrame = new ArrayList<>();
        ArrayList<Integer> triangleList = new ArrayList<>();
        int[] front = skin(sections, target, false, visibleHeight, seed, shell, materialFrame, triangleList);
        int[] back = skin(sections, target, true, visibleHeight, seed, shell, materialFrame, triangleList);
        /* Side ribbon joining the front outline to the back outline. */
        for (int column = 0; column < front.length; column++) {
            // Front and back outlines have the same length and the same row and column order
            // because both skins are built from the same section list, so column i of one faces
            // column i of the other and the modulo closes the ribbon back to the first vertex.
            int next = (column + 1) % front.length;
            tri(triangleList, front[column], back[column], back[next], false);
            tri(triangleList, front[column], back[next], front[next], false);
        }
        /* Signed volume of the closed shell; a negative value means the winding is inside out and is flipped. */
        double area = 0.0D;
        for (int i = 0; i < triangleList.size(); i += 3) {
            Vec3 a = shell.get(triangleList.get(i));
            Vec3 b = shell.get(triangleList.get(i + 1));
            Vec3 c = shell.get(triangleList.get(i + 2));
            area += a.m_82526_(b.m_82537_(c)) / 6.0D;
        }
        if (area < 0.0D) {
            // Swapping the second and third index of every triangle reverses the front, the back
            // and the ribbon together, so their windings stay consistent with each other.
            for (int i = 0; i < triangleList.size(); i += 3) {
                int swapped = triangleList.get(i + 1);
                triangleList.set(i + 1, triangleList.get(i + 2));
                triangleList.set(i + 2, swapped);
            }
        }
        int[] indices = triangleList.stream().mapToInt(Integer::intValue).toArray();
        round(shell);
        round(materialFrame);
        // These normals come from the rounded shell before the micro displacement and the vertical
        // reveal, while the frame's positions and its normals field use the final shell.
        List<Vec3> computedShellNormals = normals(shell, indices);
        List<Vec3> computedMaterialNormals = normals(materialFrame, indices);
        detail(shell, materialFrame, front, sections, seed, motionTime, window);
        if (structured) {
            double ground = mount == PortalMount.GROUNDED ? -mount.centerLift(seed) : source[0][0];
            for (int index = 0; index < shell.size(); index++) {
                Vec3 point = shell.get(index);
                shell.set(index, new Vec3(point.f_82479_, ground + Math.max(0.0D, point.f_82480_ - source[0][0]) * summonFoot,
                    point.f_82481_));
            }
            /* The vertical reveal scales the shell, so its normals are rescaled inversely and renormalized. */
            computedShellNormals = computedShellNormals.stream()
                .map(normal -> new Vec3(normal.f_82479_, normal.f_82480_ / summonFoot, normal.f_82481_).m_82541_())
                .toList();
        }
        float[] contour = new float[front.length * 2];
        for (int column = 0; column < front.length; column++) {
            Vec3 point = shell.get(front[column]);
            contour[column * 2] = (float) point.f_82479_;
            contour[column * 2 + 1] = (float) point.f_82480_;
        }
        // The outline has 2 * rows + 2 * (COLS - 2) entries, for example 104 for the 47
        // full-height rows.
        if (front.length > 128) {
            throw new IllegalStateException("Portal contour capacity exceeded");
        }
        return new Frame(List.copyOf(shell), normals(shell, indices), computedShellNormals,
            List.copyOf(materialFrame), computedMaterialNormals, indices, front, back, contour);
    }

    /** Vertical reveal of a structured summon: rises over the first 0.16, holds, then falls from 0.56 to 0.8. */
    static double groundReveal(double age) {
        // The negated comparisons also send NaN to 0.
        if (!(age > 0.0D) || !(age < 0.80D)) return 0.0D;
        if (age < 0.16D) return smooth(age / 0.16D);
        if (age > 0.56D) return 1.0D - smooth((age - 0.56D) / 0.24D);
        return 1.0D;
    }

    private static Frame empty() {
        return new Frame(List.of(), List.of(), List.of(), List.of(), List.of(), new int[0], new int[0], new int[0], new float[0]);
    }

    /** Sum of three travelling sine waves of increasing spatial frequency. */
    private static double field(double x, double time, double phase) {
        double broad = 0.58D * Math.sin(Math.PI * x + TAU * time / 8.0D + phase);
        double flow = 0.26D * Math.sin(TAU * x - TAU * time / 10.0D + phase * 0.4D);
        double seam = 0.16D * Math.sin(3.0D * Math.PI * x + TAU * time / 6.5D - phase * 0.6D);
        return broad + flow + seam;
    }

    private static double[][] macro(double[][] rows, PortalPreset seed, double time, PortalStyle style) {
        double[][] out = new double[rows.length][4];
        // Motion fades in over the first unit of motionTime and stays at full strength after that.
        double emergence = smooth(time);
        for (int row = 0; row < rows.length; row++) {
            double[] source = rows[row];
            double x = clamp(source[0] / (seed.height * 0.5D), -1.0D, 1.0D);
            /* Motion is strongest at mid-height and drops to thirty percent at the ends. */
            double shoulder = 0.30D + 0.70D * Math.sqrt(Math.max(0.0D, 1.0D - x * x));
            double amplitude = style == PortalStyle.STRUCTURED_SUMMON ? 0.018D : 0.10D;
            double cylindricalAmplitude = seed.width * amplitude * emergence * shoulder;
            // Different phases on the two edges let them move independently of each other.
            double left = source[1] + cylindricalAmplitude * field(x, time, 0.3D);
            double right = source[2] + cylindricalAmplitude * field(x, time, 2.5D);
            /* Keep the moving row at least its full width in the body, easing to 64 percent toward the ends. */
            double distanceFromCenter = Math.abs(x);
            // Full weight for |x| up to 0.55, none beyond 0.79; the minimum opening therefore
            // falls from 100 to 64 percent of the source width.
            double bodyWeight = 1.0D - smooth((distanceFromCenter - 0.55D) / 0.24D);
            double minimumOpening = (source[2] - source[1]) * (0.64D + 0.36D * bodyWeight);
            if (right - left < minimumOpening) {
                double center = 0.5D * (left + right);
                left = center - minimumOpening * 0.5D;
                right = center + minimumOpening * 0.5D;
            }
            double height = style == PortalStyle.STRUCTURED_SUMMON ? 0.006D : 0.025D;
            out[row] = new double[] { source[0] + seed.height * height * emergence * Math.sin(TAU * time / 9.2D
                + Math.PI * x * 0.65D), left, right, source[3] };
        }
        return out;
    }

    private static int[] skin(List<double[]> sections, List<double[]> reverseSections, boolean reverse, double window, PortalPreset seed,
        List<Vec3> destination, List<Vec3> material, List<Integer> triangleList) {
        int first = destination.size();
        int rings = sections.size();
        // The end caps grow with the visible span: nothing at zero span, full size once the span
        // reaches 15 percent of the preset height.
        double forward = smooth((sections.get(rings - 1)[0] - sections.get(0)[0]) / (seed.height * 0.15D));
        double original = smooth((reverseSections.get(rings - 1)[0] - reverseSections.get(0)[0]) / (seed.height * 0.15D));
        /* Each row yields one vertex per CROSS entry, both for the moving shell and for the unmoved material rows. */
        for (int row = 0; row < rings; row++) {
            double[] source = sections.get(row);
            double[] identity = reverseSections.get(row);
            double centerY = source[1] + (source[2] - source[1]) * 0.52D;
            double identityCenterY = identity[1] + (identity[2] - identity[1]) * 0.52D;
            // The bottom row arches only when the passed visible height is exactly 1.0, which is
            // why visible heights within 0.00001 of 1 are snapped to 1.0 before this call; partial
            // portals keep a flat bottom at the collar tip, while the top row always arches
            // upward.
            int endState = row == rings - 1 ? 1 : row == 0 && window == 1.0D ? -1 : 0;
            double edgeCap = Math.min(seed.height * 0.018D, (source[2] - source[1]) * 0.15D);
            /* The top row, and the bottom row of a fully open portal, arch outward to round off the ends. */
            double cap = endState * edgeCap * forward;
            double originalCap = endState * Math.min(seed.height * 0.018D, (identity[2] - identity[1]) * 0.15D) * original;
            for (double width : CROSS) {
                // CROSS -1 lands on the left edge, 0 on the row center at 52 percent of the width,
                // and 1 on the right edge.
                double y = width < 0.0D ? centerY + (centerY - source[1]) * width
                    : centerY + (source[2] - centerY) * width;
                // The depth term is zero at the edges, so both skins meet the ribbon 0.012 from
                // the plane. The back skin bulges only 0.336 times as far as the front.
                double z = source[3] * Math.pow(Math.max(0.0D, 1.0D - width * width), 1.40D);
                double identityY = width < 0.0D ? identityCenterY + (identityCenterY - identity[1]) * width
                    : identityCenterY + (identity[2] - identityCenterY) * width;
                double identityZ = identity[3] * Math.pow(Math.max(0.0D, 1.0D - width * width), 1.40D);
                double arch = Math.pow(Math.max(0.0D, 1.0D - width * width), 0.55D);
                destination.add(new Vec3(y, source[0] + cap * arch, reverse ? -0.012D - z * 0.336D : 0.012D + z));
                material.add(new Vec3(identityY, identity[0] + originalCap * arch, reverse ? -0.012D - identityZ * 0.336D : 0.012D + identityZ));
            }
        }
        // Each grid cell becomes two triangles; reverse flips the back skin so it faces the other
        // way.
        for (int row = 0; row < rings - 1; row++) {
            for (int column = 0; column < COLS - 1; column++) {
                int a = first + row * COLS + column;
                int b = a + COLS;
                tri(triangleList, a, b, b + 1, reverse);
                tri(triangleList, a, b + 1, a + 1, reverse);
            }
        }
        /* Outline of the grid: up the left column, across the top row, down the right column and back along the bottom row. */
        ArrayList<Integer> contour = new ArrayList<>();
        // The bottom-row loop leaves out columns 0 and COLS - 1, because those corners already
        // come from the column passes.
        for (int row = 0; row < rings; row++) contour.add(first + row * COLS);
        for (int column = 1; column < COLS; column++) contour.add(first + (rings - 1) * COLS + column);
        for (int row = rings - 2; row >= 0; row--) contour.add(first + row * COLS + COLS - 1);
        for (int column = COLS - 2; column > 0; column--) contour.add(first + column);
        return contour.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void tri(List<Integer> destination, int a, int b, int c, boolean reverse) {
        destination.add(a);
        // Reversing swaps b and c and keeps a as the first index.
        destination.add(reverse ? c : b);
        destination.add(reverse ? b : c);
    }

    /**
     * Rounds every component to float precision, so normals are computed from the same values that end up in the vertex
     * buffer.
     */
    private static void round(List<Vec3> values) {
        for (int i = 0; i < values.size(); i++) {
            Vec3 vector = values.get(i);
            values.set(i, new Vec3((float) vector.f_82479_, (float) vector.f_82480_, (float) vector.f_82481_));
        }
    }

    private static List<Vec3> normals(List<Vec3> shell, int[] indices) {
        // Face vectors are summed per vertex without normalizing them first.
        float[][] sums = new float[shell.size()][3];
        for (int triangle = 0; triangle < indices.length; triangle += 3) {
            Vec3 a = shell.get(indices[triangle]);
            Vec3 b = shell.get(indices[triangle + 1]);
            Vec3 c = shell.get(indices[triangle + 2]);
            Vec3 face = c.m_82546_(b).m_82537_(a.m_82546_(b));
            for (int i = 0; i < 3; i++) {
                float[] value = sums[indices[triangle + i]];
                value[0] += face.f_82479_;
                value[1] += face.f_82480_;
                value[2] += face.f_82481_;
            }
        }
        ArrayList<Vec3> out = new ArrayList<>();
        for (float[] value : sums) {
            double length = Math.sqrt(value[0] * value[0] + (double) value[1] * value[1] + (double) value[2] * value[2]);
            // A vertex with a zero sum gets f_82478_ instead of a division by zero.
            out.add(length == 0.0D ? Vec3.f_82478_ : new Vec3((float) (value[0] / length), (float) (value[1] / length), (float) (value[2] / length)));
        }
        return List.copyOf(out);
    }

    /**
     * Sparse turbulent-drop field.
     *
     * <p>A slowly moving warp displaces the normalized coordinates before two directional sine bands, a sharp needle band and
     * a broad sparse envelope are combined. The result is clamped to [-1, 1].</p>
     */
    private static double micro(Vec3 point, PortalPreset seed, double time) {
        // Coordinates are normalized by the preset size, so the pattern scales with the portal.
        double across = point.f_82479_ / seed.width;
        double along = point.f_82480_ / seed.height;
        double warpX = across + 0.035D * Math.sin(along * 13.1D - across * 4.7D - time * 0.09D);
        double warpY = along + 0.013D * Math.sin(along * 19.3D + across * 8.7D + time * 0.10D);
        double broad = 0.27D * Math.sin(TAU * (12.7D * warpY + 3.8D * warpX) + time * 0.22D);
        double narrow = 0.13D * Math.sin(TAU * (21.3D * warpY - 5.6D * warpX) - time * 0.17D);
        // The tenth power leaves only narrow peaks of the positive cosine lobes.
        double drops = Math.pow(Math.max(0.0D, Math.cos(TAU * (9.2D * warpY + 4.1D * warpX) + time * 0.16D)), 10.0D);
        double sparse = 0.32D + 0.68D * smooth((Math.sin(TAU * (2.9D * warpY - 2.3D * warpX) - time * 0.11D) + 0.55D) / 1.55D);
        return clamp(broad + narrow + 0.76D * drops * sparse - 0.12D, -1.0D, 1.0D);
    }

    private static void detail(List<Vec3> shell, List<Vec3> material, int[] front, List<double[]> sections, PortalPreset seed,
        double time, double window) {
        int rings = sections.size();
        // The front skin fills the first half of the shell and the back skin the second half with
        // the same layout, so index + sideEnd is always the back twin of a front vertex.
        int sideEnd = shell.size() / 2;
        /* The winding of the front outline decides which side of its tangent points outward. */
        double ribbonArea = 0.0D;
        for (int situation = 0; situation < front.length; situation++) {
            Vec3 a = shell.get(front[situation]);
            Vec3 b = shell.get(front[(situation + 1) % front.length]);
            ribbonArea += a.f_82479_ * b.f_82480_ - b.f_82479_ * a.f_82480_;
        }
        // The sign of the summed x/y cross terms of the outline fixes which perpendicular of the
        // tangent points outward.
        double outside = ribbonArea < 0.0D ? 1.0D : -1.0D;
        double start = sections.get(0)[0];
        double end = sections.get(rings - 1)[0];
        // The largest offset is 2 percent of the width and shrinks for short visible spans, like
        // the end caps.
        double maximum = seed.width * 0.020D * smooth((end - start) / (seed.height * 0.15D));
        double[][] deltas = new double[sideEnd][];
        for (int situation = 0; situation < front.length; situation++) {
            int index = front[situation];
            // Row and column come straight from the index only because the front skin starts at
            // shell index 0 with COLS vertices per row; any vertex added before the front skin
            // would break this.
            int row = index / COLS;
            int column = index % COLS;
            Vec3 position = shell.get(index);
            Vec3 previous = shell.get(front[(situation - 1 + front.length) % front.length]);
            Vec3 following = shell.get(front[(situation + 1) % front.length]);
            double tangentY = following.f_82479_ - previous.f_82479_;
            double tangentZ = following.f_82480_ - previous.f_82480_;
            double length = Math.hypot(tangentY, tangentZ);
            // Coincident neighbours would make the tangent zero; a length of 1 then gives zero
            // offset instead of NaN.
            if (length == 0.0D) length = 1.0D;
            double noise = micro(material.get(index), seed, time);
            boolean body = Math.abs(material.get(index).f_82480_ / (seed.height * 0.5D)) <= 0.55D;
            // In the body the side columns move only outward.
            if (body && (column == 0 || column == COLS - 1)) noise = Math.abs(noise);
            // Vertices inside the collar fade in from zero at the tip.
            double factor = window > 0.0D ? smooth((sections.get(row)[0] - start) / window) : 1.0D;
            double dx = -tangentZ / length * outside * noise * maximum * factor;
            double dy = tangentY / length * outside * noise * maximum * factor;
            /* Side vertices may not move vertically in the body, and elsewhere only by a fraction of the row spacing. */
            if (column == 0 || column == COLS - 1) {
                // End rows have only one neighbour, and the infinite value makes the minimum pick
                // it.
                double prevHeight = row > 0 ? sections.get(row)[0] - sections.get(row - 1)[0] : Double.POSITIVE_INFINITY;
                double nextHeight = row < rings - 1 ? sections.get(row + 1)[0] - sections.get(row)[0] : Double.POSITIVE_INFINITY;
                double spacing = Math.min(prevHeight, nextHeight);
                dy = body ? 0.0D : clamp(dy, -spacing * 0.24D, spacing * 0.24D);
            }
            /* End-row vertices may move sideways only by a fraction of the distance to their neighbour. */
            if (row == 0 || row == rings - 1) {
                int sideColumn = column == 0 ? 1 : column == COLS - 1 ? COLS - 2 : column - 1;
                double width = Math.abs(shell.get(row * COLS + sideColumn).f_82479_ - position.f_82479_);
                double bite = width * 0.24D;
                dx = clamp(dx, -bite, bite);
            }
            deltas[index] = new double[] { dx, dy };
        }
        /* Spread the outline displacements over the whole grid: side columns are weighted by their cross fraction, the
         * bottom and top rows by their distance from the ends. The same offset is applied to the matching back vertex. */
        double capSpan = Math.max(0.001D, (end - start) * 0.070D);
        for (int row = 0; row < rings; row++) {
            for (int column = 0; column < COLS; column++) {
                int index = row * COLS + column;
                double x = CROSS[column];
                // Example: column weights are 1, 0.655 and 0.165 for cross fractions 1, 0.85 and
                // 0.5, and 0 at the center.
                double left = Math.pow(Math.max(0.0D, -x), 2.60D);
                double right = Math.pow(Math.max(0.0D, x), 2.60D);
                double down = 1.0D - smooth((sections.get(row)[0] - start) / capSpan);
                double up = 1.0D - smooth((end - sections.get(row)[0]) / capSpan);
                // Dividing only by sums above 1 averages corner vertices, where side and end
                // weights overlap, but leaves interior weights as they are.
                double denominator = Math.max(1.0D, left + right + down + up);
                double[] leftVertex = deltas[row * COLS];
                double[] rightVertex = deltas[row * COLS + COLS - 1];
                // The bottom row, top row and side columns are all part of the outline, so these
                // deltas are always filled.
                double[] bottomVertex = deltas[column];
                double[] topVertex = deltas[(rings - 1) * COLS + column];
                double dx = (leftVertex[0] * left + rightVertex[0] * right + bottomVertex[0] * down + topVertex[0] * up) / denominator;
                double dy = (leftVertex[1] * left + rightVertex[1] * right + bottomVertex[1] * down + topVertex[1] * up) / denominator;
                shell.set(index, shell.get(index).m_82520_(dx, dy, 0.0D));
                shell.set(index + sideEnd, shell.get(index + sideEnd).m_82520_(dx, dy, 0.0D));
            }
        }
    }

    /**
     * Monotone piecewise cubic Hermite interpolation of section rows.
     *
     * <p>All four channels of {@code rows} are interpolated over the height stored in column 0 of {@code parameters}, so a
     * moved chart can be sampled with the knots of its source chart.</p>
     */
    private static final class Sampler {
        private final double[][] rows;
        private final double[][] parameters;
        private final double[][] slopes;

        /**
         * Both charts must have the same number of rows, at least two, and strictly increasing
         * heights in column 0 of parameters, because each step is used as a divisor.
         */
        Sampler(double[][] rows, double[][] parameters) {
            this.rows = rows;
            this.parameters = parameters;
            int count = rows.length;
            slopes = new double[count][4];
            for (int channel = 0; channel < 4; channel++) {
                double[] slope = new double[count - 1];
                double[] step = new double[count - 1];
                for (int segment = 0; segment < count - 1; segment++) {
                    step[segment] = parameters[segment + 1][0] - parameters[segment][0];
                    slope[segment] = (rows[segment + 1][channel] - rows[segment][channel]) / step[segment];
                }
                // End knots take the one-sided secant of their only segment.
                slopes[0][channel] = slope[0];
                slopes[count - 1][channel] = slope[count - 2];
                for (int knot = 1; knot < count - 1; knot++) {
                    // Where neighbouring secants differ in sign or one is zero, the slope stays at
                    // its default 0, so the curve cannot overshoot between knots.
                    if (slope[knot - 1] * slope[knot] > 0.0D) {
                        double left = 2.0D * step[knot] + step[knot - 1];
                        double right = step[knot] + 2.0D * step[knot - 1];
                        // The weighted harmonic mean of the two secants keeps each interval
                        // monotone when its data are monotone.
                        slopes[knot][channel] = (left + right) / (left / slope[knot - 1] + right / slope[knot]);
                    }
                }
            }
        }

        double[] at(double y) {
            int count = rows.length;
            // Heights outside the knot range return a copy of the end row, so callers can change
            // the result without touching the chart.
            if (y <= parameters[0][0]) return rows[0].clone();
            if (y >= parameters[count - 1][0]) return rows[count - 1].clone();
            int high = 1;
            while (high < count - 1 && y > parameters[high][0]) high++;
            int low = high - 1;
            double step = parameters[high][0] - parameters[low][0];
            double alpha = (y - parameters[low][0]) / step;
            double alpha2 = alpha * alpha;
            double alpha3 = alpha2 * alpha;
            double[] value = new double[4];
            for (int channel = 0; channel < 4; channel++) {
                // These are the cubic Hermite basis functions; at alpha 0 the result equals the
                // low row and at alpha 1 the high row.
                value[channel] = (2.0D * alpha3 - 3.0D * alpha2 + 1.0D) * rows[low][channel]
                    + (alpha3 - 2.0D * alpha2 + alpha) * step * slopes[low][channel]
                    + (-2.0D * alpha3 + 3.0D * alpha2) * rows[high][channel]
                    + (alpha3 - alpha2) * step * slopes[high][channel];
            }
            return value;
        }
    }
}
