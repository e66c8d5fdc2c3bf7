// Stand-in for Minecraft's net.minecraft.world.item.TieredItem (host type; only what the mod uses).
package net.minecraft.world.item;

/**
 * Unlike Minecraft's TieredItem, this stub has no getter for its tier.
 */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(properties.m_41499_(tier.m_6609_()));
        this.tier = tier;
    }

    @Override
    public int getEnchantmentValue() {
        return this.tier.m_6601_();
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        return this.tier.m_6282_().test(repair) || super.isValidRepairItem(stack, repair);
    }
}
