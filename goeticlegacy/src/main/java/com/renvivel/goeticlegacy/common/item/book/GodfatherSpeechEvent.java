/*
 * An immutable Forge event that reports a speech at one of four phases. It carries the speaker's
 * UUID, the hand used, the ticks elapsed, the total duration and the participants' UUIDs.
 */
package com.renvivel.goeticlegacy.common.item.book;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Event;

public final class GodfatherSpeechEvent extends Event {
    private final Phase phase;
    private final UUID speaker;
    private final InteractionHand hand;
    private final int elapsed;
    private final int duration;
    private final List<UUID> participants;

    public enum Phase {
        START, PROGRESS, FINISH, CANCEL
    }

    public GodfatherSpeechEvent(Phase phase, UUID speaker, InteractionHand hand, int elapsed,
            List<UUID> participants) {
        // When no duration is given, it defaults to 100.
        this(phase, speaker, hand, elapsed, 100, participants);
    }

    public GodfatherSpeechEvent(Phase phase, UUID speaker, InteractionHand hand, int elapsed,
            int duration, List<UUID> participants) {
        this.duration = duration;
        this.phase = phase;
        this.speaker = speaker;
        this.hand = hand;
        this.elapsed = elapsed;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list are not
        // seen; it throws if the list or any element is null.
        this.participants = List.copyOf(participants);
    }

    public Phase phase() {
        return phase;
    }

    public UUID speaker() {
        return speaker;
    }

    public InteractionHand hand() {
        return hand;
    }

    public int elapsed() {
        return elapsed;
    }

    public int duration() {
        return duration;
    }

    public List<UUID> participants() {
        return participants;
    }
}
