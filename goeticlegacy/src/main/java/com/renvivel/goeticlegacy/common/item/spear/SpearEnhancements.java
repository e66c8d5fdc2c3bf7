/*
 * Connects spear effects to the running server: each ServerLevel gets a lazily created
 * SpearEnhancementState keyed by identity, and lanes and marks are written through it. A level
 * tick handler expires entries, discards empty states, and every fourth tick pulls nearby living
 * entities toward lanes. A movement modifier under a fixed UUID is set or removed while a wind
 * spear charges. State is dropped on level unload, on server stop, and per entity through forget.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Side effects shared by the enhanced spear kinds. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SpearEnhancements {
	/**
	 * Identity keys give each level object its own state. An entry lives until the tick handler
	 * finds it empty, the level unloads or the server stops.
	 */
	private static final Map<ServerLevel, SpearEnhancementState> WORLDS =
			new IdentityHashMap<>();
	/**
	 * The fixed id lets the modifier be found and replaced each tick instead of stacking.
	 */
	private static final UUID WIND_SPEED =
			UUID.fromString("67058475-53be-4a09-9bda-498df4a906c2");

	private SpearEnhancements() {}

	private static SpearEnhancementState state(ServerLevel level) {
		return WORLDS.computeIfAbsent(level, ignored -> new SpearEnhancementState());
	}

	static boolean marked(ServerLevel level, LivingEntity owner, LivingEntity victim) {
		// Uses get rather than state(), so a read never creates a state for a level.
		var state = WORLDS.get(level);
		return state != null && state.marked(owner.m_20148_(), victim.m_20148_(), level.m_46467_());
	}

	static void divineHit(ServerLevel level, LivingEntity owner, LivingEntity victim) {
		if (!victim.m_6084_()) return;
		state(level).divineHit(owner.m_20148_(), victim.m_20148_(), level.m_46467_());
		// Eight particles are sent at the victim's position whether the call set or cleared the
		// mark.
		level.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(), victim.m_20227_(0.6D), victim.m_20189_(),
				8, 0.2D, 0.35D, 0.2D, 0.025D);
	}

	static void windLane(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to) {
		// Stage comes from SpearEnhancementMath.windStage when the owner passes the first check,
		// otherwise it is 1. windLaneLife turns the stage into a lifetime, which addLane clamps to
		// 60..100 ticks.
		int stage = owner.m_6117_() ? SpearEnhancementMath.windStage(owner.m_21252_())
				: 1;
		state(level).addLane(owner.m_20148_(), from, to, level.m_46467_(),
				SpearEnhancementMath.windLaneLife(stage));
	}

	public static void updateWindSpeed(LivingEntity user) {
		AttributeInstance speed = user.m_21051_(Attributes.f_22279_);
		if (speed == null) return;
		// Charging needs the WIND kind of EnhancedSpearItem as the user's current item plus the
		// three entity checks. Otherwise the target bonus is 0.
		boolean charging = user.m_6084_() && !user.m_5833_() && user.m_6117_() &&
				user.m_21211_().m_41720_() instanceof EnhancedSpearItem spear &&
				spear.kind() == EnhancedSpearItem.Kind.WIND;
		double target = charging ? SpearEnhancementMath.windSpeedBonus(
				SpearEnhancementMath.windStage(user.m_21252_())) : 0D;
		AttributeModifier current = speed.m_22111_(WIND_SPEED);
		// Returns early when the present modifier already equals the target, so a steady charge is
		// not re-added every tick.
		if (current != null && current.m_22218_() == target) return;
		// Removal comes before adding, so at most one modifier with this id exists. With a target
		// of 0, the removal alone clears the bonus.
		speed.m_22120_(WIND_SPEED);
		if (target > 0D) speed.m_22118_(new AttributeModifier(WIND_SPEED,
				"Wind spear charge", target, AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	static void clearWindSpeed(LivingEntity user) {
		AttributeInstance speed = user.m_21051_(Attributes.f_22279_);
		if (speed != null) speed.m_22120_(WIND_SPEED);
	}

	static void windTick(ServerLevel level, LivingEntity user, Vec3 step) {
		if (!(user instanceof Player) || user.m_5833_()) return;
		// Only players qualify, the step test must exceed 0.025, and only ticks divisible by 4
		// count. addLane then allows each owner one lane per 10 ticks, so attempts at 0, 4, 8 and
		// 12 yield lanes at 0 and 12.
		if (step.m_82526_(user.m_20154_()) > 0.025D && level.m_46467_() % 4L == 0L) {
			Vec3 eye = user.m_146892_();
			windLane(level, user, eye, SpearCombat.clippedEnd(level, user, 6.0D));
		}
	}

	public static void forget(LivingEntity entity) {
		// Checks containsKey so that forgetting never creates a state for a level.
		if (entity.m_9236_() instanceof ServerLevel level && WORLDS.containsKey(level)) {
			WORLDS.get(level).forget(entity.m_20148_());
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.LevelTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
		var state = WORLDS.get(level);
		if (state == null) return;
		long now = level.m_46467_();
		// Expiry runs every tick, so an emptied state and its level entry are dropped promptly.
		state.expire(now);
		if (state.empty()) {
			WORLDS.remove(level);
			return;
		}
		// Pulls are applied only on every fourth tick.
		if (now % 4L != 0L) return;
		// Tracks victims already pulled in this pass, so overlapping lanes move each entity once
		// per pass.
		Set<UUID> influenced = new HashSet<>();
		for (var lane : state.lanes()) {
			Player owner = level.m_46003_(lane.owner());
			// A lane whose owner is not a player found in this level, or who fails the checks, is
			// skipped but kept until it expires.
			if (owner == null ||
					owner.m_9236_() != level || !owner.m_6084_() || owner.m_5833_()) continue;
			// The search box covers the lane segment grown by 1.5 blocks, matching the 1.5
			// distance test below.
			var search = new AABB(lane.from(), lane.to()).m_82400_(1.5D);
			for (LivingEntity victim : level.m_6443_(LivingEntity.class, search,
					entity -> SpearCombat.canHitEntity(owner, entity) && !owner.m_7307_(entity))) {
				Vec3 center = victim.m_20191_().m_82399_();
				Vec3 nearest = SpearEnhancementMath.nearestOnLane(center, lane.from(), lane.to());
				Vec3 toLane = nearest.m_82546_(center);
				// The squared distance must be at most 2.25. Below 0.015 the entity sits almost on
				// the lane and is left alone.
				if (toLane.m_82556_() > 1.5D * 1.5D || toLane.m_82556_() < 0.015D) continue;
				if (!SpearCombat.unobstructed(level, nearest, center, owner)) continue;
				if (influenced.contains(victim.m_20148_())) continue;
				// Posts an AttackEntityEvent with the owner attacking the victim. If a listener
				// cancels it, the victim is not pulled.
				if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(owner, victim))) continue;
				influenced.add(victim.m_20148_());
				double resistance = victim.m_21133_(Attributes.f_22278_);
				// The 0.16 pull toward the lane scales by 1 minus the attribute value, floored at
				// 0. A value of 0.25 gives 0.12, and 1 or more gives no pull.
				Vec3 impulse = toLane.m_82541_().m_82490_(0.16D * Math.max(0D, 1D - resistance));
				victim.m_5997_(impulse.f_82479_, impulse.f_82480_, impulse.f_82481_);
				victim.f_19864_ = true;
			}
		}
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) WORLDS.remove(level);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		WORLDS.clear();
	}
}
