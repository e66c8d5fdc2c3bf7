/*
 * Builds a UV sphere as flat arrays. generateVertices writes xyz triples: a north pole at +radius
 * on y, then stacks−1 rings of slices points, then a south pole at −radius. generateIndices writes
 * triangle index triples into that same layout, so both must use the same slices and stacks. With
 * the defaults this gives 2 + 47·64 = 3010 vertices and 2·64·47 = 6016 triangles.
 */
package com.renvivel.goeticlegacy.client.render;

import java.util.ArrayList;
import java.util.List;

public final class SphereGeometry {
    public static final int DEFAULT_SLICES = 64;
    public static final int DEFAULT_STACKS = 48;

    private SphereGeometry() {}

    public static float[] generateVertices(int slices, int stacks, float radius) {
        List<Float> verts = new ArrayList<>();
        
        verts.add(0.0f);
        verts.add(radius);
        verts.add(0.0f);
        
        // j runs from 1 to stacks−1, so the poles stay out of the rings; phi grows by π/stacks per
        // ring, moving from +y toward −y.
        for (int j = 1; j < stacks; j++) {
            float phi = (float)(Math.PI * j / stacks);
            float sinPhi = (float)Math.sin(phi);
            float cosPhi = (float)Math.cos(phi);
            
            for (int i = 0; i < slices; i++) {
                // i stops at slices−1, so no seam vertex is duplicated; the indices close each
                // ring with a modulo instead.
                float theta = (float)(2.0 * Math.PI * i / slices);
                float x = (float)Math.cos(theta) * sinPhi;
                float y = cosPhi;
                float z = (float)Math.sin(theta) * sinPhi;
                verts.add(x * radius);
                verts.add(y * radius);
                verts.add(z * radius);
            }
        }
        
        verts.add(0.0f);
        verts.add(-radius);
        verts.add(0.0f);
        
        float[] result = new float[verts.size()];
        for (int i = 0; i < verts.size(); i++) {
            result[i] = verts.get(i);
        }
        return result;
    }

    public static int[] generateIndices(int slices, int stacks) {
        List<Integer> idxs = new ArrayList<>();
        
        int northPole = 0;
        int firstRingStart = 1;
        
        // One fan triangle per slice joins the north pole to two neighbours in the first ring; the
        // last one wraps back to index 1.
        for (int i = 0; i < slices; i++) {
            int a = firstRingStart + i;
            int b = firstRingStart + (i + 1) % slices;
            idxs.add(northPole);
            idxs.add(b);
            idxs.add(a);
        }
        
        // stacks−1 rings leave stacks−2 bands, and each band gets two triangles per slice.
        for (int j = 0; j < stacks - 2; j++) {
            int ring = firstRingStart + j * slices;
            int next = ring + slices;
            for (int i = 0; i < slices; i++) {
                int a = ring + i;
                int b = ring + (i + 1) % slices;
                int c = next + i;
                int d = next + (i + 1) % slices;
                idxs.add(a); idxs.add(b); idxs.add(c);
                idxs.add(b); idxs.add(d); idxs.add(c);
            }
        }
        
        // The south pole is the last vertex written, at 1 + (stacks−1)·slices, which is 3009 with
        // the defaults.
        int southPole = firstRingStart + (stacks - 1) * slices;
        int lastRing = firstRingStart + (stacks - 2) * slices;
        for (int i = 0; i < slices; i++) {
            int a = lastRing + i;
            int b = lastRing + (i + 1) % slices;
            idxs.add(southPole);
            idxs.add(a);
            idxs.add(b);
        }
        
        int[] result = new int[idxs.size()];
        for (int i = 0; i < idxs.size(); i++) {
            result[i] = idxs.get(i);
        }
        return result;
    }

    public static float[] generateVertices() {
        return generateVertices(DEFAULT_SLICES, DEFAULT_STACKS, 1.0f);
    }

    public static int[] generateIndices() {
        return generateIndices(DEFAULT_SLICES, DEFAULT_STACKS);
    }
}
