/*
 * Recognises Patchouli guide books that hold Goety's Black Book or Witches' Brew, and keeps a
 * per-stack boolean NBT flag that switches off their passive effect. bookId is the shared check.
 * toggle flips the flag through setDisabled, which writes it only when the requested state
 * differs, then syncs the inventory and plays a sound. BlackBookPassiveHandler reads
 * isPassiveDisabled when deciding whether a book counts.
 */
package com.renvivel.goeticlegacy.event.passive;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class GuideBookPassiveToggleHandler {
    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";
    /**
     * An absent key reads as false, so a book that was never toggled is enabled.
     */
    public static final String DISABLED_TAG = "GoeticPassiveDisabled";

    public static boolean isTargetGuideBook(ItemStack stack) {
        return bookId(stack) != null;
    }

    /**
     * Returns the book id only for a guide book whose tag names one of the two Goety books. It
     * returns null for anything else, including an empty stack or a guide book with no tag.
     */
    public static String bookId(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (!GUIDE_BOOK_ID.equals(id)) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        String book = tag.m_128461_(PATCHOULI_BOOK_KEY);
        return GOETY_BLACK_BOOK.equals(book) || GOETY_WITCH_BREW.equals(book) ? book : null;
    }

    public static boolean isPassiveDisabled(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(DISABLED_TAG);
    }

    public static boolean toggle(ServerPlayer player, InteractionHand hand, String expectedBook) {
        return setDisabled(player, hand, expectedBook, !isPassiveDisabled(player.m_21120_(hand)));
    }

    /**
     * Returns false and changes nothing when the player is dead or spectating, the hand holds a
     * different book, or the flag already has the requested value. It returns true only after
     * writing the flag.
     */
    public static boolean setDisabled(ServerPlayer player, InteractionHand hand, String expectedBook, boolean disabled) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        ItemStack stack = player.m_21120_(hand);
        String actualBook = bookId(stack);
        if (actualBook == null || !actualBook.equals(expectedBook)) return false;

        CompoundTag tag = stack.m_41784_();
        boolean wasDisabled = tag.m_128471_(DISABLED_TAG);
        if (wasDisabled == disabled) return false;
        tag.m_128379_(DISABLED_TAG, disabled);

        // Marks the inventory changed and broadcasts the open menu so the client receives the
        // updated stack NBT.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        // Re-enabling and disabling use different sounds and pitches (1.2 against 0.8), so the two
        // outcomes sound distinct.
        player.m_9236_().m_5594_(null, player.m_20183_(),
                wasDisabled ? SoundEvents.f_11871_ : SoundEvents.f_12490_.m_203334_(),
                SoundSource.PLAYERS, 0.6F, wasDisabled ? 1.2F : 0.8F);
        return true;
    }
}
