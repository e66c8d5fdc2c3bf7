/*
 * Tracks arcane towers summoned by players, from cast to removal. A summon parks one preparing
 * cast per player, and tick turns a ready cast into site-reserved requests stored in
 * PlayerTowerData. Every fifth game tick, tick then preflights and commits those requests through
 * the tower service, removing entries that expire, fail or stop. The stored entries also answer
 * the prefab service's owner checks (validate, mayOccupy, mayCommit) and drive the tower
 * behaviours: healing, LOCK damage scaling, and SUMMON servants handed to PlayerTowerSummoning.
 * Preparing casts live only in memory, while entries live in saved data that is marked dirty after
 * each change.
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

/** Player-owned tower object, recovery and capacity coordinator. */
public final class PlayerArcaneTowers {
    /**
     * 20 * 60 = 1200 ticks. This is the expiry offset for non-permanent towers and the cap on
     * servant lifespan.
     */
    public static final int LIFETIME = 20 * 60;
    public static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "encounters/player_arcane_tower");
    /**
     * A tower's mode is drawn uniformly from this array, and isPlayerTower rejects any request
     * whose mode is not listed here.
     */
    private static final String[] MODES = {"HEAL", "LOCK", "ATTACK", "SUMMON"};
    /**
     * The limit is read from config on every call, so a changed value applies to the next capacity
     * check.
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
     * Keyed by owner id, so each player has at most one pending cast; close clears it and it is
     * not saved.
     */
    private final Map<UUID, PreparingCast> preparing = new HashMap<>();

    /**
     * until is the game time at cast plus 200 ticks; once it passes, tick drops the cast.
     */
    private record PreparingCast(ResourceLocation dimension, EncounterPrefabService.TemplatePermit permit, int staffLevel, int shielding,
            long until) {
    }

    PlayerArcaneTowers(MinecraftServer server, SageArcaneTowerService towers, EncounterPrefabService prefabs) {
        this.server = server;
        this.towers = towers;
        this.prefabs = prefabs;
        this.data = PlayerTowerData.get(server);
        this.summoning = new PlayerTowerSummoning(this, towers);
        // Copies every field of the sage tower permit except the id, so the same blueprint is
        // registered under TEMPLATE.
        var base = SageArcaneTowerTemplate.permit(Long.MAX_VALUE);
        prefabs.registerTemplate(new EncounterPrefabService.TemplatePermit(TEMPLATE, base.source(), base.localCore(),
                base.localOrb(), base.maxLifetimeTicks(), base.minimumBuildMultiplier(), base.maximumBuildMultiplier(),
                base.blockOrder(), base.localWeakPoints()));
    }

    /**
     * The && inside binds tighter than ||, so the two template alternatives are (TEMPLATE with
     * this exact hash) or version2's check. Both alternatives must also be unrotated, unmirrored
     * and in one of the four modes.
     */
    public static boolean isPlayerTower(EncounterPrefabRequest request) {
        return (TEMPLATE.equals(request.templateId())
                && "f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f".equals(request.templateHash())
                || SageArcaneTowerTemplate.version2(request.templateId(), request.templateHash(), true))
                && request.rotation() == Rotation.NONE && request.mirror() == Mirror.NONE
                && List.of(MODES).contains(request.mode());
    }

    /**
     * Returns the entry only when the stored request equals this one and still passes
     * isPlayerTower, so a request that differs but shares a tower id gets null.
     */
    PlayerTowerData.Entry entry(EncounterPrefabRequest request) {
        var entry = data.entries.get(request.towerId());
        return entry != null && entry.request.equals(request) && isPlayerTower(request) ? entry : null;
    }

    List<EncounterPrefabRequest> requests() {
        return data.entries.values().stream().map(entry -> entry.request).toList();
    }

    /**
     * Counts the distinct tower ids this owner has in entries. If the prefab service reports
     * unclaimed receipts for tower-identity templates beyond those ids, the player is treated as
     * already at the full limit.
     */
    public int capacityUsed(ServerPlayer player) {
        var ids = data.entries.values().stream()
                .filter(entry -> entry.request.ownerId().equals(player.m_20148_()))
                .map(entry -> entry.request.towerId())
                .collect(Collectors.toSet());
        return prefabs.hasUnclaimedOwnerReceipts(player.m_20148_(),
                request -> SageArcaneTowerTemplate.isTowerIdentity(request.templateId(), true), ids) ? limit() : ids.size();
    }

    public void summon(ServerPlayer player, int staffLevel, int shielding) {
        // A summon is ignored while that player's earlier cast is still preparing.
        if (preparing.containsKey(player.m_20148_())) return;
        try {
            // The dimension, current permit and a 200-tick deadline are captured now. An
            // IOException while fetching the permit abandons the cast with only a warning.
            preparing.put(player.m_20148_(), new PreparingCast(player.m_9236_().m_46472_().m_135782_(),
                    towers.currentPermit(true), staffLevel, shielding, player.m_9236_().m_46467_() + 200L));
        } catch (IOException failure) {
            LoggerFactory.getLogger(PlayerArcaneTowers.class).warn(
                    "Player tower blueprint unavailable: {}", failure.getMessage());
            return;
        }
        // An immediate tick lets a cast whose layout is already available be placed within this
        // call.
        tick();
    }

    private void summonReady(ServerPlayer player, PreparingCast cast, ArcaneTowerPlacement.Layout layout) {
        ServerLevel level = player.m_284548_();
        int staffLevel = cast.staffLevel();
        int shielding = cast.shielding();
        // Staff level 2 or more asks for two towers, otherwise one, capped by remaining capacity.
        // For example, limit 3 with 2 used gives min(2, 1) = 1; with no capacity left the loop
        // never runs.
        int count = Math.min(staffLevel >= 2 ? 2 : 1, limit() - capacityUsed(player));
        // Permanent towers expire at Long.MAX_VALUE instead of now + LIFETIME.
        boolean permanent = CuriosFinder.hasGeoSet(player) || SageAccessoryRules.hasLaurel(player);
        for (int i = 0; i < count; i++) {
            BlockPos origin = ArcaneTowerPlacement.find(level, player.m_20182_(), player.m_20154_(), layout,
                    pos -> player.m_36326_() && level.m_7966_(player, pos),
                    pos -> towers.siteAvailable(level, layout, pos));
            // The first failed site search ends the loop, so any remaining towers are not placed.
            if (origin == null) return;
            var request = new EncounterPrefabRequest(player.m_20148_(), UUID.randomUUID(),
                    UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), level.m_46472_().m_135782_(),
                    cast.permit().id(), cast.permit().source().contentHash(), origin, Rotation.NONE,
                    Mirror.NONE, permanent ? Long.MAX_VALUE : level.m_46467_() + LIFETIME,
                    MODES[level.f_46441_.m_188503_(MODES.length)]);
            // Only a reserved site becomes an entry; a failed reservation is skipped and the loop
            // moves on.
            if (towers.reserveSite(request)) {
                data.entries.put(request.towerId(), new PlayerTowerData.Entry(request,
                        staffLevel <= 0, Math.max(0, Math.min(15, shielding)), level.m_46467_() + 200L));
                data.m_77762_();
            }
        }
    }

    /**
     * INVALID means no matching entry, and UNLOADED means the owner is not on the player list.
     * VALID requires the owner checks to pass in this same level and the request to be unexpired.
     */
    public EncounterPrefabService.OwnerState validate(ServerLevel level, EncounterPrefabRequest request) {
        if (entry(request) == null) return EncounterPrefabService.OwnerState.INVALID;
        var player = server.m_6846_().m_11259_(request.ownerId());
        if (player == null) return EncounterPrefabService.OwnerState.UNLOADED;
        return player.m_6084_() && !player.m_5833_() && player.m_9236_() == level && request.expiresAtGameTime() > level.m_46467_()
                ? EncounterPrefabService.OwnerState.VALID : EncounterPrefabService.OwnerState.INVALID;
    }

    /**
     * The request must validate, pos must lie inside the tower per containsPosition, and the level
     * and player checks must hold at that pos.
     */
    public boolean mayOccupy(ServerLevel level, EncounterPrefabRequest request, BlockPos pos) {
        var player = server.m_6846_().m_11259_(request.ownerId());
        return validate(level, request) == EncounterPrefabService.OwnerState.VALID && player != null && towers.containsPosition(request, pos)
                && level.m_46805_(pos) && level.m_7966_(player, pos) && player.m_36326_();
    }

    /**
     * Commit is allowed only after tick has marked the entry submitted.
     */
    public boolean mayCommit(ServerLevel level, EncounterPrefabRequest request) {
        var entry = entry(request);
        return entry != null && entry.submitted && validate(level, request) == EncounterPrefabService.OwnerState.VALID;
    }

    void tick() {
        // Iterates a copy because casts are removed from preparing inside the loop.
        for (var pending : List.copyOf(preparing.entrySet())) {
            var player = server.m_6846_().m_11259_(pending.getKey());
            var cast = pending.getValue();
            // The cast is dropped if the owner is missing or fails the state checks, has changed
            // dimension, or the 200-tick window has passed.
            if (player == null || !player.m_6084_() || player.m_5833_() || !player.m_36326_()
                    || !player.m_9236_().m_46472_().m_135782_().equals(cast.dimension())
                    || player.m_9236_().m_46467_() >= cast.until()) { preparing.remove(pending.getKey()); continue; }
            try {
                // While template content is still importing, layout throws
                // TemplateImportPendingException. The cast then stays queued and is retried on the
                // next tick until its deadline.
                var layout = towers.layout(player.m_284548_(), cast.permit());
                // The cast is removed before summonReady, so a failure inside placement cannot
                // leave it queued.
                preparing.remove(pending.getKey());
                summonReady(player, cast, layout);
            } catch (TemplateImportPendingException ignored) {
            } catch (IOException | RuntimeException failure) {
                preparing.remove(pending.getKey());
                LoggerFactory.getLogger(PlayerArcaneTowers.class).warn("Player tower preparation rejected: {}", failure.getMessage());
            }
        }
        summoning.tick();
        // Iterates a copy because remove deletes from data.entries during the loop.
        for (var entry : List.copyOf(data.entries.values())) {
            var request = entry.request;
            var level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, request.dimension()));
            var snapshot = prefabs.snapshot(request.towerId());
            // Once the prefab service holds a snapshot, the entry counts as submitted. A STOPPED
            // snapshot releases the site and drops the entry.
            if (snapshot != null) {
                if (!entry.submitted) { entry.submitted = true; data.m_77762_(); }
                if (snapshot.state() == EncounterPrefabJournal.State.STOPPED) remove(entry);
                continue;
            }
            // With no snapshot, the entry is removed if it was already submitted, its level is
            // missing, its prepare window is over, or its owner no longer validates.
            if (entry.submitted || level == null || level.m_46467_() >= entry.prepareUntil
                    || validate(level, request) != EncounterPrefabService.OwnerState.VALID) { remove(entry); continue; }
            // Preflight runs only on game times divisible by 5, so about 40 attempts fit in the
            // 200-tick window.
            if (level.m_46467_() % 5L != 0L) continue;
            var preflight = towers.preflightTower(request);
            // PENDING_CONTENT waits for a later attempt; any other status except ACCEPTABLE
            // removes the entry.
            if (preflight.status() == EncounterPrefabService.Status.PENDING_CONTENT) continue;
            if (preflight.status() != EncounterPrefabService.Status.ACCEPTABLE) { remove(entry); continue; }
            // Submitted is set and saved before commitTower, so mayCommit already returns true for
            // this entry during the commit.
            entry.submitted = true;
            data.m_77762_();
            try {
                // Any status other than ACCEPTED, or an IOException, sends the entry to stop.
                if (towers.commitTower(request).status() != EncounterPrefabService.Status.ACCEPTED) stop(entry);
            } catch (IOException failure) {
                LoggerFactory.getLogger(PlayerArcaneTowers.class).error("Player tower commit failed", failure);
                stop(entry);
            }
        }
    }

    /**
     * Releases the reserved site, forgets the entry and marks the saved data dirty.
     */
    private void remove(PlayerTowerData.Entry entry) {
        towers.releaseSite(entry.request);
        data.entries.remove(entry.request.towerId());
        data.m_77762_();
    }

    /**
     * With no snapshot there is nothing to stop, so the entry is removed directly. Otherwise it
     * stays until tick sees the STOPPED snapshot, and if stopTower throws it is kept and logged.
     */
    private void stop(PlayerTowerData.Entry entry) {
        var snapshot = prefabs.snapshot(entry.request.towerId());
        if (snapshot == null) { remove(entry); return; }
        try {
            towers.stopTower(entry.request, "Player tower dismissed or admission failed");
        } catch (IOException failure) {
            LoggerFactory.getLogger(PlayerArcaneTowers.class).error("Player tower stop retained", failure);
        }
    }

    /**
     * Cancels the player's pending cast and stops every tower that player owns.
     */
    public void dismiss(ServerPlayer player) {
        preparing.remove(player.m_20148_());
        for (var entry : List.copyOf(data.entries.values())) {
            if (entry.request.ownerId().equals(player.m_20148_())) stop(entry);
        }
    }

    /**
     * Weak entries run at half strength, halving core health and healing; an unknown request
     * counts as full strength.
     */
    float strength(EncounterPrefabRequest request) {
        var entry = entry(request);
        return entry != null && entry.weak ? 0.5F : 1F;
    }

    void configureCore(SageArcaneTowerNodeEntity core, EncounterPrefabRequest request) {
        if (!isPlayerTower(request)) return;
        var entry = entry(request);
        // Max health is the configured health times strength, then the core is healed to full; for
        // example, 40 on a weak tower gives 20.
        core.m_21051_(Attributes.f_22276_).m_22100_(Config.read(Config.SPELLS.arcaneTowerHealth) * strength(request));
        core.m_21153_(core.m_21233_());
        // Shielding level n becomes amplifier n - 1 with duration -1 and both flags false; level 0
        // adds no effect.
        if (entry != null && entry.shielding > 0) {
            core.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDING.get(), -1, entry.shielding - 1, false, false));
        }
    }

    /**
     * The owner is returned only if online, the snapshot is available, the entry matches, and the
     * owner is in the request's dimension, passes the state check and is within 48 blocks of the
     * core (squared distance up to 2304).
     */
    ServerPlayer supportedOwner(EncounterPrefabService.Snapshot snapshot) {
        var request = snapshot.request();
        var owner = server.m_6846_().m_11259_(request.ownerId());
        return owner == null || !snapshot.available() || entry(request) == null
                || !owner.m_9236_().m_46472_().m_135782_().equals(request.dimension()) || !owner.m_6084_()
                || owner.m_20238_(Vec3.m_82512_(snapshot.core())) > 48.0 * 48.0
                ? null : owner;
    }

    boolean heal(EncounterPrefabService.Snapshot snapshot) {
        var owner = supportedOwner(snapshot);
        if (owner == null) return false;
        // Heals by max health × configured fraction × strength; for example, 20 × 0.1 × 0.5 = 1.0
        // for a weak tower.
        owner.m_5634_(owner.m_21233_() * Config.read(Config.SPELLS.arcaneTowerHealFraction).floatValue() * strength(snapshot.request()));
        return true;
    }

    boolean protects(EncounterPrefabService.Snapshot snapshot) {
        return supportedOwner(snapshot) != null;
    }

    /**
     * Damage from the excluded sources is returned unscaled. Otherwise the method counts this
     * player's LOCK towers that have a health core, support this player and are in a protecting
     * phase, and returns multiplier^count. For example, 0.8 with two towers gives 0.64, and none
     * gives 1.
     */
    public float damageMultiplier(ServerPlayer player, DamageSource source) {
        if (source.m_276093_(ModDamageSource.DISMISSED)
                || source.m_269533_(DamageTypeTags.f_268738_)) return 1F;
        int count = 0;
        for (var entry : data.entries.values()) {
            if (!entry.request.ownerId().equals(player.m_20148_()) || !"LOCK".equals(entry.request.mode())) continue;
            var snapshot = prefabs.snapshot(entry.request.towerId());
            var core = snapshot == null ? null : towers.healthCore(snapshot.request().towerId());
            if (core != null && supportedOwner(snapshot) == player
                    && SageTowerProtectionCycle.protects(core.activatedAt(), player.m_9236_().m_46467_())) {
                count++;
            }
        }
        return (float) Math.pow(Config.read(Config.SPELLS.arcaneTowerGuardMultiplier), count);
    }

    boolean summonServants(EncounterPrefabService.Snapshot snapshot) {
        var entry = entry(snapshot.request());
        var owner = supportedOwner(snapshot);
        if (entry == null || owner == null) return false;
        // Game time is split into 120-tick buckets, allowing one servant summon per tower per
        // bucket. The bucket is saved before open, so a failed open still uses it up; time 1300 is
        // bucket 10, and the next try comes at 1320.
        long bucket = owner.m_9236_().m_46467_() / 120L;
        if (bucket <= entry.summonBucket) return false;
        entry.summonBucket = bucket;
        data.m_77762_();
        return summoning.open(snapshot, entry.weak);
    }

    void cancelSummoning(UUID towerId) {
        summoning.cancel(towerId);
    }

    /**
     * Drops pending casts and cancels every running servant batch.
     */
    void close() {
        preparing.clear();
        summoning.close();
    }
}
