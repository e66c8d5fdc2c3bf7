/*
 * Lets a mob that is attacking a sage turn on one of that sage's tower weak-point nodes. select
 * returns either the primary target or a node, and records the node as candidate. observeTarget
 * then makes the candidate selected only if the mob actually took it as target. A full search runs
 * at most every 40 ticks. It first keeps the selected node if it is still legal, within 6 blocks
 * and reachable, and otherwise tries weak points nearest first. Between searches only the selected
 * node is reused. clear drops the selection and, when the mob's target or its m_21188_ entity is
 * that node, resets them.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabNode;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class SageTowerTargetSelection {
	/**
	 * selected is the node the mob confirmed as its target. candidate is the node offered by the
	 * last select and lasts only until the next observeTarget.
	 */
	private UUID selected, candidate;
	private long nextSelection;

	public LivingEntity select(Mob attacker, LivingEntity primary) {
		// Resetting candidate on every call keeps a stale offer from being promoted.
		candidate = null;
		if (!(attacker.m_9236_() instanceof ServerLevel level)) return primary;
		LivingEntity current = attacker.m_5448_();
		// A target other than the sage and not our node came from elsewhere and is returned
		// without clearing anything.
		if (current != null && current != primary
				&& !current.m_20148_().equals(selected)) return current;
		if (!(primary instanceof SageEntity sage)
				|| !(attacker instanceof PathfinderMob)
				|| attacker.m_21525_() || !attacker.m_6084_()
				|| primary.m_9236_() != level || attacker.m_7307_(primary)
				|| primary.m_7307_(attacker) || !hasAttack(attacker)) {
			clear(attacker);
			return primary;
		}
		EncounterPrefabRequest request = sage.towerEncounter().request();
		PrefabJobRuntime runtime = PrefabJobRuntime.active();
		SageArcaneTowerService service = runtime == null ? null : runtime.arcaneTowers();
		EncounterPrefabService.Snapshot snapshot = service == null || request == null
				? null : service.towerSnapshot(request.towerId());
		// The snapshot must carry exactly the sage's own request, so a replaced or unavailable
		// tower drops the selection.
		if (snapshot == null || !snapshot.available()
				|| !snapshot.request().equals(request)) {
			clear(attacker);
			return primary;
		}
		// Before the next search is due, only the selected node can be returned. If it is gone or
		// illegal, primary is used until the search runs.
		if (level.m_46467_() < nextSelection) {
			if (selected != null && level.m_8791_(selected)
					instanceof SageArcaneTowerNodeEntity node
					&& legal(attacker, sage, node, service)) {
				candidate = node.m_20148_();
				return node;
			}
			clear(attacker);
			return primary;
		}
		// The timer is set before the search, so a search that finds nothing also waits 40 ticks.
		nextSelection = level.m_46467_() + 40L;
		UUID checked = null;
		// 36.0 is a squared distance, 6 blocks. checked keeps a retained node that failed
		// reachability from being tested again in the loop.
		if (selected != null && level.m_8791_(selected)
				instanceof SageArcaneTowerNodeEntity retained
				&& legal(attacker, sage, retained, service)
				&& attacker.m_20280_(retained) <= 36.0) {
			checked = retained.m_20148_();
			if (reachable(attacker, retained)) {
				candidate = checked;
				return retained;
			}
		}
		// Sorted by squared distance from the attacker to each anchor's block centre, so the
		// nearest legal, reachable weak point wins.
		for (EncounterPrefabNode.Binding point : snapshot.weakPoints().stream()
				.sorted(Comparator.comparingDouble(point ->
						attacker.m_20238_(Vec3.m_82512_(point.anchor())))).toList()) {
			if (point.entityId() == null || !(level.m_8791_(point.entityId())
					instanceof SageArcaneTowerNodeEntity node)
					|| node.m_20148_().equals(checked)
					|| !legal(attacker, sage, node, service)
					|| !reachable(attacker, node)) continue;
			candidate = node.m_20148_();
			return node;
		}
		clear(attacker);
		return primary;
	}

	private static boolean reachable(Mob attacker, SageArcaneTowerNodeEntity node) {
		// Ranged attackers need only pass the sensing check. Melee attackers pass within 1.5
		// blocks (2.25 squared) when sensed, or else need a path that reaches the node.
		if (attacker instanceof RangedAttackMob) {
			return attacker.m_21574_().m_148306_(node);
		}
		if (attacker.m_20280_(node) <= 2.25
				&& attacker.m_21574_().m_148306_(node)) return true;
		PathNavigation navigation = attacker.m_21573_();
		Path path = navigation.m_6570_(node, 0);
		return path != null && path.m_77403_();
	}

	public void observeTarget(Mob attacker, LivingEntity proposed) {
		LivingEntity actual = attacker.m_5448_();
		// Promotion needs both the candidate match and the mob actually targeting it. A mob still
		// targeting the selected node keeps it, and any other target drops it.
		if (proposed.m_20148_().equals(candidate) && actual == proposed) {
			selected = proposed.m_20148_();
		} else if (actual == null || !actual.m_20148_().equals(selected)) {
			selected = null;
		}
		candidate = null;
	}

	private static boolean hasAttack(Mob mob) {
		AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
		return mob instanceof RangedAttackMob
				|| attack != null && attack.m_22135_() > 0.0;
	}

	private static boolean legal(Mob attacker, SageEntity sage,
			SageArcaneTowerNodeEntity node, SageArcaneTowerService service) {
		// A legal node is a live weak point owned by this sage and available in the service. It
		// must be allied with the attacker in neither direction and attackable by it.
		return node.role() == SageArcaneTowerNodeEntity.Role.WEAK_POINT
				&& node.m_6084_() && sage.m_20148_().equals(node.ownerId())
				&& service.nodeAvailable(node) && !attacker.m_7307_(node)
				&& !node.m_7307_(attacker) && attacker.m_6779_(node);
	}

	public void clear(Mob attacker) {
		candidate = null;
		if (selected != null && attacker.m_5448_() != null
				&& selected.equals(attacker.m_5448_().m_20148_())) {
			attacker.m_6710_(null);
			attacker.m_21561_(false);
			attacker.m_21573_().m_26573_();
			// If the target is still the node after being set to null, selected is kept so that a
			// later clear can try again.
			if (attacker.m_5448_() != null && selected.equals(attacker.m_5448_().m_20148_())) {
				return;
			}
		}
		if (selected != null && attacker.m_21188_() != null
				&& selected.equals(attacker.m_21188_().m_20148_())) {
			attacker.m_6703_(null);
		}
		selected = null;
	}
}
