// Stand-in for com.mojang.blaze3d.shaders.Uniform (host/library type; only what the mod uses).
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Keeps the values set on it; nothing is uploaded. Types 0-3 hold ints, the others floats. */
public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;
    private final int type;
    private final int count;
    private final IntBuffer intValues;
    private final FloatBuffer floatValues;

    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        this.count = count;
        if (type <= 3) {
            this.intValues = IntBuffer.allocate(count);
            this.floatValues = null;
        } else {
            this.intValues = null;
            this.floatValues = FloatBuffer.allocate(count);
        }
    }

    public String getName() {
        return name;
    }

    public FloatBuffer m_166761_() {
        return floatValues;
    }

    /**
     * A float set on an int uniform is cast, so 2.7 becomes 2, and values past count are dropped;
     * the game's Uniform writes each setter only to the buffer of its own kind and does no such
     * conversion.
     */
    private void floats(float... values) {
        if (floatValues != null) {
            floatValues.position(0);
            floatValues.put(values, 0, Math.min(values.length, count));
            floatValues.position(0);
        } else {
            int[] ints = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                ints[i] = (int) values[i];
            }
            ints(ints);
        }
    }

    private void ints(int... values) {
        if (intValues != null) {
            intValues.position(0);
            intValues.put(values, 0, Math.min(values.length, count));
            intValues.position(0);
        } else {
            float[] fl = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                fl[i] = values[i];
            }
            floats(fl);
        }
    }

    @Override
    public void m_5985_(float x) {
        floats(x);
    }

    @Override
    public void m_7971_(float x, float y) {
        floats(x, y);
    }

    @Override
    public void m_5889_(float x, float y, float z) {
        floats(x, y, z);
    }

    @Override
    public void m_5805_(float x, float y, float z, float w) {
        floats(x, y, z, w);
    }

    @Override
    public void m_142617_(int x) {
        ints(x);
    }

    @Override
    public void m_5941_(float[] values) {
        floats(values);
    }

    @Override
    public void m_5679_(Matrix4f matrix) {
        floats(matrix.get(new float[16]));
    }

    @Override
    public void m_200759_(Matrix3f matrix) {
        floats(matrix.get(new float[9]));
    }

    @Override
    public void close() {
    }
}
