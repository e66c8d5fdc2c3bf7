package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenScrollMenu;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The Golden Scroll: worn in the {@code goeticlegacy_scroll} curio slot it grants a LUCK multiplier
 * ({@link GoldenScrollEffects}) and holds an embedded Golden Die; right-click opens {@link GoldenScrollMenu}.
 */
public final class GoldenScrollItem extends Item implements ICurioItem {

    public static final ResourceLocation CORRECTION =
            new ResourceLocation("goeticlegacy", "golden_scroll");
    /**
     * Fixed id shared by the curio modifier and GoldenScrollEffects, so both address the same
     * modifier. It must stay stable for modifiers already on players to be found and removed.
     */
    public static final UUID LUCK = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a511");

    /**
     * Tag key under which the die is saved; renaming it orphans dice already stored in scrolls.
     */
    private static final String DIE = "GoldenScrollDie";

    public GoldenScrollItem() {
        // Single-item stacks, since each scroll carries its own die in its tag.
        super(new Properties().stacksTo(1).rarity(Rarity.EPIC));
    }

    /**
     * The Scroll's embedded Golden Die, or {@link ItemStack#EMPTY} when there is none or the stored stack is not a
     * single relic die.
     */
    public static ItemStack die(ItemStack scroll) {
        CompoundTag tag = scroll.getTag();
        if (tag == null || !tag.contains(DIE, CompoundTag.TAG_COMPOUND)) {
            return ItemStack.EMPTY;
        }
        ItemStack die = ItemStack.of(tag.getCompound(DIE));
        // A stored stack with a count other than 1, or that is not a relic die, reads as no die.
        return die.getCount() == 1 && GoldenDiceStacks.isRelicDie(die) ? die : ItemStack.EMPTY;
    }

    /** Embeds {@code die} into the Scroll, or removes any, when empty. */
    public static void storeDie(ItemStack scroll, ItemStack die) {
        if (die.isEmpty()) {
            scroll.removeTagKey(DIE);
        } else if (die.getCount() == 1 && GoldenDiceStacks.isRelicDie(die)) {
            scroll.getOrCreateTag().put(DIE, die.save(new CompoundTag()));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Opens the scroll menu only for a living, non-spectating player with no other container open; the source
        // slot (40 for the offhand) is sent along to the client.
        if (player.isSpectator() || !player.isAlive() || player.containerMenu != player.inventoryMenu) {
            return InteractionResultHolder.fail(stack);
        }
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // 40 is the offhand's index in the player inventory; the main hand sends the selected
            // hotbar index.
            int source = hand == InteractionHand.OFF_HAND ? 40 : player.getInventory().selected;
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider(
                            (id, inventory, playerEntity) -> new GoldenScrollMenu(id, inventory, stack, source),
                            stack.getHoverName()),
                    buf -> buf.writeVarInt(source));
        }
        // Reports success on both sides, even though only the server opens the menu.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the scroll slot, never a cosmetic one.
        return "goeticlegacy_scroll".equals(slotContext.identifier()) && !slotContext.cosmetic();
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(
            SlotContext slotContext, UUID uuid, ItemStack stack) {
        // Outside the scroll slot, including cosmetic slots, the scroll grants no modifiers.
        if (!canEquip(slotContext, stack)) {
            return ImmutableMultimap.of();
        }
        // Uses the fixed LUCK id rather than the uuid argument, so this is the same modifier that
        // GoldenScrollEffects manages.
        return ImmutableMultimap.of(Attributes.LUCK,
                new AttributeModifier(LUCK, "golden_scroll_luck",
                        Config.read(Config.SCROLLS.goldenLuck),
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (slotContext.entity() instanceof ServerPlayer player) {
            // Refreshes from the curio tick as well as the player tick.
            GoldenScrollEffects.refresh(player);
        }
    }

    /**
     * Refreshes the LUCK multiplier as soon as the Scroll is taken off, rather than waiting for the next tick.
     */
    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        if (slotContext.entity() instanceof ServerPlayer player) {
            GoldenScrollEffects.refresh(player);
        }
    }
}
