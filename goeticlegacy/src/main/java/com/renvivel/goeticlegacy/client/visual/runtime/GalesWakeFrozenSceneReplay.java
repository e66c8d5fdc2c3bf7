/*
 * Replays a fixed, non-empty list of frozen meshes through one shader, pointing the SceneAtlas
 * sampler at each surface's texture before drawing its mesh with the given view and projection.
 * The finally block unbinds the vertex buffer, runs the shader's m_173362_ call and zeroes
 * SceneAtlas even if a draw throws.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** Draws frozen scene meshes, each with its own texture, through one shader. */
final class GalesWakeFrozenSceneReplay implements GalesWakeSceneViewCapture.Replay {
    record Surface(VertexBuffer mesh, int texture) {
        Surface {
            Objects.requireNonNull(mesh);
            // Texture ids of zero or below are rejected at construction.
            if (texture <= 0) throw new IllegalArgumentException("Missing frozen scene texture");
        }
    }

    private final List<Surface> surfaces;
    private final ShaderInstance shader;

    GalesWakeFrozenSceneReplay(List<Surface> surfaces, ShaderInstance shader) {
        // List.copyOf takes a snapshot and rejects null elements, so later changes to the caller's
        // list have no effect.
        this.surfaces = List.copyOf(surfaces);
        this.shader = Objects.requireNonNull(shader);
        if (surfaces.isEmpty()) throw new IllegalArgumentException("Empty scene replay");
    }

    @Override
    public void draw(RenderTarget target, int face, Matrix4f projection, Matrix4f view) {
        try {
            for (Surface surface : surfaces) {
                shader.m_173350_("SceneAtlas", surface.texture());
                surface.mesh().m_85921_();
                surface.mesh().m_253207_(view, projection, shader);
            }
        } finally {
            VertexBuffer.m_85931_();
            shader.m_173362_();
            shader.m_173350_("SceneAtlas", 0);
        }
    }
}
