/*
 * Turns one specific Patchouli guide book, the one whose NBT names the Witches' Brew book, into
 * night cube content that keeps the Bottling effect on the player it is ticked for. The handler
 * uses matches to recognise the stack and calls tick on the holder. tick does nothing on the
 * client. On the server it tops the effect back up to 400 ticks whenever it is missing or has
 * fallen below 100. The tooltip shows the configured amplifier as a one-based level.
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

    /**
     * Every guide book shares this item id, so the id alone cannot tell the books apart; the NBT
     * check in matches does that.
     */
    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";
    private static final int EFFECT_DURATION = 400;
    /**
     * Remaining-duration floor in ticks: the effect is replaced only once it drops below this, not
     * on every tick.
     */
    private static final int REFRESH_THRESHOLD = 100;
    public static final WitchesBrewContent INSTANCE = new WitchesBrewContent();
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    /**
     * Holds the Witches' Brew book id passed to Patchouli to build the display stack, not an item
     * id.
     */
    private static final ResourceLocation PATCHOULI_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("goety", "witches_brew");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A stack of any other item fails here, before its NBT is read.
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return false;

        CompoundTag tag = stack.m_41783_();
        // A guide book without NBT names no book, so it cannot match.
        if (tag == null) return false;

        // Calling equals on the constant keeps this null-free, and a tag without the key cannot
        // match the Witches' Brew id.
        return GOETY_WITCH_BREW.equals(tag.m_128461_(PATCHOULI_BOOK_KEY));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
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
    public void tick(Player player, ItemStack stack) {
        // The effect is applied only on the server side.
        if (player.m_9236_().f_46443_) return;
        applyBottlingEffect(player);
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // No direct attribute modifications
    }

    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {
        // No attack trigger
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // No target hurt logic
    }

    private void applyBottlingEffect(Player player) {
        MobEffectInstance current = player.m_21124_(GoetyEffects.BOTTLING.get());
        // Example: with 99 ticks left the effect is replaced by a fresh 400-tick one; with 150
        // left nothing happens, so the remaining time stays between 100 and 400.
        if (current == null || current.m_19557_() < REFRESH_THRESHOLD) {
            // Not ambient, no particles, icon shown; the amplifier is read from config on each
            // refresh, so a config change applies at the next top-up.
            player.m_7292_(new MobEffectInstance(
                    GoetyEffects.BOTTLING.get(),
                    EFFECT_DURATION,
                    Config.WITCHES_BREW.bottlingAmplifier.get(),
                    false, false, true
            ));
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int bottlingAmp = Config.WITCHES_BREW.bottlingAmplifier.get();

        // The amplifier is zero-based, so a configured 0 is shown as level 1.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.witches_brew.title"),
                Component.m_237115_("nightcube.book.witches_brew.line1"),
                Component.m_237110_("nightcube.book.witches_brew.line2",
                        Component.m_237113_("" + (bottlingAmp + 1)).m_130940_(ChatFormatting.GOLD))
        );
    }
}
