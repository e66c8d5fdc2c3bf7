/*
 * Holds one spell cast's record: the spell's class name and type, its start tick, whether it is a
 * charging cast, and two tick values that are updated during the cast. Callers move the stop tick
 * and last-activity tick forward through the setters while the other fields stay fixed.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;

/** Tracks the state of a spell cast. */
public class SpellContext {
    private final String spellClassName;
    private final SpellType spellType;
    private final int startTick;
    private int stopTick;

    private int lastActivityTick;

    /**
     * Fixed at construction, so a cast cannot switch between charging and non-charging.
     */
    private final boolean charging;

    public SpellContext(String spellClassName, SpellType spellType, int startTick, boolean charging) {
        this.spellClassName = spellClassName;
        this.spellType = spellType;
        this.startTick = startTick;
        // Stop and last-activity ticks start equal to the start tick, so a context that has never
        // been updated reports a zero-length cast with no later activity.
        this.stopTick = startTick;
        this.lastActivityTick = startTick;
        this.charging = charging;
    }

    public String getSpellClassName() { return this.spellClassName; }

    public SpellType getSpellType() { return this.spellType; }

    public int getStartTick() { return this.startTick; }

    public int getStopTick() { return this.stopTick; }

    public void setStopTick(int tick) { this.stopTick = tick; }

    public int getLastActivityTick() { return this.lastActivityTick; }

    /**
     * Overwrites the tick with whatever value is passed, without comparing it to the previous
     * value.
     */
    public void refreshActivity(int curTick) { this.lastActivityTick = curTick; }

    public boolean isCharging() { return this.charging; }
}
