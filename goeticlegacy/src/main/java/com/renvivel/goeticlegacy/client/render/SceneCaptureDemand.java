/*
 * Opens a copy window of a set number of frames on each request and reports, at each copy point,
 * whether the current frame still falls inside it.
 */
package com.renvivel.goeticlegacy.client.render;

/** Frame-based demand tracking for scene copies. */
final class SceneCaptureDemand {
    private long frame;
    private long requestedUntil = -1L;

    void request(int ttlFrames) {
        // Example: at frame 10, request(3) sets the end to 13. A ttl of 0 or less counts as 1, and
        // a later, shorter request never cuts back an existing window.
        requestedUntil = Math.max(requestedUntil, frame + Math.max(1, ttlFrames));
    }

    boolean beginCopyPoint() {
        // Each call moves to the next frame, so it must be called exactly once per copy point.
        return ++frame <= requestedUntil;
    }

    void reset() {
        frame = 0L;
        requestedUntil = -1L;
    }

    long frame() { return frame; }
}
