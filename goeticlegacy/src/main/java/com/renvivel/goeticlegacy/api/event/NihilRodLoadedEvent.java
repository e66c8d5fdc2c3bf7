/*
 * A Forge event that carries one NihilRodBlockEntity in a public final field, so bus listeners can
 * reach that rod.
 */
package com.renvivel.goeticlegacy.api.event;

import com.renvivel.goeticlegacy.common.block.entity.NihilRodBlockEntity;

import net.minecraftforge.eventbus.api.Event;

public final class NihilRodLoadedEvent extends Event {
    public final NihilRodBlockEntity rod;

    public NihilRodLoadedEvent(NihilRodBlockEntity rod) {
        this.rod = rod;
    }
}
