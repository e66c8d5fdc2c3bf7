// Stand-in for Minecraft's com.mojang.math.Transformation (host type; only what the mod uses).
package com.mojang.math;

import org.joml.Matrix4f;

public final class Transformation {
    private final Matrix4f matrix;

    public static final Transformation IDENTITY = new Transformation(null);

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public Matrix4f m_252783_() {
        return new Matrix4f(matrix);
    }
}
