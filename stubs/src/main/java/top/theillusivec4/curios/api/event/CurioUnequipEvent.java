// Stand-in for top.theillusivec4.curios.api.event.CurioUnequipEvent (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Event;
import top.theillusivec4.curios.api.SlotContext;

/** Asks whether a stack may be taken out of a curio slot; a result of ALLOW or DENY decides it. */
@Event.HasResult
public class CurioUnequipEvent extends LivingEvent {
    private final ItemStack stack;

    public CurioUnequipEvent(ItemStack stack, SlotContext slotContext) {
        super(slotContext.entity());
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }
}
