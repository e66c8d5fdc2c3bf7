/*
 * Draws beam visuals on the client for sage casters, arcane tower orbs and golem statues in their
 * laser state, in two passes per frame. At the AFTER_PARTICLES stage render copies the view and
 * projection matrices, advances SageTowerAttackEnding and calls update, which starts, positions
 * and retires the pooled EffectInstance playbacks held in PLAYS and CHARGE_PLAYS. At the
 * AFTER_LEVEL stage render walks the level's entities and, for each beam, chooses corruption
 * decoration, a ready playback with only the fallback envelope, or full fallback geometry. Drawing
 * at AFTER_LEVEL only happens after an AFTER_PARTICLES capture has set both matrices. All state
 * belongs to one client level and is cleared when that level changes, on logout, and per entity
 * when it leaves.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.renderer.StatueRenderer;
import com.renvivel.goeticlegacy.client.visual.api.VisualObjectState;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.beam.BeamEndpointVisuals;
import com.renvivel.goeticlegacy.client.visual.beam.CorruptionBeamVisuals;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateCharge;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectResources;
import com.renvivel.goeticlegacy.client.visual.runtime.RuntimeParameters;
import com.renvivel.goeticlegacy.client.visual.runtime.VisualRuntimeBootstrap;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerAttackEnding;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerCasting;
import com.renvivel.goeticlegacy.common.entity.sage.SageBeamService;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageProjectionEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageRayArrayProjection;
import com.renvivel.goeticlegacy.common.entity.sage.SageSpellId;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageBeamPresentation {
	/**
	 * One cap used in two ways: the number of decorated beams per frame, and the size limit of
	 * each playback map. A caster beyond it gets no playback, so render draws its beam with full
	 * fallback geometry.
	 */
	private static final int MAX_DECORATED_CASTERS = 8;
	/**
	 * Playbacks keyed by entity UUID, shared by burrowing-ray sages and non-phase-two golem
	 * lasers, so together they share one cap of 8. Any entry not marked seen during an update pass
	 * is closed and dropped.
	 */
	private static final Map<UUID, Playback> PLAYS = new HashMap<>();
	/**
	 * Golem charge-up playbacks, which live only while the current time is at or after the Charge
	 * tag and before the Start tag.
	 */
	private static final Map<UUID, Playback> CHARGE_PLAYS = new HashMap<>();
	/**
	 * Level the maps and matrices belong to; a different level, or none, triggers clear before
	 * anything is drawn.
	 */
	private static ClientLevel owner;
	/**
	 * Copied at AFTER_PARTICLES and read at AFTER_LEVEL; it is null until the first capture and
	 * again after clear.
	 */
	private static Matrix4f view;
	private static Matrix4f projection;

	/**
	 * One effect per cast. start identifies the cast, so a different start value replaces the
	 * entry. failed latches, and no effect is restarted until the entry is removed.
	 */
	private static final class Playback {
		final long start;
		EffectInstance effect;
		boolean failed;

		Playback(long start) {
			this.start = start;
		}

		/**
		 * Stops the effect and forgets it, so a second call does nothing.
		 */
		void close() {
			if (effect != null) {
				effect.stop();
			}
			effect = null;
		}
	}

	private SageBeamPresentation() {
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void render(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		// Identity check against the current client level: switching or leaving a world drops
		// every playback so none outlives its level.
		if (owner != mc.f_91073_) {
			clear();
			owner = mc.f_91073_;
		}
		if (owner == null) {
			return;
		}
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			// Copies are kept because the matrices are used later, at the AFTER_LEVEL stage.
			view = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
			projection = new Matrix4f(event.getProjectionMatrix());
			SageTowerAttackEnding.update(owner, event.getCamera().m_90583_(), owner.m_46467_() + (double) event.getPartialTick());
			update(mc, event.getPartialTick());
		} else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && view != null && projection != null) {
			double now = owner.m_46467_() + (double) event.getPartialTick();
			Vec3 camera = event.getCamera().m_90583_();
			// One counter shared by golem, ray-array, tower-tail and sage beams in this frame,
			// checked against MAX_DECORATED_CASTERS.
			int corruptionDecorations = 0;
			for (Entity entity : owner.m_104735_()) {
				if (entity instanceof StatueEntity statue && statue.role() == StatueRole.GOLEM && statue.state() == StatueEntityState.GOLEM_LASER) {
					CompoundTag data = statue.golemLaserProjection();
					// Without both SX and EX the golem draws no beam, but it still skips the sage
					// and tower code below.
					if (data.m_128441_("SX") && data.m_128441_("EX")) {
						Vec3 start = golemLaserStart(statue, data, event.getPartialTick());
						Vec3 end = new Vec3(data.m_128459_("EX"), data.m_128459_("EY"), data.m_128459_("EZ"));
						SageBeamFallback.Input lane = new SageBeamFallback.Input(start, end, .35, data.m_128454_("Start"), data.m_128454_("End"));
						if (!lane.visible(now)) {
							continue;
						}
						// Only phase-two golem lasers try decoration, and only while under the
						// cap. When it succeeds the fallback adds just its envelope.
						boolean decorated = data.m_128471_("PhaseTwo") && corruptionDecorations < MAX_DECORATED_CASTERS && CorruptionBeamVisuals.submitClipped(lane.start(), lane.end(), (float) lane.radius(), (float) (now % 24000.0) / 20.0F, view, camera);
						if (decorated) {
							corruptionDecorations++;
							SageBeamFallback.renderEnvelope(lane, now, view, projection, camera);
						} else {
							// A phase-one laser's playback counts only when ready. Otherwise full
							// fallback geometry is drawn, so the beam stays visible while the
							// asset loads or after it has failed.
							Playback playback = PLAYS.get(statue.m_20148_());
							if (playback == null || !ready(playback.effect)) {
								SageBeamFallback.render(lane, lane.start(), now, true, true, view, projection, camera);
							} else {
								SageBeamFallback.renderEnvelope(lane, now, view, projection, camera);
							}
						}
					}
					continue;
				}
				SageEntity sage = entity instanceof SageEntity original ? original : null;
				// Each of the array's paths is drawn as its own lane with the array's window, and
				// each decorated ray uses one slot, so a single sage can fill the cap.
				if (sage != null && sage.m_6084_() && !sage.m_213877_() && sage.currentSpell() == SageSpellId.SIXFOLD_RAY_ARRAY) {
					SageRayArrayProjection array = sage.rayArrayProjection();
					// The window is half-open: the rays show from activeAt up to, but not
					// including, endAt.
					if (array == null || now < array.activeAt() || now >= array.endAt()) {
						continue;
					}
					for (SageBeamService.Path ray : array.paths()) {
						SageBeamFallback.Input lane = new SageBeamFallback.Input(ray.start(), ray.end(), .32, array.activeAt(), array.endAt());
						boolean decorated = corruptionDecorations < MAX_DECORATED_CASTERS && CorruptionBeamVisuals.submitClipped(lane.start(), lane.end(), (float) lane.radius(), (float) (now % 24000.0) / 20.0F, view, camera);
						if (decorated) {
							corruptionDecorations++;
							SageBeamFallback.renderEnvelope(lane, now, view, projection, camera);
						} else {
							SageBeamFallback.render(lane, lane.start(), now, true, true, view, projection, camera);
						}
					}
					continue;
				}
				// Sages, projection echoes and tower nodes each build their own input; any other
				// entity gets null and is skipped below.
				SageBeamFallback.Input input = sage != null ? input(sage)
						: entity instanceof SageProjectionEntity echo ? input(echo)
						: entity instanceof SageArcaneTowerNodeEntity node ? input(node) : null;
				if (entity instanceof SageArcaneTowerNodeEntity node) {
					// The tower tail is drawn apart from the node's main beam, so it can still
					// show after the beam input is gone. Its width and gain come from the tail at
					// the current time.
					SageTowerAttackEnding.Path tail = SageTowerAttackEnding.tail(node, now);
					if (tail != null && corruptionDecorations < MAX_DECORATED_CASTERS) {
						BeamEndpointVisuals.Contact contact = BeamEndpointVisuals.contact(tail.start(), tail.target(), .32, node.m_19879_());
						if (CorruptionBeamVisuals.submitClipped(tail.drainedStart(now), tail.target(), .32f * tail.width(now), (float) (now % 24000.0) / 20.0F, view, camera, tail.gain(now), false, .35f, contact != null)) {
							corruptionDecorations++;
							BeamEndpointVisuals.submit(contact, tail.target(), .32f * tail.width(now), .35f, view, projection, camera, (float) (now % 24000.0) / 20.0F, tail.gain(now));
						}
					}
				}
				if (input == null || !input.visible(now)) {
					continue;
				}
				// Corruption-ray sages and tower nodes (sage is null) take the decoration path.
				// Other beam spells rely on the playback check in the else branch.
				if (sage == null || sage.currentSpell() == SageSpellId.CORRUPTION_RAY) {
					boolean tower = entity instanceof SageArcaneTowerNodeEntity;
					BeamEndpointVisuals.Contact contact = tower ? BeamEndpointVisuals.contact(input.start(), input.end(), input.radius(), entity.m_19879_()) : null;
					// Towers ramp width as radius × (0.18 + 0.82·s), with s = smooth((now −
					// activeStart)/3.2). For radius .32, s = 0 gives 0.0576 and s = 1 gives 0.32.
					// Sage beams keep the full radius.
					float width = (float) input.radius() * (tower ? (float) (0.18 + 0.82 * SageTowerCasting.smooth((now - input.activeStart()) / 3.2)) : 1f);
					// Spread is 0.35 + 0.65·smooth((activeEnd − now)/3.0), so the tower beam
					// narrows as its end nears.
					float spread = tower ? (float) (0.35 + 0.65 * SageTowerCasting.smooth((input.activeEnd() - now) / 3.0)) : 1f;
					boolean decorated = corruptionDecorations < MAX_DECORATED_CASTERS && CorruptionBeamVisuals.submitClipped(input.start(), input.end(), width, (float) (now % 24000.0) / 20.0F, view, camera, 1f, true, spread, contact != null);
					if (decorated) {
						corruptionDecorations++;
						if (entity instanceof SageArcaneTowerNodeEntity node) {
							// Endpoint onset uses a slower 4.8 divisor than the width ramp.
							float onset = (float) SageTowerCasting.smooth((now - input.activeStart()) / 4.8);
							BeamEndpointVisuals.submit(contact, input.end(), width, spread, view, projection, camera, (float) (now % 24000.0) / 20.0F, onset);
						}
						SageBeamFallback.renderEnvelope(input, now, view, projection, camera);
					} else {
						SageBeamFallback.render(input, input.start(), now, true, true, view, projection, camera);
					}
				} else {
					// Only burrowing-ray sages get playbacks in update, so other beam spells
					// always find none here and draw full geometry.
					Playback playback = PLAYS.get(sage.m_20148_());
					if (playback != null && ready(playback.effect)) {
						SageBeamFallback.renderEnvelope(input, now, view, projection, camera);
					} else {
						SageBeamFallback.render(input, input.start(), now, true, true, view, projection, camera);
					}
				}
			}
		}
	}

	/**
	 * Null when the sage is dead or removed, is not casting a beam spell, or is casting the
	 * sixfold array, which render handles separately. The window runs from action start plus
	 * release to action start plus pulseEnd. Phase-two timing applies only for
	 * PHASE_TWO_PLACEHOLDER.
	 */
	private static SageBeamFallback.Input input(SageEntity sage) {
		if (!sage.m_6084_() || sage.m_213877_() || !SageCombatTuning.isBeam(sage.currentSpell()) || sage.currentSpell() == SageSpellId.SIXFOLD_RAY_ARRAY) {
			return null;
		}
		SageCombatTuning.Timing timing = SageCombatTuning.timing(sage.currentSpell(), sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER);
		return new SageBeamFallback.Input(sage.beamOrigin(), sage.beamEnd(), .32, sage.actionStartGameTime() + timing.release(), sage.actionStartGameTime() + timing.pulseEnd());
	}

	/**
	 * Gives no input, so projection entities never draw a beam in render.
	 */
	private static SageBeamFallback.Input input(SageProjectionEntity echo) {
		echo.owner();
		return null;
	}

	/**
	 * Only a live ORB node in ATTACK mode gets a beam. It also needs positive availableUntil and
	 * beamUntil values, and an expiry later than the level's current time.
	 */
	private static SageBeamFallback.Input input(SageArcaneTowerNodeEntity node) {
		if (!node.m_6084_() || node.m_213877_() || node.role() != SageArcaneTowerNodeEntity.Role.ORB
				|| !node.mode().equals("ATTACK")
				|| node.availableUntil() <= 0 || node.expiresAt() <= node.m_9236_().m_46467_()
				|| node.beamUntil() <= 0) {
			return null;
		}
		return new SageBeamFallback.Input(node.beamOrigin(), node.beamEnd(), .32, node.beamStart(), node.beamUntil());
	}

	/**
	 * Runs in three passes: burrowing-ray sages into PLAYS, golem charges into CHARGE_PLAYS, then
	 * phase-one golem lasers into PLAYS. The ids each pass records decide which entries survive
	 * the cleanups.
	 */
	private static void update(Minecraft mc, float partial) {
		HashSet<UUID> seen = new HashSet<>();
		double now = owner.m_46467_() + (double) partial;
		for (Entity entity : owner.m_104735_()) {
			if (!(entity instanceof SageEntity sage) || sage.currentSpell() != SageSpellId.BURROWING_RAY) {
				continue;
			}
			SageBeamFallback.Input input = input(sage);
			// A squared length under 1e-8 (length under 1e-4) is skipped because the direction
			// used for the rotation below would be degenerate.
			if (input == null || !input.visible(now) || input.start().m_82557_(input.end()) < .00000001D) {
				continue;
			}
			UUID id = sage.m_20148_();
			// With the production runtime inactive the id is not marked seen, so an existing entry
			// is closed in the final cleanup.
			if (!VisualRuntimeBootstrap.productionActive()) {
				continue;
			}
			Playback play = PLAYS.get(id);
			// A new action start time means a new cast: the old effect is stopped and a fresh
			// entry is created.
			if (play != null && play.start != sage.actionStartGameTime()) {
				play.close();
				PLAYS.remove(id);
				play = null;
			}
			// New entries are made only under the cap; any later caster stays on fallback geometry
			// this frame.
			if (play == null && PLAYS.size() < MAX_DECORATED_CASTERS) {
				play = new Playback(sage.actionStartGameTime());
				PLAYS.put(id, play);
			}
			if (play == null) {
				continue;
			}
			// Failed entries are marked seen too, so they are kept and their flag stops a retry
			// every frame.
			seen.add(id);
			if (play.failed) {
				continue;
			}
			try {
				// A FAILED handle is turned into an exception so the catch below marks the
				// playback failed.
				if (play.effect != null && play.effect.handles().stream().anyMatch(h -> h.state() == VisualObjectState.FAILED)) {
					throw new IllegalStateException("Sage burrowing beam asset failed");
				}
				if (play.effect == null || play.effect.isStopped()) {
					var definition = EffectResources.require(EffectResources.location("goeticlegacy:burrowing_beam"));
					// Lifetime is the ticks left until activeEnd, at least 1, plus 2. For example,
					// activeEnd 1000 at time 990 gives 12, and an activeEnd already passed gives
					// 3.
					play.effect = EffectInstance.start(GfbsVisualAssetService.runtime().world(), owner, owner.m_46467_(), definition, new RuntimeParameters(), (int) Math.max(1L, input.activeEnd() - owner.m_46467_()) + 2);
				}
				Vec3 direction = input.end().m_82546_(input.start()).m_82541_();
				// Rotates the asset's +Z axis onto the beam. The Z scale stays 1 because length is
				// passed as a scalar.
				Quaternionf rotation = new Quaternionf().rotationTo(0f, 0f, 1f, (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
				// Beam radius 0.32 relative to the asset's 0.0525 base radius
				float width = 6.095238F;
				play.effect.parameters().transform(VisualTransform.at(input.start()).withRotation(rotation).withScale(width, width, 1f))
						.scalar("length", (float) input.end().m_82554_(input.start()))
						.scalar("progress", 1f);
			} catch (RuntimeException | LinkageError failure) {
				play.close();
				play.failed = true;
				LogUtils.getLogger().warn("Sage laser uses its geometry fallback for {}", id, failure);
			}
		}
		HashSet<UUID> chargeSeen = new HashSet<>();
		for (Entity entity : owner.m_104735_()) {
			if (!(entity instanceof StatueEntity statue) || statue.role() != StatueRole.GOLEM || statue.state() != StatueEntityState.GOLEM_LASER) {
				continue;
			}
			CompoundTag data = statue.golemLaserProjection();
			if (!data.m_128441_("SX") || !data.m_128441_("EX") || !data.m_128441_("Charge") || !data.m_128441_("Start")) {
				continue;
			}
			long chargeStart = data.m_128454_("Charge");
			long activeStart = data.m_128454_("Start");
			// Once Start is reached the id goes unseen, the charge entry is closed below, and the
			// laser pass takes over.
			if (now < chargeStart || now >= activeStart || !VisualRuntimeBootstrap.productionActive()) {
				continue;
			}
			UUID id = statue.m_20148_();
			Playback play = CHARGE_PLAYS.get(id);
			if (play != null && play.start != chargeStart) {
				play.close();
				CHARGE_PLAYS.remove(id);
				play = null;
			}
			if (play == null && CHARGE_PLAYS.size() < MAX_DECORATED_CASTERS) {
				play = new Playback(chargeStart);
				CHARGE_PLAYS.put(id, play);
			}
			if (play == null) {
				continue;
			}
			chargeSeen.add(id);
			if (play.failed) {
				continue;
			}
			try {
				// A null definition skips the frame; the entry is already seen, so it is kept with
				// no effect.
				var definition = GalesWakeUltimateCharge.coarseDefinition();
				if (definition == null) {
					continue;
				}
				if (play.effect == null || play.effect.isStopped()) {
					// Unlike the beam effects, this one passes chargeStart rather than the current
					// time. Its lifetime is the charge length, at least 1, plus 2.
					play.effect = EffectInstance.start(GfbsVisualAssetService.runtime().world(), owner, chargeStart, definition,
							new RuntimeParameters().scalar("seed", .37f).vector("jadeTint", new VisualVec3(1f, .48f, .92f)),
							(int) Math.max(1L, activeStart - chargeStart) + 2);
				}
				Vec3 start = golemLaserStart(statue, data, partial);
				Vec3 end = new Vec3(data.m_128459_("EX"), data.m_128459_("EY"), data.m_128459_("EZ"));
				Vec3 direction = end.m_82546_(start).m_82541_();
				Quaternionf rotation = new Quaternionf().rotationTo(0f, 0f, 1f, (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
				// Charge progress is clamped to 0..1. For example, Charge 100, Start 140 and now
				// 120 give 0.5, so orbClock is 1.5.
				float progress = (float) Math.max(0.0, Math.min(1.0, (now - chargeStart) / Math.max(1L, activeStart - chargeStart)));
				play.effect.parameters().transform(VisualTransform.at(start).withRotation(rotation).withScale(2.5f))
						.scalar("orbClock", progress * 3f);
			} catch (RuntimeException | LinkageError failure) {
				play.close();
				play.failed = true;
				LogUtils.getLogger().warn("Stone golem charge VFX unavailable", failure);
			}
		}
		// Closes and drops every charge playback whose golem was not seen charging in this pass.
		CHARGE_PLAYS.entrySet().removeIf(entry -> {
			if (chargeSeen.contains(entry.getKey())) {
				return false;
			}
			entry.getValue().close();
			return true;
		});
		for (Entity entity : owner.m_104735_()) {
			if (!(entity instanceof StatueEntity statue) || statue.role() != StatueRole.GOLEM || statue.state() != StatueEntityState.GOLEM_LASER || !VisualRuntimeBootstrap.productionActive()) {
				continue;
			}
			CompoundTag data = statue.golemLaserProjection();
			// Phase-two lasers get no playback; render decorates them or draws fallback geometry
			// instead.
			if (data.m_128471_("PhaseTwo") || !data.m_128441_("SX") || !data.m_128441_("EX")) {
				continue;
			}
			Vec3 start = golemLaserStart(statue, data, partial);
			Vec3 end = new Vec3(data.m_128459_("EX"), data.m_128459_("EY"), data.m_128459_("EZ"));
			SageBeamFallback.Input input = new SageBeamFallback.Input(start, end, .35, data.m_128454_("Start"), data.m_128454_("End"));
			if (!input.visible(now) || input.start().m_82557_(input.end()) < .00000001D) {
				continue;
			}
			UUID id = statue.m_20148_();
			Playback play = PLAYS.get(id);
			// Playbacks are keyed by the Start tick, so a new laser cycle replaces the old effect.
			if (play != null && play.start != input.activeStart()) {
				play.close();
				PLAYS.remove(id);
				play = null;
			}
			if (play == null && PLAYS.size() < MAX_DECORATED_CASTERS) {
				play = new Playback(input.activeStart());
				PLAYS.put(id, play);
			}
			if (play == null) {
				continue;
			}
			// Uses the same seen set as the sage pass, so the PLAYS cleanup must run after both
			// passes.
			seen.add(id);
			if (play.failed) {
				continue;
			}
			try {
				if (play.effect != null && play.effect.handles().stream().anyMatch(h -> h.state() == VisualObjectState.FAILED)) {
					throw new IllegalStateException("Stone golem laser VFX asset failed");
				}
				if (play.effect == null || play.effect.isStopped()) {
					var definition = EffectResources.require(EffectResources.location("goeticlegacy:burrowing_beam"));
					play.effect = EffectInstance.start(GfbsVisualAssetService.runtime().world(), owner, owner.m_46467_(), definition, new RuntimeParameters(), (int) Math.max(1L, input.activeEnd() - owner.m_46467_()) + 2);
				}
				Vec3 direction = input.end().m_82546_(input.start()).m_82541_();
				Quaternionf rotation = new Quaternionf().rotationTo(0f, 0f, 1f, (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
				// The asset's 0.0525 base radius is scaled to the lane radius; .35 gives about
				// 6.667.
				float width = (float) (input.radius() / 0.0525);
				play.effect.parameters().transform(VisualTransform.at(input.start()).withRotation(rotation).withScale(width, width, 1f))
						.scalar("length", (float) input.end().m_82554_(input.start()))
						.scalar("progress", 1f);
			} catch (RuntimeException | LinkageError failure) {
				play.close();
				play.failed = true;
				LogUtils.getLogger().warn("Stone golem laser uses its geometry fallback", failure);
			}
		}
		// Closes and drops every sage or golem playback that neither pass marked seen.
		PLAYS.entrySet().removeIf(entry -> {
			if (seen.contains(entry.getKey())) {
				return false;
			}
			entry.getValue().close();
			return true;
		});
	}

	/**
	 * Ready means running with every handle ACTIVE; allMatch also holds for an empty handle list.
	 */
	private static boolean ready(EffectInstance effect) {
		return effect != null && !effect.isStopped() && effect.handles().stream().allMatch(h -> h.state() == VisualObjectState.ACTIVE);
	}

	/**
	 * Uses the statue renderer's eye socket when available, through a raw cast because the
	 * renderer's type parameter is unknown. Otherwise it falls back to the SX/SY/SZ tags.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Vec3 golemLaserStart(StatueEntity statue, CompoundTag data, float partial) {
		Vec3 fallback = new Vec3(data.m_128459_("SX"), data.m_128459_("SY"), data.m_128459_("SZ"));
		EntityRenderer<? super StatueEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(statue);
		if (renderer instanceof StatueRenderer<?> golemRenderer) {
			StatueRenderer raw = golemRenderer;
			return raw.golemEyeSocket(statue, partial);
		}
		return fallback;
	}

	@SubscribeEvent
	public static void untrack(EntityLeaveLevelEvent event) {
		if (event.getLevel() != owner) {
			return;
		}
		SageTowerAttackEnding.remove(event.getEntity().m_20148_());
		if (!(event.getEntity() instanceof SageEntity) && !(event.getEntity() instanceof StatueEntity)) {
			return;
		}
		Playback play = PLAYS.remove(event.getEntity().m_20148_());
		if (play != null) {
			play.close();
		}
		play = CHARGE_PLAYS.remove(event.getEntity().m_20148_());
		if (play != null) {
			play.close();
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * Clearing owner makes the next render adopt the current level. Nulling the matrices holds
	 * AFTER_LEVEL drawing until a fresh AFTER_PARTICLES capture.
	 */
	private static void clear() {
		PLAYS.values().forEach(Playback::close);
		PLAYS.clear();
		CHARGE_PLAYS.values().forEach(Playback::close);
		CHARGE_PLAYS.clear();
		SageTowerAttackEnding.clear();
		owner = null;
		projection = null;
		view = null;
	}
}
