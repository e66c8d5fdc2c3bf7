// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu (host type; the anvil's two inputs, name and output, the output from Forge's AnvilUpdateEvent).
package net.minecraft.world.inventory;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;

/**
 * Slot order as in the game: 0 the left input, 1 the right one, 2 the output, 3-29 the main inventory, 30-38 the
 * hotbar. Each change of the inputs or the name sets the output anew: with both inputs, Forge's AnvilUpdateEvent
 * (its cost starting at none; cancelled: no output) gives the output with its cost in levels and the count of the
 * right input it uses up; without an event output, an enchanted book on the right enchants the left item as the
 * game's anvil does. The game's own repair, combining of two like items and renaming are left out: for them there
 * is no output.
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
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        if (event.getOutput().m_41619_()) {
            enchantFromBook(left, right);
            return;
        }
        resultSlots.m_6836_(0, event.getOutput());
        cost.m_6422_((int) event.getCost());
        repairItemCountCost = event.getMaterialCost();
    }

    /**
     * The game's output for an enchanted book on the right: each of its enchantments that the left item takes
     * (canEnchant; any in creative or onto a book) and that is compatible with the left item's others goes on at the
     * higher of the two levels (one more for two alike), at most its maximum, costing its rarity's weight (1, 2, 4, 8,
     * halved for a book, at least 1) per level (40 for a left stack of more than one), and each incompatible one 1;
     * to that the prior work (RepairCost) of both inputs is added. No output when none goes on, or when the cost
     * reaches 40 outside creative. The output's prior work is the larger of the inputs', doubled plus one.
     */
    private void enchantFromBook(ItemStack left, ItemStack right) {
        Map<Enchantment, Integer> offered = EnchantmentHelper.m_44831_(right);
        if (!right.m_150930_(Items.ENCHANTED_BOOK) || offered.isEmpty()) return;
        ItemStack result = left.m_41777_();
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(result);
        int price = 0;
        boolean applied = false;
        for (Map.Entry<Enchantment, Integer> entry : offered.entrySet()) {
            Enchantment enchantment = entry.getKey();
            int had = enchantments.getOrDefault(enchantment, 0);
            int level = had == entry.getValue() ? had + 1 : Math.max(had, entry.getValue());
            boolean takes = enchantment.m_6081_(left) || player.m_150110_().f_35937_ || left.m_150930_(Items.ENCHANTED_BOOK);
            for (Enchantment other : enchantments.keySet()) {
                if (other != enchantment && !enchantment.m_44695_(other)) {
                    takes = false;
                    price++;
                }
            }
            if (!takes) continue;
            applied = true;
            level = Math.min(level, enchantment.m_6586_());
            enchantments.put(enchantment, level);
            int weight = switch (enchantment.m_44699_()) {
                case COMMON -> 1;
                case UNCOMMON -> 2;
                case RARE -> 4;
                case VERY_RARE -> 8;
            };
            price += Math.max(1, weight / 2) * level;
            if (left.m_41613_() > 1) price = 40;
        }
        if (!applied) return;
        cost.m_6422_(left.m_41610_() + right.m_41610_() + price);
        if (price <= 0 || cost.m_6501_() >= 40 && !player.m_150110_().f_35937_) return;
        result.m_41742_(Math.max(result.m_41610_(), right.m_41610_()) * 2 + 1);
        EnchantmentHelper.m_44865_(enchantments, result);
        resultSlots.m_6836_(0, result);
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
