/*
 * Tracks at most one outstanding preview request per content string and quality, storing its id
 * and the time it was last sent. A resend is allowed only after four seconds and keeps the same
 * id, so chunks already in flight stay valid. New ids come from a counter starting at 1.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

final class StructurePreviewRequests {
    private static final long RETRY_MILLIS = 4_000L;

    private record Key(String content, StructurePreviewQuality quality) {
    }

    private record Pending(int id, long lastAttempt) {
    }

    private final Map<Key, Pending> pending = new HashMap<>();
    /**
     * Increments only when a key gets its first pending entry.
     */
    private int nextRequestId = 1;

    /**
     * For example, the first call at t=0 returns id 1, a call at t=3000 returns null, and a call
     * at t=4000 returns 1 again and resets the timer to 4000.
     */
    @Nullable
    Integer requestIfDue(String content, StructurePreviewQuality quality, long now) {
        Key key = new Key(content, quality);
        Pending existing = pending.get(key);
        if (existing != null && now - existing.lastAttempt() < RETRY_MILLIS) {
            return null;
        }
        int id = existing == null ? nextRequestId++ : existing.id();
        pending.put(key, new Pending(id, now));
        return id;
    }

    boolean hasPending(String content, StructurePreviewQuality quality) {
        return pending.containsKey(new Key(content, quality));
    }

    boolean accepts(String content, StructurePreviewQuality quality, int requestId) {
        Pending active = pending.get(new Key(content, quality));
        return active != null && active.id() == requestId;
    }

    /**
     * Removes the entry only when the id matches, so a stale completion cannot clear a newer
     * request.
     */
    void complete(String content, StructurePreviewQuality quality, int requestId) {
        Key key = new Key(content, quality);
        Pending active = pending.get(key);
        if (active != null && active.id() == requestId) {
            pending.remove(key);
        }
    }

    /**
     * Removes pending requests for this content at every quality.
     */
    void invalidate(String content) {
        pending.keySet().removeIf(key -> key.content().equals(content));
    }

    void clear() {
        pending.clear();
    }
}
