/*
 * Runs the life cycle of a statue guarded by a core, kept as one CompoundTag record per asset
 * whose "Phase" string selects the work. tick is the per-core driver: in DORMANT it repairs, heals
 * and scans for targets; activate swaps the two stone blocks for a spawned guard (and horse for
 * cavalry) and takes payment; restore and terminal are called from the guard side to send it back
 * to stone or into REBUILD_COOLDOWN; restoreStone puts the blocks back and returns the record to
 * DORMANT. A fresh "Nonce" is written at each hand-off, and the stone's block entity carries the
 * matching identity, so a stone left over from an older step no longer validates. Several
 * transitions commit the record through CoreRuntime before blocks or entities are touched. The
 * remaining public methods serve core and stone block callbacks, finding records by dimension name
 * and packed position.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.Polarice3.Goety.api.entities.IOwned;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.entity.statue.StatueDecoration;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSkin;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSummonRules;
import com.renvivel.goeticlegacy.config.StatueCoreConfig;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Static helpers only; the state they act on lives in the records passed in and in the CoreRuntime
 * ledger.
 */
public final class CorePostService {
	// Block update flags used for every statue block change.
	private static final int FLAGS = 50;

	private CorePostService() { }

	/**
	 * Time is read through the server rather than from the passed level. Every deadline in a
	 * record (WakeReadyAt, ReadyAt, HorseRepairAt, HealBucket, SnapshotAt) is compared against
	 * this one value.
	 */
	static long now(final ServerLevel level) { return level.m_7654_().m_129783_().m_46467_(); }

	/**
	 * The ledger world, the "Asset" and the current "Nonce" together form the identity that
	 * restoreStone stamps into the stone. Because the nonce is part of it, renewing "Nonce" makes
	 * any stone stamped earlier fail the equality checks in validStone and closeBrokenStone.
	 */
	static CoreIdentity identity(final CoreRuntime runtime, final CompoundTag record) {
		return new CoreIdentity(runtime.ledger().world(), record.m_128342_("Asset"), record.m_128342_("Nonce"));
	}

	/**
	 * "StonePos" is stored as a packed long and is the lower half; the upper half is always taken
	 * one block above.
	 */
	public static BlockPos stonePos(final CompoundTag record) {
		return BlockPos.m_122022_(record.m_128454_("StonePos"));
	}

	static Vec3 home(final CompoundTag record) { return Vec3.m_82539_(stonePos(record)); }

	/**
	 * "Facing" is an integer direction index, so the yaw given to spawned guards always matches
	 * the placed block's facing.
	 */
	static float yaw(final CompoundTag record) {
		return Direction.m_122407_(record.m_128451_("Facing")).m_122435_();
	}

	static StatueRole role(final CompoundTag record) {
		return StatueRole.valueOf(record.m_128461_("Role"));
	}

	/**
	 * Builds the exact lower-half state the stone must have: the registered block for the role's
	 * id with FACING from the record. The upper half is this state with HALF set to UPPER. The
	 * cast throws if the id does not resolve to a StatueBlock, which tick catches and logs.
	 */
	static BlockState lower(final CompoundTag record) {
		return ((StatueBlock) BuiltInRegistries.f_256975_.m_7745_(role(record).id())).m_49966_()
				.m_61124_(StatueBlock.FACING, Direction.m_122407_(record.m_128451_("Facing")));
	}

	/**
	 * Returns null unless the "Owner" UUID matches an online player in this same level who also
	 * passes both state checks. Callers treat null as "do not wake, do not target".
	 */
	static Player owner(final ServerLevel level, final CompoundTag record) {
		final ServerPlayer player = level.m_7654_().m_6846_().m_11259_(record.m_128342_("Owner"));
		return player == null || player.m_9236_() != level || !player.m_6084_() || player.m_213877_()
				? null : player;
	}

	/**
	 * Chunk coordinates come from block coordinates by shifting right by 4 (x = 33 gives 2, x = -1
	 * gives -1). An unloaded chunk counts as invalid without touching the block. Otherwise the
	 * core block entity must carry both the record's "Core" id and "Owner"; a record with no
	 * "Core" key is never valid.
	 */
	public static boolean validCore(final ServerLevel level, final CompoundTag record) {
		final BlockPos pos = BlockPos.m_122022_(record.m_128454_("CorePos"));
		if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) { return false; }
		return level.m_7702_(pos) instanceof final StatueCoreBlockEntity core
				&& (record.m_128403_("Core") && record.m_128342_("Core").equals(core.coreId())
				&& record.m_128342_("Owner").equals(core.owner()));
	}

	/**
	 * Valid only when both halves equal the expected states exactly, the lower state passes its
	 * placement check at this position, and the stone's stored core source parses to this record's
	 * current identity. After any nonce change the stone on the ground fails until restoreStone
	 * rewrites its source.
	 */
	public static boolean validStone(final CoreRuntime runtime, final ServerLevel level,
			final CompoundTag record) {
		final BlockPos pos = stonePos(record);
		final BlockState state = lower(record);
		return level.m_8055_(pos).equals(state) && level.m_8055_(pos.m_7494_())
				.equals(state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER)) && state.m_60710_(level, pos)
				&& level.m_7702_(pos) instanceof final StatueBlockEntity stone
				&& CoreIdentity.read(stone.coreSource()).filter(identity(runtime, record)::equals).isPresent();
	}

	/**
	 * Cylinder test around the stone: squared horizontal distance against the horizontal radius
	 * squared, plus an absolute vertical limit. Example: delta (3, 5, 4) with radii 5 and 6 gives
	 * 9 + 16 = 25 ≤ 25 and 5 ≤ 6, so it is inside.
	 */
	static boolean within(final Vec3 point, final CompoundTag record, final double horizontal,
			final double vertical) {
		final Vec3 delta = point.m_82546_(home(record));
		return delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_ <= horizontal * horizontal
				&& Math.abs(delta.f_82480_) <= vertical;
	}

	/**
	 * Rejects players, the owner's own UUID, any IOwned entity with the same owner id, and
	 * anything outside a 24 by 12 cylinder. It then needs the owner online and in this level, no
	 * alliance in either direction, and the owner's own attack check to pass. An offline owner
	 * therefore means no target is ever allowed.
	 */
	public static boolean targetAllowed(final ServerLevel level, final CompoundTag record,
			final LivingEntity target) {
		if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != level
				|| target instanceof Player || !target.m_142065_()
				|| !within(target.m_20182_(), record, 24.0D, 12.0D)) { return false; }
		// Checked separately because an entity whose own UUID equals Owner must be rejected even
		// though it is not a Player instance.
		if (target.m_20148_().equals(record.m_128342_("Owner"))) { return false; }
		if (target instanceof final IOwned owned
				&& record.m_128342_("Owner").equals(owned.getOwnerId())) { return false; }
		final Player player = owner(level, record);
		return player != null && !player.m_7307_(target) && !target.m_7307_(player)
				&& player.m_6779_(target);
	}

	/**
	 * Finds a target near the stone: the 16/8 box is a coarse query, and the lambda narrows it to
	 * the 16 by 8 cylinder and targetAllowed. With a guard, the guard's own sight test decides.
	 * Without one, a block ray from 1.5 above home must reach the target's eye position
	 * unobstructed. Returns null when the runtime budget refuses or nothing qualifies.
	 */
	static LivingEntity scan(final CoreRuntime runtime, final ServerLevel level,
			final CompoundTag record, final StatueEntity guard) {
		if (!runtime.budget(level, false)) { return null; }
		final Vec3 center = home(record);
		final List<Monster> candidates = level.m_6443_(Monster.class,
				new AABB(center, center).m_82377_(16.0D, 8.0D, 16.0D), mob -> within(mob.m_20182_(), record,
						16.0D, 8.0D) && targetAllowed(level, record, mob));
		// Nearest first, with UUID as the tie-break, so equal distances always resolve in the same
		// order between ticks.
		candidates.sort(Comparator.comparingDouble((Monster mob) -> mob.m_20238_(center))
				.thenComparing(Monster::m_20148_));
		// At most the 64 nearest candidates get a sight or ray test per scan, whatever the list
		// size.
		for (int i = 0; i < Math.min(64, candidates.size()); i++) {
			final Monster target = candidates.get(i);
			if (guard != null) {
				if (!guard.m_7307_(target) && !target.m_7307_(guard)
						&& guard.m_142582_(target)) { return target; }
				continue;
			}
			Vec3 from = center.m_82520_(0.0D, 1.5D, 0.0D);
			final Vec3 delta = target.m_146892_().m_82546_(from);
			// Start the ray just outside the statue's own blocks so it cannot hit itself.
			double exit = 1.0D;
			// Each axis limits the fraction of delta to step. Example: delta (4, 0, 2) gives
			// min(1, 0.501/4, 0.501/2) = 0.125, so the start moves 0.5 in x and 0.25 in z, just
			// past the half-block edge on x.
			if (delta.f_82479_ != 0.0D) { exit = Math.min(exit, 0.501D / Math.abs(delta.f_82479_)); }
			if (delta.f_82481_ != 0.0D) { exit = Math.min(exit, 0.501D / Math.abs(delta.f_82481_)); }
			if (delta.f_82480_ > 0.0D) { exit = Math.min(exit, 0.501D / delta.f_82480_); }
			// Downward rays step 1.501 vertically, not 0.501. Example: delta.y = -3 gives a factor
			// of 0.5003, which moves the start 1.501 down from the 1.5 offset.
			if (delta.f_82480_ < 0.0D) { exit = Math.min(exit, -1.501D / delta.f_82480_); }
			from = from.m_82549_(delta.m_82490_(exit));
			final BlockHitResult ray = level.m_45547_(new ClipContext(from,
					target.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
			// Only a ray that hits no collider counts as line of sight; any block hit moves on to
			// the next candidate.
			if (ray.m_6662_() == HitResult.Type.MISS) { return target; }
		}
		return null;
	}

	/**
	 * Order matters: the ledger and wait gates come first so nothing is mutated while the ledger
	 * is unhealthy. Cavalry stock migration and enhancement sync run before the phase switch so
	 * the branches see updated data. Any IOException or RuntimeException is logged with the core
	 * position and phase and not rethrown, which leaves the ledger at its last successful commit.
	 */
	public static void tick(final CoreRuntime runtime, final StatueCoreBlockEntity core,
			final ServerLevel level, final CompoundTag record) {
		try {
			if (runtime.waiting(record) || !runtime.ledger().healthy()) { return; }
			// While a payment is pending, nothing happens until the owner is online again.
			if (record.m_128471_("PaymentPending")
					&& level.m_7654_().m_6846_().m_11259_(record.m_128342_("Owner")) == null) { return; }
			if (CoreCavalryStock.migrate(level, record)) {
				// The tag returned by commit is applied back onto record so the later steps in
				// this tick work from the committed state.
				record.m_128391_(runtime.commit(record));
			}
			final Player owner = owner(level, record);
			// Enhancement is synced only in phases where no guard entity is out, and only when the
			// owner is online.
			if (owner != null && Set.of("DORMANT", "REBUILD_COOLDOWN", "RESTORING")
					.contains(record.m_128461_("Phase"))
					&& CoreEnhancement.sync(level, record, owner)) { record.m_128391_(runtime.commit(record)); }
			switch (record.m_128461_("Phase")) {
				case "DORMANT" -> {
					// A detached decoration is reattached before any other DORMANT work; nothing
					// else runs in that tick.
					if (record.m_128471_("DecorationDetached")) {
						CoreDecoration.attach(runtime, core, level, record);
						return;
					}
					// A stone that no longer matches the record is closed out (record marked
					// detached, own blocks removed), and the next tick takes the reattach path
					// above.
					if (!validStone(runtime, level, record)) {
						closeBrokenStone(runtime, level, record);
						return;
					}
					repairHorse(runtime, level, record);
					heal(runtime, level, record);
					// A cavalry statue with a lost horse never wakes; only repairHorse clears
					// HorseLost.
					if (role(record) == StatueRole.CAVALRY && record.m_128471_("HorseLost")) { return; }
					if (!record.m_128471_("Enabled") || owner(level, record) == null
							|| now(level) < record.m_128454_("WakeReadyAt")) { return; }
					final LivingEntity target = scan(runtime, level, record, null);
					// scan consumes a budget check with false, and activation needs a second check
					// with true, so finding a target does not by itself guarantee a wake.
					if (target != null && runtime.budget(level, true)) { activate(runtime, level, record, target); }
				}
				// activate moves past ACTIVATING within the same call or rolls back itself, so a
				// record still in this phase at tick time is refunded and sent to RESTORING.
				case "ACTIVATING" -> rollbackActivation(runtime, level, record);
				case "ACTIVE", "RETURNING" -> {
					// If the stone still carries the identity from before the wake
					// (PreviousNonce), its blocks are removed now so a guard and its stone never
					// stay out together.
					if (record.m_128403_("PreviousNonce")
							&& level.m_7702_(stonePos(record)) instanceof final StatueBlockEntity stone
							&& CoreIdentity.read(stone.coreSource()).filter(id ->
									id.nonce().equals(record.m_128342_("PreviousNonce"))).isPresent()) {
						removeSource(level, record, record.m_128342_("PreviousNonce"));
					}
				}
				case "RESTORING" -> restoreStone(runtime, level, record);
				case "REBUILD_COOLDOWN" -> {
					// Every gate is checked before anything is paid: cooldown elapsed, core valid,
					// the stone placeable and not blocked, the rebuild cost affordable, and budget
					// granted.
					if (now(level) < record.m_128454_("ReadyAt") || !validCore(level, record)
							|| !lower(record).m_60710_(level, stonePos(record))
							|| restoreBlocked(runtime, level, record)
							|| !CoreSoulSupply.canPay(level, record,
							CoreSoulSupply.rebuild(record)) || !runtime.budget(level, true)) { return; }
					CoreSoulSupply.prepare(runtime, level, record,
							CoreSoulSupply.rebuild(record));
					// A rebuild starts from the "Birth" snapshot, so damage and state from the
					// destroyed guard are discarded.
					record.m_128365_("Body", record.m_128469_("Birth").m_6426_());
					record.m_128350_("MaxHealth", record.m_128469_("Birth").m_128457_("Health"));
					// Multi-stock cavalry also resets the horse body from HorseBirth. Single-stock
					// cavalry only clears the lost flags in the next block, both in the record and
					// in the saved stone data that restoreStone loads.
					if (role(record) == StatueRole.CAVALRY && !CoreCavalryStock.single(record)) {
						record.m_128365_("HorseBody", record.m_128469_("HorseBirth").m_6426_());
						record.m_128350_("HorseMaxHealth", record.m_128469_("HorseBirth").m_128457_("Health"));
						record.m_128356_("HorseSnapshotAt", now(level));
						record.m_128379_("HorseLost", false);
						record.m_128473_("HorseRepairAt");
						record.m_128469_("Stone").m_128379_("CoreHorseLost", false);
					}
					if (CoreCavalryStock.single(record)) {
						record.m_128379_("HorseLost", false);
						record.m_128473_("HorseRepairAt");
						record.m_128469_("Stone").m_128379_("CoreHorseLost", false);
					}
					record.m_128356_("SnapshotAt", now(level)); record.m_128356_("WakeReadyAt", 0L);
					// The new nonce invalidates any stone still stamped with the old identity, and
					// clearing Member stops restoreBlocked from ignoring the dead guard's UUID.
					record.m_128362_("Nonce", UUID.randomUUID()); record.m_128473_("Member");
					record.m_128359_("Phase", "RESTORING"); record.m_128379_("RebuildPresentation", true);
					// The RESTORING record is only committed after the debit succeeds.
					// restoreStone then receives the committed copy and places the stone.
					if (!CoreSoulSupply.debit(level, record, CoreSoulSupply.rebuild(record))) { return; }
					if (CoreSoulSupply.remote(CoreSoulSupply.source(record))) { CoreSoulPayment.remember(level.m_7654_(), record); }
					restoreStone(runtime, level, runtime.commit(record));
				}
			}
		} catch (final IOException | RuntimeException failure) {
			// Logging is the only handling; the record keeps its last committed phase, and a later
			// tick retries from there.
			LogUtils.getLogger().error("Statue core transaction sealed at {} phase {}", core.m_58899_(),
					record.m_128461_("Phase"), failure);
		}
	}

	/**
	 * Ownership is decided before the commit, from the current identity, so only a stone that
	 * still belongs to this record is removed. The upper half is cleared only if it is exactly
	 * this statue's upper state, leaving any other block there alone.
	 */
	private static void closeBrokenStone(final CoreRuntime runtime, final ServerLevel level,
			final CompoundTag record) throws IOException {
		final BlockPos pos = stonePos(record);
		final boolean own = level.m_7702_(pos) instanceof final StatueBlockEntity stone
				&& CoreIdentity.read(stone.coreSource()).filter(identity(runtime, record)::equals)
				.isPresent();
		record.m_128379_("DecorationDetached", true);
		record.m_128473_("Member");
		record.m_128473_("HorseMember");
		// Committed before any block changes, so the ledger records the detach even if block
		// removal fails.
		runtime.commit(record);
		if (own) {
			if (level.m_8055_(pos.m_7494_()).equals(lower(record)
					.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER))) {
				level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), FLAGS);
			}
			level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
		}
	}

	/**
	 * Heals at most once per HealBucket (time divided by 20), even if nothing heals, by 1% of max
	 * health up to max. Example: max 40 and hp 30 give 30.4. Main body and horse share one
	 * HealCredit. When credit is 0, one soul is debited and credit becomes HEAL_PULSES_PER_SOUL;
	 * each pulse then stores credit - 1. With 5 pulses per soul that stores 4, 3, 2, 1, 0, so one
	 * soul funds five pulses.
	 */
	private static void heal(final CoreRuntime runtime, final ServerLevel level,
			final CompoundTag record) throws IOException {
		if (!record.m_128425_("Body", 10)) { return; }
		final long bucket = now(level) / 20L;
		// The bucket is stored before the loop, so a failed payment still uses up this bucket.
		if (record.m_128441_("HealBucket") && record.m_128454_("HealBucket") == bucket) { return; }
		record.m_128356_("HealBucket", bucket);
		for (final String prefix : List.of("", "Horse")) {
			if (!record.m_128425_(prefix + "Body", 10)
					|| prefix.equals("Horse") && role(record) != StatueRole.CAVALRY) { continue; }
			final CompoundTag body = record.m_128469_(prefix + "Body"); final float hp = body.m_128457_("Health");
			final float max = record.m_128457_(prefix + "MaxHealth");
			// Non-finite, dead or already full bodies are skipped rather than healed.
			if (!Float.isFinite(hp) || !Float.isFinite(max) || hp <= 0.0F || hp >= max) { continue; }
			final float next = Math.min(max, hp + max * 0.01F);
			if (next <= hp) { continue; }
			int credit = record.m_128451_("HealCredit");
			// A copy with the predicted HealCredit and Health is built first so a remote soul
			// source can reject an after-image that would not fit before anything is paid.
			final CompoundTag intended = record.m_6426_();
			intended.m_128405_("HealCredit", credit == 0 ? Config.read(() -> StatueCoreConfig
					.HEAL_PULSES_PER_SOUL) - 1 : credit - 1);
			intended.m_128469_(prefix + "Body").m_128350_("Health", next);
			if (CoreSoulSupply.remote(CoreSoulSupply.source(record))
					&& !CoreSoulPayment.fits(level.m_7654_(), intended)) { continue; }
			if (credit == 0) {
				if (!CoreSoulSupply.canPay(level, record, 1)) { continue; }
				CoreSoulSupply.prepare(runtime, level, record, 1);
				if (!CoreSoulSupply.debit(level, record, 1)) { continue; }
				credit = Config.read(() -> StatueCoreConfig.HEAL_PULSES_PER_SOUL);
			}
			record.m_128405_("HealCredit", credit - 1); body.m_128350_("Health", next);
			if (record.m_128471_("PaymentPending")) { CoreSoulPayment.remember(level.m_7654_(), record); }
		}
		runtime.rest(record);
	}

	/**
	 * Runs only for cavalry with HorseLost set and a HorseRepairAt deadline that has passed
	 * (restoreStone sets it 2400 after a return), and only if the mounted shape fits. Unlike heal,
	 * a rejected debit throws, so tick logs it and the uncommitted changes are not saved.
	 */
	private static void repairHorse(final CoreRuntime runtime, final ServerLevel level,
			final CompoundTag record) throws IOException {
		if (role(record) != StatueRole.CAVALRY || !record.m_128471_("HorseLost")
				|| !record.m_128441_("HorseRepairAt") || now(level) < record.m_128454_("HorseRepairAt")) { return; }
		if (!mountedSpace(level, record)) { return; }
		final int cost = Config.read(() -> StatueCoreConfig.HORSE_REPAIR);
		if (!CoreSoulSupply.canPay(level, record, cost)) { return; }
		CoreSoulSupply.prepare(runtime, level, record, cost);
		if (CoreCavalryStock.single(record)) { CoreCavalryStock.repair(level, record); }
		else {
			record.m_128365_("HorseBody", record.m_128469_("HorseBirth").m_6426_());
			record.m_128350_("HorseMaxHealth", record.m_128469_("HorseBirth").m_128457_("Health"));
			record.m_128356_("HorseSnapshotAt", now(level));
		}
		// The lost flag is cleared in the record and in the saved stone data, and after the commit
		// on the live stone block entity too, so all three agree.
		record.m_128379_("HorseLost", false); record.m_128473_("HorseRepairAt"); record.m_128469_("Stone").m_128379_("CoreHorseLost", false);
		if (!CoreSoulSupply.debit(level, record, cost))
			throw new IOException("Horse repair payment rejected");
		if (CoreSoulSupply.remote(CoreSoulSupply.source(record))) { CoreSoulPayment.remember(level.m_7654_(), record); }
		final CompoundTag committed = runtime.commit(record); record.m_128391_(committed);
		if (level.m_7702_(stonePos(record)) instanceof final StatueBlockEntity stone) { stone.setHorseLost(false); }
		CorePresentation.play(level, stonePos(record), true);
	}

	/**
	 * Checks whether the cavalry's mounted collision, joined over both halves and placed at the
	 * stone, has room. The box must be loaded, pass the world border check and hold no entity
	 * matching the filter. Every block in the box except the statue's own two halves must have a
	 * collision shape that fails the BooleanOp test against the mounted shape.
	 */
	private static boolean mountedSpace(final ServerLevel level, final CompoundTag record) {
		final BlockPos pos = stonePos(record); final BlockState state = lower(record); final StatueBlock block = (StatueBlock) state.m_60734_();
		final VoxelShape shape = Shapes.m_83110_(block.mountedCollision(state).m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()),
				block.mountedCollision(state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER))
				.m_83216_(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_()));
		final AABB box = shape.m_83215_();
		if (!AxisCombatGeometry.loaded(level, box) || !level.m_6857_().m_61935_(box)
				|| !level.m_6443_(LivingEntity.class, box,
						e -> e.m_6084_() && !e.m_5833_()).isEmpty()) { return false; }
		for (final BlockPos check : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
				BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
			if (check.equals(pos) || check.equals(pos.m_7494_())) { continue; }
			final VoxelShape obstacle = level.m_8055_(check).m_60812_(level, check)
					.m_83216_(check.m_123341_(), check.m_123342_(), check.m_123343_());
			if (Shapes.m_83157_(shape, obstacle, BooleanOp.f_82689_)) { return false; }
		}
		return true;
	}

	/**
	 * Wakes the statue into a guard entity. It creates a fresh guard on the first wake and records
	 * Birth; later wakes restore from Body with the time elapsed since SnapshotAt. The record is
	 * committed as ACTIVATING before the stone is removed or anything spawns. The wake cost is
	 * charged only after spawning, mounting and a ledger recheck succeed. Any failure rolls back
	 * through rollbackActivation and discards the entities, then rethrows to tick.
	 */
	private static void activate(final CoreRuntime runtime, final ServerLevel level,
			CompoundTag record, final LivingEntity target) throws IOException {
		if (!validStone(runtime, level, record)
				|| role(record) == StatueRole.CAVALRY && record.m_128471_("HorseLost")) { return; }
		final Player player = owner(level, record);
		if (player == null) { return; }
		final int cost = CoreSoulSupply.wake(record);
		if (!CoreSoulSupply.canPay(level, record, cost)) { return; }
		CoreEnhancement.sync(level, record, player);
		StatueEntity guard; SageCavalryHorseEntity horse = null;
		// No Body tag means this statue has never woken; for cavalry both rider and horse come
		// from SageCavalryService, and a null pair aborts before anything is committed.
		if (!record.m_128425_("Body", 10)) {
			if (role(record) == StatueRole.CAVALRY) {
				final SageCavalryService.CorePair pair = SageCavalryService.prepareCore(
						level, player, home(record), yaw(record));
				if (pair == null) { return; } guard = pair.rider(); horse = pair.horse();
				CoreCavalryStock.newborn(record, CoreSnapshot.capture(guard));
			}
			else { guard = CoreSnapshot.createNew(level, player, role(record), home(record), yaw(record)); }
			if (guard == null) { return; }
			record.m_128365_("Body", CoreSnapshot.capture(guard)); record.m_128365_("Birth", record.m_128469_("Body").m_6426_());
			record.m_128350_("MaxHealth", guard.m_21233_()); record.m_128356_("SnapshotAt", now(level));
		} else {
			guard = CoreSnapshot.restoreExisting(level, role(record), record.m_128469_("Body"), player.m_20148_(),
					UUID.randomUUID(), home(record), yaw(record), now(level) - record.m_128454_("SnapshotAt"));
			// Single-stock cavalry restores no separate horse here.
			if (guard instanceof final SageCavalryEntity rider && !CoreCavalryStock.single(record)) { horse = CoreCavalry.restoreHorse(level, record, rider, player); }
		}
		guard.syncPlayerEnhancement(player);
		if (horse != null) { horse.syncPlayerEnhancement(StatueSummonRules.hasSageRobe(player)); }
		// The cast holds because validStone at the top already required a StatueBlockEntity here.
		final StatueBlockEntity stone = (StatueBlockEntity) level.m_7702_(stonePos(record));
		guard.setSkin(stone.skin()); guard.setGlowEnabled(stone.glow());
		// The stone's saved data is kept in the record so restoreStone can load the same
		// appearance back into the block entity later.
		record.m_128365_("Stone", stone.m_187480_());
		// PreviousNonce lets removeSource, and later tick, find the stone stamped before this wake
		// while the guard carries the new identity.
		record.m_128362_("PreviousNonce", record.m_128342_("Nonce")); record.m_128362_("Nonce", UUID.randomUUID());
		record.m_128362_("Member", guard.m_20148_());
		if (horse != null) { record.m_128362_("HorseMember", horse.m_20148_()); }
		record.m_128359_("Phase", "ACTIVATING"); record = runtime.commit(record); CoreGuards.mark(guard, identity(runtime, record));
		if (horse != null) { CoreGuards.mark(horse, identity(runtime, record)); }
		try {
			removeSource(level, record, record.m_128342_("PreviousNonce"));
			// The horse is checked and added first, then the rider. Each must still be present
			// after being added, because spawn callbacks can remove them.
			if (horse != null && (!clear(level, horse) || !clear(level, guard) || !level.m_7967_(horse)
					|| horse.m_213877_() || !horse.m_6084_())) { throw new IOException("Core horse candidate rejected"); }
			if (!clear(level, guard) || !level.m_7967_(guard) || guard.m_213877_()
					|| !guard.m_6084_() || !clear(level, guard)) { throw new IOException("Core candidate spawn rejected"); }
			if (horse != null && (!guard.m_7998_(horse, true) || horse.m_213877_()
					|| !horse.m_6084_())) { throw new IOException("Core pair mount rejected"); }
			// The ledger is reread after spawning: an unchanged Revision and phase, a still-valid
			// core and a mounted, present pair show that no callback altered the transaction.
			CompoundTag latest = runtime.current(record.m_128342_("Asset"));
			if (latest == null || latest.m_128454_("Revision") != record.m_128454_("Revision")
					|| !latest.m_128461_("Phase").equals("ACTIVATING") || !validCore(level, record)
					|| guard.m_213877_() || !guard.m_6084_() || horse != null && (horse.m_213877_()
					|| !horse.m_6084_() || guard.m_20202_() != horse))
				throw new IOException("Core wake changed during candidate callbacks");
			if (!CoreSoulSupply.canPay(level, record, cost))
				throw new IOException("Core wake source changed during callbacks");
			// For a remote source the after-image with WakePaid is checked first, so an oversized
			// payment record fails before any debit.
			final CompoundTag paidImage = record.m_6426_(); paidImage.m_128405_("WakePaid", cost);
			if (CoreSoulSupply.remote(CoreSoulSupply.source(record)) && !CoreSoulPayment.fits(level.m_7654_(), paidImage))
				throw new IOException("Core wake payment after-image exceeds bounds");
			CoreSoulSupply.prepare(runtime, level, record, cost);
			record.m_128405_("WakePaid", cost);
			if (!CoreSoulSupply.debit(level, record, cost))
				throw new IOException("Core wake payment rejected");
			if (CoreSoulSupply.remote(CoreSoulSupply.source(record)))
				CoreSoulPayment.remember(level.m_7654_(), record);
			// The commit with WakePaid set is the refund checkpoint: if anything fails after it,
			// rollbackActivation finds WakePaid and refunds exactly that cost.
			record = runtime.commit(record); if (!validCore(level, record)) throw new IOException("Core removed during payment checkpoint");
			record.m_128473_("WakePaid"); record.m_128359_("Phase", "ACTIVE"); runtime.commit(record); guard.m_6710_(target);
			CorePresentation.play(level, stonePos(record), false);
		} catch (final IOException | RuntimeException failure) {
			// Rollback uses the ledger's current copy, not the local record, and entities are
			// discarded only while the ledger is healthy.
			if (runtime.ledger().healthy()) { rollbackActivation(runtime, level, runtime.current(record.m_128342_("Asset"))); }
			if (runtime.ledger().healthy()) { guard.m_146870_(); if (horse != null) { horse.m_146870_(); } }
			throw failure;
		}
	}

	/**
	 * True when the entity's box is loaded, passes the world border and both block checks, and
	 * contains no other entity matching the living filter. activate calls it before and after
	 * adding the guard.
	 */
	private static boolean clear(final ServerLevel level, final Entity guard) {
		final AABB box = guard.m_20191_();
		return AxisCombatGeometry.loaded(level, box) && level.m_6857_().m_61935_(box)
				&& !level.m_46855_(box)
				&& level.m_45756_(guard, box) && level.m_6249_(guard, box,
						entity -> entity instanceof final LivingEntity living && living.m_6084_()
								&& !living.m_5833_()).isEmpty();
	}

	/**
	 * Removes the stone only if it is marked and its identity has this Asset and exactly
	 * sourceNonce. If both halves are already air, this succeeds silently. Any other occupant
	 * throws, which in activate triggers a rollback.
	 */
	private static void removeSource(final ServerLevel level, final CompoundTag record, final UUID sourceNonce) throws IOException {
		final BlockPos pos = stonePos(record);
		if (level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()) { return; }
		if (level.m_7702_(pos) instanceof final StatueBlockEntity stone && stone.coreMarked()
				&& CoreIdentity.read(stone.coreSource()).filter(id -> id.asset().equals(record.m_128342_("Asset"))
				&& id.nonce().equals(sourceNonce)).isPresent()) {
			// The upper half is cleared before the lower.
			level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), FLAGS);
			level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
		} else throw new IOException("Core source replaced");
	}

	/**
	 * Only acts on ACTIVATING. It refunds WakePaid if above zero and renews the nonce so entities
	 * marked with the activating identity no longer match. It commits RESTORING and then tries to
	 * put the stone back.
	 */
	private static void rollbackActivation(final CoreRuntime runtime, final ServerLevel level,
			CompoundTag record) throws IOException {
		if (!record.m_128461_("Phase").equals("ACTIVATING")) { return; }
		final int refund = record.m_128451_("WakePaid");
		if (refund > 0) { CoreSoulSupply.refund(level, record, refund); }
		record.m_128473_("WakePaid"); record.m_128362_("Nonce", UUID.randomUUID()); record.m_128473_("Member"); record.m_128473_("HorseMember");
		record.m_128359_("Phase", "RESTORING");
		if (refund > 0 && CoreSoulSupply.remote(CoreSoulSupply.source(record))) { CoreSoulPayment.remember(level.m_7654_(), record); }
		record = runtime.commit(record);
		restoreStone(runtime, level, record);
	}

	/**
	 * Returns false (not blocked) for an unloaded chunk or a stone that is already valid. It is
	 * blocked when this asset's stone has a foreign block above it, or when another stone or block
	 * occupies either half. Otherwise it is blocked when any entity matching the filter stands in
	 * the combined shape of both halves, other than the record's own Member and HorseMember.
	 */
	public static boolean restoreBlocked(final CoreRuntime runtime, final ServerLevel level,
			final CompoundTag record) {
		final BlockPos pos = stonePos(record); final BlockState state = lower(record);
		if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) { return false; }
		if (validStone(runtime, level, record)) { return false; }
		final boolean own = level.m_7702_(pos) instanceof final StatueBlockEntity stone && stone.coreMarked()
				&& CoreIdentity.read(stone.coreSource()).filter(id -> id.asset().equals(record.m_128342_("Asset"))).isPresent();
		if (own && !level.m_8055_(pos.m_7494_()).m_60795_()
				&& !level.m_8055_(pos.m_7494_()).m_60713_(state.m_60734_())) { return true; }
		if (!own && (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_())) { return true; }
		// The box is the union of both halves' collision bounds at their real positions, so a
		// guard standing on the lower half still counts as blocking.
		final AABB full = state.m_60812_(level, pos).m_83215_().m_82338_(pos)
				.m_82367_(state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER)
						.m_60812_(level, pos.m_7494_()).m_83215_().m_82338_(pos.m_7494_()));
		return !level.m_6443_(LivingEntity.class, full,
				e -> e.m_6084_() && (!record.m_128403_("Member") || !e.m_20148_().equals(record.m_128342_("Member")))
				&& (!record.m_128403_("HorseMember") || !e.m_20148_().equals(record.m_128342_("HorseMember"))))
				.isEmpty();
	}

	/**
	 * Rebuilds the stone only if it is not already valid. The lower half goes in first so its
	 * block entity can be loaded with the saved Stone data, owner, HorseLost and the current
	 * identity; then the upper half is placed. A failed placement returns and leaves the phase for
	 * the next tick to retry.
	 */
	private static void restoreStone(final CoreRuntime runtime, final ServerLevel level,
			final CompoundTag record) throws IOException {
		final BlockPos pos = stonePos(record);
		final BlockState state = lower(record);
		if (!state.m_60710_(level, pos) || !validCore(level, record)) { return; }
		if (restoreBlocked(runtime, level, record)) { return; }
		if (!validStone(runtime, level, record)) {
			if (!level.m_8055_(pos).equals(state) && !level.m_7731_(pos, state, FLAGS)) { return; }
			if (!(level.m_7702_(pos) instanceof final StatueBlockEntity stone))
				throw new IOException("Core restore missing carrier");
			stone.m_142466_(record.m_128469_("Stone")); stone.setOwner(record.m_128342_("Owner"));
			stone.setHorseLost(record.m_128471_("HorseLost")); stone.setCoreSource(identity(runtime, record).save());
			final BlockState upper = state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER);
			if (!level.m_8055_(pos.m_7494_()).equals(upper) && !level.m_7731_(pos.m_7494_(), upper, FLAGS)) { return; }
		}
		// The predicate states what the saved chunk must contain: both halves in the expected
		// states and a StatueCoreSource equal to this record's identity.
		CoreSaveFence.save(level, new ChunkPos(pos), disk -> CoreSaveFence.blockMatches(disk, pos, state)
				&& CoreSaveFence.blockMatches(disk, pos.m_7494_(), state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER))
				&& CoreSaveFence.blockEntityMatches(disk, pos, "StatueCoreSource", identity(runtime, record).save()));
		if (!record.m_128461_("Phase").equals("DORMANT")) {
			// ReturnRest is set by restore: a returned guard cannot wake again for 100, and a lost
			// horse gets a repair deadline 2400 ahead unless one is already set.
			if (record.m_128471_("ReturnRest")) {
				record.m_128356_("WakeReadyAt", now(level) + 100L); record.m_128473_("ReturnRest");
				if (record.m_128471_("HorseLost") && !record.m_128441_("HorseRepairAt"))
					record.m_128356_("HorseRepairAt", now(level) + 2400L);
			}
			final boolean rebuild = record.m_128471_("RebuildPresentation"); record.m_128473_("RebuildPresentation");
			// Moving to DORMANT clears both member UUIDs, so restoreBlocked no longer ignores
			// those entities.
			record.m_128359_("Phase", "DORMANT"); record.m_128473_("Member"); record.m_128473_("HorseMember"); runtime.commit(record);
			if (rebuild) { CorePresentation.play(level, pos, true); }
		}
	}

	/**
	 * Turns an active guard back into stone. A copy of the record is kept for retiring the horse,
	 * and the guard's current body is captured with its lifetime renewed unless dismissing. Then a
	 * new nonce is set and RESTORING is committed with ReturnRest. The stone is placed now only if
	 * the core is valid; otherwise tick's RESTORING case retries. Returns false when the horse
	 * capture fails or the commit throws.
	 */
	public static boolean restore(final StatueEntity guard, final boolean dismiss) {
		if (!(guard.m_9236_() instanceof final ServerLevel level)) { return false; }
		final CoreRuntime runtime = CoreRuntime.get(level.m_7654_()); CompoundTag record = CoreGuards.record(guard);
		if (record == null || !Set.of("ACTIVE", "RETURNING").contains(record.m_128461_("Phase"))) { return false; }
		try {
			final CompoundTag old = record.m_6426_(); if (!CoreCavalry.captureHorse(guard, record)) return false;
			guard.syncPlayerEnhancement(guard.getTrueOwner());
			record.m_128365_("Body", CoreSnapshot.capture(guard)); record.m_128356_("SnapshotAt", now(level));
			if (!dismiss) { CoreSnapshot.renewReturnedLifetime(record.m_128469_("Body"), record.m_128469_("Birth")); }
			record.m_128350_("MaxHealth", guard.m_21233_()); final CompoundTag appearance = record.m_128469_("Stone"); guard.skin().save(appearance);
			appearance.m_128379_("CoreHorseLost", record.m_128471_("HorseLost")); record.m_128362_("Nonce", UUID.randomUUID()); record.m_128359_("Phase", "RESTORING"); record.m_128379_("ReturnRest", true);
			record = runtime.commit(record); guard.cancelPlayerMovement(); guard.m_6710_(null); if (validCore(level, record)) restoreStone(runtime, level, record);
			CoreCavalry.retireHorse(level, old, dismiss);
			// With dismiss the guard entity is left for the caller; otherwise it is discarded
			// here.
			if (!dismiss) { guard.m_146870_(); }
			return true;
		} catch (final IOException failure) { LogUtils.getLogger().error("Core return remains sealed", failure); return false; }
	}

	/**
	 * Ends an active or returning guard without saving its body. The cooldown is 3600 for GOLEM,
	 * 2400 for CAVALRY and 1200 for others; for example, a golem ended at time 1000 can rebuild
	 * from 4600. If the commit fails, the horse is not retired and no rebuild is scheduled.
	 */
	public static void terminal(final StatueEntity guard) {
		if (!(guard.m_9236_() instanceof final ServerLevel level)) { return; }
		final CompoundTag record = CoreGuards.record(guard); if (record == null) { return; }
		if (!Set.of("ACTIVE", "RETURNING").contains(record.m_128461_("Phase"))) { return; }
		final int wait = switch (role(record)) { case GOLEM -> 3600; case CAVALRY -> 2400; default -> 1200; };
		final CompoundTag old = record.m_6426_(); record.m_128359_("Phase", "REBUILD_COOLDOWN"); record.m_128473_("Member"); record.m_128473_("HorseMember"); record.m_128362_("Nonce", UUID.randomUUID()); record.m_128356_("ReadyAt", now(level) + wait);
		try { CoreRuntime.get(level.m_7654_()).commit(record); CoreCavalry.retireHorse(level, old, true); }
		catch (final IOException failure) { LogUtils.getLogger().error("Core death receipt sealed; no rebuild authorized", failure); }
	}

	/**
	 * Records are keyed by dimension name and the position one above the core. With no record,
	 * only the core's own flag flips. With a record, the ledger is the source of truth, and the
	 * block entity's flag is updated only after a successful commit.
	 */
	public static void toggle(final StatueCoreBlockEntity core, final ServerLevel level) {
		final CoreRuntime runtime = CoreRuntime.get(level.m_7654_()); final CoreLedger store = runtime.ledger();
		if (store == null || !store.healthy() || runtime.busyMutation()) { return; } final Optional<CompoundTag> found = store.at(level.m_46472_().m_135782_().toString(), core.m_58899_().m_7494_().m_121878_());
		if (found.isEmpty()) { core.setEnabled(!core.enabled()); return; }
		// A record bound to a different core id is left untouched.
		final CompoundTag record = runtime.current(found.get().m_128342_("Asset")); if (!core.coreId().equals(record.m_128342_("Core"))) { return; }
		record.m_128379_("Enabled", !record.m_128471_("Enabled"));
		try { runtime.commit(record); core.setEnabled(record.m_128471_("Enabled")); }
		catch (final IOException failure) { LogUtils.getLogger().error("Core toggle not committed", failure); }
	}

	/**
	 * A missing or unhealthy ledger counts as busy. Otherwise the core is busy only while its
	 * bound record is in any phase other than DORMANT.
	 */
	public static boolean busy(final StatueCoreBlockEntity core, final ServerLevel level) {
		final CoreLedger store = CoreRuntime.get(level.m_7654_()).ledger(); if (store == null || !store.healthy()) return true;
		final Optional<CompoundTag> record = store.at(level.m_46472_().m_135782_().toString(), core.m_58899_().m_7494_().m_121878_());
		return record.isPresent() && record.get().m_128403_("Core") && core.coreId().equals(record.get().m_128342_("Core")) && !record.get().m_128461_("Phase").equals("DORMANT");
	}

	/**
	 * Closes the record bound to this core when the core block entity goes away. Records in
	 * UNRESOLVED with an operation ending in "_CORE" are skipped, and records bound to another
	 * core id are ignored.
	 */
	public static void invalidate(final StatueCoreBlockEntity core, final ServerLevel level) {
		final CoreRuntime runtime = CoreRuntime.get(level.m_7654_()); final CoreLedger store = runtime.ledger();
		if (store == null || !store.healthy()) { return; }
		store.at(level.m_46472_().m_135782_().toString(), core.m_58899_().m_7494_().m_121878_()).ifPresent(found -> {
			final CompoundTag record = runtime.current(found.m_128342_("Asset"));
			if (!record.m_128403_("Core") || !core.coreId().equals(record.m_128342_("Core"))) return;
			if (record.m_128461_("Phase").equals("UNRESOLVED")
					&& record.m_128461_("Operation").endsWith("_CORE")) return;
			try { closeMissing(runtime, level, record); }
			catch (final IOException failure) { LogUtils.getLogger().error("Core invalidation sealed", failure); }
		});
	}

	/**
	 * The soul source item is read before its key is removed, and dropped at the old core position
	 * only after the CLOSED commit succeeds. If the commit throws, nothing drops.
	 */
	static void closeMissing(final CoreRuntime runtime, final ServerLevel level,
			final CompoundTag record) throws IOException {
		final BlockPos pos = BlockPos.m_122022_(record.m_128454_("CorePos"));
		final ItemStack source = CoreSoulSupply.source(record);
		record.m_128473_("SoulSource"); record.m_128359_("Phase", "CLOSED"); record.m_128473_("Core"); record.m_128473_("CorePos"); record.m_128473_("Member"); record.m_128473_("HorseMember"); runtime.commit(record);
		if (!source.m_41619_()) { Block.m_49840_(level, pos, source); }
	}

	/**
	 * Binds only an UNBOUND_STONE record with the same owner and a valid stone, and only while
	 * that owner has fewer than 64 records holding a Core. The core's current enabled flag is
	 * copied in, and the record becomes DORMANT.
	 */
	static void bind(final CoreRuntime runtime, final StatueCoreBlockEntity core, final ServerLevel level,
			final CompoundTag record) throws IOException {
		if (!record.m_128461_("Phase").equals("UNBOUND_STONE") || !core.owner().equals(record.m_128342_("Owner")) || !validStone(runtime, level, record)) { return; }
		final long count = runtime.ledger().records().stream().filter(r -> r.m_128403_("Core") && core.owner().equals(r.m_128342_("Owner"))).count();
		if (count >= 64L) { return; }
		record.m_128362_("Core", core.coreId()); record.m_128356_("CorePos", core.m_58899_().m_121878_()); record.m_128379_("Enabled", core.enabled());
		record.m_128359_("Phase", "DORMANT"); runtime.commit(record);
	}

	/**
	 * Changes a stone's look in place. Unlike the core callbacks, the record is looked up at pos
	 * itself. It needs an owner match, a valid stone, and a phase of DORMANT or UNBOUND_STONE. One
	 * branch cycles to the next appearance, one applies the skin for the held material, and
	 * otherwise the pose advances modulo 4 (3 becomes 0).
	 */
	public static boolean appearance(final ServerLevel level, final BlockPos pos, final Player player, final InteractionHand hand) {
		if (!StatueDecoration.accepts(player, hand)) return false;
		final CoreRuntime runtime = CoreRuntime.get(level.m_7654_()); final CoreLedger store = runtime.ledger();
		if (store == null || !store.healthy()) { return false; } final Optional<CompoundTag> found = store.at(level.m_46472_().m_135782_().toString(), pos.m_121878_());
		if (found.isEmpty()) return false; final CompoundTag record = runtime.current(found.get().m_128342_("Asset"));
		if (!Set.of("DORMANT", "UNBOUND_STONE").contains(record.m_128461_("Phase")) || !record.m_128342_("Owner").equals(player.m_20148_()) || !validStone(runtime, level, record)) { return false; }
		final StatueBlockEntity stone = (StatueBlockEntity) level.m_7702_(pos); final CompoundTag appearance = stone.m_187480_();
		final StatueSkin requested = player.m_6144_() ? null : StatueSkin.fromMaterial(player.m_21120_(hand));
		// An item is consumed only when a material skin differs from the current one, and only
		// after the commit succeeds.
		final boolean consume = requested != null && requested != stone.skin(); if (player.m_6144_()) { stone.appearance().next().save(appearance); }
		else if (requested != null) { requested.save(appearance); }
		else { appearance.m_128405_("StatuePose", (stone.pose() + 1) % 4); }
		record.m_128365_("Stone", appearance);
		// The source identity is written back after loading the new data into the stone so that
		// validStone still matches this record.
		try { runtime.commit(record); stone.m_142466_(appearance); stone.setCoreSource(identity(runtime, record).save()); if (consume && !player.m_150110_().f_35937_) { player.m_21120_(hand).m_41774_(1); } return true; }
		catch (final IOException failure) { LogUtils.getLogger().error("Core appearance sealed", failure); return false; }
	}
}
