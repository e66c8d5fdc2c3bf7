/*
 * Handles one night cube item for the spellstone slot. matches picks out the item by its exact
 * registry id; applyAttributes adds two flat bonuses to the bundle the caller passes; onPlayerHurt
 * shrinks incoming hits of two damage types; and appendTooltip writes its lines under the
 * spellstone section. register passes the shared INSTANCE to NightCubeContentHandler. The class
 * keeps no per-player fields and tick does nothing, so all its work happens in those hooks.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 星云之眼 - Enigmatic Legacy 法术石
 *
 * 效果：
 * - 增加30%魔法伤害（所有巫法伤害）
 * - 增加2tick魔法伤害无敌帧削减
 * - 降低受到的魔法伤害
 */
public class EyeOfNebulaContent implements INightCubeContent {

    /**
     * One shared object is enough because the class has no fields besides this one, so the same
     * instance can be registered and used for any player.
     */
    public static final EyeOfNebulaContent INSTANCE = new EyeOfNebulaContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // A null key is treated as no match, so an item without a registry key can never count as
        // this spellstone.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "eye_of_nebula"));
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
     * Both values go into the bundle with ADDITION, so they are flat amounts, 0.3 and 2.0, not
     * percentages of the current value.
     */
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle attributesToAdd) {
        // +30% 魔法伤害
        attributesToAdd.add(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), 0.3,
                AttributeModifier.Operation.ADDITION);
        // +2tick 魔法无敌帧削减
        attributesToAdd.add(ModAttributes.MAGIC_INVUL_REDUCTION.get(), 2.0,
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 魔法伤害抗性：受到的魔法伤害乘以0.45
        if (event.getSource().m_276093_(DamageTypes.f_268515_)
                || event.getSource().m_276093_(DamageTypes.f_268530_)) {
            // Only hits whose source matches one of the two damage types above are scaled; all
            // other damage passes through unchanged. For example, a 10-point hit becomes 4.5.
            event.setAmount(event.getAmount() * 0.45F);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The header and the three effect lines all go into the spellstone section, in the order
        // given.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("星云之眼").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                Component.m_237113_("• 增加30%魔法伤害（所有巫法伤害）").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 增加2tick魔法伤害无敌帧削减").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 增加65%魔法伤害抗性").m_130940_(ChatFormatting.GRAY)
        );
    }
}
