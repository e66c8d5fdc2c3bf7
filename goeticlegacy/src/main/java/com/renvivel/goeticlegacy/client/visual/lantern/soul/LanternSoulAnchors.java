/*
 * Keeps a short per-frame history of lantern body poses for each owner, vessel and display
 * context, so later rendering can find where a lantern was drawn this frame. publish records a
 * Sample holding the body pose, a snapshot of the current view and projection matrices, the
 * interpolated time, the owner position and the model bounds. beginFrame runs at the start of each
 * render tick: it bumps the shared frame counter and drops histories that failed the owner checks
 * or went stale. current and select accept only samples stamped with the current frame, and clear
 * wipes all state, including LanternSoulRenderFrame.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class LanternSoulAnchors {
	/**
	 * Equal owner, vessel and context share one history, so the same vessel drawn in two contexts
	 * keeps two separate histories.
	 */
	public record Key(UUID owner, UUID vessel, ItemDisplayContext context) {
	}

	/**
	 * Snapshot of one publish; the matrices are copied on the way in and again by every getter, so
	 * no caller can change a stored sample.
	 */
	public static final class Sample {
		private final Matrix4f bodyPose;
		private final Matrix4f view;
		private final Matrix4f projection;
		public final LanternSoulRenderFrame.Resolved resolved;
		public final Key key;
		public final long frame;
		public final double time;
		public final Vec3 ownerPosition;
		public final LanternSoulBodyBounds.Bounds bounds;

		private Sample(Key key, Matrix4f modelView, long frame, double time, Vec3 ownerPosition, LanternSoulBodyBounds.Bounds bounds) {
			this.key = key;
			this.bodyPose = new Matrix4f(modelView);
			// View and projection are whatever RenderSystem holds at the moment of publish, so the
			// sample matches the pass that was drawing when publish was called.
			this.view = new Matrix4f(RenderSystem.getModelViewMatrix());
			this.projection = new Matrix4f(RenderSystem.getProjectionMatrix());
			this.frame = frame;
			this.time = time;
			this.ownerPosition = ownerPosition;
			this.bounds = bounds;
			// Runs last because resolve receives this; called any earlier, it would see fields
			// that are not yet set.
			this.resolved = LanternSoulRenderFrame.resolve(this);
		}

		public Matrix4f bodyPose() {
			return new Matrix4f(this.bodyPose);
		}

		public Matrix4f view() {
			return new Matrix4f(this.view);
		}

		public Matrix4f projection() {
			return new Matrix4f(this.projection);
		}

		public Matrix4f modelToClip() {
			// JOML mul post-multiplies, so a model-space point goes through bodyPose, then view,
			// then projection.
			return new Matrix4f(this.projection).mul(this.view).mul(this.bodyPose);
		}
	}

	private static final Map<Key, ArrayDeque<Sample>> HISTORY = new HashMap<>();
	/**
	 * New keys are refused once 128 are tracked; existing keys are never evicted to make room.
	 */
	private static final int MAX_KEYS = 128;
	private static final int MAX_SAMPLES = 128;
	private static ClientLevel world;
	/**
	 * Counts render-tick starts, not game ticks, and is never reset by clear.
	 */
	private static long frame;

	private LanternSoulAnchors() {
	}

	@SubscribeEvent
	public static void beginFrame(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		// Everything is wiped when the level or player is null, the level differs from the
		// recorded one, or the player fails the check; world is then set to the current level,
		// which may be null.
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91073_ != world || !mc.f_91074_.m_6084_()) {
			clear();
			world = mc.f_91073_;
		}

		frame++;
		// Drop histories whose owner is gone or that have not been published for a couple of frames.
		HISTORY.entrySet().removeIf(entry -> {
			Player owner = mc.f_91073_ == null ? null : mc.f_91073_.m_46003_(entry.getKey().owner());
			// Staleness example: if the last sample is from frame 10, it survives at frame 12 but
			// is dropped at frame 13 (13 - 10 = 3 > 2); an empty history is kept while its owner
			// passes.
			return owner == null || !owner.m_6084_() || owner.m_213877_()
					|| !entry.getValue().isEmpty() && frame - entry.getValue().getLast().frame > 2;
		});
	}

	/**
	 * Returns silently when there is no level, no owner id, no vessel id on the stack, a
	 * non-finite pose, no bounds for the item, or when the owner fails the checks.
	 */
	public static void publish(UUID ownerId, ItemStack stack, ItemDisplayContext context, Matrix4f bodyPose) {
		Minecraft mc = Minecraft.m_91087_();
		UUID vessel = LanternSoulData.vesselId(stack.m_41783_());
		if (mc.f_91073_ == null || ownerId == null || vessel == null || !bodyPose.isFinite()) {
			return;
		}

		LanternSoulBodyBounds.Bounds bounds = LanternSoulBodyBounds.get(stack);
		if (bounds == null) {
			return;
		}

		Player owner = mc.f_91073_.m_46003_(ownerId);
		if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
			return;
		}
		// Samples from two different levels never share the map.
		if (world != mc.f_91073_) {
			clear();
			world = mc.f_91073_;
		}

		Key key = new Key(ownerId, vessel, context);
		ArrayDeque<Sample> history = HISTORY.get(key);
		if (history == null) {
			// When the table is full, this publish is dropped instead of evicting an older key.
			if (HISTORY.size() >= MAX_KEYS) {
				return;
			}
			history = new ArrayDeque<>();
			HISTORY.put(key, history);
		}

		// Game time plus the partial tick, so for example 1000 and 0.25 give 1000.25.
		double time = mc.f_91073_.m_46467_() + (double) mc.m_91296_();
		Vec3 position = owner.m_20318_(mc.m_91296_());
		if (!history.isEmpty()) {
			Sample last = history.getLast();
			// Only the first publish of a frame counts for each key; later ones in the same frame
			// are ignored.
			if (last.frame == frame) {
				return;
			}
			// Time went backwards, the owner jumped, or there was a long gap: restart the history.
			if (time < last.time
					|| position.m_82557_(last.ownerPosition) > 64.0
					|| time - last.time > 3) {
				// Gap example: a last time of 100.0 and a new time of 103.5 differ by 3.5 > 3, so
				// the history restarts.
				history.clear();
			}
		}
		// Trims to at most 127 before the add, so a history never exceeds 128, and drops samples
		// more than 16 ticks older than the new one (100 is dropped when the time is 117).
		while (history.size() >= MAX_SAMPLES || !history.isEmpty() && time - history.getFirst().time > 16) {
			history.removeFirst();
		}
		history.addLast(new Sample(key, bodyPose, frame, time, position, bounds));
	}

	public static Sample current(Key key) {
		ArrayDeque<Sample> history = HISTORY.get(key);
		// Null unless the newest sample was published during the current frame.
		return history == null || history.isEmpty() || history.getLast().frame != frame ? null : history.getLast();
	}

	public static List<Sample> history(Key key) {
		ArrayDeque<Sample> history = HISTORY.get(key);
		// Returns an immutable copy, oldest first; an unknown key gives an empty list.
		return history == null ? List.of() : List.copyOf(history);
	}

	public static long currentFrame() {
		return frame;
	}

	/**
	 * With firstPerson set, only first-person hand contexts match; otherwise third-person hand
	 * contexts match, plus NONE when allowSlot is set. Null is returned both for no match and for
	 * two or more, so HashMap order never decides the result.
	 */
	public static Sample select(UUID owner, UUID vessel, boolean firstPerson, boolean allowSlot) {
		Sample selected = null;
		for (Key key : HISTORY.keySet()) {
			if (!key.owner().equals(owner) || !key.vessel().equals(vessel)) {
				continue;
			}
			boolean first = key.context() == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
					|| key.context() == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
			boolean third = key.context() == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
					|| key.context() == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
			if (firstPerson ? !first : !third && (!allowSlot || key.context() != ItemDisplayContext.NONE)) {
				continue;
			}
			Sample sample = current(key);
			if (sample == null || sample.resolved == null) {
				continue;
			}
			// Ambiguous: more than one matching sample this frame.
			if (selected != null) {
				return null;
			}
			selected = sample;
		}
		return selected;
	}

	/**
	 * Also forgets world, so the next beginFrame or publish records the level again.
	 */
	public static void clear() {
		HISTORY.clear();
		world = null;
		LanternSoulRenderFrame.clear();
	}
}
