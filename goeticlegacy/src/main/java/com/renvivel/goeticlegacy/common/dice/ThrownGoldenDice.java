/*
 * Simulates a thrown golden die or coin as a tumbling rigid body that comes to rest showing a
 * face, is marked cocked, or times out. The server integrates velocity and spin each tick, splits
 * movement into substeps that bounce off blocked axes, and keeps the rotated body resting on its
 * support. After enough quiet ticks it eases toward a resting orientation and stores the upper
 * face in synced data, which drives the name, the readout window and a one-time result packet.
 * Clients only interpolate position and copy the synced rotation. A settled body can be picked up
 * by interaction, and saved state is validated on load.
 */
package com.renvivel.goeticlegacy.common.dice;

import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceResult;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A finite rigid body that settles on a valid face or on no face. */
public final class ThrownGoldenDice extends Entity {
	/**
	 * Holds -1 for a coin and otherwise a DiceKind ordinal; isCoin and kind read it on both sides.
	 */
	private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(ThrownGoldenDice.class,
			EntityDataSerializers.f_135028_);
	/**
	 * Carries the server orientation to clients; publish writes it and the client branch of the
	 * tick copies it into rotation.
	 */
	private static final EntityDataAccessor<Quaternionf> ROTATION = SynchedEntityData.m_135353_(ThrownGoldenDice.class,
			EntityDataSerializers.f_268624_);
	/** Negative = cocked, zero = moving, positive = settled face. */
	private static final EntityDataAccessor<Integer> RESULT = SynchedEntityData.m_135353_(ThrownGoldenDice.class,
			EntityDataSerializers.f_135028_);
	/**
	 * True while game time is below readoutUntil; only updateReadoutWindow recomputes it.
	 */
	private static final EntityDataAccessor<Boolean> TIMED_READOUT = SynchedEntityData.m_135353_(ThrownGoldenDice.class,
			EntityDataSerializers.f_135035_);
	/**
	 * Length in game ticks of the readout window opened by publishReadout, also used as the cap
	 * when loading.
	 */
	public static final int READOUT_TICKS = 200;

	/**
	 * Server game time at which the readout window closes, or 0 when no window is open.
	 */
	private long readoutUntil;
	private Quaternionf rotation = new Quaternionf();
	/**
	 * Orientation at the start of the current tick, used as the start point for render
	 * interpolation.
	 */
	private Quaternionf previous = new Quaternionf();
	/**
	 * Axis-angle spin per tick: its direction is the axis and its length is radians per tick.
	 */
	private Vector3f angular = new Vector3f();
	/**
	 * Persisted so the result packet, coin sound and particles happen at most once for this
	 * entity.
	 */
	private boolean resultAnnounced;

	private ItemStack payload = ItemStack.f_41583_;
	private UUID owner;
	private boolean recoverable;
	private int age;
	/**
	 * Consecutive grounded ticks with near-zero motion and spin; drives settling and the cocked
	 * timeout.
	 */
	private int quietTicks;
	private int lerpSteps;
	private Vec3 lerpTarget = Vec3.f_82478_;

	public ThrownGoldenDice(EntityType<? extends ThrownGoldenDice> type, Level level) {
		super(type, level);
	}

	@Override protected void m_8097_() {
		f_19804_.m_135372_(KIND, 0);
		f_19804_.m_135372_(ROTATION, new Quaternionf());
		f_19804_.m_135372_(RESULT, 0);
		f_19804_.m_135372_(TIMED_READOUT, false);
	}

	public boolean isCoin() {
		return f_19804_.m_135370_(KIND) == -1;
	}
	public int kindId() {
		return f_19804_.m_135370_(KIND);
	}
	public DiceKind kind() {
		return DiceKind.fromId(f_19804_.m_135370_(KIND));
	}
	public int resultFace() {
		return f_19804_.m_135370_(RESULT);
	}
	/**
	 * Maps the stored face through the coin or kind value table; returns 0 while moving or cocked
	 * because the face is then not positive.
	 */
	public int result() {
		int face = resultFace();
		return face > 0 ? isCoin() ? GoldenCoinFlip.faceValue(face) : kind().faceValue(face) : 0;
	}
	/**
	 * Requires a live entity and a settled face, and excludes DiceKind.D20_VARIANT_1; the timed
	 * form also needs the window flag.
	 */
	public boolean hasWorldReadout(boolean timed) {
		return m_6084_() && resultFace() > 0 && (isCoin() || kind() != DiceKind.D20_VARIANT_1)
				&& (!timed || f_19804_.m_135370_(TIMED_READOUT));
	}
	public boolean cocked() {
		return f_19804_.m_135370_(RESULT) < 0;
	}
	public boolean settled() {
		return f_19804_.m_135370_(RESULT) != 0;
	}
	public ItemStack displayStack() {
		return new ItemStack(isCoin() ? ModItems.GOLDEN_COIN.get() : kind().item());
	}
	public float worldScale() {
		return isCoin() ? 0.44F : kind().worldScale();
	}
	public Quaternionf renderRotation(float partial) {
		return new Quaternionf(previous).slerp(rotation, partial);
	}
	public Quaternionf orientation() {
		return new Quaternionf(rotation);
	}

	public void launch(Player player, ItemStack aim, DiceKind kind, boolean recoverable) {
		launch(player, aim, kind.ordinal(), recoverable);
	}
	public void launchCoin(Player player, ItemStack aim, boolean recoverable) {
		launch(player, aim, -1, recoverable);
	}

	/**
	 * Stores a one-item copy of the held stack as payload, picks a random orientation of 0 to 6.28
	 * radians per axis, and sets spin of 0.3–0.65, -0.15–0.15 and 0.2–0.5 on x, y and z. The body
	 * starts 0.45 ahead of the eyes and 0.18 below them.
	 */
	private void launch(Player player, ItemStack aim, int kindId, boolean recoverable) {
		payload = aim.m_255036_(1);
		owner = player.m_20148_();
		this.recoverable = recoverable;
		f_19804_.m_135381_(KIND, kindId);
		rotation.rotationXYZ(f_19796_.m_188501_() * 6.28F, f_19796_.m_188501_() * 6.28F, f_19796_.m_188501_() * 6.28F);
		previous.set(rotation);
		angular.set(f_19796_.m_188501_() * 0.35F + 0.3F, f_19796_.m_188501_() * 0.3F - 0.15F,
				f_19796_.m_188501_() * 0.3F + 0.2F);
		Vec3 look = player.m_20154_();
		m_146884_(player.m_146892_().m_82549_(look.m_82490_(0.45)).m_82520_(0.0, -0.18, 0.0));
		if (isCoin()) {
			// Horizontal vector perpendicular to the look direction; looking straight up or down
			// makes it nearly zero, so +X is used instead.
			Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82541_();
			if (right.m_82556_() < 0.01) {
				right = new Vec3(1.0, 0.0, 0.0);
			}
			// Replaces the random spin with a 0.78 rad/tick flip about that sideways axis plus a
			// small 0.09 twist.
			angular.set((float) right.f_82479_ * 0.78F, 0.09F, (float) right.f_82481_ * 0.78F);
		}
		// Launch speed is 0.65 along the look plus 40% of the thrower's velocity, with an extra
		// 0.16 upward for coins.
		m_20256_(look.m_82490_(0.65).m_82549_(player.m_20184_().m_82490_(0.4))
				.m_82520_(0.0, isCoin() ? 0.16 : 0.0, 0.0));
		publish();
	}

	@Override
	protected AABB m_142242_() {
		// The superclass constructor can ask for bounds before field initializers have run, so a
		// null rotation falls back to a fixed 0.36 cube.
		return rotation == null
				? new AABB(m_20185_() - 0.18, m_20186_() - 0.18, m_20189_() - 0.18, m_20185_() + 0.18,
						m_20186_() + 0.18, m_20189_() + 0.18)
				: bodyBounds(rotation).m_82383_(m_20182_());
	}

	private AABB bodyBounds(Quaternionf q) {
		return isCoin() ? GoldenCoinFlip.bounds(q) : kind().bounds(q);
	}

	private int upperFace() {
		return isCoin() ? GoldenCoinFlip.upperFace(rotation) : kind().upperFace(rotation);
	}

	private void updateReadoutWindow() {
		f_19804_.m_135381_(TIMED_READOUT, readoutUntil > m_9236_().m_46467_());
	}

	@Override
	public void m_6478_(MoverType type, Vec3 movement) {
		// After the normal move, position is rebuilt from how far the box centre shifted, so the
		// offset between position and the rotated box is kept.
		Vec3 start = m_20182_();
		Vec3 before = m_20191_().m_82399_();
		super.m_6478_(type, movement);
		Vec3 actual = m_20191_().m_82399_().m_82546_(before);
		m_20343_(start.f_82479_ + actual.f_82479_, start.f_82480_ + actual.f_82480_, start.f_82481_ + actual.f_82481_);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Captured before any rotation change so renderRotation blends from last tick's
		// orientation.
		previous.set(rotation);
		if (m_9236_().f_46443_) {
			if (lerpSteps > 0) {
				// Covers 1/lerpSteps of the remaining distance; with 3 steps that is a third, then
				// half, then the rest.
				m_146884_(m_20182_().m_165921_(lerpTarget, 1.0 / lerpSteps));
				lerpSteps--;
			}
			rotation.set(f_19804_.m_135370_(ROTATION));
			m_20011_(m_142242_());
			return;
		}

		age++;
		// Bodies that fall 16 blocks below the minimum build height are removed.
		if (m_20186_() < m_9236_().m_141937_() - 16) {
			m_146870_();
			return;
		}
		// On expiry a recoverable payload is dropped as an item, retried every 20 ticks until the
		// level accepts it; otherwise the body just disappears.
		if (age >= 6000) {
			if (recoverable && !payload.m_41619_()) {
				if (age % 20 != 0) {
					return;
				}
				ItemEntity donated = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), payload.m_41777_());
				if (!m_9236_().m_7967_(donated)) {
					return;
				}
			}
			payload = ItemStack.f_41583_;
			m_146870_();
			return;
		}

		// Grounded when the box moved 0.015 down would collide.
		boolean grounded = !m_9236_().m_45756_(this, m_20191_().m_82386_(0.0, -0.015, 0.0));
		// A supported settled body skips all physics; it only keeps the readout flag current and
		// holds velocity at zero.
		if (settled() && grounded) {
			if (f_19804_.m_135370_(TIMED_READOUT)) {
				updateReadoutWindow();
			}
			m_20256_(Vec3.f_82478_);
			return;
		}
		// Settled but no longer supported: the result, quiet count and readout are cleared so it
		// tumbles again; resultAnnounced stays set, so a later settle sends no second packet.
		if (settled()) {
			f_19804_.m_135381_(RESULT, 0);
			quietTicks = 0;
			readoutUntil = 0L;
			updateReadoutWindow();
		}

		// Gravity is 0.035 per tick unless disabled, then 1% drag; water adds 0.8 damping, 0.02
		// buoyancy and spin loss.
		Vec3 motion = m_20184_().m_82520_(0.0, m_20068_() ? 0.0 : -0.035, 0.0).m_82490_(0.99);
		if (m_20069_()) {
			motion = motion.m_82490_(0.8).m_82520_(0.0, 0.02, 0.0);
			angular.mul(0.85F);
		}
		// Substeps keep each move near 0.1 blocks: a length of 0.35 gives 4; a length of 2.0 gives
		// 16, and the clamp to 1.6 then makes each substep 0.1.
		int substeps = Mth.m_14045_((int) Math.ceil(motion.m_82553_() / 0.1), 1, 16);
		boolean clampedMotion = motion.m_82553_() > 1.6;
		motion = clampedMotion ? motion.m_82541_().m_82490_(1.6) : motion;
		boolean foundGround = false;
		boolean collided = false;
		for (int step = 0; step < substeps; step++) {
			Vec3 start = motion.m_82490_(1.0 / substeps);
			Vec3 before = m_20182_();
			m_6478_(MoverType.SELF, start);
			Vec3 actual = m_20182_().m_82546_(before);
			// An axis counts as blocked when the actual move differs from the requested one by
			// more than 1e-6.
			boolean blockedX = Math.abs(actual.f_82479_ - start.f_82479_) > 1.0e-6;
			boolean blockedY = Math.abs(actual.f_82480_ - start.f_82480_) > 1.0e-6;
			boolean blockedZ = Math.abs(actual.f_82481_ - start.f_82481_) > 1.0e-6;
			if (blockedX || blockedY || blockedZ) {
				collided = true;
				foundGround |= blockedY && start.f_82480_ < 0.0;
				// Walls reverse horizontal motion at 45%; floors and ceilings reverse vertical
				// motion at 32% only above 0.065, so -0.2 becomes 0.064 while small bounces stop.
				motion = new Vec3(blockedX ? -motion.f_82479_ * 0.45 : motion.f_82479_,
						blockedY ? (Math.abs(motion.f_82480_) > 0.065 ? -motion.f_82480_ * 0.32 : 0.0) : motion.f_82480_,
						blockedZ ? -motion.f_82481_ * 0.45 : motion.f_82481_);
				// Once a downward block is seen, every later collision in the same tick also
				// applies 0.82 friction to horizontal motion and spin.
				if (foundGround) {
					motion = motion.m_82542_(0.82, 1.0, 0.82);
					angular.mul(0.82F);
				}
				if (blockedX || blockedZ) {
					// Wall hits turn tangential motion into spin before damping it.
					angular.add((float) motion.f_82481_ * 0.4F, 0.06F, (float) -motion.f_82479_ * 0.4F).mul(0.85F);
				}
			}
		}
		grounded = foundGround || !m_9236_().m_45756_(this, m_20191_().m_82386_(0.0, -0.015, 0.0));

		float speed = angular.length();
		if (speed > 1.0e-5) {
			// Turns the spin vector into a rotation of that many radians about its axis, applied
			// on the left in world space; rotateOnSupport may reject it.
			Quaternionf delta = new Quaternionf().rotationAxis(speed, new Vector3f(angular).normalize());
			rotateOnSupport(delta.mul(rotation).normalize(), grounded);
		}
		angular.mul(grounded ? 0.86F : 0.993F);
		if (grounded) {
			motion = motion.m_82542_(0.88, 1.0, 0.88);
		}
		// Quiet means squared speed below 0.0005 and squared spin below 0.0016 (0.04 rad/tick).
		if (grounded && motion.m_82556_() < 0.0005 && angular.lengthSquared() < 0.0016) {
			quietTicks++;
		} else {
			quietTicks = 0;
		}
		// From the fifth quiet tick the body moves 35% toward its resting orientation each tick;
		// once within a dot product of 0.9999 it snaps there, and both moves must clear collision
		// before the face is recorded.
		if (quietTicks >= 5) {
			Quaternionf resting = isCoin() ? GoldenCoinFlip.resting(rotation) : kind().resting(rotation);
			if (rotateOnSupport(new Quaternionf(rotation).slerp(resting, 0.35F), true)
					&& Math.abs(rotation.dot(resting)) > 0.9999F && rotateOnSupport(resting, true)) {
				angular.zero();
				motion = Vec3.f_82478_;
				f_19804_.m_135381_(RESULT, upperFace());
				if (hasWorldReadout(false)) {
					publishReadout();
				}
			}
			// After 80 quiet ticks without a face the body is stopped and marked cocked with -1,
			// which also counts as settled.
			if (!settled() && quietTicks >= 80) {
				angular.zero();
				motion = Vec3.f_82478_;
				f_19804_.m_135381_(RESULT, -1);
			}
		}
		m_20256_(motion);
		publish();

		// Collision sounds play at most every fourth tick and only while squared speed exceeds
		// 0.0025.
		if (collided && f_19797_ % 4 == 0 && motion.m_82556_() > 0.0025) {
			m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
					isCoin() ? SoundEvents.f_144120_ : SoundEvents.f_12446_, SoundSource.NEUTRAL, 0.22F,
					1.5F + f_19796_.m_188501_() * 0.3F);
		}
	}

	private void publishReadout() {
		if (m_9236_() instanceof ServerLevel level) {
			// Each call reopens the window, but the packet, sound and particles below happen only
			// the first time.
			readoutUntil = level.m_46467_() + READOUT_TICKS;
			updateReadoutWindow();
			if (resultAnnounced) {
				return;
			}
			resultAnnounced = true;
			// The packet carries the dimension, a fresh random id, this entity and its owner, the
			// game time, a point 0.14 above the box top, the kind id and the face.
			new PacketGoldenDiceResult(level.m_46472_().m_135782_(), UUID.randomUUID(),
					PacketGoldenDiceResult.Source.THROWN, m_20148_(), owner, level.m_46467_(),
					new Vec3(m_20185_(), m_20191_().f_82292_ + 0.14, m_20189_()), kindId(), resultFace())
					.send(level, m_20182_());
			if (isCoin()) {
				level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_144120_,
						SoundSource.NEUTRAL, 0.32F, 1.85F);
				level.m_8767_(ParticleTypes.f_175828_, m_20185_(), m_20191_().f_82292_ + 0.025,
						m_20189_(), 5, 0.095, 0.018, 0.095, 0.012);
			}
		}
	}

	/**
	 * Tries an orientation and, when grounded, raises or lowers the body so its new lowest point
	 * stays on the old box bottom: with the bottom at 64.0 and new relative bounds starting at
	 * -0.25, y becomes 64.25. If the slightly shrunk box overlaps anything, the old orientation
	 * and height are restored, spin is cut to 60%, and false is returned.
	 */
	private boolean rotateOnSupport(Quaternionf next, boolean grounded) {
		Quaternionf old = new Quaternionf(rotation);
		double oldY = m_20186_();
		double lowest = m_20191_().f_82289_;
		rotation.set(next);
		// When supported, keep the rotated body's lowest point on the previous support plane.
		double y = grounded ? lowest - bodyBounds(rotation).f_82289_ : oldY;
		m_6034_(m_20185_(), y, m_20189_());
		if (m_9236_().m_45756_(this, m_20191_().m_82406_(1.0e-5))) {
			return true;
		}
		rotation.set(old);
		m_6034_(m_20185_(), oldY, m_20189_());
		angular.mul(0.6F);
		return false;
	}

	private void publish() {
		// Passes a fresh copy so later in-place changes to rotation do not alter the stored value.
		f_19804_.m_135381_(ROTATION, new Quaternionf(rotation));
	}

	@Override
	public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
		lerpTarget = new Vec3(x, y, z);
		// A teleport jumps on the next tick; at least one step keeps the division in the client
		// tick defined.
		lerpSteps = teleport ? 1 : Math.max(1, steps);
	}

	@Override
	public boolean m_6087_() {
		return m_6084_();
	}

	@Override
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		// Ignores spectators, moving bodies and players more than 4 blocks away (squared distance
		// 16); a cocked body can be picked up.
		if (player.m_5833_() || !settled() || player.m_20280_(this) > 16.0) {
			return InteractionResult.PASS;
		}
		if (!m_9236_().f_46443_) {
			if (recoverable) {
				// Adding to the inventory shrinks the payload; any leftover keeps the entity and
				// fails the interaction.
				player.m_150109_().m_36054_(payload);
				if (!payload.m_41619_()) {
					return InteractionResult.FAIL;
				}
			}
			m_146870_();
		}
		return InteractionResult.m_19078_(m_9236_().f_46443_);
	}

	@Override
	public Component m_7755_() {
		Component item = displayStack().m_41786_();
		if (cocked()) {
			return Component.m_237110_("entity.goeticlegacy.thrown_golden_dice.cocked", item);
		}
		// Coins show the raw number, dice use their kind's label, and a moving body shows only the
		// item name.
		return settled() ? Component.m_237110_("entity.goeticlegacy.thrown_golden_dice.result", item,
				isCoin() ? Integer.toString(result()) : kind().valueLabel(result())) : item;
	}

	@Override
	public boolean m_6052_() {
		return settled();
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		// Coins save version 2 and dice version 1; ReadoutUntil is written only while the window
		// is open.
		tag.m_128405_("DiceVersion", isCoin() ? 2 : 1);
		tag.m_128405_("Kind", kindId());
		tag.m_128405_("Result", f_19804_.m_135370_(RESULT));
		tag.m_128365_("Payload", payload.m_41739_(new CompoundTag()));
		tag.m_128379_("Recoverable", recoverable);
		tag.m_128405_("Age", age);
		tag.m_128379_("ResultAnnounced", resultAnnounced);
		if (readoutUntil > m_9236_().m_46467_()) {
			tag.m_128356_("ReadoutUntil", readoutUntil);
		}
		if (owner != null) {
			tag.m_128362_("Owner", owner);
		}
		tag.m_128350_("Qx", rotation.x);
		tag.m_128350_("Qy", rotation.y);
		tag.m_128350_("Qz", rotation.z);
		tag.m_128350_("Qw", rotation.w);
		tag.m_128350_("Wx", angular.x);
		tag.m_128350_("Wy", angular.y);
		tag.m_128350_("Wz", angular.z);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		int element = tag.m_128451_("Kind");
		// Dice ids are normalised through DiceKind.fromId; -1 is kept as the coin marker.
		f_19804_.m_135381_(KIND, element == -1 ? element : DiceKind.fromId(element).ordinal());
		payload = ItemStack.m_41712_(tag.m_128469_("Payload"));
		// A payload that does not match the coin or dice kind is discarded, and any kept payload
		// is forced to one item.
		if (isCoin() ? !payload.m_150930_(ModItems.GOLDEN_COIN.get())
				: !(payload.m_41720_() instanceof GoldenDiceItem aim) || aim.kind() != kind()) {
			payload = ItemStack.f_41583_;
		}
		if (!payload.m_41619_()) {
			payload.m_41764_(1);
		}
		recoverable = tag.m_128471_("Recoverable");
		// Clamping to 5999 lets an expired body reach the expiry branch on its first tick after
		// loading.
		age = Mth.m_14045_(tag.m_128451_("Age"), 0, 5999);
		owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;

		rotation.set(tag.m_128457_("Qx"), tag.m_128457_("Qy"), tag.m_128457_("Qz"), tag.m_128457_("Qw"));
		float length = rotation.lengthSquared();
		// Non-finite or near-zero quaternions become the identity; others are normalised.
		if (!rotation.isFinite() || !Float.isFinite(length) || length < 1.0e-4F) {
			rotation.identity();
		} else {
			rotation.normalize();
		}
		angular.set(tag.m_128457_("Wx"), tag.m_128457_("Wy"), tag.m_128457_("Wz"));
		// Non-finite spin or spin above 2 rad/tick is discarded.
		if (!angular.isFinite() || angular.lengthSquared() > 4.0F) {
			angular.zero();
		}

		int stored = tag.m_128451_("Result");
		resultAnnounced = tag.m_128471_("ResultAnnounced") || stored > 0;
		boolean stable = isCoin() ? GoldenCoinFlip.validFace(stored)
				: stored >= 1 && stored <= kind().sides();
		// A stored face is not trusted: a valid one is recomputed from the loaded rotation, -1
		// stays cocked, and any other value means moving; any positive stored value also marks the
		// result as announced.
		f_19804_.m_135381_(RESULT, stored == -1 ? -1 : stable ? upperFace() : 0);
		// The restored window is capped at now plus READOUT_TICKS; a missing tag reads as 0 and
		// leaves it closed.
		readoutUntil = hasWorldReadout(false)
				? Math.min(tag.m_128454_("ReadoutUntil"), m_9236_().m_46467_() + READOUT_TICKS)
				: 0L;
		updateReadoutWindow();
		// Aligns previous with the loaded rotation and rebuilds the box from it before publishing.
		previous.set(rotation);
		m_20011_(m_142242_());
		publish();
	}
}
