/*
 * Handles one spellstone-slot night cube item. It recognises its item by registry id, adds two
 * flat +8 attribute bonuses through applyAttributes, and reduces incoming hits of two damage types
 * in onPlayerHurt. register hands the shared INSTANCE to NightCubeContentHandler. tick does
 * nothing, and appendTooltip lists the same effects under the spellstone section.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 魔像之心 - Enigmatic Legacy 法术石
 *
 * 效果：
 * - 受到的近战伤害减少25%
 * - 增加8护甲和盔甲韧性
 */
public class GolemHeartContent implements INightCubeContent {

    public static final GolemHeartContent INSTANCE = new GolemHeartContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Both the namespace and the path must match exactly; a null key counts as no match.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "golem_heart"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // 无需周期性逻辑
    }

    /**
     * Both bonuses use ADDITION, so they add a flat 8 points each, not a percentage.
     */
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle attributesToAdd) {
        // +8 护甲
        attributesToAdd.add(Attributes.f_22284_, 8.0, AttributeModifier.Operation.ADDITION);
        // +8 盔甲韧性
        attributesToAdd.add(Attributes.f_22285_, 8.0, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 近战伤害减少25%
        if (event.getSource().m_276093_(DamageTypes.f_268464_)
                || event.getSource().m_276093_(DamageTypes.f_268566_)) {
            // Keeps three quarters of the hit, so 12 damage becomes 9. Damage of any other type is
            // not changed.
            event.setAmount(event.getAmount() * 0.75F);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The header is gold and bold, and the three effect lines are gray, all in the spellstone
        // section.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("魔像之心").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("• 受到的近战伤害减少25%").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 护甲值+8").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 盔甲韧性+8").m_130940_(ChatFormatting.GRAY)
        );
    }
}
