// Stand-in for the Goety mod's com.Polarice3.Goety.common.events.spell.ChangeSoulEnergyEvent (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.events.spell;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/** Event posted before a player's soul energy goes up or down; the change can be altered. */
public class ChangeSoulEnergyEvent extends PlayerEvent {
    private int soulChange;

    public ChangeSoulEnergyEvent(Player player, int soulChange) {
        super(player);
        this.soulChange = soulChange;
    }

    public int getSoulChange() {
        return this.soulChange;
    }

    public void setSoulChange(int soulChange) {
        this.soulChange = soulChange;
    }

    @Cancelable
    public static class Gain extends ChangeSoulEnergyEvent {
        public Gain(Player player, int soulChange) {
            super(player, soulChange);
        }
    }

    @Cancelable
    public static class Loss extends ChangeSoulEnergyEvent {
        public Loss(Player player, int soulChange) {
            super(player, soulChange);
        }
    }
}
