/*
 * Tracks one pending save until a server response confirms it, reveals a revision conflict, or
 * times out. begin sets the baseline response and revision and resets the tick count. After that,
 * observe only acts on a strictly newer response, and tick is meant to be called once per client
 * tick.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

final class WorkshopSaveState {
    enum Status { IDLE, WAITING, CONFIRMED, UNCONFIRMED, CONFLICT }

    private static final int TIMEOUT_TICKS = 10 * 20;

    private Status status = Status.IDLE;
    private long response;
    private long revision;
    private boolean revisionRequired;
    private int ticks;

    void begin(long response, long requiredRevision, boolean requireRevisionAdvance) {
        this.response = response;
        this.revision = requiredRevision;
        this.revisionRequired = requireRevisionAdvance;
        this.ticks = 0;
        this.status = Status.WAITING;
    }

    void observe(long candidateResponse, long candidateRevision, boolean contentConfirmed) {
        if (!tracking() || candidateResponse <= response || candidateRevision < revision) {
            return;
        }
        // Example after begin(5, 10, true): observe(6, 10, true) leaves WAITING, observe(7, 11,
        // true) gives CONFIRMED, and observe(7, 11, false) gives CONFLICT. UNCONFIRMED still
        // counts as tracking, so a late reply can still settle it.
        status = contentConfirmed && (!revisionRequired || candidateRevision > revision)
                ? Status.CONFIRMED
                : candidateRevision > revision ? Status.CONFLICT : status;
    }

    boolean tick() {
        if (status != Status.WAITING) {
            return false;
        }
        ticks++;
        if (ticks >= TIMEOUT_TICKS) {
            status = Status.UNCONFIRMED;
        }
        // Returns true on ticks 20, 40 and so on up to 180. At tick 200 the state turns
        // UNCONFIRMED and false is returned.
        return status == Status.WAITING && ticks % 20 == 0;
    }

    Status status() { return status; }
    boolean waiting() { return status == Status.WAITING; }
    boolean tracking() { return waiting() || status == Status.UNCONFIRMED; }
}
