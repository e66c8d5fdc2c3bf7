/*
 * Handles towers that players summon. A cast first waits in the per-player preparing map until the
 * tower template's layout can be loaded. Placement then finds and reserves sites and records
 * entries in the persisted tower data. Each tick moves pending casts forward, runs the summoning
 * helper, and then handles every stored entry: once the prefab service has a snapshot, the entry
 * follows it until it reports STOPPED; before that, the entry is preflighted and committed on
 * every fifth game tick. The validate, occupy and commit gates all need the owner online, alive,
 * in the same level and before expiry, and the support hooks also need the owner within 48 blocks
 * of the core.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateImportPendingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class PlayerArcaneTowers {
    /**
     * Game ticks added to the current game time to set the expiry of a tower that is not
     * permanent.
     */
    public static final int LIFETIME = 1200;
    public static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "encounters/player_arcane_tower");
    /**
     * Each new tower gets one of these at random, and isPlayerTower rejects any request whose mode
     * is not in this list.
     */
    private static final String[] MODES = {"HEAL", "LOCK", "ATTACK", "SUMMON"};
    /**
     * Read from config on every call, so a changed limit applies to the next capacity check.
     */
    private static int limit() {
        return Config.read(Config.ENTITIES.playerTowerSummonLimit);
    }

    private final MinecraftServer server;
    private final SageArcaneTowerService towers;
    private final EncounterPrefabService prefabs;
    private final PlayerTowerData data;
    private final PlayerTowerSummoning summoning;
    /**
     * Keyed by player UUID; summon returns early while a key is present, so each player has at
     * most one pending cast.
     */
    private final Map<UUID, PreparingCast> preparing = new HashMap<>();

    /**
     * Snapshot of a cast taken at summon time; until is the game time after which tick drops the
     * cast, 200 ticks after casting.
     */
    private record PreparingCast(ResourceLocation dimension, EncounterPrefabService.TemplatePermit permit,
                                 int staffLevel, int shielding, long until) {
    }

    /**
     * Registers a permit under TEMPLATE that copies every field of the sage tower permit except
     * its id, so player-tower requests resolve to the same source, core, orb, block order and weak
     * points.
     */
    PlayerArcaneTowers(MinecraftServer server, SageArcaneTowerService towers, EncounterPrefabService prefabs) {
        this.server = server;
        this.towers = towers;
        this.prefabs = prefabs;
        this.data = PlayerTowerData.get(server);
        this.summoning = new PlayerTowerSummoning(this, towers);
        var base = SageArcaneTowerTemplate.permit(Long.MAX_VALUE);
        prefabs.registerTemplate(new EncounterPrefabService.TemplatePermit(TEMPLATE, base.source(), base.localCore(), base.localOrb(),
                base.maxLifetimeTicks(), base.minimumBuildMultiplier(), base.maximumBuildMultiplier(), base.blockOrder(),
                base.localWeakPoints()));
    }

    /**
     * The parentheses group the two identity checks (TEMPLATE with its single accepted hash, or a
     * request the sage template's version2 check accepts). Either one must then also have no
     * rotation, no mirror and a mode from MODES.
     */
    public static boolean isPlayerTower(EncounterPrefabRequest request) {
        return (TEMPLATE.equals(request.templateId()) && "f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f".equals(request.templateHash())
                || SageArcaneTowerTemplate.version2(request.templateId(), request.templateHash(), true))
                && request.rotation() == Rotation.NONE
                && request.mirror() == Mirror.NONE
                && List.of(MODES).contains(request.mode());
    }

    /**
     * Returns the stored entry only if its request equals the given one exactly and still passes
     * isPlayerTower; a request that shares the tower id but differs in any field gets null.
     */
    PlayerTowerData.Entry entry(EncounterPrefabRequest request) {
        var entry = data.entries.get(request.towerId());
        return entry != null && entry.request.equals(request) && isPlayerTower(request) ? entry : null;
    }

    List<EncounterPrefabRequest> requests() {
        return data.entries.values().stream().map(entry -> entry.request).toList();
    }

    /**
     * Counts the distinct tower ids this player owns. If the prefab service reports unclaimed
     * owner receipts for tower-identity templates when given that id set, it returns the full
     * limit instead, so no further tower fits.
     */
    public int capacityUsed(ServerPlayer player) {
        var ids = data.entries.values().stream().filter(e -> e.request.ownerId().equals(player.m_20148_()))
                .map(e -> e.request.towerId()).collect(Collectors.toSet());
        return prefabs.hasUnclaimedOwnerReceipts(player.m_20148_(),
                request -> SageArcaneTowerTemplate.isTowerIdentity(request.templateId(), true), ids) ? limit() : ids.size();
    }

    /**
     * A second cast while one is pending is ignored. If fetching the current permit throws
     * IOException, the failure is logged and nothing is queued. Otherwise tick runs at once, so a
     * layout that is already available summons in this same call, and other pending casts and
     * entries are also advanced.
     */
    public void summon(ServerPlayer player, int staffLevel, int shielding) {
        if (preparing.containsKey(player.m_20148_())) {
            return;
        }
        try {
            preparing.put(player.m_20148_(), new PreparingCast(player.m_9236_().m_46472_().m_135782_(),
                    towers.currentPermit(true), staffLevel, shielding, player.m_9236_().m_46467_() + 200L));
        } catch (IOException failure) {
            LoggerFactory.getLogger(PlayerArcaneTowers.class).warn("Player tower blueprint unavailable: {}", failure.getMessage());
            return;
        }
        tick();
    }

    /**
     * Example: staff level 2, limit 3, capacity used 2 gives min(2, 1) = 1 tower; when capacity is
     * already at or above the limit, count is zero or negative and the loop does not run. Towers
     * are permanent (expiry Long.MAX_VALUE) when the player has the geo set or the laurel.
     */
    private void summonReady(ServerPlayer player, PreparingCast cast, ArcaneTowerPlacement.Layout layout) {
        var level = (ServerLevel) player.m_284548_();
        int staffLevel = cast.staffLevel();
        int shielding = cast.shielding();
        int count = Math.min(staffLevel >= 2 ? 2 : 1, limit() - capacityUsed(player));
        boolean permanent = CuriosFinder.hasGeoSet(player) || SageAccessoryRules.hasLaurel(player);
        for (int i = 0; i < count; i++) {
            // The first predicate checks the player's permissions at pos and the second checks the
            // site against existing reservations; a null result means no site remains, so the loop
            // stops.
            BlockPos origin = ArcaneTowerPlacement.find(level, player.m_20182_(), player.m_20154_(), layout,
                    pos -> player.m_36326_() && level.m_7966_(player, pos),
                    pos -> towers.siteAvailable(level, layout, pos));
            if (origin == null) {
                break;
            }
            var request = new EncounterPrefabRequest(player.m_20148_(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                    level.m_46472_().m_135782_(), cast.permit().id(), cast.permit().source().contentHash(), origin, Rotation.NONE,
                    Mirror.NONE, permanent ? Long.MAX_VALUE : level.m_46467_() + LIFETIME, MODES[level.f_46441_.m_188503_(MODES.length)]);
            // A failed reservation uses up this iteration without a retry, so fewer than count
            // towers can be placed.
            if (!towers.reserveSite(request)) {
                continue;
            }
            // An entry is weak when staff level is 0 or below. Shielding is clamped to 0..15 (20
            // becomes 15, -3 becomes 0). The entry must reach the prefab service within 200 game
            // ticks, and marking the data dirty gets the entry saved.
            data.entries.put(request.towerId(), new PlayerTowerData.Entry(request, staffLevel <= 0,
                    Math.max(0, Math.min(15, shielding)), level.m_46467_() + 200L));
            data.m_77762_();
        }
    }

    /**
     * Returns INVALID for an unknown or altered entry and UNLOADED when the owner is not online.
     * Otherwise it returns VALID only for a living, non-spectator owner in this same level before
     * expiry; permanent towers pass the expiry test forever because of Long.MAX_VALUE.
     */
    public EncounterPrefabService.OwnerState validate(ServerLevel level, EncounterPrefabRequest request) {
        if (entry(request) == null) {
            return EncounterPrefabService.OwnerState.INVALID;
        }
        var player = server.m_6846_().m_11259_(request.ownerId());
        if (player == null) {
            return EncounterPrefabService.OwnerState.UNLOADED;
        }
        return player.m_6084_() && !player.m_5833_()
                && player.m_9236_() == level
                && request.expiresAtGameTime() > level.m_46467_()
                ? EncounterPrefabService.OwnerState.VALID : EncounterPrefabService.OwnerState.INVALID;
    }

    /**
     * On top of a VALID owner, pos must lie inside this tower's footprint, pass the level's
     * position check and the owner's permission checks at pos.
     */
    public boolean mayOccupy(ServerLevel level, EncounterPrefabRequest request, BlockPos pos) {
        var player = server.m_6846_().m_11259_(request.ownerId());
        return validate(level, request) == EncounterPrefabService.OwnerState.VALID
                && player != null
                && towers.containsPosition(request, pos)
                && level.m_46805_(pos)
                && level.m_7966_(player, pos)
                && player.m_36326_();
    }

    /**
     * submitted is set in tick just before commitTower, so only entries that this class has
     * preflighted reach a commit.
     */
    public boolean mayCommit(ServerLevel level, EncounterPrefabRequest request) {
        var entry = entry(request);
        return entry != null && entry.submitted
                && validate(level, request) == EncounterPrefabService.OwnerState.VALID;
    }

    void tick() {
        // Iterates over a copy because casts are removed from preparing inside the loop.
        for (var pending : List.copyOf(preparing.entrySet())) {
            var player = server.m_6846_().m_11259_(pending.getKey());
            var cast = pending.getValue();
            // A cast is dropped without logging if the owner is missing, dead, a spectator or
            // fails the permission check, has changed dimension, or has passed the cast deadline.
            if (player == null
                    || !player.m_6084_()
                    || player.m_5833_()
                    || !player.m_36326_()
                    || !player.m_9236_().m_46472_().m_135782_().equals(cast.dimension())
                    || player.m_9236_().m_46467_() >= cast.until()) {
                preparing.remove(pending.getKey());
                continue;
            }
            try {
                // A layout that is still importing throws TemplateImportPendingException and keeps
                // the cast. The removal comes before summonReady, so a cast that throws during
                // placement is not retried; the RuntimeException catch only logs it.
                var layout = towers.layout((ServerLevel) player.m_284548_(), cast.permit());
                preparing.remove(pending.getKey());
                summonReady(player, cast, layout);
            } catch (TemplateImportPendingException ignored) {
                // Template still importing; the cast stays pending for a later tick.
            } catch (IOException | RuntimeException failure) {
                preparing.remove(pending.getKey());
                LoggerFactory.getLogger(PlayerArcaneTowers.class).warn("Player tower preparation rejected: {}", failure.getMessage());
            }
        }
        summoning.tick();
        // Iterates over a copy because remove and stop can delete entries during the loop.
        for (var entry : List.copyOf(data.entries.values())) {
            var request = entry.request;
            var level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, request.dimension()));
            var snapshot = prefabs.snapshot(request.towerId());
            // Once a snapshot exists, the prefab service owns the tower. The entry is marked
            // submitted, and it is removed (with its site released) only when the snapshot reports
            // STOPPED.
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
            // With no snapshot, an entry already submitted is removed. The entry is also removed
            // if its level is not loaded, its 200-tick preparation window has passed, or
            // validation is anything but VALID, which includes UNLOADED.
            if (entry.submitted || level == null || level.m_46467_() >= entry.prepareUntil
                    || validate(level, request) != EncounterPrefabService.OwnerState.VALID) {
                remove(entry);
            } else if (level.m_46467_() % 5L != 0L) {
                // Preflight only runs every fifth tick.
            } else {
                // PENDING_CONTENT leaves the entry for a later fifth tick, still bounded by
                // prepareUntil; any other status except ACCEPTABLE drops it.
                var result = towers.preflightTower(request);
                if (result.status() == EncounterPrefabService.Status.PENDING_CONTENT) {
                    continue;
                }
                if (result.status() != EncounterPrefabService.Status.ACCEPTABLE) {
                    remove(entry);
                    continue;
                }
                // Set and saved before commitTower, because mayCommit requires submitted for this
                // request.
                entry.submitted = true;
                data.m_77762_();
                try {
                    // A status other than ACCEPTED, or an IOException, sends the entry to stop,
                    // which removes it directly because no snapshot exists yet.
                    if (towers.commitTower(request).status() != EncounterPrefabService.Status.ACCEPTED) {
                        stop(entry);
                    }
                } catch (IOException failure) {
                    LoggerFactory.getLogger(PlayerArcaneTowers.class).error("Player tower commit failed", failure);
                    stop(entry);
                }
            }
        }
    }

    /**
     * Releases the reserved site before dropping the entry, then marks the data dirty so the
     * removal is saved.
     */
    private void remove(PlayerTowerData.Entry entry) {
        towers.releaseSite(entry.request);
        data.entries.remove(entry.request.towerId());
        data.m_77762_();
    }

    /**
     * With no snapshot there is nothing running, so the entry is simply removed. Otherwise the
     * tower service is asked to stop, and tick removes the entry once the snapshot reads STOPPED;
     * on IOException the entry stays and the failure is logged.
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

    /**
     * Drops the player's pending cast and stops every tower that player owns.
     */
    public void dismiss(ServerPlayer player) {
        preparing.remove(player.m_20148_());
        for (var entry : List.copyOf(data.entries.values())) {
            if (entry.request.ownerId().equals(player.m_20148_())) {
                stop(entry);
            }
        }
    }

    /**
     * Weak entries give 0.5. Everything else gives 1.0, including requests with no matching entry.
     */
    float strength(EncounterPrefabRequest request) {
        var entry = entry(request);
        return entry != null && entry.weak ? 0.5F : 1.0F;
    }

    /**
     * Max health is the configured tower health times strength, so a configured 40 gives 20 for a
     * weak tower; current health is then filled to that maximum. A shielding value of 3 becomes
     * amplifier 2.
     */
    void configureCore(SageArcaneTowerNodeEntity core, EncounterPrefabRequest request) {
        if (!isPlayerTower(request)) {
            return;
        }
        var entry = entry(request);
        core.m_21051_(Attributes.f_22276_).m_22100_(
                Config.read(Config.SPELLS.arcaneTowerHealth) * strength(request));
        core.m_21153_(core.m_21233_());
        if (entry != null && entry.shielding > 0) {
            core.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDING.get(), -1, entry.shielding - 1, false, false));
        }
    }

    /**
     * Returns null unless the owner is online, the snapshot is available, the entry is valid, and
     * the owner is alive in the tower's dimension within 48 blocks of the core centre. The squared
     * distance is compared with 2304 to avoid a square root.
     */
    ServerPlayer supportedOwner(EncounterPrefabService.Snapshot snapshot) {
        var request = snapshot.request();
        var owner = server.m_6846_().m_11259_(request.ownerId());
        return owner == null
                || !snapshot.available()
                || entry(request) == null
                || !owner.m_9236_().m_46472_().m_135782_().equals(request.dimension())
                || !owner.m_6084_()
                || owner.m_20238_(Vec3.m_82512_(snapshot.core())) > 48.0D * 48.0D
                ? null : owner;
    }

    /**
     * Heals the owner by max health × configured fraction × strength; for example 20 × 0.1 × 0.5 =
     * 1.0 for a weak tower.
     */
    boolean heal(EncounterPrefabService.Snapshot snapshot) {
        var owner = supportedOwner(snapshot);
        if (owner == null) {
            return false;
        }
        owner.m_5634_(owner.m_21233_() * Config.read(Config.SPELLS.arcaneTowerHealFraction).floatValue() * strength(snapshot.request()));
        return true;
    }

    boolean protects(EncounterPrefabService.Snapshot snapshot) {
        return supportedOwner(snapshot) != null;
    }

    /**
     * Dismissal damage and damage types with the tag return 1, untouched. Otherwise the count
     * covers the player's LOCK towers whose health core exists, which support this exact player
     * and whose protection cycle is active at the current game time. The result is
     * multiplier^count: a configured 0.5 with two such towers gives 0.25, and no towers gives 1.
     */
    public float damageMultiplier(ServerPlayer player, DamageSource source) {
        if (source.m_276093_(ModDamageSource.DISMISSED) || source.m_269533_(DamageTypeTags.f_268738_)) {
            return 1.0F;
        }
        int count = 0;
        for (var entry : data.entries.values()) {
            if (!entry.request.ownerId().equals(player.m_20148_()) || !"LOCK".equals(entry.request.mode())) {
                continue;
            }
            var snapshot = prefabs.snapshot(entry.request.towerId());
            var core = snapshot == null ? null : towers.healthCore(snapshot.request().towerId());
            if (core != null && supportedOwner(snapshot) == player
                    && SageTowerProtectionCycle.protects(core.activatedAt(), player.m_9236_().m_46467_())) {
                count++;
            }
        }
        return (float) Math.pow(Config.read(Config.SPELLS.arcaneTowerGuardMultiplier), count);
    }

    /**
     * Game time is split into 160-tick buckets, and each tower opens at most once per bucket. At
     * time 800 the bucket is 5, a call at 959 is still bucket 5 and returns false, and a call at
     * 960 opens bucket 6. The bucket is recorded and saved even if open returns false.
     */
    boolean summonServants(EncounterPrefabService.Snapshot snapshot) {
        var entry = entry(snapshot.request());
        var owner = supportedOwner(snapshot);
        if (entry == null || owner == null) {
            return false;
        }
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

    /**
     * Clears only the in-memory pending casts and summoning state; persisted tower entries are
     * left as they are.
     */
    void close() {
        preparing.clear();
        summoning.close();
    }
}
