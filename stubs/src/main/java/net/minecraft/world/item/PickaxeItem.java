// Stand-in for Minecraft's net.minecraft.world.item.PickaxeItem (host type; only what the mod uses).
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(attackDamage, attackSpeed, tier, net.minecraft.tags.BlockTags.f_144282_, properties);
    }
}
