/*
 * Exercises TrueDamageEventContext through nested try-with-resources scopes: beginDamage opens a
 * frame for one hurt call with its raw amount, and beginEvent opens a frame for one post inside
 * that call. The tests check four things. Protecting a posted event also reaches its enclosing
 * call. The event's own protection ends with its post frame. An event without an open frame is
 * ignored. Frames unwind in nesting order.
 */
package com.renvivel.goeticlegacy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.EventBus;
import org.junit.jupiter.api.Test;

/**
 * The damage mixins open a frame for each hurt call, TrueDamageDispatchMixin wraps ForgeHooks'
 * bus post of the hurt and damage events in an event frame, and the event mixins (LivingEventMixin,
 * LivingHurtEventMixin, LivingDamageEventMixin) refuse to cancel or lower what isProtected reports.
 * These tests open the frames the same way and read what the event mixins would read.
 */
class TrueDamageEventContextTest {
    @Test
    void anEventProtectedByAListenerStaysProtectedForTheRestOfItsPostOnly() {
        ServerLevel level = TestGame.level();
        ServerPlayer target = TestGame.player(level, "Client Target");
        DamageSource source = level.m_269111_().m_269425_();
        LivingHurtEvent hurt = new LivingHurtEvent(target, source, 4.0F);
        LivingHurtEvent otherHurt = new LivingHurtEvent(target, source, 4.0F);
        List<String> seen = new ArrayList<>();
        EventBus bus = new EventBus("hooks");
        bus.addListener((LivingHurtEvent event) -> {
            // Only the first delivery protects; the bus delivers hurt once, so seen ends with one
            // entry.
            if (seen.isEmpty()) {
                TrueDamageEventContext.protect(event);
            }
            // Records, in order, the posted event's flag, the call-wide flag and the flag of an
            // event that is never posted.
            seen.add(TrueDamageEventContext.isProtected(event) + " " + TrueDamageEventContext.isProtected()
                    + " " + TrueDamageEventContext.isProtected(otherHurt));
        });

        // The call frame opens before the event frame, as in a hurt call, so protecting the event
        // can lift to the call.
        try (TrueDamageEventContext.Scope call = TrueDamageEventContext.beginDamage(target, source, 4.0F)) {
            try (TrueDamageEventContext.Scope posted = TrueDamageEventContext.beginEvent(hurt)) {
                bus.post(hurt);
            }
            // Closing the post frame drops the event's own protection.
            assertFalse(TrueDamageEventContext.isProtected(hurt));
            // The rest of the hurt call stays protected: LivingEventMixin keeps other events uncancelled.
            assertTrue(TrueDamageEventContext.isProtected());
            LivingDamageEvent damage = new LivingDamageEvent(target, source, 4.0F);
            try (TrueDamageEventContext.Scope posted = TrueDamageEventContext.beginEvent(damage)) {
                // A later event in the same call is not protected itself; only the call is.
                assertFalse(TrueDamageEventContext.isProtected(damage));
            }
        }
        // One entry: protect(event) showed at once for the event and the call, but not for
        // otherHurt.
        assertEquals(List.of("true true false"), seen);
        // Closing the call frame ends call-wide protection.
        assertFalse(TrueDamageEventContext.isProtected());
    }

    @Test
    void protectingAnEventThatIsNotBeingPostedOrANestedHurtLeavesTheOuterCallAlone() {
        ServerLevel level = TestGame.level();
        ServerPlayer target = TestGame.player(level, "Client Target");
        DamageSource source = level.m_269111_().m_269425_();
        LivingHurtEvent outer = new LivingHurtEvent(target, source, 4.0F);

        try (TrueDamageEventContext.Scope call = TrueDamageEventContext.beginDamage(target, source, 4.0F);
             TrueDamageEventContext.Scope posted = TrueDamageEventContext.beginEvent(outer)) {
            // This event has no open post frame, so protecting it changes nothing.
            TrueDamageEventContext.protect(new LivingHurtEvent(target, source, 4.0F));
            assertFalse(TrueDamageEventContext.isProtected(outer));
            assertFalse(TrueDamageEventContext.isProtected());

            try (TrueDamageEventContext.Scope nestedCall = TrueDamageEventContext.beginDamage(target, source, 9.0F)) {
                LivingHurtEvent nested = new LivingHurtEvent(target, source, 9.0F);
                try (TrueDamageEventContext.Scope nestedPost = TrueDamageEventContext.beginEvent(nested)) {
                    TrueDamageEventContext.protect(nested);
                    // Raw damage comes from the innermost call frame: 9 here, not the outer 4.
                    assertEquals(9.0F, TrueDamageEventContext.getRawDamage(target, source));
                }
            }
            // The nested protection ended with the nested call, so the outer call stays
            // unprotected and its raw damage reads 4 again.
            assertFalse(TrueDamageEventContext.isProtected());
            assertFalse(TrueDamageEventContext.isProtected(outer));
            assertEquals(4.0F, TrueDamageEventContext.getRawDamage(target, source));
        }
        // With no call frame open, getRawDamage reports -1.
        assertEquals(-1.0F, TrueDamageEventContext.getRawDamage(target, source));
    }
}
