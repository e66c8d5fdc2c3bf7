/*
 * Packs four floats per pool for a shader: the results of m_20185_ and m_20189_, a radius, and the
 * result of m_20186_. Up to 64 pools are sent as indexed PoolFields uniforms. Larger lists, or any
 * list when the starfall.disableUniformFields system property is true, go into an RGBA32F texture
 * with one texel per pool. A texture id of 0 marks uniform mode throughout the class. updateRadii
 * refreshes the radius slot each frame, applyUniforms hands the data to the shader, matches tells
 * whether the cached data still fits a pool list, and close frees the texture.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPoolEntity;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

final class PoolFieldTexture implements AutoCloseable {
    static final int MAX_UNIFORM_FIELDS = 64;
    /**
     * The names are built once so that applyUniforms can look them up by index instead of
     * concatenating strings on each call.
     */
    static final String[] FIELD_UNIFORM_NAMES = new String[MAX_UNIFORM_FIELDS];

    static {
        for (int i = 0; i < FIELD_UNIFORM_NAMES.length; i++) {
            FIELD_UNIFORM_NAMES[i] = "PoolFields[" + i + "]";
        }
    }

    private final int texture;
    private final int textureWidth;
    private final int textureHeight;
    /**
     * These arrays run in parallel by pool index, and values holds four floats per pool at
     * index*4.
     */
    private final int[] ids;
    private final int[] surfaceRevisions;
    private final float[] values;
    private final StarfallPoolEntity[] fields;

    PoolFieldTexture(List<StarfallPoolEntity> pools) {
        RenderSystem.assertOnRenderThread();
        ids = new int[pools.size()];
        surfaceRevisions = new int[pools.size()];
        values = new float[pools.size() * 4];
        fields = pools.toArray(StarfallPoolEntity[]::new);

        // Uniform mode allocates no texture. The values are filled here and sent later by
        // applyUniforms.
        if (pools.size() <= MAX_UNIFORM_FIELDS && !Boolean.getBoolean("starfall.disableUniformFields")) {
            texture = 0;
            textureWidth = 0;
            textureHeight = 0;
            for (int i = 0; i < pools.size(); i++) {
                fill(pools.get(i), i);
            }
            return;
        }
        int max = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        int width = Math.min(max, pools.size());
        // The height is the ceiling of the pool count divided by the width, laid out row by row.
        // For example, 5000 pools with a maximum size of 4096 give a width of 4096 and a height of
        // 2.
        int height = (pools.size() - 1) / width + 1;
        if (height > max) {
            throw new IllegalArgumentException("Pool field texture exceeds GPU capacity");
        }
        textureWidth = width;
        textureHeight = height;

        FloatBuffer data = null;
        // The previous binding and unpack alignment are saved so the finally block can restore
        // them whether the upload succeeds or fails.
        int previousBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousUnpack = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        texture = GlStateManager._genTexture();
        try {
            // multiplyExact throws ArithmeticException on overflow. That is a RuntimeException, so
            // the catch below deletes the new texture.
            int capacity = Math.multiplyExact(Math.multiplyExact(width, height), 4);
            data = MemoryUtil.memAllocFloat(capacity);
            for (int i = 0; i < pools.size(); i++) {
                fill(pools.get(i), i);
                int value = i * 4;
                data.put(values[value]).put(values[value + 1]).put(values[value + 2]).put(values[value + 3]);
            }
            while (data.hasRemaining()) data.put(0F);
            data.flip();
            GlStateManager._bindTexture(texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            // Any pending error is cleared first, so the glGetError passed to validateUpload
            // reflects only glTexImage2D.
            GL11.glGetError();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, width, height,
                0, GL11.GL_RGBA, GL11.GL_FLOAT, data);
            validateUpload(
                GL11.glGetError(),
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT),
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH),
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT),
                width,
                height
            );
            // The texture is bound to shader texture slot 4.
            RenderSystem.setShaderTexture(4, texture);
        } catch (RuntimeException | Error failure) {
            GlStateManager._deleteTexture(texture);
            throw failure;
        } finally {
            GlStateManager._bindTexture(previousBinding);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousUnpack);
            if (data != null) MemoryUtil.memFree(data);
        }
    }

    int id() {
        return texture;
    }

    /**
     * Takes the queried results as plain ints so the checks can be made without GL. It throws
     * IllegalStateException on any GL error, or if the storage is not RGBA32F at exactly the
     * expected size.
     */
    static void validateUpload(int glError, int internalFormat, int actualWidth, int actualHeight,
                               int expectedWidth, int expectedHeight) {
        if (glError != GL11.GL_NO_ERROR) {
            throw new IllegalStateException("Pool field texture upload GL error 0x" + Integer.toHexString(glError));
        }
        if (internalFormat != GL30.GL_RGBA32F
            || actualWidth != expectedWidth
            || actualHeight != expectedHeight) {
            throw new IllegalStateException("Pool field texture storage mismatch: format=0x"
                + Integer.toHexString(internalFormat)
                + " size=" + actualWidth + "x" + actualHeight
                + " expected=" + expectedWidth + "x" + expectedHeight);
        }
    }

    /**
     * Sets each pool's radius slot to 8 × visualScale(now) and records whether any value changed.
     * In uniform mode the new values are only picked up by the next applyUniforms call. In texture
     * mode the whole texture is re-uploaded, and only when something changed.
     */
    void updateRadii(double now) {
        boolean changed = false;
        for (int i = 0; i < fields.length; i++) {
            float radius = (float) (8D * fields[i].visualScale(now));
            if (radius != values[i * 4 + 2]) {
                values[i * 4 + 2] = radius;
                changed = true;
            }
        }
        if (!changed || texture == 0) return;
        int previousBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousUnpack = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        FloatBuffer data = null;
        try {
            int width = textureWidth;
            int height = textureHeight;
            // The size fits an int because the constructor already checked width × height × 4 with
            // multiplyExact, and values (pool count × 4) fits inside it.
            data = MemoryUtil.memAllocFloat(width * height * 4);
            data.put(values);
            while (data.hasRemaining()) {
                data.put(0F);
            }
            data.flip();
            GlStateManager._bindTexture(texture);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glTexSubImage2D(
                GL11.GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                GL11.GL_RGBA,
                GL11.GL_FLOAT,
                data
            );
        } finally {
            GlStateManager._bindTexture(previousBinding);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousUnpack);
            if (data != null) MemoryUtil.memFree(data);
        }
    }

    /**
     * The radius starts at 8, which equals updateRadii's result at a visual scale of 1. Note that
     * the third value is stored in slot 3, not slot 2.
     */
    private void fill(StarfallPoolEntity pool, int index) {
        ids[index] = pool.m_19879_();
        surfaceRevisions[index] = pool.surfaceRevision();
        int value = index * 4;
        values[value] = (float) pool.m_20185_();
        values[value + 1] = (float) pool.m_20189_();
        values[value + 2] = 8F;
        values[value + 3] = (float) pool.m_20186_();
    }

    /**
     * The UseFieldTexture uniform is set to 1 when a texture exists, otherwise to 0. In uniform
     * mode each pool's four floats are then written to its PoolFields entry.
     */
    void applyUniforms(ShaderInstance shader) {
        boolean uniforms = texture == 0;
        shader.m_173356_("UseFieldTexture").m_5985_(uniforms ? 0F : 1F);
        if (!uniforms) return;
        for (int i = 0; i < ids.length; i++) {
            int value = i * 4;
            shader.m_173356_(FIELD_UNIFORM_NAMES[i])
                .m_5805_(values[value], values[value + 1], values[value + 2], values[value + 3]);
        }
    }

    /**
     * Returns true when the list has the same size and holds the same pool instances, with
     * unchanged values from m_19879_, surfaceRevision and the three position getters. The radius
     * is not compared.
     */
    boolean matches(List<StarfallPoolEntity> pools) {
        // The first pass expects the same order. At the first difference it falls through to a
        // lookup that tolerates reordering.
        if (pools.size() != ids.length) return false;
        boolean ordered = true;
        for (int i = 0; i < ids.length; i++) {
            StarfallPoolEntity pool = pools.get(i);
            int value = i * 4;
            if (pool != fields[i]
                || pool.m_19879_() != ids[i]
                || (float) pool.m_20185_() != values[value]
                || (float) pool.m_20189_() != values[value + 1]
                || (float) pool.m_20186_() != values[value + 3]
                || pool.surfaceRevision() != surfaceRevisions[i]) {
                ordered = false;
                break;
            }
        }
        if (ordered) return true;
        // For each stored entry, the first pool whose m_19879_ matches is found by linear search,
        // so this pass costs size squared comparisons. A missing or different pool returns false.
        for (int i = 0; i < ids.length; i++) {
            StarfallPoolEntity found = null;
            for (StarfallPoolEntity pool : pools) {
                if (pool.m_19879_() == ids[i]) {
                    found = pool;
                    break;
                }
            }
            if (found == null
                || found != fields[i]
                || found.surfaceRevision() != surfaceRevisions[i]
                || (float) found.m_20185_() != values[i * 4]
                || (float) found.m_20189_() != values[i * 4 + 1]
                || (float) found.m_20186_() != values[i * 4 + 3]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        // Only texture mode owns a GL texture. In uniform mode close does nothing.
        if (texture != 0) GlStateManager._deleteTexture(texture);
    }
}
