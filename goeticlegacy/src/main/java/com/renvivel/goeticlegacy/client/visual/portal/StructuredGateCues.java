/*
 * Drives the client-side cues for structured-summon portals: sounds and dust puffs at fixed points
 * in each entry's lifetime, and a glowing seam strip drawn each frame. `tick` remembers which
 * level it last ran for and the last time value it handled. Each time value is therefore processed
 * once, and sounds fire only when a threshold lies between the previous and the current time. A
 * change of level resets that state through `clear`. `visible` and `emission` both test
 * `StructuredGateMotion.seam`, so the strip is drawn only while that curve is above 0.001.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class StructuredGateCues {
	/**
	 * Level whose time `lastTick` refers to; comparing it by identity lets a new level start from
	 * fresh state.
	 */
	private static ClientLevel owner;
	/**
	 * Long.MIN_VALUE means no time has been handled yet, so no crossing can be judged.
	 */
	private static long lastTick = Long.MIN_VALUE;

	private StructuredGateCues() {
	}

	static void clear() {
		owner = null;
		lastTick = Long.MIN_VALUE;
	}

	static void tick(ClientLevel level, List<PortalSession.Entry> entries) {
		if (owner != level) {
			clear();
			owner = level;
		}
		if (level == null) {
			return;
		}
		// The entries' `born` and `end` values are compared directly against this level time.
		long now = level.m_46467_();
		if (now == lastTick) {
			return;
		}
		// On the first tick after a reset, `previous` is still Long.MIN_VALUE, so the sound checks
		// are skipped rather than firing for every threshold already passed.
		long previous = lastTick;
		lastTick = now;
		for (PortalSession.Entry e : entries) {
			if (e.style() != PortalStyle.STRUCTURED_SUMMON) {
				continue;
			}
			double age = now - e.born();
			double close = e.end() - 30;
			if (previous != Long.MIN_VALUE) {
				// Fires when time crosses `born`+1 or `close`+1; with born 100 and end 200,
				// `close` is 170, so the sound plays at 101 and again at 171.
				if ((previous < e.born() + 1 && now >= e.born() + 1) || (previous < close + 1 && now >= close + 1)) {
					sound(level, e, SoundEvents.f_144108_, 0.65F, 0.55F);
				}
				// With the same entry, this second sound plays on crossing 132 and 192.
				if ((previous < e.born() + 32 && now >= e.born() + 32) || (previous < e.end() - 8 && now >= e.end() - 8)) {
					sound(level, e, SoundEvents.f_12447_, 0.75F, 0.55F);
				}
			}
			// Dust is emitted only on every third time value.
			if (now % 3 != 0) {
				continue;
			}
			// Dust only appears at ages 6 to 32 and from `close` up to `end`-8; with born 100 and
			// end 200 that is times 106–132 and 170–191.
			if (!((age >= 6 && age < 33) || (now >= close && now < e.end() - 8))) {
				continue;
			}
			// One puff lands on each end of the seam, about 2.8 along local x, wobbling by up to
			// 0.13 with age. Local x is turned by the yaw into world (cos·x, −sin·x), the same
			// turn the `rotateY` matrix in `emission` applies.
			for (int side : new int[]{-1, 1}) {
				double x = side * (2.8 + 0.13 * Math.sin(age * 1.7));
				double sin = Math.sin(e.yaw());
				double cos = Math.cos(e.yaw());
				level.m_7106_(
						new DustParticleOptions(new Vector3f(0.30F, 0.27F, 0.34F), 0.6F),
						e.anchor().f_82479_ + cos * x,
						e.anchor().f_82480_ + 0.12,
						e.anchor().f_82481_ - sin * x,
						0, 0.018, 0);
			}
		}
	}

	private static void sound(ClientLevel level, PortalSession.Entry e, SoundEvent sound, float volume, float pitch) {
		level.m_7785_(e.anchor().f_82479_, e.anchor().f_82480_, e.anchor().f_82481_, sound, SoundSource.BLOCKS, volume, pitch, false);
	}

	static boolean visible(List<PortalSession.Entry> entries, double now) {
		return entries.stream().anyMatch(e -> e.style() == PortalStyle.STRUCTURED_SUMMON && StructuredGateMotion.seam(e, now) > 0.001);
	}

	/**
	 * Sets depth-tested, non-writing, unculled blend state before the loop, then draws one quad
	 * batch per visible entry. Returns early if the "cue" shader is not available.
	 */
	static void emission(List<PortalSession.Entry> entries, double now, WorldVisualFrame frame, boolean srgb) {
		ShaderInstance shader = PortalShaders.get("cue");
		if (shader == null) {
			return;
		}
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		// Additive colour, alpha left as is
		RenderSystem.blendFuncSeparate(1, 1, 0, 1);
		shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1F : 0F);
		for (PortalSession.Entry e : entries) {
			if (e.style() != PortalStyle.STRUCTURED_SUMMON) {
				continue;
			}
			float power = StructuredGateMotion.seam(e, now);
			if (power <= 0.001F) {
				continue;
			}
			Vec3 p = e.anchor();
			// Skips entries whose anchor is more than 64 blocks from the camera, since the squared
			// distance is compared against 64*64.
			if (p.m_82531_(frame.cameraX(), frame.cameraY(), frame.cameraZ()) > 64 * 64) {
				continue;
			}
			// The model matrix is camera-relative and lifts the strip 0.028 above the anchor,
			// keeping it off the surface it lies on.
			Matrix4f model = new Matrix4f().translation(
				(float) (p.f_82479_ - frame.cameraX()),
				(float) (p.f_82480_ - frame.cameraY() + 0.028),
				(float) (p.f_82481_ - frame.cameraZ())).rotateY((float) e.yaw());
			shader.m_173356_("Mvp").m_5679_(new Matrix4f(frame.projection()).mul(frame.view()).mul(model));
			// The seam curve peaks near 0.72, so the uniform reaches about 1.8.
			shader.m_173356_("Power").m_5985_(power * 2.5F);
			RenderSystem.setShader(() -> shader);
			BufferBuilder b = Tesselator.m_85913_().m_85915_();
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			// Layer 0 is a wide (±0.15), faint (0.10) halo; layer 1 is a thin (±0.026),
			// full-intensity core drawn over it.
			for (int layer = 0; layer < 2; layer++) {
				float width = layer == 0 ? 0.15F : 0.026F;
				float intensity = layer == 0 ? 0.10F : 1F;
				for (int i = 0; i < 16; i++) {
					// Splits −3.65..3.65 into 16 segments of about 0.456 each. The z offset at a
					// shared end uses the same index, so neighbouring quads meet without gaps.
					float x0 = -3.65F + i * 7.3F / 16, x1 = -3.65F + (i + 1) * 7.3F / 16;
					float z0 = (float) Math.sin(i * 2.17) * 0.045F, z1 = (float) Math.sin((i + 1) * 2.17) * 0.045F;
					vertex(b, x0, z0 - width, intensity);
					vertex(b, x1, z1 - width, intensity);
					vertex(b, x1, z1 + width, intensity);
					vertex(b, x0, z0 + width, intensity);
				}
			}
			BufferUploader.m_231202_(b.m_231175_());
		}
	}

	/**
	 * Writes y = 0, so the strip lies flat in the model's xz plane. Colour is a fixed tint scaled
	 * by intensity, with alpha always 1.
	 */
	private static void vertex(BufferBuilder b, float x, float z, float intensity) {
		b.m_5483_(x, 0, z).m_85950_(0.62F * intensity, 0.22F * intensity, intensity, 1F).m_5752_();
	}
}
