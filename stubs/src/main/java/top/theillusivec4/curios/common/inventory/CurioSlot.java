// Stand-in for Curios' menu slot top.theillusivec4.curios.common.inventory.CurioSlot (other mod; one curio slot of a player in its curios menu).
package top.theillusivec4.curios.common.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.items.SlotItemHandler;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioUnequipEvent;
import top.theillusivec4.curios.common.event.CuriosEventHandler;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioSlot extends SlotItemHandler {
    private final SlotContext slotContext;

    public CurioSlot(Player player, IDynamicStackHandler handler, int index, String identifier, int x, int y,
            NonNullList<Boolean> renders) {
        super(handler, index, x, y);
        this.slotContext = new SlotContext(identifier, player, index, false, index < renders.size() && renders.get(index));
    }

    /** mayPlace: the slot takes a stack as Curios' right-click equip does, by the slot's tag and the curio's canEquip. */
    @Override
    public boolean m_5857_(ItemStack stack) {
        return super.m_5857_(stack) && CuriosEventHandler.isStackValid(slotContext, stack);
    }

    /**
     * mayPickup: Curios' CurioUnequipEvent first (DENY keeps the stack in, ALLOW lets it go even where the curio's
     * own rule forbids it), otherwise the curio's canUnequip; then the slot must hold something to take.
     */
    @Override
    public boolean m_8010_(Player player) {
        ItemStack stack = m_7993_();
        CurioUnequipEvent event = new CurioUnequipEvent(stack, slotContext);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY) {
            return false;
        }
        boolean allowed = event.getResult() == Event.Result.ALLOW
                || !(stack.m_41720_() instanceof ICurioItem curio) || curio.canUnequip(slotContext, stack);
        return allowed && super.m_8010_(player);
    }
}
