/*
 * Holds the cut cells for one cast in static state and draws them in world space as a timed
 * animation. begin takes the eye position and look direction, gets planes from
 * GalesWakeCutVolumePreview, builds and filters the cells through GalesWakeCutVolumeCellGeometry,
 * and records each visible cell's region mask in regionIds. reset clears all of this state. render
 * needs begin to have run first; for elapsed times from 0.10 to 3.30 it draws each cell's cap
 * faces as translucent triangles with edge ribbons, while moved first spreads the cells along the
 * plane normals and then drops and tumbles them.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/** Renders the visible cut cells as translucent faces that separate and fall apart over time. */
final class GalesWakeCutVolumeCells {
	private static Vec3 origin;
	private static List<GalesWakeCutVolumePreview.Plane> planes = List.of();
	private static List<GalesWakeCutVolumeCellGeometry.Cell> cells = List.of();
	/**
	 * There is one slot per visible cell, matching the 48-cell cap in visible; unused slots stay
	 * -1 so they can be told apart from region 0.
	 */
	private static float[] regionIds = emptyRegions();

	private GalesWakeCutVolumeCells() {
	}

	static boolean enabled() {
		return GalesWakeCutVolumePreview.enabled()
				&& Boolean.parseBoolean(System.getProperty("goeticlegacy.galeswakeVolumeCells", "true"));
	}

	static void begin(Vec3 eye, Vec3 look) {
		reset();
		origin = eye;
		planes = GalesWakeCutVolumePreview.planes(eye, look);
		List<GalesWakeCutVolumeCellGeometry.Cell> all = GalesWakeCutVolumeCellGeometry.build(eye, planes);
		cells = GalesWakeCutVolumeCellGeometry.visible(all, eye);
		regionIds = emptyRegions();
		for (int i = 0; i < cells.size(); i++) {
			// Masks are stored as floats, which hold integers exactly below 2^24.
			regionIds[i] = cells.get(i).region();
		}
		LoggerFactory.getLogger(GalesWakeCutVolumeCells.class)
				.info("A6 world cut cells: {} visible of {} volumes from {} planes",
						cells.size(), all.size(), planes.size());
	}

	static void reset() {
		origin = null;
		planes = List.of();
		cells = List.of();
		regionIds = emptyRegions();
	}

	static float[] regionIds() {
		return regionIds;
	}

	private static float[] emptyRegions() {
		float[] ids = new float[48];
		Arrays.fill(ids, -1.0F);
		return ids;
	}

	static void render(RenderLevelStageEvent event, double time) {
		// Nothing is drawn before begin, outside the 0.10–3.30 window, or when
		// GalesWakeCutVolumeScreen.appliedThisFrame() returns true.
		if (origin == null || time < 0.10 || time > 3.30 || GalesWakeCutVolumeScreen.appliedThisFrame()) {
			return;
		}
		Vec3 camera = event.getCamera().m_90583_();
		try (EffectRenderState state = new EffectRenderState()) {
			RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
			// The model-view matrix holds only the camera's two rotation angles, with 180 added to
			// the second; there is no translation because vertex already subtracts the camera
			// position from every point.
			RenderSystem.getModelViewMatrix().set(new Matrix4f()
					.rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
					.rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0f)));
			RenderSystem.enableDepthTest();
			// Depth is tested but not written, so overlapping translucent faces do not hide each
			// other, and culling is off so faces show from both sides.
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.setShader(GameRenderer::m_172811_);
			BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
			buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
			List<GalesWakeCutVolumeCellGeometry.Cell> ordered = new ArrayList<>(cells);
			// Cells are drawn farthest first by squared centre distance, which keeps blending
			// roughly in order without depth writes.
			ordered.sort(Comparator.comparingDouble(
					(GalesWakeCutVolumeCellGeometry.Cell candidate) -> candidate.center().m_82557_(camera))
					.reversed());
			for (GalesWakeCutVolumeCellGeometry.Cell cell : ordered) {
				for (GalesWakeCutVolumeCellGeometry.Face face : cell.faces()) {
					// Faces with cut -1 are the box walls, so only the cap faces, which are the
					// cut surfaces themselves, are drawn.
					if (face.cut() < 0) {
						continue;
					}
					GalesWakeCutVolumePreview.Plane cut = planes.get(face.cut());
					if (time < cut.onset()) {
						continue;
					}
					// presence eases in over 0.20 after the plane's onset and fades out between
					// 2.55 and 3.30; with onset 0.3 it is 0.5 at time 0.4 and 1 from 0.5 until
					// 2.55.
					double presence = smooth(cut.onset(), cut.onset() + 0.20, time)
							* (1.0 - smooth(2.55, 3.30, time));
					List<Vec3> polygon = moved(face.vertices(), cell, time);
					// A plane with power 2 at full presence gives an alpha of 0.15 + 0.11 = 0.26.
					float alpha = (float) (presence * (0.15 + cut.power() * 0.055));
					fill(buffer, polygon, camera, 0.035f, 0.17f, 0.145f, alpha);
					// Edge outlines are only added from time 1.10 onward.
					if (time < 1.10) {
						continue;
					}
					for (int i = 0; i < polygon.size(); i++) {
						edge(buffer, polygon.get(i), polygon.get((i + 1) % polygon.size()),
								camera, 0.009, (float) (presence * 0.11));
					}
				}
			}
			BufferUploader.m_231202_(buffer.m_231175_());
		}
	}

	private static List<Vec3> moved(List<Vec3> polygon, GalesWakeCutVolumeCellGeometry.Cell cell, double time) {
		int region = cell.region();
		Vec3 displacement = Vec3.f_82478_;
		for (int i = 0; i < planes.size(); i++) {
			GalesWakeCutVolumePreview.Plane plane = planes.get(i);
			// Each plane pushes the cell 0.095 along its normal, or against it when the cell is on
			// the negative side, easing in after that plane's onset; time is capped at 1.15 so the
			// spread freezes once the fall starts.
			double side = (region & 1 << i) == 0 ? -1.0 : 1.0;
			displacement = displacement.m_82549_(plane.normal().m_82490_(side * 0.095
					* smooth(plane.onset() + 0.025, plane.onset() + 0.30, Math.min(time, 1.15))));
		}
		double fall = Math.max(0.0, time - 1.15);
		// Each multiplier applied to the region mask, masked to 0..255, gives a repeatable
		// sideways drift, tilt axis and spin rate, so cells with the same mask move identically.
		double sideways = (((region * 73L) & 255L) / 255.0 - 0.5) * fall * 0.70;
		// After time 1.15 the cell drops by 1.55 · fall²; at time 1.65 that is 1.55 × 0.25 ≈ 0.39.
		displacement = displacement.m_82520_(sideways, -1.55 * fall * fall, 0.0);
		Vec3 axis = new Vec3(((region * 37L) & 255L) / 127.5 - 1.0, 0.35,
				((region * 91L) & 255L) / 127.5 - 1.0).m_82541_();
		// The tumble angle stops growing once fall reaches 1.5, ending between 0.42 and 1.05
		// radians depending on the region.
		double angle = Math.min(fall, 1.5) * (0.28 + ((region * 53L) & 255L) / 255.0 * 0.42);
		List<Vec3> result = new ArrayList<>(polygon.size());
		for (Vec3 point : polygon) {
			Vec3 relative = point.m_82546_(cell.center());
			// Standard axis-angle rotation of the offset about the unit axis, applied around the
			// cell centre before the displacement is added.
			Vec3 rotated = relative.m_82490_(Math.cos(angle))
					.m_82549_(axis.m_82537_(relative).m_82490_(Math.sin(angle)))
					.m_82549_(axis.m_82490_(axis.m_82526_(relative) * (1.0 - Math.cos(angle))));
			result.add(cell.center().m_82549_(rotated).m_82549_(displacement));
		}
		return result;
	}

	private static void fill(BufferBuilder buffer, List<Vec3> polygon, Vec3 camera,
			float red, float green, float blue, float alpha) {
		for (int i = 1; i + 1 < polygon.size(); i++) {
			vertex(buffer, polygon.get(0), camera, red, green, blue, alpha);
			vertex(buffer, polygon.get(i), camera, red, green, blue, alpha);
			vertex(buffer, polygon.get(i + 1), camera, red, green, blue, alpha);
		}
	}

	private static void edge(BufferBuilder buffer, Vec3 a, Vec3 b, Vec3 camera,
			double width, float alpha) {
		Vec3 direction = b.m_82546_(a);
		// The ribbon's sideways direction is perpendicular to both the edge and the line to the
		// camera, so the strip faces the viewer; the edge is skipped when that cross product
		// nearly vanishes.
		Vec3 across = direction.m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(0.5)));
		if (across.m_82556_() < 1.0e-8) {
			return;
		}
		across = across.m_82541_().m_82490_(width);
		// Two triangles form a quad that runs along the edge and is twice width across.
		vertex(buffer, a.m_82549_(across), camera, 0.70f, 1.0f, 0.88f, alpha);
		vertex(buffer, a.m_82546_(across), camera, 0.70f, 1.0f, 0.88f, alpha);
		vertex(buffer, b.m_82549_(across), camera, 0.70f, 1.0f, 0.88f, alpha);
		vertex(buffer, b.m_82549_(across), camera, 0.70f, 1.0f, 0.88f, alpha);
		vertex(buffer, a.m_82546_(across), camera, 0.70f, 1.0f, 0.88f, alpha);
		vertex(buffer, b.m_82546_(across), camera, 0.70f, 1.0f, 0.88f, alpha);
	}

	private static void vertex(BufferBuilder buffer, Vec3 point, Vec3 camera,
			float red, float green, float blue, float alpha) {
		Vec3 relative = point.m_82546_(camera);
		// Positions are sent relative to the camera, which matches the translation-free model-view
		// matrix set in render.
		buffer.m_5483_(relative.f_82479_, relative.f_82480_, relative.f_82481_)
				.m_85950_(red, green, blue, alpha).m_5752_();
	}

	private static double smooth(double start, double end, double time) {
		// Clamped smoothstep: it is 0 before start, 1 after end and 0.5 halfway, with zero slope
		// at both ends.
		double t = Math.max(0.0, Math.min(1.0, (time - start) / (end - start)));
		return t * t * (3.0 - 2.0 * t);
	}
}
