package com.renvivel.goeticlegacy.api.event;

import net.minecraft.core.BlockPos;
import net.minecraftforge.eventbus.api.Event;

/**
 * Event carrying the position of a changed nihil block.
 */
public final class NihilBlockChangedEvent extends Event {

    public final BlockPos pos;

    public NihilBlockChangedEvent(BlockPos pos) {
        // pos must not be null; a null argument throws NullPointerException here.
        this.pos = pos.m_7949_();
    }
}
