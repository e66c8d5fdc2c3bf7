/*
 * Cube book content that recognises the Goety black book. That book is a Patchouli guide book told
 * apart only by the book id in its NBT. Held in the cube, it adds a flat 0.002 to the soul
 * regeneration ratio through the attribute bundle, shown in the tooltip as 0.2%. Its tick, attack
 * and target hurt hooks are all empty.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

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

public class BlackBookContent implements INightCubeContent {
    /**
     * The item id, NBT key and NBT value below together pick out the black book among Patchouli
     * guide books.
     */
    private static final ResourceLocation GUIDE_BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";

    public static final BlackBookContent INSTANCE = new BlackBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Patchouli guide books share one item; the book id is stored in NBT
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Any item other than the guide book is rejected before its NBT is read.
        if (id == null || !id.equals(GUIDE_BOOK_ID)) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        // A guide book with no tag carries no book id, so it cannot match.
        if (tag == null) {
            return false;
        }
        String book = tag.m_128461_(PATCHOULI_BOOK_KEY);
        // The constant is compared first, so an absent or null value still yields false.
        return GOETY_BLACK_BOOK.equals(book);
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // ADDITION adds the amount to the attribute value rather than scaling it; e.g. a value of
        // 0.01 becomes 0.012.
        bundle.add(ModAttributes.SOUL_REGEN_RATIO.get(), 0.002, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(
                NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("黑暗秘典").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                Component.m_237113_("• 黑魔法师的随笔").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 提高 0.2% 灵魂再生比率").m_130940_(ChatFormatting.GOLD)
        );
    }
}
