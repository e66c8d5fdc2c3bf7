/*
 * Witch's brew content matches a Patchouli guide book whose NBT names the Goety witches_brew book,
 * and displays that book stack through the Patchouli API. It keeps the Goety BOTTLING effect on
 * the holder at the configured amplifier. tick delegates to applyBottlingEffect, which reapplies
 * the effect only when it is missing or running low. The attribute, attack and hit hooks are
 * empty, and the tooltip shows the amplifier as a level.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

import vazkii.patchouli.api.PatchouliAPI;

public class WitchesBrewContent implements INightCubeContent {

    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    /**
     * NBT key read from the guide book stack to tell which Patchouli book it is.
     */
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";
    /**
     * Each application grants EFFECT_DURATION ticks, and the effect is reapplied once it drops
     * below REFRESH_THRESHOLD.
     */
    private static final int EFFECT_DURATION = 400;
    private static final int REFRESH_THRESHOLD = 100;
    public static final WitchesBrewContent INSTANCE = new WitchesBrewContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");

    private static final ResourceLocation PATCHOULI_BOOK_ID = ResourceLocation.fromNamespaceAndPath("goety", "witches_brew");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Every Patchouli book here shares the guide_book item, so the id check alone is not
        // enough; the book id in the stack's tag must also match.
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return false;

        CompoundTag tag = stack.m_41783_();
        // A guide book with no tag at all cannot be the witches brew book.
        if (tag == null) return false;

        // Calling equals on the constant avoids a null check on the value read from the tag.
        return GOETY_WITCH_BREW.equals(tag.m_128461_(PATCHOULI_BOOK_KEY));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public ItemStack getDisplayStack() {
        // The matched item is a generic guide book, so the display stack is built from the book id
        // to carry the right NBT.
        return PatchouliAPI.get().getBookStack(PATCHOULI_BOOK_ID);
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Returns on the client side, so the effect is only applied from the server.
        if (player.m_9236_().f_46443_) return;
        applyBottlingEffect(player);
    }

    private void applyBottlingEffect(Player player) {
        MobEffectInstance current = player.m_21124_(GoetyEffects.BOTTLING.get());
        // Refreshing only when the effect is missing or nearly spent avoids replacing it every
        // tick: with 400 granted and a threshold of 100, it is renewed about every 300 ticks. A
        // BOTTLING instance from another source with 100 or more ticks left is left alone,
        // whatever its amplifier.
        if (current == null || current.m_19557_() < REFRESH_THRESHOLD) {
            player.m_7292_(new MobEffectInstance(
                    GoetyEffects.BOTTLING.get(),
                    EFFECT_DURATION,
                    Config.WITCHES_BREW.bottlingAmplifier.get(),
                    false,
                    false,
                    true
            ));
        }
    }

    /**
     * These three overrides do nothing: this content adds no attributes and reacts neither to
     * attacking nor to hitting a target.
     */
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
    }

    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int bottlingAmp = Config.WITCHES_BREW.bottlingAmplifier.get();

        // The amplifier is zero-based, so bottlingAmp + 1 is the level shown.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.witches_brew.title"),
                Component.m_237115_("nightcube.book.witches_brew.line1"),
                Component.m_237110_("nightcube.book.witches_brew.line2",
                        Component.m_237113_("" + (bottlingAmp + 1)).m_130940_(ChatFormatting.GOLD)));
    }
}
