/*
 * Reserves plots for personal courts in one level, generates the platform template into their
 * chunks, and reports each finished plot to the waiting player. Callers register a player with
 * enter. Each tick then releases finished chunk requests, reserves at most one new plot by probing
 * grid candidates for chunks already generated too far, requests the center and anchor chunks, and
 * calls the entry's finish with the plot or null. Every plot not yet completed gets a Build that
 * pushes its whole footprint through loading. initialize queues restored plots for tickRecovery,
 * which reads their saved chunks to decide which still need finishing. place reads one snapshot of
 * the volatile index, so enter and reserve always replace the Index whole rather than changing it.
 */
package com.renvivel.goeticlegacy.common.personal;

import com.mojang.datafixers.util.Either;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.megastructure.PlotLayoutSnapshot;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData.PlotEntry;
import com.renvivel.goeticlegacy.mixin.world.PersonalCourtChunkCacheAccess;
import com.renvivel.goeticlegacy.mixin.world.PersonalCourtChunkMapAccess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class PersonalCourtWorldgen {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Caps the shared inFlight requests, since request returns null at this size, and also caps the
   * number of builds before tickRecovery starts another scan.
   */
  private static final int MAX_IN_FLIGHT = 12;
  /**
   * checked is compared before it is incremented, so an entry gets 64 reserve attempts and fails
   * on the 65th.
   */
  private static final int SEARCH_LIMIT = 64;
  /**
   * place treats plot lattice points as 128 chunks apart on each axis.
   */
  private static final int STRIDE = 128;
  /**
   * reserve rejects a candidate whose center plus a 93-block margin reaches this bound on either
   * axis.
   */
  private static final int VANILLA_LIMIT = 30_000_000 - 16;
  /**
   * Held on each requested chunk until its future is done, then released in tick or stop.
   */
  private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_(
      "goeticlegacy_court_platform", Comparator.comparingLong(ChunkPos::m_45588_));

  /**
   * Immutable pairing of reserved plot indices with the template future, so place always sees a
   * matching pair.
   */
  private record Index(Set<Integer> plots,
      CompletableFuture<PersonalCourtPlatformTemplate> template) {
  }

  /**
   * The template starts null; tick only reads it once entries or uncheckedPlots are non-empty, and
   * both enter and initialize set it before that can happen.
   */
  private volatile Index index = new Index(Set.of(), null);
  /**
   * Insertion order decides which waiting player without a plot gets this tick's single reserve
   * attempt.
   */
  private final Map<UUID, Entry> entries = new LinkedHashMap<>();
  /**
   * Keyed by packed chunk position and shared by entries and builds, so one chunk gets a single
   * request and a single ticket.
   */
  private final Map<Long, Load> inFlight = new HashMap<>();
  private final Map<Integer, Build> builds = new LinkedHashMap<>();
  /**
   * Plots whose whole footprint finished with a verified origin; they are never rebuilt or
   * rescanned this session.
   */
  private final Set<Integer> completedThisSession = new HashSet<>();
  /**
   * Restored plots in ascending index order, waiting for tickRecovery.
   */
  private final ArrayDeque<Integer> uncheckedPlots = new ArrayDeque<>();
  /**
   * At most one scan runs at a time; tickRecovery starts no new scan until this one's reads are
   * all done.
   */
  private RecoveryScan recoveryScan;
  /**
   * Candidates below this were found to hold generated chunks and are not probed again.
   */
  private int searchCursor;

  /** State for a player who is waiting for a usable personal court. */
  private static final class Entry {
    final BooleanSupplier valid;
    final Consumer<PlotEntry> finish;
    final BlockPos anchor;
    final boolean allowExternalAnchor;
    int checked;
    /**
     * anchorLoad may be the same object as centerLoad when the anchor lies in the center chunk.
     */
    Load centerLoad;
    Load anchorLoad;
    PlotEntry plot;

    Entry(BlockPos anchor, boolean allowExternalAnchor, BooleanSupplier valid,
        Consumer<PlotEntry> finish) {
      this.anchor = anchor;
      this.allowExternalAnchor = allowExternalAnchor;
      this.valid = valid;
      this.finish = finish;
    }
  }

  /** Tracks chunks that are being finished for one generated court. */
  private static final class Build {
    final ArrayDeque<ChunkPos> remaining;
    final Map<ChunkPos, Load> inFlight = new HashMap<>();
    /**
     * Set by a missing origin, a scheduling error or a recovery conflict; a failed build ends
     * without marking the plot complete.
     */
    boolean failed;

    Build(Collection<ChunkPos> chunks) {
      remaining = new ArrayDeque<>(chunks);
    }
  }

  /** Pending saved-chunk reads for a restored court. */
  private record RecoveryScan(int plot, List<ChunkPos> footprint,
      List<CompletableFuture<Optional<CompoundTag>>> reads) {
  }

  /** A chunk request that keeps enough state to verify its platform origin. */
  private record Load(ChunkPos pos,
      CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future) {
    /**
     * Callers check isDone first, so join does not block here; true means a chunk arrived rather
     * than a loading failure.
     */
    boolean successful() {
      return !future.isCompletedExceptionally() && future.join().left().isPresent();
    }

    boolean hasOrigin(int plotIndex) {
      // Succeeds only when place has already stamped this plot's index into the chunk.
      return successful() && PersonalCourtChunkOrigin.get(
          future.join().left().orElseThrow()) == plotIndex;
    }
  }

  /**
   * Restores generated court positions from the save and queues them for checking.
   */
  public void initialize(ServerLevel court) {
    Set<Integer> restored = new HashSet<>();
    PersonalCourtSavedData.get(court).forEachPlot((owner, plot) -> {
      // Only plots whose chunks were generated need checking; other plots are left for entries to
      // build.
      if (plot.layout().chunkGenerated()) {
        restored.add(plot.index());
      }
    });
    if (!restored.isEmpty()) {
      // Starting the template load here lets tick run recovery without any player entering.
      index = new Index(Set.copyOf(restored), newTemplate());
      restored.stream().sorted().forEach(uncheckedPlots::addLast);
    }
  }

  /**
   * Drops all pending work and releases the held chunk tickets.
   */
  public void stop(ServerLevel court) {
    // Pending entries are dropped without calling their finish callbacks.
    entries.clear();
    builds.clear();
    completedThisSession.clear();
    uncheckedPlots.clear();
    recoveryScan = null;
    inFlight.values().forEach(load ->
        court.m_7726_().m_8438_(TICKET, load.pos(), 0, load.pos()));
    inFlight.clear();
  }

  private static CompletableFuture<PersonalCourtPlatformTemplate> newTemplate() {
    // The template loads on a background executor from Util; place and tick wait for it.
    return CompletableFuture.supplyAsync(
        PersonalCourtPlatformTemplate::load, Util.m_183991_());
  }

  /**
   * Places the court platform into a chunk that lies inside a reserved plot.
   */
  public void place(WorldGenRegion region, ChunkAccess chunk) {
    // Read the volatile field once so plots and template come from the same Index.
    Index snapshot = this.index;
    if (snapshot.plots().isEmpty()) {
      return;
    }
    ChunkPos pos = chunk.m_7697_();
    // Rounds to the nearest lattice point. For x=130, floorDiv(194,128)=1 and offset 2, which is
    // inside; for x=-64, gridX is 0 and offset -64, which is skipped. Only a 13 by 13 chunk square
    // around each point is placed.
    int gridX = Math.floorDiv(pos.f_45578_ + STRIDE / 2, STRIDE);
    int gridZ = Math.floorDiv(pos.f_45579_ + STRIDE / 2, STRIDE);
    int offsetX = pos.f_45578_ - gridX * STRIDE;
    int offsetZ = pos.f_45579_ - gridZ * STRIDE;
    if (Math.abs(offsetX) > 6 || Math.abs(offsetZ) > 6) {
      return;
    }
    int plotIndex = PersonalCourtSavedData.latticeToIndex(gridX, gridZ);
    if (!snapshot.plots().contains(plotIndex)) {
      return;
    }
    // An equal origin means the platform is already there; any other non-negative origin is
    // another plot's platform.
    int origin = PersonalCourtChunkOrigin.get(chunk);
    if (origin == plotIndex) {
      return;
    }
    if (origin >= 0) {
      throw new IllegalStateException("Conflicting personal court platform at " + pos);
    }
    // join blocks until the template is loaded, and the origin is recorded only when placement
    // reports success.
    if (snapshot.template().join().place(region, chunk, offsetX, offsetZ)) {
      PersonalCourtChunkOrigin.set(chunk, plotIndex);
    }
  }

  /** Starts work to find or finish a court for one player. */
  public boolean enter(UUID owner, BlockPos anchor, BooleanSupplier valid,
      Consumer<PlotEntry> finish) {
    return enter(owner, anchor, false, valid, finish);
  }

  /** Starts work for a player whose court may use an external anchor. */
  public boolean enter(UUID owner, BlockPos anchor, boolean allowExternalAnchor,
      BooleanSupplier valid, Consumer<PlotEntry> finish) {
    // A second call for the same owner keeps the first entry and returns false.
    if (entries.putIfAbsent(owner, new Entry(
        anchor, allowExternalAnchor, valid, finish)) != null) {
      return false;
    }
    if (index.template() == null) {
      index = new Index(index.plots(), newTemplate());
    }
    return true;
  }

  /** Moves the request, restore, and finish steps forward once. */
  public void tick(ServerLevel court) {
    // Tickets for finished requests are released first on every tick, even when no other work is
    // pending; entries and builds keep their own references to these Loads.
    inFlight.values().removeIf(load -> {
      if (!load.future().isDone()) {
        return false;
      }
      court.m_7726_()
          .m_8438_(TICKET, load.pos(), 0, load.pos());
      return true;
    });
    if (entries.isEmpty() && builds.isEmpty() && uncheckedPlots.isEmpty()
        && recoveryScan == null) {
      return;
    }
    CompletableFuture<PersonalCourtPlatformTemplate> templateFuture = index.template();
    // Nothing advances until the template is loaded.
    if (!templateFuture.isDone()) {
      return;
    }
    PersonalCourtPlatformTemplate template;
    try {
      template = templateFuture.join();
    } catch (CompletionException failure) {
      LOGGER.error("Failed to load the personal court platform", failure.getCause());
      List<Entry> waiting = List.copyOf(entries.values());
      entries.clear();
      uncheckedPlots.clear();
      recoveryScan = null;
      waiting.stream().filter(entry -> entry.valid.getAsBoolean())
          .forEach(entry -> entry.finish.accept(null));
      return;
    }
    PersonalCourtSavedData data = PersonalCourtSavedData.get(court);
    // Allows at most one reserve call per tick across all entries; later entries without a plot
    // wait for a following tick.
    boolean scanned = false;
    var waiting = entries.entrySet().iterator();
    while (waiting.hasNext()) {
      var request = waiting.next();
      Entry entry = request.getValue();
      // Invalid entries are dropped without a callback.
      if (!entry.valid.getAsBoolean()) {
        waiting.remove();
        continue;
      }
      try {
        if (entry.plot == null) {
          // A returning owner gets the plot already saved for them.
          entry.plot = data.get(request.getKey());
        }
        if (entry.plot == null) {
          if (scanned) {
            continue;
          }
          scanned = true;
          if (entry.checked++ == SEARCH_LIMIT) {
            throw new IOException("No unused plot in search window");
          }
          // Returns null when the candidate held generated chunks; the cursor has moved on, so the
          // next tick tries the next candidate.
          entry.plot = reserve(court, data, template, request.getKey());
          if (entry.plot == null) {
            continue;
          }
        }
        ChunkPos center = new ChunkPos(PersonalCourtSavedData.center(entry.plot));
        if (entry.centerLoad == null) {
          // Null means the request cap was reached; the next tick retries.
          entry.centerLoad = request(court, center);
        }
        if (entry.centerLoad == null) {
          continue;
        }
        if (!completedThisSession.contains(entry.plot.index())) {
          // computeIfAbsent keeps one Build per plot even when several entries share it.
          builds.computeIfAbsent(entry.plot.index(),
              ignored -> new Build(template.footprint(center)));
        }
        BlockPos anchor = entry.anchor;
        // The anchor chunk is loaded only when the layout allows the anchor; otherwise anchorLoad
        // stays null and only the center chunk decides success.
        if (anchor != null && usableAnchor(
            entry.plot, anchor, entry.allowExternalAnchor)) {
          ChunkPos anchorChunk = new ChunkPos(anchor);
          if (entry.anchorLoad == null) {
            entry.anchorLoad = center.equals(anchorChunk) ? entry.centerLoad
                : request(court, anchorChunk);
          }
          if (entry.anchorLoad == null || !entry.anchorLoad.future().isDone()) {
            continue;
          }
        }
        if (!entry.centerLoad.future().isDone()) {
          continue;
        }
      } catch (IOException | RuntimeException failure) {
        LOGGER.error("Could not prepare a personal court for {}", request.getKey(),
            failure);
        waiting.remove();
        entry.finish.accept(null);
        continue;
      }
      waiting.remove();
      // Success needs this plot's origin on the center chunk and, if one was requested, a loaded
      // anchor chunk. The entry finishes without waiting for the plot's Build.
      boolean success = entry.centerLoad.hasOrigin(entry.plot.index())
          && (entry.anchorLoad == null || entry.anchorLoad.successful());
      entry.finish.accept(success ? entry.plot : null);
    }
    tickRecovery(court, template);
    tickBuilds(court);
  }

  private void tickRecovery(ServerLevel court, PersonalCourtPlatformTemplate template) {
    if (recoveryScan != null) {
      RecoveryScan scan = recoveryScan;
      if (scan.reads().stream().anyMatch(read -> !read.isDone())) {
        return;
      }
      recoveryScan = null;
      // Skipped when an entry started a Build for this plot, or it finished, while the reads were
      // pending.
      if (!builds.containsKey(scan.plot()) && !completedThisSession.contains(scan.plot())) {
        try {
          ArrayDeque<ChunkPos> remaining = new ArrayDeque<>();
          boolean conflict = false;
          for (int i = 0; i < scan.footprint().size(); i++) {
            ChunkPos pos = scan.footprint().get(i);
            CompoundTag tag = scan.reads().get(i).join().orElse(null);
            // A saved chunk that reached the status unsafeDisk checks but carries another origin
            // is kept as it is and not queued, and the plot is flagged as conflicting.
            if (tag != null && unsafeDisk(tag) && PersonalCourtChunkOrigin.read(tag)
                != scan.plot()) {
              LOGGER.error("Personal court {} will preserve chunk {} with missing or "
                  + "mismatched platform origin", scan.plot(), pos);
              conflict = true;
            } else if (tag == null || diskStatus(tag).orElse(null) != ChunkStatus.f_62326_) {
              remaining.addLast(pos);
            }
          }
          // With a conflict, the remaining chunks are still built but the build is marked failed.
          // A conflict with nothing remaining marks the plot neither built nor complete.
          if (!remaining.isEmpty()) {
            Build build = new Build(remaining);
            build.failed = conflict;
            builds.put(scan.plot(), build);
          } else if (!conflict) {
            completedThisSession.add(scan.plot());
          }
        } catch (CompletionException failure) {
          LOGGER.error("Could not check the saved chunks for personal court {}",
              scan.plot(), failure);
        }
      }
    }
    if (!uncheckedPlots.isEmpty() && builds.size() < MAX_IN_FLIGHT) {
      int plot = uncheckedPlots.removeFirst();
      if (builds.containsKey(plot) || completedThisSession.contains(plot)) {
        // Plots already building or completed are skipped.
        return;
      }
      List<ChunkPos> footprint = template.footprint(
          new ChunkPos(PersonalCourtSavedData.centerOfIndex(plot)));
      List<CompletableFuture<Optional<CompoundTag>>> reads = footprint.stream()
          .map(court.m_7726_().f_8325_::m_223454_).toList();
      recoveryScan = new RecoveryScan(plot, footprint, reads);
    }
  }

  /** Returns whether a court's chunks were completed during this session. */
  public boolean completedDuringSession(int plotIndex) {
    return completedThisSession.contains(plotIndex);
  }

  /** Returns whether an anchor lies inside a plot's horizontal bounds. */
  public static boolean usableAnchor(PlotEntry plot, BlockPos anchor) {
    BlockPos center = PersonalCourtSavedData.center(plot);
    int radius = PersonalCourtSavedData.radius(plot);
    // long arithmetic avoids overflow. The range is half-open: with radius 10, x from center-10 up
    // to center+9 is accepted.
    long dx = anchor.m_123341_() - (long) center.m_123341_();
    long dz = anchor.m_123343_() - (long) center.m_123343_();
    return dx >= -radius && dx < radius && dz >= -radius && dz < radius;
  }

  /** Returns whether an anchor is allowed for a plot and access state. */
  public static boolean usableAnchor(PlotEntry plot, BlockPos anchor, boolean unlocked) {
    // Null plot or anchor is refused; otherwise the layout decides, with the final flag always
    // false.
    if (plot == null || anchor == null) {
      return false;
    }
    BlockPos center = PersonalCourtSavedData.center(plot);
    return plot.layout().isAnchorAllowed(center.m_123341_(), center.m_123343_(),
        PersonalCourtSavedData.radius(plot), anchor.m_123341_(), anchor.m_123342_(),
        anchor.m_123343_(), unlocked, false);
  }

  private void tickBuilds(ServerLevel court) {
    var work = builds.entrySet().iterator();
    while (work.hasNext()) {
      var item = work.next();
      Build build = item.getValue();
      // Finished loads leave the set; any one without this plot's origin marks the whole build
      // failed, but the rest continue.
      build.inFlight.values().removeIf(load -> {
        if (!load.future().isDone()) {
          return false;
        }
        if (!load.hasOrigin(item.getKey())) {
          LOGGER.error("Personal court {} has no verified platform origin at {}",
              item.getKey(), load.pos());
          build.failed = true;
        }
        return true;
      });
      try {
        while (!build.remaining.isEmpty()) {
          // Peek before removing, so a chunk refused at the request cap stays queued for the next
          // tick.
          ChunkPos pos = build.remaining.peekFirst();
          Load load = request(court, pos);
          if (load == null) {
            break;
          }
          build.remaining.removeFirst();
          build.inFlight.put(pos, load);
        }
      } catch (RuntimeException failure) {
        LOGGER.error("Could not schedule the remaining chunks for personal court {}",
            item.getKey(), failure);
        build.failed = true;
        build.remaining.clear();
      }
      // A build ends only when nothing is queued or in flight; a failed one is removed without
      // being marked complete, so a later entry can start it again.
      if (build.inFlight.isEmpty() && build.remaining.isEmpty()) {
        if (build.failed) {
          LOGGER.error("Personal court {} has unfinished chunks", item.getKey());
        } else {
          completedThisSession.add(item.getKey());
        }
        work.remove();
      }
    }
  }

  private Load request(ServerLevel court, ChunkPos pos) {
    // A chunk already requested reuses the same Load instead of taking a second ticket.
    Load known = inFlight.get(pos.m_45588_());
    if (known != null) {
      return known;
    }
    // At the cap, callers get null and retry on a later tick.
    if (inFlight.size() >= MAX_IN_FLIGHT) {
      return null;
    }
    ServerChunkCache source = court.m_7726_();
    // The ticket is taken before the request and released again if the request throws.
    source.m_8387_(TICKET, pos, 0, pos);
    try {
      Load load = new Load(pos, ((PersonalCourtChunkCacheAccess) source)
          .goeticlegacy$requestChunk(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62326_, true));
      inFlight.put(pos.m_45588_(), load);
      return load;
    } catch (RuntimeException failure) {
      source.m_8438_(TICKET, pos, 0, pos);
      throw failure;
    }
  }

  private PlotEntry reserve(ServerLevel court, PersonalCourtSavedData data,
      PersonalCourtPlatformTemplate template, UUID owner) throws IOException {
    // Never goes below the cursor, which skips candidates found unusable earlier.
    int candidate = Math.max(searchCursor, data.nextCandidateIndex());
    BlockPos center = PersonalCourtSavedData.centerOfIndex(candidate);
    // abs of a long avoids overflow on extreme coordinates; the 93-block margin is applied on both
    // axes.
    if (Math.abs((long) center.m_123341_()) + 93L
        >= VANILLA_LIMIT || Math.abs((long) center.m_123343_())
        + 93L >= VANILLA_LIMIT) {
      throw new IOException("No personal court grid positions remain inside the world limit");
    }
    List<ChunkPos> footprint = template.footprint(new ChunkPos(center));
    if (hasDecoratedChunk(court, footprint)) {
      searchCursor = candidate + 1;
      return null;
    }
    // The new Index is built first but published only after reserveGeneratedPlot returns, so if
    // the save throws, place never sees this candidate.
    HashSet<Integer> next = new HashSet<>(index.plots());
    next.add(candidate);
    Index published = new Index(Set.copyOf(next), index.template());
    Path file = PersonalCourtSavedData.registryPath(
        court.m_7654_().m_129843_(LevelResource.f_78182_));
    PlotEntry plot = data.reserveGeneratedPlot(owner, candidate, file);
    index = published;
    // Refreshes the shared layout snapshot so it includes the new plot.
    PlotLayoutSnapshot.refresh(court.m_7654_());
    return plot;
  }

  private static boolean hasDecoratedChunk(
      ServerLevel court, List<ChunkPos> footprint) {
    // Loaded and unloading chunk holders are checked before any disk read.
    ChunkMap map = court.m_7726_().f_8325_;
    PersonalCourtChunkMapAccess access = (PersonalCourtChunkMapAccess) map;
    for (ChunkPos pos : footprint) {
      long key = pos.m_45588_();
      if (unsafe(access.goeticlegacy$getUpdatingChunk(key))
          || unsafe(access.goeticlegacy$pendingUnloads().get(key))) {
        return true;
      }
    }
    List<CompletableFuture<Optional<CompoundTag>>> reads = footprint.stream()
        .map(map::m_223454_).toList();
    // Waits on the calling thread until every saved chunk has been read.
    CompletableFuture.allOf(reads.toArray(CompletableFuture[]::new)).join();
    // Chunks with no saved data do not count.
    return reads.stream().map(CompletableFuture::join).flatMap(Optional::stream)
        .anyMatch(PersonalCourtWorldgen::unsafeDisk);
  }

  private static boolean unsafe(ChunkHolder holder) {
    // No holder means the chunk is not loaded, which is not treated as unsafe.
    if (holder == null) {
      return false;
    }
    CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future =
        holder.m_140047_(ChunkStatus.f_62322_);
    // A pending, failed or reached status counts as unsafe; otherwise check the loaded chunk.
    if (!future.isDone() || future.isCompletedExceptionally()
        || future.join().left().isPresent()) {
      return true;
    }
    ChunkAccess available = holder.m_140089_();
    return available != null && available.m_6415_()
        .m_62427_(ChunkStatus.f_62322_);
  }

  static boolean unsafeDisk(CompoundTag tag) {
    // A missing or unknown saved status is treated as unsafe.
    return diskStatus(tag).map(status -> status.m_62427_(ChunkStatus.f_62322_)).orElse(true);
  }

  private static Optional<ChunkStatus> diskStatus(CompoundTag tag) {
    // An unparsable name, or a name not in the status registry, gives an empty Optional.
    ResourceLocation name = ResourceLocation.m_135820_(tag.m_128461_("Status"));
    return name == null ? Optional.empty() : BuiltInRegistries.f_256940_.m_6612_(name);
  }
}
