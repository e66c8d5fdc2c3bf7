/*
 * Forge event describing one stage of a Godfather speech: the phase, speaker UUID, hand, ticks
 * elapsed and participant UUIDs, with duration fixed at 100 to match the book's use time.
 */
package com.renvivel.goeticlegacy.common.item.book;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Event;

public final class GodfatherSpeechEvent extends Event {
    public enum Phase { START, PROGRESS, FINISH, CANCEL }
    private final Phase phase; private final UUID speaker; private final InteractionHand hand; private final int elapsed; private final List<UUID> participants;
    /**
     * List.copyOf stores an immutable copy independent of the caller's list and throws on null
     * elements.
     */
    public GodfatherSpeechEvent(Phase phase, UUID speaker, InteractionHand hand, int elapsed, List<UUID> participants) { this.phase = phase; this.speaker = speaker; this.hand = hand; this.elapsed = elapsed; this.participants = List.copyOf(participants); }
    public Phase phase() { return phase; } public UUID speaker() { return speaker; } public InteractionHand hand() { return hand; }
    public int elapsed() { return elapsed; } public int duration() { return 100; } public List<UUID> participants() { return participants; }
}
