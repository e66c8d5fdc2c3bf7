/*
 * Records, per eligible player, short-lived copies of the equipment geometry drawn each frame,
 * then redraws chosen copies later as tinted, fading echoes. begin opens a Capture that becomes
 * current; enterLayer and leaveLayer mark when an equipment layer is drawing; wrap and accessory
 * tee matching quad vertices into per-texture collectors; close freezes them into a Frame on the
 * player's Track. Checkpoint and rollback undo part of a capture. sampleTime picks a stored frame
 * time, render replays that frame, and tick, discard and reset prune the shared static state.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import com.renvivel.goeticlegacy.client.render.layer.HolyArmorGlowLayer;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearCompositeStateAccess;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearCompositeTypeAccess;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearTextureStateAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import top.theillusivec4.curios.client.render.CuriosLayer;

public final class GalesSpearEquipmentEcho {
	/**
	 * Caps on players kept, frames per player, textures per capture and captured vertices per
	 * capture; the vertex cap also bounds what close freezes.
	 */
	private static final int MAX_TRACKS = 8;
	private static final int MAX_ROWS = 8;
	private static final int MAX_MATERIALS = 24;
	static final int MAX_VERTICES = 32 * 1024;

	private record Mesh(ResourceLocation texture, float[] vertices) {
	}

	private record Frame(double time, Vec3 position, List<Mesh> meshes) {
	}

	private static final class Track {
		int entityId;
		final ArrayDeque<Frame> rows = new ArrayDeque<>();
	}

	private static final Map<UUID, Track> TRACKS = new LinkedHashMap<>();
	private static ClientLevel world;
	private static Capture current;
	/**
	 * Shared no-op capture for calls with no eligible player and no enclosing capture; its null
	 * player keeps every capture hook inactive.
	 */
	private static final Capture EMPTY = new Capture(null, null, 0, Vec3.f_82478_, new Matrix4f());

	public static final class Capture implements AutoCloseable {
		private final Capture parent;
		private final AbstractClientPlayer player;
		private final double time;
		private final Vec3 position;
		private final Matrix4f normalize;
		private final LinkedHashMap<ResourceLocation, GalesSpearEchoVertices> meshes = new LinkedHashMap<>();
		/**
		 * Set only between enterLayer and leaveLayer, so only vertices drawn by equipment layers
		 * are copied.
		 */
		private boolean equipment;
		private boolean complete;
		private int capturedVertices;

		private Capture(Capture parent, AbstractClientPlayer player, double time, Vec3 position,
				Matrix4f normalize) {
			this.parent = parent;
			this.player = player;
			this.time = time;
			this.position = position;
			this.normalize = normalize;
		}

		public void complete() {
			complete = true;
		}

		@Override
		public void close() {
			// Restores the enclosing capture first, so nesting unwinds even when nothing is
			// stored.
			current = parent;
			if (!complete || player == null) {
				return;
			}
			List<Mesh> frozen = new ArrayList<>();
			int remaining = MAX_VERTICES;
			for (Map.Entry<ResourceLocation, GalesSpearEchoVertices> e : meshes.entrySet()) {
				int n = Math.min(remaining, e.getValue().size());
				// Rounds down to whole quads: with 10 vertices of budget left and 13 collected,
				// min gives 10 and rounding gives 8. Each vertex is 12 floats, hence n * 12.
				n = n / 4 * 4;
				if (n <= 0) {
					continue;
				}
				frozen.add(new Mesh(e.getKey(), Arrays.copyOf(e.getValue().freeze(), n * 12)));
				remaining -= n;
			}
			Track track = TRACKS.get(player.m_20148_());
			if (track == null) {
				// TRACKS keeps insertion order, so the first key is the oldest-added player and is
				// evicted to stay within MAX_TRACKS.
				if (TRACKS.size() >= MAX_TRACKS) {
					TRACKS.remove(TRACKS.keySet().iterator().next());
				}
				track = new Track();
				track.entityId = player.m_19879_();
				TRACKS.put(player.m_20148_(), track);
			}
			track.rows.addLast(new Frame(time, position, List.copyOf(frozen)));
			// peekFirst cannot be null here because a frame was just added; trimming drops rows
			// beyond MAX_ROWS or more than 3.2 time units older than this frame.
			while (track.rows.size() > MAX_ROWS || time - track.rows.peekFirst().time > 3.2D) {
				track.rows.removeFirst();
			}
		}

		private VertexConsumer collector(ResourceLocation texture) {
			GalesSpearEchoVertices found = meshes.get(texture);
			if (found != null) {
				return found;
			}
			// A new texture gets a collector only while under both caps; null makes callers draw
			// normally without copying.
			if (meshes.size() >= MAX_MATERIALS || capturedVertices >= MAX_VERTICES) {
				return null;
			}
			// The callback is shared by all collectors of this capture, so capturedVertices counts
			// against one budget across textures.
			var result = new GalesSpearEchoVertices(MAX_VERTICES, normalize, () -> {
				if (capturedVertices >= MAX_VERTICES) return false;
				capturedVertices++;
				return true;
			});
			meshes.put(texture, result);
			return result;
		}
	}

	public static Capture begin(LivingEntity entity, float partial) {
		Minecraft mc = Minecraft.m_91087_();
		// A changed level object invalidates every track, since stored entity ids and times belong
		// to the old level.
		if (world != mc.f_91073_) {
			reset();
			world = mc.f_91073_;
		}
		AbstractClientPlayer player = entity instanceof AbstractClientPlayer p
				&& GalesSpearAfterimages.eligible(p) ? p : null;
		// With no eligible player but an enclosing capture, a capture with a null player is still
		// pushed so close restores the parent correctly.
		if (player == null && current == null) {
			return EMPTY;
		}
		double time = world == null ? 0 : world.m_46467_() + partial;
		Vec3 pos = player == null ? Vec3.f_82478_ : player.m_20318_(partial);
		if (player != null) {
			Track t = TRACKS.get(player.m_20148_());
			if (t != null && !t.rows.isEmpty()) {
				Frame last = t.rows.peekLast();
				// A stale track is dropped when the int from m_19879_ changed, time went
				// backwards, more than 2 units passed, or m_82557_ to the last position exceeds
				// 16; a new track then starts on close.
				if (t.entityId != player.m_19879_() || time < last.time
						|| time - last.time > 2D || pos.m_82557_(last.position) > 16D) {
					TRACKS.remove(player.m_20148_());
				} else if (time - last.time < 0.4D) {
					player = null;
				}
			}
		}
		Matrix4f matrix = new Matrix4f();
		if (player != null) {
			// The matrix built from the offset between the camera and pos and the inverse view
			// rotation is handed to each collector as its normalize transform.
			Vec3 d = mc.f_91063_.m_109153_().m_90583_().m_82546_(pos);
			matrix.translation((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_)
					.mul(new Matrix4f(RenderSystem.getInverseViewRotationMatrix()));
		}
		Capture result = new Capture(current, player, time, pos, matrix);
		current = result;
		return result;
	}

	public static boolean equipmentLayer(Object layer) {
		return layer instanceof HumanoidArmorLayer
				|| layer instanceof CuriosLayer
				|| layer instanceof HolyArmorGlowLayer;
	}

	public static boolean enterLayer(Object layer) {
		if (current == null || current.player == null || !equipmentLayer(layer)) {
			return false;
		}
		current.equipment = true;
		return true;
	}

	public static void leaveLayer() {
		if (current != null) {
			current.equipment = false;
		}
	}

	public static MultiBufferSource wrap(MultiBufferSource original) {
		// Reads current once, so the returned source keeps feeding the capture active when wrap
		// was called; equipment is still checked on each buffer request.
		Capture owner = current;
		return type -> {
			VertexConsumer delegate = original.m_6299_(type);
			// Only quad render types in either of the two accepted vertex formats are copied;
			// anything else goes straight to the delegate.
			if (owner == null || !owner.equipment || type.m_173186_() != VertexFormat.Mode.QUADS
					|| type.m_110508_() != DefaultVertexFormat.f_85812_
							&& type.m_110508_() != DefaultVertexFormat.f_85811_) {
				return delegate;
			}
			ResourceLocation texture = texture(type);
			if (texture == null) {
				return delegate;
			}
			VertexConsumer copy = owner.collector(texture);
			return copy == null ? delegate : VertexMultiConsumer.m_86168_(delegate, copy);
		};
	}

	public static VertexConsumer accessory(VertexConsumer original, ResourceLocation texture) {
		if (current == null || !current.equipment || current.player == null) {
			return original;
		}
		VertexConsumer copy = current.collector(texture);
		return copy == null ? original : VertexMultiConsumer.m_86168_(original, copy);
	}

	public static final class Checkpoint {
		private final Capture owner;
		private final int vertices;
		private final Map<ResourceLocation, Integer> sizes = new HashMap<>();

		private Checkpoint(Capture owner) {
			this.owner = owner;
			// Stores the vertex count and each collector's size so rollback can undo everything
			// added after this point.
			this.vertices = owner.capturedVertices;
			owner.meshes.forEach((k, v) -> sizes.put(k, v.size()));
		}
	}

	public static Checkpoint checkpoint() {
		return current != null && current.equipment && current.player != null
				? new Checkpoint(current)
				: null;
	}

	public static void rollback(Checkpoint mark) {
		if (mark == null) {
			return;
		}
		// Collectors created after the checkpoint are removed before truncating, so the size
		// lookup below always finds an entry to unbox.
		mark.owner.meshes.keySet().removeIf(k -> !mark.sizes.containsKey(k));
		mark.owner.meshes.forEach((k, v) -> v.truncate(mark.sizes.get(k)));
		mark.owner.capturedVertices = mark.vertices;
	}

	private static ResourceLocation texture(RenderType type) {
		if (!(type instanceof GalesSpearCompositeTypeAccess access)) {
			return null;
		}
		// Reads the texture through mixin accessors on the composite type and its state; a type
		// without a location yields null and is not copied.
		RenderStateShard.EmptyTextureStateShard state = ((GalesSpearCompositeStateAccess) (Object) access
				.goeticlegacy$echoState()).goeticlegacy$echoTexture();
		return ((GalesSpearTextureStateAccess) state).goeticlegacy$echoLocation().orElse(null);
	}

	static double sampleTime(AbstractClientPlayer player, double target, double oldestBody) {
		Track track = TRACKS.get(player.m_20148_());
		// NaN when the player has no track or no frame time is at or after oldestBody.
		return track == null ? Double.NaN
				: nearestTime(target, oldestBody, track.rows.stream().mapToDouble(Frame::time).toArray());
	}

	/**
	 * Nearest time not older than oldest: target 10, oldest 9, times 8.5, 9.6, 10.5 gives 9.6,
	 * since 8.5 is excluded and 0.4 beats 0.5. Strict comparison keeps the earlier of tied times.
	 */
	static double nearestTime(double target, double oldest, double... times) {
		double found = Double.NaN;
		double distance = Double.POSITIVE_INFINITY;
		for (double time : times) {
			if (time >= oldest && Math.abs(time - target) < distance) {
				found = time;
				distance = Math.abs(time - target);
			}
		}
		return found;
	}

	private static Frame sample(Track track, double target) {
		if (track == null) {
			return null;
		}
		for (Frame f : track.rows) {
			// Exact equality works because the time passed in comes from sampleTime over these
			// same rows.
			if (f.time == target) {
				return f;
			}
		}
		return null;
	}

	static void render(PoseStack pose, MultiBufferSource buffers, int light,
			AbstractClientPlayer player, Matrix4f root, Vec3 position, double now, double delay, double sampleTime) {
		render(pose, buffers, light, player, root, position, now, delay, sampleTime, 1F);
	}

	static void render(PoseStack pose, MultiBufferSource buffers, int light,
			AbstractClientPlayer player, Matrix4f root, Vec3 position, double now, double delay, double sampleTime,
			float contraction) {
		Track track = TRACKS.get(player.m_20148_());
		if (track == null) {
			return;
		}
		// The inverse of root maps captured vertices back into the current model space; its normal
		// matrix does the same for normals.
		Matrix4f toModel = new Matrix4f(root).invert();
		Matrix3f normals = toModel.normal(new Matrix3f());
		Frame sample = sample(track, sampleTime);
		// Skips frames older than 3.2 units and frames whose position is within 0.025 squared of
		// the current one by m_82557_, where an echo would overlap the player.
		if (sample == null || now - sample.time > 3.2D
				|| position.m_82557_(sample.position) < 0.025D * 0.025D) {
			return;
		}
		// contraction scales the offset toward the player and the alpha: delay 1.5 with
		// contraction 0.5 gives alpha 0.28 times 0.5, or 0.14.
		Vec3 delta = sample.position.m_82546_(position).m_82490_(contraction);
		int rgb = GalesSpearVisuals.color(delay / 3.2D);
		float alpha = (delay > 1D ? 0.28F : 0.46F) * contraction;
		for (Mesh mesh : sample.meshes) {
			VertexConsumer out = buffers.m_6299_(GalesSpearAfterimages.equipmentType(mesh.texture));
			float[] v = mesh.vertices;
			// Vertex layout: floats 0 to 2 are offset by delta, 3 to 6 are color scaled by rgb and
			// alpha, 7 and 8 go to m_7421_, and 9 to 11 are the normal.
			for (int k = 0; k < v.length; k += 12) {
				Vector3f p = toModel.transformPosition(new Vector3f(v[k] + (float) delta.f_82479_,
						v[k + 1] + (float) delta.f_82480_, v[k + 2] + (float) delta.f_82481_));
				Vector3f n = normals.transform(new Vector3f(v[k + 9], v[k + 10], v[k + 11]));
				if (n.lengthSquared() > 1.0E-12F) {
					n.normalize();
				} else {
					// A degenerate transformed normal falls back to straight up instead of
					// normalizing to NaN.
					n.set(0, 1, 0);
				}
				out.m_252986_(pose.m_85850_().m_252922_(), p.x, p.y, p.z)
						.m_85950_(v[k + 3] * (rgb >> 16 & 255) / 255F,
								v[k + 4] * (rgb >> 8 & 255) / 255F, v[k + 5] * (rgb & 255) / 255F, v[k + 6] * alpha)
						.m_7421_(v[k + 7], v[k + 8])
						.m_86008_(OverlayTexture.f_118083_).m_85969_(light)
						.m_252939_(pose.m_85850_().m_252943_(), n.x, n.y, n.z)
						.m_5752_();
			}
		}
	}

	static void tick() {
		Minecraft mc = Minecraft.m_91087_();
		if (world != mc.f_91073_) {
			reset();
			world = mc.f_91073_;
		}
		if (world == null) {
			return;
		}
		// Drops a track when its id no longer resolves to a player with the same key, the player
		// is neither tracked nor releasing nor pending release, it has no frames, or its newest
		// frame is over 3 units behind the level's m_46467_.
		TRACKS.entrySet().removeIf(e -> {
			Entity entity = world.m_6815_(e.getValue().entityId);
			return !(entity instanceof AbstractClientPlayer p)
					|| !p.m_20148_().equals(e.getKey())
					|| !GalesSpearAfterimages.tracked(p) && !GalesSpearAfterimages.releasing(p)
							&& !GalesSpearAfterimages.releasePending(p)
					|| e.getValue().rows.isEmpty()
					|| world.m_46467_() - e.getValue().rows.peekLast().time > 3D;
		});
	}

	static void discard(UUID id) {
		TRACKS.remove(id);
	}

	static void reset() {
		TRACKS.clear();
		// Clearing world makes the next begin or tick adopt the current level again.
		world = null;
	}

	private GalesSpearEquipmentEcho() {
	}
}
