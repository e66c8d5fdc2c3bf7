/*
 * Keeps one timed, fading on-screen message per slot, with each enum constant holding its own
 * text, timing and pending queue as process-wide state. show plays a message at once when the slot
 * is idle and queues it otherwise; showReplace discards both current and queued messages. tick
 * advances the clock and starts the next queued message when the current one runs out, and
 * getAlpha turns elapsed time into a fade. The static methods forward to CENTER, except tick,
 * which ticks every slot.
 */
package com.renvivel.goeticlegacy.client.message;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.chat.Component;

public class ClientMessageManager {

    public enum MessageSlot {
        CENTER,
        BOTTOM_LEFT,
        EL_QUOTE,
        EL_BG_CUSTOM,
        PREFAB_CONTROLS,
        PREFAB_STATUS;

        private static final int FADE_TICKS = 15;

        private Component text;
        private int totalTicks;
        private int elapsedTicks;
        private final Deque<QueuedMessage> queue = new ArrayDeque<>();

        public void show(Component message, int ticks) {
            // A null or empty message acts as a clear: it drops the current text and the whole
            // queue.
            if (message == null || message.getString().isEmpty()) {
                close();
                return;
            }
            if (text != null) {
                queue.addLast(new QueuedMessage(message, ticks));
            } else {
                playNow(message, ticks);
            }
        }

        private void playNow(Component message, int ticks) {
            this.text = message;
            // Duration is at least 31 ticks so the 15-tick fade-in and fade-out never overlap; a
            // request for 10 ticks becomes 31.
            this.totalTicks = Math.max(ticks, FADE_TICKS * 2 + 1);
            this.elapsedTicks = 0;
        }

        public void tick() {
            if (text == null) return;
            elapsedTicks++;
            // When a message ends, the next queued one starts in the same tick at elapsed 0, so
            // its alpha stays 0 until the following tick.
            if (elapsedTicks >= totalTicks) {
                text = null;
                if (!queue.isEmpty()) {
                    var next = queue.pollFirst();
                    playNow(next.text, next.ticks);
                }
            }
        }

        public float getAlpha() {
            if (text == null) return 0f;
            if (elapsedTicks < FADE_TICKS) return elapsedTicks / (float) FADE_TICKS;
            // With totalTicks 180, ticks 15 to 165 give 1; at 166 fadeOutElapsed is 1 and alpha is
            // 1 - 1/15, falling to 1/15 at 179 before the text clears at 180.
            if (elapsedTicks > totalTicks - FADE_TICKS) {
                int fadeOutElapsed = elapsedTicks - (totalTicks - FADE_TICKS);
                return 1f - fadeOutElapsed / (float) FADE_TICKS;
            }
            return 1f;
        }

        public Component getText() {
            return text;
        }

        public void close() {
            this.text = null;
            this.elapsedTicks = 0;
            this.queue.clear();
        }

        public void showReplace(Component message, int ticks) {
            if (message == null || message.getString().isEmpty()) {
                close();
                return;
            }
            this.text = null;
            this.elapsedTicks = 0;
            this.queue.clear();
            playNow(message, ticks);
        }

        public boolean hasQueued() {
            return !queue.isEmpty();
        }

        private record QueuedMessage(Component text, int ticks) {}

        public static void tickAll() {
            for (MessageSlot slot : values()) {
                slot.tick();
            }
        }
    }

    public static void show(Component message, int ticks) {
        MessageSlot.CENTER.show(message, ticks);
    }

    @Deprecated
    public static void tick() { MessageSlot.tickAll(); }

    @Deprecated
    public static Component getText() { return MessageSlot.CENTER.getText(); }

    @Deprecated
    public static float getAlpha() { return MessageSlot.CENTER.getAlpha(); }

    @Deprecated
    public static void close() { MessageSlot.CENTER.close(); }
}
