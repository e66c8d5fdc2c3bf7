/*
 * Drives the world visuals from Forge client events. At the end of each client tick it preloads
 * effect resources, advances stellar charge visuals and ticks the GFBS runtime. In each world
 * render pass it captures a frame at AFTER_PARTICLES and draws with it at AFTER_LEVEL. The two
 * static pending fields carry that frame between the stages. They are cleared at AFTER_SKY, when
 * there is no level, after use and on logout, so a frame is never drawn in a later pass or for
 * another level. Passes made while the mirror reflection renderer is capturing are ignored
 * entirely.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.beam.BeamImpactHalo;
import com.renvivel.goeticlegacy.client.visual.beam.BurrowingRayAdapter;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.staffcast.StellarChargeVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/** Event lifecycle for all registered world visual objects. */
public final class VisualRuntimeEvents {
	/**
	 * Set only at AFTER_PARTICLES and consumed at AFTER_LEVEL of the same pass; null means there
	 * is nothing to draw.
	 */
	private static WorldVisualFrame pendingFrame;
	/**
	 * The level the pending frame was captured for, compared by reference at AFTER_LEVEL.
	 */
	private static Object pendingLevel;

	private VisualRuntimeEvents() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// Preload only while a level is loaded and no overlay is showing.
		if (mc.f_91073_ != null && mc.m_91265_() == null) {
			EffectResources.preload(GfbsVisualAssetService.backend());
		}
		StellarChargeVisuals.tick(mc.f_91073_);
		// When there is no level, the runtime still ticks, with a game tick of 0.
		GfbsVisualAssetService.runtime().tick(
				mc.f_91073_, mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void render(RenderLevelStageEvent event) {
		// Returning before any stage handling keeps a reflection capture from clearing or
		// consuming the main pass's pending frame.
		if (MirrorReflectionRenderer.isCapturing()) return;
		Minecraft mc = Minecraft.m_91087_();
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
			// A new world-render pass abandons any unfinished frame.
			discardFrame();
		}
		if (mc.f_91073_ == null) {
			discardFrame();
			return;
		}
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
			updateBurrowingInput(event.getPartialTick());
		}
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			pendingFrame = WorldVisualFrame.from(event);
			pendingLevel = mc.f_91073_;
			return;
		}
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		WorldVisualFrame frame = pendingFrame;
		Object level = pendingLevel;
		// The fields are cleared before drawing, so a failure while drawing cannot leave a stale
		// frame for the next pass.
		discardFrame();
		// A level change between capture and draw, or a pass that never reached AFTER_PARTICLES,
		// leaves nothing to draw.
		if (frame == null || level != mc.f_91073_) return;
		// Preserve the surrounding render state while drawing.
		try (EffectRenderState ignored = new EffectRenderState()) {
			mc.m_91385_().m_83947_(true);
			updateBurrowingInput(event.getPartialTick());
			StellarChargeVisuals.updateAnchors(mc.f_91073_, event.getPartialTick());
			GfbsVisualAssetService.runtime().render(
					mc.f_91073_, mc.f_91073_.m_46467_(), event.getPartialTick(), frame);
			// The camera rotation turns the unit X and Y axes into right and up vectors in world
			// space, which the halo submission receives with the view matrix and camera position.
			Vector3f screenRight = new Vector3f(1F, 0F, 0F)
					.rotate(event.getCamera().m_253121_());
			Vector3f screenUp = new Vector3f(0F, 1F, 0F)
					.rotate(event.getCamera().m_253121_());
			BeamImpactHalo.submit(
					BurrowingRayAdapter.impacts(event.getPartialTick()),
					frame.view(), event.getCamera().m_90583_(),
					new Vec3(screenRight.x, screenRight.y, screenRight.z),
					new Vec3(screenUp.x, screenUp.y, screenUp.z));
		} finally {
			// Runs even if drawing throws, so the model-view matrix is reapplied and the event's
			// own projection matrix is restored for later stages.
			RenderSystem.applyModelViewMatrix();
			RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
		}
	}

	/**
	 * A RuntimeException from the adapter is caught here so it never escapes the render event;
	 * production mode is disabled and the error is logged.
	 */
	private static void updateBurrowingInput(float partial) {
		try {
			BurrowingRayAdapter.renderInput(partial);
		} catch (RuntimeException error) {
			BurrowingRayAdapter.disableProduction();
			LogUtils.getLogger().error("Burrowing visuals reverted to Goety", error);
		}
	}

	/**
	 * Both fields are cleared together, so frame and level never get out of step.
	 */
	public static void discardFrame() {
		pendingFrame = null;
		pendingLevel = null;
	}

	/**
	 * Every visual subsystem is cleared as well as the pending frame, so nothing from the old
	 * session carries into the next level.
	 */
	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		discardFrame();
		StellarChargeVisuals.clear();
		GalesWakeSlashAdapter.clear();
		GfbsVisualAssetService.runtime().clear();
		BurrowingRayAdapter.clear();
	}

}
