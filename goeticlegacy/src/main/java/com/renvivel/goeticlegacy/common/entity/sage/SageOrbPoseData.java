/*
 * Computes where the orb sits, in blocks of model space, for a sage action at a given animation
 * tick. Each action maps to a fixed clip of keyframe channels. Sampling a clip at a time in
 * seconds adds each channel's value onto a staff or orb pose. The staff pose and then the orb pose
 * are composed into one matrix, and a fixed point in orb space is sent through it. Each call
 * builds fresh poses and a new result vector.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class SageOrbPoseData {
	private SageOrbPoseData() {
	}

	static Vector3f modelCenter(SageAction action, double tick) {
		// Any action without its own clip samples IDLE.
		Clip clip = switch (action) {
			case CAST_SHORT -> CAST_SHORT;
			case CAST_LONG_1 -> CAST_LONG_1;
			case CAST_LONG_2 -> CAST_LONG_2;
			case GROUND_SLAM -> GROUND_SLAM;
			case CAST_LONG_3 -> CAST_LONG_3;
			default -> IDLE;
		};
		// NaN, infinite and negative ticks all become 0, so they yield the clip's first frame.
		double safeTick = Double.isFinite(tick) ? Math.max(0.0, tick) : 0.0;
		// One-shot clips stop at their last frame, length seconds times 20 ticks: CAST_LONG_1 (2.5
		// s) caps at 50, so tick 80 samples as 50.
		double clampedTick = clip.looping ? safeTick : Math.min(safeTick, clip.length * 20.0);
		// Ticks become seconds at 50 ms each, truncated to whole milliseconds: tick 25.37 gives
		// 1268.5, then 1268, so t = 1.268. Looping clips then wrap, e.g. IDLE at tick 50 gives 2.5
		// % 2 = 0.5.
		float t = (long)(clampedTick * 50.0) / 1000.0F;
		if (clip.looping) {
			t %= clip.length;
		}
		// Rest offsets in pixel units; channel values add on top of them.
		Pose staff = new Pose(0.0F, 2.0F, -15.0F);
		Pose orb = new Pose(0.0F, -10.0F, 0.0F);
		Vector3f value = new Vector3f();
		for (Channel channel : clip.channels) {
			channel.sample(t, value);
			(channel.bone == Bone.STAFF ? staff : orb).add(channel.target, value);
		}
		// Staff is appended before orb, so the orb's offset, rotation and scale act inside the
		// staff's transformed frame.
		Matrix4f matrix = new Matrix4f();
		staff.append(matrix);
		orb.append(matrix);
		// The point (0,-2,0) in the orb's own space is rotated -0.3927 radians about Z and shifted
		// by (0.25,1,0.5), all in pixels. It is then divided by 16 to match the block units of the
		// pose translations.
		Vector3f skeletonCenter = new Vector3f(0.0F, -2.0F, 0.0F).rotateZ(-0.3927F).add(0.25F, 1.0F, 0.5F).div(16.0F);
		return matrix.transformPosition(skeletonCenter);
	}

	private enum Bone {
		STAFF,
		ORB
	}

	private enum Target {
		POSITION,
		ROTATION,
		SCALE
	}

	private record Key(float time, float x, float y, float z, boolean catmull) {
	}

	/**
	 * Keys must be in ascending time order, or the forward scan in sample pairs the wrong keys.
	 */
	private record Channel(Bone bone, Target target, Key[] keys) {
		void sample(float t, Vector3f result) {
			// The scan finds the first key at or after t and pairs it with the key before. For
			// keys at 0, 0.25 and 0.5 with t = 0.3: next = 2, prev = 1, alpha = 0.05 / 0.25 = 0.2.
			// Past the last key both indices land on it with alpha 0, holding the last value.
			// Before the first key, prev = 0, next = 1 and alpha is bounded to 0, holding the
			// first value.
			int next = 0;
			while (next < keys.length && t > keys[next].time) {
				next++;
			}
			int prev = Math.max(0, next - 1);
			next = Math.min(keys.length - 1, prev + 1);
			Key a = keys[prev];
			Key b = keys[next];
			float alpha = next == prev ? 0.0F : Mth.m_14036_((t - a.time) / (b.time - a.time), 0.0F, 1.0F);
			// The blend mode follows the destination key b. With its catmull flag set, the key
			// before a and the key after b join a and b in Mth.m_216244_, with end keys reused at
			// the array bounds.
			if (b.catmull) {
				Key before = keys[Math.max(0, prev - 1)];
				Key after = keys[Math.min(keys.length - 1, next + 1)];
				result.set(
						Mth.m_216244_(alpha, before.x, a.x, b.x, after.x),
						Mth.m_216244_(alpha, before.y, a.y, b.y, after.y),
						Mth.m_216244_(alpha, before.z, a.z, b.z, after.z)
				);
			} else {
				result.set(a.x, a.y, a.z).lerp(new Vector3f(b.x, b.y, b.z), alpha);
			}
		}
	}

	/**
	 * Holds one bone's transform: position in pixels and rotation in radians. Scale starts at 1
	 * because SCALE values are stored as offsets from 1.
	 */
	private static final class Pose {
		float x;
		float y;
		float z;
		float xRot;
		float yRot;
		float zRot;
		float xScale = 1.0F;
		float yScale = 1.0F;
		float zScale = 1.0F;

		Pose(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		void add(Target target, Vector3f value) {
			switch (target) {
				case POSITION -> {
					x += value.x;
					y += value.y;
					z += value.z;
				}
				case ROTATION -> {
					xRot += value.x;
					yRot += value.y;
					zRot += value.z;
				}
				case SCALE -> {
					xScale += value.x;
					yScale += value.y;
					zScale += value.z;
				}
			}
		}

		/**
		 * Applies translate, then rotate, then scale, and skips a rotation or scale that changes
		 * nothing. rotationZYX takes its angles as z, y, x.
		 */
		void append(Matrix4f matrix) {
			matrix.translate(x / 16.0F, y / 16.0F, z / 16.0F);
			if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
				matrix.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
			}
			if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
				matrix.scale(xScale, yScale, zScale);
			}
		}
	}

	/**
	 * Negates y, so a keyframe y of 23 adds -23 to the pose.
	 */
	private static Key p(float time, float x, float y, float z, boolean catmull) {
		return new Key(time, x, -y, z, catmull);
	}

	/**
	 * Converts degrees to radians, e.g. 47.5 becomes about 0.829.
	 */
	private static Key r(float time, float x, float y, float z, boolean catmull) {
		return new Key(time, x * 0.017453292F, y * 0.017453292F, z * 0.017453292F, catmull);
	}

	/**
	 * Stores scale minus one so Pose.add builds on the base of 1: a y of 0.8 is stored as -0.2 and
	 * gives yScale 0.8.
	 */
	private static Key s(float time, float x, float y, float z, boolean catmull) {
		return new Key(time, x - 1.0F, y - 1.0F, z - 1.0F, catmull);
	}

	private record Clip(float length, boolean looping, Channel[] channels) {
	}

	/**
	 * Moves the staff -14 in x and bobs both bones 1 pixel over a 2-second loop.
	 */
	private static final Clip IDLE = new Clip(2.0F, true, new Channel[]{
			new Channel(Bone.ORB, Target.POSITION, new Key[]{
					p(0.0F, 0.0F, 0.0F, 0.0F, true), p(1.0F, 0.0F, 1.0F, 0.0F, true), p(2.0F, 0.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.POSITION, new Key[]{
					p(0.0F, -14.0F, 0.0F, 0.0F, true), p(1.0F, -14.0F, 1.0F, 0.0F, true), p(2.0F, -14.0F, 0.0F, 0.0F, true)
			})
	});
	/**
	 * The orb turns -1440 degrees (four full turns) about Y between 0.625 and 2 s, so it ends at
	 * its starting orientation.
	 */
	private static final Clip CAST_LONG_1 = new Clip(2.5F, false, new Channel[]{
			new Channel(Bone.ORB, Target.ROTATION, new Key[]{
					r(0.0F, 0.0F, 0.0F, 0.0F, true), r(0.625F, 0.0F, 0.0F, 0.0F, true), r(2.0F, 0.0F, -1440.0F, 0.0F, true),
					r(2.1667F, 0.0F, -1440.0F, 0.0F, true), r(2.5F, 0.0F, -1440.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.ROTATION, new Key[]{
					r(0.0F, 0.0F, 0.0F, 0.0F, true), r(0.25F, -20.0F, 0.0F, 0.0F, true), r(0.5F, -20.0F, 0.0F, 0.0F, true),
					r(0.625F, 47.5F, 0.0F, 0.0F, true), r(2.0F, 47.5F, 0.0F, 0.0F, true), r(2.1667F, 20.0F, 0.0F, 0.0F, true),
					r(2.5F, 0.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.POSITION, new Key[]{
					p(0.0F, -14.0F, 0.0F, 0.0F, true), p(0.25F, -14.0F, 23.0F, 0.0F, true), p(0.5F, -14.0F, 23.0F, 0.0F, true),
					p(0.625F, -3.0F, 5.0F, -12.0F, true), p(2.0F, -3.0F, 5.0F, -12.0F, true),
					p(2.1667F, -15.0F, 5.0F, -5.0F, true), p(2.5F, -14.0F, 0.0F, 0.0F, true)
			})
	});
	private static final Clip CAST_LONG_2 = new Clip(5.75F, false, new Channel[]{
			new Channel(Bone.ORB, Target.POSITION, new Key[]{
					p(0.0F, 0.0F, 0.0F, 0.0F, true), p(0.625F, 0.0F, 2.0F, 0.0F, true), p(1.5F, 0.0F, 0.0F, 0.0F, true),
					p(2.375F, 0.0F, 2.0F, 0.0F, true), p(3.25F, 0.0F, 0.0F, 0.0F, true), p(4.125F, 0.0F, 2.0F, 0.0F, true),
					p(5.0F, 0.0F, 0.0F, 0.0F, true), p(5.75F, 0.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.ROTATION, new Key[]{
					r(0.0F, 0.0F, 0.0F, 0.0F, true), r(0.25F, 0.0F, 0.0F, -25.0F, true), r(0.5F, 0.0F, 0.0F, -25.0F, true),
					r(0.625F, 0.0F, 0.0F, 0.0F, true), r(5.0F, 0.0F, 0.0F, 0.0F, true), r(5.25F, 0.0F, 0.0F, -25.0F, true),
					r(5.5F, 0.0F, 0.0F, -25.0F, true), r(5.75F, 0.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.POSITION, new Key[]{
					p(0.0F, -14.0F, 0.0F, 0.0F, true), p(0.25F, -14.0F, 0.0F, 0.0F, true), p(0.5F, -14.0F, 0.0F, 0.0F, true),
					p(0.625F, 0.0F, 14.0F, -2.0F, true), p(1.5F, 0.0F, 12.0F, -2.0F, true),
					p(2.375F, 0.0F, 14.0F, -2.0F, true), p(3.25F, 0.0F, 12.0F, -2.0F, true),
					p(4.125F, 0.0F, 14.0F, -2.0F, true), p(5.0F, 0.0F, 12.0F, -2.0F, true),
					p(5.25F, -14.0F, 0.0F, 0.0F, true), p(5.5F, -14.0F, 0.0F, 0.0F, true), p(5.75F, -14.0F, 0.0F, 0.0F, true)
			})
	});
	/**
	 * The SCALE channel has keys only from 1.75 to 2 s. Earlier times hold its first key, scale 1,
	 * and later times hold its last.
	 */
	private static final Clip GROUND_SLAM = new Clip(3.0F, false, new Channel[]{
			new Channel(Bone.STAFF, Target.ROTATION, new Key[]{
					r(0.0F, 0.0F, 0.0F, 0.0F, true), r(0.25F, 0.0F, 0.0F, 17.5F, true),
					r(0.375F, -18.3357F, -3.9895F, -5.6059F, true), r(0.5F, -37.5F, 0.0F, -5.0F, true),
					r(0.625F, -17.5F, 0.0F, -5.0F, true), r(1.75F, -17.5F, 0.0F, -5.0F, true),
					r(1.875F, 0.0F, 0.0F, 0.0F, true), r(2.25F, 0.0F, 0.0F, 0.0F, true), r(2.75F, 0.0F, 0.0F, 0.0F, true),
					r(2.875F, 0.0F, 0.0F, 20.0F, true), r(3.0F, 0.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.POSITION, new Key[]{
					p(0.0F, -14.0F, 0.0F, 0.0F, true), p(0.25F, -21.0F, 19.0F, 0.0F, true), p(0.5F, -21.0F, 19.0F, 0.0F, true),
					p(0.625F, 0.0F, 33.0F, 0.0F, true), p(1.75F, 0.0F, 33.0F, 0.0F, true),
					p(1.875F, 0.0F, -3.0F, -8.0F, true), p(2.0F, 0.0F, 1.67F, -8.0F, true),
					p(2.25F, 0.0F, 1.67F, -8.0F, true), p(2.75F, 0.0F, 1.67F, -8.0F, true),
					p(3.0F, -14.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.SCALE, new Key[]{
					s(1.75F, 1.0F, 1.0F, 1.0F, true), s(1.875F, 1.0F, 0.8F, 1.0F, true), s(2.0F, 1.0F, 1.0F, 1.0F, true)
			})
	});
	/**
	 * The orb spin keys are linear, giving a steady -2880 degrees (eight turns) from 1.125 to 6.25
	 * s. It holds 0 before that span and -2880 after.
	 */
	private static final Clip CAST_LONG_3 = new Clip(7.0F, false, new Channel[]{
			new Channel(Bone.ORB, Target.ROTATION, new Key[]{
					r(1.125F, 0.0F, 0.0F, 0.0F, false), r(6.25F, 0.0F, -2880.0F, 0.0F, false)
			}),
			new Channel(Bone.ORB, Target.POSITION, new Key[]{
					p(0.0F, 0.0F, 0.0F, 0.0F, true), p(0.5F, 0.0F, 2.0F, 0.0F, true), p(1.0F, 0.0F, 0.0F, 0.0F, true),
					p(6.375F, 0.0F, 0.0F, 0.0F, true), p(6.8333F, 0.0F, 0.0F, 0.0F, true), p(7.0F, 0.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.ROTATION, new Key[]{
					r(0.0F, 0.0F, 0.0F, 0.0F, true), r(0.25F, 0.0F, 0.0F, 17.5F, true), r(0.5F, 0.0F, 0.0F, 17.5F, true),
					r(0.5833F, 0.0F, 0.0F, -15.0F, true), r(1.125F, 0.0F, 0.0F, -15.0F, true),
					r(1.25F, 62.5F, 0.0F, -15.0F, true), r(2.25F, 57.5F, 0.0F, -15.0F, true),
					r(3.25F, 62.5F, 0.0F, -15.0F, true), r(4.25F, 57.5F, 0.0F, -15.0F, true),
					r(5.25F, 62.5F, 0.0F, -15.0F, true), r(6.25F, 57.5F, 0.0F, -15.0F, true),
					r(6.375F, 0.0F, 0.0F, 0.0F, true), r(6.8333F, 0.0F, 0.0F, 0.0F, true), r(7.0F, 0.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.POSITION, new Key[]{
					p(0.0F, -14.0F, 0.0F, 0.0F, true), p(0.25F, -8.0F, 0.0F, 0.0F, true), p(0.5F, -8.0F, 0.0F, 0.0F, true),
					p(0.5833F, -23.0F, 6.0F, 0.0F, true), p(1.125F, -23.0F, 6.0F, 0.0F, true),
					p(1.25F, -11.0F, 24.0F, 9.0F, true), p(2.25F, -13.0F, 25.0F, 9.0F, true),
					p(3.25F, -11.0F, 24.0F, 9.0F, true), p(4.25F, -13.0F, 25.0F, 9.0F, true),
					p(5.25F, -11.0F, 24.0F, 9.0F, true), p(6.25F, -13.0F, 25.0F, 9.0F, true),
					p(6.375F, -14.0F, 0.0F, 0.0F, true), p(6.8333F, -14.0F, 0.0F, 0.0F, true), p(7.0F, -14.0F, 0.0F, 0.0F, true)
			})
	});
	/**
	 * Unlike the other casts this clip loops, repeating every 1 s (20 ticks).
	 */
	private static final Clip CAST_SHORT = new Clip(1.0F, true, new Channel[]{
			new Channel(Bone.STAFF, Target.ROTATION, new Key[]{
					r(0.0F, 0.0F, 0.0F, 0.0F, true), r(0.125F, -17.5F, 0.0F, 0.0F, true), r(0.375F, -17.5F, 0.0F, 0.0F, true),
					r(0.5F, 60.0F, 0.0F, 0.0F, true), r(0.8333F, 60.0F, 0.0F, 0.0F, true), r(1.0F, 0.0F, 0.0F, 0.0F, true)
			}),
			new Channel(Bone.STAFF, Target.POSITION, new Key[]{
					p(0.0F, -14.0F, 0.0F, 0.0F, true), p(0.125F, -14.0F, 19.0F, 0.0F, true), p(0.375F, -14.0F, 19.0F, 0.0F, true),
					p(0.5F, -4.0F, 1.0F, -16.0F, true), p(0.8333F, -4.0F, 1.0F, -16.0F, true), p(1.0F, -14.0F, 0.0F, 0.0F, true)
			})
	});
}
