/*
 * Static client-side entry point for portals and for the composite pass at the end of world
 * rendering. The open, close, move and exists calls check for the client thread and the current
 * level, then delegate to one shared PortalSession using the level's time. Client ticks advance
 * the session, gate cues and Sage Tower sweep and hit grid, and drop cached render state when the
 * level changes. Rendering captures a WorldVisualFrame at AFTER_PARTICLES and consumes it at
 * AFTER_LEVEL, drawing portals and the tower, starfall, shard and construction effects in one
 * surface batch before the structure gate renderer. The frame fields are cleared at AFTER_SKY,
 * when no level exists and when consumed, so a frame is never used twice.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;
import com.renvivel.goeticlegacy.client.prefab.visual.RetractShardRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.sage.starfall.StarfallChargeBase;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerCasting;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerFrames;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerFunctions;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerHitGrid;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerPressure;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShards;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerSpellVisuals;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerSweep;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class PortalVisuals {
	/**
	 * One session for all callers; every method touching it runs on the client thread or in client
	 * events.
	 */
	private static final PortalSession SESSION = new PortalSession();
	/**
	 * Set at AFTER_PARTICLES and read once by renderAfterComposition; frameLevel records which
	 * level it belongs to.
	 */
	private static WorldVisualFrame frame;
	private static ClientLevel frameLevel;
	/**
	 * Level seen on the previous tick; a change triggers the cache reset in tick.
	 */
	private static ClientLevel cacheLevel;

	private PortalVisuals() {
	}

	private static void clientThread() {
		if (!Minecraft.m_91087_().m_18695_()) {
			throw new IllegalStateException("Portal visuals require client thread");
		}
	}

	public static long open(ClientLevel level, Vec3 anchor, double yaw, PortalPreset preset, PortalMount mount, int ticks) {
		// Shorthand that uses the ORDINARY style.
		return open(level, anchor, yaw, preset, mount, PortalStyle.ORDINARY, ticks);
	}

	public static long open(ClientLevel level, Vec3 anchor, double yaw, PortalPreset preset,
			PortalMount mount, PortalStyle style, int ticks) {
		clientThread();
		// Identity check: only the client's current level is accepted, since its time becomes the
		// session's reference time.
		if (level != Minecraft.m_91087_().f_91073_) {
			throw new IllegalArgumentException("Portal world is not current");
		}
		return SESSION.open(level, level.m_46467_(), anchor, yaw, preset, mount, style, ticks);
	}

	public static long openStructured(ClientLevel level, Vec3 anchor, double yaw, UUID identity, int ticks) {
		clientThread();
		if (level != Minecraft.m_91087_().f_91073_) {
			throw new IllegalArgumentException("Portal world is not current");
		}
		// Structured gates always use BOSS_LARGE, GROUNDED and STRUCTURED_SUMMON; only the variant
		// depends on the identity.
		return SESSION.open(level, level.m_46467_(), anchor, yaw, PortalPreset.BOSS_LARGE,
				PortalMount.GROUNDED, PortalStyle.STRUCTURED_SUMMON, ticks, StructuredGateVariant.choose(identity));
	}

	public static long openStructured(ClientLevel level, Vec3 anchor, double yaw, UUID identity, long start, long end) {
		clientThread();
		if (level != Minecraft.m_91087_().f_91073_) {
			throw new IllegalArgumentException("Portal world is not current");
		}
		// Takes explicit start and end times instead of a duration, with the current time passed
		// alongside.
		return SESSION.openAt(level, level.m_46467_(), anchor, yaw, PortalPreset.BOSS_LARGE,
				PortalMount.GROUNDED, PortalStyle.STRUCTURED_SUMMON, start, end,
				StructuredGateVariant.choose(identity));
	}

	public static boolean close(long id) {
		clientThread();
		var level = Minecraft.m_91087_().f_91073_;
		// With no level, returns false without consulting the session.
		return level != null && SESSION.close(level, level.m_46467_(), id);
	}

	public static boolean move(long id, Vec3 anchor, double yaw) {
		clientThread();
		var level = Minecraft.m_91087_().f_91073_;
		return level != null && SESSION.move(level, level.m_46467_(), id, anchor, yaw);
	}

	public static boolean exists(long id) {
		clientThread();
		var level = Minecraft.m_91087_().f_91073_;
		// An id counts as existing only when it is among the session's active entries at the
		// current time.
		return level != null && SESSION.active(level, level.m_46467_()).stream().anyMatch(entry -> entry.id() == id);
	}

	public static void clear() {
		clientThread();
		// Also clears gate caches, cues and the pending frame, and runs on logout, so nothing
		// survives into the next world.
		SESSION.clear();
		StructureGateRenderer.clear();
		StructuredGateCues.clear();
		cacheLevel = null;
		frame = null;
		frameLevel = null;
		SageTowerSweep.clear();
		SageTowerHitGrid.clear();
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Only the END phase runs, so each client tick updates once.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		var level = Minecraft.m_91087_().f_91073_;
		// With no level, a time of 0 is passed and the session gets a null level.
		SESSION.tick(level, level == null ? 0.0D : level.m_46467_());
		StructuredGateCues.tick(level, SESSION.active(level, level == null ? 0.0D : level.m_46467_()));
		SageTowerSweep.tick(level);
		SageTowerHitGrid.tick(level);
		// Runs after the updates; on a level change the gate cache and any pending frame are
		// dropped.
		if (cacheLevel != level) {
			StructureGateRenderer.clear();
			cacheLevel = level;
			frame = null;
			frameLevel = null;
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderLevelStageEvent event) {
		// Skipped while a mirror reflection is being captured, so the reflection pass neither
		// replaces the captured frame nor draws these effects.
		if (MirrorReflectionRenderer.isCapturing()) {
			return;
		}
		var mc = Minecraft.m_91087_();
		// Clears any frame left over from a render that never reached AFTER_LEVEL.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
			frame = null;
			frameLevel = null;
		}
		if (mc.f_91073_ == null) {
			frame = null;
			frameLevel = null;
			return;
		}
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			// The camera frame and the depth request for sweeps are taken here, with time
			// including the partial tick.
			frame = WorldVisualFrame.from(event);
			frameLevel = mc.f_91073_;
			SageTowerSweep.requestDepth(mc.f_91073_, event.getCamera().m_90583_(),
					mc.f_91073_.m_46467_() + (double) event.getPartialTick());
			return;
		}
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return;
		}
		// When another renderer owns the end of the world pass, nothing is drawn here and the
		// frame stays set until the next AFTER_SKY.
		if (GalesWakeUltimateClient.ownsWorldTail(mc.f_91073_)) {
			return;
		}
		renderAfterComposition(event);
	}

	/**
	 * Renders portals and Sage Tower effects at AFTER_LEVEL, using the frame
	 * captured at AFTER_PARTICLES.
	 */
	public static void renderAfterComposition(RenderLevelStageEvent event) {
		// Repeats the stage and capture checks because this method is public and can be called
		// from elsewhere.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		if (MirrorReflectionRenderer.isCapturing()) return;
		var mc = Minecraft.m_91087_();
		// Read into locals and nulled at once, so the frame is consumed even if a later check
		// returns early.
		WorldVisualFrame worldFrame = frame;
		var level = frameLevel;
		frame = null;
		frameLevel = null;
		// A frame captured for a different level, or a missing frame, means nothing is drawn.
		if (worldFrame == null || level != mc.f_91073_
				|| mc.m_91265_() != null) { return; }
		double now = level.m_46467_() + (double) event.getPartialTick();
		List<PortalSession.Entry> portals = SESSION.active(level, now);
		ShaderInstance interior = PortalShaders.get("interior");
		ShaderInstance outer = PortalShaders.get("outer");
		// Without both portal shaders, only the structure gate renderer runs.
		if (interior == null || outer == null) {
			StructureGateRenderer.render(event, portals, now);
			return;
		}
		Vec3 camera = new Vec3(worldFrame.cameraX(), worldFrame.cameraY(), worldFrame.cameraZ());
		var draws = new ArrayList<PortalRenderer.Draw>();
		for (PortalSession.Entry portal : portals) {
			// Structured gates are positioned at their anchor, other styles at their center.
			Vec3 center = portal.style() == PortalStyle.STRUCTURED_SUMMON ? portal.anchor() : portal.center();
			Vec3 relative = center.m_82546_(camera);
			// Squared distance against 16384 culls portals beyond 128 blocks without a square
			// root.
			if (relative.m_82556_() > 128.0D * 128.0D) { continue; }
			var mesh = portal.style() == PortalStyle.STRUCTURED_SUMMON
					? StructureGateRenderer.frame(portal, now)
					: PortalMesh.at(portal.preset(), portal.mount(), portal.style(), portal.openingAge(now), portal.motionTime(now));
			if (mesh == null || !mesh.visible()) continue;
			float opacity = portal.style() == PortalStyle.STRUCTURED_SUMMON
					? StructuredGateMotion.energy(portal, now)
					: 1.0F;
			// Gates whose energy is at or below 0.001 are treated as invisible.
			if (opacity <= 0.001F) continue;
			float yaw = (float) portal.yaw();
			// Model matrix is built relative to the camera, so float precision stays high far from
			// the origin.
			Matrix4f model = new Matrix4f()
					.translation((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
					.rotateY(yaw);
			Vec3 local = camera.m_82546_(center);
			double sin = Math.sin(portal.yaw());
			double cos = Math.cos(portal.yaw());
			// Camera offset rotated by the yaw about Y; for yaw π/2, sin is 1 and cos is 0, so (x,
			// y, z) becomes (-z, y, x).
			local = new Vec3(cos * local.f_82479_ - sin * local.f_82481_,
					local.f_82480_, sin * local.f_82479_ + cos * local.f_82481_);
			// Final matrix is projection × view × model, copied so the frame's projection is not
			// modified.
			draws.add(new PortalRenderer.Draw(mesh,
					new Matrix4f(worldFrame.projection()).mul(worldFrame.view()).mul(model),
					local, portal.motionTime(now), portal.style() == PortalStyle.STRUCTURED_SUMMON, opacity));
		}
		// Sage Tower shards, sweeps, hit grids and spells share the portal's surface batch.
		var towerFrames = SageTowerFrames.collect(level, worldFrame, now);
		// Tower frames feed casting, shards, sweeps and hit grids, so they are collected first.
		var towerCasts = SageTowerCasting.collect(level, towerFrames, now);
		var starfall = StarfallChargeBase.collect(level, worldFrame, now);
		var pressure = new ArrayList<>(SageTowerPressure.sources(towerCasts, now));
		pressure.addAll(starfall.pressure());
		// Shards, sweeps and functions take level time divided by 20 as their time value.
		var towerDraws = new ArrayList<>(SageTowerShards.collect(towerFrames, towerCasts, now / 20.0D));
		towerDraws.addAll(starfall.shards());
		towerDraws.addAll(RetractShardRenderer.collect(worldFrame, event.getPartialTick()));
		towerDraws.addAll(PrefabVisualDirector.constructionIngress(worldFrame, event.getPartialTick()));
		var sweepDraws = SageTowerSweep.collect(level, towerFrames);
		// Boolean.TRUE.equals treats a null detector result as false.
		boolean privateSweep = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
		var hitDraws = SageTowerHitGrid.collect(level, towerFrames, now);
		var functionDraws = SageTowerFunctions.collect(level, worldFrame, now, event.getPartialTick());
		// Pressure is not part of this test, so a frame holding only private sweeps and pressure
		// still skips the surface batch.
		boolean onlyPrivateSweep = privateSweep && !sweepDraws.isEmpty()
				&& !StructuredGateCues.visible(portals, now) && draws.isEmpty() && towerDraws.isEmpty()
				&& hitDraws.isEmpty() && functionDraws.isEmpty() && towerCasts.isEmpty();
		// With nothing to draw, only the structure gate renderer runs.
		if (!StructuredGateCues.visible(portals, now) && draws.isEmpty() && towerDraws.isEmpty()
				&& sweepDraws.isEmpty() && hitDraws.isEmpty() && functionDraws.isEmpty()
				&& towerCasts.isEmpty() && pressure.isEmpty()) {
			StructureGateRenderer.render(event, portals, now);
			return;
		}
		// try-with-resources closes the portal batch and then the render state in reverse order,
		// even if drawing throws.
		try (EffectRenderState state = new EffectRenderState();
				PortalRenderer.Batch portalPass = PortalRenderer.prepare(draws, interior, outer)) {
			mc.m_91385_().m_83947_(true);
			if (!onlyPrivateSweep) RiftMainRenderer.renderSurfaceBatch(mc.m_91385_(), (noise, cracks) -> {
				portalPass.textures(noise, cracks);
				RiftMainRenderer.BatchPass towers = SageTowerShards.passes(towerDraws, noise, cracks, now / 20.0D);
				// With a shader pack active, sweeps get an empty list here and are drawn with
				// depth after the batch.
				RiftMainRenderer.BatchPass sweeps = SageTowerSweep.passes(privateSweep ? List.of() : sweepDraws, now / 20.0D);
				RiftMainRenderer.BatchPass hits = SageTowerHitGrid.passes(hitDraws);
				RiftMainRenderer.BatchPass spells = SageTowerSpellVisuals.passes(towerCasts, now, noise);
				RiftMainRenderer.BatchPass functions = SageTowerFunctions.passes(functionDraws, noise, cracks, now / 20.0D);
				return new RiftMainRenderer.BatchPass() {
					// Only portals and tower shards write bodies; the other passes add emission
					// only.
					@Override public void bodies(boolean srgb) {
						portalPass.bodies(srgb);
						towers.bodies(srgb);
					}
					@Override public void emission(boolean srgb) {
						// Gate cues are emitted before the portal and tower passes in both
						// emission variants.
						StructuredGateCues.emission(portals, now, worldFrame, srgb);
						portalPass.emission(srgb);
						towers.emission(srgb); sweeps.emission(srgb); hits.emission(srgb);
						functions.emission(srgb); spells.emission(srgb);
					}
					@Override public void emission(boolean srgb, boolean bloomOnly) {
						StructuredGateCues.emission(portals, now, worldFrame, srgb);
						portalPass.emission(srgb, bloomOnly);
						towers.emission(srgb, bloomOnly); sweeps.emission(srgb, bloomOnly);
						hits.emission(srgb, bloomOnly); functions.emission(srgb, bloomOnly);
						spells.emission(srgb, bloomOnly);
					}
				};
			});
			// With a shader pack active, sweeps are drawn separately against the depth buffer.
			if (privateSweep) SageTowerSweep.renderWithDepth(event, sweepDraws, now / 20.0D);
			SageTowerPressure.renderSources(pressure, worldFrame);
		}
		// Structure gates are drawn after the effect state is closed, on every path past the frame
		// checks.
		StructureGateRenderer.render(event, portals, now);
	}
}
