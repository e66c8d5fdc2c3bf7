/*
 * A stackable (64) throwable item. Using it launches a GaleChargeEntity in mode 1 along the
 * player's look direction, takes one from the stack unless m_7500_ is true, and starts a cooldown
 * for this item with the length set in Config. throwCharge is public and static, so other code can
 * launch a charge with any mode byte.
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

    public GaleChargeItem() {
        super(new Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // While the cooldown is running, use fails at once with no sound and no throw.
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // The sound plays on both sides, but spawning, stack use and cooldown happen only when
        // f_46443_ is false.
        player.m_5496_(SoundEvents.f_11857_, 0.5F, 1.5F);

        if (!level.f_46443_) {
            throwCharge(level, player, (byte) 1);

            if (!player.m_7500_()) {
                stack.m_41774_(1);
            }

            player.m_36335_().m_41524_(this, Config.GALE_CHARGE.cooldownTicks.get());
        }

        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * The charge spawns half a block ahead of m_146892_ along the look vector, lowered by 0.1. It
     * is shot along that vector at the configured speed with 0.1 as the last argument, then a
     * sound is played at the player's position.
     */
    public static void throwCharge(Level level, Player player, byte mode) {
        Vec3 look = player.m_20252_(1.0F);
        Vec3 spawnPos = player.m_146892_().m_82549_(look.m_82490_(0.5));

        GaleChargeEntity entity = new GaleChargeEntity(level, player, mode);
        entity.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_ - 0.1, spawnPos.f_82481_);
        entity.m_6686_(
                look.f_82479_, look.f_82480_, look.f_82481_,
                Config.GALE_CHARGE.speed.get().floatValue(), 0.1F
        );
        level.m_7967_(entity);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11857_, SoundSource.PLAYERS, 0.5F, 1.5F);
    }

    /**
     * Adds two titled sections, pull and blast, each followed by an empty line.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_charge.pull_title"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_charge.pull"));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_charge.blast_title"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_charge.blast"));
        tooltip.add(Component.m_237119_());
    }
}
