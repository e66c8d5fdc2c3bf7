// Stand-in for Minecraft's net.minecraft.world.item.AxeItem (host type; only what the mod uses).
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamage, float attackSpeed, Properties properties) {
        super(attackDamage, attackSpeed, tier, net.minecraft.tags.BlockTags.f_144280_, properties);
    }
}
