/*
 * Connects the Patchouli guide book carrying the goety black book id to the night cube as a
 * BOOK-slot entry. A stack qualifies only when it is the patchouli:guide_book item and its tag
 * names goety:black_book, so other guide books are rejected. The item id is the guide book, while
 * the content id and the display stack use the black book id; the display stack is built through
 * PatchouliAPI. The tooltip shows a soul regeneration ratio read from the BOOKS config.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

import vazkii.patchouli.api.PatchouliAPI;

public class BlackBookContent implements INightCubeContent {

    /**
     * GUIDE_BOOK_ID and ITEM_ID hold the same location; the first is used for matching and the
     * second is reported as the item id.
     */
    private static final ResourceLocation GUIDE_BOOK_ID = ResourceLocation.fromNamespaceAndPath(
            "patchouli", "guide_book"
    );
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";

    public static final BlackBookContent INSTANCE = new BlackBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "patchouli", "guide_book"
    );
    /**
     * Holds the Patchouli book id goety:black_book rather than an item id; it serves as the
     * content id and for building the display stack.
     */
    private static final ResourceLocation PATCHOULI_BOOK_ID = ResourceLocation.fromNamespaceAndPath(
            "goety", "black_book"
    );


    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A null registry key or any other item ends the check before the tag is read.
        if (itemId == null || !itemId.equals(GUIDE_BOOK_ID)) {
            return false;
        }

        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return false;
        }

        // Calling equals on the constant turns a null bookId into a plain false.
        String bookId = tag.m_128461_(PATCHOULI_BOOK_KEY);
        return GOETY_BLACK_BOOK.equals(bookId);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public ResourceLocation getContentId() {
        return PATCHOULI_BOOK_ID;
    }

    @Override
    public ItemStack getDisplayStack() {
        return PatchouliAPI.get().getBookStack(PATCHOULI_BOOK_ID);
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack core) {
    }

    @Override
    public void applyAttributes(Player player, ItemStack core, NightCubeAttributeBundle attrs) {
    }

    @Override
    public void onPlayerAttack(Player player, ItemStack core, LivingAttackEvent event) {
    }

    @Override
    public void onTargetHurt(Player player, ItemStack core, LivingHurtEvent event) {
    }

    @Override
    public void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip) {
        double ratio = Config.read(Config.BOOKS.blackBookSoulRegenRatio);
        // The ratio is shown as given with a percent sign appended, not multiplied by 100, so 2.5
        // becomes 2.5%.
        String ratioStr = String.format("%.1f", ratio) + "%";
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.black_book.title"),
                Component.m_237110_("nightcube.book.black_book.line2",
                        Component.m_237113_(ratioStr).m_130940_(ChatFormatting.GOLD)));
    }
}
