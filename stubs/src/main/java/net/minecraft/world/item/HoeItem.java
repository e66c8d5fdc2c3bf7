// Stand-in for Minecraft's net.minecraft.world.item.HoeItem (host type; only what the mod uses).
package net.minecraft.world.item;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(attackDamage, attackSpeed, tier, net.minecraft.tags.BlockTags.f_144281_, properties);
    }
}
