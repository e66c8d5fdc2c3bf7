// Stand-in for com.mojang.blaze3d.shaders.AbstractUniform (host/library type; only what the mod uses).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A uniform that takes values and keeps none (what a shader hands out for an unknown name). */
public class AbstractUniform {
    public void m_5985_(float x) {
    }

    public void m_7971_(float x, float y) {
    }

    public void m_5889_(float x, float y, float z) {
    }

    public void m_5805_(float x, float y, float z, float w) {
    }

    public void m_142617_(int x) {
    }

    public void m_5941_(float[] values) {
    }

    public void m_142276_(Vector3f vector) {
        m_5889_(vector.x(), vector.y(), vector.z());
    }

    public void m_5679_(Matrix4f matrix) {
    }

    public void m_200759_(Matrix3f matrix) {
    }

    public void set(float x) {
        m_5985_(x);
    }

    public void set(float x, float y) {
        m_7971_(x, y);
    }

    public void set(float x, float y, float z) {
        m_5889_(x, y, z);
    }
}
