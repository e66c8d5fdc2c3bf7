// Stand-in for Minecraft's net.minecraft.world.item.DyeableArmorItem (host type; the mod only compares classes with it).
package net.minecraft.world.item;

public class DyeableArmorItem extends ArmorItem {
    public DyeableArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(material, type, properties);
    }
}
