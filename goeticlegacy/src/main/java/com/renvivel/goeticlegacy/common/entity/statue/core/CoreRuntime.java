/*
 * Keeps server-side runtime state around a CoreLedger of statue core records, which persists on
 * its own; the SavedData slot only holds one runtime per server and writes an empty tag. Payment
 * commits go through preparePayment, commit, abortUnspent and current, which share the saving flag
 * to refuse reentry and seal the ledger when a payment outcome can't be confirmed. The resting map
 * and paymentOpen set are in-memory overlays on ledger records and are cleared when the server
 * stops. Lifecycle sweeps all records every 20 ticks, and tick(core, level) drives intake and
 * posting for each loaded core.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class CoreRuntime extends SavedData {
	/**
	 * get and existing must both use this key, or existing would never find the runtime that get
	 * created.
	 */
	private static final String KEY = "goetic_statue_core_runtime";
	/**
	 * Stays null when the store can't open; the tick paths and protectedStone treat null as
	 * unhealthy.
	 */
	private CoreLedger ledger;
	private final MinecraftServer server;
	/**
	 * saving marks a ledger commit or recovery in progress, and mutating marks a core tick in
	 * progress; busyMutation reports either.
	 */
	private boolean saving, mutating;
	/**
	 * Assets whose PaymentPending flag was set by preparePayment in this server run. A pending
	 * record whose asset is not in this set counts as waiting, for example every pending record
	 * after a restart.
	 */
	private final Set<UUID> paymentOpen = new HashSet<>();
	/**
	 * Uncommitted copies stored by rest; peek prefers them, and every successful commit for the
	 * asset drops its entry.
	 */
	private final Map<UUID, CompoundTag> resting = new HashMap<>();
	/**
	 * Game time the scan and transition counters belong to; MIN_VALUE makes the first budget call
	 * reset them.
	 */
	private long budgetTick = Long.MIN_VALUE;
	private int scans, transitions;

	private CoreRuntime(MinecraftServer server) {
		this.server = server;
		try {
			// A failure here leaves ledger null and only logs, so server start continues with
			// authorization off.
			ledger = new CoreLedger(server.m_129843_(LevelResource.f_78182_).resolve("data/goetic_statue_core"));
		} catch (IOException | RuntimeException ex) {
			LogUtils.getLogger().error("Statue core store unavailable; authorization disabled", ex);
		}
	}

	/**
	 * Both factories ignore any stored tag, because records are read from the ledger and not from
	 * SavedData.
	 */
	public static CoreRuntime get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(ignored -> new CoreRuntime(server),
				() -> new CoreRuntime(server), KEY);
	}

	/**
	 * Never creates a runtime: the loader yields null, so callers get null unless get already made
	 * one.
	 */
	public static CoreRuntime existing(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164858_(ignored -> null, KEY);
	}

	public CoreLedger ledger() {
		return ledger;
	}

	boolean saving() {
		return saving;
	}

	public boolean busyMutation() {
		return saving || mutating;
	}

	/**
	 * Returns null when neither the resting map nor the ledger has the asset.
	 */
	public CompoundTag peek(UUID asset) {
		CompoundTag pending = resting.get(asset);
		return pending == null ? ledger.get(asset).orElse(null) : pending.m_6426_();
	}

	/**
	 * A leftover pending payment that this runtime did not open; such records block commits until
	 * current recovers them.
	 */
	public boolean waiting(CompoundTag record) {
		return record.m_128471_("PaymentPending") && !paymentOpen.contains(record.m_128342_("Asset"));
	}

	/**
	 * Returns the record unchanged unless it is waiting, no save is running and its owner is
	 * online. Otherwise it recovers the payment, clears the flag, commits at the record's revision
	 * and projects the result. On failure it seals the ledger and returns the stale record.
	 */
	public CompoundTag current(UUID asset) {
		CompoundTag record = peek(asset);
		if (record == null || !waiting(record) || saving) return record;
		ServerPlayer player = server.m_6846_().m_11259_(record.m_128342_("Owner"));
		if (player == null) return record;
		// Set before recovery so that any nested commit or preparePayment call throws.
		saving = true;
		try {
			CompoundTag recovered = CoreSoulPayment.recover(server, record);
			recovered.m_128473_("PaymentPending");
			CompoundTag result = ledger.commit(asset, record.m_128454_("Revision"), recovered);
			resting.remove(asset);
			project(result);
			return result;
		} catch (IOException | RuntimeException failure) {
			ledger.seal();
			LogUtils.getLogger().error("Core payment recovery sealed until reopen", failure);
			return record;
		} finally { saving = false; }
	}

	/**
	 * Durably commits the PaymentPending flag before any payment happens and opens the asset, so
	 * waiting stays false for it. A record that is already pending and open is returned untouched.
	 * It throws while saving, for an unrecovered payment, or when the ledger is unhealthy.
	 */
	CompoundTag preparePayment(CompoundTag record) throws IOException {
		if (saving || waiting(record) || !ledger.healthy()) throw new IOException("Payment is waiting or reentrant");
		if (record.m_128471_("PaymentPending")) return record;
		record.m_128379_("PaymentPending", true);
		CompoundTag result = ledger.commit(record.m_128342_("Asset"), record.m_128454_("Revision"), record);
		resting.remove(record.m_128342_("Asset"));
		paymentOpen.add(record.m_128342_("Asset"));
		return result;
	}

	public CompoundTag commit(CompoundTag record) throws IOException {
		if (saving || waiting(record)) throw new IOException("Reentrant or unrecovered core payment");
		saving = true;
		// Captured before the flag is cleared, so the catch below still knows a payment was
		// involved. Only then does a failure seal the ledger.
		boolean external = record.m_128471_("PaymentPending");
		try {
			if (record.m_128471_("PaymentPending")) {
				record.m_128473_("PaymentPending");
				// The payment checkpoint must succeed before the cleared flag is committed; if it
				// is uncertain, the ledger is sealed.
				try { CoreSoulPayment.checkpoint(server, record); }
				catch (IOException | RuntimeException failure) {
					ledger.seal();
					throw new IOException("Native payment checkpoint uncertain; authorization disabled until reopen", failure);
				}
			}
			CompoundTag result = ledger.commit(record.m_128342_("Asset"), record.m_128454_("Revision"), record);
			resting.remove(record.m_128342_("Asset"));
			paymentOpen.remove(record.m_128342_("Asset"));
			project(result);
			return result;
		} catch (IOException | RuntimeException failure) {
			if (external) ledger.seal();
			throw failure;
		} finally { saving = false; }
	}

	/**
	 * Reads the ledger base and not the resting copy. If the payment isn't pending and open here,
	 * it defers to current.
	 */
	CompoundTag abortUnspent(UUID asset) throws IOException {
		CompoundTag marker = ledger.get(asset).orElseThrow(() -> new IOException("Missing payment base"));
		if (!marker.m_128471_("PaymentPending") || !paymentOpen.contains(asset)) return current(asset);
		// With the owner offline, the asset leaves paymentOpen so it becomes waiting, and current
		// recovers it once the owner is back.
		if (server.m_6846_().m_11259_(marker.m_128342_("Owner")) == null) {
			paymentOpen.remove(asset);
			resting.remove(asset);
			throw new IOException("Payment abort waits for source owner");
		}
		try {
			// A receipt means the payment was spent, so the flag stays and the pending view is
			// returned.
			if (CoreSoulPayment.hasReceipt(server, marker)) return peek(asset);
			marker.m_128473_("PaymentPending");
			CompoundTag clean = ledger.commit(asset, marker.m_128454_("Revision"), marker);
			resting.remove(asset);
			paymentOpen.remove(asset);
			project(clean);
			return clean;
		} catch (IOException | RuntimeException failure) {
			ledger.seal();
			throw new IOException("Payment abort could not confirm its base", failure);
		}
	}

	/**
	 * Pushes the record's supply view onto its core block entity. This is skipped without a Core
	 * id, for an unknown dimension, an unloaded chunk, or a core with a different id.
	 */
	private void project(CompoundTag record) {
		if (!record.m_128403_("Core")) return;
		var key = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(record.m_128461_("Dimension")));
		ServerLevel level = server.m_129880_(key);
		BlockPos pos = BlockPos.m_122022_(record.m_128454_("CorePos"));
		// Chunk coordinates use an arithmetic shift, for example x = -17 gives -2, matching floor
		// division by 16.
		if (level != null && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null
				&& level.m_7702_(pos) instanceof StatueCoreBlockEntity core
				&& record.m_128342_("Core").equals(core.coreId()))
			core.setSupplyView(CoreSoulSupply.source(record), CoreSoulSupply.powered(level, record));
	}

	/**
	 * Lets peek and the world see an updated record without a ledger commit.
	 */
	void rest(CompoundTag record) {
		resting.put(record.m_128342_("Asset"), record.m_6426_());
		project(record);
	}

	// Per-game-tick limits: 2 transitions and 32 scans.
	boolean budget(ServerLevel level, boolean transition) {
		// The post-increment means calls 1 and 2 in a tick get true for transitions and call 3
		// gets false; scans allow 32 the same way.
		long now = level.m_7654_().m_129783_().m_46467_();
		if (budgetTick != now) { budgetTick = now; transitions = 0; scans = 0; }
		return transition ? transitions++ < 2 : scans++ < 32;
	}

	/**
	 * An upper half is checked at the block below it. A stone is protected when it is core-marked,
	 * when the ledger is absent or unhealthy, or when a record sits at the base and placement
	 * forbids decoration.
	 */
	public static boolean protectedStone(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		BlockPos base = state.m_60734_() instanceof StatueBlock && state.m_61143_(StatueBlock.HALF) == DoubleBlockHalf.UPPER
				? pos.m_7495_() : pos;
		if (level.m_7702_(base) instanceof StatueBlockEntity stone && stone.coreMarked()) return true;
		CoreLedger store = get(level.m_7654_()).ledger;
		return store == null || !store.healthy() || store.at(level.m_46472_().m_135782_().toString(), base.m_121878_())
				.isPresent() && !CorePlacement.allowsDecoration(level, base);
	}

	/**
	 * Writes nothing, because the ledger holds all durable state.
	 */
	@Override
	public CompoundTag m_7176_(CompoundTag ignored) { return new CompoundTag(); }

	@Mod.EventBusSubscriber(modid = "goeticlegacy")
	public static final class Lifecycle {
		private Lifecycle() {}

		@SubscribeEvent
		public static void tick(TickEvent.ServerTickEvent event) {
			// Runs once every 20 server ticks, in the END phase.
			if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 20 == 0) {
				CoreRuntime runtime = existing(event.getServer());
				// Uses existing so that the sweep never creates a runtime.
				if (runtime == null || runtime.ledger == null || !runtime.ledger.healthy()) return;
				for (CompoundTag indexed : runtime.ledger.records()) {
					CompoundTag record = runtime.current(indexed.m_128342_("Asset"));
					// current may have sealed the ledger during recovery, which stops the sweep.
					if (!runtime.ledger.healthy()) return;
					if (runtime.waiting(record)) continue;
					var key = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_(record.m_128461_("Dimension")));
					ServerLevel level = event.getServer().m_129880_(key);
					if (level == null) continue;
					// Unresolved records that carry an Operation are handed to reconciliation
					// instead of the missing-core check.
					if (record.m_128461_("Phase").equals("UNRESOLVED") && record.m_128441_("Operation")) {
						CoreHandles.reconcile(runtime, level, record);
						continue;
					}
					if (record.m_128403_("Core") && !Set.of("PORTABLE", "CLOSED").contains(record.m_128461_("Phase"))) {
						BlockPos pos = BlockPos.m_122022_(record.m_128454_("CorePos"));
						// Only a loaded chunk can prove a core is gone, so unloaded cores are left
						// alone.
						if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null
								&& !CorePostService.validCore(level, record))
							try { CorePostService.closeMissing(runtime, level, record); }
							catch (IOException failure) { LogUtils.getLogger().error("Recovered missing core remains sealed", failure); }
					}
				}
			}
		}

		@SubscribeEvent
		public static void stop(ServerStoppedEvent event) {
			CoreRuntime runtime = existing(event.getServer());
			if (runtime != null) {
				if (runtime.ledger != null) runtime.ledger.close();
				runtime.resting.clear(); runtime.paymentOpen.clear();
			}
		}
	}

	/**
	 * Skips while a commit or another core tick is running, so ticks never nest.
	 */
	public void tick(StatueCoreBlockEntity core, ServerLevel level) {
		if (busyMutation()) return;
		mutating = true;
		try { tickPost(core, level); }
		finally { mutating = false; }
	}

	/**
	 * The stone position above the core takes one of two paths. A non-intake ledger record there
	 * is recovered, projected, and then bound or posted. Otherwise a correctly formed two-block
	 * statue is taken in.
	 */
	private void tickPost(StatueCoreBlockEntity core, ServerLevel level) {
		if (ledger == null || !ledger.healthy()) {
			// Keeps the shown source but marks it unpowered while the ledger can't authorize.
			core.setSupplyView(core.supplyView(), false);
			return;
		}
		if (saving) return;
		BlockPos pos = core.m_58899_().m_7494_();
		Optional<CompoundTag> bound = ledger.at(level.m_46472_().m_135782_().toString(), pos.m_121878_());
		Optional<CompoundTag> held = ledger.core(core.coreId());
		// A core already bound to a different asset does nothing here.
		if (held.isPresent() && (bound.isEmpty() || !held.get().m_128342_("Asset").equals(bound.get().m_128342_("Asset")))) return;
		if (bound.isPresent() && !bound.get().m_128461_("Phase").equals("INTAKE_PENDING")) {
			CompoundTag record = current(bound.get().m_128342_("Asset"));
			if (!ledger.healthy() || waiting(record)) return;
			project(record);
			if (record.m_128461_("Phase").equals("UNBOUND_STONE")) {
				try { CorePostService.bind(this, core, level, record); }
				catch (IOException ex) { LogUtils.getLogger().error("Core binding remains sealed", ex); }
				return;
			}
			// Posting requires the record's Core and Owner to match this core.
			if (!record.m_128403_("Core") || !core.coreId().equals(record.m_128342_("Core"))
					|| !core.owner().equals(record.m_128342_("Owner"))) return;
			CorePostService.tick(this, core, level, record);
			return;
		}
		if (!(level.m_7702_(pos) instanceof StatueBlockEntity stone)) return;
		BlockState lower = stone.m_58900_();
		if (!(lower.m_60734_() instanceof StatueBlock block) || lower.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.LOWER
				|| !core.owner().equals(stone.owner())) return;
		BlockState upper = level.m_8055_(pos.m_7494_());
		if (!upper.m_60713_(block) || upper.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.UPPER
				|| upper.m_61143_(StatueBlock.FACING) != lower.m_61143_(StatueBlock.FACING)) return;
		Optional<CompoundTag> claimed = ledger.at(level.m_46472_().m_135782_().toString(), pos.m_121878_());
		if (claimed.isPresent() && !claimed.get().m_128461_("Phase").equals("INTAKE_PENDING")) return;
		// A marked stone with no claim at this position is not taken again.
		if (stone.coreMarked() && claimed.isEmpty()) return;
		// Counts the owner's cores that are not closed; a new intake is refused at 64.
		long count = ledger.records().stream().filter(r -> r.m_128403_("Core")
				&& core.owner().equals(r.m_128342_("Owner")) && !r.m_128461_("Phase").equals("CLOSED")).count();
		if (claimed.isEmpty() && count >= 64) return;
		CompoundTag record = claimed.orElseGet(CompoundTag::new);
		// A retry of an INTAKE_PENDING claim reuses its asset and nonce; a new intake gets two
		// random ids.
		CoreIdentity identity = claimed.isPresent() ? new CoreIdentity(ledger.world(), record.m_128342_("Asset"), record.m_128342_("Nonce"))
				: new CoreIdentity(ledger.world(), UUID.randomUUID(), UUID.randomUUID());
		if (stone.coreMarked() && CoreIdentity.read(stone.coreSource()).filter(identity::equals).isEmpty()) return;
		if (claimed.isPresent() && (!core.coreId().equals(record.m_128342_("Core"))
				|| !core.owner().equals(record.m_128342_("Owner"))
				|| !record.m_128461_("Role").equals(block.role().name()))) return;
		record.m_128362_("Nonce", identity.nonce());
		record.m_128362_("Owner", core.owner()); record.m_128362_("Core", core.coreId());
		record.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
		record.m_128356_("CorePos", core.m_58899_().m_121878_()); record.m_128356_("StonePos", pos.m_121878_());
		record.m_128359_("Role", block.role().name()); record.m_128359_("Phase", "INTAKE_PENDING");
		if (claimed.isEmpty()) record.m_128365_("Stone", stone.m_187480_());
		record.m_128405_("Facing", lower.m_61143_(StatueBlock.FACING).m_122416_());
		record.m_128379_("Enabled", core.enabled());
		try {
			if (!budget(level, true)) return;
			// Revision -1 is passed for a record the ledger hasn't stored yet. The result replaces
			// record, so its Revision is current for the commit below.
			if (claimed.isEmpty()) record = ledger.commit(identity.asset(), -1L, record);
			stone.setCoreSource(identity.save());
			// Persist the chunk and confirm the stored blocks and seals match before going dormant.
			CoreSaveFence.save(level, new ChunkPos(pos), disk ->
					CoreSaveFence.blockMatches(disk, pos, lower) && CoreSaveFence.blockMatches(disk, pos.m_7494_(), upper)
					&& CoreSaveFence.blockMatches(disk, core.m_58899_(), core.m_58900_())
					&& CoreSaveFence.blockEntityMatches(disk, pos, "StatueCoreSource", identity.save())
					&& CoreSaveFence.blockEntityMatches(disk, core.m_58899_(), "StatueCorePost", core.postTag()));
			// Reached only after the fence save returns. If it throws, the record stays
			// INTAKE_PENDING and the next tick retries with the same identity.
			record.m_128359_("Phase", "DORMANT");
			ledger.commit(identity.asset(), record.m_128454_("Revision"), record);
		} catch (IOException ex) { LogUtils.getLogger().error("Statue core intake remains sealed at {}", pos, ex); }
	}
}
