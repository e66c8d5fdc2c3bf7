package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

/**
 * Background writer of frozen encounter journal snapshots. Submitted snapshots are written one at
 * a time, in submission order, on a single worker thread through the given writer. A failed write
 * fails the whole writer: the failure is kept, every later observeFailure raises it, and the
 * snapshots still queued behind it are not written (they report FAILED), so no later snapshot can
 * overtake a lost one.
 */
public final class EncounterSnapshotWrites {
    @FunctionalInterface
    public interface Writer {
        void write(UUID towerId, byte[] frozen) throws IOException;
    }

    public enum State {
        PENDING,
        ACK,
        FAILED
    }

    public record Result(State state, @Nullable Throwable failure) {}

    /**
     * physicalPending counts snapshots submitted but not yet written or dropped; bytes counts the
     * retained bytes of tickets not yet released; terminated is true once close has finished.
     */
    public record Statistics(int physicalPending, long bytes, boolean terminated) {}

    public static final class Ticket {
        private final EncounterSnapshotWrites owner;
        private final UUID towerId;
        private final byte[] frozen;
        private final long retainedBytes;
        private State state = State.PENDING;
        private boolean released;

        private Ticket(EncounterSnapshotWrites owner, UUID towerId, byte[] frozen, long retainedBytes) {
            this.owner = owner;
            this.towerId = towerId;
            this.frozen = frozen;
            this.retainedBytes = retainedBytes;
        }
    }

    private final Writer writer;
    private final Deque<Ticket> queue = new ArrayDeque<>();
    private final Set<Ticket> unreleased = new HashSet<>();
    private ExecutorService worker;
    private boolean running;
    private boolean inFlight;
    private boolean closed;
    private boolean terminated;
    private long bytes;
    @Nullable
    private Throwable failure;

    public EncounterSnapshotWrites(Writer writer) {
        this.writer = Objects.requireNonNull(writer, "writer");
    }

    /** Returns null once the writer is closed; otherwise queues the snapshot for writing. */
    @Nullable
    public synchronized Ticket trySubmit(UUID towerId, byte[] frozen, long retainedBytes) {
        Objects.requireNonNull(towerId, "towerId");
        Objects.requireNonNull(frozen, "frozen");
        if (closed) {
            return null;
        }
        Ticket ticket = new Ticket(this, towerId, frozen, retainedBytes);
        unreleased.add(ticket);
        bytes += retainedBytes;
        if (failure != null) {
            ticket.state = State.FAILED;
            return ticket;
        }
        queue.addLast(ticket);
        if (!running) {
            running = true;
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "goeticlegacy-encounter-snapshots");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            worker.execute(this::runQueue);
        }
        return ticket;
    }

    public synchronized Result poll(Ticket ticket) {
        requireOwn(ticket);
        return new Result(ticket.state, ticket.state == State.FAILED ? failure : null);
    }

    /** Drops the ticket; its retained bytes stop counting. A queued write still happens. */
    public synchronized void release(Ticket ticket) {
        requireOwn(ticket);
        if (!ticket.released) {
            ticket.released = true;
            unreleased.remove(ticket);
            bytes -= ticket.retainedBytes;
        }
    }

    /** Raises the failure of an earlier background write, if there was one. */
    public synchronized void observeFailure() throws IOException {
        if (failure != null) {
            throw failure instanceof IOException io ? io
                    : new IOException("Encounter snapshot write failed", failure);
        }
    }

    public synchronized Statistics statistics() {
        return new Statistics(queue.size() + (inFlight ? 1 : 0), bytes, terminated);
    }

    /** Waits until every snapshot submitted so far has been written or dropped. */
    public void drain() throws IOException {
        synchronized (this) {
            boolean interrupted = false;
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        observeFailure();
    }

    /** Refuses new snapshots, writes the queued ones and stops the worker thread. */
    public void close() throws IOException {
        synchronized (this) {
            closed = true;
        }
        try {
            drain();
        } finally {
            synchronized (this) {
                if (worker != null) worker.shutdown();
                terminated = true;
            }
        }
    }

    private void runQueue() {
        while (true) {
            Ticket next;
            synchronized (this) {
                next = queue.pollFirst();
                if (next == null) {
                    running = false;
                    notifyAll();
                    return;
                }
                inFlight = true;
            }
            Throwable failed = null;
            try {
                writer.write(next.towerId, next.frozen);
            } catch (IOException | RuntimeException | Error e) {
                failed = e;
            }
            synchronized (this) {
                inFlight = false;
                if (failed == null) {
                    next.state = State.ACK;
                } else {
                    if (failure == null) failure = failed;
                    next.state = State.FAILED;
                    // Nothing queued behind a lost snapshot is written.
                    for (Ticket dropped : queue) dropped.state = State.FAILED;
                    queue.clear();
                }
                notifyAll();
            }
        }
    }

    private void requireOwn(Ticket ticket) {
        if (ticket == null || ticket.owner != this) {
            throw new IllegalArgumentException("Foreign snapshot ticket");
        }
    }
}
