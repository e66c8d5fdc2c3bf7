// Stand-in for Curios' menu top.theillusivec4.curios.common.inventory.container.CuriosContainer (other mod; a player's inventory beside its curio slots).
package top.theillusivec4.curios.common.inventory.container;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.Curios;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.inventory.CurioSlot;

/** The player's main inventory and hotbar (slots 0-35, as the inventory orders them), then a slot for each of its curio slots. */
public class CuriosContainer extends AbstractContainerMenu {
    public CuriosContainer(int containerId, Inventory inventory) {
        super(Curios.CURIO_MENU.get(), containerId);
        Player player = inventory.f_35978_;
        for (int i = 0; i < 36; i++) {
            m_38897_(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 66 + i / 9 * 18));
        }
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getCurios().forEach((identifier, handler) -> {
            for (int i = 0; i < handler.getSlots(); i++) {
                m_38897_(new CurioSlot(player, handler.getStacks(), i, identifier, -18, 8 + f_38839_.size() % 36 * 18,
                        handler.getRenders()));
            }
        }));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** A shift-click moves nothing here. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
