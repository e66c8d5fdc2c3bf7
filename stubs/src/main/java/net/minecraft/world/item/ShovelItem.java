// Stand-in for Minecraft's net.minecraft.world.item.ShovelItem (host type; only what the mod uses).
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, float attackDamage, float attackSpeed, Properties properties) {
        super(attackDamage, attackSpeed, tier, net.minecraft.tags.BlockTags.f_144283_, properties);
    }
}
