/*
 * Bakes an arm ModelPart once into quads split at the wrist plane, then renders the hand and
 * forearm pieces through separate matrices. mesh() caches one Mesh per part in a WeakHashMap; bake
 * feeds the part's cubes into Capture, which groups vertices in fours and clips each quad into a
 * forearm piece (y at or below WRIST) and a hand piece (y at or above WRIST). render() combines
 * the pose matrix with two rig skin matrices, chosen by the last skinMatrix argument, and emits
 * each face with its own matrix and normal matrix. Capture supports only the all-in-one vertex
 * call.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Splits an arm model at the wrist plane and renders the hand and forearm
 * pieces through separate rig transforms.
 */
final class GalesWakeSkinArm {
	/**
	 * 6/16 = 0.375, the y of the cutting plane in the captured vertex space.
	 */
	private static final float WRIST = 6.0F / 16.0F;
	private static final Map<ModelPart, Mesh> CACHE = new WeakHashMap<>();
	record Vertex(Vector3f position, float u, float v) {
		/**
		 * Linear blend of position and UV: t = 0 gives this vertex, t = 1 gives other.
		 */
		Vertex lerp(Vertex other, float t) { return new Vertex(new Vector3f(position).lerp(other.position, t), u + (other.u - u) * t, v + (other.v - v) * t); }
	}
	record Face(List<Vertex> vertices, Vector3f normal, boolean forearm) {}
	record Mesh(List<Face> faces, float centerX) {}

	static Mesh mesh(ModelPart part) { return CACHE.computeIfAbsent(part, GalesWakeSkinArm::bake); }

	private static Mesh bake(ModelPart part) {
		Capture capture = new Capture();
		PoseStack identity = new PoseStack();
		// Each cube writes into Capture with a fresh PoseStack pose, white colour and light 0, so
		// only positions, UVs and normals matter.
		part.m_171309_(identity, (pose, path, index, cube) -> cube.m_171332_(new PoseStack().m_85850_(),
			capture, 0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F));
		float min = Float.POSITIVE_INFINITY;
		float max = Float.NEGATIVE_INFINITY;
		for (Face face : capture.faces) for (Vertex vertex : face.vertices) {
			min = Math.min(min, vertex.position.x);
			max = Math.max(max, vertex.position.x);
		}
		// centerX is the x midpoint times 16: x from -0.25 to 0.0 gives (-0.25) * 8 = -2.0; a part
		// with no faces gives 0.
		return new Mesh(List.copyOf(capture.faces), capture.faces.isEmpty() ? 0.0F : (min + max) * 8.0F);
	}

	static void render(ModelPart part, PoseStack pose, VertexConsumer out, int light,
			GalesWakeFirstPersonPose rig, boolean left, int clip, float progress, boolean mirror) {
		Mesh mesh = mesh(part);
		Matrix4f hand = new Matrix4f(pose.m_85850_().m_252922_()).mul(rig.skinMatrix(left, clip,
			progress, mirror, mesh.centerX, false));
		Matrix4f arm = new Matrix4f(pose.m_85850_().m_252922_()).mul(rig.skinMatrix(left, clip,
			progress, mirror, mesh.centerX, true));
		// Normal matrices come from each combined matrix, and transformed normals are renormalized
		// because the skin matrices may scale.
		Matrix3f handNormal = hand.normal(new Matrix3f());
		Matrix3f armNormal = arm.normal(new Matrix3f());
		for (Face face : mesh.faces) {
			Matrix4f matrix = face.forearm() ? arm : hand;
			Vector3f normal = (face.forearm() ? armNormal : handNormal)
				.transform(new Vector3f(face.normal)).normalize();
			for (Vertex vertex : face.vertices) {
				Vector3f point = matrix.transformPosition(new Vector3f(vertex.position));
				out.m_5954_(point.x, point.y, point.z, 1.0F, 1.0F, 1.0F, 1.0F,
					vertex.u, vertex.v, OverlayTexture.f_118083_, light, normal.x, normal.y, normal.z);
			}
		}
	}

	/**
	 * Clips a polygon against y = WRIST, keeping the lower side when lower is true; input must be
	 * non-empty. Example: from y 0.25 to 0.5 the crossing is at t = (0.375 - 0.25) / 0.25 = 0.5.
	 * lerp only runs when the two sides differ, so the divisor is never zero.
	 */
	private static List<Vertex> clip(List<Vertex> input, boolean lower) {
		List<Vertex> output = new ArrayList<>(4);
		Vertex previous = input.get(input.size() - 1);
		boolean wasInside = lower ? previous.position.y <= WRIST : previous.position.y >= WRIST;
		for (Vertex current : input) {
			boolean inside = lower ? current.position.y <= WRIST : current.position.y >= WRIST;
			if (inside != wasInside) output.add(previous.lerp(current,
				(WRIST - previous.position.y) / (current.position.y - previous.position.y)));
			if (inside) output.add(current);
			previous = current;
			wasInside = inside;
		}
		return output;
	}

	private static final class Capture implements VertexConsumer {
		private final List<Face> faces = new ArrayList<>();
		private final List<Vertex> quad = new ArrayList<>(4);
		@Override public void m_5954_(float x, float y, float z, float r, float g, float b,
				float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
			quad.add(new Vertex(new Vector3f(x, y, z), u, v));
			// The normal is taken from the fourth vertex of each quad.
			if (quad.size() == 4) {
				for (boolean forearm : new boolean[] {false, true}) {
					// A quad wholly on one side yields four vertices there and none on the other;
					// an axis-aligned quad crossing the plane yields four on each side; any other
					// count throws.
					List<Vertex> clipped = GalesWakeSkinArm.clip(quad, forearm);
					if (clipped.size() == 4) faces.add(new Face(List.copyOf(clipped),
						new Vector3f(nx, ny, nz), forearm));
					else if (!clipped.isEmpty()) throw new IllegalArgumentException(
						"Expected axis-aligned skin cube");
				}
				// Reset so the next four vertices form a new quad.
				quad.clear();
			}
		}
		/**
		 * Every other consumer method throws, so cubes must emit through the fourteen-argument
		 * vertex call alone.
		 */
		@Override public VertexConsumer m_5483_(double x, double y, double z) { throw new UnsupportedOperationException(); }
		@Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { throw new UnsupportedOperationException(); }
		@Override public VertexConsumer m_7421_(float u, float v) { throw new UnsupportedOperationException(); }
		@Override public VertexConsumer m_7122_(int u, int v) { throw new UnsupportedOperationException(); }
		@Override public VertexConsumer m_7120_(int u, int v) { throw new UnsupportedOperationException(); }
		@Override public VertexConsumer m_5601_(float x, float y, float z) { throw new UnsupportedOperationException(); }
		@Override public void m_5752_() { throw new UnsupportedOperationException(); }
		@Override public void m_7404_(int red, int green, int blue, int alpha) { throw new UnsupportedOperationException(); }
		@Override public void m_141991_() { throw new UnsupportedOperationException(); }
	}
}
