/*
 * Research scroll with a second use mode: on the server, when SageArenaService.nearby finds an
 * arena for the player, use calls m_6672_ instead of Scroll's normal behavior, and m_5922_ then
 * calls SageArenaService.summon. On the client inside the personal court level the normal use is
 * skipped; elsewhere Scroll handles it.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.research.Scroll;
import com.Polarice3.Goety.common.research.Research;
import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaService;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class GeomancyResearchScrollItem extends Scroll {
    /**
     * Returned by m_8105_ for every stack.
     */
    public static final int SUMMON_TICKS = 60;

    public GeomancyResearchScrollItem(Research research) {
        super(research);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Outside the personal court the client falls through to Scroll's use.
        if (level.f_46443_) {
            // Inside the personal court the client skips the scroll's normal use
            if (level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
                return InteractionResultHolder.m_19096_(stack);
            }
        } else if (player instanceof ServerPlayer serverPlayer && SageArenaService.nearby(serverPlayer) != null) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return SUMMON_TICKS;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Only a ServerPlayer summons; for other entities the stack is returned with nothing done
        // here.
        if (entity instanceof ServerPlayer player) {
            SageArenaService.summon(player, stack);
        }
        return stack;
    }
}
