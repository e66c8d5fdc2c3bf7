package com.renvivel.goeticlegacy.common.cards;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * The doom card item. One registered identity that switches between two internal states
 * (blank / sealed) based on whether {@link DoomCardData} holds a servant in its NBT.
 *
 * <h2>Stack cap</h2>
 * <ul>
 *   <li>Blank cards stack at {@link #BLANK_MAX_STACK}.</li>
 *   <li>Sealed cards stack at 1.</li>
 *   <li>{@link #getMaxStackSize} returns the right count for a given stack.</li>
 * </ul>
 *
 * <h2>Capture</h2>
 * {@link #m_6880_} fires when a player sneak-right-clicks a living entity with a blank card;
 * capture is handled by {@link DoomCardService}.
 *
 * <h2>Release</h2>
 * {@link #m_6225_} fires when a sealed doom card is right-clicked on a block; the mob is
 * released through {@link DoomCardService#tryRelease} at the clicked block and face.
 */
public final class DoomCardItem extends Item {

    /** Total blank-card stack ceiling from the registration {@code maxStackSize}. */
    public static final int BLANK_MAX_STACK = 16;

    /**
     * The stack size set here is the registration ceiling. getMaxStackSize narrows it per stack.
     */
    public DoomCardItem() {
        super(new Item.Properties()
                .m_41487_(BLANK_MAX_STACK)
                .m_41497_(Rarity.RARE));
    }

    // --- stack cap ---

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // A sealed card holds one servant's data, so it never stacks.
        return DoomCardData.hasServant(stack) ? 1 : BLANK_MAX_STACK;
    }

    // --- item display ---

    @Override
    public Rarity m_41460_(ItemStack stack) {
        // Blank cards are always RARE. Sealed cards map as follows: tier 4 and up is EPIC, tiers
        // 2–3 are RARE, anything lower is UNCOMMON.
        if (!DoomCardData.hasServant(stack)) return Rarity.RARE;
        int tier = DoomCardData.tier(stack);
        if (tier >= 4) return Rarity.EPIC;
        if (tier >= 2) return Rarity.RARE;
        return Rarity.UNCOMMON;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return super.m_7626_(stack);
    }

    // --- capture via right-click on an entity ---

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
                                   InteractionHand hand) {
        // The sneak and sealed checks run on both sides, so the client prediction and the server
        // decision filter the same cases.
        if (!player.m_6144_()) return InteractionResult.PASS;                       // sneak required
        if (DoomCardData.hasServant(stack)) return InteractionResult.PASS;          // already sealed
        if (player.m_9236_().f_46443_) {
            // Predict for instant client feedback; server is authoritative.
            return DoomCardService.canCapture(player, target)
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            // The capture outcome, including the result returned, is decided by tryCapture.
            return DoomCardService.tryCapture(sp, hand, target);
        }
        return InteractionResult.PASS;
    }

    // --- release via right-click on a block ---

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        if (!DoomCardData.hasServant(stack)) return InteractionResult.PASS;
        // This branch reports SUCCESS for any sealed card without checking whether release can
        // happen.
        if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS;

        if (context.m_43723_() instanceof ServerPlayer sp) {
            BlockPos clicked = context.m_8083_();
            return DoomCardService.tryRelease(sp, context.m_43724_(),
                    clicked, context.m_43719_());
        }
        // A non-ServerPlayer on this branch, or no player at all, gets PASS.
        return InteractionResult.PASS;
    }

    // --- tooltip ---

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        appendTooltipLines(stack, tooltip, isShiftHeld());
    }

    /**
     * Builds the doom-card tooltip, including the shift stat block on sealed cards.
     * Exposed package-private for focused tooltip tests.
     *
     * <h2>Shift stat block</h2>
     * Sealed cards of tier 2 and above show a shift hint, or, with Shift held, the bonuses
     * from {@link DoomCardData}'s tier helpers. Health, damage and damage reduction are shown
     * as percentages; armor and toughness as flat values, only when positive. Cards at the
     * max tier get an extra apex line.
     */
    static void appendTooltipLines(ItemStack stack, List<Component> tooltip, boolean shiftDown) {
        if (!DoomCardData.hasServant(stack)) {
            Component key = Component.m_237115_("tooltip.goeticlegacy.doom_card.key.sneak_right_click")
                    .m_130940_(ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.doom_card.blank_op", key)
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            return;
        }

        Component releaseKey = Component.m_237115_("tooltip.goeticlegacy.doom_card.key.right_click")
                .m_130940_(ChatFormatting.GOLD);
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.doom_card.release_op", releaseKey)
                .m_130940_(ChatFormatting.DARK_PURPLE));

        int tier = DoomCardData.tier(stack);
        int maxTier = DoomCardData.maxTier();
        Component rarity = DoomCardData.rarityComponent(tier);
        Component mobName = DoomCardData.entityDisplayName(stack).m_6881_().m_130940_(ChatFormatting.GOLD);

        // Tiers 2 and 4 use the "an" variant of the sealed line.
        String sealedKey = (tier == 2 || tier == 4)
                ? "tooltip.goeticlegacy.doom_card.sealed_line_an"
                : "tooltip.goeticlegacy.doom_card.sealed_line";
        tooltip.add(Component.m_237110_(sealedKey, rarity, mobName)
                .m_130940_(ChatFormatting.DARK_PURPLE));

        if (tier >= 2) {
            if (!shiftDown) {
                Component shiftKey = Component.m_237113_("Shift").m_130940_(ChatFormatting.GOLD);
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.doom_card.shift_hint", shiftKey)
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            } else {
                // Percentages are rounded to whole numbers. Example: a 0.125 bonus shows as 13%,
                // since Math.round(12.5) = 13.
                int hpPct = (int) Math.round(DoomCardData.healthBonusForTier(tier) * 100);
                int dmgPct = (int) Math.round(DoomCardData.allDamageBonusForTier(tier) * 100);
                int drPct = (int) Math.round(DoomCardData.damageReductionForTier(tier) * 100);
                double armor = DoomCardData.armorBonusForTier(tier);
                double toughness = DoomCardData.toughnessBonusForTier(tier);

                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.doom_card.stat.health",
                        gold("+" + hpPct + "%")).m_130940_(ChatFormatting.DARK_PURPLE));
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.doom_card.stat.damage",
                        gold("+" + dmgPct + "%")).m_130940_(ChatFormatting.DARK_PURPLE));
                // Damage reduction is shown without a "+" sign, unlike health and damage.
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.doom_card.stat.damage_reduction",
                        gold(drPct + "%")).m_130940_(ChatFormatting.DARK_PURPLE));
                if (armor > 0.0) {
                    tooltip.add(Component.m_237110_("tooltip.goeticlegacy.doom_card.stat.armor",
                            gold(formatFlat(armor))).m_130940_(ChatFormatting.DARK_PURPLE));
                }
                if (toughness > 0.0) {
                    tooltip.add(Component.m_237110_("tooltip.goeticlegacy.doom_card.stat.toughness",
                            gold(formatFlat(toughness))).m_130940_(ChatFormatting.DARK_PURPLE));
                }
            }
        }

        // The apex line does not depend on Shift or on the tier-2 threshold; it shows whenever
        // tier reaches maxTier.
        if (tier >= maxTier) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.doom_card.apex")
                    .m_130940_(ChatFormatting.DARK_RED));
        }
    }

    /** Wraps {@code s} in {@link ChatFormatting#GOLD} for the shift-stat tooltip. */
    private static net.minecraft.network.chat.Component gold(String s) {
        return net.minecraft.network.chat.Component.m_237113_(s).m_130940_(net.minecraft.ChatFormatting.GOLD);
    }

    private static boolean isShiftHeld() {
        // Off the client dist this is always false, so tooltips built there never show the stat
        // block.
        if (FMLEnvironment.dist != Dist.CLIENT) return false;
        try {
            return ClientDistUtil.hasShiftDown();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Formats a flat (non-percent) stat bonus: {@code +6} for integral values, one decimal
     * otherwise. Sign is always present. No {@code %} suffix.
     */
    private static String formatFlat(double v) {
        long rounded = Math.round(v);
        // The 1e-6 tolerance absorbs float noise. For example, 5.9999999 prints "+6", while 2.5
        // prints "+2.5".
        if (Math.abs(v - rounded) < 1e-6) return "+" + rounded;
        return String.format("+%.1f", v);
    }

    // --- client extensions ---

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(ClientDistUtil.doomCardClientExtensions());
    }
}
