/*
 * Raises armor stats and keeps the Etherium shield armed over a wider range of health. tick()
 * reads the player's IEtheriumShieldData capability. When that capability's tick is at or below 0,
 * it compares health over max health with 1.5 times the configured threshold multiplier, and sets
 * the tick to 40 on a match. applyAttributes() adds three modifiers to the bundle passed in by the
 * NightCube handler. The hurt hook takes no action.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import auviotre.enigmatic.addon.contents.objects.etheriumSheild.EtheriumShieldCapability;
import auviotre.enigmatic.addon.contents.objects.etheriumSheild.IEtheriumShieldData;
import auviotre.enigmatic.addon.handlers.SuperAddonHandler;

import com.aizistral.enigmaticlegacy.config.EtheriumConfigHandler;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 以太核心 (Etherium Core) NightCube content.
 *
 * Effects:
 * - Adds +50% to Etherium shield threshold (via capability tick)
 * - +20% armor
 * - +40% armor toughness
 * - +0.5 knockback resistance
 */
public class EtheriumCoreContent implements INightCubeContent {

    public static final EtheriumCoreContent INSTANCE = new EtheriumCoreContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // This item is matched under the enigmaticaddons namespace, not enigmaticlegacy.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "etherium_core"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Drive the Etherium shield capability: set tick = 40 while the
        // health ratio is within 1.5x the shield threshold.
        LazyOptional<IEtheriumShieldData> shieldData = SuperAddonHandler.getCapability(
                player, EtheriumShieldCapability.ETHERIUM_SHIELD_DATA);

        // When the capability is absent, nothing happens.
        shieldData.ifPresent(cap -> {
            // Rearms only once the stored tick is at or below 0, so a running value is not reset
            // to 40 on every call.
            if (cap.getTick() <= 0) {
                double threshold = EtheriumConfigHandler.instance()
                        .getShieldThreshold(player)
                        .asMultiplier();
                double hpRatio = player.m_21223_() / player.m_21233_();
                // A threshold of 0.4 gives a 0.6 cutoff: 12 of 20 health (ratio 0.6) sets the
                // tick, while 13 of 20 (0.65) does not.
                if (hpRatio <= threshold * 1.5) {
                    cap.setTick(40);
                }
            }
        });
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // MULTIPLY_BASE adds a fraction of the base value: a base of 10 gains 2 here, and gains 4
        // at 0.4 on the next line.
        bundle.add(Attributes.f_22284_, 0.2, AttributeModifier.Operation.MULTIPLY_BASE);
        bundle.add(Attributes.f_22285_, 0.4, AttributeModifier.Operation.MULTIPLY_BASE);
        // ADDITION adds a flat 0.5 to f_22278_.
        bundle.add(Attributes.f_22278_, 0.5, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Lists the shield row and two armor rows; the f_22278_ bonus has no row.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("以太核心").m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD),
                Component.m_237113_("• 提高50%以太护盾阈值").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 护甲值+20%").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 盔甲韧性+40%").m_130940_(ChatFormatting.GOLD));
    }

}
