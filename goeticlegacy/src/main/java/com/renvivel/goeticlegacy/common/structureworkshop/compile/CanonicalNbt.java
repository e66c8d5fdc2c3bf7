/*
 * Turns an NBT tag tree into a string that depends only on its content. Each tag is written as its
 * type id and a colon, followed by a body specific to that type. Compound keys are sorted, and
 * strings and containers carry length prefixes, so boundaries between values stay unambiguous.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.compile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

/// Deterministic NBT encoding with sorted compound keys.
final class CanonicalNbt {
	private CanonicalNbt() {
	}

	/**
	 * Example: a compound holding a string a = x and a byte b = 1 encodes as
	 * 10:2{1:a;8:1:x;1:b;1:1;}.
	 */
	static String encode(Tag tag) {
		StringBuilder result = new StringBuilder();
		append(result, tag);
		return result.toString();
	}

	private static void append(StringBuilder out, Tag tag) {
		// A null tag is written as null instead of failing.
		if (tag == null) {
			out.append("null");
			return;
		}
		out.append(tag.m_7060_()).append(':');
		// cases are NBT tag type ids: end, byte, short, int, long, float, double, byte array,
		// string, list, compound, int array, long array
		switch (tag.m_7060_()) {
			case 0 -> {
			}
			case 1 -> out.append(((NumericTag) tag).m_7063_()).append(';');
			case 2 -> out.append(((NumericTag) tag).m_7053_()).append(';');
			case 3 -> out.append(((NumericTag) tag).m_7047_()).append(';');
			case 4 -> out.append(((NumericTag) tag).m_7046_()).append(';');
			// Floating values are written as their exact bit patterns in hex, so no decimal
			// rounding enters the encoding and -0.0 stays distinct from 0.0.
			case 5 -> out.append(Integer.toHexString(Float.floatToIntBits(((NumericTag) tag).m_7057_()))).append(';');
			case 6 -> out.append(Long.toHexString(Double.doubleToLongBits(((NumericTag) tag).m_7061_()))).append(';');
			case 7 -> {
				byte[] values = ((ByteArrayTag) tag).m_128227_();
				out.append(values.length).append('[');
				for (byte value : values) {
					out.append(value).append(',');
				}
				out.append(']');
			}
			case 8 -> appendString(out, tag.m_7916_());
			case 9 -> {
				ListTag values = (ListTag) tag;
				out.append(values.size()).append('[');
				for (Tag value : values) {
					append(out, value);
				}
				out.append(']');
			}
			case 10 -> {
				CompoundTag compound = (CompoundTag) tag;
				List<String> keys = new ArrayList<>(compound.m_128431_());
				// Natural key order makes the encoding independent of the order in which keys were
				// added to the compound.
				keys.sort(Comparator.naturalOrder());
				out.append(keys.size()).append('{');
				for (String key : keys) {
					appendString(out, key);
					append(out, compound.m_128423_(key));
				}
				out.append('}');
			}
			case 11 -> {
				int[] values = ((IntArrayTag) tag).m_128648_();
				out.append(values.length).append('[');
				for (int value : values) {
					out.append(value).append(',');
				}
				out.append(']');
			}
			case 12 -> {
				long[] values = ((LongArrayTag) tag).m_128851_();
				out.append(values.length).append('[');
				for (long value : values) {
					out.append(value).append(',');
				}
				out.append(']');
			}
			// Any other type id stops encoding with an exception.
			default -> throw new IllegalArgumentException("unsupported NBT tag type: " + tag.m_7060_());
		}
	}

	private static void appendString(StringBuilder out, String value) {
		// The length prefix keeps a value containing ; or : from being read as a boundary, so ab;c
		// encodes as 4:ab;c;.
		out.append(value.length()).append(':').append(value).append(';');
	}
}
