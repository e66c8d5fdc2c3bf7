/*
 * Keeps a per-entity death-visual record as a compound tag under TAG in the entity's persistent
 * data, and derives per-frame animation values from it. observe creates the record while the
 * entity is dead or dying and removes it once the entity is seen alive again; confirm never
 * overwrites an existing record, and firstProjection removes records that carry neither flag.
 * frame turns the stored start tick and seed into age, burst and dissolve, pose adds a jitter, and
 * admit limits death-visual renders per frame. beginFrame resets that count at the start of each
 * render tick.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side death visual latch, stored in the entity's persistent data.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidDeathVisuals {
	private static final String TAG = "goeticlegacy_void_visual_death";
	public static final int DURATION_TICKS = 12;
	// Per-frame cap on death-visual renders; past it an entity's death visual is suppressed.
	private static final int MAX_RENDER_CALLS = 32;
	private static int renderCalls;

	private VoidDeathVisuals() {
	}

	public static void confirm(LivingEntity entity) {
		if (!entity.m_9236_().f_46443_) return;
		CompoundTag parent = entity.getPersistentData();
		// Keeps an existing record, so start and seed come from the first confirm.
		if (parent.m_128441_(TAG)) return;
		CompoundTag state = new CompoundTag();
		state.m_128379_("marked", VoidMarkVisuals.activeForDeath(entity));
		state.m_128379_("authorityKnown", VoidMarkVisuals.authorityKnown(entity));
		state.m_128405_("start", entity.f_19797_);
		// Derived from the entity's UUID, so the same entity always gets the same seed.
		state.m_128405_("seed", entity.m_20148_().hashCode());
		parent.m_128365_(TAG, state);
	}

	public static boolean latched(LivingEntity entity) {
		return entity.m_9236_().f_46443_
			&& entity.getPersistentData().m_128469_(TAG).m_128471_("marked");
	}

	public static void firstProjection(LivingEntity entity) {
		CompoundTag state = entity.getPersistentData().m_128469_(TAG);
		// Removes the record only when it exists and has neither flag set.
		if (state.m_128456_() || state.m_128471_("marked") || state.m_128471_("authorityKnown")) return;
		entity.getPersistentData().m_128473_(TAG);
	}

	/**
	 * Latches the death visual while the entity is dead or dying, and drops the latch once the
	 * same entity is seen alive again after having been seen dead.
	 */
	public static void observe(LivingEntity entity) {
		if (!entity.m_9236_().f_46443_) return;
		CompoundTag parent = entity.getPersistentData();
		if (entity.m_21224_() || entity.f_20919_ > 0) {
			confirm(entity);
			CompoundTag data = parent.m_128469_(TAG);
			data.m_128379_("seenDead", true);
			parent.m_128365_(TAG, data);
		} else if (parent.m_128469_(TAG).m_128471_("seenDead")) {
			// Alive again after being seen dead: drop the latch.
			parent.m_128473_(TAG);
		}
	}

	public record Frame(boolean present, float tick, float burst, float dissolve, int seed) {
		public boolean finished() {
			return present && tick >= DURATION_TICKS;
		}
	}

	public static Frame frame(LivingEntity entity, float partial) {
		CompoundTag state = entity.getPersistentData().m_128469_(TAG);
		if (!state.m_128471_("marked")) return new Frame(false, 0.0F, 0.0F, 0.0F, 0);
		// Clamped at zero. For example, start 100, tick count 105 and partial 0.5 give an age of
		// 5.5.
		float age = Math.max(0.0F, entity.f_19797_ - state.m_128451_("start") + partial);
		int seed = state.m_128451_("seed");
		// The step changes at two rates. For age 5.5, floor(7.205) + floor(3.135) gives 10.
		int step = (int) Math.floor(age * 1.31F) + (int) Math.floor(age * 0.57F);
		// Multiplication binds tighter than XOR, so the step is multiplied before it is mixed into
		// the seed.
		int noise = seed ^ step * 0x045D9F3B;
		noise ^= noise >>> 16;
		// Ranges from 1.35 to 1.65, taken from bits 8 to 15 of the mixed value.
		float burst = 1.35F + 0.30F * ((noise >>> 8) & 255) / 255.0F;
		// Stays at 0 until age 1.2 and reaches 1 at age 11.4. At age 5.5 the input is 0.4216,
		// which smooths to about 0.383.
		float dissolve = smooth((age - 1.20F) / 10.20F);
		return new Frame(true, age, burst, dissolve, seed);
	}

	private static float smooth(float x) {
		x = Math.max(0.0F, Math.min(1.0F, x));
		return x * x * (3.0F - 2.0F * x);
	}

	public static boolean admit(LivingEntity entity) {
		CompoundTag data = entity.getPersistentData().m_128469_(TAG);
		if (data.m_128471_("suppressed")) return false;
		// The 33rd call in a frame marks its entity as suppressed, and the entity stays suppressed
		// until its record is removed.
		if (++renderCalls <= MAX_RENDER_CALLS) return true;
		data.m_128379_("suppressed", true);
		entity.getPersistentData().m_128365_(TAG, data);
		return false;
	}

	/** Stepped sideways jitter, scaled by the burst and the entity's width. */
	public static void pose(PoseStack poses, LivingEntity entity, Frame frame) {
		float slot = (float) Math.floor(frame.tick() * 1.31F) + (float) Math.floor(frame.tick() * 0.57F);
		// Uses the same stepping and mixing as frame, but takes the low byte, which maps to a
		// range of -1 to 1.
		int hash = frame.seed() ^ (int) slot * 0x045D9F3B;
		hash ^= hash >>> 16;
		// burst is capped at 1, and frame always gives at least 1.35, so a marked entity of width
		// 0.6 moves up to ±0.066.
		float jerk = ((hash & 255) / 127.5F - 1.0F) * Math.min(1.0F, frame.burst()) * entity.m_20205_() * 0.11F;
		poses.m_252880_(jerk, 0.0F, 0.0F);
	}

	@SubscribeEvent
	public static void beginFrame(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.START) renderCalls = 0;
	}
}
