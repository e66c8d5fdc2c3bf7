/*
 * Reads the code character behind each styled character by casting its style color to
 * TextColorCode. Every visitor returns true, so the whole sequence is walked, and results leave
 * the lambdas through a map, an AtomicBoolean or a one-element array.
 */
package com.renvivel.goeticlegacy.client.font;

import com.renvivel.goeticlegacy.common.font.TextColorCode;

import it.unimi.dsi.fastutil.ints.Int2CharOpenHashMap;

import java.util.Optional;

import net.minecraft.util.FormattedCharSequence;

public class FontTextHelper {
	/**
	 * Keys are the visitor's indices; characters without a color get no entry and read back as the
	 * map's default value.
	 */
	public static Int2CharOpenHashMap getColorCodes(FormattedCharSequence visitable) {
		Int2CharOpenHashMap map = new Int2CharOpenHashMap();
		visitable.m_13731_((index, style, codePoint) -> {
			Optional.ofNullable(style.m_131135_()).ifPresent(color -> {
				map.put(index, ((TextColorCode) color).goeticlegacy$getCode());
			});
			return true;
		});
		return map;
	}

	public static boolean hasCode(FormattedCharSequence visitable, char code) {
		java.util.concurrent.atomic.AtomicBoolean found = new java.util.concurrent.atomic.AtomicBoolean(false);
		visitable.m_13731_((index, style, codePoint) -> {
			// After the first match, later characters are still visited but skipped.
			if (!found.get()) {
				TextColorCode tc = (TextColorCode) style.m_131135_();
				if (tc != null && tc.goeticlegacy$getCode() == code) {
					found.set(true);
				}
			}
			return true;
		});
		return found.get();
	}

	public static char detectFirstCode(FormattedCharSequence visitable) {
		java.util.concurrent.atomic.AtomicBoolean found = new java.util.concurrent.atomic.AtomicBoolean(false);
		char[] result = { ' ' };
		visitable.m_13731_((index, style, codePoint) -> {
			if (!found.get()) {
				TextColorCode tc = (TextColorCode) style.m_131135_();
				if (tc != null) {
					char c = tc.goeticlegacy$getCode();
					// Only these six codes count. With codes 'a' then 'z' the result is 'z'; with
					// none of them it stays a space.
					if (c == 'g' || c == 'z' || c == 'p' || c == 'h' || c == 't' || c == 'v') {
						result[0] = c;
						found.set(true);
					}
				}
			}
			return true;
		});
		return result[0];
	}
}
