/*
 * Packs each starfall pool into four floats (the m_20185_ and m_20189_ values, a radius, then the
 * m_20186_ value) and hands them to a shader either as per-pool uniforms or as one RGBA32F texture
 * with one texel per pool. The constructor snapshots the pools and picks the path. After that,
 * updateRadii rewrites the radius slot, applyUniforms tells the shader which path is live, matches
 * decides whether the snapshot still fits a new pool list, and close releases the texture. GL work
 * on the texture path restores the previous 2D binding and unpack alignment afterward.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_MAX_TEXTURE_SIZE;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glPixelStorei;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL11.glTexSubImage2D;
import static org.lwjgl.opengl.GL30.GL_RGBA32F;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPoolEntity;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.system.MemoryUtil;

/**
 * Pool positions and radii for the starfall shader, passed as uniforms for
 * small counts and as an RGBA32F texture otherwise.
 */
final class PoolFieldTexture implements AutoCloseable {
    /**
     * Pool counts up to this limit use uniforms unless the system property
     * starfall.disableUniformFields is true; larger counts, or that property, select the texture
     * path.
     */
    static final int MAX_UNIFORM_FIELDS = 64;

    /**
     * GL texture name, or 0 on the uniform path; 0 is what id() reports and what close and
     * updateRadii test for.
     */
    private final int texture;
    /**
     * ids, surfaceRevisions and fields follow the constructor's list order and are what matches
     * compares against.
     */
    private final int[] ids;
    private final int[] surfaceRevisions;
    /**
     * Four floats per pool at index*4: slots 0, 1 and 3 are fixed at construction, and slot 2 is
     * the radius rewritten by updateRadii.
     */
    private final float[] values;
    private final StarfallPoolEntity[] fields;

    PoolFieldTexture(List<StarfallPoolEntity> pools) {
        RenderSystem.assertOnRenderThread();
        ids = new int[pools.size()];
        surfaceRevisions = new int[pools.size()];
        values = new float[pools.size() * 4];
        fields = pools.toArray(StarfallPoolEntity[]::new);
        if (pools.size() <= MAX_UNIFORM_FIELDS
                && !Boolean.getBoolean("starfall.disableUniformFields")) {
            texture = 0;
            for (int i = 0; i < pools.size(); i++) {
                fill(pools.get(i), i);
            }
            return;
        }
        // Pools are laid out row-major, with the width capped by the GPU limit. For example, if
        // GL_MAX_TEXTURE_SIZE is 16384, 100 pools give a 100x1 texture and 20000 pools give
        // 16384x2, with the unused texels zero-filled.
        final int max = glGetInteger(GL_MAX_TEXTURE_SIZE);
        final int width = Math.min(max, pools.size());
        final int height = (pools.size() - 1) / width + 1;
        if (height > max) {
            throw new IllegalArgumentException("Pool field texture exceeds GPU capacity");
        }
        FloatBuffer data = null;
        // Saved here and restored in the finally block so the caller's texture binding and unpack
        // alignment survive both success and failure.
        final int previousBinding = glGetInteger(GL_TEXTURE_BINDING_2D);
        final int previousUnpack = glGetInteger(GL_UNPACK_ALIGNMENT);
        texture = GlStateManager._genTexture();
        try {
            // multiplyExact makes an overflowing texel count throw, and the catch block then
            // deletes the new texture before rethrowing.
            data = MemoryUtil.memAllocFloat(Math.multiplyExact(
                    Math.multiplyExact(width, height), 4));
            for (int i = 0; i < pools.size(); i++) {
                fill(pools.get(i), i);
                final int value = i * 4;
                data.put(values[value]).put(values[value + 1])
                        .put(values[value + 2]).put(values[value + 3]);
            }
            while (data.hasRemaining()) {
                data.put(0.0F);
            }
            data.flip();
            GlStateManager._bindTexture(texture);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            // Each texel is four 4-byte floats, so an alignment of 4 fits every row width.
            glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA32F, width, height, 0,
                    GL_RGBA, GL_FLOAT, data);
            // The texture is also assigned to shader texture slot 4 for the starfall shader.
            RenderSystem.setShaderTexture(4, texture);
        } catch (RuntimeException | Error failure) {
            GlStateManager._deleteTexture(texture);
            throw failure;
        } finally {
            GlStateManager._bindTexture(previousBinding);
            glPixelStorei(GL_UNPACK_ALIGNMENT, previousUnpack);
            if (data != null) {
                MemoryUtil.memFree(data);
            }
        }
    }

    int id() {
        return texture;
    }

    /**
     * Each radius is 8.0 times visualScale(now), so a scale of 0.5 gives 4.0. On the uniform path
     * only the values array changes and applyUniforms passes it on. On the texture path the whole
     * grid is uploaded again, but only when at least one radius differs.
     */
    void updateRadii(double now) {
        boolean changed = false;
        for (int i = 0; i < fields.length; i++) {
            final float radius = (float) (8.0
                    * fields[i].visualScale(now));
            if (radius != values[i * 4 + 2]) {
                values[i * 4 + 2] = radius;
                changed = true;
            }
        }
        if (!changed || texture == 0) {
            return;
        }
        final int previousBinding = glGetInteger(GL_TEXTURE_BINDING_2D);
        final int previousUnpack = glGetInteger(GL_UNPACK_ALIGNMENT);
        FloatBuffer data = null;
        try {
            // Width and height are rebuilt exactly as in the constructor, so the sub-image covers
            // the whole allocated texture.
            final int width = Math.min(glGetInteger(GL_MAX_TEXTURE_SIZE), fields.length);
            final int height = (fields.length - 1) / width + 1;
            data = MemoryUtil.memAllocFloat(width * height * 4);
            data.put(values);
            while (data.hasRemaining()) {
                data.put(0.0F);
            }
            data.flip();
            GlStateManager._bindTexture(texture);
            glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GL_RGBA, GL_FLOAT, data);
        } finally {
            GlStateManager._bindTexture(previousBinding);
            glPixelStorei(GL_UNPACK_ALIGNMENT, previousUnpack);
            if (data != null) {
                MemoryUtil.memFree(data);
            }
        }
    }

    private void fill(StarfallPoolEntity pool, int index) {
        ids[index] = pool.m_19879_();
        surfaceRevisions[index] = pool.surfaceRevision();
        final int value = index * 4;
        values[value] = (float) pool.m_20185_();
        values[value + 1] = (float) pool.m_20189_();
        // Starting radius equals 8.0 times a visual scale of 1.
        values[value + 2] = 8.0F;
        values[value + 3] = (float) pool.m_20186_();
    }

    void applyUniforms(ShaderInstance shader) {
        // With no texture, UseFieldTexture gets 0.0 and every pool's four floats go to
        // PoolFields[i]. With a texture it gets 1.0 and no per-pool entries are written.
        final boolean uniforms = texture == 0;
        shader.m_173356_("UseFieldTexture").m_5985_(uniforms ? 0.0F : 1.0F);
        if (!uniforms) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            final int value = i * 4;
            shader.m_173356_("PoolFields[" + i + "]")
                    .m_5805_(values[value], values[value + 1],
                            values[value + 2], values[value + 3]);
        }
    }

    /** A surviving entity ID that moved or changed its surface revision invalidates identity. */
    boolean matches(List<StarfallPoolEntity> pools) {
        if (pools.size() != ids.length) {
            return false;
        }
        // Fast path: the list holds the same objects in snapshot order, with the stored values and
        // surface revisions. The radius slot is never compared, so radius changes from updateRadii
        // never cause a mismatch.
        boolean ordered = true;
        for (int i = 0; i < ids.length; i++) {
            final StarfallPoolEntity pool = pools.get(i);
            final int value = i * 4;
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
        if (ordered) {
            return true;
        }
        // Slow path tolerates reordering: each stored id is looked up by m_19879_ in the new list
        // and must resolve to the same object with unchanged values and revision. A snapshot of
        // [A, B] checked against [B, A] fails the fast path at index 0 but matches here.
        for (int i = 0; i < ids.length; i++) {
            StarfallPoolEntity found = null;
            for (StarfallPoolEntity pool : pools) {
                if (pool.m_19879_() == ids[i]) {
                    found = pool;
                    break;
                }
            }
            if (found == null || found != fields[i]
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
        // The uniform path owns no GL object, so nothing is deleted when texture is 0.
        if (texture != 0) {
            GlStateManager._deleteTexture(texture);
        }
    }
}
