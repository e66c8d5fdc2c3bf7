// Stand-in for Minecraft's net.minecraft.world.item.BowItem (host type; what the mod uses and a player's shot).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class BowItem extends Item implements Vanishable {
    public BowItem(Properties properties) {
        super(properties);
    }

    /** use: drawn when the player has an arrow to shoot (or is in creative), else it fails. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player.m_6298_(stack).m_41619_()) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * releaseUsing: the ticks drawn go through Forge's ArrowLooseEvent (cancelled: no arrow) as the charge; drawn to
     * a power of 0.1 or more, the arrow flies from the player along its look at three times the power, the bow wears
     * by one and (but in creative) the arrow is used up.
     */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remaining) {
        if (!(user instanceof Player player)) {
            return;
        }
        ItemStack arrow = player.m_6298_(stack);
        int charge = net.minecraftforge.event.ForgeEventFactory.onArrowLoose(stack, level, player, m_8105_(stack) - remaining,
                !arrow.m_41619_());
        float power = m_40661_(charge);
        if (charge < 0 || arrow.m_41619_() || power < 0.1F) {
            return;
        }
        if (!level.f_46443_) {
            AbstractArrow shot = ((ArrowItem) arrow.m_41720_()).m_6394_(level, arrow, player);
            shot.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power * 3.0F, 1.0F);
            stack.m_41622_(1, player, owner -> owner.m_21190_(player.m_7655_()));
            level.m_7967_(shot);
        }
        if (!player.m_150110_().f_35937_) {
            arrow.m_41774_(1);
        }
    }

    @Override
    public int getUseDuration(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    /** Draw power for a bow held the given number of ticks. */
    public static float m_40661_(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }
}
