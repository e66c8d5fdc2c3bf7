/*
 * Renders the meteor body as an alpha-blended triangle mesh drawn back to front. A caller keeps
 * one State per meteor and calls prepare each frame. prepare picks the high or low mesh, animates
 * the vertices in mesh space, builds the mesh-to-view matrix and sorts the triangles by depth.
 * draw then sends those sorted triangles through the meteorBody shader. Sine and cosine come from
 * a 2048-entry table, so each vertex's several samples per frame are array reads. The halo pass
 * also reads the matrix, alpha and halo values held in State.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileShaders;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MeteorBodyRenderer {
    /**
     * Table size minus one; the size is a power of two, so masking with this wraps any index into
     * the table.
     */
    private static final int WAVE_MASK = 2047;
    /**
     * Converts radians to a table index at 2048 entries per full turn, so entry i holds sin(i * 2π
     * / 2048).
     */
    private static final double WAVE_SCALE = 2048.0D / (Math.PI * 2.0D);
    private static final float[] WAVE = new float[WAVE_MASK + 1];

    static {
        for (int i = 0; i < WAVE.length; i++) {
            WAVE[i] = (float) Math.sin(i / WAVE_SCALE);
        }
    }

    /**
     * The cast truncates toward zero and the mask wraps the result, so negative angles work too:
     * for example, -1 & 2047 = 2047, which is sin of one step below a full turn. π/2 gives index
     * 512, whose entry is 1.
     */
    private static float wave(double radians) { return WAVE[(int) (radians * WAVE_SCALE) & WAVE_MASK]; }

    /**
     * Shifts the angle a quarter turn, so the sine table also gives cosine.
     */
    private static float cosine(double radians) { return wave(radians + Math.PI * 0.5D); }
    private static final ResourceLocation FLOW = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/meteor_stellar_flow.png");
    /**
     * Both meshes are built once when the class loads; the second argument set to true gives the
     * reduced mesh, which is used as LOW.
     */
    private static final MeteorBodyMesh.Mesh HIGH = MeteorBodyMesh.build(0.0D, false);
    private static final MeteorBodyMesh.Mesh LOW = MeteorBodyMesh.build(0.0D, true);

    /**
     * Per-meteor scratch state. The arrays are sized for the current mesh and are reallocated only
     * when the mesh changes.
     */
    public static final class State {
        MeteorBodyMesh.Mesh mesh;
        Matrix4f matrix = new Matrix4f();
        Matrix4f inverse = new Matrix4f();
        Vector3f eye = new Vector3f();
        float alpha, coreAlpha, time, haloScale, starStrength;
        float[] xyz;
        float[] depth;
        int[] order;
        long[] sortKeys;

        /**
         * Hysteresis: on HIGH the body drops to the low mesh below 64 px, while on LOW (or before
         * any mesh is set) it needs 80 px to go back. A 70 px body therefore keeps whichever mesh
         * it already has.
         */
        boolean reducedForPixels(double diameterPixels, boolean force) { return force || diameterPixels < (mesh == HIGH ? 64D : 80D); }

        void prepare(Matrix4f view, Vec3 camera, Vec3 center, MeteorFlightFrame frame, double scale, double phase, float alpha, float coreAlpha, double age, boolean reduced, float haloScale, float starStrength) {
            MeteorBodyMesh.Mesh next = reduced ? LOW : HIGH;
            // xyz holds three floats per vertex, and depth, order and sortKeys hold one slot per
            // triangle. draw reads vertex triangle*3+corner, so the mesh stores three unshared
            // vertices per triangle, in order.
            if (mesh != next) {
                mesh = next;
                xyz = new float[mesh.vertices().size() * 3];
                depth = new float[mesh.triangles()];
                order = new int[depth.length];
                sortKeys = new long[depth.length];
            }
            this.alpha = alpha;
            this.coreAlpha = coreAlpha;
            // For example, age 40 gives an EffectTime of 2.0.
            this.time = (float) (age / 20D);
            this.haloScale = haloScale;
            this.starStrength = starStrength;
            Vec3 p = center.m_82546_(camera);
            Vec3 f = frame.forward(), s = frame.side(), u = frame.up();
            // JOML's m<column><row> setters put forward, side and up in columns 0 to 2. Mesh x
            // therefore maps along forward, y along side and z along up, the same as
            // MeteorFlightFrame.transform.
            Matrix4f basis = new Matrix4f().m00((float) f.f_82479_).m01((float) f.f_82480_).m02((float) f.f_82481_)
                    .m10((float) s.f_82479_).m11((float) s.f_82480_).m12((float) s.f_82481_)
                    .m20((float) u.f_82479_).m21((float) u.f_82480_).m22((float) u.f_82481_);
            // Composes view × translate(center offset) × basis × uniform scale, taking mesh space
            // to view space.
            matrix.set(view).translate((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).mul(basis).scale((float) scale);
            // The inverse feeds LocalFromView. The view-space origin taken through it gives the
            // eye position in mesh space.
            inverse.set(matrix).invert();
            inverse.transformPosition(eye.set(0.0F, 0.0F, 0.0F));
            for (int i = 0; i < mesh.vertices().size(); i++) {
                MeteorBodyMesh.Vertex v = mesh.vertices().get(i);
                double x = v.x(), y = v.y(), z = v.z();
                // Layer 0 ripples more toward low u: rear = (1-u)², so u=1 stays still and u=0
                // gets the full effect. At u=0.5, rear is 0.25, so the radius varies by at most
                // 0.25 × 0.145 ≈ 3.6%.
                if (v.layer() == 0) {
                    double rear = Math.max(0, 1.0F - v.u());
                    rear *= rear;
                    double angle = phase * 2.7D - v.u() * 7.0D + v.v() * Math.PI * 2.0D;
                    double radial = 1.0D + rear * (0.100D * wave(angle) + 0.045D * wave(angle * 1.73D + 1.2D));
                    y *= radial;
                    z *= radial;
                    y += rear * (0.032D * wave(phase * 3.4D - v.u() * 9.0D + v.v() * 2.1D));
                    z += rear * (0.026D * cosine(phase * 2.3D - v.u() * 6.5D + v.v() * 2.7D));
                    x += rear * 0.035D * wave(phase * 3.0D - v.u() * 10.0D + v.v() * 1.4D);
                } else if (v.layer() == 1 || v.layer() == 2) {
                    double sign = v.layer() == 1 ? 1.0D : -1.0D;
                    double envelope = Math.sqrt(Math.max(0.0F, wave(Math.PI * v.u())));
                    double spin = sign * phase * (v.layer() == 1 ? 1.85D : 1.28D) + 0.20D * envelope * wave(phase * (v.layer() == 1 ? 3.1D : 2.35D) + v.u() * 8.0D);
                    double co = cosine(spin), si = wave(spin);
                    double ny = y * co - z * si;
                    double nz = y * si + z * co;
                    y = ny * (1.0D + 0.080D * envelope * wave(phase * 3.7D - v.u() * 11.0D));
                    z = nz * (1.0D + 0.060D * envelope * cosine(phase * 2.9D - v.u() * 8.0D));
                    x += 0.045D * envelope * wave(phase * (v.layer() == 1 ? 3.8D : 2.6D) - v.u() * 9.0D);
                }
                xyz[i * 3] = (float) x;
                xyz[i * 3 + 1] = (float) y;
                xyz[i * 3 + 2] = (float) z;
            }
            // Each triangle's depth is the view-space z of its centroid, taken from the matrix's
            // third row.
            for (int t = 0; t < order.length; t++) {
                int k = t * 9;
                float x = (xyz[k] + xyz[k + 3] + xyz[k + 6]) / 3.0F;
                float y = (xyz[k + 1] + xyz[k + 4] + xyz[k + 7]) / 3.0F;
                float z = (xyz[k + 2] + xyz[k + 5] + xyz[k + 8]) / 3.0F;
                depth[t] = matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32();
                // Map the float bits so integer order matches float order; the low word keeps the triangle index.
                int bits = Float.floatToIntBits(depth[t]);
                int sortable = bits ^ ((bits >> 31) & 0x7fff_ffff);
                // The triangle index sits in the low 32 bits, so equal depths fall back to index
                // order. Ascending order puts the most negative view z first, which means
                // triangles are drawn back to front.
                sortKeys[t] = ((long) sortable << 32) | (t & 0xffff_ffffL);
            }
            Arrays.sort(sortKeys);
            for (int t = 0; t < order.length; t++) {
                // The int cast keeps only the low word, which is the triangle index.
                order[t] = (int) sortKeys[t];
            }
        }
    }

    /**
     * Binds the flow texture to the shader's FlowTexture sampler; draw does not call this itself.
     */
    static void bindFlow(ShaderInstance shader) {
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(FLOW);
        texture.m_117960_(true, false);
        shader.m_173350_("FlowTexture", texture);
    }

    /**
     * Does nothing if the shader is not loaded, if prepare has never set a mesh, or if alpha is
     * zero or less.
     */
    public static void draw(State state, boolean emission) {
        ShaderInstance shader = ProjectileShaders.meteorBody;
        if (shader == null || state.mesh == null || state.alpha <= 0.0F) return;
        RenderSystem.enableDepthTest();
        // The depth test uses GL_LEQUAL with depth writes off, and blending is source-alpha over
        // one-minus-source-alpha. Blended triangles therefore rely on the back-to-front order from
        // prepare, not on the depth buffer.
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(770, 771);
        shader.m_173356_("LocalFromView").m_5679_(state.inverse);
        shader.m_173356_("ViewDirection").m_5889_(state.eye.x, state.eye.y, state.eye.z);
        shader.m_173356_("EffectTime").m_5985_(state.time);
        shader.m_173356_("CoreVisibility").m_5985_(state.coreAlpha);
        // The same mesh can be drawn in a plain pass and an emissive pass, told apart only by this
        // uniform.
        shader.m_173356_("Emission").m_5985_(emission ? 1.0F : 0.0F);
        RenderSystem.setShader(() -> shader);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
        Matrix4f m = state.matrix;
        // Vertices are multiplied into view space on the CPU using the animated positions from
        // prepare.
        for (int triangle : state.order) {
            for (int corner = 0; corner < 3; corner++) {
                int i = triangle * 3 + corner;
                int k = i * 3;
                MeteorBodyMesh.Vertex v = state.mesh.vertices().get(i);
                float x = state.xyz[k], y = state.xyz[k + 1], z = state.xyz[k + 2];
                // Layer 3 alpha is also scaled by coreAlpha. The texture u carries the layer as
                // layer*2+u, so layer 1 at u 0.3 sends 2.3.
                b.m_5483_(
                                m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                                m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                                m.m02() * x + m.m12() * y + m.m22() * z + m.m32())
                        .m_85950_(1.0F, 1.0F, 1.0F, state.alpha * (v.layer() == 3 ? state.coreAlpha : 1.0F))
                        .m_7421_(v.layer() * 2 + v.u(), v.v())
                        .m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        shader.m_173362_();
    }

    private MeteorBodyRenderer() { }
}
