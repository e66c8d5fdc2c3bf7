/*
 * Draws text with animated effects in one of two ways. It either wraps the input in a sequence
 * that rewrites each character's style color, or flattens it to a plain string drawn several times
 * with shifted matrices. Timing comes from getGameTime or a raw clock, so no state is kept between
 * calls. Every font draw runs with IS_PROCESSING set to true and reset in finally. Each render
 * method returns x plus the drawn width, or x alone for empty glitch input.
 */
package com.renvivel.goeticlegacy.client.font;

import com.renvivel.goeticlegacy.client.font.effect.TypewriterContext;
import com.renvivel.goeticlegacy.client.font.effect.TypewriterTrack;
import com.renvivel.goeticlegacy.client.font.effect.TypewriterTracks;

import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class GoeticFont {

	/**
	 * Per-thread flag that is true only while a render method below is inside a font draw.
	 * isProcessing exposes it to code on the same thread.
	 */
	private static final ThreadLocal<Boolean> IS_PROCESSING = ThreadLocal.withInitial(() -> false);

	public static boolean isProcessing() {
		return IS_PROCESSING.get();
	}

	/**
	 * HSV轉換為RGB
	 */
	public static int hsvToRgb(float h, float s, float v) {
		// Hue wraps into [0, 1), so -0.25 becomes 0.75. s and v are clamped, and the result is
		// 0xRRGGBB with no alpha byte.
		h = h % 1.0f;
		if (h < 0)
			h += 1.0f;
		s = Mth.m_14036_(s, 0.0f, 1.0f);
		v = Mth.m_14036_(v, 0.0f, 1.0f);

		if (s == 0) {
			int gray = Math.round(v * 255);
			return (gray << 16) | (gray << 8) | gray;
		}

		// sector picks which channel holds v and f is the position inside that sector. Example h =
		// 0.5, s = v = 1: sector 3, f = 0, so r = 0, g = 1, b = 1, giving 0x00FFFF.
		float h6 = h * 6.0f;
		int sector = Mth.m_14143_(h6);
		float f = h6 - sector;
		float p = v * (1.0f - s);
		float q = v * (1.0f - s * f);
		float t = v * (1.0f - s * (1.0f - f));

		float r, g, b;
		switch (sector % 6) {
			case 0:
				r = v;
				g = t;
				b = p;
				break;
			case 1:
				r = q;
				g = v;
				b = p;
				break;
			case 2:
				r = p;
				g = v;
				b = t;
				break;
			case 3:
				r = p;
				g = q;
				b = v;
				break;
			case 4:
				r = t;
				g = p;
				b = v;
				break;
			case 5:
				r = v;
				g = p;
				b = q;
				break;
			default:
				r = v;
				g = v;
				b = v;
				break;
		}

		int ri = Math.round(r * 255);
		int gi = Math.round(g * 255);
		int bi = Math.round(b * 255);
		return (ri << 16) | (gi << 8) | bi;
	}

	/**
	 * 顏色線性插值
	 */
	public static int lerpColor(int colorA, int colorB, float t) {
		// Each ARGB byte is interpolated on its own. Example 0x440000 to 0xFF0000 at t = 0.5: red
		// 68 to 255 gives 161.5, which rounds to 162, so the result is 0xA20000 with alpha still
		// 0.
		t = Mth.m_14036_(t, 0.0f, 1.0f);
		int a = Math.round(Mth.m_14179_(t, (colorA >> 24) & 0xFF, (colorB >> 24) & 0xFF));
		int r = Math.round(Mth.m_14179_(t, (colorA >> 16) & 0xFF, (colorB >> 16) & 0xFF));
		int g = Math.round(Mth.m_14179_(t, (colorA >> 8) & 0xFF, (colorB >> 8) & 0xFF));
		int b = Math.round(Mth.m_14179_(t, colorA & 0xFF, colorB & 0xFF));
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * [特效] 彩虹與波動
	 */
	public static float renderRainbow(Font font, FormattedCharSequence text, float x, float y, int color,
			boolean shadow, Matrix4f matrix, MultiBufferSource buffers, Font.DisplayMode mode, int light,
			int overlay) {
		// Only the incoming alpha byte is kept. With 0x80FFFFFF, every rainbow character is drawn
		// at alpha 0x80 and its RGB comes from the hue.
		long milliTime = Util.m_137550_();
		float alpha = ((color >> 24) & 0xFF) / 255.0f;
		int alphaInt = (Math.round(alpha * 255) << 24);

		FormattedCharSequence rainbowText = sink -> {
			// The counter is created inside the sequence lambda, so each traversal, whether for
			// drawing or for measuring, restarts hues at the first character.
			int[] idx = { 0 };
			text.m_13731_((i, style, cp) -> {
				// 每個字的色相依序偏移 0.05
				float hue = (milliTime * 0.00025f + (idx[0]++ * 0.05f)) % 1.0f;

				// Hue advances 0.00025 per milliTime unit, a full cycle every 4000 units, and 20
				// characters span the whole wheel.
				int c = hsvToRgb(hue, 0.8f, 1.0f);
				c = (c & 0x00FFFFFF) | alphaInt;
				return sink.m_6411_(i, style.m_131148_(TextColor.m_131266_(c)), cp);
			});
			return true;
		};

		// The line bobs by up to 1.5 units on a copy of the matrix, so the caller's matrix is
		// unchanged.
		float yOffset = Mth.m_14031_(milliTime * 0.003f) * 1.5f;
		Matrix4f shiftedMatrix = new Matrix4f(matrix);
		shiftedMatrix.translate(0, yOffset, 0);

		IS_PROCESSING.set(true);
		try {
			font.m_272191_(rainbowText, x, y, color, shadow, shiftedMatrix, buffers, mode, light,
					overlay);
		} finally {
			IS_PROCESSING.set(false);
		}

		return x + font.m_92724_(rainbowText);
	}

	/**
	 * [特效] 紅色脈衝
	 */
	public static float renderPulse(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow,
			Matrix4f matrix, MultiBufferSource buffers, Font.DisplayMode mode, int light, int overlay) {
		long gameTime = getGameTime();

		// 正弦波週期 (120 ticks = 6秒)
		float colorPeriod = 120.0f;
		// t maps a 120-tick sine into [0, 1]. gameTime 30 gives t = 1 (0xFF0000), and 90 gives t =
		// 0 (0x440000).
		float t = (float) ((Math.sin((gameTime % (long) colorPeriod / colorPeriod) * 2.0f * Math.PI) + 1.0) / 2.0);

		int darkRed = 0x440000;
		int brightRed = 0xFF0000;
		int finalColor = lerpColor(darkRed, brightRed, t);

		float floatPeriod = 40.0f;
		// The vertical float repeats every 40 ticks with amplitude 2 and is added to y, not to the
		// matrix.
		float floatPhase = (gameTime % (long) floatPeriod / floatPeriod) * 2.0f * (float) Math.PI;
		float yOffset = Mth.m_14031_(floatPhase) * 2.0f;

		FormattedCharSequence styledText = sink -> {
			text.m_13731_(
					(i, style, cp) -> sink.m_6411_(i, style.m_131136_(true).m_131148_(TextColor.m_131266_(finalColor)), cp));
			return true;
		};

		IS_PROCESSING.set(true);
		try {
			font.m_272191_(styledText, x, y + yOffset, finalColor, shadow, matrix, buffers, mode,
					light, overlay);
		} finally {
			IS_PROCESSING.set(false);
		}

		return x + font.m_92724_(styledText);
	}

	/**
	 * [特效] Breath (呼吸感)
	 */
	public static float renderBreath(Font font, FormattedCharSequence text, float x, float y, int color,
			boolean shadow, Matrix4f matrix, MultiBufferSource buffers, Font.DisplayMode mode, int light, int overlay) {

		// dir = sin(gameTime * 0.002) changes sign about every 1571 ticks, which flips the
		// direction the wave runs.
		long gameTime = getGameTime();
		float time = gameTime * 0.04f;

		int[] total = { 0 };
		text.m_13731_((i, style, cp) -> {
			total[0]++;
			return true;
		});
		int totalChars = total[0];
		float dir = (float) Math.sin(time * 0.05f);

		long flashCycle = 150;
		long flashDuration = 16;
		// A flash covers the first 16 of every 150 ticks, and flashP climbs from 0 to 15/16 during
		// it.
		boolean inFlash = (gameTime % flashCycle) < flashDuration;
		float flashP = inFlash ? ((gameTime % flashCycle) / (float) flashDuration) : 0.0f;

		int typewriterLine = TypewriterContext.getLine();

		FormattedCharSequence styledText = sink -> {
			text.m_13731_((i, style, cp) -> {
				float charPos = (float) i / Math.max(totalChars, 1);
				float rtl = 1.0f - charPos;
				float charAlpha = 1.0f;

				if (typewriterLine >= 0) {
					// Only used when the typewriter line is non-negative. Characters sharing a
					// style hash and line share one track, which gives the alpha for index i.
					int key = style.hashCode() ^ typewriterLine;
					TypewriterTrack track = TypewriterTracks.getOrCreate(key);
					charAlpha = track.getAlpha(i);
				}

				float raw;
				if (dir >= 0) {
					raw = (time * 0.15f + rtl * 0.35f) % 1.0f;
				} else {
					raw = (time * 0.15f + charPos * 0.35f) % 1.0f;
				}

				// A triangle wave peaking at raw = 0.5, squared to sharpen it. Example raw = 0.25:
				// phase 0.5, squared 0.25, green = (int)(34 + 55.25) = 89. charAlpha then pulls
				// green toward 34, not toward 0.
				float phase = raw < 0.5f ? (raw * 2.0f) : (2.0f - raw * 2.0f);
				phase = phase * phase;

				int green = (int) (34 + 221 * phase);
				green = (int) (34 + (green - 34) * charAlpha);

				int c = (green << 8);

				if (inFlash) {
					// The sweep runs from 1 to 0 when dir >= 0, else from 0 to 1. Example distance
					// 0.1: strength 0.5, then sin(π/4) ≈ 0.707, so the character is blended about
					// 0.60 toward white.
					float sweepPos = (1.0f - flashP);
					if (dir < 0)
						sweepPos = flashP;

					float dist = Math.abs(charPos - sweepPos);
					if (dist < 0.2f) {
						float strength = 1.0f - (dist / 0.2f);
						strength = (float) Math.sin(strength * Math.PI * 0.5f);
						c = lerpColor(c, 0xFFFFFF, strength * 0.85f);
					}
				}

				return sink.m_6411_(i, style.m_131136_(true).m_131148_(TextColor.m_131266_(c)), cp);
			});
			return true;
		};

		IS_PROCESSING.set(true);
		try {
			font.m_272191_(styledText, x, y, 0xFFFFFFFF, shadow, matrix, buffers, mode, light, overlay);
		} finally {
			IS_PROCESSING.set(false);
		}

		return x + font.m_92724_(styledText);
	}

	/**
	 * Uses m_46467_ of f_91073_ when it is non-null. Otherwise wall-clock millis divided by 50
	 * approximates 20 ticks per second, so the effects still animate.
	 */
	private static long getGameTime() {
		if (Minecraft.m_91087_().f_91073_ != null) {
			return Minecraft.m_91087_().f_91073_.m_46467_();
		}
		return System.currentTimeMillis() / 50L;
	}

	/**
	 * [特效] Glitch (故障感)
	 *
	 * 每 100 ticks 為一週期，前 30 ticks 為 burst，其餘時間平穩渲染。
	 * burst 期間亂數每 2 tick 變一次。
	 */
	public static float renderGlitch(Font font, FormattedCharSequence text, float x, float y, int color,
			boolean shadow, Matrix4f matrix, MultiBufferSource buffers, Font.DisplayMode mode, int light, int overlay) {

		// Flattening to a string drops per-character styles from every glitch draw. Empty text
		// draws nothing.
		StringBuilder sb = new StringBuilder();
		text.m_13731_((i, style, cp) -> {
			sb.appendCodePoint(cp);
			return true;
		});
		String str = sb.toString();
		if (str.isEmpty()) return x;

		long gameTime = getGameTime();
		// === Burst 週期 ===
		// 每 100 ticks 的前 30 ticks 為 burst，burst 內才會有任何異常效果
		long cycle = 100L;
		long burstDuration = 30L;
		long burstPhase = gameTime % cycle;
		boolean inBurst = burstPhase < burstDuration;

		// 亂數種子用 gameTime/2，每 2 tick 變一次
		Random rng = new Random(gameTime / 2L);
		Matrix4f baseMatrix = new Matrix4f(matrix);

		if (!inBurst) {
			// === 休眠期：完全平穩渲染 ===
			IS_PROCESSING.set(true);
			try {
				font.m_271703_(str, x, y, color, shadow, baseMatrix, buffers, mode, light, overlay);
			} finally {
				IS_PROCESSING.set(false);
			}
			return x + font.m_92895_(str);
		}

		// === Burst 期：開始 glitch ===
		IS_PROCESSING.set(true);
		try {
			// 基礎抖動（40% 機率，x ±0.75px，y ±0.4px）
			float jitterX = 0f;
			float jitterY = 0f;
			// The seed depends only on time, so calls in the same two-tick window repeat the same
			// outcomes. Each nextFloat decides one draw, so reordering them or skipping the jitter
			// branch changes every later decision.
			if (rng.nextFloat() < 0.40f) {
				jitterX = (rng.nextFloat() - 0.5f) * 1.5f;
				jitterY = (rng.nextFloat() - 0.5f) * 0.8f;
			}

			Matrix4f jitterMatrix = new Matrix4f(baseMatrix);
			jitterMatrix.translate(jitterX, jitterY, 0f);
			font.m_271703_(str, x, y, color, shadow, jitterMatrix, buffers, mode, light, overlay);

			// RGB 通道分離（25% 機率，錯開 0.6-1.6px）
			if (rng.nextFloat() < 0.25f) {
				// chroma is in [0.6, 1.6). Red and cyan copies at alpha 0x88 shift opposite ways
				// from the unjittered matrix and are drawn without shadow.
				float chroma = 0.6f + rng.nextFloat() * 1.0f;

				Matrix4f redM = new Matrix4f(baseMatrix);
				redM.translate(chroma, 0f, 0f);
				font.m_271703_(str, x, y, 0x88FF0000, false, redM, buffers, mode, light, overlay);

				Matrix4f cyanM = new Matrix4f(baseMatrix);
				cyanM.translate(-chroma, 0f, 0f);
				font.m_271703_(str, x, y, 0x8800FFFF, false, cyanM, buffers, mode, light, overlay);
			}

			// Display trace split（18% 機率）
			if (rng.nextFloat() < 0.18f) {
				float sliceOffset = (rng.nextFloat() - 0.5f) * 4.0f;
				// The copies keep the caller's RGB at alpha 0x66. sliceOffset is in [-2, 2), and
				// the second slice moves 0.6 times as far the other way, one unit lower.
				int traceColor = (0x66 << 24) | (color & 0x00FFFFFF);

				Matrix4f s1 = new Matrix4f(baseMatrix);
				s1.translate(sliceOffset, -0.5f, 0f);
				font.m_271703_(str, x, y, traceColor, false, s1, buffers, mode, light, overlay);

				Matrix4f s2 = new Matrix4f(baseMatrix);
				s2.translate(-sliceOffset * 0.6f, 0.5f, 0f);
				font.m_271703_(str, x, y, traceColor, false, s2, buffers, mode, light, overlay);
			}

			// Ghost flash（2% 機率，整張文字淡閃一次）
			if (rng.nextFloat() < 0.02f) {
				font.m_271703_(str, x, y, 0x44FFFFFF, false, jitterMatrix, buffers, mode, light, overlay);
			}
		} finally {
			IS_PROCESSING.set(false);
		}

		// Width is measured on the plain string, so jitter and overlays never change the returned
		// x.
		return x + font.m_92895_(str);
	}

	/**
	 * Joins code points in visit order and drops all styling, the same loop renderGlitch uses.
	 */
	public static String formattedCharSequenceToString(FormattedCharSequence sequence) {
		StringBuilder builder = new StringBuilder();
		sequence.m_13731_((index, style, codePoint) -> {
			builder.appendCodePoint(codePoint);
			return true;
		});
		return builder.toString();
	}
}
