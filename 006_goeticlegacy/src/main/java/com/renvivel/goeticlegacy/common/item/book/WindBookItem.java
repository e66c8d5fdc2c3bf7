/*
 * On use, launches living, non-allied, visible mobs near the player upward, spawns a harmless
 * updraft visual at each one, and puts the book on cooldown. Potency and Radius enchantments raise
 * the launch speed and search range. While the book's passive is active, fall events for the
 * holder are cancelled.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.util.UpdraftBlast;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.api.passive.IPassiveBook;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;

/**
 * A Goetic book that releases an updraft launching nearby non-allied mobs in sight into the air,
 * and protects its holder from fall damage.
 */
public class WindBookItem extends Item implements IPassiveBook {
    /**
     * Width times height at which a target gets the full size penalty; anything larger is capped.
     */
    private static final double SIZE_NORMALIZER = 4.0;

    public WindBookItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE)
                .m_41486_()
        );
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // All the work is done on the server; the client only reports success.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }

        // While the book is on cooldown, use fails and nothing is launched.
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        int potencyLevel = stack.getEnchantmentLevel(ModEnchantments.POTENCY.get());
        int radiusLevel = stack.getEnchantmentLevel(ModEnchantments.RADIUS.get());

        ServerLevel serverLevel = (ServerLevel) level;

        // Each Radius level adds 8 blocks. For example, a configured radius of 6 with Radius 2
        // gives 22 around the player's bounding box.
        int radius = Config.WIND_BOOK.updraftRadius.get() + radiusLevel * 8;
        AABB aabb = player.m_20191_().m_82400_(radius);

        // Excludes the player, dead entities, allies of the player, and anything the player cannot
        // see.
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, aabb, entity ->
                entity != player
                        && entity.m_6084_()
                        && !MobUtil.areAllies(entity, player)
                        && player.m_142582_(entity)
        );

        for (LivingEntity target : targets) {
            double size = target.m_20205_() * target.m_20206_();
            // Example: a 0.6 by 1.95 target has size 1.17, giving a ratio of 0.2925. With Potency
            // 2 that gives 1.4 + 0.3 - 0.1755 = 1.5245. Any target of size 4 or more gets the
            // floor of 0.8 plus the potency bonus.
            double sizeRatio = Math.min(size / SIZE_NORMALIZER, 1.0);

            // Base updraft, weakened for larger targets
            double upwardSpeed = 1.4 + (potencyLevel * 0.15) - sizeRatio * 0.6;

            // Horizontal motion is kept; only the vertical speed is replaced.
            target.m_20334_(target.m_20184_().f_82479_, upwardSpeed, target.m_20184_().f_82481_);
            target.f_19864_ = true;

            if (!target.m_9236_().f_46443_) {
                target.m_6853_(false);
            }

            target.f_19812_ = true;

            UpdraftBlast visual = new UpdraftBlast(ModEntityType.UPDRAFT_BLAST.get(), serverLevel);
            visual.setOwner(player);
            visual.m_146884_(target.m_20182_());
            // The visual deals no damage and has a negative area of effect, so it serves only as
            // an effect at the target's position.
            visual.setDamage(0.0F);
            visual.setAreaOfEffect(-2.0F);
            serverLevel.m_7967_(visual);
        }

        // The cooldown is applied even when no targets were found.
        int cooldown = Config.WIND_BOOK.cooldownTicks.get();
        player.m_36335_().m_41524_(this, cooldown);

        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void onPassiveTick(Player player, ItemStack stack) {
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
    }

    @Override
    public void onLivingFall(Player player, ItemStack stack, LivingFallEvent event) {
        // Cancels every fall event passed here, so the holder takes no fall damage at any height.
        event.setCanceled(true);
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Potency and Radius are allowed at the table in addition to whatever the base item
        // accepts.
        return enchantment == ModEnchantments.POTENCY.get()
                || enchantment == ModEnchantments.RADIUS.get()
                || super.canApplyAtEnchantingTable(stack, enchantment);
    }

    @Override
    public int getEnchantmentValue(ItemStack stack) {
        return 5;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        // Only a single book can be enchanted.
        return stack.m_41613_() == 1;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237115_("tooltip.wind_book.title"));
        list.add(Component.m_237115_("tooltip.wind_book.line1"));
        list.add(Component.m_237115_("tooltip.wind_book.line2"));
    }
}
