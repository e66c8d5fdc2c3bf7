/*
 * Cancels statue block placements that touch a position held by a ledger record, unless the placed
 * block entity is an unmarked decoration the records allow, or it completes a pending PLACE whose
 * stone identity matches the record. Both helpers check three positions around the base, and both
 * treat a missing or unhealthy ledger as blocking, so placement fails closed.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class CorePlacement {
	private CorePlacement() {}

	/**
	 * Returns true when any of the three positions has a record, or when the ledger cannot be
	 * consulted.
	 */
	public static boolean reserved(ServerLevel level, BlockPos base) {
		CoreLedger store = CoreRuntime.get(level.m_7654_()).ledger();
		if (store == null || !store.healthy())
			return true;
		for (BlockPos position : List.of(base.m_7495_(), base, base.m_7494_()))
			if (store.at(level.m_46472_().m_135782_().toString(), position.m_121878_()).isPresent())
				return true;
		return false;
	}

	/**
	 * Each record found must be DORMANT with DecorationDetached set, or be ACTIVE, RETURNING,
	 * REBUILD_COOLDOWN or RESTORING; any other record blocks decoration.
	 */
	public static boolean allowsDecoration(ServerLevel level, BlockPos base) {
		CoreLedger store = CoreRuntime.get(level.m_7654_()).ledger();
		if (store == null || !store.healthy())
			return false;
		for (BlockPos position : List.of(base.m_7495_(), base, base.m_7494_())) {
			Optional<CompoundTag> record = store.at(level.m_46472_().m_135782_().toString(), position.m_121878_());
			if (record.isPresent()
					&& (!record.get().m_128461_("Phase").equals("DORMANT")
							|| !record.get().m_128471_("DecorationDetached"))
					&& !Set.of("ACTIVE", "RETURNING", "REBUILD_COOLDOWN", "RESTORING")
							.contains(record.get().m_128461_("Phase")))
				return false;
		}
		return true;
	}

	@SubscribeEvent
	public static void placed(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlacedBlock().m_60734_() instanceof StatueBlock))
			return;
		BlockPos position = event.getPos();
		// An upper-half placement is moved to the base position so both halves run the same
		// checks.
		if (event.getPlacedBlock().m_61143_(StatueBlock.HALF) == DoubleBlockHalf.UPPER)
			position = position.m_7495_();
		if (!reserved(level, position))
			return;
		if (level.m_7702_(position) instanceof StatueBlockEntity decoration && !decoration.coreMarked()
				&& allowsDecoration(level, position))
			return;
		CoreLedger store = CoreRuntime.get(level.m_7654_()).ledger();
		Optional<CompoundTag> record = store == null ? Optional.empty()
				: store.at(level.m_46472_().m_135782_().toString(), position.m_121878_());
		// Allowed only for an UNRESOLVED PLACE record whose identity, as derived by
		// CorePostService, equals the one read from the stone's core source.
		if (record.isPresent() && record.get().m_128461_("Phase").equals("UNRESOLVED")
				&& record.get().m_128461_("Operation").equals("PLACE")
				&& level.m_7702_(position) instanceof StatueBlockEntity stone
				&& CoreIdentity.read(stone.coreSource()).filter(CorePostService.identity(
						CoreRuntime.get(level.m_7654_()), record.get())::equals).isPresent())
			return;
		event.setCanceled(true);
	}
}
