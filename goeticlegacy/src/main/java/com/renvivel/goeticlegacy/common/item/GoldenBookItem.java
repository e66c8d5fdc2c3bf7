/*
 * Golden book item whose use, by hand or through a UseOnContext, toggles a GoldenBookSession for
 * the server player and hand, while the client only returns the sided result. Each m_6883_ call on
 * a ServerLevel passes the stack to GoldenBookSession.validate, and the client extensions and
 * tooltip come from ClientDistUtil and BookScrollTooltipText.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookSession;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class GoldenBookItem extends Item {
    public GoldenBookItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only the server toggles; the returned holder's flag comes from level.f_46443_ on both
        // sides.
        if (player instanceof ServerPlayer serverPlayer) {
            GoldenBookSession.toggle(serverPlayer, hand);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The instanceof test is false when the context has no player, so a null player toggles
        // nothing.
        if (context.m_43723_() instanceof ServerPlayer player) {
            GoldenBookSession.toggle(player, context.m_43724_());
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Fixed 72000 for every stack.
        return 72000;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity,
                              int slot, boolean selected) {
        // Runs on every call in a ServerLevel; client levels skip validation.
        if (level instanceof ServerLevel serverLevel) {
            GoldenBookSession.validate(serverLevel, stack);
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // super.initializeClient is not called; ClientDistUtil.goldenBookExtensions() is the only
        // extension given.
        consumer.accept(ClientDistUtil.goldenBookExtensions());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        // Also skips super: the tooltip lines come only from appendBase with the golden_book key.
        BookScrollTooltipText.appendBase("golden_book", tooltipComponents);
    }
}
