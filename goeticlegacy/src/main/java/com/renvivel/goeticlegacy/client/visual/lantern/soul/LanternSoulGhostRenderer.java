/*
 * Draws translucent soul ghosts of players for lantern visual packets, after particles render.
 * render walks the views from LanternSoulVisualState and keeps one Track per packet receipt in
 * TRACKS. It then picks a path by packet mode: recall and capture draw one fading ghost, and the
 * remaining modes draw a burst, a trailing silhouette band and two delayed echoes. Shaders
 * supplies the two shader instances, and all geometry goes through the one shared builder. A
 * runtime failure discards any half-built buffer and switches the layer off until clear() runs.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

public final class LanternSoulGhostRenderer {
	/**
	 * Number of equal time slices the band window is cut into; it is also the capacity of
	 * BandDraw.spans, so add may run at most this many times between clears.
	 */
	private static final int BAND_SEGMENTS = 10;
	private static ShaderInstance shader;
	private static ShaderInstance outline;
	private static BufferBuilder builder = new BufferBuilder(512 * 1024);
	/**
	 * A timestamped sample: time is in ticks (game time plus partial tick), with world position
	 * and body yaw.
	 */
	private record Motion(double time, Vec3 position, float yaw) { }

	/**
	 * Per-receipt state: frozenBurst and scale are fixed when the track is created, history holds
	 * samples in time order, and lastEchoes/lastStrength keep the echo values last computed while
	 * the view was held, so released views keep showing them.
	 */
	private static final class Track {
		final Vec3 frozenBurst; final float scale;
		final LanternSoulGhostMeshes.Mesh mesh;
		final ArrayDeque<Motion> history = new ArrayDeque<>();
		BandDraw bandDraw;
		final Motion[] lastEchoes = new Motion[2]; final double[] lastStrength = new double[2];
		Track(Vec3 burst, float scale, LanternSoulGhostMeshes.Mesh mesh) {
			this.frozenBurst = burst; this.scale = scale; this.mesh = mesh;
		}
	}

	/**
	 * Keyed by packet receipt; render drops any entry whose receipt no longer appears among the
	 * views.
	 */
	private static final Map<UUID, Track> TRACKS = new HashMap<>();
	/**
	 * Set after the first caught failure; while true, render draws nothing.
	 */
	private static boolean reported;

	private LanternSoulGhostRenderer() { }

	public static final class Shaders {
		private Shaders() { }
		/**
		 * Each callback stores its loaded instance; both fields stay null until then, and render
		 * and drawBand skip while their shader is null.
		 */
		@SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					new ResourceLocation("goeticlegacy", "lantern_soul_ghost"), DefaultVertexFormat.f_85812_),
					instance -> shader = instance);
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					new ResourceLocation("goeticlegacy", "lantern_soul_outline"), DefaultVertexFormat.f_85815_),
					instance -> outline = instance);
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
				|| shader == null || reported) return;
		Minecraft mc = Minecraft.m_91087_();
		if (MirrorReflectionRenderer.isCapturing()) return;
		// A missing level, or a missing or dead local player, wipes all tracks and re-enables the
		// layer.
		if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) { clear(); return; }
		// Ticks plus partial tick; ages below divide by 20 to get seconds.
		double now = mc.f_91073_.m_46467_() + (double) event.getPartialTick();
		List<LanternSoulVisualState.View> views = LanternSoulVisualState.views();
		HashSet<UUID> ids = new HashSet<>();
		for (LanternSoulVisualState.View view : views) ids.add(view.packet().receipt());
		// Stale tracks are removed before the empty check, so the last view's track goes away as
		// soon as its view does.
		TRACKS.keySet().removeIf(id -> !ids.contains(id)); if (views.isEmpty()) return;
		// The saved render state is restored by try-with-resources even on failure; instances caps
		// drawn views at 8.
		int instances = 0; try (EffectRenderState saved = EffectRenderState.world()) {
			RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
			for (LanternSoulVisualState.View view : views) {
				PacketLanternSoulVisual packet = view.packet();
				Player owner = mc.f_91073_.m_46003_(packet.player());
				Track baseline = TRACKS.get(packet.receipt());
				// Once a track exists for a released view or a capture, its stored mesh is reused
				// so the ghost keeps its shape; otherwise the mesh comes from the packet.
				LanternSoulGhostMeshes.Mesh mesh = baseline != null
						&& (view.releasedAt() >= 0L
						|| packet.mode() == PacketLanternSoulVisual.Mode.CAPTURE)
						? baseline.mesh : LanternSoulGhostMeshes.get(packet);
				// 4096 is a squared distance, so owners farther than 64 blocks from the camera are
				// skipped.
				if (owner == null || mesh == null
						|| owner.m_20182_().m_82557_(event.getCamera().m_90583_()) > 4096.0) continue;
				double age = Math.max(0.0, (now - packet.startedAt()) / 20.0);
				// Counting comes after the filters, so only in-range views with a mesh use up the
				// 8 slots; the ninth stops the loop.
				if (++instances > 8) break;
				double release = view.releaseFactor(now);
					// Recall fades over 2.2 s: with forward 0.5, alpha is 0.72 × 0.5 × 0.825 =
					// 0.297 times release, and energy drops from 1.62 toward 0.22.
					if (packet.mode() == PacketLanternSoulVisual.Mode.RECALL) {
						if (mesh == null || age >= 2.2) continue;
						double forward = smoothstep(0.0, 2.2, age);
						float yaw = packet.appearance() != null
								? packet.appearance().bodyYaw() : packet.yaw();
						double alpha = 0.72 * (1.0 - forward)
								* (1.0 - forward * 0.35) * release;
						double energy = 0.22 + 1.4 * (1.0 - forward);
						draw(event, mesh, packet.origin(), yaw, 1.0, alpha, energy, age * 3.1 + 1.0, forward);
						continue;
					}
					// Capture registers a track at the packet origin with scale 1; recordedAge
					// stops at the release time, and the ghost lifts along peel by (-0.12, 0.52,
					// 0.35) per unit until 3.55 s.
					if (packet.mode() == PacketLanternSoulVisual.Mode.CAPTURE) {
						TRACKS.putIfAbsent(packet.receipt(), new Track(packet.origin(), 1f, mesh));
						double recordedAge = Math.max(0.0,
								((view.releasedAt() < 0L ? now
								: Math.min(now, view.releasedAt()))
								- packet.startedAt()) / 20.0);
						if (!(recordedAge < 3.55 && release > 0.001)) continue;
						LanternSoulCaptureTiming timing =
								LanternSoulCaptureTiming.at(recordedAge);
						Vec3 origin = packet.origin().m_82520_(
								-0.12 * timing.peel(),
								0.52 * timing.peel(),
								0.35 * timing.peel());
						draw(event, mesh, origin, packet.appearance().bodyYaw(), 1.0,
								0.72 * smoothstep(0.0, 0.5, recordedAge) * release,
								0.1,
								recordedAge + 1.0, timing.cut());
						continue;
					}
					if (packet.mode() == PacketLanternSoulVisual.Mode.STOP) continue;
					// Any remaining mode gets a fitted track; a track created earlier by capture
					// is returned unchanged.
					Track track = track(view, owner, mesh);
					// The burst fades in over 0.1 s and out between 0.45 and 1.15 s; energy peaks
					// near 0.16 s at alpha × 2.7 and falls to about alpha × 0.64 by 0.29 s. Smoke
					// is drawn before and after a ghost at 2.6 times the fitted scale.
					if (view.burst() && age < 1.15) {
						double alpha = 0.72
								* smoothstep(0.0, 0.1, age)
								* (1.0 - smoothstep(0.45, 1.15, age))
								* release;
						double energy = alpha * (0.6
								+ 2.1 * Math.exp(-Math.pow((age - 0.16) / 0.065, 2.0)));
						LanternSoulActivationExchange.burstSmoke(event, view, mesh,
								track.frozenBurst, track.scale, alpha, false);
					draw(event, mesh, track.frozenBurst, packet.yaw(),
							track.scale * 2.6,
							alpha, energy, age + 1.0, 0.0);
					LanternSoulActivationExchange.burstSmoke(event, view, mesh,
							track.frozenBurst, track.scale, alpha, true);
				}
				// With nothing remaining, the trail is skipped unless this is an activation
				// younger than 1.2 s.
				if (packet.remaining() <= 0 && !(packet.mode()
						== PacketLanternSoulVisual.Mode.ACTIVATE
						&& age < 1.2)) continue;

					// After release the head freezes at the last recorded sample; before it, the
					// owner's interpolated position is used.
					Vec3 head = view.releasedAt() >= 0L && !track.history.isEmpty()
							? track.history.getLast().position()
							: owner.m_20318_(event.getPartialTick());
					float yaw = Mth.m_14189_(event.getPartialTick(),
							owner.f_19859_, owner.m_146908_());
					// History restarts on a jump over 8 blocks (64 squared), on time running
					// backwards, or on a gap over 3 ticks.
					if (view.releasedAt() < 0L && !track.history.isEmpty()
							&& (head.m_82557_(track.history.getLast().position()) > 64.0
							|| now < track.history.getLast().time()
							|| now - track.history.getLast().time() > 3.0)) track.history.clear();
					// A new sample is taken at most every 0.15 ticks, and only while the view is
					// held.
					if (view.releasedAt() < 0L && (track.history.isEmpty()
							|| now - track.history.getLast().time() >= 0.15))
						track.history.addLast(new Motion(now, head, yaw));
					// At most 64 samples and 8 ticks are kept; that covers the 6.8-tick band
					// window and the 5.6-tick echo delay.
					while (view.releasedAt() < 0L && (track.history.size() > 64
							|| !track.history.isEmpty() && now - track.history.getFirst().time() > 8.0))
						track.history.removeFirst();
					// Never draw the local player's own copy over their eyes in first person.
					if (owner == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;

					drawBand(event, view, mesh, track, now);
					// Echo delays are in seconds (2 and 5.6 ticks after × 20), with base strengths
					// 0.44 and 0.25.
					double[] offsets = {0.1, 0.28};
					double[] base = {0.44, 0.25};
					for (int echo = 0; echo < offsets.length; echo++) {
						if (view.releasedAt() < 0L) {
							Motion sample = sample(track.history, now - offsets[echo] * 20.0);
							track.lastEchoes[echo] = sample;
							// Strength ramps with the distance between head and sample from 0.025
							// to 0.16 blocks, so a still owner shows no echo.
							track.lastStrength[echo] = sample == null ? 0.0
									: base[echo] * smoothstep(0.025, 0.16,
											head.m_82554_(sample.position()));
						}
						Motion sampled = track.lastEchoes[echo];
						if (sampled == null) continue;
						double alpha = track.lastStrength[echo] * release;
						if (alpha > 0.001) draw(event, mesh, sampled.position(),
								sampled.yaw(), track.scale, alpha, 0.0, age + 1.0, 0.0);
					}

			}
		} catch (RuntimeException injectedCompatibilityFailure) {
			// Drop a half-built buffer so later frames start from a clean builder.
			if (builder.m_85732_()) {
				// Finishes the pending buffer and discards it; if that also throws, a fresh
				// builder replaces it.
				try {
					builder.m_231175_().m_231200_();
					builder.m_85730_();
				} catch (RuntimeException ignored) {
					builder = new BufferBuilder(512 * 1024);
				}
			}
			// Logs only once; reported stays set, so render does nothing until clear() resets it.
			if (!reported) { reported = true;
				LoggerFactory.getLogger(LanternSoulGhostRenderer.class)
					.warn("Skipped soul ghost layer", injectedCompatibilityFailure); }
		}
	}

	record Burst(Vec3 position, float scale) { }

	/**
	 * Exposes a view's burst position and scale to other classes, creating the track if needed, so
	 * it matches what render draws.
	 */
	static Burst burst(LanternSoulVisualState.View view, Player owner,
			LanternSoulGhostMeshes.Mesh mesh) {
		Track track = track(view, owner, mesh);
		return new Burst(track.frozenBurst, track.scale);
	}

	private static Track track(LanternSoulVisualState.View view, Player owner,
			LanternSoulGhostMeshes.Mesh mesh) {
		Track track = TRACKS.computeIfAbsent(view.packet().receipt(), ignored -> {
			// Picks the smaller of height ≤ 1.15× owner height and width ≤ 1.7× owner width: an
			// owner 1.8 × 0.6 with mesh size (1, 2, 0.5) gives min(1.035, 1.02) = 1.02.
			float fit = (float) Math.min(owner.m_20206_() * 1.15 / mesh.size.f_82480_,
					owner.m_20205_() * 1.7
							/ Math.max(mesh.size.f_82479_, mesh.size.f_82481_));
			double yaw = Math.toRadians(view.packet().yaw());
			// The burst is offset by 1.3 blocks, scaled by owner height over 1.8, along (sin yaw,
			// -cos yaw) of the packet yaw.
			double sourceDepth = 1.3 * owner.m_20206_() / 1.8;
			return new Track(view.packet().origin().m_82520_(
					Math.sin(yaw) * sourceDepth, 0.0,
					-Math.cos(yaw) * sourceDepth), fit, mesh);
		});
		// Capture-created tracks have no BandDraw, so one is attached here on first use.
		if (track.bandDraw == null) track.bandDraw = new BandDraw();
		return track;
	}

	/**
	 * Linear scan: returns null before the first sample and the last sample after all; otherwise
	 * it interpolates. Samples at 10 and 12 with time 10.5 give fraction 0.25. Because after is
	 * strictly later than before, the divisor is never zero.
	 */
	private static Motion sample(ArrayDeque<Motion> history, double time) {
		Motion before = null, after = null;
		for (Motion sample : history) {
			if (sample.time() <= time) before = sample;
			else { after = sample; break; }
		}
		if (before == null) return null;
		if (after == null) return before;
		double fraction = (time - before.time()) / (after.time() - before.time());
		return new Motion(time, before.position().m_165921_(after.position(), fraction),
				Mth.m_14189_((float) fraction, before.yaw(), after.yaw()));
	}

	/**
	 * One trail slice: its two end samples, its travel in the from-sample's local frame, and the
	 * alpha at each end.
	 */
	private static final class BandSpan {
		Motion from;
		Motion to;
		Vec3 localTravel;
		double alphaFrom;
		double alphaTo;
	}

	/**
	 * Reusable per-track holder: add fills spans, draw stashes the frame's parameters and passes
	 * itself to LanternSoulBloom.draw to run, and clear must reset count before the next add.
	 */
	private static final class BandDraw implements Runnable {
		private RenderLevelStageEvent event;
		private final BandSpan[] spans = new BandSpan[BAND_SEGMENTS];
		private List<LanternSoulGhostMeshes.Mesh.Edge> contour;
		private LanternSoulGhostMeshes.Mesh mesh;
		private float scale;
		private double clock;
		private int count;

		BandDraw() {
			for (int span = 0; span < spans.length; span++) spans[span] = new BandSpan();
		}

		void add(Motion oldest, Motion newest, Vec3 travel, double alphaFrom, double alphaTo) {
			BandSpan span = spans[count++];
			span.from = oldest; span.to = newest; span.localTravel = travel;
			span.alphaFrom = alphaFrom; span.alphaTo = alphaTo;
		}

		void clear() { while (count > 0) {
			BandSpan span = spans[--count];
			span.from = null; span.to = null; span.localTravel = null; } }

		void draw(RenderLevelStageEvent renderEvent,
				List<LanternSoulGhostMeshes.Mesh.Edge> currentContour,
				LanternSoulGhostMeshes.Mesh sourceMesh, float spatialScale, double shaderClock) {
			this.event = renderEvent; this.contour = currentContour; this.mesh = sourceMesh;
			this.scale = spatialScale; this.clock = shaderClock;
			// Fields are nulled in finally so the holder keeps no event or mesh after the frame.
			try { LanternSoulBloom.draw(outline, builder, this); }
			finally { this.event = null; this.contour = null; this.mesh = null; }
		}

		@Override public void run() {
			drawBandGeometry(event, spans, count, contour, scale, clock, mesh);
		}
	}

	private static void drawBand(RenderLevelStageEvent event, LanternSoulVisualState.View view,
			LanternSoulGhostMeshes.Mesh mesh, Track track, double now) {
		if (outline == null || track.history.size() < 2) return;
		// The 6.8-tick window gives slices of 0.68 ticks. Starts are clamped to the packet start
		// and ends to the release. Alpha is 0.13 × (1 − age/window)^0.9, so a slice end 0.68 ticks
		// old gets about 0.118.
		double window = 6.8;
		double released = view.packet().startedAt();
		BandDraw preparation = track.bandDraw;
		try {
			for (int i = 0; i < BAND_SEGMENTS; i++) {
				double ta = Math.max(released, now - window + i * window / BAND_SEGMENTS);
				double tb = Math.max(released, now - window + (i+1) * window / BAND_SEGMENTS);
				if (view.releasedAt() >= 0L) tb = Math.min(tb, view.releasedAt());
				if (tb <= ta) continue;
				Motion oldest = sample(track.history, ta), newest = sample(track.history, tb);
				if (oldest == null || newest == null) continue;
				Vec3 travel = newest.position().m_82546_(oldest.position());
				if (travel.m_82556_() < 1.0E-8) continue;
				// Rotating by +yaw undoes root's −yaw rotation, expressing travel in the mesh's
				// own frame to match the contour normals.
				preparation.add(oldest, newest,
						rotate(travel, Math.toRadians(oldest.yaw())),
						0.13 * Math.pow(Math.max(0.0,
								1.0 - (now - ta) / window), 0.9), 0.13
								* Math.pow(Math.max(0.0, 1.0 - (now - tb) / window),
										0.9));
			}
			if (preparation.count == 0) return;
			List<LanternSoulGhostMeshes.Mesh.Edge> currentContour = mesh.contour();
			if (currentContour.isEmpty()) return;
			preparation.draw(event, currentContour, mesh, track.scale,
					(now - released) / 20.0 + 1.0);
		} finally { preparation.clear(); }
	}

	/**
	 * For each span, a contour edge whose two neighbouring normals face opposite sides of the
	 * travel is a silhouette edge. It becomes a quad from its position at from to its position at
	 * to. The buffer begins lazily, so nothing is uploaded when no edge qualifies.
	 */
	private static void drawBandGeometry(RenderLevelStageEvent event, BandSpan[] spans, int count,
			List<LanternSoulGhostMeshes.Mesh.Edge> contour, float scale, double clock,
			LanternSoulGhostMeshes.Mesh mesh) {
		boolean open = false;
		for (int i = 0; i < count; i++) {
			BandSpan span = spans[i];
			for (LanternSoulGhostMeshes.Mesh.Edge edge : contour) {
				double toA = edge.normalA().m_82526_(span.localTravel), toB = edge.normalB().m_82526_(span.localTravel);
				if (Math.abs(toA) + Math.abs(toB) < 1.0E-10) continue;
				if (toA >= 0.0 == toB >= 0.0) continue;   // not a silhouette for this travel
				if (!open) { builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_); open = true; }
				bandVertex(event, root(edge.a(), span.from, scale), span.alphaFrom, clock);
				bandVertex(event, root(edge.b(), span.from, scale), span.alphaFrom, clock);
				bandVertex(event, root(edge.b(), span.to, scale), span.alphaTo, clock);
				bandVertex(event, root(edge.a(), span.to, scale), span.alphaTo, clock);
			}
		}
		if (open) {
			BufferUploader.m_231202_(builder.m_231175_());
			if (LanternSoulPerformanceCounters.ENABLED) {
				LanternSoulPerformanceCounters.bandsDrawn++;
				if (mesh.usesPreparedContour())
					LanternSoulPerformanceCounters.preparedBandsDrawn++;
			}
		}
	}

	/**
	 * Scale, then rotate by −yaw, then translate: the same order draw's body matrix applies.
	 */
	private static Vec3 root(Vec3 authored, Motion motion, float scale) {
		return rotate(authored.m_82490_(scale), Math.toRadians(-motion.yaw())).m_82549_(motion.position());
	}

	private static Vec3 rotate(Vec3 value, double yaw) {
		double cos = Math.cos(yaw), sin = Math.sin(yaw);
		return new Vec3(cos * value.f_82479_ + sin * value.f_82481_, value.f_82480_,
				-sin * value.f_82479_ + cos * value.f_82481_);
	}

	/**
	 * A jade wave moves along height and x with time, blending the colour from (0.003, 0.009,
	 * 0.006) to (0.045, 0.34, 0.09). Vertices are made camera-relative, then put into view space
	 * by the pose matrix.
	 */
	private static void bandVertex(RenderLevelStageEvent event, Vec3 point, double alpha, double time) {
		double jade = smoothstep(-0.5, 0.5, Math.sin(
				point.f_82480_ * 7.0
						- time * 4.8
						+ point.f_82479_ * 2.0));
		Vec3 camera = point.m_82546_(event.getCamera().m_90583_());
		Vector3f view = event.getPoseStack().m_85850_().m_252922_()
				.transformPosition(new Vector3f((float) camera.f_82479_, (float) camera.f_82480_,
						(float) camera.f_82481_));
		builder.m_5483_(view.x, view.y, view.z).m_85950_(
				(float) (0.003 + 0.041999999999999996 * jade),
				(float) (0.009 + 0.331 * jade),
				(float) (0.006 + 0.08399999999999999 * jade),
				(float) alpha).m_5752_();
	}

	private static void draw(RenderLevelStageEvent event, LanternSoulGhostMeshes.Mesh mesh, Vec3 position,
			float yaw, double scale, double alpha, double energy, double time, double cut) {
		if (alpha < 0.001) return;
		Vec3 camera = position.m_82546_(event.getCamera().m_90583_());
		// The body matrix is pose × camera-relative translate × rotateY(−yaw) × scale; opacity is
		// halved before upload.
		Matrix4f root = new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
				.translate((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_)
				.rotateY((float) Math.toRadians(-yaw)).scale((float) scale);
		shader.m_173356_("BodyMatrix").m_5679_(root);
		shader.m_173356_("Opacity").m_5985_((float) (alpha * 0.5));
		shader.m_173356_("Energy").m_5985_((float) energy);
		shader.m_173356_("Clock").m_5985_((float) time);
		shader.m_173356_("Cut").m_5985_((float) cut);
		RenderSystem.setShader(() -> shader);
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		// Each part binds its own texture and is emitted and uploaded separately through
		// LanternSoulBloom.
		for (LanternSoulGhostMeshes.Part part : mesh.parts) {
			shader.m_173350_("Source", Minecraft.m_91087_()
					.m_91097_().m_118506_(part.texture()).m_117963_());
			LanternSoulBloom.draw(shader, builder, () -> {
				builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
				mesh.emit(part, builder); BufferUploader.m_231202_(builder.m_231175_());
			});
		}
	}

	private static double smoothstep(double minimum, double maximum, double value) {
		return LanternSoulScreenMist.smooth(minimum, maximum, value);
	}
	/**
	 * Drops every track and lets a layer switched off after a failure draw again.
	 */
	public static void clear() { TRACKS.clear(); reported = false; }
}
