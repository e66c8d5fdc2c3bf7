package com.renvivel.goeticlegacy.client.visual.voidsword;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Geometry read from a block-model-style JSON. Faces on texture "#0" go to body and faces on "#1"
 * go to outline, with bounds and counts kept alongside.
 */
final class VoidSwordMesh {
    final List<Vertex> body;
    final List<Vertex> outline;
    final Vector3f min;
    final Vector3f max;
    final Vector3f center;
    final int elements;
    final int xyzRotations;
    final int reverseHulls;
    final float[] bladeEdge;
    /**
     * min and max span body and outline together. If both lists are empty they stay at plus and
     * minus infinity, and center becomes NaN.
     */
    private VoidSwordMesh(List<Vertex> body, List<Vertex> outline, int elements, int xyzRotations, int reverseHulls,
                          float[] bladeEdge) {
        this.body = List.copyOf(body);
        this.outline = List.copyOf(outline);
        this.elements = elements;
        this.xyzRotations = xyzRotations;
        this.reverseHulls = reverseHulls;
        this.bladeEdge = bladeEdge;
        min = new Vector3f(Float.POSITIVE_INFINITY);
        max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (List<Vertex> vertices : List.of(this.body, this.outline)) for (Vertex v : vertices) {
            min.min(new Vector3f(v.x, v.y, v.z));
            max.max(new Vector3f(v.x, v.y, v.z));
        }
        center = new Vector3f(min).add(max).mul(.5f);
    }

    /**
     * Accepts 1 to 128 elements and throws IllegalArgumentException otherwise. Missing keys or
     * wrong JSON types fail with Gson or null errors instead. Positions come out in blocks and UVs
     * in 0..1.
     */
    static VoidSwordMesh read(Reader input) {
        var root = JsonParser.parseReader(input).getAsJsonObject();
        var elements = root.getAsJsonArray("elements");
        if (elements == null || elements.isEmpty() || elements.size() > 128) throw new IllegalArgumentException("Void sword geometry budget");
        var body = new ArrayList<Vertex>();
        var outline = new ArrayList<Vertex>();
        int xyzRotations = 0;
        int reverseHulls = 0;
        String[] faceOrder = {"east", "west", "up", "down", "south", "north"};
        for (var elementJson : elements) {
            var element = elementJson.getAsJsonObject();
            Vector3f from = vector(element, "from");
            Vector3f to = vector(element, "to");
            // With from above to on every axis, each face lands on the opposite side while its
            // computed normal keeps its sign, so all faces point into the box.
            boolean reverseHull = from.x > to.x && from.y > to.y && from.z > to.z;
            if (reverseHull) reverseHulls++;
            Matrix4f rotation = new Matrix4f();
            if (element.has("rotation")) {
                var rotationJson = element.getAsJsonObject("rotation");
                Vector3f origin = vector(rotationJson, "origin");
                // The pivot is origin because the matrix shifts origin to zero, rotates, then
                // shifts back. Reordering these steps would rotate about the model's zero instead.
                rotation.translate(origin);
                if (rotationJson.has("angle")) {
                    float angle = (float) Math.toRadians(rotationJson.get("angle").getAsFloat());
                    // An angle needs an axis of x, y or z; any other axis string throws.
                    switch (rotationJson.get("axis").getAsString()) {
                        case "x" -> rotation.rotateX(angle);
                        case "y" -> rotation.rotateY(angle);
                        case "z" -> rotation.rotateZ(angle);
                        default -> throw new IllegalArgumentException("Void sword rotation axis");
                    }
                } else if (rotationJson.has("x") && rotationJson.has("y") && rotationJson.has("z")) {
                    // Composes Z, Y, X, so a point turns about X first, then Y, then Z.
                    rotation.rotateZYX(radians(rotationJson, "z"), radians(rotationJson, "y"),
                            radians(rotationJson, "x"));
                    xyzRotations++;
                } else throw new IllegalArgumentException("Unsupported void sword rotation");
                rotation.translate(-origin.x, -origin.y, -origin.z);
            }
            float fx = from.x, fy = from.y, fz = from.z, tx = to.x, ty = to.y, tz = to.z;
            // Quad corners per face, in the same order as faceOrder
            float[][][] corners = {
                    {{tx, ty, tz}, {tx, fy, tz}, {tx, fy, fz}, {tx, ty, fz}},
                    {{fx, ty, fz}, {fx, fy, fz}, {fx, fy, tz}, {fx, ty, tz}},
                    {{fx, ty, fz}, {fx, ty, tz}, {tx, ty, tz}, {tx, ty, fz}},
                    {{fx, fy, tz}, {fx, fy, fz}, {tx, fy, fz}, {tx, fy, tz}},
                    {{fx, ty, tz}, {fx, fy, tz}, {tx, fy, tz}, {tx, ty, tz}},
                    {{tx, ty, fz}, {tx, fy, fz}, {fx, fy, fz}, {fx, ty, fz}}
            };
            for (int facing = 0; facing < 6; facing++) {
                // A missing "faces" object fails here; a single missing face is skipped below.
                var faceJson = element.getAsJsonObject("faces").getAsJsonObject(faceOrder[facing]);
                if (faceJson == null) continue;
                String slot = faceJson.get("texture").getAsString();
                // Only two slots exist: "#0" feeds body and "#1" feeds outline.
                if (!slot.equals("#0") && !slot.equals("#1")) throw new IllegalArgumentException("Void sword texture slot");
                var target = slot.equals("#0") ? body : outline;
                var uv = faceJson.getAsJsonArray("uv");
                // Face rotation counts quarter turns, wrapped into 0..3: 270 gives 3, -90 gives 3,
                // 45 gives 0.
                int authoredRotation = faceJson.has("rotation") ? Math.floorMod(faceJson.get("rotation").getAsInt() / 90, 4) : 0;
                Vector3f first = new Vector3f(corners[facing][0]);
                Vector3f firstEdge = new Vector3f(corners[facing][1]).sub(first);
                Vector3f secondEdge = new Vector3f(corners[facing][2]).sub(first);
                Vector3f normal = firstEdge.cross(secondEdge);
                // A zero-thickness axis collapses the four faces that span it, and they emit
                // nothing. For example, fx == tx flattens up, down, south and north.
                if (normal.lengthSquared() == 0) continue;
                // transformDirection ignores translation. Normalising afterwards drops the cross
                // product's area-sized length.
                rotation.transformDirection(normal).normalize();
                for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
                    // Unrotated corners map to (0,0), (0,1), (1,1), (1,0). Each quarter turn below
                    // takes (u,v) to (v,1-u).
                    float u = vertexIndex < 2 ? 0 : 1;
                    float v = vertexIndex == 0 || vertexIndex == 3 ? 0 : 1;
                    for (int i = 0; i < authoredRotation; i++) {
                        float nextU = v;
                        v = 1 - u;
                        u = nextU;
                    }
                    // uv is given in sixteenths: uv [0,0,8,16] with u = 1 gives 8/16 = 0.5.
                    u = (uv.get(0).getAsFloat() + (uv.get(2).getAsFloat() - uv.get(0).getAsFloat()) * u) / 16;
                    v = (uv.get(1).getAsFloat() + (uv.get(3).getAsFloat() - uv.get(1).getAsFloat()) * v) / 16;
                    // Model units are sixteenths of a block, so 16 becomes 1.0.
                    Vector3f point = rotation.transformPosition(new Vector3f(corners[facing][vertexIndex])).mul(.0625f);
                    // One check covers all five values, since any NaN or infinity makes the sum
                    // non-finite.
                    if (!Float.isFinite(point.x + point.y + point.z + u + v)) throw new IllegalArgumentException("Nonfinite void sword vertex");
                    target.add(new Vertex(point.x, point.y, point.z, u, v, normal.x, normal.y, normal.z));
                }
            }
        }
        return new VoidSwordMesh(body, outline, elements.size(), xyzRotations, reverseHulls, cuttingEdge(elements));
    }

    /**
     * Returns the cutting, guard and tip points as nine floats in blocks. It returns an empty
     * array when elements 6 and 10 don't have the expected handle and blade shape. Any runtime
     * error while reading them also gives an empty array, so the mesh still loads without an edge.
     */
    private static float[] cuttingEdge(com.google.gson.JsonArray elements) {
        try {
            if (elements.size() < 11) return new float[0];
            var handle = elements.get(6).getAsJsonObject();
            var blade = elements.get(10).getAsJsonObject();
            Vector3f handleFrom = vector(handle, "from");
            Vector3f handleTo = vector(handle, "to");
            Vector3f bladeFrom = vector(blade, "from");
            Vector3f bladeTo = vector(blade, "to");
            // The handle must be unrotated or at angle 0, at least 8 units tall, centred within 1
            // unit of z = 8, and show "#0" on its south face.
            if (handle.has("rotation") && (!handle.getAsJsonObject("rotation").has("angle")
                    || handle.getAsJsonObject("rotation").get("angle").getAsFloat() != 0)
                    || handleFrom.y >= handleTo.y || handleTo.y - handleFrom.y < 8
                    || Math.abs((handleFrom.z + handleTo.z) * .5f - 8) > 1
                    || !handle.getAsJsonObject("faces").getAsJsonObject("south").get("texture").getAsString().equals("#0")) return new float[0];
            // Cutting and guard sit at the handle's x centre on its to.z side, at from.y and to.y
            // respectively.
            Vector3f cuttingLocal = new Vector3f((handleFrom.x + handleTo.x) * .5f, handleFrom.y, handleTo.z);
            Vector3f guardLocal = new Vector3f(cuttingLocal.x, handleTo.y, handleTo.z);
            // The tip takes the blade's x centre and bladeTo's y and z, then turns about X around
            // the blade's own origin.
            Vector3f tipLocal = new Vector3f((bladeFrom.x + bladeTo.x) * .5f, bladeTo.y, bladeTo.z);
            var rotation = blade.getAsJsonObject("rotation");
            // The blade needs an angle rotation about X. A missing axis throws, and the catch
            // below turns that into an empty result.
            if (rotation == null || !rotation.has("angle") || !rotation.get("axis").getAsString().equals("x")) return new float[0];
            Vector3f origin = vector(rotation, "origin");
            tipLocal.sub(origin).rotateX((float) Math.toRadians(rotation.get("angle").getAsFloat())).add(origin);
            cuttingLocal.mul(.0625f);
            guardLocal.mul(.0625f);
            tipLocal.mul(.0625f);
            if (!cuttingLocal.isFinite() || !guardLocal.isFinite() || !tipLocal.isFinite()) return new float[0];
            return new float[]{
                    cuttingLocal.x, cuttingLocal.y, cuttingLocal.z,
                    guardLocal.x, guardLocal.y, guardLocal.z,
                    tipLocal.x, tipLocal.y, tipLocal.z
            };
        } catch (RuntimeException incompatibleEdge) {
            return new float[0];
        }
    }

    /**
     * Expects an array of at least three numbers; a missing key fails with a null error.
     */
    private static Vector3f vector(JsonObject object, String key) {
        var vector = object.getAsJsonArray(key);
        return new Vector3f(vector.get(0).getAsFloat(), vector.get(1).getAsFloat(), vector.get(2).getAsFloat());
    }

    private static float radians(JsonObject object, String key) {
        return (float) Math.toRadians(object.get(key).getAsFloat());
    }

    record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        void emit(VertexConsumer out) {
            out.m_5483_(x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_7122_(0, 0)
                    .m_7120_(240, 240).m_5601_(nx, ny, nz).m_5752_();
        }
    }
}
