// Stand-in for Curios' implementation of ICuriosItemHandler (library type; only what the mod's calls need).
package top.theillusivec4.curios.common.capability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.SlotTypeMessage;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

/** The curio slots of one entity, one stacks handler per registered slot type. */
public class CurioInventory implements ICuriosItemHandler {
    private final LivingEntity entity;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    private final Map<String, ICurioStacksHandler> view = Collections.unmodifiableMap(curios);
    private final IItemHandlerModifiable equipped = new Equipped();

    public CurioInventory(LivingEntity entity) {
        this.entity = entity;
    }

    /** Adds a handler for each slot type registered since the last look. */
    private void sync() {
        for (SlotTypeMessage type : CuriosSlotTypes.all()) {
            curios.computeIfAbsent(type.getIdentifier(), id -> new CurioStacksHandler(type.getSize(), this::loseInvalidStack));
        }
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        sync();
        return view;
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        sync();
        return Optional.ofNullable(curios.get(identifier));
    }

    @Override
    public IItemHandlerModifiable getEquippedCurios() {
        return equipped;
    }

    @Override
    public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
        sync();
        List<SlotResult> results = new ArrayList<>();
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
            ICurioStacksHandler handler = entry.getValue();
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_() && filter.test(stack)) {
                    boolean visible = i < handler.getRenders().size() && handler.getRenders().get(i);
                    results.add(new SlotResult(new SlotContext(entry.getKey(), entity, i, false, visible), stack));
                }
            }
        }
        return results;
    }

    /** A stack left without a slot is dropped at the entity. */
    @Override
    public void loseInvalidStack(ItemStack stack) {
        // This stub drops the stack at the entity at once, while Curios itself keeps such stacks
        // in a list and hands them out later, on the entity's tick.
        if (!stack.m_41619_()) entity.m_19983_(stack);
    }

    /** The equipped stacks of all slot types, in slot type order, as one handler. */
    private final class Equipped implements IItemHandlerModifiable {
        private IDynamicStackHandler handlerFor(int[] slot) {
            sync();
            for (ICurioStacksHandler handler : curios.values()) {
                IDynamicStackHandler stacks = handler.getStacks();
                if (slot[0] < stacks.getSlots()) return stacks;
                slot[0] -= stacks.getSlots();
            }
            return null;
        }

        public int getSlots() {
            sync();
            int total = 0;
            for (ICurioStacksHandler handler : curios.values()) total += handler.getStacks().getSlots();
            return total;
        }

        public ItemStack getStackInSlot(int slot) {
            int[] local = {slot};
            IDynamicStackHandler stacks = slot < 0 ? null : handlerFor(local);
            return stacks == null ? ItemStack.f_41583_ : stacks.getStackInSlot(local[0]);
        }

        public void setStackInSlot(int slot, ItemStack stack) {
            int[] local = {slot};
            IDynamicStackHandler stacks = slot < 0 ? null : handlerFor(local);
            if (stacks != null) stacks.setStackInSlot(local[0], stack);
        }

        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            int[] local = {slot};
            IDynamicStackHandler stacks = slot < 0 ? null : handlerFor(local);
            return stacks == null ? stack : stacks.insertItem(local[0], stack, simulate);
        }

        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            int[] local = {slot};
            IDynamicStackHandler stacks = slot < 0 ? null : handlerFor(local);
            return stacks == null ? ItemStack.f_41583_ : stacks.extractItem(local[0], amount, simulate);
        }

        public int getSlotLimit(int slot) {
            int[] local = {slot};
            IDynamicStackHandler stacks = slot < 0 ? null : handlerFor(local);
            return stacks == null ? 0 : stacks.getSlotLimit(local[0]);
        }

        public boolean isItemValid(int slot, ItemStack stack) {
            int[] local = {slot};
            IDynamicStackHandler stacks = slot < 0 ? null : handlerFor(local);
            return stacks != null && stacks.isItemValid(local[0], stack);
        }
    }
}
