/*
 * Night Cube spellstone content for the enigmaticlegacy the_cube item, shared as one INSTANCE
 * registered with NightCubeContentHandler. Every tick it removes each active effect on the player
 * except those for which m_19486_ returns true and those isBypassEffect accepts. onPlayerHurt
 * cancels hits of at least ten times max health, and gives a lethal hit a 35% chance to be
 * cancelled with a heal of 5% of max health. applyAttributes adds nothing.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class TheCubeContent implements INightCubeContent {
    public static final TheCubeContent INSTANCE = new TheCubeContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    /**
     * Exempts effects by registry id so that tick keeps them; an unregistered effect with a null
     * id is not exempt, and further exemptions are added as more case labels.
     */
    private static boolean isBypassEffect(MobEffect effect) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (id == null) return false;
        return switch (id.toString()) {
            case "cataclysm:ghost_sickness" -> true;
            default -> false;
        };
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_cube"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Collecting first and removing afterwards keeps the effect collection unchanged while it
        // is being iterated.
        List<MobEffectInstance> toRemove = new ArrayList<>();
        for (MobEffectInstance effect : player.m_21220_()) {
            if (effect.m_19544_().m_19486_() || isBypassEffect(effect.m_19544_())) {
                continue;
            }
            toRemove.add(effect);
        }
        for (MobEffectInstance effect : toRemove) {
            player.m_21195_(effect.m_19544_());
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        float damage = event.getAmount();
        float maxHp = player.m_21233_();

        // 大于十倍最大生命值的伤害被无效化
        if (damage >= maxHp * 10.0f) {
            // There is no return after cancelling, so the lethal check below still runs and may
            // also heal.
            event.setCanceled(true);
        }

        // 致命伤害时有35%几率免死并回复少量生命
        float nextHp = player.m_21223_() - damage;
        // Example: 6 health taking 8 damage gives nextHp -2, which is lethal; a random float of
        // 0.35 or less then cancels the hit and heals 5% of max, 1.0 at max 20. Damage exactly
        // equal to current health also counts, since 0 qualifies.
        if (nextHp <= 0.0f && player.m_9236_().m_213780_().m_188501_() <= 0.35f) {
            event.setCanceled(true);
            float heal = player.m_21233_() * 0.05f;
            player.m_5634_(heal);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("非欧立方").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                Component.m_237113_("• 免疫所有负面效果").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 大于你最大生命值十倍").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("  的所有伤害会被无效化").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 受到致命伤害时35%几率触发免死").m_130940_(ChatFormatting.GOLD)
        );
    }
}
