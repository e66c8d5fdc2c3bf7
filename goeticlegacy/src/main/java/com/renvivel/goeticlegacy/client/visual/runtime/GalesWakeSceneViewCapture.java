/*
 * Renders a scene six times from one point, once per axis direction, into offscreen targets
 * created here, and keeps the results as a set of faces that can be closed. capture checks its
 * bounds and uses the static capturing flag to block nested captures. It then snapshots GL state
 * in a CaptureState. For each direction it resets pipeline state with prepare, sets up a fresh
 * square target and passes it, with that face's matrices, to the caller's Replay. Faces are
 * available from faces() until close releases every target, and both capture and close assert the
 * render thread.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class GalesWakeSceneViewCapture implements AutoCloseable {
/**
 * Set only while a capture call is running, so a Replay that calls capture again throws instead of
 * nesting. capture's finally block resets it even when a face fails.
 */
private static boolean capturing;
    @FunctionalInterface
    interface Replay {
        /**
         * Called once per face in direction order 0 to 5, with copies of the matrices. It must
         * leave the framebuffer that was bound on entry still bound, or capture throws and
         * releases every face made so far.
         */
        void draw(RenderTarget target, int face, Matrix4f projection, Matrix4f view);
    }

    /**
     * Keeps the target it was drawn into and private copies of both matrices, so the caller's
     * later changes to those matrices cannot alter it. color and depth read the target on each
     * call rather than storing a value.
     */
    static final class Face {
    private final RenderTarget target;
        private final Matrix4f projection;
        private final Matrix4f view;
        private final int direction;

        private Face(RenderTarget target, Matrix4f projection, Matrix4f view, int direction) {
            this.target = target;
            this.projection = new Matrix4f(projection);
            this.view = new Matrix4f(view);
            this.direction = direction;
        }

        int color() {
            return target.m_83975_();
        }

        int depth() {
            return target.m_83980_();
        }

        int direction() {
            return direction;
        }
        Matrix4f projection() {
            return new Matrix4f(projection);
        }

        Matrix4f view() {
            return new Matrix4f(view);
        }
    }

    private final Vec3 origin;
    private final long sceneTick;
    private final List<Face> faces;
    private boolean closed;

    private GalesWakeSceneViewCapture(Vec3 origin, long sceneTick, List<Face> faces) {
        this.origin = origin;
        this.sceneTick = sceneTick;
        // Immutable copy, so the list that capture filled cannot change what faces() returns.
        this.faces = List.copyOf(faces);
    }

    static GalesWakeSceneViewCapture capture(
            Vec3 origin,
            long sceneTick,
            int size,
            float near,
            float far,
            Replay replay
    ) {
        RenderSystem.assertOnRenderThread();
        Objects.requireNonNull(origin);
        Objects.requireNonNull(replay);
        // near is tested as !(near > 0), which also rejects NaN. Example: size 256, near 0.05 and
        // far 256 pass, while far 0.05 with near 0.05 fails. This runs before capturing is set, so
        // a bad argument leaves the guard untouched.
        if (!Double.isFinite(origin.f_82479_)
                || !Double.isFinite(origin.f_82480_)
                || !Double.isFinite(origin.f_82481_)
                || size < 16
                || size > 512
                || !(near > 0.0F)
                || !Float.isFinite(far)
                || far <= near) {
            throw new IllegalArgumentException("Invalid bounded scene capture");
        }
        if (capturing) {
            throw new IllegalStateException("Recursive scene capture is forbidden");
        }
        capturing = true;
        ArrayList<Face> created = new ArrayList<>(6);
        // The snapshot is taken before any face is drawn and restored when this block exits on
        // either path. The inner catch runs first, so the targets are released before the state is
        // restored.
        try (CaptureState state = new CaptureState()) {
            try {
                // One view per cube face: +X, -X, +Y, -Y, +Z, -Z
                float[][] directions = {
                        {1, 0, 0},
                        {-1, 0, 0},
                        {0, 1, 0},
                        {0, -1, 0},
                        {0, 0, 1},
                        {0, 0, -1}
                };
                // One projection serves all faces. A 91 degree field of view at aspect 1 is
                // slightly wider than the 90 degrees of a cube face, so neighbouring faces overlap
                // a little at their edges.
                Matrix4f projection = new Matrix4f().perspective(
                        (float) Math.toRadians(91.0), 1.0F, near, far);
                for (int i = 0; i < 6; i++) {
                    float[] dir = directions[i];
                    // Up vector is +Y for horizontal faces and along Z for the vertical ones
                    Matrix4f view = new Matrix4f().lookAt(
                            new Vector3f(), new Vector3f(dir),
                            new Vector3f(0, dir[1] == 0 ? 1 : 0, dir[1] == 0 ? 0 : -dir[1]));
                    CaptureTarget target = new CaptureTarget();
                    Face face = new Face(target, projection, view, i);
                    // The face is recorded before any GL work on its target, so a failure later in
                    // this iteration still releases it in the catch block.
                    created.add(face);
                    prepare();
                    target.m_83941_(size, size, false);
                    target.m_83931_(0, 0, 0, 0);
                    target.m_83954_(false);
                    target.m_83947_(true);
                    replay.draw(target, i, face.projection(), face.view());
                    // The replay must leave this face's framebuffer bound
                    if (GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != target.f_83920_) {
                        throw new IllegalStateException("Scene replay changed target ownership");
                    }
                }
                return new GalesWakeSceneViewCapture(origin, sceneTick, created);
            } catch (RuntimeException | Error failure) {
                for (Face face : created) {
                    face.target.m_83930_();
                }
                throw failure;
            }
        } finally {
            capturing = false;
        }
    }

    /**
     * Runs before each face so that state left by the previous replay does not carry over: depth
     * test with GL_LESS, full colour and depth writes, and scissor, blending, culling, stencil and
     * sRGB all off.
     */
    private static void prepare() {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LESS);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.disableColorLogicOp();
        RenderSystem.disablePolygonOffset();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
    }

    Vec3 origin() {
        return origin;
    }

    long sceneTick() {
        return sceneTick;
    }

    List<Face> faces() {
        if (closed) {
            throw new IllegalStateException("Scene capture has been released");
        }
        return faces;
    }
    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (closed) {
            return;
        }
        try (CaptureState state = new CaptureState()) {
            for (Face face : faces) {
                face.target.m_83930_();
            }
        } finally {
            closed = true;
        }
    }

    private static final class CaptureTarget extends RenderTarget {
        CaptureTarget() {
            super(true);
        }
    }

    /**
     * Field initialisers run in declaration order at construction, so the effect state is created
     * first and the program, vertex array, array buffer and clear values are read at that moment.
     * close closes the effect state first, then writes the saved values back.
     */
    static final class CaptureState implements AutoCloseable {
        private final EffectRenderState effect = new EffectRenderState();
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final float[] clear = new float[4];
        private final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);

        CaptureState() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        }

        @Override
        public void close() {
            effect.close();
            RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
            RenderSystem.clearDepth(clearDepth);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            GL20.glUseProgram(program);
        }
    }
}
