// Stand-in for net.minecraft.client.model.geom.ModelPart (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Direction;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * One part of a model tree: its pose (position, rotation, scale), visibility, cubes and named
 * children. Rendering transforms the cubes by the pose stack and emits their vertices.
 */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    public PartPose m_233566_() {
        return initialPose;
    }

    public void m_233560_(PartPose pose) {
        this.initialPose = pose;
    }

    public void m_233569_() {
        m_171322_(initialPose);
    }

    public void m_171322_(PartPose pose) {
        this.f_104200_ = pose.f_171405_;
        this.f_104201_ = pose.f_171406_;
        this.f_104202_ = pose.f_171407_;
        this.f_104203_ = pose.f_171408_;
        this.f_104204_ = pose.f_171409_;
        this.f_104205_ = pose.f_171410_;
        this.f_233553_ = 1.0F;
        this.f_233554_ = 1.0F;
        this.f_233555_ = 1.0F;
    }

    public void m_104315_(ModelPart other) {
        this.f_233553_ = other.f_233553_;
        this.f_233554_ = other.f_233554_;
        this.f_233555_ = other.f_233555_;
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }

    public boolean m_233562_(String name) {
        return children.containsKey(name);
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void m_104227_(float x, float y, float z) {
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        this.f_104203_ = xRot;
        this.f_104204_ = yRot;
        this.f_104205_ = zRot;
    }

    public void m_252854_(Vector3f offset) {
        this.f_104200_ += offset.x();
        this.f_104201_ += offset.y();
        this.f_104202_ += offset.z();
    }

    public void m_253072_(Vector3f offset) {
        this.f_104203_ += offset.x();
        this.f_104204_ += offset.y();
        this.f_104205_ += offset.z();
    }

    public void m_252899_(Vector3f offset) {
        this.f_233553_ += offset.x();
        this.f_233554_ += offset.y();
        this.f_233555_ += offset.z();
    }

    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        m_104306_(poseStack, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red,
                          float green, float blue, float alpha) {
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        if (!f_233556_) {
            for (Cube cube : cubes) {
                cube.m_171332_(poseStack.m_85850_(), consumer, light, overlay, red, green, blue, alpha);
            }
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    public void m_171309_(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        for (int i = 0; i < cubes.size(); i++) {
            visitor.m_171341_(poseStack.m_85850_(), path, i, cubes.get(i));
        }
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(poseStack, visitor, prefix + name));
        poseStack.m_85849_();
    }

    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box in model units (1/16 block); each of its six faces is a quad with texture coordinates. */
    public static class Cube {
        private final Polygon[] polygons;
        public final float f_104335_;
        public final float f_104336_;
        public final float f_104337_;
        public final float f_104338_;
        public final float f_104339_;
        public final float f_104340_;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY,
                    float dimZ, float growX, float growY, float growZ, boolean mirror, float texWidth,
                    float texHeight, Set<Direction> visibleFaces) {
            this.f_104335_ = originX;
            this.f_104336_ = originY;
            this.f_104337_ = originZ;
            this.f_104338_ = originX + dimX;
            this.f_104339_ = originY + dimY;
            this.f_104340_ = originZ + dimZ;
            float x0 = originX - growX, y0 = originY - growY, z0 = originZ - growZ;
            float x1 = f_104338_ + growX, y1 = f_104339_ + growY, z1 = f_104340_ + growZ;
            if (mirror) {
                float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            Vector3f a = new Vector3f(x0, y0, z0), b = new Vector3f(x1, y0, z0), c = new Vector3f(x1, y1, z0);
            Vector3f d = new Vector3f(x0, y1, z0), e = new Vector3f(x0, y0, z1), f = new Vector3f(x1, y0, z1);
            Vector3f g = new Vector3f(x1, y1, z1), h = new Vector3f(x0, y1, z1);
            float u0 = texU, u1 = texU + dimZ, u2 = u1 + dimX, u3 = u2 + dimX, u4 = u2 + dimZ, u5 = u4 + dimX;
            float v0 = texV, v1 = texV + dimZ, v2 = v1 + dimY;
            float sx = mirror ? -1.0F : 1.0F;
            List<Polygon> faces = new ArrayList<>();
            if (visibleFaces.contains(Direction.DOWN)) {
                faces.add(new Polygon(new Vector3f[] {f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight, mirror, new Vector3f(0, -1, 0)));
            }
            if (visibleFaces.contains(Direction.UP)) {
                faces.add(new Polygon(new Vector3f[] {c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight, mirror, new Vector3f(0, 1, 0)));
            }
            if (visibleFaces.contains(Direction.WEST)) {
                faces.add(new Polygon(new Vector3f[] {a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight, mirror, new Vector3f(-sx, 0, 0)));
            }
            if (visibleFaces.contains(Direction.NORTH)) {
                faces.add(new Polygon(new Vector3f[] {b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight, mirror, new Vector3f(0, 0, -1)));
            }
            if (visibleFaces.contains(Direction.EAST)) {
                faces.add(new Polygon(new Vector3f[] {f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight, mirror, new Vector3f(sx, 0, 0)));
            }
            if (visibleFaces.contains(Direction.SOUTH)) {
                faces.add(new Polygon(new Vector3f[] {e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight, mirror, new Vector3f(0, 0, 1)));
            }
            this.polygons = faces.toArray(new Polygon[0]);
        }

        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red,
                              float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            for (Polygon polygon : polygons) {
                Vector3f normal = normalMatrix.transform(new Vector3f(polygon.normal));
                for (int i = 0; i < 4; i++) {
                    Vector3f p = polygon.positions[i];
                    Vector4f at = matrix.transform(new Vector4f(p.x() / 16.0F, p.y() / 16.0F, p.z() / 16.0F, 1.0F));
                    consumer.m_5954_(at.x(), at.y(), at.z(), red, green, blue, alpha, polygon.u[i], polygon.v[i],
                            overlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    private static final class Polygon {
        final Vector3f[] positions;
        final float[] u = new float[4];
        final float[] v = new float[4];
        final Vector3f normal;

        Polygon(Vector3f[] corners, float uA, float vA, float uB, float vB, float texWidth, float texHeight,
                boolean mirror, Vector3f normal) {
            this.positions = corners.clone();
            float[] us = {uB, uA, uA, uB};
            float[] vs = {vA, vA, vB, vB};
            for (int i = 0; i < 4; i++) {
                u[i] = us[i] / texWidth;
                v[i] = vs[i] / texHeight;
            }
            if (mirror) {
                for (int i = 0; i < 2; i++) {
                    Vector3f p = positions[i];
                    positions[i] = positions[3 - i];
                    positions[3 - i] = p;
                    float t = u[i];
                    u[i] = u[3 - i];
                    u[3 - i] = t;
                    t = v[i];
                    v[i] = v[3 - i];
                    v[3 - i] = t;
                }
            }
            this.normal = normal;
        }
    }
}
