// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu (host type; the anvil's two inputs, name and output, the output from Forge's AnvilUpdateEvent).
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;

/**
 * Slot order as in the game: 0 the left input, 1 the right one, 2 the output, 3-29 the main inventory, 30-38 the
 * hotbar. Each change of the inputs or the name sets the output anew: with both inputs, Forge's AnvilUpdateEvent
 * (its cost starting at none; cancelled: no output) gives the output with its cost in levels and the count of the
 * right input it uses up. The game's own repair, enchanting and renaming, for which no event gives an output, are
 * left out: without an event output there is none.
 */
public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputSlots = new SimpleContainer(2) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            m_6199_(this);
        }
    };
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;
    /** The anvil's level and position (none on the client). */
    private final Level level;
    private final BlockPos pos;
    private final DataSlot cost = m_38895_(DataSlot.m_39401_());
    public int repairItemCountCost;
    private String itemName;

    /** The client's menu. */
    public AnvilMenu(int id, Inventory inventory) {
        this(id, inventory, null, null);
    }

    public AnvilMenu(int id, Inventory inventory, Level level, BlockPos pos) {
        super(MenuType.ANVIL, id);
        this.player = inventory.f_35978_;
        this.level = level;
        this.pos = pos;
        m_38897_(new Slot(inputSlots, 0, 27, 47));
        m_38897_(new Slot(inputSlots, 1, 76, 47));
        m_38897_(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            /** The output is taken with a cost, and by a creative player or one with that many levels. */
            @Override
            public boolean m_8010_(Player player) {
                return (player.m_150110_().f_35937_ || player.experienceLevel >= cost.m_6501_()) && cost.m_6501_() > 0;
            }

            @Override
            public void m_142406_(Player player, ItemStack stack) {
                onTake(player);
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
    }

    /** Taking the output costs its levels (none in creative), the left input and the material count of the right one (all of it when none). */
    private void onTake(Player player) {
        if (!player.m_150110_().f_35937_) player.m_6749_(-cost.m_6501_());
        inputSlots.m_6836_(0, ItemStack.f_41583_);
        ItemStack right = inputSlots.m_8020_(1);
        if (repairItemCountCost > 0 && right.m_41613_() > repairItemCountCost) {
            right.m_41774_(repairItemCountCost);
            inputSlots.m_6836_(1, right);
        } else {
            inputSlots.m_6836_(1, ItemStack.f_41583_);
        }
        cost.m_6422_(0);
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        if (container == inputSlots) m_6640_();
    }

    /**
     * createResult: the output for the inputs and the name, as Forge's AnvilUpdateEvent gives it. An emptied left
     * input keeps the material count, which the taking of the output, having emptied it, then uses.
     */
    public void m_6640_() {
        ItemStack left = inputSlots.m_8020_(0);
        ItemStack right = inputSlots.m_8020_(1);
        resultSlots.m_6836_(0, ItemStack.f_41583_);
        cost.m_6422_(0);
        if (left.m_41619_()) return;
        repairItemCountCost = 0;
        if (right.m_41619_()) return;
        AnvilUpdateEvent event = new AnvilUpdateEvent(left, right, itemName, 0, player);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getOutput().m_41619_()) return;
        resultSlots.m_6836_(0, event.getOutput());
        cost.m_6422_((int) event.getCost());
        repairItemCountCost = event.getMaterialCost();
    }

    /** setItemName: the name from the client's rename box; a new one sets the output anew. */
    public boolean setItemName(String name) {
        if (name.equals(itemName)) return false;
        itemName = name;
        m_6640_();
        return true;
    }

    /** The anvil is still there and within eight blocks of the player (always on the client). */
    @Override
    public boolean m_6875_(Player player) {
        return level == null || level.m_8055_(pos).m_60734_() instanceof AnvilBlock
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    /** Closed on the server: the inputs go back to the player. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (level != null) m_150411_(player, inputSlots);
    }

    /** Shift-click: the output (taken as a click takes it) and the inputs into the inventory, hotbar end first; the inventory's into the inputs. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (!(index < 3 ? m_38903_(stack, 3, 39, true) : m_38903_(stack, 0, 2, false))) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        if (index == 2) slot.m_142406_(player, original);
        return original;
    }
}
