/*
 * Tracks up to maxObjects world-scoped visuals, each stored as an Entry that also serves as the
 * caller's VisualHandle, keyed by a random UUID in spawn order. spawn adds a PENDING entry and
 * starts an asset load. The completion is passed to the client executor, where finishLoad either
 * creates and initialises an instance (ACTIVE) or records a failure (FAILED). tick closes entries
 * whose level changed or whose lifetime has run out, and runs the rest's tick callbacks. render
 * draws ACTIVE entries of the current level and counts draws and distance culls for diagnostics.
 * Closing removes an entry and releases its asset handle and instance.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualHandle;
import com.renvivel.goeticlegacy.client.visual.api.VisualObject;
import com.renvivel.goeticlegacy.client.visual.api.VisualObjectState;
import com.renvivel.goeticlegacy.client.visual.api.VisualScope;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetBackend;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetHandle;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetInstance;
import com.renvivel.goeticlegacy.client.visual.material.VisualParameterSet;
import com.renvivel.goeticlegacy.client.visual.node.VisualNodeHandle;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Owns world-space visual lifetimes independently of spell-specific driver ticks.
 *
 * <p>Asset retrieval is the only asynchronous stage; instances are installed and
 * rendered on the client executor. A closed handle ignores any outstanding asset
 * completion through its closed flag and the registry identity check.
 */
public final class WorldVisualRegistry {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Used by the public constructor; the package-private one accepts any positive limit.
	 */
	public static final int DEFAULT_MAX_OBJECTS = 64;

	private final VisualAssetBackend backend;
	private final Executor clientExecutor;
	private final int maxObjects;
	/**
	 * The map is a plain LinkedHashMap, so spawn, tick, render, close and finishLoad must all run
	 * on one thread; load completions reach it only through clientExecutor.
	 */
	private final Map<UUID, Entry> entries = new LinkedHashMap<>();
	/**
	 * Both counters are reset at the start of every render call, so diagnostics report only the
	 * most recent frame, with zeros when nothing was drawn.
	 */
	private int lastFrameDraws;
	private int lastFrameDistanceCulled;

	public WorldVisualRegistry(VisualAssetBackend backend, Executor clientExecutor) {
		this(backend, clientExecutor, DEFAULT_MAX_OBJECTS);
	}

	WorldVisualRegistry(VisualAssetBackend backend,
			Executor clientExecutor, int maxObjects) {
		this.backend = Objects.requireNonNull(backend, "backend");
		this.clientExecutor = Objects.requireNonNull(clientExecutor, "clientExecutor");
		if (maxObjects <= 0) throw new IllegalArgumentException("maxObjects must be positive");
		this.maxObjects = maxObjects;
	}

	public VisualHandle spawn(Object ownerLevel, long startTick, VisualObject object) {
		Objects.requireNonNull(ownerLevel, "ownerLevel");
		Objects.requireNonNull(object, "object");
		if (object.scope() != VisualScope.WORLD) {
			throw new IllegalArgumentException("World registry only accepts WORLD-scoped objects");
		}
		// The limit counts every stored entry, so pending and failed entries keep their slot until
		// they are closed.
		if (entries.size() >= maxObjects) {
			throw new IllegalStateException("World visual object limit reached: " + maxObjects);
		}
		// The entry is stored before the load starts so finishLoad's identity check can find it;
		// if backend.load throws, close removes it again and the exception propagates.
		Entry entry = new Entry(ownerLevel, startTick, object);
		entries.put(entry.id, entry);
		try {
			VisualAssetHandle asset = backend.load(object.assetId());
			entry.assetHandle = asset;
			// whenComplete fires on both success and failure, and the work is posted to
			// clientExecutor, so it may arrive after the handle has already been closed.
			asset.ready().whenComplete((ignored, loadError) ->
					clientExecutor.execute(() -> finishLoad(entry, asset, loadError)));
			return entry;
		} catch (RuntimeException error) {
			entry.close();
			throw error;
		}
	}

	private void finishLoad(Entry entry, VisualAssetHandle asset, Throwable loadError) {
		try {
			// A handle closed or replaced since spawn is ignored here; the finally block still
			// releases the asset handle.
			if (entry.closed || entries.get(entry.id) != entry) return;
			if (loadError != null) {
				// Prefer the backend's recorded failure over the completion exception.
				entry.failure = asset.failure()
						.map(failure -> failure.exceptionType() + ": " + failure.message())
						.orElseGet(loadError::toString);
				entry.state = VisualObjectState.FAILED;
				return;
			}
			// If initialize throws, the new instance is closed before the error reaches the outer
			// catch, so a FAILED entry never holds an instance.
			VisualAssetInstance instance = backend.createInstance(asset);
			try {
				entry.object.setup().initialize(instance);
				entry.instance = instance;
				entry.state = VisualObjectState.ACTIVE;
			} catch (RuntimeException setupError) {
				instance.close();
				throw setupError;
			}
		} catch (RuntimeException activationError) {
			entry.failure = activationError.getClass().getName() + ": "
					+ activationError.getMessage();
			entry.state = VisualObjectState.FAILED;
		} finally {
			asset.close();
			entry.assetHandle = null;
		}
	}

	public void tick(Object currentLevel, long gameTick) {
		// Iterating over a copy lets entry.close remove from the map during the loop without a
		// ConcurrentModificationException.
		for (Entry entry : new ArrayList<>(entries.values())) {
			if (entry.closed) continue;
			// Levels are compared by reference. With startTick 100 and lifetimeTicks 40, the entry
			// is closed at gameTick 140 before its callback runs. Entries in any unclosed state,
			// pending and failed included, reach this check.
			if (entry.ownerLevel != currentLevel
					|| gameTick - entry.startTick >= entry.object.lifetimeTicks()) {
				entry.close();
				continue;
			}
			try {
				// Elapsed time is in seconds at 20 ticks per second: startTick 100 and gameTick
				// 130 give 1.5.
				entry.object.tick().accept((gameTick - entry.startTick) / 20.0D);
			} catch (RuntimeException error) {
				// A failing tick callback is recorded and the entry is then closed, so it leaves
				// the map.
				entry.fail("tick", error);
				entry.close();
			}
		}
	}

	public void render(Object currentLevel, long gameTick,
			float partialTick, WorldVisualFrame frame) {
		lastFrameDraws = 0; lastFrameDistanceCulled = 0;
		if (currentLevel == null || entries.isEmpty()) return;
		try (EffectRenderState ignored = new EffectRenderState()) {
			// The model-view matrix is reset to identity because each entry's pose is built from
			// the frame's full view matrix.
			RenderSystem.getModelViewMatrix().identity();
			RenderSystem.getProjectionMatrix().set(frame.projection());
			for (Entry entry : new ArrayList<>(entries.values())) {
				if (entry.ownerLevel != currentLevel
						|| entry.state != VisualObjectState.ACTIVE
						|| entry.instance == null) continue;
				try {
					// The partial tick adds sub-tick precision: 30 elapsed ticks with partialTick
					// 0.5 give 30.5 / 20 = 1.525 seconds.
					float elapsedSeconds = (float)(
							((double) (gameTick - entry.startTick) + partialTick) / 20.0D);
					if (!entry.object.visible().test(elapsedSeconds)) continue;
					// The update callback may close the handle; nothing is drawn then.
					entry.object.update().update(entry, entry.instance, elapsedSeconds);
					if (entry.closed || entry.instance == null) continue;
					VisualTransform transform = entry.transform;
					double maxDistance = entry.object.maxRenderDistance();
					// Squared distances avoid a square root: a maxRenderDistance of 64 culls
					// anything whose squared distance from the camera exceeds 4096.
					if (transform.distanceToSqr(
							frame.cameraX(), frame.cameraY(), frame.cameraZ()
					) > maxDistance * maxDistance) {
						lastFrameDistanceCulled++;
						continue;
					}
					PoseStack pose = new PoseStack();
					// The view matrix is copied so pose edits never change frame.view(); its 3x3
					// part is inverted and transposed, the usual matrix for carrying normals
					// through a transform.
					pose.m_252931_(new Matrix4f(frame.view()));
					pose.m_85850_().m_252943_().mul(new Matrix3f(frame.view()).invert().transpose());
					transform.apply(pose,
							frame.cameraX(), frame.cameraY(), frame.cameraZ());
					if (entry.object.material() == null) {
						entry.instance.renderWorld(pose, 0xF000F0,
								OverlayTexture.f_118083_, frame.assetContext());
					} else {
						// The material binding is closed right after the draw, so its parameters
						// apply only to this instance's renderWorld call.
						try (var ignoredMaterial = entry.object.material()
								.bind(entry.instance, entry.parameters)) {
							entry.instance.renderWorld(pose, 0xF000F0,
									OverlayTexture.f_118083_, frame.assetContext());
						}
					}
					lastFrameDraws++;
				} catch (RuntimeException error) {
					// A render failure marks the entry FAILED and releases its instance but leaves
					// it in the map until tick closes it by lifetime or level.
					entry.fail("render", error);
				}
			}
		} finally {
			// Runs after the EffectRenderState resource has closed, so the model-view matrix is
			// reapplied and the frame's projection is set on every path.
			RenderSystem.applyModelViewMatrix();
			RenderSystem.getProjectionMatrix().set(frame.projection());
		}
	}

	public void clearAll() {
		// Each close removes its entry, so the registry ends empty; loads that finish later are
		// dropped by finishLoad.
		for (Entry entry : new ArrayList<>(entries.values())) entry.close();
	}

	public WorldVisualDiagnostics diagnostics() {
		int pending = 0; int active = 0; int failed = 0;
		for (Entry entry : entries.values()) {
			switch (entry.state) {
				case PENDING -> pending++;
				case ACTIVE -> active++;
				case FAILED -> failed++;
				default -> {
				}
			}
		}
		// Closed entries are already removed, so the default branch only sees states other than
		// the three counted, and those still count toward objects.
		return new WorldVisualDiagnostics(entries.size(), pending, active, failed,
				lastFrameDraws, lastFrameDistanceCulled);
	}

	/**
	 * Volatile fields let a caller holding the handle see the latest state, transform and failure
	 * that the registry wrote.
	 */
	private final class Entry implements VisualHandle {
		private final UUID id = UUID.randomUUID();
		private final Object ownerLevel;
		private final long startTick;
		private final VisualObject object;
		private volatile VisualObjectState state = VisualObjectState.PENDING;
		private volatile VisualTransform transform;
		/**
		 * Taken once from the object; null means the object has no material, and parameters() then
		 * throws.
		 */
		private final VisualParameterSet parameters;
		private volatile String failure;
		private volatile VisualAssetHandle assetHandle;
		private volatile VisualAssetInstance instance;
		private volatile boolean closed;

		private Entry(Object ownerLevel, long startTick, VisualObject object) {
			this.ownerLevel = ownerLevel;
			this.startTick = startTick;
			this.object = object;
			this.transform = object.initialTransform();
			this.parameters = object.initialParameters();
		}

		@Override public UUID id() { return id; }
		@Override public VisualObjectState state() { return state; }
		@Override public VisualTransform transform() { return transform; }
		/**
		 * Allowed in any state before close; render reads the newest transform in the next frame.
		 */
		@Override public void setTransform(VisualTransform transform) {
			if (closed) throw new IllegalStateException("Visual handle is closed: " + id);
			this.transform = Objects.requireNonNull(transform, "transform");
		}

		@Override public VisualParameterSet parameters() {
			if (closed) throw new IllegalStateException("Visual handle is closed: " + id);
			if (parameters == null) {
				throw new IllegalStateException("Visual object has no material: " + id);
			}
			return parameters;
		}

		@Override public Optional<String> failure() { return Optional.ofNullable(failure); }

		@Override public VisualNodeHandle requireNodePath(String path) {
			if (closed) throw new IllegalStateException("Visual handle is closed: " + id);
			if (state != VisualObjectState.ACTIVE || instance == null) {
				throw new IllegalStateException("Visual object is not active: "
						+ id + " (state=" + state + ")");
			}
			return instance.requireNodePath(path);
		}

		@Override public boolean isClosed() { return closed; }

		/**
		 * A second close returns at once. remove(id, this) removes only this exact entry. Fields
		 * are nulled before their resources are closed, so render never uses a closed instance.
		 */
		@Override public void close() {
			if (closed) return;
			closed = true; state = VisualObjectState.CLOSED;
			entries.remove(id, this);
			VisualAssetHandle pendingAsset = assetHandle;
			assetHandle = null;
			if (pendingAsset != null) pendingAsset.close();
			VisualAssetInstance activeInstance = instance;
			instance = null;
			if (activeInstance != null) activeInstance.close();
		}

		/**
		 * Unlike close, this keeps the entry in the map as FAILED so diagnostics and failure() can
		 * report it; only the instance is released.
		 */
		private void fail(String phase, RuntimeException error) {
			failure = phase + ": " + error.getClass().getName() + ": " + error.getMessage();
			state = VisualObjectState.FAILED;
			VisualAssetInstance failedInstance = instance;
			instance = null;
			if (failedInstance != null) failedInstance.close();
			LOGGER.error("Visual object {} failed during {} for asset {}",
					id, phase, object.assetId(), error);
		}
	}
}
