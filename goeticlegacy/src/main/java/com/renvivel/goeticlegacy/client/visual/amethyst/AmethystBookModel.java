/*
 * Parses block-model-style JSON with exactly thirteen elements into per-element pivots and
 * rotations. It also builds quad faces whose corners are relative to each pivot and whose UVs run
 * from 0 to 1. It then scatters 480 particle seeds over the east and west faces of non-cover
 * elements from index 3 on. root and element build the transforms that pose the book at time t:
 * root moves and scales the whole book as it leaves the hand, and element adds each element's
 * opening swing, pivot and rotation. The generator seed is fixed, so the same JSON always yields
 * the same seeds.
 */
package com.renvivel.goeticlegacy.client.visual.amethyst;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Thirteen-element book geometry plus a deterministic pool of particle seeds on the page sides. */
final class AmethystBookModel {
    /**
     * p and uv each hold four corners in matching order. element is the index into elements.
     */
    record Face(int element, Vector3f[] p, float[][] uv, boolean cover, boolean pageSide) {}
    record Element(Vector3f origin, Vector3f rotation) {}
    /**
     * branch alternates -1 and 1 by seed index. birth and duration are in the same time units as
     * t.
     */
    record Seed(Face face, Vector3f point, float birth, float duration, int branch, float phase, float size) {}
    final List<Face> faces = new ArrayList<>();
    final List<Element> elements = new ArrayList<>();
    final Seed[] seeds = new Seed[480];

    static Vector3f vec(JsonArray array) {
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    AmethystBookModel(Reader reader) {
        JsonArray list = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("elements");
        // Later code relies on fixed indices (11, and the ranges from 3 onward), so any other
        // element count is rejected.
        if (list.size() != 13) {
            throw new IllegalArgumentException("Expected accepted thirteen-element book");
        }
        for (int i = 0; i < list.size(); i++) {
            var e = list.get(i).getAsJsonObject();
            var r = e.getAsJsonObject("rotation");
            // Without an origin the pivot defaults to (8, 8, 13), the same offset element
            // subtracts, so such an element gets no pivot translation.
            Vector3f o = r != null && r.has("origin")
                    ? vec(r.getAsJsonArray("origin")) : new Vector3f(8f, 8f, 13f);
            Vector3f rot = new Vector3f();
            // Per-axis x, y and z keys are read first. An axis and angle pair then overwrites that
            // one component.
            if (r != null) {
                for (int k = 0; k < 3; k++) {
                    String axis = "xyz".substring(k, k + 1);
                    if (r.has(axis)) rot.setComponent(k, r.get(axis).getAsFloat());
                }
                if (r.has("axis")) {
                    rot.setComponent("xyz".indexOf(r.get("axis").getAsString()), r.get("angle").getAsFloat());
                }
            }
            elements.add(new Element(o, rot.mul(0.017453292f)));
            Vector3f lo = vec(e.getAsJsonArray("from")), hi = vec(e.getAsJsonArray("to"));
            float x = lo.x, y = lo.y, z = lo.z, X = hi.x, Y = hi.y, Z = hi.z;
            Map<String, float[][]> corners = Map.of(
                    "north", new float[][]{{X,y,z},{x,y,z},{x,Y,z},{X,Y,z}},
                    "south", new float[][]{{x,y,Z},{X,y,Z},{X,Y,Z},{x,Y,Z}},
                    "west", new float[][]{{x,y,z},{x,y,Z},{x,Y,Z},{x,Y,z}},
                    "east", new float[][]{{X,y,Z},{X,y,z},{X,Y,z},{X,Y,Z}},
                    "up", new float[][]{{x,Y,z},{x,Y,Z},{X,Y,Z},{X,Y,z}},
                    "down", new float[][]{{x,y,Z},{x,y,z},{X,y,z},{X,y,Z}});
            String name = e.has("name") ? e.get("name").getAsString() : "";
            // Faces of cover or spine elements are never seed surfaces.
            boolean cover = name.contains("cover") || name.contains("spine");
            for (var entry : e.getAsJsonObject("faces").entrySet()) {
                var f = entry.getValue().getAsJsonObject();
                JsonArray uv = f.getAsJsonArray("uv");
                // paper_right borrows UVs: its north face takes element 11's north UVs, and its
                // down face reuses its own up UVs.
                if (name.equals("paper_right")) {
                    if (entry.getKey().equals("north")) uv = list.get(11).getAsJsonObject()
                            .getAsJsonObject("faces").getAsJsonObject("north").getAsJsonArray("uv");
                    else if (entry.getKey().equals("down")) uv = e.getAsJsonObject("faces")
                            .getAsJsonObject("up").getAsJsonArray("uv");
                }
                // Pixel UVs are divided by 16. For example, [0, 0, 8, 16] gives u 0, v 0, U 0.5, V
                // 1.
                float u = uv.get(0).getAsFloat() / 16f, v = uv.get(1).getAsFloat() / 16f;
                float U = uv.get(2).getAsFloat() / 16f, V = uv.get(3).getAsFloat() / 16f;
                float[][] coords = {{U,V},{u,V},{u,v},{U,v}};
                // Each 90 degrees of face rotation shifts the corner UV list by one place, so 180
                // gives two shifts. Integer division drops any remainder, so 45 gives no shift.
                for (int n = 0; n < (f.has("rotation") ? f.get("rotation").getAsInt() : 0) / 90; n++) {
                    coords = new float[][]{coords[3], coords[0], coords[1], coords[2]};
                }
                float[][] c = corners.get(entry.getKey());
                Vector3f[] p = new Vector3f[4];
                // Corners are stored relative to the element pivot, so element's translate to the
                // pivot places them correctly.
                for (int n = 0; n < 4; n++) p[n] = new Vector3f(c[n][0], c[n][1], c[n][2]).sub(o);
                faces.add(new Face(i, p, coords, cover, !cover && i >= 3
                        && (entry.getKey().equals("east") || entry.getKey().equals("west"))));
            }
        }
        // If no face qualifies, the first pages.get(0) throws, because the index is always 0 on an
        // empty list.
        List<Face> pages = faces.stream().filter(Face::pageSide).toList();
        Lcg rand = new Lcg(482131);
        for (int i = 0; i < seeds.length; i++) {
            // next returns a value in [0, 1), so the index always stays within the list.
            Face f = pages.get((int) (rand.next() * pages.size()));
            float u = rand.next(), v = rand.next();
            // Folding keeps the point inside the triangle p0, p1, p2. For example, u 0.7, v 0.6
            // becomes 0.3, 0.4.
            if (u + v > 1f) { u = 1f - u; v = 1f - v; }
            Vector3f p = new Vector3f(f.p[0]).fma(u, new Vector3f(f.p[1]).sub(f.p[0]))
                    .fma(v, new Vector3f(f.p[2]).sub(f.p[0]));
            // Hashes the point's half-unit cell, so seeds in the same cell share a birth time. The
            // fractional part lies in [0, 1), giving birth in [1.36, 3.96).
            double n = Math.sin(Math.floor(p.x * 2) * 12.9898 + Math.floor(p.y * 2) * 78.233
                    + Math.floor(p.z * 2) * 41.17) * 43758.5453;
            float birth = 1.36f + (float) (n - Math.floor(n)) * 2.6f;
            // Duration lies in [0.92, 1.06). One further draw is consumed, so phase and size come
            // from the values after it.
            float duration = 0.92f + rand.next() * 0.14f; rand.next();
            float phase = rand.next() * 6.28f;
            // The first 48 seeds get sizes in [0.048, 0.078), the next 168 in [0.016, 0.028), and
            // the remaining 264 in [0.014, 0.030).
            float size = (i < 48 ? 0.048f : i < 216 ? 0.016f : 0.014f)
                    + rand.next() * (i < 48 ? 0.030f : i < 216 ? 0.012f : 0.016f);
            seeds[i] = new Seed(f, p, birth, duration, i % 2 == 0 ? -1 : 1, phase, size);
        }
    }

    Matrix4f root(float t) { return root(t, false); }

    /**
     * left mirrors the x offset, yaw and roll through hand. When smooth returns 0 the translation
     * is (0.61 × hand, 1.16, -0.87) with scale 0.034. When it returns 1 the translation is (0,
     * 1.12, -1.65) with scale 0.049.
     */
    Matrix4f root(float t, boolean left) {
        float leave = AmethystTimeline.smooth(t / 0.72f);
        AmethystTimeline.smooth((t - 0.48f) / 1.05f);
        float hand = left ? -1f : 1f;
        return new Matrix4f().translation(hand * 0.61f * (1f - leave),
                1.16f - 0.04f * leave - (float) Math.sin(Math.PI * leave) * 0.12f,
                -0.87f - 0.78f * leave)
                .rotateYXZ(3.1415927f + hand * (-1.45f + 1.45f * leave) + 0.12f * leave, -0.12f
                        + ((float) Math.toRadians(80.0) + 0.12f) * leave,
                        hand * (-0.17f + 0.17f * leave) + 0.025f * leave)
                .scale(0.034f + 0.015f * leave);
    }

    /**
     * Element 0 yaws open by up to 60 degrees as opening grows. Elements 3 to 5 yaw by -60 degrees
     * and elements 6 and later by +60 degrees, each shrinking to zero as opening reaches 1.
     * Elements 1 and 2 get no swing.
     */
    Matrix4f element(Matrix4f root, int i, float t) {
        Element e = elements.get(i);
        float opening = AmethystTimeline.smooth((t - 0.48f) / 1.05f);
        float a = (float) Math.toRadians(60.0);
        Matrix4f m = new Matrix4f(root);
        if (i == 0) m.rotateY(a * opening);
        else if (i >= 3) m.rotateY((i < 6 ? -a : a) * (1f - opening));
        return m.translate(e.origin.x - 8f, e.origin.y - 8f, e.origin.z - 13f)
                .rotateXYZ(e.rotation.x, e.rotation.y, e.rotation.z);
    }

    /**
     * Keeps a 32-bit state, updated before each draw. next returns the state divided by 2^32, a
     * value in [0, 1).
     */
    private static final class Lcg {
        long state;
        Lcg(long s) { state = s; }
        float next() {
            state = state * 1664525L + 1013904223L & 0xffff_ffffL;
            return (float) (state / 4_294_967_296.0);
        }
    }
}
