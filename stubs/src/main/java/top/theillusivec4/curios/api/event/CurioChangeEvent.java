// Stand-in for top.theillusivec4.curios.api.event.CurioChangeEvent (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

/** Fired when the stack in a curio slot of an entity changes; carries the new stack. */
public class CurioChangeEvent extends LivingEvent {
    private final ItemStack to;

    public CurioChangeEvent(LivingEntity entity, ItemStack to) {
        super(entity);
        this.to = to;
    }

    public ItemStack getTo() {
        return to;
    }
}
