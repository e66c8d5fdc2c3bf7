// Stand-in for com.mojang.blaze3d.shaders.FogShape (host/library type; only what the mod uses).
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0), CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int m_202324_() {
        return index;
    }
}
