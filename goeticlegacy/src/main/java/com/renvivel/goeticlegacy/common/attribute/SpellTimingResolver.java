/*
 * Turns upstream spell timings into rate-adjusted ones for three clocks: cast, cast-up and channel
 * interval. Each clock looks up the spell's TimingBounds profile and picks a starting rate. It
 * then posts a SpellTimingEvent on the Forge event bus so listeners can change that rate, and lets
 * the bounds apply the event's final rate. Cast and cast-up start from the caster's casting-rate
 * attribute; the interval starts from 1.0.
 */
package com.renvivel.goeticlegacy.common.attribute;

import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.renvivel.goeticlegacy.api.attribute.SpellTimingEvent;
import com.renvivel.goeticlegacy.api.attribute.SpellTimingProfiles;
import com.renvivel.goeticlegacy.api.attribute.TimingBounds;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.common.MinecraftForge;

public final class SpellTimingResolver {
    private SpellTimingResolver() {
    }

    public static int cast(ISpell spell, LivingEntity caster, int upstream) {
        return resolve(SpellTimingEvent.Clock.CAST, spell, caster, upstream, upstream,
                SpellTimingProfiles.get(spell).cast(), ModAttributes.CASTING_RATE.get());
    }

    public static int castUp(IChargingSpell spell, LivingEntity caster, int upstream) {
        return resolve(SpellTimingEvent.Clock.CAST_UP, spell, caster, upstream, upstream,
                SpellTimingProfiles.get(spell).castUp(), ModAttributes.CASTING_RATE.get());
    }

    public static int interval(IChargingSpell spell, LivingEntity caster, int upstream) {
        // Passes -1 as the shot count, the same value the attribute overload uses when no count is
        // given.
        return interval(spell, caster, -1, upstream);
    }

    public static int interval(IChargingSpell spell, LivingEntity caster, int shots, int upstream) {
        TimingBounds bounds = SpellTimingProfiles.get(spell).interval();
        // Spells without an interval profile keep their upstream interval, and no event is posted.
        if (bounds == null) {
            return upstream;
        }
        return resolve(SpellTimingEvent.Clock.CHANNEL_INTERVAL, spell, caster, upstream, upstream, bounds,
                1.0D, shots);
    }

    private static int resolve(SpellTimingEvent.Clock clock, ISpell spell, LivingEntity caster, int upstream, int base,
            TimingBounds bounds, Attribute attribute) {
        return resolve(clock, spell, caster, upstream, base, bounds, attribute, -1);
    }

    private static int resolve(SpellTimingEvent.Clock clock, ISpell spell, LivingEntity caster, int upstream, int base,
            TimingBounds bounds, Attribute attribute, int shots) {
        return resolve(clock, spell, caster, upstream, base, bounds, attributeRate(caster, attribute), shots);
    }

    private static int resolve(SpellTimingEvent.Clock clock, ISpell spell, LivingEntity caster, int upstream, int base,
            TimingBounds bounds, double rate, int shots) {
        // With no caster, no profile or a non-positive count, no event is posted and upstream
        // returns unchanged, so an upstream of 0 stays 0.
        if (caster == null || bounds == null || upstream <= 0) {
            return upstream;
        }
        SpellTimingEvent event = new SpellTimingEvent(clock, spell, caster, upstream, base, shots, rate);
        MinecraftForge.EVENT_BUS.post(event);
        // The event's rate replaces the starting one, so the listeners posted above decide the
        // final scaling.
        return bounds.apply(upstream, base, event.rate());
    }

    private static double attributeRate(LivingEntity caster, Attribute attribute) {
        // A missing caster or a missing attribute instance gives a neutral rate of 1.0.
        if (caster == null) {
            return 1.0D;
        }
        AttributeInstance instance = caster.m_21051_(attribute);
        return instance == null ? 1.0D : instance.m_22135_();
    }
}
