/*
 * Cube book content for the enigmaticaddons false justice item. It adds 0.5 to the true damage
 * ratio attribute and halves damage in target hurt events, but only when
 * InventoryQueryUtils.hasBook also finds that same item on the player. Servant hurt events are
 * scaled up by half again with no condition.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.InventoryQueryUtils;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class FalseJusticeContent implements INightCubeContent {
    public static final FalseJusticeContent INSTANCE = new FalseJusticeContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Matching is by registry id alone; a null key never matches.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "false_justice"));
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
        // The attribute is added only on ticks that are multiples of 20; on the other 19 ticks
        // nothing goes into the bundle.
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        // Matching in the cube is not enough on its own: hasBook must also find the same id on the
        // player.
        if (InventoryQueryUtils.hasBook(player, ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "false_justice"))) {
            // ADDITION of 0.5, e.g. a ratio of 0 becomes 0.5.
            bundle.add(ModAttributes.TRUE_DAMAGE_RATIO.get(), 0.5, AttributeModifier.Operation.ADDITION);
        }
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if (InventoryQueryUtils.hasBook(player, ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "false_justice"))) {
            // Halves the hurt amount, e.g. 12 becomes 6.
            event.setAmount(event.getAmount() * 0.5F);
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        // No owner or entity check is made here, so the factor applies to every event the caller
        // routes to this method; e.g. 10 damage becomes 15.
        event.setAmount(event.getAmount() * 1.5F);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(
                NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("虚伪审判").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.m_237113_("• 若携带虚伪审判").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  玩家造成的伤害触及本质").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("• 仆从造成的伤害均为真实伤害").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("• 仆从受到的伤害增加50%").m_130940_(ChatFormatting.DARK_PURPLE)
        );
    }
}
