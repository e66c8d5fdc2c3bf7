/*
 * Gives a configured number of bonus slots through getBonusSlots and shows the same number in the
 * tooltip. Every event and tick hook is an empty override, so the tome has no effect beyond the
 * slot count.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Void Tome NightCube content implementation
 * Provides the configured number of bonus slots
 */
public class VoidTomeContent implements INightCubeContent {

    /**
     * The shared instance that register hands to the content handler.
     */
    public static final VoidTomeContent INSTANCE = new VoidTomeContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "void_tome");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // This compares against a new ResourceLocation equal to ITEM_ID, so the two literals must
        // stay the same.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "void_tome"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {}

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {}

    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {}

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {}

    @Override
    public int getBonusSlots(ItemStack stack) {
        // The value is read from config on each call rather than cached in this class.
        return Config.VOID_TOME.bonusSlots.get();
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {}

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Uses the same config value as getBonusSlots, so the number in the tooltip matches the
        // slots granted.
        int bonusSlots = Config.VOID_TOME.bonusSlots.get();
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.void_tome.title"),
                Component.m_237110_("nightcube.book.void_tome.line1",
                        Component.m_237113_("" + bonusSlots).m_130940_(ChatFormatting.GOLD))
        );
    }
}
