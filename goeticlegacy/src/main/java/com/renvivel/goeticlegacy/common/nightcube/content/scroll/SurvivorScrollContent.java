/*
 * Survivor scroll content, matched to an item in another mod's namespace, that grants flat armor
 * and toughness bonuses and reduces damage from three damage types. Unlike the night scroll, it
 * makes no night check and returns false for requireCursed, so its effects do not depend on time
 * of day. Config.SURVIVOR_SCROLL supplies both the effect values and the tooltip numbers.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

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

public class SurvivorScrollContent implements INightCubeContent {
    public static final SurvivorScrollContent INSTANCE = new SurvivorScrollContent();
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "survivor_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // The registry may return no key for the item, so the null check must come before the
        // comparison.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean requireCursed() {
        // Returns false, where the night scroll returns true.
        return false;
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // Adds the configured armor and toughness bonuses as flat additions to the shared bundle
        // on every call, with no condition.
        bundle.add(Attributes.f_22284_, Config.SURVIVOR_SCROLL.armorBonus.get(), AttributeModifier.Operation.ADDITION);
        bundle.add(Attributes.f_22285_, Config.SURVIVOR_SCROLL.toughnessBonus.get(), AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Only two vanilla damage types and the mod's spear type are scaled; any other source
        // passes unchanged. A multiplier of 0.75 turns a 12-point hit into 9.
        if (event.getSource().m_276093_(DamageTypes.f_268464_) || event.getSource().m_276093_(DamageTypes.f_268566_) || event.getSource().m_276093_(ModDamageTypes.SPEAR)) {
            event.setAmount(event.getAmount() * Config.SURVIVOR_SCROLL.meleeDamageMultiplier.get().floatValue());
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The reduction is one minus the multiplier, truncated by the int cast, so 0.75 shows 25.
        // Armor and toughness use Math.round instead, so 2.5 shows 3.
        int reductionPct = (int) ((1.0 - Config.SURVIVOR_SCROLL.meleeDamageMultiplier.get()) * 100);
        int armor = (int) Math.round(Config.SURVIVOR_SCROLL.armorBonus.get());
        int tough = (int) Math.round(Config.SURVIVOR_SCROLL.toughnessBonus.get());
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.survivor.title"),
                Component.m_237110_("nightcube.scrow.survivor.line1",
                        Component.m_237113_(reductionPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scrow.survivor.line2",
                        Component.m_237113_("" + armor).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scrow.survivor.line3",
                        Component.m_237113_("" + tough).m_130940_(ChatFormatting.GOLD))
        );
    }
}
