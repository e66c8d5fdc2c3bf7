/*
 * A one-time readable book, stack size 1 and EPIC rarity. On server-side use it asks
 * CuriosSlotUnlockHandler to record the read, then sends a read packet and consumes the item, and
 * its tooltip adds shared base text.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler;
import com.renvivel.goeticlegacy.network.item.PacketAmethystRead;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class LostBookItem extends Item {

    public LostBookItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);
        // The client returns m_19092_ without doing anything more, and the read itself runs only
        // on the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // A player who has already read the book keeps the stack, which is not consumed.
        if (CuriosSlotUnlockHandler.hasReadLostBook(player)) {
            return InteractionResultHolder.m_19096_(stack);
        }

        // When the read is refused, a translated message is shown and the stack is kept.
        if (!CuriosSlotUnlockHandler.readLostBook(player)) {
            PacketShowPrefabMessage.sendToPlayer(
                    serverPlayer,
                    Component.m_237115_("message.goeticlegacy.lost_book.unavailable"),
                    1,
                    80
            );
            return InteractionResultHolder.m_19100_(stack);
        }

        PacketAmethystRead.send(serverPlayer, usedHand);
        // Shrinking happens only after the packet is sent, and with a stack size of 1 this empties
        // the stack.
        stack.m_41774_(1);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("the_amethyst_fragments", tooltipComponents);
    }
}
