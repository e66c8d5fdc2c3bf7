/*
 * Draws the burrowing beam effect directly from its loaded effect definition, as a fallback
 * renderer. prepare resolves the definition, checks every layer against the one geometry shape
 * this path can draw, and caches one mesh per layer. draw then walks the layers in the same order,
 * binding each layer's material and emitting its mesh as a camera-relative triangle batch. The
 * static state is shared: the prepared definition and mesh list, a lazily built vertex builder,
 * and a retry tracker that backs off after failures and is reset by a successful draw. draw must
 * follow a prepare that returned true.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsStaticMesh;
import com.renvivel.goeticlegacy.client.visual.beam.BurrowingRecovery;
import com.renvivel.goeticlegacy.client.visual.material.VisualMaterial;
import com.renvivel.goeticlegacy.client.visual.material.VisualParameterSet;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec2;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class BurrowingBeamBackup {
	/**
	 * The definition the cached meshes were built from, compared by identity so that a reloaded
	 * definition triggers a rebuild.
	 */
	private static EffectDefinition owner;
	/**
	 * Kept index-aligned with owner's layers, which draw relies on when it reads meshes.get(i).
	 */
	private static List<GfbsStaticMesh> meshes = List.of();
	private static final BurrowingRecovery retry = new BurrowingRecovery();
	private static BufferBuilder builder;

	/**
	 * Forces the next prepare to reload the meshes, and clears any retry backoff.
	 */
	public static void clear() { owner = null; meshes = List.of(); retry.healthy(); }
	/**
	 * Returns false without trying while the mesh shader is missing or the retry tracker refuses
	 * this tick. Any exception or linkage error while resolving, validating or loading goes
	 * through failed and also returns false.
	 */
	public static boolean prepare(long tick) {
		if (EffectShaders.mesh == null || !retry.canAttempt(tick)) return false;
		try {
			EffectDefinition definition = EffectResources.require(EffectResources.location("goeticlegacy:burrowing_beam"));
			// Rebuilds only when the resolved definition is a different object. owner is set last,
			// so a throw partway through leaves the previous cache in place.
			if (owner != definition) {
				var loaded = new HashMap<ResourceLocation, GfbsStaticMesh>();
				var next = new ArrayList<GfbsStaticMesh>();
				for (var layer : definition.layers()) {
					validate(layer);
					// Layers naming the same mesh location share one loaded mesh, so three layers
					// on one mesh load it only once.
					GfbsStaticMesh mesh = loaded.get(layer.mesh());
					if (mesh == null) { mesh = GfbsStaticMesh.load(layer.mesh(), Minecraft.m_91087_().m_91098_()); loaded.put(layer.mesh(), mesh); }
					next.add(mesh);
				}
				meshes = List.copyOf(next);
				owner = definition;
			}
			return true;
		} catch (Exception | LinkageError error) { failed(tick, error); return false; }
	}

	// Only the unscaled, unrotated filament mesh on the inherited clock can be drawn directly.
	static void validate(EffectDefinition.Layer layer) {
		// Accepts only the filament mesh on the inherited clock, with length driving Z scale, no
		// rotation, and a scale curve whose every point is 1. Any mismatch throws, and prepare
		// records that as a failed attempt.
		if (!layer.mesh().equals(EffectResources.location("goeticlegacy:models/visual/burrowing_filament.glb"))
			|| !layer.timing().equals(LayerTiming.INHERIT)
			|| !layer.scaleZParameter().equals("length")
			|| !layer.rotation().external().isEmpty()
			|| layer.rotation().value() != 0F
			|| !layer.scaleCurveInput().equals("$normalizedAge")
			|| Arrays.stream(toDouble(layer.scale().points())).anyMatch(value -> value != 1D))
			throw new IllegalArgumentException("Unsupported authored beam geometry; retain original renderer");
		// Float bindings may read only the authored value, charge progress or raw seconds, on the
		// raw or normalized age clock; these are exactly the sources parameters can supply.
		for (EffectDefinition.FloatBinding floatBinding : layer.floats())
			if (!Set.of("", "progress", "$age").contains(floatBinding.external())
				|| !Set.of("$age", "$normalizedAge").contains(floatBinding.curveInput()))
				throw new IllegalArgumentException("Unsupported authored beam clock: " + floatBinding.external());
	}

	/**
	 * Widens the scale curve points so they can be checked as a DoubleStream.
	 */
	private static double[] toDouble(float[] values) {
		var result = new double[values.length];
		for (int i = 0; i < values.length; i++) result[i] = values[i];
		return result;
	}

	/**
	 * Logs only if the tracker would allow an attempt at this tick, then records the failure for
	 * scheduling.
	 */
	public static void failed(long tick, Throwable error) {
		if (retry.canAttempt(tick)) LogUtils.getLogger().warn("Player burrowing direct backup unavailable; retaining Goety beam, retry scheduled", error);
		retry.failed(tick);
	}

	/**
	 * Draws every layer, with length multiplying each layer's Z scale. Throws if prepare has not
	 * succeeded; finally blocks restore rendering state even if a layer throws.
	 */
	public static void draw(WorldVisualFrame frame, VisualTransform root, float length, float charge, float seconds) {
		if (owner == null || EffectShaders.mesh == null) throw new IllegalStateException("Backup not prepared");
		// Binding a material can replace the shared material state, so the old value is saved and
		// put back afterwards.
		Runnable previous = EffectShaders.materialState;
		try (EffectRenderState ignored = new EffectRenderState()) {
			var stack = RenderSystem.getModelViewStack();
			stack.m_85836_();
			try {
				// The stacked model-view is replaced because each layer's pose below already
				// includes the frame's view matrix.
				stack.m_166856_();
				RenderSystem.applyModelViewMatrix();
				RenderSystem.getProjectionMatrix().set(frame.projection());
				for (int i = 0; i < owner.layers().size(); i++) {
					var layer = owner.layers().get(i);
					VisualParameterSet values = parameters(layer, charge, seconds, owner.lifetimeTicks());
					try (VisualMaterial.Binding binding = layer.material().bindDirect(values)) {
						RenderType type = binding.renderType();
						try {
							type.m_110185_();
							// Translating by root minus camera keeps coordinates small for float
							// precision. A layer Z scale of 1 with a length of 12 stretches the
							// filament twelvefold.
							Matrix4f pose = new Matrix4f(frame.view())
								.translate((float) (root.x() - frame.cameraX()), (float) (root.y() - frame.cameraY()), (float) (root.z() - frame.cameraZ()))
								.rotate(new Quaternionf(root.rotationX(), root.rotationY(), root.rotationZ(), root.rotationW()))
								.translate((float) layer.transform().x(), (float) layer.transform().y(), (float) layer.transform().z())
								.rotate(new Quaternionf(layer.transform().rotationX(), layer.transform().rotationY(), layer.transform().rotationZ(), layer.transform().rotationW()))
								.scale(layer.transform().scaleX(), layer.transform().scaleY(), layer.transform().scaleZ() * length);
							// Depends on meshes having been built from this same owner's layers in
							// the same order.
							drawMesh(meshes.get(i), pose);
						} finally { type.m_110188_(); }
					}
				}
				// A complete pass over all layers clears the retry backoff.
				retry.healthy();
			} finally { stack.m_85849_(); RenderSystem.applyModelViewMatrix(); }
		} finally { EffectShaders.materialState = previous; }
	}

	/**
	 * Fills a layer's shader values: sampler texture, each float binding, then the vector
	 * bindings.
	 */
	static VisualParameterSet parameters(EffectDefinition.Layer layer, float charge, float seconds, int lifetime) {
		// Normalized age is seconds converted to ticks at 20 per second, over the lifetime,
		// clamped to 0..1. For example, 1.5 s with a 60-tick lifetime gives 30/60 = 0.5.
		float age = Math.max(0F, Math.min(1F, seconds * 20F / lifetime));
		VisualParameterSet values = layer.material().parameters().set(layer.sampler(), layer.texture());
		for (EffectDefinition.FloatBinding floatBinding : layer.floats()) {
			float source = switch (floatBinding.external()) {
				case "progress" -> charge;
				case "$age" -> seconds;
				default -> floatBinding.value();
			};
			// Curves on $age sample raw seconds; the others sample normalized age. The retire
			// curve is always sampled at 0. For example, charge 0.8 with a curve sample of 0.5 and
			// a retire sample of 1 gives 0.4.
			float value = source * floatBinding.curve().sample(floatBinding.curveInput().equals("$age") ? seconds : age) * floatBinding.retireCurve().sample(0F);
			values.set(floatBinding.uniform(), value);
		}
		for (EffectDefinition.VectorBinding vectorBinding : layer.vectors()) values.set(vectorBinding.uniform(), vectorBinding.value());
		// Both components are scaled by the same curve sample at normalized age.
		for (EffectDefinition.Vector2Binding vector2Binding : layer.vectors2()) values.set(vector2Binding.uniform(), new VisualVec2(
			vector2Binding.value().x() * vector2Binding.curve().sample(age), vector2Binding.value().y() * vector2Binding.curve().sample(age)
		));
		return values;
	}

	private static void drawMesh(GfbsStaticMesh mesh, Matrix4f pose) {
		// Allocated once and reused across every layer and draw.
		if (builder == null) builder = new BufferBuilder(65536);
		// On a runtime error, the builder's cleanup call runs before rethrowing, so the shared
		// builder is left usable for the next call.
		try {
			builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85812_);
			float[] positions = mesh.positions();
			float[] uv = mesh.uv();
			int[] indices = mesh.indices();
			// Non-indexed meshes are drawn as consecutive triangles.
			int count = indices == null ? positions.length / 3 : indices.length;
			for (int i = 0; i < count; i++) {
				// With indices, each entry selects a vertex whose position starts at n*3 and whose
				// uv starts at n*2.
				int n = indices == null ? i : indices[i];
				// White, full-bright vertices with an upward normal.
				builder.m_252986_(pose, positions[n * 3], positions[n * 3 + 1], positions[n * 3 + 2]).m_6122_(255, 255, 255, 255)
					.m_7421_(uv[n * 2], uv[n * 2 + 1]).m_86008_(0).m_85969_(15728880)
					.m_5601_(0F, 1F, 0F).m_5752_();
			}
			// Uploads and draws immediately, while the render type set up by draw is still active.
			BufferUploader.m_231202_(builder.m_231175_());
		} catch (RuntimeException error) { builder.m_85730_(); throw error; }
	}
	private BurrowingBeamBackup() {}
}
