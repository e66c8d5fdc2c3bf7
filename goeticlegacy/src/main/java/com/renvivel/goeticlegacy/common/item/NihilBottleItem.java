/*
 * Bottle that is both a placeable block item and a drink. Both drinking it yourself and feeding it
 * to a living entity with the main hand end in applyDrink, which marks the recipient through
 * NihilMarkHelper. m_6225_ places the block only when the context's m_7078_ is true. Otherwise it
 * returns PASS, so the ordinary m_7203_ drinking path runs. Self-drinking shrinks the stack, plays
 * the shatter sound, calls m_6469_ with 4.0F and then applies the mark. Feeding shrinks the stack
 * and plays the feed sound before marking the target.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketNihilBottleConsumed;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.network.PacketDistributor;

public final class NihilBottleItem extends BlockItem {
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second; every recipient gets this same
     * duration through applyDrink.
     */
    public static final int MARK_DURATION_TICKS = 600;

    public NihilBottleItem(Block block) {
        super(block, new Item.Properties().m_41487_(64));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(NihilAppleModelRenderer.bottleExtension());
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // PASS hands the click on, which lets m_7203_ run the drink instead of placing the block.
        if (!context.m_7078_()) {
            return InteractionResult.PASS;
        }
        return super.m_6225_(context);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A player for whom m_6144_ is true cannot start drinking; m_6880_ rejects the same state
        // for feeding.
        if (stack.m_41619_() || player.m_6144_()) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public SoundEvent m_6023_() {
        return ModSounds.NIHIL_BOTTLE_DRINK.get();
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity eater) {
        // Only a ServerPlayer passing m_6084_ is affected, and the stack must still be non-empty.
        if (level.f_46443_ || !(eater instanceof ServerPlayer player) || !player.m_6084_() || stack.m_41619_()) {
            return stack;
        }
        // The order is: shrink the stack, play the shatter sound at the drinker, call m_6469_ with
        // 4.0F, then applyDrink, which also sends the consumed packet.
        stack.m_41774_(1);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.NIHIL_BOTTLE_SHATTER.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_6469_(level.m_269111_().m_269425_(), 4.0F);
        applyDrink(player);
        return stack;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Every condition must hold for feeding: main hand, a non-empty stack of this item, a
        // player passing the m_6144_, m_5833_ and m_6084_ checks, and a target passing m_6084_ and
        // m_213877_ in the player's own level. Any failure returns PASS so other interactions can
        // proceed.
        if (hand != InteractionHand.MAIN_HAND || stack.m_41619_() || !stack.m_150930_(this)
                || player.m_6144_() || player.m_5833_() || !player.m_6084_()
                || !target.m_6084_() || target.m_213877_() || target.m_9236_() != player.m_9236_()) {
            return InteractionResult.PASS;
        }
        // Only when f_46443_ is false is the stack shrunk and the mark applied. Both sides still
        // reach the m_19078_ return below.
        if (!player.m_9236_().f_46443_) {
            stack.m_41774_(1);
            target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.NIHIL_BOTTLE_FEED.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            // A target that is not a ServerPlayer receives the mark but no packet.
            applyDrink(target);
        }
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }

    /**
     * Shared by both paths. The packet is built from the recipient's own level, so a fed player
     * gets values from their level, not the feeder's.
     */
    private static void applyDrink(LivingEntity recipient) {
        NihilMarkHelper.apply(recipient, MARK_DURATION_TICKS);
        if (recipient instanceof ServerPlayer player) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketNihilBottleConsumed(player.m_20148_(),
                            player.m_9236_().m_46472_().m_135782_(), UUID.randomUUID()));
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.goeticlegacy.nihil_bottle.lore"));
    }
}
