// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (host type; only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * A container whose contents may still come from a loot table (kept with its seed until rolled):
 * the table is rolled into it when a player opens it.
 */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> m_7086_();

    /** Reads the loot table still to roll ("LootTable", "LootTableSeed"); true when the tag names one. */
    protected boolean m_59631_(CompoundTag tag) {
        if (!tag.m_128425_("LootTable", 8)) return false;
        f_59605_ = new ResourceLocation(tag.m_128461_("LootTable"));
        f_59606_ = tag.m_128454_("LootTableSeed");
        return true;
    }

    /** Writes the loot table still to roll (the seed only when set); true when there is one. */
    protected boolean m_59634_(CompoundTag tag) {
        if (f_59605_ == null) return false;
        tag.m_128359_("LootTable", f_59605_.toString());
        if (f_59606_ != 0L) tag.m_128356_("LootTableSeed", f_59606_);
        return true;
    }

    /**
     * Rolls the loot table still to roll into the container, once: the chest parameter set with the
     * container's centre as origin and, when a player opens it, the player (and its luck).
     */
    public void unpackLootTable(Player player) {
        if (f_59605_ != null && f_58857_.m_7654_() != null) {
            LootTable table = f_58857_.m_7654_().m_278653_().m_278676_(f_59605_);
            f_59605_ = null;
            LootParams.Builder params = new LootParams.Builder((ServerLevel) f_58857_)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_));
            if (player != null) {
                params.m_287239_(player.m_36336_()).m_287286_(LootContextParams.f_81455_, player);
            }
            table.m_287188_(this, params.m_287235_(LootContextParamSets.f_81411_), f_59606_);
        }
    }

    /** A spectator can't open a container whose loot is not rolled yet. */
    @Override
    public boolean m_7525_(Player player) {
        return super.m_7525_(player) && (f_59605_ == null || !player.m_5833_());
    }

    /** Opening the container rolls its loot first. */
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        if (!m_7525_(player)) return null;
        unpackLootTable(inventory.f_35978_);
        return createMenu(id, inventory);
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : m_7086_()) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return m_7086_().get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack removed = ContainerHelper.m_18969_(m_7086_(), slot, amount);
        if (!removed.m_41619_()) m_6596_();
        return removed;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(m_7086_(), slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        m_7086_().set(slot, stack);
        m_6596_();
    }

    @Override
    public void m_6211_() {
        m_7086_().clear();
    }
}
