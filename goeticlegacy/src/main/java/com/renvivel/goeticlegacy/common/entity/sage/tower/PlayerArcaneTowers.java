/*
 * Manages arcane towers that players summon, from the cast through placement to teardown. summon()
 * stores one pending cast per player, and tick() turns it into tower entries once the tower layout
 * can be read; each entry reserves a site and is saved in data. Later ticks preflight and commit
 * each entry through the tower service, and drop an entry when its prefab journal state reads
 * STOPPED or when it fails validation. Each change to data.entries is followed by m_77762_. The
 * remaining methods are hooks for the prefab and tower code: owner validation, placement and
 * commit checks, and the heal, guard and summon effects.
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
     * Maximum number of towers one player may hold at once, counted by capacityUsed.
     */
    public static final int LIMIT = 4;
    /**
     * Lifetime in game ticks of a tower that is not permanent; the request expires this long after
     * placement.
     */
    public static final int LIFETIME = 1200;
    public static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "encounters/player_arcane_tower");
    private static final String[] MODES = {"HEAL", "LOCK", "ATTACK", "SUMMON"};
    private final MinecraftServer server;
    private final SageArcaneTowerService towers;
    private final EncounterPrefabService prefabs;
    private final PlayerTowerData data;
    private final PlayerTowerSummoning summoning;
    /**
     * Pending casts keyed by player id; kept in memory only, not in data.
     */
    private final Map<UUID, PreparingCast> preparing = new HashMap<>();

    PlayerArcaneTowers(MinecraftServer server, SageArcaneTowerService towers,
            EncounterPrefabService prefabs) {
        this.server = server;
        this.towers = towers;
        this.prefabs = prefabs;
        this.data = PlayerTowerData.get(server);
        this.summoning = new PlayerTowerSummoning(this, towers);
        // Registers the tower template under TEMPLATE so that requests naming that id can be
        // built; the permit is taken with Long.MAX_VALUE as its argument.
        var source = SageArcaneTowerTemplate.permit(Long.MAX_VALUE);
        prefabs.registerTemplate(new EncounterPrefabService.TemplatePermit(TEMPLATE,
                source.source(), source.localCore(), source.localOrb(), source.maxLifetimeTicks(),
                source.minimumBuildMultiplier(), source.maximumBuildMultiplier(), source.blockOrder(),
                source.localWeakPoints()));
    }

    /**
     * Because && binds tighter than ||, the template test passes either on TEMPLATE with the fixed
     * hash or on the version2 check. Either way the request must also be unrotated, unmirrored and
     * carry one of the four MODES.
     */
    public static boolean isPlayerTower(EncounterPrefabRequest request) {
        return (TEMPLATE.equals(request.templateId())
                && "f41d256583a2170d5e668bb21b93b2f09be863d40a662aa953a36d8ef6fa845f"
                .equals(request.templateHash()) || SageArcaneTowerTemplate.version2(
                request.templateId(), request.templateHash(), true))
                && request.rotation() == Rotation.NONE && request.mirror() == Mirror.NONE
                && List.of(MODES).contains(request.mode());
    }

    /**
     * Returns the stored entry only when the stored request equals the given one and still passes
     * isPlayerTower, so a different request reusing a known tower id is treated as unknown.
     */
    PlayerTowerData.Entry entry(EncounterPrefabRequest request) {
        var entry = data.entries.get(request.towerId());
        return entry != null && entry.request.equals(request) && isPlayerTower(request) ? entry
                : null;
    }

    List<EncounterPrefabRequest> requests() {
        return data.entries.values().stream().map(entry -> entry.request).toList();
    }

    /**
     * Counts the distinct tower ids this player owns in data. If the prefab service reports
     * unclaimed owner receipts for a tower template outside those ids, it returns LIMIT instead,
     * so no new towers can be placed.
     */
    public int capacityUsed(ServerPlayer player) {
        var ids = data.entries.values().stream()
                .filter(entry -> entry.request.ownerId().equals(player.m_20148_()))
                .map(entry -> entry.request.towerId()).collect(Collectors.toSet());
        return prefabs.hasUnclaimedOwnerReceipts(player.m_20148_(), request -> SageArcaneTowerTemplate
                .isTowerIdentity(request.templateId(), true), ids) ? LIMIT : ids.size();
    }

    public void summon(ServerPlayer player, int staffLevel, int shielding) {
        // A second cast is ignored while one is still pending for the same player.
        if (preparing.containsKey(player.m_20148_())) {
            return;
        }
        try {
            // The pending cast records the caster's dimension and a permit, and expires 200 ticks
            // after the current game time; an IOException while taking the permit drops the cast.
            preparing.put(player.m_20148_(), new PreparingCast(player.m_9236_().m_46472_().m_135782_(),
                    towers.currentPermit(true), staffLevel, shielding,
                    player.m_9236_().m_46467_() + 200));
        } catch (IOException failure) {
            LoggerFactory.getLogger(PlayerArcaneTowers.class).warn(
                    "Player tower blueprint unavailable: {}", failure.getMessage());
            return;
        }
        // Runs a full tick at once, so the cast completes in this call if the layout is already
        // readable.
        tick();
    }

    private void summonReady(ServerPlayer player, PreparingCast cast,
            ArcaneTowerPlacement.Layout layout) {
        var level = player.m_284548_();
        int staffLevel = cast.staffLevel();
        int shielding = cast.shielding();
        // A staff level of 2 or more asks for two towers, otherwise one, capped by the free
        // capacity. For example, staff level 3 with 3 towers in use gives min(2, 1) = 1; with 4 in
        // use the count is 0 and nothing is placed.
        int count = Math.min(staffLevel >= 2 ? 2 : 1, LIMIT - capacityUsed(player));
        // Permanent towers get Long.MAX_VALUE as their expiry instead of the current time plus
        // LIFETIME.
        boolean permanent = CuriosFinder.hasGeoSet(player)
                || SageAccessoryRules.hasLaurel(player);
        for (int i = 0; i < count; i++) {
            var origin = ArcaneTowerPlacement.find(level, player.m_20182_(),
                    player.m_20154_(), layout, position -> player.m_36326_()
                            && level.m_7966_(player, position), position -> towers
                            .siteAvailable(level, layout, position));
            // The first position that cannot be found ends the cast, and the remaining towers are
            // not placed.
            if (origin == null) {
                return;
            }
            // Each tower gets fresh random ids and a mode drawn at random from MODES.
            var request = new EncounterPrefabRequest(player.m_20148_(), UUID.randomUUID(),
                    UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                    level.m_46472_().m_135782_(), cast.permit().id(),
                    cast.permit().source().contentHash(), origin, Rotation.NONE, Mirror.NONE,
                    permanent ? Long.MAX_VALUE : level.m_46467_() + LIFETIME,
                    MODES[level.f_46441_.m_188503_(MODES.length)]);
            // A failed reservation still uses up one of the count attempts.
            if (!towers.reserveSite(request)) {
                continue;
            }
            // Staff level 0 or below makes the tower weak. Shielding is clamped to 0..15, and the
            // entry must be committed within 200 ticks.
            data.entries.put(request.towerId(), new PlayerTowerData.Entry(request, staffLevel <= 0,
                    Math.max(0, Math.min(15, shielding)), level.m_46467_() + 200));
            data.m_77762_();
        }
    }

    /**
     * INVALID when the request has no matching entry, UNLOADED when the owner is not in the player
     * list. Otherwise VALID only if the owner passes both status checks, is in this same level and
     * the request has not expired.
     */
    public EncounterPrefabService.OwnerState validate(ServerLevel level,
            EncounterPrefabRequest request) {
        if (entry(request) == null) {
            return EncounterPrefabService.OwnerState.INVALID;
        }
        var player = server.m_6846_().m_11259_(request.ownerId());
        if (player == null) {
            return EncounterPrefabService.OwnerState.UNLOADED;
        }
        return player.m_6084_() && !player.m_5833_() && player.m_9236_() == level
                && request.expiresAtGameTime() > level.m_46467_()
                ? EncounterPrefabService.OwnerState.VALID : EncounterPrefabService.OwnerState.INVALID;
    }

    public boolean mayOccupy(ServerLevel level, EncounterPrefabRequest request, BlockPos pos) {
        var player = server.m_6846_().m_11259_(request.ownerId());
        // Besides a valid owner, the position must lie inside the reserved tower, pass the level
        // check, and the level and owner checks on the owner must hold.
        return validate(level, request) == EncounterPrefabService.OwnerState.VALID
                && player != null && towers.containsPosition(request, pos)
                && level.m_46805_(pos) && level.m_7966_(player, pos) && player.m_36326_();
    }

    /**
     * Only an entry already marked submitted may commit, so tick sets that flag before calling
     * commitTower.
     */
    public boolean mayCommit(ServerLevel level, EncounterPrefabRequest request) {
        var entry = entry(request);
        return entry != null && entry.submitted
                && validate(level, request) == EncounterPrefabService.OwnerState.VALID;
    }

    void tick() {
        // Iterates over copies because entries are removed inside the loops.
        for (var pending : List.copyOf(preparing.entrySet())) {
            var player = server.m_6846_().m_11259_(pending.getKey());
            var cast = pending.getValue();
            // Drops the pending cast if the owner is gone, fails a status check, has changed
            // dimension or has passed the 200-tick deadline.
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || !player.m_36326_() || !player.m_9236_().m_46472_().m_135782_()
                    .equals(cast.dimension()) || player.m_9236_().m_46467_() >= cast.until()) {
                preparing.remove(pending.getKey());
                continue;
            }
            try {
                var layout = towers.layout(player.m_284548_(), cast.permit());
                // The cast is removed before summonReady runs, so it is used at most once. While
                // the template is still importing the cast stays pending, and any other failure
                // drops it.
                preparing.remove(pending.getKey());
                summonReady(player, cast, layout);
            } catch (TemplateImportPendingException ignored) {
                // template still importing; retried on a later tick
            } catch (IOException | RuntimeException failure) {
                preparing.remove(pending.getKey());
                LoggerFactory.getLogger(PlayerArcaneTowers.class).warn(
                        "Player tower preparation rejected: {}", failure.getMessage());
            }
        }
        summoning.tick();
        // Second phase, after summoning has ticked: advances each saved tower entry.
        for (var entry : List.copyOf(data.entries.values())) {
            var request = entry.request;
            var level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    request.dimension()));
            var snapshot = prefabs.snapshot(request.towerId());
            // Once the prefab service has a snapshot, the entry counts as submitted, even if the
            // flag was never saved. The entry is released only when the journal reports STOPPED.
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
            // Without a snapshot, a submitted entry means the commit left nothing behind, so it is
            // removed. The same happens when the dimension is not loaded, the 200-tick prepare
            // window has passed or the owner is no longer valid.
            if (entry.submitted || level == null || level.m_46467_() >= entry.prepareUntil
                    || validate(level, request) != EncounterPrefabService.OwnerState.VALID) {
                remove(entry);
                continue;
            }
            // Preflight runs only on game times divisible by 5.
            if (level.m_46467_() % 5 != 0) {
                continue;
            }
            var preflight = towers.preflightTower(request);
            // Content that is still pending is retried until prepareUntil; any other status that
            // is not acceptable drops the entry.
            if (preflight.status() == EncounterPrefabService.Status.PENDING_CONTENT) {
                continue;
            }
            if (preflight.status() != EncounterPrefabService.Status.ACCEPTABLE) {
                remove(entry);
                continue;
            }
            // Saved as submitted before the commit, so the commit can pass mayCommit. A rejected
            // or failing commit goes through stop.
            entry.submitted = true;
            data.m_77762_();
            try {
                if (towers.commitTower(request).status() != EncounterPrefabService.Status.ACCEPTED) {
                    stop(entry);
                }
            } catch (IOException failure) {
                LoggerFactory.getLogger(PlayerArcaneTowers.class).error(
                        "Player tower commit failed", failure);
                stop(entry);
            }
        }
    }

    /**
     * Releases the reserved site and forgets the entry; nothing is sent to the prefab service.
     */
    private void remove(PlayerTowerData.Entry entry) {
        towers.releaseSite(entry.request);
        data.entries.remove(entry.request.towerId());
        data.m_77762_();
    }

    private void stop(PlayerTowerData.Entry entry) {
        // With no snapshot there is nothing for the prefab service to stop, so the entry is
        // removed directly. Otherwise the entry stays until tick sees the STOPPED state.
        if (prefabs.snapshot(entry.request.towerId()) == null) {
            remove(entry);
            return;
        }
        try {
            towers.stopTower(entry.request, "Player tower dismissed or admission failed");
        } catch (IOException failure) {
            LoggerFactory.getLogger(PlayerArcaneTowers.class).error(
                    "Player tower stop retained", failure);
        }
    }

    /**
     * Cancels a pending cast and asks every tower the player owns to stop.
     */
    public void dismiss(ServerPlayer player) {
        preparing.remove(player.m_20148_());
        for (var entry : List.copyOf(data.entries.values())) {
            if (entry.request.ownerId().equals(player.m_20148_())) {
                stop(entry);
            }
        }
    }

    float strength(EncounterPrefabRequest request) {
        var entry = entry(request);
        // Weak towers work at half strength, which scales core health, healing and attack damage.
        return entry != null && entry.weak ? 0.5F : 1;
    }

    void configureCore(SageArcaneTowerNodeEntity core, EncounterPrefabRequest request) {
        if (!isPlayerTower(request)) {
            return;
        }
        var entry = entry(request);
        // Core max health is the configured health times strength, and the core is then filled to
        // that maximum.
        core.m_21051_(Attributes.f_22276_).m_22100_(
                Config.read(Config.SPELLS.arcaneTowerHealth) * strength(request));
        core.m_21153_(core.m_21233_());
        // Shielding n gives an effect with amplifier n - 1 and duration -1. For example, shielding
        // 3 becomes amplifier 2; shielding 0 adds no effect.
        if (entry != null && entry.shielding > 0) {
            core.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDING.get(), -1,
                    entry.shielding - 1, false, false));
        }
    }

    ServerPlayer supportedOwner(EncounterPrefabService.Snapshot snapshot) {
        var request = snapshot.request();
        var owner = server.m_6846_().m_11259_(request.ownerId());
        // The owner only counts when online, alive, in the request's dimension and within 48
        // blocks of the core (2304 = 48 squared), with the snapshot available and the entry known.
        return owner != null && snapshot.available() && entry(request) != null
                && owner.m_9236_().m_46472_().m_135782_().equals(request.dimension())
                && owner.m_6084_() && owner.m_20238_(Vec3.m_82512_(snapshot.core())) <= 2304
                ? owner : null;
    }

    boolean heal(EncounterPrefabService.Snapshot snapshot) {
        var owner = supportedOwner(snapshot);
        if (owner == null) {
            return false;
        }
        // Heals max health times the configured fraction times strength. For example, max health
        // 20, fraction 0.1 and a weak tower give 20 × 0.1 × 0.5 = 1.
        owner.m_5634_(owner.m_21233_() * Config.read(Config.SPELLS.arcaneTowerHealFraction)
                .floatValue() * strength(snapshot.request()));
        return true;
    }

    boolean protects(EncounterPrefabService.Snapshot snapshot) {
        return supportedOwner(snapshot) != null;
    }

    public float damageMultiplier(ServerPlayer player, DamageSource source) {
        // Damage from the dismissal source or from the tagged damage types is never reduced.
        if (source.m_276093_(ModDamageSource.DISMISSED) || source.m_269533_(DamageTypeTags.f_268738_)) {
            return 1;
        }
        int count = 0;
        for (var entry : data.entries.values()) {
            // Only LOCK towers count, and only when they support this player and their core is in
            // a protecting phase of its cycle.
            if (entry.request.ownerId().equals(player.m_20148_()) && "LOCK".equals(entry.request.mode())) {
                var snapshot = prefabs.snapshot(entry.request.towerId());
                var core = snapshot == null ? null : towers.healthCore(snapshot.request().towerId());
                if (core != null && supportedOwner(snapshot) == player
                        && SageTowerProtectionCycle.protects(core.activatedAt(), player.m_9236_().m_46467_())) {
                    count++;
                }
            }
        }
        // The guard factor compounds per protecting tower. For example, a factor of 0.8 with two
        // towers gives 0.8² = 0.64, and with none it is 1.
        return (float) Math.pow(Config.read(Config.SPELLS.arcaneTowerGuardMultiplier), count);
    }

    boolean summonServants(EncounterPrefabService.Snapshot snapshot) {
        var entry = entry(snapshot.request());
        var owner = supportedOwner(snapshot);
        if (entry == null || owner == null) {
            return false;
        }
        // Game time is split into 160-tick buckets, with one summon per bucket. At time 800 the
        // bucket is 5, so the next summon can open at time 960.
        long bucket = owner.m_9236_().m_46467_() / 160;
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
        // Drops pending casts and shuts down summoning; saved entries stay in data.
        preparing.clear();
        summoning.close();
    }

    /**
     * Pending cast: dimension at cast time, template permit, caster stats and the game time at
     * which it lapses.
     */
    private record PreparingCast(ResourceLocation dimension, EncounterPrefabService.TemplatePermit permit,
                                 int staffLevel, int shielding, long until) {
    }
}
