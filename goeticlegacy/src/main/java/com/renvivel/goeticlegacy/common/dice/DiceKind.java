package com.renvivel.goeticlegacy.common.dice;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static definition for one golden dice variant.
 *
 * <p>Geometry is expressed in object space with the dice centered
 * at the origin.  Use {@link #worldScale()} to place those vectors in the world.
 */
public enum DiceKind {
    /** Dice 20 */
    D20(DiceShapeData.D20_VERTICES, DiceShapeData.D20_NORMALS, DiceShapeData.D20_UP, DiceShapeData.D20_VALUES),
    /** Cube */
    D6(DiceShapeData.D6_VERTICES, DiceShapeData.D6_NORMALS, DiceShapeData.D6_UP, DiceShapeData.D6_VALUES),
    /** Tetrahedron */
    D4(DiceShapeData.D4_VERTICES, DiceShapeData.D4_NORMALS, DiceShapeData.D4_UP, DiceShapeData.D4_VALUES),
    /** Octahedron */
    D8(DiceShapeData.D8_VERTICES, DiceShapeData.D8_NORMALS, DiceShapeData.D8_UP, DiceShapeData.D8_VALUES),
    /** Pentagonal Trapezohedron */
    D10(DiceShapeData.D10_VERTICES, DiceShapeData.D10_NORMALS, DiceShapeData.D10_UP, DiceShapeData.D10_VALUES),
    /** (Regular) dodecahedron */
    D12(DiceShapeData.D12_VERTICES, DiceShapeData.D12_NORMALS, DiceShapeData.D12_UP, DiceShapeData.D12_VALUES),
    /** Percentile/Pentagonal Trapezohedron */
    D00(DiceShapeData.D00_VERTICES, DiceShapeData.D00_NORMALS, DiceShapeData.D00_UP, DiceShapeData.D00_VALUES),

    /** Shares the D20 shape */
    D20_VARIANT_1(D20);

    /**
     * The shape tables are shared, not copied. normal and faceUp return copies, so callers cannot
     * change the tables through them.
     */
    private final float[][] vertices;
    private final float[][] normals;
    private final float[][] up;
    private final float worldScale;
    private final int[] values;

    /**
     * @param vertices object-space vertices
     * @param normals outward face normals
     * @param up local +Y direction used while a normalized upward face is held
     */
    DiceKind(float[][] vertices, float[][] normals, float[][] up, int[] values) {
        this.vertices = vertices;
        this.normals = normals;
        this.up = up;
        this.values = values;
        // The scale puts the farthest vertex 0.18 blocks from the center. A radius of 0.375 gives
        // 0.48, and the D6 corner at 0.433 gives about 0.416. A shape needs at least one vertex
        // off the origin, or the radius stays 0 and the scale becomes infinite.
        double radius = 0.0;
        for (float[] v : vertices) radius = Math.max(radius, new Vector3f(v).length());
        worldScale = (float) (0.18 / radius);
    }

    /**
     * @param shape shape whose geometry, scale and values are reused
     */
    DiceKind(DiceKind shape) {
        // The shape passed in must be declared earlier in the enum. Constants are built in
        // declaration order, so a later one would still be null here.
        this.vertices = shape.vertices;
        this.normals = shape.normals;
        this.up = shape.up;
        this.worldScale = shape.worldScale;
        this.values = shape.values;
    }

    /** @param id raw dice kind id */
    public static DiceKind fromId(int id) {return id >= 0 && id < values().length ? values()[id] : D20;}

    /**
     *
     * @return dice item for this variant
     */
    public Item item() {
        // A switch expression over the enum with no default must cover every constant, so a new
        // kind fails to compile until it gets an item here.
        return switch (this) {
            case D20 -> ModItems.GOLDEN_D20.get();
            case D6 -> ModItems.GOLDEN_D6.get();
            case D4 -> ModItems.GOLDEN_D4.get();
            case D8 -> ModItems.GOLDEN_D8.get();
            case D10 -> ModItems.GOLDEN_D10.get();
            case D12 -> ModItems.GOLDEN_D12.get();
            case D00 -> ModItems.GOLDEN_D00.get();
            case D20_VARIANT_1 -> ModItems.GOLDEN_D20_VARIANT_1.get();
        };
    }

    /** @param face 1-based face index */
    public int faceValue(int face) { return values[Math.max(1, Math.min(sides(), face)) - 1]; }

    /** @param value authored face value */
    public String valueLabel(int value) { return this == D00 ? String.format(Locale.ROOT, "%02d", value) : Integer.toString(value); }

    /**
     * The face count comes from the normals. The up and values tables need at least this many
     * entries, or faceUp and faceValue throw.
     */
    public int sides() {return normals.length;}

    /** @return factor converting object-space authoring units to blocks */
    public float worldScale() {return worldScale;}

    /**
     * @param face 1-based face index
     * @return object-space outward face normal
     */
    public Vector3f normal(int face) {return new Vector3f(normals[Math.max(1, Math.min(sides(), face)) - 1]);}

    /**
     * @param face 1-based face index
     * @return object-space local +Y matching the physical roller's normalized up face
     */
    public Vector3f faceUp(int face) { return new Vector3f(up[Math.max(1, Math.min(sides(), face)) - 1]); }

    /** @param orientation object-to-world orientation
     * @return 1-based face whose normal points most directly up in {@code orientation}
     *         (for the D4, the face pointing most directly down) */
    public int upperFace(Quaternionf orientation) {
        // A resting tetrahedron has a vertex on top, so the D4 reads its value from the face lying
        // on the floor.
        return faceAlong(orientation, new Vector3f(0.0f, this == D4 ? -1.0f : 1.0f, 0.0f));
    }

    /**
     * @param orientation object-to-world orientation
     * @param direction   world-space reference direction
     * @return 1-based face whose normal is most aligned with {@code direction}
     */
    private int faceAlong(Quaternionf orientation, Vector3f direction) {
        // Ties keep the lowest face index because the comparison is strict.
        int face = 1; float best = -Float.MAX_VALUE;
        for (int i = 1; i <= sides(); i++) {
            // normal returns a copy, so transforming it in place leaves the table untouched.
            float alignment = orientation.transform(normal(i)).dot(direction);
            if (alignment > best) { best = alignment; face = i; }
        }
        return face;
    }

    /**
     * Aligns the rotated face nearest the floor with gravity.
     *
     * @param orientation object-to-world orientation
     * @return corrected orientation resting on that face
     */
    public Quaternionf resting(Quaternionf orientation) {
        Vector3f down = new Vector3f(0.0f, -1.0f, 0.0f);
        // This picks the face pointing most nearly down and turns it onto -Y by the shortest arc.
        // The correction is applied in world space after the current orientation and then
        // renormalized against float drift.
        Vector3f support = orientation.transform(normal(faceAlong(orientation, down)));
        return new Quaternionf().rotationTo(support, down).mul(orientation).normalize();
    }

    /**
     * @param orientation object-to-world orientation to measure
     * @return per-axis half-extents of the dice's bounding box
     */
    public Vec3 extents(Quaternionf orientation) {
        // Each axis takes the larger side, so the box is symmetric even for uneven shapes. An
        // upright D4 reaches 0.18 above and 0.06 below, yet both its Y half-extents are 0.18.
        float x = 0.0f, y = 0.0f, z = 0.0f;
        for (float[] vertex : vertices) {
            Vector3f corner = orientation.transform(new Vector3f(vertex)).mul(worldScale);
            x = Math.max(x, Math.abs(corner.x));
            y = Math.max(y, Math.abs(corner.y));
            z = Math.max(z, Math.abs(corner.z));
        }
        return new Vec3(x, y, z);
    }

    /**
     * @param orientation object-to-world orientation to measure
     * @return the dice's bounding box relative to its center
     */
    public AABB bounds(Quaternionf orientation) {
        // The box starts inverted so the first vertex sets both ends. Unlike extents, this keeps
        // the real off-center span.
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (float[] vertex : vertices) {
            Vector3f corner = orientation.transform(new Vector3f(vertex)).mul(worldScale);
            minX = Math.min(minX, corner.x); minY = Math.min(minY, corner.y); minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x); maxY = Math.max(maxY, corner.y); maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
