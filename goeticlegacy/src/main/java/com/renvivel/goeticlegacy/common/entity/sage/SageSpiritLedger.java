/*
 * Keeps a bounded registry of summoning leases for one owner encounter, keyed by each lease's
 * capacity token, and moves each lease through RESERVED, CLAIMED, LIVE, ABSORBING and CONSUMED.
 * reserveBatch mints leases; beginSpawn and completeSpawn bind a spirit id and make the entry
 * LIVE; tryAbsorb, consumeForStatue and release end its use. validate turns the stored state into
 * a LeaseStatus for the spirit side. Every lease carries the current encounterId, so clearRecords
 * replacing that id makes all leases already handed out fail current(). save and load round-trip
 * the map under SAVE_KEY, and load abandons the whole payload if any record fails a check.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLease;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLifecycle;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritOwnerBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tracks the earth spirit leases minted by a Sage and the state of each lease. */
public final class SageSpiritLedger implements EarthSpiritOwnerBridge {
    /**
     * Cap on entries that are unexpired and not CONSUMED, checked by canReserve; load counts
     * restored non-CONSUMED entries against it before any expiry pruning.
     */
    public static final int MAX_ACTIVE = 24;
    /**
     * Cap on all unexpired entries, CONSUMED receipts included, because those stay in the map
     * until prune drops them; load refuses a longer list before parsing any record.
     */
    public static final int MAX_RECORDS = 64;
    /**
     * reserveBatch passes now + LIFETIME_TICKS to each new lease, and canReserve rejects any now
     * large enough to overflow that sum.
     */
    public static final long LIFETIME_TICKS = 12_000L;
    private static final String SAVE_KEY = "SageSpiritLedger";
    /**
     * load ignores a save whose Version differs from this.
     */
    private static final int VERSION = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(SageSpiritLedger.class);

    /**
     * RESERVED entries have no spirit id and every other state has one, a rule load enforces.
     * ABSORBING lasts only while policy.grant runs, and CONSUMED entries remain as receipts until
     * they expire.
     */
    private enum State { RESERVED, CLAIMED, LIVE, ABSORBING, CONSUMED }

    /**
     * grant returning true consumes the spirit and returning false leaves it LIVE for a later try;
     * a RuntimeException thrown from grant quarantines the entry as CONSUMED.
     */
    public interface AbsorptionPolicy {
        boolean enabled();
        boolean grant(EarthSpiritEntity spirit);
    }

    /**
     * The spawn and absorption methods change state and spiritId in place; lease stays fixed.
     */
    private static final class Entry {
        final EarthSpiritLease lease;
        State state;
        UUID spiritId;

        Entry(EarthSpiritLease lease, State state, UUID spiritId) {
            this.lease = lease;
            this.state = state;
            this.spiritId = spiritId;
        }
    }

    private final SageEntity owner;
    /**
     * lookup also requires the stored lease to equal the presented one, so a matching token alone
     * does not find an entry.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    private final AbsorptionPolicy policy;
    /**
     * current() rejects any lease whose encounter id differs, so replacing this value invalidates
     * every lease already issued.
     */
    private UUID encounterId = UUID.randomUUID();
    /**
     * Starts at -1 until a batch is reserved, the records are cleared or a save is loaded; save
     * writes it as Phase.
     */
    private int phaseId = -1;

    public SageSpiritLedger(SageEntity owner, AbsorptionPolicy policy) {
        this.owner = owner;
        this.policy = policy;
    }

    /**
     * Besides the owner checks, rejects counts outside 1..20, a negative now, and any now that
     * would overflow the expiry. Both limits count only unexpired entries: with 20 live and 4
     * consumed unexpired entries, a request for 4 passes (24 <= 24, 28 <= 64) but a request for 5
     * fails.
     */
    public boolean canReserve(int count, long now) {
        if (owner.m_9236_().f_46443_ || !owner.m_6084_() || count < 1 || count > 20
                || now < 0L || now > Long.MAX_VALUE - LIFETIME_TICKS) return false;
        int phase = owner.currentPhase().id();
        // Reservations are only made in phases 0 and 2
        if (phase != 0 && phase != 2) return false;
        long active = entries.values().stream()
                .filter(entry -> !entry.lease.isExpired(now) && entry.state != State.CONSUMED).count();
        long retained = entries.values().stream().filter(entry -> !entry.lease.isExpired(now)).count();
        return active + count <= MAX_ACTIVE && retained + count <= MAX_RECORDS;
    }

    public List<EarthSpiritLease> reserveBatch(int count, long now) {
        if (!canReserve(count, now)) return List.of();
        int phase = owner.currentPhase().id();
        if (phase != 0 && phase != 2) return List.of();
        // The phase is stamped into every lease, and beginSpawn later compares it with the owner's
        // phase at that time.
        phaseId = phase;
        // Expired entries are dropped here; canReserve already left them out of its counts.
        prune(now);
        String dimension = owner.m_9236_().m_46472_().m_135782_().toString();
        List<EarthSpiritLease> leases = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            var lease = new EarthSpiritLease(owner.m_20148_(), encounterId, phaseId, dimension,
                    UUID.randomUUID(), now + LIFETIME_TICKS);
            // Each entry starts RESERVED with no spirit id.
            entries.put(lease.capacityToken(), new Entry(lease, State.RESERVED, null));
            leases.add(lease);
        }
        return List.copyOf(leases);
    }

    public void cancelReservation(EarthSpiritLease lease) {
        var entry = lookup(lease);
        // Entries that are already claimed or later are left alone.
        if (entry != null && entry.state == State.RESERVED) entries.remove(lease.capacityToken());
    }

    public void cancelUnspawnedReservations() {
        // Drops every RESERVED entry whatever its phase or expiry, keeping claimed, live and
        // consumed ones.
        entries.values().removeIf(entry -> entry.state == State.RESERVED);
    }

    /**
     * On a server level, calls m_146870_ on each bound spirit that still carries exactly this
     * entry's lease, then clears the records. Looping over a copy means a callback that removes
     * entries cannot disturb the iteration.
     */
    public void invalidate() {
        if (owner.m_9236_() instanceof ServerLevel level) {
            for (var entry : List.copyOf(entries.values())) {
                if (entry.spiritId != null && level.m_8791_(entry.spiritId) instanceof EarthSpiritEntity spirit
                        && spirit.lease().filter(entry.lease::equals).isPresent()) spirit.m_146870_();
            }
        }
        clearRecords();
    }

    /**
     * Replacing encounterId is what makes outstanding leases fail current(); phaseId is taken from
     * the owner's phase at this moment.
     */
    private void clearRecords() {
        entries.clear();
        encounterId = UUID.randomUUID();
        phaseId = owner.currentPhase().id();
    }

    /**
     * Binds spiritId to a RESERVED entry and marks it CLAIMED. Fails for a lease that is not
     * current, outside a combat phase, for a lease minted in a different phase from the owner's
     * present one, or when any entry already holds this spirit id, so one spirit cannot back two
     * leases.
     */
    @Override
    public boolean beginSpawn(EarthSpiritLease lease, UUID spiritId) {
        if (spiritId == null || !current(lease) || !owner.isCombatPhase()
                || lease.phaseId() != owner.currentPhase().id()) return false;
        var entry = lookup(lease);
        if (entry == null || entry.state != State.RESERVED
                || entries.values().stream().anyMatch(other -> spiritId.equals(other.spiritId))) return false;
        entry.spiritId = spiritId;
        entry.state = State.CLAIMED;
        return true;
    }

    /**
     * Acts only on a CLAIMED entry bound to this spirit id. A failed spawn frees the slot
     * completely instead of returning it to RESERVED.
     */
    @Override
    public void completeSpawn(EarthSpiritLease lease, UUID spiritId, boolean spawned) {
        var entry = lookup(lease);
        if (entry == null || entry.state != State.CLAIMED || !spiritId.equals(entry.spiritId)) return;
        if (spawned) entry.state = State.LIVE;
        else entries.remove(lease.capacityToken());
    }

    /**
     * Requires the spirit's own lease to be current and bound to this very spirit. CLAIMED and
     * LIVE read as WAIT during SagePhase.TRANSITION and as LIVE otherwise.
     */
    @Override
    public LeaseStatus validate(EarthSpiritEntity spirit) {
        if (spirit == null || spirit.lease().isEmpty()) return LeaseStatus.INVALID;
        var lease = spirit.lease().get();
        if (!current(lease)) return LeaseStatus.INVALID;
        var entry = lookup(lease);
        if (entry == null || !spirit.m_20148_().equals(entry.spiritId)) return LeaseStatus.INVALID;
        return switch (entry.state) {
            case CONSUMED -> LeaseStatus.CONSUMED;
            case ABSORBING -> LeaseStatus.WAIT;
            case CLAIMED, LIVE -> owner.currentPhase() == SagePhase.TRANSITION ? LeaseStatus.WAIT : LeaseStatus.LIVE;
            case RESERVED -> LeaseStatus.INVALID;
        };
    }

    @Override
    public boolean absorptionEnabled(EarthSpiritEntity spirit) {
        // Unlike tryAbsorb, this does not check whether the spirit is docked.
        return owner.isCombatPhase() && validate(spirit) == LeaseStatus.LIVE && policy.enabled();
    }

    /**
     * WAIT asks the spirit to try again later and INVALID ends its lease use. An undocked spirit,
     * or one checked while the policy is disabled, gets WAIT.
     */
    @Override
    public EarthSpiritLifecycle.Absorption tryAbsorb(EarthSpiritEntity spirit) {
        var status = validate(spirit);
        if (status == LeaseStatus.WAIT) return EarthSpiritLifecycle.Absorption.WAIT;
        if (status != LeaseStatus.LIVE) return EarthSpiritLifecycle.Absorption.INVALID;
        if (!policy.enabled() || !spirit.isDockedWith(owner)) return EarthSpiritLifecycle.Absorption.WAIT;
        // validate returns LIVE only after finding this entry, so neither the orElseThrow nor the
        // lookup can come back empty here.
        var entry = lookup(spirit.lease().orElseThrow());
        // While grant runs, validate reports WAIT for this spirit, so a nested tryAbsorb cannot
        // start a second absorption.
        entry.state = State.ABSORBING;
        try {
            var accepted = policy.grant(spirit);
            entry.state = accepted ? State.CONSUMED : State.LIVE;
            return accepted ? EarthSpiritLifecycle.Absorption.ACCEPTED : EarthSpiritLifecycle.Absorption.WAIT;
        } catch (RuntimeException failure) {
            // The entry is left CONSUMED so it cannot be absorbed again; the exception is logged
            // and not rethrown.
            entry.state = State.CONSUMED;
            LOGGER.error("Sage spirit absorption failed; receipt quarantined for spirit {}", spirit.m_20148_(), failure);
            return EarthSpiritLifecycle.Absorption.INVALID;
        }
    }

    /**
     * A LIVE entry whose spirit has a pending statue activation, and passes the further spirit and
     * level checks, becomes a CONSUMED receipt that stays in the map.
     */
    @Override
    public boolean consumeForStatue(EarthSpiritEntity spirit) {
        if (validate(spirit) != LeaseStatus.LIVE || !spirit.statueActivationPending()
                || !spirit.m_6084_() || spirit.m_213877_() || spirit.m_9236_() != owner.m_9236_()) return false;
        lookup(spirit.lease().orElseThrow()).state = State.CONSUMED;
        return true;
    }

    /**
     * Frees the slot of a spirit still bound to its entry; CONSUMED receipts are kept so they
     * count toward MAX_RECORDS until they expire.
     */
    @Override
    public void release(EarthSpiritEntity spirit, EarthSpiritLifecycle.State reason) {
        if (spirit == null || spirit.lease().isEmpty()) return;
        var lease = spirit.lease().get();
        var entry = lookup(lease);
        if (entry != null && entry.state != State.CONSUMED && spirit.m_20148_().equals(entry.spiritId))
            entries.remove(lease.capacityToken());
    }

    public void save(CompoundTag bossTag) {
        // Expired entries are not written. phaseId is refreshed only during a combat phase, so a
        // save taken outside combat keeps the previously recorded value.
        prune(owner.m_9236_().m_46467_());
        if (owner.isCombatPhase()) phaseId = owner.currentPhase().id();
        var tag = new CompoundTag();
        tag.m_128405_("Version", VERSION);
        tag.m_128362_("Encounter", encounterId);
        tag.m_128405_("Phase", phaseId);
        var list = new ListTag();
        for (var entry : entries.values()) {
            var saved = new CompoundTag();
            entry.lease.save(saved);
            saved.m_128359_("State", entry.state.name());
            // Spirit is written only for bound entries, which is how load tells RESERVED records
            // apart.
            if (entry.spiritId != null) saved.m_128362_("Spirit", entry.spiritId);
            list.add(saved);
        }
        tag.m_128365_("Entries", list);
        bossTag.m_128365_(SAVE_KEY, tag);
    }

    public void load(CompoundTag bossTag) {
        // Clearing first means every early return below leaves an empty ledger with a fresh
        // encounterId instead of a partial import.
        clearRecords();
        // 10 = compound tag, 3 = int tag, 9 = list tag
        if (!bossTag.m_128425_(SAVE_KEY, 10)) return;
        var tag = bossTag.m_128469_(SAVE_KEY);
        if (!tag.m_128425_("Version", 3) || tag.m_128451_("Version") != VERSION
                || !tag.m_128403_("Encounter") || !tag.m_128425_("Phase", 3)
                || !tag.m_128425_("Entries", 9)) return;
        var encounter = tag.m_128342_("Encounter");
        int persistedPhase = tag.m_128451_("Phase");
        // A stored phase other than 0 or 2 rejects the save, matching the phases reserveBatch
        // mints in.
        if (persistedPhase != 0 && persistedPhase != 2) return;
        var list = tag.m_128437_("Entries", 10);
        if (list.size() > MAX_RECORDS) return;
        var restored = new HashMap<UUID, Entry>();
        var spirits = new HashSet<UUID>();
        for (var element : list) {
            var saved = (CompoundTag) element;
            var lease = EarthSpiritLease.load(saved);
            // Each record must match this owner, the saved encounter and the owner's dimension,
            // and its phase must be retained by both the saved phase and the current one; a single
            // failure abandons the import.
            if (lease == null || !lease.ownerId().equals(owner.m_20148_())
                    || !lease.encounterId().equals(encounter)
                    || !SagePhase.byId(persistedPhase).retainsSummonFrom(lease.phaseId())
                    || !owner.currentPhase().retainsSummonFrom(lease.phaseId())
                    || !lease.dimension().equals(owner.m_9236_().m_46472_().m_135782_().toString())) return;
            State state;
            try { state = State.valueOf(saved.m_128461_("State")); }
            catch (IllegalArgumentException invalid) { return; }
            UUID spiritId = saved.m_128403_("Spirit") ? saved.m_128342_("Spirit") : null;
            // RESERVED must lack a spirit id, every other state must have one, and no spirit id
            // may repeat; for example, a LIVE record without Spirit aborts the load.
            if ((state == State.RESERVED) != (spiritId == null)
                    || spiritId != null && !spirits.add(spiritId)) return;
            // A save taken during grant imports as CONSUMED, so that spirit cannot be absorbed a
            // second time after loading.
            var imported = state == State.ABSORBING ? State.CONSUMED : state;
            // A duplicate capacity token aborts the load.
            if (restored.putIfAbsent(lease.capacityToken(), new Entry(lease, imported, spiritId)) != null) return;
        }
        long active = restored.values().stream().filter(entry -> entry.state != State.CONSUMED).count();
        if (active > MAX_ACTIVE) return;
        encounterId = encounter;
        phaseId = persistedPhase;
        entries.putAll(restored);
        prune(owner.m_9236_().m_46467_());
        // A reservation survives only if the owner is in a combat phase equal to the phase of its
        // lease, the same test beginSpawn applies.
        entries.values().removeIf(entry -> entry.state == State.RESERVED
                && (!owner.isCombatPhase() || entry.lease.phaseId() != owner.currentPhase().id()));
    }

    private Entry lookup(EarthSpiritLease lease) {
        if (lease == null) return null;
        var entry = entries.get(lease.capacityToken());
        // Returns null for a null lease, an unknown token, or a token whose stored lease differs
        // from the one given.
        return entry != null && entry.lease.equals(lease) ? entry : null;
    }

    private boolean current(EarthSpiritLease lease) {
        return lease != null && lease.isValid() && !lease.isExpired(owner.m_9236_().m_46467_())
                && owner.m_6084_() && !owner.m_213877_() && lease.encounterId().equals(encounterId)
                && lease.matchesRetainedOwner(owner.m_20148_(),
                        owner.m_9236_().m_46472_().m_135782_().toString(), owner.currentPhase());
    }

    /**
     * Drops expired entries in every state, including CONSUMED receipts and live bindings.
     */
    private void prune(long now) { entries.values().removeIf(entry -> entry.lease.isExpired(now)); }
}
