// Stand-in for Forge's net.minecraftforge.event.entity.living.EnderManAngerEvent (host type; only what the mod uses).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when an enderman is about to get angry at a player looking at it. */
@Cancelable
public class EnderManAngerEvent extends LivingEvent {
    private final Player player;

    public EnderManAngerEvent(LivingEntity enderman, Player player) {
        super(enderman);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
