/*
 * Throws a GaleChargeEntity in mode 1 when used, unless the item is on cooldown. On the server
 * side it spawns the charge, consumes one item unless player.m_7500_ holds, and applies the
 * cooldown from config. throwCharge is public and takes the mode, so other code can spawn charges
 * in other modes. The tooltip adds four translated lines and a blank line.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.wind.GaleChargeEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GaleChargeItem extends Item {
    public GaleChargeItem() { super(new Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON)); }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // While the cooldown is active, use returns early, with no sound and no throw.
        if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);
        // Played on both sides before the side check. throwCharge plays the same sound again
        // through the level.
        player.m_5496_(SoundEvents.f_11857_, 0.5F, 1.5F);
        if (!level.f_46443_) {
            throwCharge(level, player, (byte) 1);
            if (!player.m_7500_()) stack.m_41774_(1);
            // The cooldown length is read from config on every use, so config changes apply to the
            // next throw.
            player.m_36335_().m_41524_(this, Config.read(Config.ITEMS.galeCharge.cooldownTicks));
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    public static void throwCharge(Level level, Player player, byte mode) {
        Vec3 look = player.m_20252_(1.0F);
        // Spawns half a block ahead of the eye position along the look vector. The next step
        // lowers it by 0.1.
        Vec3 spawn = player.m_146892_().m_82549_(look.m_82490_(0.5D));
        GaleChargeEntity charge = new GaleChargeEntity(level, player, mode);
        charge.m_6034_(spawn.f_82479_, spawn.f_82480_-0.1D, spawn.f_82481_);
        // Launches along the look vector at speed 1.5 with an inaccuracy of 0.1.
        charge.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.5F, 0.1F);
        level.m_7967_(charge);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11857_,
                SoundSource.PLAYERS, 0.5F, 1.5F);
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_charge.pull_title"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_charge.pull"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_charge.blast_title"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_charge.blast"));
        // An empty component follows the four lines as a blank separator.
        tooltip.add(Component.m_237119_());
    }
}
