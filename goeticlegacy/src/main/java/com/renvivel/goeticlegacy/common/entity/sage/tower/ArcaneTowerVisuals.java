/*
 * Builds and sends the packets that show a tower being deployed or retracted on clients: begin
 * opens a sequence, batch streams groups of cells and plays sounds for materialised ones, and end
 * closes it. Deploy and retract use separate ids so their sequences stay apart, and every packet
 * goes to players within 160 blocks of the tower origin in the same dimension.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.construction.LightweightStructure;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

/** Sends the tower's deploy and retract visuals to nearby clients. */
final class ArcaneTowerVisuals {
	private ArcaneTowerVisuals() {}

	static void begin(ServerLevel level, ArcaneTowerData.Tower tower, boolean retract) {
		AABB box = tower.bounds;
		// The bounds become inclusive block corners; a retraction starts at the current game time,
		// while a deploy starts the light tier's preroll ticks before buildAfter.
		send(level, tower.request.origin(), new PacketPrefabVisualBegin(
				id(tower, retract), retract ? PacketPrefabVisualBegin.Mode.RETRACT
				: PacketPrefabVisualBegin.Mode.DEPLOY, tower.request.origin(),
				BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
				BlockPos.m_274561_(Math.ceil(box.f_82291_) - 1.0D,
						Math.ceil(box.f_82292_) - 1.0D,
						Math.ceil(box.f_82293_) - 1.0D),
				retract ? "prefab_default" : "sage_arcane_tower",
				seed(id(tower, retract)), 80,
				retract ? level.m_46467_() : tower.buildAfter -
						PrefabVisualTier.LIGHT.deploymentPrerollTicks(),
				PrefabVisualTier.LIGHT));
	}

	static void batch(ServerLevel level, ArcaneTowerData.Tower tower,
			PacketPrefabVisualBatch.Kind kind, int sequence,
			List<LightweightStructure.Cell> cells) {
		// An empty group sends nothing and plays no sound.
		if (cells.isEmpty()) return;
		send(level, tower.request.origin(), new PacketPrefabVisualBatch(
				id(tower, kind == PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED),
				kind, 0, sequence, cells.stream().map(cell -> new PacketPrefabVisualBatch.Entry(
				cell.position(), Block.m_49956_(cell.state()))).toList()));
		if (kind == PacketPrefabVisualBatch.Kind.MATERIALIZED) {
			// The sound plays at the last cell with pitch 1.0 to 1.2, and a second sound follows
			// on roughly 5% of batches.
			BlockPos pos = cells.get(cells.size() - 1).position();
			level.m_5594_(null, pos, ModSounds.DIRT_DEBRIS.get(), SoundSource.BLOCKS,
					0.4F, 1.0F + level.f_46441_.m_188501_() * 0.2F);
			if (level.f_46441_.m_188501_() < 0.05F) level.m_5594_(null, pos,
					ModSounds.RADIANCE_WAVE.get(), SoundSource.BLOCKS, 0.45F,
					0.9F + level.f_46441_.m_188501_() * 0.3F);
		}
	}

	static void end(ServerLevel level, ArcaneTowerData.Tower tower, boolean retract,
			PacketPrefabVisualEnd.Result result) {
		send(level, tower.request.origin(), new PacketPrefabVisualEnd(
				id(tower, retract), result, seed(id(tower, retract)) ^ level.m_46467_()));
	}

	private static UUID id(ArcaneTowerData.Tower tower, boolean retract) {
		// Deploy uses the tower id itself; a retraction uses an id derived from it.
		return retract ? EncounterPrefabRequest.retractionId(tower.request.towerId())
				: tower.request.towerId();
	}

	private static long seed(UUID id) {
		return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
	}

	private static void send(ServerLevel level, BlockPos pos, Object packet) {
		ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(
				() -> new PacketDistributor.TargetPoint(pos.m_123341_() + 0.5D,
						pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 160.0D,
						level.m_46472_())), packet);
	}
}
