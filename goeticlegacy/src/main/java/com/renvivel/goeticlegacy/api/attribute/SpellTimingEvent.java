/*
 * Forge event that carries one spell-duration decision: which clock is being timed, the spell and
 * caster, the spell's own tick count, and the base used for floors. Listeners can change only the
 * rate, through setRate. All other fields are fixed at construction.
 */
package com.renvivel.goeticlegacy.api.attribute;

import com.Polarice3.Goety.api.magic.ISpell;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * 法术时机钩子。监听者可通过 {@link #setRate(double)} 改变时长速率。
 */
public final class SpellTimingEvent extends Event {
    /**
     * Selects which duration is being scaled: the release, the charge-up, or the gap between
     * channel outputs.
     */
    public enum Clock { CAST, CAST_UP, CHANNEL_INTERVAL }

    private final Clock clock;
    private final ISpell spell;
    private final LivingEntity caster;
    // 法术自身算出来的原始时长
    private final int upstreamTicks;
    // 时长下限所凭的基准
    private final int baseTicks;
    private final int shotIndex; // 逐发序号；未指定时为 -1
    /**
     * This field is the only mutable one. Each listener sees the rate left by the listeners before
     * it, and the poster reads the final value.
     */
    private double rate;

    public SpellTimingEvent(Clock clock, ISpell spell, LivingEntity caster,
                            int upstreamTicks, int baseTicks, double rate) {
        // This overload has no per-shot position, so it passes -1 as the shot index.
        this(clock, spell, caster, upstreamTicks, baseTicks, -1, rate);
    }

    public SpellTimingEvent(Clock clock, ISpell spell, LivingEntity caster,
                            int upstreamTicks, int baseTicks, int shotIndex, double rate) {
        this.clock = clock;
        this.spell = spell;
        this.caster = caster;
        this.upstreamTicks = upstreamTicks;
        this.baseTicks = baseTicks;
        this.shotIndex = shotIndex;
        this.rate = rate;
    }

    public Clock clock() { return clock; }
    public ISpell spell() { return spell; }
    public LivingEntity caster() { return caster; }
    public int upstreamTicks() { return upstreamTicks; }
    public int baseTicks() { return baseTicks; }
    public int shotIndex() { return shotIndex; }
    public double rate() { return rate; }
    public void setRate(double rate) { this.rate = rate; }
}
