/*
 * Grows a tree of module placements out from a root module by filling each open connector with a
 * weighted pick from a room pool, breadth first. plan seeds a random source, places the root, and
 * queues the root's outputs. Each dequeued connector then resolves a pool, tries non-terminal then
 * terminal candidates through choose, and queues the winner's own outputs. choose, draw and
 * shuffle share that one random source, so the same inputs and seed repeat the same layout.
 * Unfilled connectors become Failure records rather than exceptions, and the Result lists them
 * next to the placements.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopAssemblyProject;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopModuleDefinition;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopRoomPool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Grows a module-connector tree without assuming module-specific hierarchy. */
public final class RecursiveAssemblyPlanner {
	private RecursiveAssemblyPlanner() {
	}

	/**
	 * Returns placements in the order they were made, so index 0 is always the root and each later
	 * placement's parentPlacementIndex points to an earlier one. Throws only when the root module
	 * is missing or a pool's weights overflow an int.
	 */
	public static Result plan(
		final WorkshopAssemblyProject assembly,
		final Map<UUID, WorkshopModuleDefinition> modules,
		final Map<UUID, WorkshopRoomPool> pools,
		final BlockPos rootOrigin,
		final Rotation rootRotation,
		final long seed
	) {
		final WorkshopModuleDefinition root = requireModule(modules, assembly.rootModule());

		// Every draw and shuffle below takes from this single source, so its call order decides
		// the layout; reordering any random call changes every result for a seed.
		final RandomSource random = RandomSource.m_216335_(seed);
		final List<Placement> placements = new ArrayList<>();
		final List<Failure> failures = new ArrayList<>();
		final Set<String> uniqueKeys = new HashSet<>();
		final ArrayDeque<OpenConnector> open = new ArrayDeque<>();
		// Both keys come from module project id plus connector id, so a binding applies to every
		// placement of that module, not to one instance.
		final Map<String, UUID> bindings = new HashMap<>();
		final Set<String> closed = new HashSet<>();

		for (final WorkshopAssemblyProject.Binding binding : assembly.bindings()) {
			if (binding.closed()) {
				closed.add(key(binding.moduleProject(), binding.connectorId()));
			} else {
				bindings.put(key(binding.moduleProject(), binding.connectorId()), binding.poolId());
			}
		}

		final Placement rootPlacement = placement(
			root,
			rootOrigin,
			rootRotation,
			0,
			null,
			null,
			false,
			-1,
			null
		);
		placements.add(rootPlacement);
		// The root consumes no connector, so every root connector whose role is not ENTRY and that
		// is not closed is queued at depth 0.
		enqueueOutputs(rootPlacement, 0, null, open, closed);

		while (!open.isEmpty()) {
			// removeFirst with addLast in enqueueOutputs makes the growth breadth first, so
			// shallow connectors take the module budget before deep ones.
			final OpenConnector parent = open.removeFirst();
			// An explicit binding wins over the connector's default pool; null here means neither
			// exists.
			final UUID poolId = bindings.getOrDefault(
				key(parent.moduleProject(), parent.connector().id()),
				parent.connector().defaultPool().orElse(null)
			);
			if (poolId == null) {
				failures.add(new Failure(parent, FailureReason.NO_POOL, "no room pool is bound"));
				continue;
			}
			final WorkshopRoomPool pool = pools.get(poolId);
			if (pool == null) {
				failures.add(new Failure(parent, FailureReason.MISSING_POOL, poolId.toString()));
				continue;
			}

			// At or past maxDepth or maxModules, only closing pieces are allowed, so branches end
			// instead of growing further.
			final boolean terminalOnly = parent.depth() >= assembly.limits().maxDepth()
				|| placements.size() >= assembly.limits().maxModules();
			Selection selected = choose(parent, pool, terminalOnly, assembly, modules, placements, uniqueKeys, random);
			// A non-terminal miss falls back to a terminal closure on the same connector, so a
			// branch that cannot grow is still capped when possible.
			if (selected == null && !terminalOnly) {
				selected = choose(parent, pool, true, assembly, modules, placements, uniqueKeys, random);
			}
			if (selected == null) {
				// The reason is picked in order: any terminal entry in the pool that fails
				// isValidClosure wins, then a full module budget, otherwise no terminal fit. It is
				// reported even when only the non-terminal attempt was allowed.
				final boolean invalidClosure = pool.entries().stream()
					.filter(WorkshopRoomPool.Entry::terminal)
					.anyMatch(entry -> !isValidClosure(entry, modules));
				failures.add(new Failure(
					parent,
					invalidClosure
						? FailureReason.INVALID_CLOSURE_TOPOLOGY
						: placements.size() >= assembly.limits().maxModules()
							? FailureReason.MODULE_LIMIT
							: FailureReason.NO_FITTING_TERMINAL,
					"pool=" + pool.name()
				));
				continue;
			}

			placements.add(selected.placement());
			selected.placement().uniqueKey().ifPresent(uniqueKeys::add);
			// The index just added becomes the parentPlacementIndex of the children queued here,
			// and the consumed entry connector is skipped so it is not reopened.
			enqueueOutputs(selected.placement(), placements.size() - 1, selected.placement().entryConnector(), open, closed);
		}

		return new Result(seed, rootRotation, placements, failures);
	}

	/**
	 * Returns the first candidate that lies inside the radius limits and overlaps no placement so
	 * far, or null.
	 */
	private static Selection choose(
		final OpenConnector parent,
		final WorkshopRoomPool pool,
		final boolean terminalOnly,
		final WorkshopAssemblyProject assembly,
		final Map<UUID, WorkshopModuleDefinition> modules,
		final List<Placement> occupied,
		final Set<String> uniqueKeys,
		final RandomSource random
	) {
		if (occupied.size() >= assembly.limits().maxModules()) {
			return null;
		}
		// An entry must match the wanted terminal flag, have an unused unique key, and be a valid
		// closure exactly when terminal pieces are wanted, so non-terminal picks never include
		// dead ends.
		final List<WorkshopRoomPool.Entry> available = pool.entries().stream()
			.filter(poolEntry -> poolEntry.terminal() == terminalOnly)
			.filter(poolEntry -> poolEntry.uniqueKey().map(key -> !uniqueKeys.contains(key)).orElse(true))
			.filter(poolEntry -> terminalOnly == isValidClosure(poolEntry, modules))
			.collect(Collectors.toCollection(ArrayList::new));

		int attempts = 0;
		// The post-increment allows collisionRetries plus one draws; with collisionRetries 2,
		// attempts 0, 1 and 2 pass. Draws rejected for a missing module or an unsuitable connector
		// also use up an attempt.
		while (!available.isEmpty() && attempts++ <= assembly.limits().collisionRetries()) {
			final WorkshopRoomPool.Entry entry = draw(available, random);
			// Removing the drawn entry keeps it from being drawn again during this call.
			available.remove(entry);
			final WorkshopModuleDefinition module = modules.get(entry.moduleProject());
			if (module == null) {
				continue;
			}
			final WorkshopConnector connector = module.connectors().stream()
				.filter(value -> value.id().equals(entry.entryConnector()))
				.findFirst()
				.orElse(null);
			// The entry connector must exist, must not be EXIT-only, and must carry the same type
			// as the open connector.
			if (connector == null || connector.role() == WorkshopConnector.Role.EXIT
				|| !connector.type().equals(parent.connector().type())) {
				continue;
			}

			final List<ConnectorPlacement.Result> alignments = new ArrayList<>(
				ConnectorPlacement.alignments(parent.worldPosition(), parent.worldFacing(), connector, module.size())
			);
			// Every rotation the connector math offers is tried in random order, so the first
			// fitting one does not always favour the same turn.
			shuffle(alignments, random);
			for (final ConnectorPlacement.Result alignment : alignments) {
				final Placement candidate = placement(
					module,
					alignment.moduleOrigin(),
					alignment.rotation(),
					parent.depth() + 1,
					connector.id(),
					entry.uniqueKey().orElse(null),
					entry.terminal(),
					parent.placementIndex(),
					parent.connector().id()
				);
				// occupied.get(0) is the root, so the radius is measured from the root origin and
				// not from the parent.
				if (withinLimits(candidate.bounds(), occupied.get(0).origin(), assembly.limits())
					&& occupied.stream().noneMatch(value -> value.bounds().m_71049_(candidate.bounds()))) {
					return new Selection(candidate);
				}
			}
		}
		return null;
	}

	/**
	 * True when the entry's connector exists and is not EXIT and every other connector has role
	 * ENTRY, so placing the module queues no new outputs.
	 */
	public static boolean isValidClosure(
		final WorkshopRoomPool.Entry entry,
		final Map<UUID, WorkshopModuleDefinition> modules
	) {
		final WorkshopModuleDefinition module = modules.get(entry.moduleProject());
		if (module == null) {
			return false;
		}
		final WorkshopConnector consumed = module.connectors().stream()
			.filter(connector -> connector.id().equals(entry.entryConnector()))
			.findFirst()
			.orElse(null);
		if (consumed == null || consumed.role() == WorkshopConnector.Role.EXIT) {
			return false;
		}
		return module.connectors().stream()
			.filter(connector -> !connector.id().equals(consumed.id()))
			.noneMatch(connector -> connector.role() != WorkshopConnector.Role.ENTRY);
	}

	/**
	 * Picks an entry with chance proportional to its weight. With weights 3 and 1, the draw falls
	 * in 0..3; a draw of 3 skips the first entry, leaving 0, which is below 1, so the second entry
	 * is returned.
	 */
	private static WorkshopRoomPool.Entry draw(final List<WorkshopRoomPool.Entry> entries, final RandomSource random) {
		long total = 0;
		for (final WorkshopRoomPool.Entry entry : entries) {
			total += entry.weight();
		}
		// The sum is kept as a long so an oversized total is caught before the int cast.
		if (total > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("room pool weights exceed supported total");
		}
		int draw = random.m_188503_((int) total);
		for (final WorkshopRoomPool.Entry entry : entries) {
			if (draw < entry.weight()) {
				return entry;
			}
			draw -= entry.weight();
		}
		throw new IllegalStateException("weighted room selection failed");
	}

	/**
	 * Fisher-Yates shuffle on the shared seeded source, unlike Collections.shuffle, so the order
	 * is repeatable.
	 */
	private static void shuffle(final List<?> values, final RandomSource random) {
		for (int i = values.size() - 1; i > 0; i--) {
			Collections.swap(values, i, random.m_188503_(i + 1));
		}
	}

	/**
	 * The box's x and z extents must stay within horizontalRadius of the root origin, and its y
	 * extent within verticalRadius.
	 */
	private static boolean withinLimits(
		final BoundingBox bounds,
		final BlockPos rootOrigin,
		final WorkshopAssemblyProject.Limits limits
	) {
		final int horizontal = limits.horizontalRadius();
		final int vertical = limits.verticalRadius();
		return bounds.m_162395_() >= rootOrigin.m_123341_() - horizontal
			&& bounds.m_162399_() <= rootOrigin.m_123341_() + horizontal
			&& bounds.m_162398_() >= rootOrigin.m_123343_() - horizontal
			&& bounds.m_162401_() <= rootOrigin.m_123343_() + horizontal
			&& bounds.m_162396_() >= rootOrigin.m_123342_() - vertical
			&& bounds.m_162400_() <= rootOrigin.m_123342_() + vertical;
	}

	private static Placement placement(
		final WorkshopModuleDefinition module,
		final BlockPos origin,
		final Rotation rotation,
		final int depth,
		final String entryConnector,
		final String uniqueKey,
		final boolean terminal,
		final int parentPlacementIndex,
		final String parentConnector
	) {
		// Quarter turns swap the x and z extents. A 5x3x7 module turned 90 degrees at origin 0,0,0
		// gets the inclusive box 0,0,0 to 6,2,4.
		final Vec3i rotatedSize = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
			? new Vec3i(module.size().m_123343_(), module.size().m_123342_(), module.size().m_123341_())
			: module.size();
		final BoundingBox bounds = new BoundingBox(
			origin.m_123341_(),
			origin.m_123342_(),
			origin.m_123343_(),
			origin.m_123341_() + rotatedSize.m_123341_() - 1,
			origin.m_123342_() + rotatedSize.m_123342_() - 1,
			origin.m_123343_() + rotatedSize.m_123343_() - 1
		);
		return new Placement(
			module.projectId(),
			origin,
			rotation,
			depth,
			entryConnector,
			Optional.ofNullable(uniqueKey),
			terminal,
			parentPlacementIndex,
			Optional.ofNullable(parentConnector),
			bounds,
			module
		);
	}

	/**
	 * Queues a placement's connectors in id order, so the queue order and the random calls depend
	 * only on the data. The world position is the origin plus the connector's rotated position.
	 * The depth stays the parent's, and choose adds one.
	 */
	private static void enqueueOutputs(
		final Placement placement,
		final int placementIndex,
		final String consumedConnector,
		final ArrayDeque<OpenConnector> queue,
		final Set<String> closed
	) {
		placement.module().connectors().stream()
			.sorted(Comparator.comparing(WorkshopConnector::id))
			.filter(connector -> !connector.id().equals(consumedConnector))
			.filter(connector -> connector.role() != WorkshopConnector.Role.ENTRY)
			.filter(connector -> !closed.contains(key(placement.moduleProject(), connector.id())))
			.forEach(connector -> queue.addLast(new OpenConnector(
				placement.moduleProject(),
				connector,
				placement.origin().m_121955_(ConnectorPlacement.rotatedPosition(
					connector.position(),
					placement.module().size(),
					placement.rotation()
				)),
				ConnectorPlacement.rotatedFacing(connector.facing(), placement.rotation()),
				placement.depth(),
				placementIndex
			)));
	}

	private static WorkshopModuleDefinition requireModule(
		final Map<UUID, WorkshopModuleDefinition> modules,
		final UUID id
	) {
		final WorkshopModuleDefinition module = modules.get(id);
		if (module == null) {
			throw new IllegalArgumentException("root module is missing: " + id);
		}
		return module;
	}

	/**
	 * Lookup key for bindings and closures, built from the module project id and the connector id
	 * joined by a colon.
	 */
	private static String key(final UUID module, final String connector) {
		return module + ":" + connector;
	}

	/**
	 * A connector waiting to be filled, with its world position and facing already rotated and the
	 * index of the placement that owns it.
	 */
	public record OpenConnector(
		UUID moduleProject,
		WorkshopConnector connector,
		BlockPos worldPosition,
		Direction worldFacing,
		int depth,
		int placementIndex
	) {}

	public enum FailureReason {
		NO_POOL,
		MISSING_POOL,
		MODULE_LIMIT,
		NO_FITTING_TERMINAL,
		INVALID_CLOSURE_TOPOLOGY
	}

	public record Failure(OpenConnector connector, FailureReason reason, String detail) {}

	/**
	 * One placed module; parentPlacementIndex is -1 and parentConnector is empty only for the
	 * root.
	 */
	public record Placement(
		UUID moduleProject,
		BlockPos origin,
		Rotation rotation,
		int depth,
		String entryConnector,
		Optional<String> uniqueKey,
		boolean terminal,
		int parentPlacementIndex,
		Optional<String> parentConnector,
		BoundingBox bounds,
		WorkshopModuleDefinition module
	) {}

	public record Result(
		long seed,
		Rotation rootRotation,
		List<Placement> placements,
		List<Failure> failures
	) {
		/**
		 * Copies the lists so the caller cannot change a Result after plan has built it.
		 */
		public Result {
			placements = List.copyOf(placements);
			failures = List.copyOf(failures);
		}

		/**
		 * True only when every open connector was filled or closed.
		 */
		public boolean complete() {
			return failures.isEmpty();
		}
	}

	private record Selection(Placement placement) {}
}
