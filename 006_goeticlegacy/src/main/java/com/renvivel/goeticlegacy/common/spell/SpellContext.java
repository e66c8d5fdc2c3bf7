package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.magic.SpellType;

/**
 * Snapshot of the most recently started Goety spell for a player.
 */
public class SpellContext {
    private final String spellClassName;
    private final SpellType spellType;
    private final int startTick;
    private int stopTick;  // Tick when the spell stopped (for grace window checks)
    private final boolean charging;

    public SpellContext(String spellClassName, SpellType spellType, int startTick, boolean charging) {
        this.spellClassName = spellClassName;
        this.spellType = spellType;
        this.startTick = startTick;
        // stopTick equal to startTick is how the tracker tells a spell that is still running;
        // onSpellStop has to make the two differ.
        this.stopTick = startTick;  // Initially never stopped
        this.charging = charging;
    }

    /**
     * Fully-qualified class name of the spell instance.
     */
    public String getSpellClassName() {
        return spellClassName;
    }

    public SpellType getSpellType() {
        return spellType;
    }

    public int getStartTick() {
        return startTick;
    }

    public int getStopTick() {
        return stopTick;
    }

    public void setStopTick(int stopTick) {
        this.stopTick = stopTick;
    }

    public boolean isCharging() {
        return charging;
    }
}
