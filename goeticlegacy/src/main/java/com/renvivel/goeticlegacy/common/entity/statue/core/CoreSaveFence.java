/*
 * Writes one loaded chunk to storage through the chunk map's mixin invoker, flushes the map, reads
 * the stored compound back and passes it to a caller predicate, turning any failure into an
 * IOException. The two static matchers are meant as such predicates: one finds a block entity by
 * its coordinates and compares one sub-compound, the other decodes a block state from a section's
 * palette. save must run where the server-thread check passes.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.mixin.world.StatueCoreChunkSaveInvoker;

import java.io.IOException;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class CoreSaveFence {
	private CoreSaveFence() {}

	// Writes the chunk to disk, then reads it back and checks it with the given predicate.
	public static void save(ServerLevel level, ChunkPos position, Predicate<CompoundTag> verify) throws IOException {
		// These two checks throw outside the try block, so they are not wrapped and m_8092_ is not
		// called.
		if (!level.m_7654_().m_18695_()) throw new IOException("Core fence requires server thread");
		LevelChunk chunk = level.m_7726_().m_7131_(position.f_45578_, position.f_45579_);
		if (chunk == null) throw new IOException("Core source chunk not loaded");
		ChunkMap map = level.m_7726_().f_8325_;
		chunk.m_8092_(true);
		try {
			if (!((StatueCoreChunkSaveInvoker) map).goeticlegacy$saveCoreSource(chunk))
				throw new IOException("Native core source save rejected");
			map.m_63514_();
			// join blocks until the read finishes, and an empty result becomes an IOException.
			CompoundTag stored = (map.m_223454_(position).join())
					.orElseThrow(() -> new IOException("Saved core chunk missing"));
			if (!verify.test(stored)) throw new IOException("Persisted core source seal mismatch");
		} catch (Exception ex) {
			chunk.m_8092_(true);
			throw new IOException("Core source fence failed", ex);
		}
	}

	/**
	 * The first block entity at the position decides; a missing or different compound fails.
	 */
	public static boolean blockEntityMatches(CompoundTag chunk, BlockPos pos, String key, CompoundTag expected) {
		// Type 10 is the NBT compound tag, so entries of any other type are skipped.
		ListTag entities = chunk.m_128437_("block_entities", 10);
		for (int i = 0; i < entities.size(); i++) {
			CompoundTag be = entities.m_128728_(i);
			if (be.m_128451_("x") != pos.m_123341_() || be.m_128451_("y") != pos.m_123342_()
					|| be.m_128451_("z") != pos.m_123343_()) continue;
			return be.m_128425_(key, 10) && expected.equals(be.m_128469_(key));
		}
		return false;
	}

	/**
	 * Reads the block from the stored section palette, then compares the name and every property
	 * as strings.
	 */
	public static boolean blockMatches(CompoundTag chunk, BlockPos pos, BlockState expected) {
		ListTag sections = chunk.m_128437_("sections", 10);
		for (int i = 0; i < sections.size(); i++) {
			CompoundTag section = sections.m_128728_(i);
			// The arithmetic shift gives the section index for negative heights too, for example y
			// = -1 gives section -1.
			if (section.m_128445_("Y") != (pos.m_123342_() >> 4)) continue;
			CompoundTag states = section.m_128469_("block_states");
			ListTag palette = states.m_128437_("palette", 10);
			if (palette.isEmpty()) return false;
			// A single-entry palette has no data array, so index 0 is used.
			int paletteIndex = 0;
			if (palette.size() > 1) {
				// Unpack the block's palette index from the section's packed long array.
				int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
				int index = ((pos.m_123342_() & 15) << 8) | ((pos.m_123343_() & 15) << 4) | (pos.m_123341_() & 15);
				int entries = 64 / bits;
				long[] data = states.m_128467_("data");
				if (index / entries >= data.length) return false;
				paletteIndex = (int) ((data[index / entries] >>> (index % entries) * bits) & ((1L << bits) - 1L));
			}
			// This guards against an index that was decoded but lies past the palette.
			if (paletteIndex >= palette.size()) return false;
			CompoundTag entry = palette.m_128728_(paletteIndex);
			if (!entry.m_128461_("Name").equals(BuiltInRegistries.f_256975_.m_7981_(expected.m_60734_()).toString())) return false;
			CompoundTag properties = entry.m_128469_("Properties");
			// Only the expected state's properties are compared, so any extra stored properties
			// are ignored.
			for (var value : expected.m_61148_().entrySet())
				if (!properties.m_128461_(value.getKey().m_61708_()).equals(value.getValue().toString())) return false;
			return true;
		}
		// If no section has a matching Y, the check fails.
		return false;
	}
}
