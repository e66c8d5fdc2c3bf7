/*
 * Draws Gale's Wake slash ribbons into the world once per frame, using three render stages that
 * share static state. AFTER_SKY resets the pending frame, records mc.f_91073_ and the partial
 * tick, and starts a weapon-socket frame. AFTER_PARTICLES captures a WorldVisualFrame, and
 * AFTER_LEVEL consumes it and draws the ribbons only if mc.f_91073_ is still the object recorded
 * at AFTER_SKY. A ribbon draws only when the stages arrive in that order, and clear() drops all
 * state on logout or whenever mc.f_91073_ is null.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeSlashAdapter {
	/**
	 * Set at AFTER_PARTICLES and nulled at both AFTER_SKY and AFTER_LEVEL, so each captured frame
	 * is drawn at most once.
	 */
	private static WorldVisualFrame pending;
	/**
	 * Compared by reference at AFTER_LEVEL, so a level swapped mid-frame skips the draw.
	 */
	private static Object level;

	/**
	 * Partial tick from AFTER_SKY, reused by renderRibbon to sample attack progress through
	 * GalesWakeClient.now.
	 */
	private static float partial;
	/**
	 * One shared buffer source for every ribbon render type, backed by a builder created with 1 <<
	 * 16 (65536).
	 */
	private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(
		new BufferBuilder(1 << 16));
	private GalesWakeSlashAdapter() {}

	public static boolean attacking() { return GalesWakeClient.localAttack() != null; }

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// A mirror reflection pass returns here, leaving pending, level and partial untouched for
		// the main pass.
		if (MirrorReflectionRenderer.isCapturing()) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) { clear(); return; }
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
			pending = null;
			level = mc.f_91073_;
			partial = event.getPartialTick();
			// Under this condition the player's socket data is dropped before the frame starts,
			// and renderRibbon's filter excludes the same player under the same condition.
			if (mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() instanceof Player player)
				GalesWakeWeaponSocket.clear(player.m_20148_());
			GalesWakeWeaponSocket.beginFrame(mc.f_91073_, event.getPoseStack().m_85850_().m_252922_(),
				event.getCamera().m_90583_(), partial);
		} else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			pending = WorldVisualFrame.from(event);
		} else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			WorldVisualFrame frame = pending;
			pending = null;
			if (frame != null && level == mc.f_91073_) renderRibbon(frame);
		}
	}

	/** Draws the slash ribbons of the nearest attacking players, up to sixteen. */
	public static void renderRibbon(WorldVisualFrame frame) {
		if (GalesWakePerformanceProbe.suppressRibbon()) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || GalesWakeRibbonShaders.shader() == null) return;
		Vec3 camera = new Vec3(frame.cameraX(), frame.cameraY(), frame.cameraZ());
		// The cutoff 2304 is 48 × 48, and sorting uses the same m_20238_ value, so the sixteen
		// kept are those with the smallest values.
		List<AbstractClientPlayer> players = mc.f_91073_.m_6907_().stream()
			.filter(player -> player.m_20238_(camera) < 2304.0
				&& GalesWakeClient.attack(player.m_20148_()) != null
				&& GalesWakeCombat.eligible(player)
				&& (player != mc.m_91288_() || !mc.f_91066_.m_92176_().m_90612_())
				&& GalesWakeWeaponSocket.trail(player.m_20148_(), player.m_5737_()
				== HumanoidArm.LEFT) != null)
			.sorted(Comparator.comparingDouble(player -> player.m_20238_(camera)))
			.limit(16L)
			.toList();
		if (players.isEmpty()) return;
		try (EffectRenderState ignored = new EffectRenderState()) {
			mc.m_91385_().m_83947_(true);
			RenderSystem.getProjectionMatrix().set(frame.projection());
			// Model-view is reset to identity because frame.view() is handed to emit with the
			// vertices instead.
			RenderSystem.getModelViewMatrix().identity();
			RenderSystem.applyModelViewMatrix();
			for (AbstractClientPlayer player : players) {
				GalesWakeAttackState.Attack attack = GalesWakeClient.attack(player.m_20148_());
				boolean left = player.m_5737_() == HumanoidArm.LEFT;
				GalesWakeWorldTrail trail = GalesWakeWeaponSocket.trail(player.m_20148_(), left);
				// The attack is read again and the trail must match its serial, stage and start,
				// so a trail left from an earlier attack draws nothing.
				if (trail == null || !trail.matches(attack.serial(), attack.stage(), attack.start())) continue;
				for (GalesWakeAuthoredSlash.Draw draw : trail.build((float) attack.progress(
					GalesWakeClient.now(partial)), camera, left)) {
					GalesWakeRibbonMaterial.Layer layer = draw.style().material();
					RenderType type = ModRenderTypes.galesWakeRibbon(layer.texture(), layer.additive());
					GalesWakeRibbonMaterial.emit(BUFFERS.m_6299_(type), frame.view(),
						draw.vertices(), layer);
					BUFFERS.m_109912_(type);
				}
			}
		} finally {
			// Runs even if building or emitting throws, so blend mode and the model-view matrix
			// are restored for later rendering.
			GalesWakeRibbonShaders.blendMode(false);
			RenderSystem.applyModelViewMatrix();
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

	/**
	 * Called on logout and whenever mc.f_91073_ is null; also drops every player's weapon-socket
	 * data.
	 */
	public static void clear() {
		pending = null;
		level = null;
		GalesWakeWeaponSocket.clearAll();
	}
}
