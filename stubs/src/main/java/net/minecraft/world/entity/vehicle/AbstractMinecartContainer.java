// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.AbstractMinecartContainer (host type; a minecart holding a container, as a player opens it; the rails' movement is not here).
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Its items, and the loot table (with its seed) still to roll into them when a player opens it. */
public abstract class AbstractMinecartContainer extends Entity implements ContainerEntity {
    private final NonNullList<ItemStack> itemStacks = NonNullList.m_122780_(36, ItemStack.f_41583_);
    private ResourceLocation lootTable;
    private long lootTableSeed;

    protected AbstractMinecartContainer(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The loot table to roll when first opened (as world generation gives a chest minecart one). */
    public void setLootTable(ResourceLocation lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    @Override
    public ResourceLocation getLootTable() {
        return lootTable;
    }

    @Override
    public void setLootTable(ResourceLocation lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public long getLootTableSeed() {
        return lootTableSeed;
    }

    @Override
    public NonNullList<ItemStack> m_213659_() {
        return itemStacks;
    }

    @Override
    public boolean m_7983_() {
        for (int slot = 0; slot < m_6643_(); slot++) if (!itemStacks.get(slot).m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return itemStacks.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return ContainerHelper.m_18969_(itemStacks, slot, amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(itemStacks, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        itemStacks.set(slot, stack);
    }

    @Override
    public void m_6596_() {
    }

    /** A minecart is picked by the crosshair while it is in the world. */
    @Override
    public boolean isPickable() {
        return !m_213877_();
    }

    /** Usable while it is in the world and the player is within 8 blocks. */
    @Override
    public boolean m_6542_(Player player) {
        return !m_213877_() && player.m_20275_(m_20185_(), m_20186_(), m_20189_()) <= 64.0;
    }

    @Override
    public void m_6211_() {
        itemStacks.clear();
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return interactWithContainerVehicle(player);
    }

    /** Opening it rolls its loot first; a spectator can't open one whose loot is not rolled yet. */
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        if (lootTable != null && player.m_5833_()) return null;
        unpackChestVehicleLootTable(inventory.f_35978_);
        return createMenu(id, inventory);
    }

    protected abstract AbstractContainerMenu createMenu(int id, Inventory inventory);
}
