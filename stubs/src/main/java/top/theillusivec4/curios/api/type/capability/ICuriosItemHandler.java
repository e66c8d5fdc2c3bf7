// Stand-in for top.theillusivec4.curios.api.type.capability.ICuriosItemHandler (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** The curio inventory of one entity: its slot types by id. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** All equipped (non-cosmetic) stacks of every slot type as one handler. */
    IItemHandlerModifiable getEquippedCurios();

    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    /** Takes a stack that no longer fits in any slot. */
    void loseInvalidStack(ItemStack stack);
}
