/*
 * Runs one starfall ritual as a server-side entity whose state publish packs into a single
 * replicated compound tag, which most getters read back instead of the server-only fields. A
 * sage's ordinary cast is created by begin and armed by commit, a sage finale by beginFinale
 * alone, and a player cast by beginPlayerCharge followed by commitPlayer. Each server tick
 * measures the age since started and walks every round and meteor slot: it locks a landing at the
 * slot's warning tick and strikes on the exact impact tick, with bit masks so that each lock and
 * each hit happens at most once. Finales also aim tracked meteors at players who can see the sky,
 * and any committed ritual schedules small rain batches. Save stores the raw masks beside the
 * projection tag, and load rebuilds the fields from that tag, trims the masks to the current
 * pattern and then publishes again.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.axis.AxisMeteorFall;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatDirector;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageSpellId;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolResolver;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Server-authoritative, replicated projection for one Sage starfall ritual. */
public final class SageStarfallEntity extends Entity {
    /**
     * The whole published projection. publish replaces it in one step, so a field that tick
     * changes is invisible to the getters until publish runs.
     */
    private static final EntityDataAccessor<CompoundTag> DATA =
            SynchedEntityData.m_135353_(SageStarfallEntity.class, EntityDataSerializers.f_135042_);

    /**
     * The sage or player that owns the ritual. tick resolves it every tick and discards the entity
     * when it no longer points at a valid owner.
     */
    private UUID caster;
    private boolean playerCast;
    private boolean charging;
    private long chargeStart;
    /**
     * Refreshed by chargePulse. During charging, a gap of more than 3 ticks since the last pulse
     * discards the entity.
     */
    private long lastChargePulse;
    private int chargeTicks;
    private int playerPattern;
    private int playerPotency;
    private long playerSeed;
    private Vec3 chargeOrigin = Vec3.f_82478_;
    /**
     * The level time that all ages are measured from. For a player cast, commitPlayer moves it to
     * the commit tick.
     */
    private long started;
    /**
     * Magic snapshot taken at commit and passed to impact damage and pools. Load resets a
     * non-finite or non-positive value to 1.
     */
    private double magic = 1D;
    /**
     * One bit per lock. Finale and player-pattern rituals use one bit per slot, while the ordinary
     * cast uses one bit per round because it aims every meteor of that round at once.
     */
    private long lockedMask;
    /**
     * One bit per slot, where slot = round * perRound + meteor. The bit is set once the stamp has
     * passed, whether or not the strike fired.
     */
    private long hitMask;
    private long trackedLockedMask;
    private long trackedHitMask;
    /**
     * One bit per small-rain slot. The largest count is 24 slots, which fits in the int.
     */
    private int rainMask;
    private boolean finale;
    /**
     * A value of 2 selects the newer timing tables. schedule() reads every other stored value as
     * 1.
     */
    private int schedule = 2;
    /**
     * Descent progress carried over from a replaced starfall. reveal never returns less than this
     * value.
     */
    private float inheritedReveal;
    /**
     * Center for finale landings and the returned boundary center. Only beginFinale and load
     * assign it.
     */
    private Vec3 arena = Vec3.f_82478_;
    private float corridorYaw;
    /**
     * Layout 2 uses StarfallRules.finaleLanding. Layout 1 samples a disc and filters out
     * candidates in the corridor.
     */
    private int landingLayout = 2;
    /**
     * Gates all strikes and small rain. Uncommitted sage rituals only lock landings.
     */
    private boolean committed;
    private Vec3 ritualOrigin = Vec3.f_82478_;
    /**
     * Sized for the largest pattern: a finale has 6 rounds × 8 meteors = 48 slots, the player
     * pattern 12 × 3 = 36, and the ordinary cast 4 × 3 = 12.
     */
    private final Vec3[] landings = new Vec3[48];
    /**
     * Sized for the largest trackedCount, which is 10 under schedule 2.
     */
    private final Vec3[] trackedLandings = new Vec3[10];
    private final Set<UUID> skyViewers = new HashSet<>();
    /**
     * Per-viewer tracked points, one array entry per tracked round. Insertion order fixes the
     * order in which publish writes the PlayerLandings list.
     */
    private final Map<UUID, Vec3[]> playerLandings = new LinkedHashMap<>();
    /**
     * Set by beginFinale. Load sets it to finale(), so a loaded finale always uses per-viewer
     * tracking.
     */
    private boolean perPlayerTracking;
    /**
     * Assigned only in load. publish writes it as LegacyImpacts, which keeps shared tracked points
     * visible in trackedLandings.
     */
    private long legacyImpactMask;

    /** Adds or removes a viewer of the private Final Tracking projection. */
    public void trackViewer(UUID player, boolean tracking) { if (tracking) skyViewers.add(player); else skyViewers.remove(player); }

    /** @return true while a player is currently allow-listed for a private Final Tracking projection */
    public boolean trackedBy(UUID player) { return skyViewers.contains(player); }

    /** @return the final-tracking landings of every player for the round, plus a still-open legacy landing */
    public List<Vec3> trackedLandings(int round) {
        // A removed entity reports no landings at all.
        if (m_213877_()) return List.of();
        CompoundTag data = this.f_19804_.m_135370_(DATA);
        // Without per-player tracking, the round's single shared point is the whole answer, or
        // nothing when it is unset.
        if (!data.m_128471_("PerPlayerTracking")) {
            Vec3 legacy = trackedLanding(round);
            return legacy == null ? List.of() : List.of(legacy);
        }
        List<Vec3> open = new ArrayList<>();
        for (Tag raw : data.m_128437_("PlayerLandings", 10)) {
            CompoundTag tag = (CompoundTag) raw;
            // Player entries that have no point for this round are skipped.
            if (!tag.m_128441_("T" + round)) continue;
            CompoundTag point = tag.m_128469_("T" + round);
            open.add(new Vec3(point.m_128459_("X"), point.m_128459_("Y"), point.m_128459_("Z")));
        }
        // A shared point survives only for rounds flagged in LegacyImpacts and only within 52
        // ticks of the tracked impact, the same window that tickPlayerTracking uses. Under
        // schedule 1, round 1 impacts at 350 + 200 = 550, so the point stays open while the age is
        // below 602.
        if ((data.m_128454_("LegacyImpacts") & (1L << round)) != 0L && this.m_9236_().m_46467_() - this.started() < this.trackedImpactTick(round) + 52) {
            Vec3 shared = trackedLanding(round);
            if (shared != null) open.add(shared);
        }
        return open;
    }
    /**
     * Cleared on removal and on load so that no boundary state outlives the ritual.
     */
    final StarfallSoftBoundary softBoundary = new StarfallSoftBoundary();

    public SageStarfallEntity(EntityType<? extends SageStarfallEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Starts empty, so until the first publish every getter reads false, zero or a missing key.
     */
    @Override protected void m_8097_() { this.f_19804_.m_135372_(DATA, new CompoundTag()); }
    public boolean playerCast() { return this.f_19804_.m_135370_(DATA).m_128471_("PlayerCast"); }
    public boolean charging() { return this.f_19804_.m_135370_(DATA).m_128471_("Charging"); }
    public long chargeStart() { return this.f_19804_.m_135370_(DATA).m_128454_("ChargeStart"); }
    public int chargeTicks() { return this.f_19804_.m_135370_(DATA).m_128451_("ChargeTicks"); }
    public boolean finale() { return this.f_19804_.m_135370_(DATA).m_128471_("Finale"); }
    /**
     * Requires both the player-cast flag and pattern 1. A sage ritual never takes this path.
     */
    public boolean playerPattern() { return playerCast() && this.f_19804_.m_135370_(DATA).m_128451_("PlayerPattern") == 1; }
    /**
     * Reads the server field, clamped on every read. The published PlayerPotency key is used only
     * as a fallback in load.
     */
    public int playerPotency() { return StarfallCombatRules.clampPlayerPotency(playerPotency); }
    /**
     * Reads zeros when the key is absent, so use hasChargeOrigin to tell a real origin from a
     * missing one.
     */
    public Vec3 chargeOrigin() { CompoundTag p = this.f_19804_.m_135370_(DATA).m_128469_("ChargeOrigin"); return new Vec3(p.m_128459_("X"), p.m_128459_("Y"), p.m_128459_("Z")); }
    public boolean hasChargeOrigin() { return this.f_19804_.m_135370_(DATA).m_128441_("ChargeOrigin"); }
    /**
     * The player pattern draws each round's meteor count from the published seed. Other rituals
     * use the fixed perRound.
     */
    public int roundCount(int round) { return playerPattern() ? StarfallCombatRules.playerRoundCount(this.f_19804_.m_135370_(DATA).m_128454_("PlayerSeed"), round) : perRound(); }
    /**
     * Finale 6 rounds, player pattern 12, ordinary cast 4. Combined with perRound this bounds the
     * slots walked by tick.
     */
    public int rounds() { return finale() ? 6 : playerPattern() ? 12 : 4; }
    public int perRound() { return finale() ? 8 : 3; }
    /**
     * At 20 ticks per second a finale lasts 75 seconds and other rituals 82 seconds. tick discards
     * the entity once the age reaches this value.
     */
    public int skyTicks() { return finale() ? 1500 : 1640; }

    /** @return the authoritative relative stamp for a given meteor slot */
    public int impactTick(int round, int meteor) {
        // Finale, player-pattern and ordinary rituals each read their own stamp table. Ordinary
        // warnings use meteor 0, so a whole round shares one warning tick.
        return finale() ? StarfallRules.finaleImpact(round, meteor)
                : playerPattern() ? StarfallCombatRules.playerImpact(round, meteor) : StarfallRules.impact(round, meteor);
    }

    /** @return the authoritative warning stamp for a given meteor slot */
    public int warningTick(int round, int meteor) { return impactTick(round, finale() || playerPattern() ? meteor : 0) - 60; }
    /**
     * Any stored value other than 2, including a missing key, reads as 1.
     */
    public int schedule() { return this.f_19804_.m_135370_(DATA).m_128451_("Schedule") == 2 ? 2 : 1; }
    /**
     * The number of tracked rounds: 10 under schedule 2, 6 otherwise.
     */
    public int trackedCount() { return schedule() >= 2 ? 10 : 6; }

    /** @return the independent final-tracking stamp, or the legacy stamp */
    public int trackedImpactTick(int round) { return schedule() >= 2 ? StarfallRules.finaleTrackedImpact(round) : 350 + round * 200; }

    /** @return the independent tracking warning stamp */
    public int trackedWarningTick(int round) { return trackedImpactTick(round) - 60; }
    /**
     * Core radius 4 for a finale and 3 otherwise. impactAt uses it both for the core test and for
     * the counterweight column.
     */
    public double coreRadius() { return finale() ? 4.0D : 3.0D; }
    /**
     * Blast reach 18 for a finale and 12 otherwise. The value is both the query radius and the
     * horizontal falloff distance in impactAt.
     */
    public double blastRadius() { return finale() ? 18.0D : 12.0D; }
    /** @return the server-authored descent reveal, including an inherited finale descent */
    public double reveal(double seconds) { return Math.max(this.f_19804_.m_135370_(DATA).m_128457_("InheritedReveal"), smooth(3.92D, 7.98D, seconds)); }
    /**
     * Falls from 1 to 0 over the last 4.2 seconds of the sky time. For a finale that is between 75
     * − 4.2 = 70.8 s and 75 s.
     */
    public double retreat(double seconds) { return 1.0D - smooth(skyTicks() / 20.0 - 4.2, skyTicks() / 20.0, seconds); }
    /**
     * Clamped smoothstep of x between a and b. Halfway gives t = 0.5 and a result of 0.5, while a
     * quarter of the way gives 0.0625 × 2.5 = 0.15625.
     */
    private static double smooth(double a, double b, double x) { double t = Math.max(0, Math.min(1, (x - a) / (b - a))); return t * t * (3 - 2 * t); }
    public long started() { return this.f_19804_.m_135370_(DATA).m_128454_("Start"); }
    /**
     * Returns null when no caster was published.
     */
    public UUID casterId() { return this.f_19804_.m_135370_(DATA).m_128403_("Caster") ? this.f_19804_.m_135370_(DATA).m_128342_("Caster") : null; }
    /**
     * Reads the server field, not the replicated tag, so it is meaningful only after beginFinale
     * or load has set it.
     */
    public Vec3 boundaryCenter() { return arena; }

    /**
     * Returns the boss only while this is a committed sage finale inside its sky window and the
     * boss is present, in phase two, has its finale active and passes the other checks. Otherwise
     * it returns null.
     */
    SageEntity boundaryOwner(ServerLevel level) {
        long age = level.m_46467_() - started;
        if (finale && !playerCast && !charging && committed && !m_213877_() && age >= 0 && age < skyTicks() && caster != null
                && level.m_8791_(caster) instanceof SageEntity boss && boss.m_6084_() && !boss.m_213877_()
                && !boss.m_21525_() && boss.finaleActive() && boss.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER) return boss;
        return null;
    }

    @Override public void onAddedToWorld() {
        super.onAddedToWorld();
        // Only server levels register the ritual with the soft boundary.
        if (m_9236_() instanceof ServerLevel level) StarfallSoftBoundary.track(level, this);
    }
    @Override public void onRemovedFromWorld() {
        // Untracks on both removal paths, so a ritual ended either way leaves nothing registered.
        if (m_9236_() instanceof ServerLevel level) StarfallSoftBoundary.untrack(level, this);
        super.onRemovedFromWorld();
    }
    @Override public void m_142687_(RemovalReason reason) {
        if (m_9236_() instanceof ServerLevel level) StarfallSoftBoundary.untrack(level, this);
        // Drops viewer lists and per-player points so nothing is kept for a dead entity.
        softBoundary.clear(); skyViewers.clear(); playerLandings.clear(); super.m_142687_(reason);
    }

    public Vec3 ritualOrigin() { CompoundTag b = this.f_19804_.m_135370_(DATA).m_128469_("Origin"); return new Vec3(b.m_128459_("X"), b.m_128459_("Y"), b.m_128459_("Z")); }
    /** @return the replicated landing for round/meteor, or null if none is set */
    public Vec3 landing(int round, int meteor) {
        // The key is "P" plus the slot index, matching publish. For example, finale round 2 meteor
        // 3 maps to 2 × 8 + 3, which is key P19.
        CompoundTag data = this.f_19804_.m_135370_(DATA); String key = "P" + (round * perRound() + meteor); if (!data.m_128441_(key)) return null;
        CompoundTag p = data.m_128469_(key); return new Vec3(p.m_128459_("X"), p.m_128459_("Y"), p.m_128459_("Z"));
    }

    /** @return the replicated final-tracking point for a round, or null if none is set */
    public Vec3 trackedLanding(int round) {
        // One key per tracked round, "T" + round, written by publish from trackedLandings.
        CompoundTag data = this.f_19804_.m_135370_(DATA); String key = "T" + round; if (!data.m_128441_(key)) return null;
        CompoundTag p = data.m_128469_(key); return new Vec3(p.m_128459_("X"), p.m_128459_("Y"), p.m_128459_("Z"));
    }

    /**
     * Ready only once per phase-two fight before the finale is used up, after the unlock or
     * half-health threshold, and not before the cooldown time that commit stores.
     */
    public static boolean ready(SageEntity sage) {
        return !sage.finaleConsumed() && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                && (sage.getPersistentData().m_128471_("StarfallUnlocked") || SageCombatTuning.phaseTwoBelowHalf(sage.m_21223_(), sage.phaseTwoMaxHealth()))
                && sage.m_9236_().m_46467_() >= sage.getPersistentData().m_128454_("NextStarfall");
    }

    /**
     * True only while the sage's recorded starfall is present, was cast by this sage, and has an
     * age inside [0, skyTicks).
     */
    public static boolean active(SageEntity sage) {
        if (!(sage.m_9236_() instanceof ServerLevel level) || !sage.getPersistentData().m_128403_("StarfallEntity")) return false;
        Entity e = level.m_8791_(sage.getPersistentData().m_128342_("StarfallEntity"));
        return e instanceof SageStarfallEntity s && !s.m_213877_() && sage.m_20148_().equals(s.caster)
                && sage.m_9236_().m_46467_() >= s.started && sage.m_9236_().m_46467_() - s.started < s.skyTicks();
    }

    public static boolean begin(ServerLevel level, SageEntity sage) {
        // Refuses while a previous starfall recorded by this sage is still present, so at most one
        // ritual per sage runs through this path.
        if (!ready(sage)) return false;
        if (sage.getPersistentData().m_128403_("StarfallEntity") && level.m_8791_(sage.getPersistentData().m_128342_("StarfallEntity")) instanceof SageStarfallEntity previous && !previous.m_213877_()) return false;
        SageStarfallEntity starfall = ModEntities.SAGE_STARFALL.get().m_20615_(level);
        if (starfall == null) return false;
        starfall.caster = sage.m_20148_();
        // Must equal the action start, because commit and tick both compare against it to match
        // this ritual with the sage's current spell.
        starfall.started = sage.actionStartGameTime();
        starfall.ritualOrigin = StarfallRules.ritualOrigin(sage.m_20182_(), sage.m_146908_());
        starfall.m_146884_(sage.m_20182_());
        // Published before spawning so the first replicated state already carries the start,
        // caster and origin.
        starfall.publish();
        // If spawning fails, nothing is recorded and the thunderstorm is not suspended.
        if (!level.m_7967_(starfall)) return false;
        // Records the id used by active, commit and beginFinale.
        sage.getPersistentData().m_128362_("StarfallEntity", starfall.m_20148_());
        SageCombatDirector.suspendThunderstormForStarfall(sage);
        return true;
    }

    /** Begins the ordinary player cast. The exact hazard stamps are sealed only by {@link #commitPlayer}. */
    public static SageStarfallEntity beginPlayerCharge(ServerLevel level, ServerPlayer player, int ticks) {
        // Unlike begin, this path checks neither readiness nor an existing ritual.
        SageStarfallEntity starfall = ModEntities.SAGE_STARFALL.get().m_20615_(level);
        if (starfall == null) return null;
        starfall.caster = player.m_20148_();
        starfall.playerCast = true;
        starfall.charging = true;
        starfall.playerPattern = 1;
        // The seed drives each round's meteor count and the small-rain offsets, so one cast's
        // pattern stays fixed across the whole ritual.
        starfall.playerSeed = level.f_46441_.m_188505_();
        starfall.chargeStart = level.m_46467_();
        starfall.lastChargePulse = starfall.chargeStart;
        starfall.chargeTicks = ticks;
        // Provisional. commitPlayer restarts the clock, so charge time does not consume the hazard
        // schedule.
        starfall.started = starfall.chargeStart;
        starfall.chargeOrigin = player.m_20182_();
        starfall.m_146884_(player.m_20182_());
        starfall.ritualOrigin = StarfallRules.ritualOrigin(player.m_20182_(), player.m_146908_());
        starfall.publish();
        // Returns null when spawning fails, so callers must handle both null returns.
        return level.m_7967_(starfall) ? starfall : null;
    }

    /**
     * Must be called at least every 3 ticks while charging, or tick discards the entity.
     */
    void chargePulse(long now) { this.lastChargePulse = now; }
    boolean commitPlayer(ServerPlayer player) { return commitPlayer(player, 0); }
    boolean commitPlayer(ServerPlayer player, int potency) {
        // The charge must be at least chargeTicks − 1 old. With 40 ticks starting at time 1000,
        // the commit succeeds from 1039 on.
        if (!playerCast || !charging || !player.m_20148_().equals(caster)
                || this.m_9236_().m_46467_() - chargeStart < chargeTicks - 1) return false;
        // Every stamp is now measured from this tick, and committed unlocks strikes and rain.
        charging = false; committed = true; started = this.m_9236_().m_46467_();
        playerPotency = StarfallCombatRules.clampPlayerPotency(potency);
        // The origin is recomputed from where the charge began, with the player's facing at
        // commit.
        ritualOrigin = StarfallRules.ritualOrigin(chargeOrigin, player.m_146908_());
        magic = GeomancyDamage.snapshotMagic(player);
        // The cast context is written into persistent data. tick reads it back for pools and rain,
        // so without it there is no rain.
        new GeomancyCastContext(GeomancyCastContext.Source.THUNDERSTORM, GeomancyCastContext.Policy.STAR_FRACTURE, magic, SageCombatTuning.HIT_RULES,
                SpellSchoolResolver.capture(player)).write(getPersistentData());
        publish(); return true;
    }

    private static LivingEntity target(ServerLevel level, LivingEntity owner) {
        // Sages use their own combat target and player owners use the player-cast rule. Any other
        // owner gets no target.
        return owner instanceof SageEntity sage ? sage.combatTarget() : owner instanceof ServerPlayer player ? StarfallPlayerCast.target(level, player) : null;
    }

    private static boolean validTarget(LivingEntity owner, LivingEntity target) {
        // Every owner that is not a sage is checked with the player-cast rule.
        return owner instanceof SageEntity sage ? sage.isValidCastTarget(target) : StarfallPlayerCast.valid(owner, target);
    }

    public static boolean beginFinale(ServerLevel level, SageEntity sage) {
        float inherited = 0F;
        // Any recorded starfall is replaced. Its visible descent at this moment, reveal × retreat,
        // becomes the new ritual's floor.
        if (sage.getPersistentData().m_128403_("StarfallEntity") && level.m_8791_(sage.getPersistentData().m_128342_("StarfallEntity")) instanceof SageStarfallEntity previous) {
            inherited = (float) (previous.reveal((level.m_46467_() - previous.started()) / 20D)
                    * previous.retreat((level.m_46467_() - previous.started()) / 20D));
            previous.m_146870_();
        }
        SageStarfallEntity starfall = ModEntities.SAGE_STARFALL.get().m_20615_(level);
        if (starfall == null) return false;
        starfall.caster = sage.m_20148_(); starfall.started = sage.finaleStart(); starfall.finale = true;
        starfall.committed = true; starfall.perPlayerTracking = true; starfall.inheritedReveal = inherited;
        // The corridor faces opposite the sage's facing. Only layout 1 in randomLanding uses it.
        starfall.corridorYaw = sage.m_146908_() + 180F;
        starfall.ritualOrigin = StarfallRules.ritualOrigin(sage.m_20182_(), sage.m_146908_()); starfall.m_146884_(sage.m_20182_());
        // The arena is fixed at the sage's position at finale start, even though the entity itself
        // follows the sage each tick.
        starfall.arena = sage.m_20182_(); starfall.magic = GeomancyDamage.snapshotMagic(sage);
        new GeomancyCastContext(GeomancyCastContext.Source.THUNDERSTORM, GeomancyCastContext.Policy.STAR_FRACTURE,
                starfall.magic, SageCombatTuning.HIT_RULES).write(starfall.getPersistentData());
        // As in begin, the entity is published before spawning and nothing is recorded if spawning
        // fails.
        starfall.publish(); if (!level.m_7967_(starfall)) return false;
        sage.getPersistentData().m_128362_("StarfallEntity", starfall.m_20148_()); return true;
    }

    public static boolean commit(ServerLevel level, SageEntity sage) {
        if (!sage.getPersistentData().m_128403_("StarfallEntity")) return false;
        Entity entity = level.m_8791_(sage.getPersistentData().m_128342_("StarfallEntity"));
        // Only the sage's own uncommitted starfall from the same action start can be committed.
        if (!(entity instanceof SageStarfallEntity starfall) || starfall.committed || starfall.caster == null
                || !starfall.caster.equals(sage.m_20148_()) || starfall.started != sage.actionStartGameTime()) return false;
        starfall.committed = true; starfall.magic = GeomancyDamage.snapshotMagic(sage);
        new GeomancyCastContext(GeomancyCastContext.Source.THUNDERSTORM, GeomancyCastContext.Policy.STAR_FRACTURE,
                starfall.magic, SageCombatTuning.HIT_RULES).write(starfall.getPersistentData());
        // Once unlocked, ready no longer needs the half-health check.
        sage.getPersistentData().m_128379_("StarfallUnlocked", true);
        // The next ready time is 2400 ticks after the ritual start, which is 120 seconds at 20
        // ticks per second.
        sage.getPersistentData().m_128356_("NextStarfall", starfall.started + 2400L);
        return true;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // All ritual logic is server-side. Clients only read the published tag.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Re-registers with the soft boundary each tick while the entity is added.
        if (isAddedToWorld()) StarfallSoftBoundary.track(level, this);
        long age = level.m_46467_() - started;
        Entity owner = caster == null ? null : level.m_8791_(caster);
        // A finale whose owner cannot be resolved inside its sky window skips the tick instead of
        // being discarded.
        if (owner == null && finale && age >= 0 && age < skyTicks()) return;
        if (playerCast && charging) {
            // A charge ends if the owner is not a live player, the last pulse is more than 3 ticks
            // old, or the charge has run past chargeTicks + 20. With 40 ticks, the hard limit is
            // 60 ticks after chargeStart.
            if (!(owner instanceof ServerPlayer player) || !player.m_6084_()
                    || level.m_46467_() - lastChargePulse > 3 || level.m_46467_() - chargeStart > chargeTicks + 20L) {
                // The lift is restored before discarding whenever the owner is still a player.
                if (owner instanceof ServerPlayer abandoned) StarfallPlayerCast.restoreLift(abandoned);
                m_146870_(); return;
            }
            this.m_146884_(player.m_20182_());
            StarfallPlayerCast.lift(player, chargeOrigin, level.m_46467_() - chargeStart, chargeTicks);
            return;
        }
        // For the remaining cases, a missing or dead owner or an age outside [0, skyTicks) ends
        // the ritual.
        if (!(owner instanceof LivingEntity life) || !owner.m_6084_() || owner.m_213877_() || age < 0 || age >= skyTicks()) { m_146870_(); return; }
        if (life instanceof SageEntity boss) {
            // An uncommitted sage ritual must still be the sage's current starfall spell from the
            // same start. Phase and finale state are checked regardless of commit.
            if (boss.m_21525_() || boss.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
                    || (finale && !boss.finaleActive())
                    || (!committed && (boss.currentSpell() != SageSpellId.STARFALL || boss.actionStartGameTime() != started))) {
                m_146870_(); return;
            }
        } else if (!playerCast || !(owner instanceof ServerPlayer) || !committed) {
            m_146870_(); return;
        }
        this.m_146884_(life.m_20182_());
        // Viewers are gathered only for per-player finales, and only when the age is a multiple of
        // 5. On other ticks, rain and tracking receive an empty list.
        List<ServerPlayer> viewers = finale && perPlayerTracking && age % 5L == 0L
                ? level.m_6907_().stream().filter(viewer -> StarfallSkyScope.target(this, viewer)).toList() : List.of();
        tickSmallRain(level, life, age, viewers);
        boolean changed = false;

        for (int r = 0; r < rounds(); r++) for (int m = 0; m < perRound(); m++) {
            // The lock bit is per slot for finale and player pattern, and per round for the
            // ordinary cast.
            int slot = r * perRound() + m, lockBit = finale || playerPattern() ? slot : r;
            // Slots beyond this round's seeded count are marked locked and hit so they never fire.
            if (playerPattern() && m >= roundCount(r)) { lockedMask |= 1L << lockBit; hitMask |= 1L << slot; continue; }
            // Reassigned finale slots under schedule 2 are likewise marked done and never fire.
            if (finale && schedule >= 2 && StarfallRules.finaleReassignedSlot(slot)) { lockedMask |= 1L << lockBit; hitMask |= 1L << slot; continue; }
            int warning = warningTick(r, m), stamp = impactTick(r, m);
            if ((lockedMask & (1L << lockBit)) == 0L && age >= warning) {
                // The player-pattern target index uses r × 3 + m.
                lockedMask |= 1L << lockBit; LivingEntity currentTarget = playerPattern() ? StarfallPlayerCast.target(level, (ServerPlayer) life, r * 3 + m) : target(level, life);
                // A lock that arrives at or after the stamp still sets its bit but stores no
                // landing, so that slot cannot strike.
                if (age < stamp && (finale || currentTarget != null && validTarget(life, currentTarget))) {
                    if (finale) landings[slot] = randomLanding(level, (SageEntity) life, slot, false);
                    else if (playerPattern()) landings[slot] = AxisCombatGeometry.ground(level, currentTarget.m_20182_());
                    else for (int i = 0; i < perRound(); i++) landings[r * perRound() + i] =
                            AxisCombatGeometry.ground(level, currentTarget.m_20182_().m_82549_(StarfallRules.offset(i)));
                    // publish runs once at the end of the tick, whatever number of landings
                    // changed.
                    changed = true; level.m_6263_(null, m_20182_().f_82479_, m_20182_().f_82480_, m_20182_().f_82481_,
                            SoundEvents.f_11739_, SoundSource.HOSTILE, 3F, 0.65F);
                }
            }
            if ((hitMask & (1L << slot)) == 0L && age >= stamp) {
                hitMask |= 1L << slot; Vec3 hit = landings[slot];
                // A strike fires only on the exact stamp tick, with a landing set, and only if the
                // position passes the same level check that randomLanding uses to skip unloaded
                // columns.
                if (committed && age == stamp && hit != null && level.m_46805_(BlockPos.m_274446_(hit))) {
                    // Each strike deals blast damage and leaves a pool using the snapshot magic
                    // and the stored cast context.
                    impactAt(level, life, hit); StarfallPoolEntity.create(level, life, hit, magic,
                            GeomancyCastContext.read(getPersistentData()));
                    level.m_6263_(null, hit.f_82479_, hit.f_82480_, hit.f_82481_, SoundEvents.f_11913_,
                            SoundSource.HOSTILE, 5F, 0.65F);
                }
            }
        }

        // The shared tracking path gives one point per tracked round, aimed at the owner's current
        // target at warning time.
        if (finale && !perPlayerTracking) for (int t = 0; t < trackedCount(); t++) {
            int warning = trackedWarningTick(t), stamp = trackedImpactTick(t); long bit = 1L << t;
            if ((trackedLockedMask & bit) == 0L && age >= warning) {
                trackedLockedMask |= bit; LivingEntity tracked = target(level, life);
                if (age < stamp && tracked != null && validTarget(life, tracked)) {
                    Vec3 ground = AxisCombatGeometry.ground(level, tracked.m_20182_());
                    // An empty ground column keeps the lock but leaves no point, so that round
                    // cannot strike.
                    if (ground != null) { trackedLandings[t] = ground; changed = true; }
                }
            }
            if ((trackedHitMask & bit) == 0L && age >= stamp) {
                trackedHitMask |= bit; Vec3 hit = trackedLandings[t];
                if (committed && age == stamp && hit != null && level.m_46805_(BlockPos.m_274446_(hit))) {
                    impactAt(level, life, hit); StarfallPoolEntity.create(level, life, hit, magic,
                            GeomancyCastContext.read(getPersistentData()));
                    level.m_6263_(null, hit.f_82479_, hit.f_82480_, hit.f_82481_, SoundEvents.f_11913_,
                            SoundSource.HOSTILE, 5F, 0.65F);
                }
            }
        }
        // Per-viewer tracking reports its own changes, which join the single publish below.
        if (finale && perPlayerTracking) changed |= tickPlayerTracking(level, life, age, viewers);
        if (changed) publish();
    }

    private boolean tickPlayerTracking(ServerLevel level, LivingEntity life, long age, List<ServerPlayer> viewers) {
        boolean changed = false;
        for (int t = 0; t < trackedCount(); t++) {
            long bit = 1L << t; int stamp = trackedImpactTick(t);
            // A round is active from its warning until its hit bit is set.
            if ((trackedHitMask & bit) == 0L && age >= trackedWarningTick(t)) {
                // Re-aims every 5 ticks of age, on the stamp tick itself, and on the first active
                // tick.
                if (age % 5L == 0L || age == stamp || (trackedLockedMask & bit) == 0L) {
                    trackedLockedMask |= bit;
                    // Re-aim this round at the current position of every viewer that still sees the sky.
                    for (Vec3[] points : playerLandings.values()) points[t] = null;
                    for (ServerPlayer viewer : viewers) {
                        Vec3 landing = AxisCombatGeometry.ground(level, viewer.m_20182_());
                        // A viewer's array is created on the first successful aim, sized to the
                        // current trackedCount.
                        if (landing != null) playerLandings.computeIfAbsent(viewer.m_20148_(), id -> new Vec3[trackedCount()])[t] = landing;
                    }
                    changed = true;
                }
                if (age >= stamp) {
                    trackedHitMask |= bit;
                    // The strike runs once, on the exact stamp tick, for each viewer that still
                    // holds a point for this round.
                    if (committed && age == stamp) for (ServerPlayer viewer : viewers) {
                        Vec3[] points = playerLandings.get(viewer.m_20148_());
                        Vec3 hit = points == null ? null : points[t];
                        if (hit != null && level.m_46805_(BlockPos.m_274446_(hit))) {
                            impactAt(level, life, hit); StarfallPoolEntity.create(level, life, hit, magic,
                                    GeomancyCastContext.read(getPersistentData()));
                            level.m_6263_(null, hit.f_82479_, hit.f_82480_, hit.f_82481_,
                                    SoundEvents.f_11913_, SoundSource.HOSTILE, 5F, 0.65F);
                        }
                    }
                }
            }
        }
        for (Iterator<Vec3[]> it = playerLandings.values().iterator(); it.hasNext();) {
            Vec3[] points = it.next(); boolean active = false;
            for (int t = 0; t < points.length; t++) {
                // Points expire 52 ticks after their stamp. Under schedule 1, round 0 at 350 is
                // cleared once the age exceeds 402.
                if (age > trackedImpactTick(t) + 52) { changed |= points[t] != null; points[t] = null; }
                active |= points[t] != null;
            }
            // Players with no remaining points are dropped, so publish stops listing them.
            if (!active) it.remove();
        }
        return changed;
    }

    private void impactAt(ServerLevel level, LivingEntity life, Vec3 hit) {
        // The blast is measured from one block above the landing, within a box of the blast radius
        // around that point.
        double radius = blastRadius(); Vec3 blastCenter = hit.m_82520_(0D, 1D, 0D);
        AABB query = new AABB(blastCenter, blastCenter).m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, query, entity -> AxisCombatGeometry.enemy(life, entity))) {
            AABB body = target.m_20191_();
            // The closest point of each enemy's box takes x and z from the landing and y from the
            // blast center, each clamped into the box.
            Vec3 closestPoint = new Vec3(Mth.m_14008_(hit.f_82479_, body.f_82288_, body.f_82291_),
                    Mth.m_14008_(blastCenter.f_82480_, body.f_82289_, body.f_82292_),
                    Mth.m_14008_(hit.f_82481_, body.f_82290_, body.f_82293_));
            double horizontal = closestPoint.m_82546_(blastCenter).m_165924_();
            double heightAboveLanding = target.m_20186_() - hit.f_82480_;
            double factor = StarfallCombatRules.radial(closestPoint.f_82479_ - blastCenter.f_82479_,
                    closestPoint.f_82480_ - blastCenter.f_82480_, closestPoint.f_82481_ - blastCenter.f_82481_,
                    coreRadius(), radius, playerCast());
            boolean core = closestPoint.m_82554_(blastCenter) <= coreRadius();
            // Counterweight applies to targets outside the core but inside its horizontal radius,
            // standing 3 to 6 blocks above the landing.
            boolean counterweight = !core && horizontal <= coreRadius() && heightAboveLanding >= 3D && heightAboveLanding <= 6D;
            // Outer falloff is linear in horizontal distance times linear in height beyond one
            // block. For a non-finale blast at 6 blocks out and 4.5 blocks up: (1 − 6/12) × (1 −
            // 3.5/7) = 0.25.
            double outer = Math.max(0D, 1D - horizontal / radius)
                    * Math.max(0D, 1D - Math.max(0D, heightAboveLanding - 1D) / ((finale() ? 10 : 8) - 1));
            // Damage needs a positive radial factor and terrain that lets the blast reach the
            // closest point within 12.
            if (factor > 0D && StarfallTerrain.blastReaches(level, this, blastCenter, closestPoint, 12D)) {
                StarfallDamage.impact(level, life, this, target, core, counterweight, outer, factor, magic,
                        playerCast(), playerPotency);
            }
        }
    }

    private Vec3 randomLanding(ServerLevel level, SageEntity sage, int slot, boolean small) {
        // Retry a few candidates; a column may be unloaded or have no ground.
        for (int attempt = 0; attempt < 6; attempt++) {
            // Used only by layout 1. The square root of a uniform draw spreads candidates evenly
            // over a disc of radius 36.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2D, distance = Math.sqrt(level.f_46441_.m_188500_()) * 36D;
            Vec3 xz = landingLayout >= 2
                    ? StarfallRules.finaleLanding(arena, slot, small, level.f_46441_.m_188500_(), level.f_46441_.m_188500_())
                    : arena.m_82520_(Math.cos(angle) * distance, 0D, Math.sin(angle) * distance);
            // The older layout keeps candidates out of the corridor behind the sage.
            if ((landingLayout >= 2 || StarfallRules.finaleSafeLanding(sage.m_20182_(), xz, corridorYaw))
                    && level.m_46805_(BlockPos.m_274446_(xz))) {
                Vec3 ground = AxisCombatGeometry.ground(level, xz); if (ground != null) return ground;
            }
        }
        // After six failed candidates it returns null. tick then leaves that slot without a
        // landing, and rain skips the meteor.
        return null;
    }

    /** Schedules the small meteor rain batches of a committed ritual. */
    private void tickSmallRain(ServerLevel level, LivingEntity sage, long age, List<ServerPlayer> viewers) {
        // Uncommitted rituals never rain.
        if (!committed) return;
        // Without a stored cast context there is no rain at all.
        GeomancyCastContext cast = GeomancyCastContext.read(getPersistentData()); if (cast == null) return;
        // Slot counts are 13 for a finale, 24 for the player pattern, 12 under schedule 2 and 6
        // otherwise.
        for (int slot = 0; slot < (finale ? 13 : playerPattern() ? 24 : schedule >= 2 ? 12 : 6); slot++) {
            int batch = finale ? StarfallRules.finaleSmallWarning(slot)
                    : playerPattern() ? StarfallCombatRules.playerSmallWarning(slot)
                    : schedule >= 2 ? StarfallRules.smallRainWarning(slot) : StarfallRules.impact(slot / 2, 2) + 100 + slot % 2 * 100;
            // Each slot is marked once. A first look after the batch tick marks the slot but never
            // fires it.
            if (age < batch || (rainMask & (1 << slot)) != 0) continue; rainMask |= 1 << slot;
            if (age != batch) continue; LivingEntity current = target(level, sage);
            // For non-finale rituals, a missing or invalid target ends the whole loop for this
            // tick, not just this slot.
            if (!finale && (current == null || !validTarget(sage, current))) return;
            Vec3 center = finale ? arena : current.m_20182_();
            if (playerPattern()) {
                // Offsets come from the cast seed mixed with the slot, so each batch is fixed by
                // that seed and slot. Each offset has its own delay.
                StarfallCombatRules.RainOffset[] rain = StarfallCombatRules.playerRain(playerSeed + slot * -7046029254386353131L);
                for (int k = 0; k < rain.length; k++) if (rain[k] != null)
                    AxisMeteorFall.warnPlayerStarfall(level, (ServerPlayer) sage, center.m_82520_(rain[k].x(), 0D, rain[k].z()),
                            Config.read(Config.SPELLS.starfallSmallMeteorDamage).floatValue(), 2.75D, cast,
                            StarfallCombatRules.playerSmallDelay(k), playerPotency);
                continue;
            }
            // Meteors per batch: a finale has 7 under schedule 2 or 8 otherwise, and other rituals
            // 3 or 6.
            for (int i = 0; i < (finale ? (schedule >= 2 ? 7 : 8) : (schedule >= 2 ? 3 : 6)); i++) {
                // Non-finale meteors fall within ±16 blocks of the target at the target's height,
                // without a ground lookup.
                Vec3 ground = finale ? randomLanding(level, (SageEntity) sage, slot * 8 + i, true)
                        : center.m_82520_((level.f_46441_.m_188500_() * 2.0 - 1.0) * 16.0, 0.0D,
                        (level.f_46441_.m_188500_() * 2.0 - 1.0) * 16.0);
                if (ground != null) {
                    if (sage instanceof SageEntity boss) AxisMeteorFall.warnStarfall(level, boss, ground,
                            SageCombatTuning.configuredThunderstormDamage(), 2.75D, cast,
                            level.f_46441_.m_188503_(11));
                    else if (sage instanceof ServerPlayer player) AxisMeteorFall.warnPlayerStarfall(level, player, ground,
                            Config.read(Config.SPELLS.starfallSmallMeteorDamage).floatValue(), 2.75D, cast,
                            level.f_46441_.m_188503_(11), playerPotency);
                }
            }
            // Each viewer gets one tracking meteor at their position, plus a second one under
            // schedule 2. The second is offset 6 blocks at an angle that advances per slot and is
            // delayed 10 ticks.
            if (finale && perPlayerTracking) for (ServerPlayer viewer : viewers) for (int k = 0; k < (schedule >= 2 ? 2 : 1); k++) {
                Vec3 offset = k == 0 ? Vec3.f_82478_ : new Vec3(Math.cos(slot * 2.399963229728653) * 6.0, 0, Math.sin(slot * 2.399963229728653) * 6.0);
                AxisMeteorFall.warnFinaleTracking(level, (SageEntity) sage, this, viewer, offset,
                        SageCombatTuning.configuredThunderstormDamage(), 2.75D, cast, k * 10);
            }
            // The shared variant aims at the owner's current target instead of at each viewer.
            if (finale && !perPlayerTracking && current != null && validTarget(sage, current)) {
                Vec3 centerTrack = AxisCombatGeometry.ground(level, current.m_20182_()); if (centerTrack == null) continue;
                for (int k = 0; k < (schedule >= 2 ? 2 : 1); k++) {
                    Vec3 ground = k == 0 ? centerTrack : AxisCombatGeometry.ground(level, centerTrack.m_82520_(
                            Math.cos(slot * 2.399963229728653) * 6.0, 0, Math.sin(slot * 2.399963229728653) * 6.0));
                    if (ground != null) AxisMeteorFall.warnStarfall(level, (SageEntity) sage, ground,
                            SageCombatTuning.configuredThunderstormDamage(), 2.75D, cast, k * 10);
                }
            }
        }
    }

    private void publish() {
        // A fresh tag is built each time, so fields that are now null or unset simply drop out of
        // the replicated state.
        CompoundTag tag = new CompoundTag(); tag.m_128356_("Start", started); tag.m_128405_("Schedule", schedule); tag.m_128379_("Finale", finale); tag.m_128350_("InheritedReveal", inheritedReveal);
        // Charge and pattern keys exist only for player casts, and the seed only for pattern 1.
        if (playerCast) { tag.m_128379_("PlayerCast", true); tag.m_128379_("Charging", charging); tag.m_128405_("PlayerPotency", playerPotency); tag.m_128356_("ChargeStart", chargeStart); tag.m_128405_("ChargeTicks", chargeTicks); if (playerPattern == 1) { tag.m_128405_("PlayerPattern", 1); tag.m_128356_("PlayerSeed", playerSeed); } CompoundTag p = new CompoundTag(); p.m_128347_("X", chargeOrigin.f_82479_); p.m_128347_("Y", chargeOrigin.f_82480_); p.m_128347_("Z", chargeOrigin.f_82481_); tag.m_128365_("ChargeOrigin", p); }
        if (caster != null) tag.m_128362_("Caster", caster);
        CompoundTag origin = new CompoundTag(); origin.m_128347_("X", ritualOrigin.f_82479_); origin.m_128347_("Y", ritualOrigin.f_82480_); origin.m_128347_("Z", ritualOrigin.f_82481_); tag.m_128365_("Origin", origin);
        // Slot keys use the same "P" + index scheme that landing reads.
        for (int i = 0; i < landings.length; i++) if (landings[i] != null) { CompoundTag p = new CompoundTag(); p.m_128347_("X", landings[i].f_82479_); p.m_128347_("Y", landings[i].f_82480_); p.m_128347_("Z", landings[i].f_82481_); tag.m_128365_("P" + i, p); }
        for (int i = 0; i < trackedLandings.length; i++) if (trackedLandings[i] != null) { CompoundTag p = new CompoundTag(); p.m_128347_("X", trackedLandings[i].f_82479_); p.m_128347_("Y", trackedLandings[i].f_82480_); p.m_128347_("Z", trackedLandings[i].f_82481_); tag.m_128365_("T" + i, p); }
        // LegacyImpacts is written only when nonzero, so trackedLandings sees a zero mask
        // otherwise.
        tag.m_128379_("PerPlayerTracking", perPlayerTracking); if (legacyImpactMask != 0L) tag.m_128356_("LegacyImpacts", legacyImpactMask);
        ListTag players = new ListTag();
        for (Map.Entry<UUID, Vec3[]> data : playerLandings.entrySet()) {
            CompoundTag player = new CompoundTag(); player.m_128362_("Player", data.getKey());
            for (int i = 0; i < data.getValue().length; i++) if (data.getValue()[i] != null) {
                Vec3 point = data.getValue()[i]; CompoundTag p = new CompoundTag(); p.m_128347_("X", point.f_82479_); p.m_128347_("Y", point.f_82480_); p.m_128347_("Z", point.f_82481_);
                player.m_128365_("T" + i, p);
            }
            players.add(player);
        }
        // The list is omitted when empty, so clients find no PlayerLandings key.
        if (!players.isEmpty()) tag.m_128365_("PlayerLandings", players);
        this.f_19804_.m_135381_(DATA, tag);
    }

    @Override protected void m_7380_(CompoundTag tag) {
        // The projection is saved whole beside the server-only masks, so load can rebuild most
        // fields from it.
        tag.m_128405_("Version", 2); if (caster != null) tag.m_128362_("Caster", caster); tag.m_128365_("Projection", this.f_19804_.m_135370_(DATA));
        tag.m_128379_("Committed", committed); tag.m_128356_("Locked", lockedMask); tag.m_128356_("Hits", hitMask);
        tag.m_128356_("TrackedLocked", trackedLockedMask); tag.m_128356_("TrackedHits", trackedHitMask); tag.m_128405_("Rain", rainMask);
        tag.m_128350_("CorridorYaw", corridorYaw); tag.m_128405_("LandingLayout", landingLayout);
        CompoundTag arenaTag = new CompoundTag(); arenaTag.m_128347_("X", arena.f_82479_); arenaTag.m_128347_("Y", arena.f_82480_); arenaTag.m_128347_("Z", arena.f_82481_);
        tag.m_128365_("Arena", arenaTag); tag.m_128347_("Magic", magic); tag.m_128405_("PlayerPotency", playerPotency);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        softBoundary.clear();
        // The projection is restored first, because every following getter call reads from it.
        caster = tag.m_128403_("Caster") ? tag.m_128342_("Caster") : null; this.f_19804_.m_135381_(DATA, tag.m_128469_("Projection"));
        // Loaded finales always switch to per-viewer tracking, and viewer lists start empty.
        started = started(); ritualOrigin = ritualOrigin(); perPlayerTracking = finale(); playerLandings.clear(); skyViewers.clear();
        for (Tag raw : this.f_19804_.m_135370_(DATA).m_128437_("PlayerLandings", 10)) {
            CompoundTag player = (CompoundTag) raw; if (!player.m_128403_("Player")) continue;
            Vec3[] points = new Vec3[10];
            for (int i = 0; i < points.length; i++) if (player.m_128441_("T" + i)) {
                CompoundTag p = player.m_128469_("T" + i); Vec3 point = new Vec3(p.m_128459_("X"), p.m_128459_("Y"), p.m_128459_("Z"));
                // Non-finite points are dropped and that round stays null.
                if (Double.isFinite(point.m_82556_())) points[i] = point;
            }
            playerLandings.put(player.m_128342_("Player"), points);
        }
        committed = tag.m_128471_("Committed"); finale = finale(); schedule = schedule();
        playerCast = playerCast(); charging = charging(); chargeStart = chargeStart(); chargeTicks = chargeTicks();
        playerPattern = playerPattern() ? 1 : 0; playerSeed = this.f_19804_.m_135370_(DATA).m_128454_("PlayerSeed"); chargeOrigin = chargeOrigin();
        // The top-level saved potency is preferred, falling back to the published value when it is
        // missing or of another type.
        playerPotency = StarfallCombatRules.clampPlayerPotency(tag.m_128425_("PlayerPotency", 3)
                ? tag.m_128451_("PlayerPotency") : this.f_19804_.m_135370_(DATA).m_128451_("PlayerPotency"));
        // Far in the past without overflowing the pulse age, so a reloaded charge lapses.
        if (playerCast && charging) lastChargePulse = -4611686018427387904L;
        inheritedReveal = this.f_19804_.m_135370_(DATA).m_128457_("InheritedReveal"); if (!Float.isFinite(inheritedReveal)) inheritedReveal = 0F;
        // Clamped into [0, 1], with non-finite values treated as 0.
        inheritedReveal = Math.max(0F, Math.min(1F, inheritedReveal));
        // The masks are trimmed to the bits the restored pattern can use.
        lockedMask = tag.m_128454_("Locked") & StarfallCombatRules.lockMask(finale, playerPattern());
        hitMask = tag.m_128454_("Hits") & StarfallCombatRules.hitMask(finale, playerPattern());
        // Trimmed to trackedCount bits. With 10 rounds the mask is 1023.
        trackedLockedMask = tag.m_128454_("TrackedLocked") & ((1L << trackedCount()) - 1L);
        trackedHitMask = tag.m_128454_("TrackedHits") & ((1L << trackedCount()) - 1L);
        // With per-player tracking, only flagged rounds that were already hit stay legacy.
        // Otherwise every hit tracked round becomes legacy.
        legacyImpactMask = this.f_19804_.m_135370_(DATA).m_128471_("PerPlayerTracking")
                ? this.f_19804_.m_135370_(DATA).m_128454_("LegacyImpacts") & trackedHitMask : trackedHitMask;
        rainMask = tag.m_128451_("Rain") & StarfallCombatRules.rainMask(finale, playerPattern(), schedule);
        corridorYaw = tag.m_128457_("CorridorYaw"); if (!Float.isFinite(corridorYaw)) corridorYaw = 0F;
        // Any layout other than 2 loads as the older layout 1.
        landingLayout = tag.m_128451_("LandingLayout") == 2 ? 2 : 1;
        CompoundTag arenaTag = tag.m_128469_("Arena");
        arena = new Vec3(arenaTag.m_128459_("X"), arenaTag.m_128459_("Y"), arenaTag.m_128459_("Z"));
        // A non-finite arena falls back to the entity's current position.
        if (!Double.isFinite(arena.m_82556_())) arena = m_20182_();
        magic = tag.m_128459_("Magic"); if (!Double.isFinite(magic) || magic <= 0D) magic = 1D;
        // Landings are restored only within the restored pattern's slot range, and non-finite
        // points are dropped.
        for (int i = 0; i < rounds() * perRound(); i++) { Vec3 loaded = landing(i / perRound(), i % perRound()); landings[i] = loaded != null && Double.isFinite(loaded.m_82556_()) ? loaded : null; }
        for (int i = 0; i < trackedLandings.length; i++) { Vec3 loaded = trackedLanding(i); trackedLandings[i] = loaded != null && Double.isFinite(loaded.m_82556_()) ? loaded : null; }
        // Republishing rebuilds the tag from the restored fields, dropping any keys outside them.
        publish();
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * The distance threshold is 262144, which is 512 × 512.
     */
    @Override public boolean m_6783_(double distance) { return distance < 262_144D; }
}
