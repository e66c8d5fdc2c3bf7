/*
 * Fills one shared BufferBuilder with triangle-list vertices for the amethyst effect: the book's
 * faces, radial rays, glare sprites around a core, and three bands of seed particles. Each emitter
 * writes whole quads by walking TRI, so six vertices form two triangles that share the 0–2
 * diagonal. Most emitters go through vertex(), which writes the elements in FORMAT order. The kind
 * 1 branch of particles() writes a normal instead of UV, in SHARD_FORMAT order. The builder's
 * current format must therefore match the emitter being called. AmethystTimeline supplies every
 * time-dependent weight.
 */
package com.renvivel.goeticlegacy.client.visual.amethyst;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Builds CPU-side vertex geometry for the amethyst effect. */
final class AmethystGeometry {
    /**
     * Colour is a generic float4 rather than packed bytes, so values such as 3.8 × p from core()
     * are stored as full floats.
     */
    static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .put("UV0", DefaultVertexFormat.f_85806_).build());
    /**
     * Layout for kind 1 particles: the colour slot carries one-hot corner weights and a phase, and
     * Padding follows Normal.
     */
    static final VertexFormat SHARD_FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .put("Normal", DefaultVertexFormat.f_85809_)
            .put("Padding", DefaultVertexFormat.f_85810_).build());
    /**
     * Every emitter appends to this one builder, which starts with 262144 bytes.
     */
    final BufferBuilder builder = new BufferBuilder(262144);
    /**
     * Corner indices for two triangles, (0,1,2) and (0,2,3), covering a four-corner quad.
     */
    static final int[] TRI = {0,1,2,0,2,3};

    // Colour is written as four raw floats at byte offsets 0, 4, 8 and 12.
    private static void vertex(BufferBuilder b, Vector3f p, float r, float g, float blue, float a, float u, float v) {
        // The elements are written in FORMAT order: position, colour, then UV, before m_5752_ ends
        // the vertex.
        b.m_5483_(p.x,p.y,p.z); b.m_5832_(0, r); b.m_5832_(4, g); b.m_5832_(8, blue); b.m_5832_(12, a); b.m_5751_(); b.m_7421_(u, v); b.m_5752_();
    }

    /**
     * Draws nothing once t reaches 4.43. When pages is true, only faces with pageSide() are
     * emitted. Each face is placed by basis times that element's animated matrix at time t.
     */
    void book(AmethystBookModel model, Matrix4f basis, Matrix4f root, float t, boolean pages) {
        if (t >= 4.43F) return;
        for (AmethystBookModel.Face f : model.faces) {
            if (pages && !f.pageSide()) continue;
            // The copy keeps mul from overwriting the caller's basis.
            Matrix4f m = new Matrix4f(basis).mul(model.element(root, f.element(), t));
            for (int k : TRI) {
                Vector3f p = f.p()[k];
                // The colour channels carry the face's untransformed local position, and alpha
                // flags cover faces with 1 and all other faces with 0.
                vertex(builder, m.transformPosition(new Vector3f(p)), p.x, p.y, p.z,
                        f.cover() ? 1F : 0F, f.uv()[k][0], f.uv()[k][1]);
            }
        }
    }

    void rays(Vector3f anchor, float t) {
        float charge = AmethystTimeline.charge(t), gather = AmethystTimeline.gather(t), release = AmethystTimeline.release(t);
        // Until charge rises, no rays are written.
        if (charge < .0001F) return;
        // With charge 1, gather 0 and release 0, scale is 1.0. With release at 1 it becomes 1.95.
        float scale = (.75F + .25F * charge) * (1 - .26F * gather + .95F * release);
        for (int i = 0; i < 14; i++) {
            // Each ray steps its azimuth by 2.399963 rad and drifts slowly with t. Its elevation
            // comes from i % 3, giving −0.38, 0 or 0.38.
            float az = i * 2.399963F + t * .12F;
            Vector3f dir = new Vector3f((float)Math.cos(az), (i % 3 - 1) * .38F, (float)Math.sin(az)).normalize();
            // The horizontal part of dir has length 1 before normalising, so dir is never parallel
            // to the up axis and the cross product is never zero.
            Vector3f tangent = new Vector3f(dir).cross(0, 1, 0).normalize(), bitangent = new Vector3f(dir).cross(tangent);
            // Lengths cycle from 0.7 to 1.27. life flickers around charge and is boosted by gather
            // and release, so it can exceed 1.
            float length = .7F + i % 4 * .19F, width = .055F + i % 3 * .017F, life = charge * (.9F + .1F * (float)Math.sin(t * .9 + i)) * (1 + 1.2F * gather + 4 * release);
            // Rays 0, 4, 8 and 12 take the first tint, and the rest take the second.
            Vector3f tint = i % 4 == 0 ? new Vector3f(.417885F,.184475F,1) : new Vector3f(1,.62396F,.187821F);
            // Each ray is two crossed triangles. The apex sits 0.08 along dir, and the two base
            // corners sit at full length, offset by ±width along tangent or bitangent.
            for (Vector3f cross : new Vector3f[]{tangent, bitangent}) for (int k = 0; k < 3; k++) {
                Vector3f p = new Vector3f(dir).mul(k == 0 ? .08F : length);
                if (k != 0) p.fma(k == 1 ? -width : width, cross);
                // Scaling happens before adding anchor, so the width grows with scale too. u runs
                // from 0 at the apex to 1 at the far end.
                vertex(builder, p.mul(scale).add(anchor), tint.x, tint.y, tint.z, life, k == 0 ? 0 : 1, 0);
            }
        }
    }

    void core(Vector3f anchor, Quaternionf camera, float t, Matrix4f bookRoot) {
        float stored = AmethystTimeline.env(t, .88F, 1.48F, 5.045F, 5.08F), compression = AmethystTimeline.smooth((t - 4.25F) / .8F), g = AmethystTimeline.gather(t), rel = AmethystTimeline.release(t);
        // age is clamped at 0 before the event at t 5.05, but glare() receives the unclamped
        // eventAge.
        float eventAge = t - 5.05F, age = Math.max(0, eventAge), power = stored * (.65F + 2.7F * compression) * AmethystTimeline.wave(t) * (1 + .35F * g + 3 * rel);
        for (int i = 0; i < 9; i++) {
            float angle = i * 2.399963F, burst = AmethystTimeline.glare(eventAge, i);
            // Sprite 0 sits at the centre. Sprites 1–3 form an inner ring and 4–8 an outer ring,
            // and both rings spread outward with age after the event.
            float offset = i == 0 ? 0 : (i < 4 ? .022F : .06F) * stored + age * 1.5F * (i < 4 ? .15F : .32F), sx = i == 0 ? .48F : i < 4 ? .3F : .65F, sy = i == 0 ? .32F : i < 4 ? .13F : .035F;
            float size_x = sx * (stored * (1 - .23F * compression) * (1 + 3 * compression) * (1 - .38F * g + .9F * rel) + burst * (1 + 2.5F * age) * 2.2F);
            float size_y = sy * (stored * (1 - .23F * compression) * (1 + 2 * compression) * (1 - .38F * g + .9F * rel) + burst * (1 + 2.5F * age) * 2.2F);
            // The centre sprite gets the strongest power and the largest burst weight of 13.
            float p = i == 0 ? power * (.55F + 2.15F * compression) + 13 * burst : power * (i < 4 ? .24F : .13F) + burst * (i < 4 ? 2.4F : 1.8F);
            // The ring offset is rotated by the camera, so the sprites spread in screen space, and
            // each quad is also spun by its own angle.
            if (p > .0001F) quad(new Vector3f((float)Math.cos(angle) * offset, (float)Math.sin(angle) * offset, 0).rotate(camera).add(anchor), new Quaternionf(camera).rotateZ(angle), size_x, size_y, 3.8F * p, 2.8F * p, 1.55F * p, 1, 0, 0, 1, 1);
        }
        // residual is 1 − smooth((t − 4.15)/0.9), whose input spans 0 to 1 between t 4.15 and
        // 5.05. The counter i staggers the flicker per point.
        float residual = 1 - AmethystTimeline.smooth((t - 4.15F) / .9F); int i = 0;
        // 3 × 5 = 15 points in book-root space. The outer columns sit deeper: at x = ±2.4, z =
        // −0.55 − 0.58 × 2.4 = −1.942.
        for (float x : new float[]{-2.4F,0,2.4F}) for (float y : new float[]{-4,-2,0,2,4}) {
            float p = .55F * AmethystTimeline.energy(t) * residual * (.9F + .1F * (float)Math.sin(t * 7 + i++ * .42));
            if (p > .0001F) quad(bookRoot.transformPosition(new Vector3f(x, y, -.55F - .58F * Math.abs(x))), camera, .46F, .4F, 3.8F * p, 2.8F * p, 1.55F * p, 1, 0, 0, 1, 1);
        }
    }

    void particles(AmethystBookModel model, Matrix4f basis, Matrix4f root, Vector3f target, Quaternionf camera, float t, int kind) {
        // Kind 0 covers seeds 0–47, kind 1 covers 48–215, and kind 2 covers 216–479, so
        // model.seeds must hold at least 480 entries.
        for (int i = kind == 0 ? 0 : kind == 1 ? 48 : 216, end = kind == 0 ? 48 : kind == 1 ? 216 : 480; i < end; i++) {
            // Seeds not yet born, or past their duration, are skipped.
            AmethystBookModel.Seed s = model.seeds[i]; float age = t - s.birth(), u = AmethystTimeline.clamp(age / s.duration()); if (age < 0 || u >= 1) continue;
            float v = (float)Math.pow(u, 1.25), w = 1 - v;
            Vector3f p0 = new Matrix4f(basis).mul(model.element(root, s.face().element(), t)).transformPosition(new Vector3f(s.point()));
            Vector3f p1 = new Vector3f(p0).add(new Matrix4f(basis).transformDirection(new Vector3f(.24F * s.branch(), .24F, .2F)));
            Vector3f p2 = new Vector3f(target).add(new Matrix4f(basis).transformDirection(new Vector3f(.22F * s.branch(), .25F, -.42F)));
            // A cubic Bézier runs from the seed's point on its face to target, with control points
            // p1 and p2 bent by branch.
            Vector3f p = new Vector3f(p0).mul(w*w*w).fma(3*w*w*v, p1).fma(3*w*v*v, p2).fma(v*v*v, target);
            // The curve's derivative, used to align kind 0 and kind 1 particles with their
            // direction of travel.
            Vector3f tangent = new Vector3f(p1).sub(p0).mul(3*w*w).fma(6*w*v, new Vector3f(p2).sub(p1)).fma(3*v*v, new Vector3f(target).sub(p2)).normalize();
            // sin(πv)(1 − v) is 0 at both ends, so the wobble only bends the middle of the flight.
            float width = .032F * (float)Math.sin(Math.PI * v) * (1 - v); p.x += (float)Math.sin(s.phase() + v*7) * width; p.y += (float)Math.cos(s.phase() + v*9) * width * .65F;
            // Kind 0 starts fading at u 0.1 over 0.52. The others start at u 0.55 over 0.45. All
            // grow in over their first 0.07 of age.
            float vanish = 1 - AmethystTimeline.smooth((u - (i < 48 ? .1F : .55F)) / (i < 48 ? .52F : .45F)), scale = s.size() * vanish * AmethystTimeline.smooth(age / .07F);
            // Kind 2 sprites face the camera. The others point along the tangent and spin about it
            // by phase and t.
            Quaternionf q = kind == 2 ? new Quaternionf(camera) : new Quaternionf().rotationTo(new Vector3f(0,1,0), tangent).rotateY(s.phase() + t * .6F);
            // Kind 0 uses zero colour with alpha 1, and takes UV from the sub-rectangle
            // 39/64–48/64 by 0–14/64.
            if (kind == 0) quad(p, q, scale * .72F, scale * 1.5F, 0, 0, 0, 1, 39F / 64F, 0, 48F / 64F, 14F / 64F);
            else if (kind == 2) {
                // One in six kind 2 seeds (216, 222, …) is purple.
                boolean purple = (i - 216) % 6 == 0; quad(p, q, scale, scale, purple ? .9F : 2.4F, purple ? .28F : 1.6F, purple ? 1.7F : .55F, 1, 0, 0, 1, 1);
            } else {
                // The triangle is rebuilt every iteration because mul changes these vectors in
                // place.
                Vector3f[] tri = {new Vector3f(-.62F,-.48F,0), new Vector3f(.68F,-.35F,0), new Vector3f(-.05F,.72F,0)};
                // phase is (si%4 × 3, plus 1 when si%5 is 0) / 12. For example, si = 5 gives 4/12
                // and si = 20 gives 1/12.
                Vector3f n = new Vector3f(0,0,1).rotate(q); int si = i - 48; float phase = ((si%5==0?1:0) + 3*(si%4)) / 12F;
                for (int k = 0; k < 3; k++) {
                    Vector3f at = tri[k].mul(scale * .52F, scale * 1.8F, scale).rotate(q).add(p);
                    // Each corner gets a one-hot weight in the colour slot, with the phase stored
                    // in alpha and n as the normal.
                    builder.m_5483_(at.x, at.y, at.z); builder.m_5832_(0, k==0?1F:0F); builder.m_5832_(4, k==1?1F:0F); builder.m_5832_(8, k==2?1F:0F); builder.m_5832_(12, phase); builder.m_5751_(); builder.m_5601_(n.x,n.y,n.z); builder.m_5752_();
                }
            }
        }
    }

    /**
     * Writes an sx by sy rectangle centred in the xy plane, rotated by q and moved to p. (u,V)
     * maps to corner (−,−) and (U,v) maps to corner (+,+).
     */
    void quad(Vector3f p, Quaternionf q, float sx, float sy, float r, float g, float b, float a, float u, float v, float U, float V) {
        float[][] uv = {{u,V},{U,V},{U,v},{u,v}};
        Vector3f[] vertices = {new Vector3f(-sx/2,-sy/2,0), new Vector3f(sx/2,-sy/2,0), new Vector3f(sx/2,sy/2,0), new Vector3f(-sx/2,sy/2,0)};
        for (int k : TRI) vertex(builder, new Vector3f(vertices[k]).rotate(q).add(p), r, g, b, a, uv[k][0], uv[k][1]);
    }
}
