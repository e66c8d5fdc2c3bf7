/*
 * Keeps Goety's BOTTLING effect running on the player while the night cube holds a Patchouli
 * guide_book whose book tag names goety:witches_brew. matches() filters first by item id and then
 * by the NBT string, because every Patchouli book shares one item id. tick() renews the effect on
 * the server side only. The attribute, attack and hurt hooks are empty, and appendTooltip adds
 * fixed text.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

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

/**
 * 魔导宝典夜宴魔盒拓展支持 : 女巫酿造学
 */
public class WitchesBrewContent implements INightCubeContent {

    // 魔导宝典 Patchouli 书籍ID
    private static final ResourceLocation GUIDE_BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    // Patchouli 书籍NBT键
    private static final String PATCHOULI_BOOK_KEY = "patchouli:book";
    // 女巫酿造学 Patchouli 书籍值
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";

    /**
     * The class holds only constants, so one instance serves all players.
     */
    public static final WitchesBrewContent INSTANCE = new WitchesBrewContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The cheap id check comes first, so NBT is read only for guide books.
        if (id == null || !id.equals(GUIDE_BOOK_ID)) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        // A guide book with no tag cannot name any book and is rejected.
        if (tag == null) {
            return false;
        }
        // Comparing from the constant side means whatever the lookup returns for an absent or
        // different key simply fails, unless it equals goety:witches_brew exactly.
        return GOETY_WITCH_BREW.equals(tag.m_128461_(PATCHOULI_BOOK_KEY));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Returns on the client so the effect is added only on the server side.
        if (player.m_9236_().f_46443_) {
            return;
        }
        MobEffectInstance current = player.m_21124_(GoetyEffects.BOTTLING.get());
        // BOTTLING is refreshed to 400 ticks while it is absent or has under 100 ticks left,
        // which keeps it running continuously. While BOTTLING has 100 or more ticks remaining,
        // it is not renewed.
        if (current == null || current.m_19557_() < 100) {
            // The arguments are 400 ticks, amplifier 0, not ambient, particles visible and icon
            // shown. For example, at 99 ticks left the effect is reset to 400; at 100 ticks left
            // it is left alone until a later tick drops it below 100.
            player.m_7292_(new MobEffectInstance(GoetyEffects.BOTTLING.get(), 400, 0, false, true, true));
        }
    }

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
        // The tooltip is static; the player and stack are not read.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("女巫酿造学").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                Component.m_237113_("• 巫婆奶奶留给你的酿造学").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 持续获得「巧手」效果").m_130940_(ChatFormatting.AQUA)
        );
    }
}
