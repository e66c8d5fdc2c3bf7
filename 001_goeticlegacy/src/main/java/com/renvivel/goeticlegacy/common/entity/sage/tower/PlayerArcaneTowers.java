/*
 * Tracks player-owned arcane towers from summoning to removal. Each request is kept in the
 * persisted PlayerTowerData, keyed by tower id, and building is handed to the tower and prefab
 * services. summon picks and reserves sites; tick then preflights pending entries every fifth
 * tick, commits the acceptable ones, and drops entries whose snapshot reports STOPPED or whose
 * preparation window lapses. validate, mayOccupy and mayCommit answer ownership questions for a
 * request. Once a tower is built, heal, protects, damageMultiplier and summonServants read the
 * same entries to give the owner benefits.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.sage.GroundPortalSummonPlanner;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** Server-only arcane towers owned by players, with their own persistence and prefab lifecycle. */
public final class PlayerArcaneTowers {
	/**
	 * Most towers a player may hold at once; when capacityUsed reports this full value, summon
	 * creates none.
	 */
	public static final int LIMIT = 4;
	/**
	 * Lifetime in ticks for towers that are not permanent, added to the level time at summoning to
	 * form expiresAtGameTime.
	 */
	public static final int LIFETIME = 1_200;
	public static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "encounters/player_arcane_tower");
	/**
	 * Template hash that every player tower request must carry; isPlayerTower rejects any other
	 * value.
	 */
	private static final String HASH = "f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f";
	/**
	 * Tower modes; one is picked at random for each summoned tower, and isPlayerTower accepts only
	 * these.
	 */
	private static final String[] MODES = {"HEAL", "LOCK", "ATTACK", "SUMMON"};

	private final MinecraftServer server;
	private final SageArcaneTowerService towers;
	private final EncounterPrefabService prefabs;
	private final PlayerTowerData data;
	private final PlayerTowerSummoning summoning;

	/**
	 * Loads the persisted entries and registers the player template by copying every field of the
	 * sage tower permit except the template id, which becomes TEMPLATE.
	 */
	PlayerArcaneTowers(MinecraftServer server, SageArcaneTowerService towers, EncounterPrefabService prefabs) {
		this.server = server;
		this.towers = towers;
		this.prefabs = prefabs;
		this.data = PlayerTowerData.get(server);
		this.summoning = new PlayerTowerSummoning(this, towers);
		EncounterPrefabService.TemplatePermit base = SageArcaneTowerTemplate.permit(Long.MAX_VALUE);
		prefabs.registerTemplate(new EncounterPrefabService.TemplatePermit(TEMPLATE, base.source(), base.localCore(), base.localOrb(),
				base.maxLifetimeTicks(), base.minimumBuildMultiplier(), base.maximumBuildMultiplier(),
				base.blockOrder(), base.localWeakPoints()));
	}

	/**
	 * A request counts as a player tower only with this template id and hash, no rotation or
	 * mirror, and a mode from MODES; entry and configureCore refuse anything else.
	 */
	public static boolean isPlayerTower(EncounterPrefabRequest request) {
		return TEMPLATE.equals(request.templateId()) && HASH.equals(request.templateHash())
				&& request.rotation() == Rotation.NONE && request.mirror() == Mirror.NONE
				&& List.of(MODES).contains(request.mode());
	}

	/**
	 * Returns the stored entry only when the request equals the stored one and still qualifies, so
	 * an altered request that reuses a tower id gets null.
	 */
	PlayerTowerData.Entry entry(EncounterPrefabRequest request) {
		PlayerTowerData.Entry entry = data.entries.get(request.towerId());
		return entry != null && entry.request.equals(request) && isPlayerTower(request) ? entry : null;
	}

	List<EncounterPrefabRequest> requests() {
		return data.entries.values().stream().map(entry -> entry.request).toList();
	}

	/**
	 * Counts the distinct tower ids this player holds; if the prefab service reports unclaimed
	 * owner receipts for the player given these ids, the player is treated as full.
	 */
	public int capacityUsed(ServerPlayer player) {
		Set<UUID> ids = data.entries.values().stream().filter(entry -> entry.request.ownerId().equals(player.m_20148_()))
				.map(entry -> entry.request.towerId()).collect(Collectors.toSet());
		return prefabs.hasUnclaimedOwnerReceipts(player.m_20148_(), TEMPLATE, ids) ? LIMIT : ids.size();
	}

	public void summon(ServerPlayer player, int staffLevel, int shielding) {
		ServerLevel level = player.m_284548_();
		// Staff level 2 or more asks for two towers, otherwise one, capped by the remaining
		// capacity; e.g. level 3 with 3 of 4 used gives min(2, 1) = 1, and a full player gets 0 so
		// the loop never runs.
		int count = Math.min(staffLevel >= 2 ? 2 : 1, LIMIT - capacityUsed(player));
		// Either accessory check makes the tower permanent, with expiry Long.MAX_VALUE.
		boolean permanent = CuriosFinder.hasGeoSet(player) || SageAccessoryRules.hasLaurel(player);
		for (int i = 0; i < count; i++) {
			BlockPos origin = findSite(level, player);
			// Without a site, the remaining towers are skipped and the tick call below is not
			// reached either.
			if (origin == null) {
				return;
			}
			EncounterPrefabRequest request = new EncounterPrefabRequest(player.m_20148_(), UUID.randomUUID(),
					UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), level.m_46472_().m_135782_(),
					TEMPLATE, HASH, origin, Rotation.NONE, Mirror.NONE,
					permanent ? Long.MAX_VALUE : level.m_46467_() + LIFETIME,
					MODES[level.f_46441_.m_188503_(MODES.length)]);
			// Only a reserved site is stored; staff level 0 or below marks the entry weak,
			// shielding is clamped to 0..15, and preparation may last 200 ticks before tick
			// discards the entry.
			if (towers.reserveSite(request)) {
				data.entries.put(request.towerId(), new PlayerTowerData.Entry(request, staffLevel <= 0,
						Math.max(0, Math.min(15, shielding)), level.m_46467_() + 200L));
				data.m_77762_();
			}
		}
		// Runs a pass right away, which also preflights the new entries if the level time is a
		// multiple of 5.
		tick();
	}

	/**
	 * UNLOADED means only that the owner is absent from the player list; a stored request whose
	 * owner fails the per-player checks, is in another level or is past expiry is INVALID.
	 */
	public EncounterPrefabService.OwnerState validate(ServerLevel level, EncounterPrefabRequest request) {
		if (entry(request) == null) {
			return EncounterPrefabService.OwnerState.INVALID;
		}
		ServerPlayer player = server.m_6846_().m_11259_(request.ownerId());
		if (player == null) {
			return EncounterPrefabService.OwnerState.UNLOADED;
		}
		return player.m_6084_() && !player.m_5833_() && player.m_9236_() == level
				&& request.expiresAtGameTime() > level.m_46467_()
				? EncounterPrefabService.OwnerState.VALID : EncounterPrefabService.OwnerState.INVALID;
	}

	/**
	 * Allows a position only inside a 9x12x9 box around the origin (x and z from -1 to +7, y from
	 * 0 to +11), the same footprint findSite checks, and only if the level and player checks also
	 * pass.
	 */
	public boolean mayOccupy(ServerLevel level, EncounterPrefabRequest request, BlockPos pos) {
		ServerPlayer player = server.m_6846_().m_11259_(request.ownerId());
		BlockPos origin = request.origin();
		return validate(level, request) == EncounterPrefabService.OwnerState.VALID && player != null
				&& pos.m_123341_() >= origin.m_123341_() - 1 && pos.m_123341_() <= origin.m_123341_() + 7
				&& pos.m_123343_() >= origin.m_123343_() - 1 && pos.m_123343_() <= origin.m_123343_() + 7
				&& pos.m_123342_() >= origin.m_123342_() && pos.m_123342_() <= origin.m_123342_() + 11
				&& level.m_46805_(pos) && level.m_7966_(player, pos) && player.m_36326_();
	}

	/**
	 * Commit is allowed only after tick has flagged the entry submitted, which tick does just
	 * before calling commitTower.
	 */
	public boolean mayCommit(ServerLevel level, EncounterPrefabRequest request) {
		PlayerTowerData.Entry entry = entry(request);
		return entry != null && entry.submitted && validate(level, request) == EncounterPrefabService.OwnerState.VALID;
	}

	void tick() {
		summoning.tick();
		// Iterates over a copy because remove changes the entry map inside the loop.
		for (PlayerTowerData.Entry entry : List.copyOf(data.entries.values())) {
			EncounterPrefabRequest request = entry.request;
			ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, request.dimension()));
			EncounterPrefabService.Snapshot snapshot = prefabs.snapshot(request.towerId());
			// Once a snapshot exists, the entry is flagged submitted and kept until the snapshot
			// reaches STOPPED.
			if (snapshot != null) {
				if (!entry.submitted) {
					entry.submitted = true;
					data.m_77762_();
				}
				if (snapshot.state() == EncounterPrefabJournal.State.STOPPED) {
					remove(entry);
				}
				continue;
			}
			// With no snapshot, a submitted entry is dropped, as is any entry whose level is
			// missing, whose 200-tick window has run out, or whose owner no longer validates.
			if (entry.submitted || level == null || level.m_46467_() >= entry.prepareUntil
					|| validate(level, request) != EncounterPrefabService.OwnerState.VALID) {
				remove(entry);
				continue;
			}
			// Preflight runs only on level times divisible by 5.
			if (level.m_46467_() % 5L != 0L) {
				continue;
			}
			EncounterPrefabService.Result result = towers.preflightTower(request);
			// PENDING_CONTENT keeps the entry for a later retry; any other status that is not
			// ACCEPTABLE removes it and frees the site.
			if (result.status() == EncounterPrefabService.Status.PENDING_CONTENT) {
				continue;
			}
			if (result.status() != EncounterPrefabService.Status.ACCEPTABLE) {
				remove(entry);
				continue;
			}
			// submitted is set before commitTower, so mayCommit already returns true while the
			// commit runs.
			entry.submitted = true;
			data.m_77762_();
			try {
				// A rejected or failed commit goes through stop, which removes the entry directly
				// if no snapshot was created.
				if (towers.commitTower(request).status() != EncounterPrefabService.Status.ACCEPTED) {
					stop(entry);
				}
			} catch (IOException failure) {
				LoggerFactory.getLogger(PlayerArcaneTowers.class).error("Player tower commit failed", failure);
				stop(entry);
			}
		}
	}

	private void remove(PlayerTowerData.Entry entry) {
		towers.releaseSite(entry.request);
		data.entries.remove(entry.request.towerId());
		data.m_77762_();
	}

	/**
	 * With no snapshot the entry is simply removed; otherwise the tower service stops the tower
	 * and the entry stays until tick sees STOPPED. A failed stop is only logged, leaving the entry
	 * in place.
	 */
	private void stop(PlayerTowerData.Entry entry) {
		if (prefabs.snapshot(entry.request.towerId()) == null) {
			remove(entry);
			return;
		}
		try {
			towers.stopTower(entry.request, "Player tower dismissed or admission failed");
		} catch (IOException failure) {
			LoggerFactory.getLogger(PlayerArcaneTowers.class).error("Player tower stop retained", failure);
		}
	}

	public void dismiss(ServerPlayer player) {
		// Iterates over a copy because stop may remove entries.
		for (PlayerTowerData.Entry entry : List.copyOf(data.entries.values())) {
			if (entry.request.ownerId().equals(player.m_20148_())) {
				stop(entry);
			}
		}
	}

	/**
	 * Weak towers run at half strength, which scales core health in configureCore and healing in
	 * heal.
	 */
	float strength(EncounterPrefabRequest request) {
		PlayerTowerData.Entry entry = entry(request);
		return entry != null && entry.weak ? 0.5F : 1.0F;
	}

	/**
	 * Sets the core attribute base to 100 times strength (50 for a weak tower) and refills the
	 * core; shielding of 1..15 becomes an effect with duration -1 and amplifier shielding - 1.
	 */
	void configureCore(SageArcaneTowerNodeEntity core, EncounterPrefabRequest request) {
		if (!isPlayerTower(request)) {
			return;
		}
		PlayerTowerData.Entry entry = entry(request);
		core.m_21051_(Attributes.f_22276_)
				.m_22100_(100.0F * strength(request));
		core.m_21153_(core.m_21233_());
		if (entry != null && entry.shielding > 0) {
			core.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDING.get(), -1, entry.shielding - 1, false, false));
		}
	}

	/**
	 * An owner is supported only when online, the snapshot is available, the entry still matches,
	 * the owner is in the tower's dimension and within 48 blocks of the core (squared distance
	 * 2304 or less).
	 */
	ServerPlayer supportedOwner(EncounterPrefabService.Snapshot snapshot) {
		EncounterPrefabRequest request = snapshot.request();
		ServerPlayer owner = server.m_6846_().m_11259_(request.ownerId());
		return owner != null && snapshot.available() && entry(request) != null
				&& owner.m_9236_().m_46472_().m_135782_().equals(request.dimension()) && owner.m_6084_()
				&& owner.m_20238_(Vec3.m_82512_(snapshot.core())) <= 48.0D * 48.0D ? owner : null;
	}

	boolean heal(EncounterPrefabService.Snapshot snapshot) {
		ServerPlayer owner = supportedOwner(snapshot);
		if (owner == null) {
			return false;
		}
		// Heals 1.5% of owner.m_21233_() per call, halved for weak towers; e.g. a value of 20
		// gives 0.3, or 0.15 when weak.
		owner.m_5634_(owner.m_21233_() * 0.015F * strength(snapshot.request()));
		return true;
	}

	boolean protects(EncounterPrefabService.Snapshot snapshot) {
		return supportedOwner(snapshot) != null;
	}

	/**
	 * Each LOCK tower of this player whose core is in its protection phase and that supports the
	 * player halves the damage, so two such towers give 0.5^2 = 0.25; DISMISSED damage and sources
	 * in the checked tag are never reduced.
	 */
	public float damageMultiplier(ServerPlayer player, DamageSource source) {
		if (source.m_276093_(ModDamageSource.DISMISSED)
				|| source.m_269533_(DamageTypeTags.f_268738_)) {
			return 1.0F;
		}
		int count = 0;
		for (PlayerTowerData.Entry entry : data.entries.values()) {
			if (!entry.request.ownerId().equals(player.m_20148_()) || !"LOCK".equals(entry.request.mode())) {
				continue;
			}
			EncounterPrefabService.Snapshot snapshot = prefabs.snapshot(entry.request.towerId());
			SageArcaneTowerNodeEntity core = snapshot == null ? null : towers.healthCore(snapshot.request().towerId());
			if (core != null && supportedOwner(snapshot) == player
					&& SageTowerProtectionCycle.protects(core.activatedAt(), player.m_9236_().m_46467_())) {
				count++;
			}
		}
		return (float) Math.pow(0.5D, count);
	}

	boolean summonServants(EncounterPrefabService.Snapshot snapshot) {
		PlayerTowerData.Entry entry = entry(snapshot.request());
		ServerPlayer owner = supportedOwner(snapshot);
		if (entry == null || owner == null) {
			return false;
		}
		// Allows at most one summon per 160-tick bucket per tower; summonBucket is stored before
		// open, so a failed open still uses up the bucket.
		long bucket = owner.m_9236_().m_46467_() / 160L;
		if (bucket <= entry.summonBucket) {
			return false;
		}
		entry.summonBucket = bucket;
		data.m_77762_();
		return summoning.open(snapshot, entry.weak);
	}

	void cancelSummoning(UUID towerId) {
		summoning.cancel(towerId);
	}

	void close() {
		summoning.close();
	}

	private BlockPos findSite(ServerLevel level, ServerPlayer player) {
		// Tries 8 directions 45 degrees apart, from a random starting angle, at radii 8, 12 and
		// 16, and returns the first site that passes all checks.
		double start = level.f_46441_.m_188500_() * Math.PI * 2.0D;
		for (double radius : new double[] {8.0D, 12.0D, 16.0D}) {
			for (int i = 0; i < 8; i++) {
				double angle = start + i * Math.PI / 4.0D;
				Vec3 ground = GroundPortalSummonPlanner.groundNear(level,
						player.m_20185_() + Math.sin(angle) * radius,
						player.m_20189_() + Math.cos(angle) * radius,
						player.m_20186_(), 3.0D);
				if (ground == null) {
					continue;
				}
				// The origin is shifted by -3 on x and z from the ground point.
				BlockPos origin = BlockPos.m_274446_(ground).m_7918_(-3, 0, -3);
				AABB box = SageArcaneTowerService.siteBounds(origin);
				// Rejects a site whose box fails the loaded, level-bounds or entity checks, or
				// that the tower service reports unavailable.
				if (!AxisCombatGeometry.loaded(level, box) || !level.m_6857_().m_61935_(box)
						|| box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
						|| !level.m_45933_(null, box).isEmpty() || !towers.siteAvailable(level, origin)) {
					continue;
				}
				boolean clear = true;
				// Every block in the 9x12x9 footprint must be replaceable vegetation with no block
				// entity and pass the player checks, and the bottom layer must rest on a block
				// that passes the support check on its top face.
				for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-1, 0, -1), origin.m_7918_(7, 11, 7))) {
					if (!ArcaneTowerVegetation.mayReplace(level.m_8055_(pos))
							|| level.m_7702_(pos) != null || !level.m_7966_(player, pos)
							|| !player.m_36326_()
							|| pos.m_123342_() == origin.m_123342_()
							&& !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
						clear = false;
						break;
					}
				}
				if (clear) {
					return origin;
				}
			}
		}
		return null;
	}

}
