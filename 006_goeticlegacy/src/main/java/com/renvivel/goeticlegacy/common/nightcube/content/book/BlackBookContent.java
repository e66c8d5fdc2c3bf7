/*
 * Treats the Patchouli guide book that carries the goety black book tag as book-slot content. It
 * adds the configured soul regen ratio to the player's attribute bundle and shows the same
 * configured value in its tooltip. Its display stack comes from the Patchouli API instead of the
 * interface default's registry lookup, because a plain guide book stack would lack the tag that
 * says which book it is.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

import vazkii.patchouli.api.PatchouliAPI;

/** 黑书盒子内容：灵魂回复率属性。 */
public class BlackBookContent implements INightCubeContent {

    private static final ResourceLocation GUIDE_BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";

    public static final BlackBookContent INSTANCE = new BlackBookContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final ResourceLocation PATCHOULI_BOOK_ID = ResourceLocation.fromNamespaceAndPath("goety", "black_book");

    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override
    public boolean matches(ItemStack stack) {
        // Both checks are needed: the item must be patchouli:guide_book, and its tag must hold the
        // string goety:black_book under patchouli:book. A guide book for any other book, or one
        // with no tag, returns false.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        String book = tag.m_128461_(PATCHOULI_BOOK_KEY);
        return GOETY_BLACK_BOOK.equals(book);
    }

    @Override
    public ResourceLocation getItemId() { return ITEM_ID; }

    /** 通过 Patchouli API 获取带书籍 NBT 的完整物品。 */
    @Override
    public ItemStack getDisplayStack() {
        return PatchouliAPI.get().getBookStack(PATCHOULI_BOOK_ID);
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override public void tick(Player player, ItemStack stack) {}

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle attributeBundle) {
        // The value is added as an ADDITION entry. The bundle sums entries with the same attribute
        // and operation, so this stacks with any other content adding soul regen ratio the same
        // way.
        attributeBundle.add(ModAttributes.SOUL_REGEN_RATIO.get(),
                Config.BLACK_BOOK.soulRegenRatio.get(),
                AttributeModifier.Operation.ADDITION);
    }

    @Override public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {}
    @Override public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {}

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The raw config value is printed with one decimal and a percent sign, without scaling, so
        // 2.5 in the config reads "2.5%" while the attribute receives 2.5.
        double soulPct = Config.BLACK_BOOK.soulRegenRatio.get();
        tooltip.add(
                NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.black_book.title"),
                Component.m_237115_("nightcube.book.black_book.line1"),
                Component.m_237110_("nightcube.book.black_book.line2",
                        Component.m_237113_(String.format("%.1f", soulPct) + "%").m_130940_(ChatFormatting.GOLD))
        );
    }

}
