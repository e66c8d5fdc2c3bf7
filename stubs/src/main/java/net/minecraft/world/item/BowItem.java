// Stand-in for Minecraft's net.minecraft.world.item.BowItem (host type; only what the mod uses).
package net.minecraft.world.item;

public class BowItem extends Item implements Vanishable {
    public BowItem(Properties properties) {
        super(properties);
    }

    /** Draw power for a bow held the given number of ticks. */
    public static float m_40661_(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }
}
