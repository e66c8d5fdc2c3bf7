package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A read-only snapshot of the active world fog for the Starfall pool.
 *
 * <p>The snapshot is cleared at the start of every render tick. Nested camera
 * renders, such as mirror reflections, neither update nor invalidate it.
 * Outside a captured frame the state is {@link Snapshot#NONE}.</p>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
final class StarfallPoolFog {
	record Snapshot(
			float start,
			float end,
			float red,
			float green,
			float blue,
			float alpha,
			int shape
	) {
		/**
		 * Used when no frame is captured or fog is off. Alpha is zero, and end stays above start.
		 */
		static final Snapshot NONE = new Snapshot(0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0);

		void apply(ShaderInstance shader) {
			shader.m_173356_("PoolFogStart").m_5985_(start);
			shader.m_173356_("PoolFogEnd").m_5985_(end);
			shader.m_173356_("PoolFogColor").m_5805_(red, green, blue, alpha);
			shader.m_173356_("PoolFogShape").m_142617_(shape);
		}
	}

	private static Object level;
	private static Camera camera;
	private static Vec3 position;
	private static float pitch;
	private static float yaw;
	private static Snapshot snapshot = Snapshot.NONE;

	private StarfallPoolFog() {
	}

	@SubscribeEvent
	public static void beginFrame(TickEvent.RenderTickEvent event) {
		// Clearing at frame start means current never returns a snapshot from an earlier frame.
		if (event.phase == TickEvent.Phase.START) {
			clear();
		}
	}

	static void clear() {
		level = null;
		camera = null;
		position = null;
		snapshot = Snapshot.NONE;
	}

	/**
	 * Records fog only for the actual world-frame camera, never a nested mirror
	 * camera. A rejected update leaves the previous frame snapshot untouched.
	 */
	static void capture(Camera source) {
		// A mirror capture must not overwrite the world camera's snapshot.
		if (MirrorReflectionRenderer.isCapturing())
			return;
		// Kept only for an identity comparison in current.
		level = Minecraft.m_91087_().f_91073_;
		camera = source;
		position = source.m_90583_();
		pitch = source.m_90589_();
		yaw = source.m_90590_();
		float start = RenderSystem.getShaderFogStart();
		float end = RenderSystem.getShaderFogEnd();
		float[] color = RenderSystem.getShaderFogColor();
		// Only a finite, non-empty fog range is recorded. Anything else stores NONE.
		snapshot = Float.isFinite(start) && Float.isFinite(end)
				&& end > start && start < Float.MAX_VALUE
				? new Snapshot(start, end, color[0], color[1], color[2], color[3],
				RenderSystem.getShaderFogShape().m_202324_())
				: Snapshot.NONE;
	}

	/** Returns the frame fog only for the exact world camera that produced it. */
	static Snapshot current(Camera source) {
		// Level and camera are compared by identity and position and angles exactly. Any camera
		// change within the frame yields NONE.
		if (MirrorReflectionRenderer.isCapturing()
				|| level != Minecraft.m_91087_().f_91073_
				|| camera != source || !source.m_90583_().equals(position)
				|| source.m_90589_() != pitch || source.m_90590_() != yaw)
			return Snapshot.NONE;
		return snapshot;
	}
}
