package com.renvivel.goeticlegacy.common.personal;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.prefab.storage.AtomicNbtFiles;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

import java.io.IOException;
import java.nio.file.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allocates a private court plot per player. Plots are laid out on an outward spiral from the
 * origin of a dedicated dimension, on a grid far larger than any plot, so they can never overlap.
 */
public class PersonalCourtSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(PersonalCourtSavedData.class);

    public static final ResourceKey<Level> LEVEL_KEY = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court")
    );

    public static final String DATA_NAME = "goeticlegacy_personal_court";

    private static final String TAG_NEXT_INDEX = "NextIndex";
    private static final String TAG_ENTRIES = "Entries";
    private static final String TAG_UUID_MOST = "UUIDMost";
    private static final String TAG_UUID_LEAST = "UUIDLeast";
    private static final String TAG_INDEX = "Index";
    private static final String TAG_LEVEL = "Level";
    private static final String TAG_REQUESTED_LEVEL = "RequestedLevel";
    private static final String TAG_PERMISSIONS = "Permissions";
    private static final String TAG_PERM_OWNER = "Owner";
    private static final String TAG_PERM_GUESTS = "Guests";
    private static final String TAG_PUBLIC_OWNERS = "PublicOwners";
    private static final String TAG_EXPANSIONS = "Expansions";
    private static final String TAG_LAYOUT = "Layout";
    private static final String TAG_MEGASTRUCTURE_LAYOUT = "MegastructureLayoutVersion";

    /** Distance between adjacent plot centers; comfortably larger than the largest plot. */
    public static final int PLOT_SPACING = 2048;
    /** Y of the floor from which every plot rises. */
    public static final int PLATFORM_Y = 64;

    /**
     * Plot-level size table. The block radius is measured from the room center.
     */
    public static final int[] LEVEL_RADII = {4, 8, 24, 56, 120, 200};

    /**
     * One rarity per plot level (level 0 is the starting room).
     */
    public static final PrefabRarity[] COURT_RARITIES = {
            PrefabRarity.INITIATE,
            PrefabRarity.COMMON,
            PrefabRarity.UNCOMMON,
            PrefabRarity.RARE,
            PrefabRarity.EPIC,
            PrefabRarity.TRANSCENDENT
    };

    /** The most advanced plot level; upgrading beyond this is rejected. */
    public static final int MAX_LEVEL = LEVEL_RADII.length - 1;

    /** Rarity of the plot's prefabs. Clamped to the table, so any stored level is safe to look up. */
    public static PrefabRarity rarity(int level) {
        return COURT_RARITIES[Math.max(0, Math.min(level, MAX_LEVEL))];
    }

    /** plot owner UUID -> their plot entry */
    private final Map<UUID, PlotEntry> plots = new HashMap<>();
    /** plot owner UUID -> players permitted to enter that plot */
    private final Map<UUID, Set<UUID>> permissions = new HashMap<>();
    /** plot owners whose plot is public */
    private final Set<UUID> publicOwners = new HashSet<>();
    /** owner id → at most one payment-to-commit authority */
    private final Map<UUID, ExpansionRecord> expansions = new HashMap<>();
    private int nextPlotIndex = 0;
    /** Layout version of the megastructure fields generated in this world's court. */
    private int megastructureLayoutVersion = MegastructureField.LATEST_LAYOUT_VERSION;

    public PersonalCourtSavedData() {
    }

    public PersonalCourtSavedData(CompoundTag tag) {
        // A missing tag reads as 0, so a fresh save starts allocating at spiral index 0.
        this.nextPlotIndex = tag.m_128451_(TAG_NEXT_INDEX);
        ListTag entries = tag.m_128437_(TAG_ENTRIES, 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag e = entries.m_128728_(i);
            UUID uuid = new UUID(e.m_128454_(TAG_UUID_MOST), e.m_128454_(TAG_UUID_LEAST));
            int plotIndex = e.m_128451_(TAG_INDEX);
            int level = e.m_128451_(TAG_LEVEL);
            // Entries saved without a requested level count as having no pending upgrade. A stored
            // request below the committed level is raised to it, so the PlotEntry constructor does
            // not throw on that case.
            int requested = e.m_128425_(TAG_REQUESTED_LEVEL, 3)
                    ? e.m_128451_(TAG_REQUESTED_LEVEL) : level;
            // A level or requested level above MAX_LEVEL, or a negative value, still makes
            // PlotEntry throw here. Nothing catches that exception, unlike the expansion records
            // below.
            // Entries saved before layouts existed are LEGACY plots; an unknown layout id throws
            // like an invalid level.
            PersonalCourtLayout layout = e.m_128425_(TAG_LAYOUT, 3)
                    ? PersonalCourtLayout.fromVersion(e.m_128451_(TAG_LAYOUT)) : PersonalCourtLayout.LEGACY;
            if (layout == null) throw new IllegalArgumentException("unknown personal-court plot layout");
            plots.put(uuid, new PlotEntry(plotIndex, level, Math.max(level, requested), layout));
        }
        ListTag perms = tag.m_128437_(TAG_PERMISSIONS, 10);
        for (int i = 0; i < perms.size(); i++) {
            CompoundTag p = perms.m_128728_(i);
            UUID owner = new UUID(p.m_128454_(TAG_PERM_OWNER + "Most"), p.m_128454_(TAG_PERM_OWNER + "Least"));
            Set<UUID> guests = new HashSet<>();
            ListTag list = p.m_128437_(TAG_PERM_GUESTS, 10);
            for (int j = 0; j < list.size(); j++) {
                CompoundTag g = list.m_128728_(j);
                guests.add(new UUID(g.m_128454_("Most"), g.m_128454_("Least")));
            }
            permissions.put(owner, guests);
        }
        ListTag publicList = tag.m_128437_(TAG_PUBLIC_OWNERS, 10);
        for (int i = 0; i < publicList.size(); i++) {
            CompoundTag p = publicList.m_128728_(i);
            publicOwners.add(new UUID(p.m_128454_("Most"), p.m_128454_("Least")));
        }
        ListTag expansionList = tag.m_128437_(TAG_EXPANSIONS, 10);
        for (int i = 0; i < expansionList.size(); i++) {
            CompoundTag saved = expansionList.m_128728_(i);
            // One bad expansion record, such as an unknown phase name, is logged and skipped. The
            // rest of the save still loads. That owner is then left with no record.
            try {
                UUID owner = saved.m_128342_("Owner");
                UUID id = saved.m_128342_("Id");
                List<ItemStack> consumed = new ArrayList<>();
                ListTag consumedList = saved.m_128437_("Consumed", 10);
                for (int j = 0; j < consumedList.size(); j++) {
                    consumed.add(ItemStack.m_41712_(consumedList.m_128728_(j)));
                }
                // Keyed by owner, so if two saved records share an owner, only the later one is
                // kept.
                expansions.put(owner, new ExpansionRecord(
                        id,
                        owner,
                        saved.m_128451_("FromLevel"),
                        saved.m_128451_("TargetLevel"),
                        ExpansionPhase.valueOf(saved.m_128461_("Phase")),
                        saved.m_128461_("AltarDimension"),
                        BlockPos.m_122022_(saved.m_128454_("AltarPos")),
                        consumed,
                        saved.m_128461_("Error")
                ));
            } catch (RuntimeException malformed) {
                LOGGER.warn("Ignoring malformed personal-court expansion record", malformed);
            }
        }
        // A save from before the version was stored keeps the legacy layout if it already holds
        // courts, whose chunks were generated with it.
        this.megastructureLayoutVersion = MegastructureField.resolveSavedLayoutVersion(
                tag.m_128425_(TAG_MEGASTRUCTURE_LAYOUT, 3), tag.m_128451_(TAG_MEGASTRUCTURE_LAYOUT),
                !plots.isEmpty());
    }

    public static PersonalCourtSavedData get(ServerLevel anyLevel) {
        // All dimensions share one instance, stored with the overworld. The result is the same
        // whichever level is passed.
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        DimensionDataStorage storage = overworld.m_8895_();
        // Loads from the tag constructor if saved data exists, otherwise creates an empty
        // instance.
        return storage.m_164861_(PersonalCourtSavedData::new, PersonalCourtSavedData::new, DATA_NAME);
    }

    /** Returns the plot entry for {@code player}, creating it on first use. */
    public synchronized PlotEntry allocate(UUID player) {
        PlotEntry existing = plots.get(player);
        if (existing != null) {
            return existing;
        }
        // Indices come only from this counter and are never reused, so two owners never share a
        // spiral cell.
        PlotEntry created = new PlotEntry(nextPlotIndex++, 0, 0, PersonalCourtLayout.LEGACY);
        plots.put(player, created);
        // Must run after every mutation; otherwise the change is not written on the next save.
        this.m_77762_();
        return created;
    }

    public synchronized PlotEntry get(UUID player) {
        return plots.get(player);
    }

    /** Visits every allocated plot. */
    public synchronized void forEachPlot(java.util.function.BiConsumer<UUID, PlotEntry> consumer) {
        plots.forEach(consumer);
    }

    /** Whether {@code visitor} has been granted entry to {@code owner}'s plot. */
    public synchronized boolean isPermitted(UUID owner, UUID visitor) {
        Set<UUID> allowed = permissions.get(owner);
        return allowed != null && allowed.contains(visitor);
    }

    /** Permits {@code visitor} into {@code owner}'s plot. Returns true if this was a new grant. */
    public synchronized boolean grant(UUID owner, UUID visitor) {
        // A player cannot be their own guest, so visitorCount and guestIds never include the
        // owner.
        if (owner.equals(visitor)) {
            return false;
        }
        // Guest sets are created on demand and never removed when emptied. Save skips empty sets
        // instead.
        Set<UUID> allowed = permissions.computeIfAbsent(owner, o -> new HashSet<>());
        if (allowed.add(visitor)) {
            this.m_77762_();
            return true;
        }
        return false;
    }

    /** Removes a permission. Returns true if it existed. */
    public synchronized boolean revoke(UUID owner, UUID visitor) {
        Set<UUID> allowed = permissions.get(owner);
        if (allowed != null && allowed.remove(visitor)) {
            this.m_77762_();
            return true;
        }
        return false;
    }

    /** Number of players permitted into {@code owner}'s plot (the owner themselves is excluded). */
    public synchronized int visitorCount(UUID owner) {
        Set<UUID> allowed = permissions.get(owner);
        return allowed == null ? 0 : allowed.size();
    }

    /** Snapshot of the players permitted into {@code owner}'s plot (excluding the owner). */
    public synchronized List<UUID> guestIds(UUID owner) {
        Set<UUID> allowed = permissions.get(owner);
        // A copy, so callers may change it without affecting stored permissions.
        return allowed == null ? List.of() : new ArrayList<>(allowed);
    }

    /** Whether {@code owner}'s plot is public. */
    public synchronized boolean isPublic(UUID owner) {
        return publicOwners.contains(owner);
    }

    /** Toggles whether {@code owner}'s plot is public. Returns true if the visibility changed. */
    public synchronized boolean setPublic(UUID owner, boolean visible) {
        boolean changed = visible ? publicOwners.add(owner) : publicOwners.remove(owner);
        if (changed) {
            this.m_77762_();
        }
        return changed;
    }

    /**
     * Starts the single active upgrade for an owner. Any non-terminal record blocks a second
     * reservation, so refundable payment state is never overwritten; returns null when rejected.
     */
    public synchronized ExpansionRecord reserveExpansion(
            UUID owner,
            int fromLevel,
            int targetLevel,
            ResourceLocation altarDimension,
            BlockPos altarPos
    ) {
        // Reserving for a player with no plot allocates one at level 0 first.
        PlotEntry plot = allocate(owner);
        ExpansionRecord active = expansions.get(owner);
        if (active != null && !active.phase().terminal()) {
            return null;
        }
        // The plot must have no pending request and must move up exactly one level within the
        // table. Example: from 2 only target 3 is accepted, and nothing is accepted from MAX_LEVEL
        // (5).
        if (plot.level() != fromLevel || plot.requestedLevel() != fromLevel
                || targetLevel != fromLevel + 1 || targetLevel > MAX_LEVEL) {
            return null;
        }
        ExpansionRecord created = new ExpansionRecord(
                UUID.randomUUID(),
                owner,
                fromLevel,
                targetLevel,
                ExpansionPhase.RITUAL_RESERVED,
                altarDimension.toString(),
                altarPos.m_7949_(),
                List.of(),
                ""
        );
        expansions.put(owner, created);
        m_77762_();
        return created;
    }

    public synchronized ExpansionRecord expansion(UUID owner) {
        return expansions.get(owner);
    }

    /** Records the items consumed for an active expansion. */
    public synchronized boolean recordConsumed(UUID owner, UUID id, List<ItemStack> consumed) {
        ExpansionRecord current = expansions.get(owner);
        // Only the live record with the same id may be updated. A stale id from an earlier ritual
        // is rejected.
        if (current == null || !current.id().equals(id) || current.phase().terminal()) {
            return false;
        }
        expansions.put(owner, current.withConsumed(consumed));
        m_77762_();
        return true;
    }

    /** Marks the authority paid and latches its target as a recoverable pending grant. */
    public synchronized boolean markExpansionPaid(UUID owner, UUID id) {
        ExpansionRecord current = expansions.get(owner);
        PlotEntry plot = plots.get(owner);
        if (current == null || plot == null || !current.id().equals(id)
                || current.phase() != ExpansionPhase.RITUAL_RESERVED
                || plot.level() != current.fromLevel()
                || plot.requestedLevel() != current.fromLevel()) {
            return false;
        }
        // Latches the target as requestedLevel before the phase changes. From here commitExpansion
        // can complete the upgrade even if the record later becomes FAILED_RETRYABLE.
        plots.put(owner, new PlotEntry(plot.index(), plot.level(), current.targetLevel(), plot.layout()));
        expansions.put(owner, current.withPhase(ExpansionPhase.PAID, ""));
        m_77762_();
        return true;
    }

    /** Keeps the payment/grant authority intact while exposing a precise retry condition. */
    public synchronized void markExpansionRetryable(UUID owner, String error) {
        ExpansionRecord current = expansions.get(owner);
        // Accepts any non-terminal phase, including PAID, and leaves consumed items and the plot's
        // requested level unchanged.
        if (current != null && !current.phase().terminal()) {
            expansions.put(owner, current.withPhase(ExpansionPhase.FAILED_RETRYABLE, error));
            m_77762_();
        }
    }

    /**
     * Cancels an active ritual. If items were already consumed the record awaits a refund;
     * otherwise it is simply closed as cancelled.
     */
    public synchronized ExpansionRecord cancelRitual(UUID owner, UUID id) {
        ExpansionRecord current = expansions.get(owner);
        if (current == null || !current.id().equals(id) || current.phase().terminal()) {
            // Returns the existing record unchanged (possibly null or terminal) when nothing was
            // cancelled. Callers must compare the phase to tell the difference.
            return current;
        }
        // With no items taken there is nothing to return, so the record closes directly.
        ExpansionPhase next = current.consumed().isEmpty()
                ? ExpansionPhase.CANCELLED : ExpansionPhase.REFUND_PENDING;
        ExpansionRecord updated = current.withPhase(next, "");
        expansions.put(owner, updated);
        m_77762_();
        return updated;
    }

    /**
     * Completes a pending refund: the plot's requested level is rolled back to its committed
     * level and the record is marked refunded.
     */
    public synchronized boolean completeRefund(UUID owner, UUID id) {
        ExpansionRecord current = expansions.get(owner);
        if (current == null || !current.id().equals(id)
                || current.phase() != ExpansionPhase.REFUND_PENDING) {
            return false;
        }
        PlotEntry plot = plots.get(owner);
        if (plot != null) {
            // If cancelled after payment, the latched requested level is dropped here, so the
            // upgrade can no longer be committed.
            plots.put(owner, new PlotEntry(plot.index(), plot.level(), plot.level(), plot.layout()));
        }
        expansions.put(owner, current.withPhase(ExpansionPhase.REFUNDED, ""));
        m_77762_();
        return true;
    }

    /** Commits the next level if it was requested, completing the matching expansion record. */
    public synchronized boolean commitExpansion(UUID owner, int completedLevel) {
        PlotEntry plot = allocate(owner);
        // Replays of an already-committed level return true without touching the record or marking
        // the data dirty.
        if (completedLevel <= plot.level()) {
            return true; // replay of an already-committed level is a harmless no-op
        }
        // Commits only the next level, and only one already latched by markExpansionPaid
        // (requestedLevel). Example: level 2 requested 3 accepts 3 but rejects 4.
        if (completedLevel != plot.level() + 1 || completedLevel > plot.requestedLevel()) {
            return false;
        }
        plots.put(owner, new PlotEntry(plot.index(), completedLevel, completedLevel, plot.layout()));
        ExpansionRecord current = expansions.get(owner);
        // The record is completed only if its target matches. Any other record stays as it was.
        if (current != null && current.targetLevel() == completedLevel) {
            expansions.put(owner, current.withPhase(ExpansionPhase.COMPLETED, ""));
        }
        m_77762_();
        return true;
    }

    /**
     * Migrates a plot that was persisted as requested-but-not-committed without an active
     * expansion record. It enters FAILED_RETRYABLE without consumed items.
     */
    public synchronized ExpansionRecord recoverLegacyPending(UUID owner) {
        PlotEntry plot = plots.get(owner);
        // Returns the current record (possibly null) unchanged when the plot has no pending level.
        if (plot == null || plot.requestedLevel() <= plot.level()) {
            return expansions.get(owner);
        }
        ExpansionRecord current = expansions.get(owner);
        if (current != null && !current.phase().terminal()) {
            return current;
        }
        // The altar is unknown here, so the record gets an empty dimension and the origin
        // position. The target assumes a one-level step.
        ExpansionRecord recovered = new ExpansionRecord(
                UUID.randomUUID(), owner, plot.level(), plot.level() + 1,
                ExpansionPhase.FAILED_RETRYABLE, "", BlockPos.f_121853_, List.of(),
                "Recovered legacy pending expansion");
        expansions.put(owner, recovered);
        m_77762_();
        return recovered;
    }

    /**
     * Explicit administrative recovery only. It records a terminal cancellation and rolls the
     * pending target back to the committed level.
     */
    public synchronized void resetPendingExpansion(UUID owner) {
        PlotEntry plot = plots.get(owner);
        if (plot != null) {
            // Runs even when no plot or record exists, and always marks the data dirty.
            plots.put(owner, new PlotEntry(plot.index(), plot.level(), plot.level(), plot.layout()));
        }
        ExpansionRecord current = expansions.get(owner);
        // A live record is cancelled even if it holds consumed items, so those items are not moved
        // to a refund.
        if (current != null && !current.phase().terminal()) {
            expansions.put(owner, current.withPhase(
                    ExpansionPhase.CANCELLED, "Administrative reset"));
        }
        m_77762_();
    }

    /** Operator recovery: moves a live record with consumed items to a pending refund. */
    public synchronized ExpansionRecord prepareAdminRefund(UUID owner) {
        ExpansionRecord current = expansions.get(owner);
        // Records with no consumed items are returned unchanged, because there is nothing to
        // refund.
        if (current == null || current.phase().terminal() || current.consumed().isEmpty()) {
            return current;
        }
        ExpansionRecord pending = current.withPhase(
                ExpansionPhase.REFUND_PENDING, "Administrative cancellation");
        expansions.put(owner, pending);
        m_77762_();
        return pending;
    }

    /** The center of {@code entry}'s plot in the court dimension, at its layout's floor. */
    public static BlockPos center(PlotEntry entry) {
        BlockPos cell = centerOfIndex(entry.index());
        return new BlockPos(cell.m_123341_(), entry.layout().platformY(), cell.m_123343_());
    }

    /** The center of the plot cell at a given spiral {@code index}. */
    public static BlockPos centerOfIndex(int index) {
        int[] lattice = indexToLattice(index);
        // Cells sit PLOT_SPACING (2048) apart. Ring 1's cell (1, 0) is centered at x = 2048, z =
        // 0.
        return new BlockPos(lattice[0] * PLOT_SPACING, PLATFORM_Y, lattice[1] * PLOT_SPACING);
    }

    /** Spawn point for {@code entry}'s owner: at the plot center, just above the floor. */
    public static BlockPos spawn(PlotEntry entry) {
        BlockPos center = center(entry);
        return new BlockPos(center.m_123341_(), center.m_123342_() + 1, center.m_123343_());
    }

    /** Highest level the plot's layout supports. */
    public static int maxLevel(PlotEntry entry) {
        return entry.layout().maxLevel();
    }

    /** Level from which the owner may leave the plot's boundary. */
    public static int boundaryUnlockLevel(PlotEntry entry) {
        return entry.layout().boundaryUnlockLevel();
    }

    /** The file this data is saved to under the world root: data/goeticlegacy_personal_court.dat. */
    public static Path registryPath(Path worldRoot) {
        return worldRoot.resolve("data").resolve(DATA_NAME + ".dat");
    }

    /** The lowest spiral index not handed out yet. */
    public synchronized int nextCandidateIndex() {
        return nextPlotIndex;
    }

    /**
     * Gives the owner a chunk-generated plot at the spiral index chosen by the court worldgen,
     * which must not be below nextCandidateIndex, and writes the whole data to file at once, so
     * worldgen only builds plots the save holds. If writing fails the plot is taken back and the
     * failure is thrown.
     */
    public synchronized PlotEntry reserveGeneratedPlot(UUID owner, int index, Path file) throws IOException {
        if (plots.containsKey(owner)) throw new IOException("Owner already has a personal court plot");
        if (index < nextPlotIndex) throw new IOException("Personal court plot index already used: " + index);
        int previousNext = nextPlotIndex;
        PlotEntry reserved = new PlotEntry(index, 0, 0, PersonalCourtLayout.CHUNK_GENERATED);
        plots.put(owner, reserved);
        nextPlotIndex = index + 1;
        try {
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", m_7176_(new CompoundTag()));
            root.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
            AtomicNbtFiles.writeVerifiedAtomic(file, root);
        } catch (IOException | RuntimeException failure) {
            plots.remove(owner);
            nextPlotIndex = previousNext;
            throw failure;
        }
        m_77760_(false);
        return reserved;
    }

    /** Result of an operator's free level request. */
    public enum DebugLevelRequest {
        /** The target was recorded; the levels up to it are deployed or committed in order. */
        ACCEPTED,
        /** The plot already has or has requested the target level. */
        ALREADY_REQUESTED,
        /** A paid expansion is still open, so no free target is recorded. */
        EXPANSION_PENDING
    }

    /**
     * Records a free target level for the owner's plot, for the debug unlock command. The caller
     * checks the target against the layout's maximum.
     */
    public synchronized DebugLevelRequest requestDebugLevel(UUID owner, int targetLevel) {
        ExpansionRecord current = expansions.get(owner);
        if (current != null && !current.phase().terminal()) {
            return DebugLevelRequest.EXPANSION_PENDING;
        }
        PlotEntry plot = allocate(owner);
        if (targetLevel <= plot.requestedLevel()) {
            return DebugLevelRequest.ALREADY_REQUESTED;
        }
        plots.put(owner, new PlotEntry(plot.index(), plot.level(), targetLevel, plot.layout()));
        m_77762_();
        return DebugLevelRequest.ACCEPTED;
    }

    public synchronized int megastructureLayoutVersion() {
        return megastructureLayoutVersion;
    }

    /**
     * Binds the world seed to the court's megastructure layout version before any court chunk is
     * generated, and marks the data dirty so the resolved version is written with the next save.
     */
    public static void initializeMegastructureLayout(ServerLevel level) {
        PersonalCourtSavedData data = get(level);
        MegastructureField.bindLayoutVersion(level.m_7328_(), data.megastructureLayoutVersion());
        data.m_77762_();
    }

    public static int radius(PlotEntry entry) {
        return radius(entry.level());
    }

    public static int radius(int level) {
        // Out-of-range levels are clamped, so the lookup never throws. Example: -3 gives 4, and 9
        // gives 200.
        return LEVEL_RADII[Math.max(0, Math.min(level, MAX_LEVEL))];
    }

    /**
     * Maps a spiral index to a lattice cell on square ring 0, 1, 2, ... The existing spacing makes
     * last-level's 200-block footprint fit centered in one 2048-block cell with a large margin.
     */
    public static int[] indexToLattice(int index) {
        if (index == 0) {
            return new int[] {0, 0};
        }
        // Ring r occupies indices in [(2r - 1)^2, (2r + 1)^2).
        int r = (int) Math.ceil((Math.sqrt(index + 1) - 1.0) / 2.0);
        // First index of ring r: the count of cells on all inner rings, which form a (2r - 1)
        // square. Ring 1 starts at 1, ring 2 at 9, ring 3 at 25.
        int base = (2 * r - 1) * (2 * r - 1);
        int pos = index - base;
        // Each ring has four sides of 2r cells, so 8r cells in all. Ring 1 holds indices 1..8 and
        // ring 2 holds 9..24.
        int len = 2 * r;
        int side = pos / len;
        int along = pos % len;
        // Sides run x = r upward, z = r leftward, x = -r downward, then z = -r rightward. Each
        // side starts one cell past the previous side's corner, so every corner appears once.
        // Example: index 1 maps to (1, 0), index 2 to (1, 1), index 3 to (0, 1).
        return switch (side) {
            case 0 -> new int[] {r, -r + 1 + along};
            case 1 -> new int[] {r - 1 - along, r};
            case 2 -> new int[] {-r, r - 1 - along};
            default -> new int[] {-r + 1 + along, -r};
        };
    }

    /** Inverse of {@link #indexToLattice}: lattice cell to spiral index. */
    public static int latticeToIndex(int x, int z) {
        if (x == 0 && z == 0) {
            return 0;
        }
        // The ring of a cell is its Chebyshev distance from the origin. Each branch must undo the
        // matching side in indexToLattice. The first test to match claims the corner cell, in the
        // same order the forward mapping assigns them; corner (r, -r) ends the last side.
        int r = Math.max(Math.abs(x), Math.abs(z));
        int base = (2 * r - 1) * (2 * r - 1);
        int len = 2 * r;
        if (x == r && z != -r) {
            // Example: (1, 1) on ring 1 gives 1 + (1 + 1 - 1) = 2, the inverse of index 2.
            return base + (z + r - 1);
        } else if (z == r) {
            return base + len + (r - 1 - x);
        } else if (x == -r) {
            return base + 2 * len + (r - 1 - z);
        } else {
            return base + 3 * len + (x + r - 1);
        }
    }

    /** Visits the plot center of every grid cell touched by the square of {@code range} around a block, as (centerX, centerZ). */
    public static void forEachPlotCellNear(int bx, int bz, int range, java.util.function.BiConsumer<Integer, Integer> visitor) {
        // floorDiv rounds negative coordinates toward minus infinity, so block -1 falls in cell -1
        // and not cell 0. The visited "centers" are cell index times PLOT_SPACING, which matches
        // centerOfIndex.
        int minGX = Math.floorDiv(bx - range, PLOT_SPACING);
        int maxGX = Math.floorDiv(bx + range, PLOT_SPACING);
        int minGZ = Math.floorDiv(bz - range, PLOT_SPACING);
        int maxGZ = Math.floorDiv(bz + range, PLOT_SPACING);
        for (int gx = minGX; gx <= maxGX; gx++) {
            for (int gz = minGZ; gz <= maxGZ; gz++) {
                visitor.accept(gx * PLOT_SPACING, gz * PLOT_SPACING);
            }
        }
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_(TAG_NEXT_INDEX, nextPlotIndex);
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, PlotEntry> e : plots.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128356_(TAG_UUID_MOST, e.getKey().getMostSignificantBits());
            c.m_128356_(TAG_UUID_LEAST, e.getKey().getLeastSignificantBits());
            c.m_128405_(TAG_INDEX, e.getValue().index());
            c.m_128405_(TAG_LEVEL, e.getValue().level());
            c.m_128405_(TAG_REQUESTED_LEVEL, e.getValue().requestedLevel());
            c.m_128405_(TAG_LAYOUT, e.getValue().layout().version());
            entries.add(c);
        }
        tag.m_128365_(TAG_ENTRIES, entries);

        ListTag perms = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> e : permissions.entrySet()) {
            // Empty guest sets are dropped on save, so they do not come back after a reload.
            if (e.getValue().isEmpty()) continue;
            CompoundTag p = new CompoundTag();
            p.m_128356_(TAG_PERM_OWNER + "Most", e.getKey().getMostSignificantBits());
            p.m_128356_(TAG_PERM_OWNER + "Least", e.getKey().getLeastSignificantBits());
            ListTag guests = new ListTag();
            for (UUID guest : e.getValue()) {
                CompoundTag g = new CompoundTag();
                g.m_128356_("Most", guest.getMostSignificantBits());
                g.m_128356_("Least", guest.getLeastSignificantBits());
                guests.add(g);
            }
            p.m_128365_(TAG_PERM_GUESTS, guests);
            perms.add(p);
        }
        tag.m_128365_(TAG_PERMISSIONS, perms);

        ListTag publicList = new ListTag();
        for (UUID owner : publicOwners) {
            CompoundTag p = new CompoundTag();
            p.m_128356_("Most", owner.getMostSignificantBits());
            p.m_128356_("Least", owner.getLeastSignificantBits());
            publicList.add(p);
        }
        tag.m_128365_(TAG_PUBLIC_OWNERS, publicList);
        ListTag expansionList = new ListTag();
        for (ExpansionRecord expansion : expansions.values()) {
            CompoundTag saved = new CompoundTag();
            saved.m_128362_("Owner", expansion.owner());
            saved.m_128362_("Id", expansion.id());
            saved.m_128405_("FromLevel", expansion.fromLevel());
            saved.m_128405_("TargetLevel", expansion.targetLevel());
            saved.m_128359_("Phase", expansion.phase().name());
            saved.m_128359_("AltarDimension", expansion.altarDimension());
            saved.m_128356_("AltarPos", expansion.altarPos().m_121878_());
            saved.m_128359_("Error", expansion.error());
            ListTag consumed = new ListTag();
            for (ItemStack stack : expansion.consumed()) {
                consumed.add(stack.m_41739_(new CompoundTag()));
            }
            saved.m_128365_("Consumed", consumed);
            expansionList.add(saved);
        }
        tag.m_128365_(TAG_EXPANSIONS, expansionList);
        tag.m_128405_(TAG_MEGASTRUCTURE_LAYOUT, megastructureLayoutVersion);
        return tag;
    }

    /**
     * A plot: its slot plus the committed level and, during an upgrade, the requested level, and
     * the platform layout it was built with.
     */
    public record PlotEntry(int index, int level, int requestedLevel, PersonalCourtLayout layout) {

        /** A LEGACY plot with no pending upgrade: requested equals committed. */
        public PlotEntry(int index, int level) {
            this(index, level, level, PersonalCourtLayout.LEGACY);
        }

        /** Rejects negative values and requested levels below the committed level or above MAX_LEVEL. */
        public PlotEntry {
            // Every entry satisfies 0 <= level <= requestedLevel <= MAX_LEVEL. This is what lets
            // the upgrade methods compare levels without checking bounds.
            if (index < 0 || level < 0 || requestedLevel < level || requestedLevel > MAX_LEVEL) {
                throw new IllegalArgumentException("invalid personal-court plot entry");
            }
        }
    }

    public enum ExpansionPhase {
        RITUAL_RESERVED,
        PAID,
        FAILED_RETRYABLE,
        REFUND_PENDING,
        COMPLETED,
        REFUNDED,
        CANCELLED;

        /**
         * COMPLETED, REFUNDED and CANCELLED are final. Any other phase blocks a new reservation
         * for that owner.
         */
        public boolean terminal() {
            return this == COMPLETED || this == REFUNDED || this == CANCELLED;
        }
    }

    public record ExpansionRecord(
            UUID id,
            UUID owner,
            int fromLevel,
            int targetLevel,
            ExpansionPhase phase,
            String altarDimension,
            BlockPos altarPos,
            List<ItemStack> consumed,
            String error
    ) {
        public ExpansionRecord {
            // Defensive copies so callers cannot mutate the stored stacks.
            consumed = consumed.stream().map(ItemStack::m_41777_).toList();
            // Null errors are stored as "", so saving never writes a null string.
            error = error == null ? "" : error;
        }

        public ExpansionRecord withConsumed(List<ItemStack> nextConsumed) {
            return new ExpansionRecord(id, owner, fromLevel, targetLevel, phase,
                    altarDimension, altarPos, nextConsumed, error);
        }

        public ExpansionRecord withPhase(ExpansionPhase nextPhase, String nextError) {
            return new ExpansionRecord(id, owner, fromLevel, targetLevel, nextPhase,
                    altarDimension, altarPos, consumed, nextError);
        }
    }
}
