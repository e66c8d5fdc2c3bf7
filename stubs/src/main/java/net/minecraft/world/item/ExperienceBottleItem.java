// Stand-in for Minecraft's net.minecraft.world.item.ExperienceBottleItem (host type; a mixin target of the mod).
package net.minecraft.world.item;

public class ExperienceBottleItem extends Item {
    public ExperienceBottleItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
