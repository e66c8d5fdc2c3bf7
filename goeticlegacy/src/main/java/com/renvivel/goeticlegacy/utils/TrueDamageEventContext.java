package com.renvivel.goeticlegacy.utils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Thread-local record of the hurt call and the damage event in progress. The hurt frame carries
 * the raw damage of that call, read back by the true damage handlers; the event frame lets a
 * handler protect the amount it raised, so later listeners can neither lower nor cancel it for the
 * rest of that hurt call. Target, source and event are compared by reference.
 */
public final class TrueDamageEventContext {
    private static final ThreadLocal<DamageFrame> DAMAGE = new ThreadLocal<>();
    private static final ThreadLocal<EventFrame> EVENT = new ThreadLocal<>();

    private TrueDamageEventContext() {
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private static final class DamageFrame {
        final LivingEntity target;
        final DamageSource source;
        float rawDamage;
        boolean protectedDamage;

        DamageFrame(LivingEntity target, DamageSource source, float rawDamage) {
            this.target = target;
            this.source = source;
            this.rawDamage = rawDamage;
        }
    }

    private static final class EventFrame {
        final Event event;
        boolean protectedEvent;

        EventFrame(Event event) {
            this.event = event;
        }
    }

    /**
     * Opens the frame of one hurt call. Returns the outer frame, possibly null, which must be
     * passed back to exitDamage.
     */
    public static Object enterDamage(LivingEntity target, DamageSource source, float amount) {
        DamageFrame previous = DAMAGE.get();
        DAMAGE.set(new DamageFrame(target, source, amount));
        return previous;
    }

    public static void exitDamage(Object previous) {
        if (previous == null) {
            DAMAGE.remove();
        } else {
            DAMAGE.set((DamageFrame) previous);
        }
    }

    /** For try-with-resources; a nested hurt opens its own frame and restores the outer one on close. */
    public static Scope beginDamage(LivingEntity target, DamageSource source, float amount) {
        Object previous = enterDamage(target, source, amount);
        return () -> exitDamage(previous);
    }

    /** Records the raw amount of the hurt call in progress when that call has this source. */
    public static void captureRawDamage(DamageSource source, float amount) {
        DamageFrame frame = DAMAGE.get();
        if (frame != null && frame.source == source) {
            frame.rawDamage = amount;
        }
    }

    /**
     * Raw damage of the hurt call in progress for this target and source, or -1 when no such call
     * is open.
     */
    public static float getRawDamage(LivingEntity target, DamageSource source) {
        DamageFrame frame = DAMAGE.get();
        if (frame == null || frame.target != target || frame.source != source) {
            return -1.0F;
        }
        return frame.rawDamage;
    }

    /** Opens the frame of one event being posted; closing restores the outer event frame. */
    public static Scope beginEvent(Event event) {
        EventFrame previous = EVENT.get();
        EVENT.set(new EventFrame(event));
        return () -> {
            if (previous == null) {
                EVENT.remove();
            } else {
                EVENT.set(previous);
            }
        };
    }

    /**
     * Protects the event being posted, and the hurt call it belongs to. Does nothing for an event
     * that is not the one in progress.
     */
    public static void protect(Event event) {
        EventFrame frame = EVENT.get();
        if (frame == null || frame.event != event) {
            return;
        }
        frame.protectedEvent = true;
        DamageFrame damage = DAMAGE.get();
        if (damage != null) {
            damage.protectedDamage = true;
        }
    }

    /** Whether this event is the one being posted and has been protected. */
    public static boolean isProtected(Event event) {
        EventFrame frame = EVENT.get();
        return frame != null && frame.event == event && frame.protectedEvent;
    }

    /** Whether the hurt call in progress has been protected. */
    public static boolean isProtected() {
        DamageFrame damage = DAMAGE.get();
        return damage != null && damage.protectedDamage;
    }
}
