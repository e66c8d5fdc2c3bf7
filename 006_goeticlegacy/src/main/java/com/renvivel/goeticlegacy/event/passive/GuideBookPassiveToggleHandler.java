/*
 * Turns a per-stack "GoeticPassiveDisabled" flag on or off when a player sneak-right-clicks a
 * Goety black book or witches' brew guide book. It plays a sound that tells the new state and
 * cancels normal use, so the book does not open. isPassiveDisabled is read elsewhere, for example
 * by the black book soul regeneration check, to skip stacks that are toggled off.
 */
package com.renvivel.goeticlegacy.event.passive;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GuideBookPassiveToggleHandler {
    private static final ResourceLocation GUIDE_BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";
    /**
     * The flag is stored in the stack's own tag, so the setting travels with that one book.
     */
    public static final String DISABLED_TAG = "GoeticPassiveDisabled";

    private static boolean isTargetGuideBook(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        String book = tag.m_128461_(PATCHOULI_BOOK_KEY);
        return GOETY_BLACK_BOOK.equals(book) || GOETY_WITCH_BREW.equals(book);
    }

    /**
     * A stack with no tag, or with the key absent, counts as enabled. Only an explicit true
     * disables it.
     */
    public static boolean isPassiveDisabled(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        return tag.m_128471_(DISABLED_TAG);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        // The toggle only happens while sneaking. A plain right-click returns early and the book
        // opens as usual.
        if (!player.m_6144_()) return;
        if (!isTargetGuideBook(stack)) return;
        if (player.m_9236_().f_46443_) return;

        CompoundTag tag = stack.m_41784_();
        boolean wasDisabled = tag.m_128471_(DISABLED_TAG);
        tag.m_128379_(DISABLED_TAG, !wasDisabled);

        // The higher pitch, 1.2, marks re-enabling (wasDisabled true) and 0.8 marks disabling, so
        // the two states sound different.
        player.m_9236_().m_5594_(null, player.m_20183_(),
            wasDisabled ? SoundEvents.f_11871_ : SoundEvents.f_12490_.m_203334_(),
            SoundSource.PLAYERS, 0.6F, wasDisabled ? 1.2F : 0.8F);

        // Cancelling with a success result uses up the click, so the default item use that would
        // open the book does not run.
        event.setCancellationResult(InteractionResultHolder.m_19090_(stack).m_19089_());
        event.setCanceled(true);
    }
}
