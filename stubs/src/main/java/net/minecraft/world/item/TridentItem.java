// Stand-in for Minecraft's net.minecraft.world.item.TridentItem (host type; the mod only tests for it).
package net.minecraft.world.item;

public class TridentItem extends Item implements Vanishable {
    public TridentItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack) {
        return 72000;
    }
}
