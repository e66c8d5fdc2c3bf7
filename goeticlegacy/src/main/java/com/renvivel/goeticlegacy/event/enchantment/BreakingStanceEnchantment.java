/*
 * Each living tick on a player, adds up the Breaking Stance levels on equipped crowns, Ruby Rings
 * and Jade Amulets and turns the total into an additive modifier on SERVANT_INVUL_REDUCTION. Each
 * item's level is capped at the configured per-item maximum before it is added. Nothing carries
 * over between ticks: the level is counted again from the current gear, and the modifier is
 * rebuilt under one fixed UUID.
 */
package com.renvivel.goeticlegacy.event.enchantment;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.JadeAmuletItem;
import com.renvivel.goeticlegacy.common.item.curios.RubyRingItem;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.utils.query.CuriosHelper;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BreakingStanceEnchantment {
    /**
     * The same UUID is passed to m_22120_ and given to each new modifier, so every tick works on
     * one modifier identity.
     */
    private static final UUID UUID_BREAKING_STANCE = UUID.fromString("ec32bcd4-d759-498f-b5f7-313a14fb8620");

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        // Other living entities are ignored.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // If the player has no instance of this attribute, the tick ends before any levels are
        // counted.
        AttributeInstance attr = player.m_21051_(ModAttributes.SERVANT_INVUL_REDUCTION.get());
        if (attr == null) return;

        int level = 0;
        // This cap is read once per tick and applied to each item on its own. With a cap of 3, a
        // level 5 crown adds only 3.
        int maxPerItem = Config.BREAKING_STANCE.maxPerItemLevel.get();

        // Crowns count whatever their item type, while rings and amulets must pass a type check.
        for (ItemStack crown : CuriosHelper.getEquippedCrowns(player)) {
            level += Math.min(maxPerItem, EnchantmentHelper.m_44843_(ModEnchantments.BREAKING_STANCE.get(), crown));
        }
        for (ItemStack ring : CuriosHelper.getEquippedRings(player)) {
            // Only Ruby Rings count here. An enchanted ring of another kind adds nothing.
            if (ring.m_41720_() instanceof RubyRingItem) {
                level += Math.min(maxPerItem, EnchantmentHelper.m_44843_(ModEnchantments.BREAKING_STANCE.get(), ring));
            }
        }
        for (ItemStack amulet : CuriosHelper.getEquippedAmulets(player)) {
            if (amulet.m_41720_() instanceof JadeAmuletItem) {
                level += Math.min(maxPerItem, EnchantmentHelper.m_44843_(ModEnchantments.BREAKING_STANCE.get(), amulet));
            }
        }

        // This runs even when the level is 0, so a tick with no enchanted gear still reaches
        // m_22120_ and then skips the add below.
        attr.m_22120_(UUID_BREAKING_STANCE);
        if (level > 0) {
            // Each capped level adds 0.5. With a cap of 3, a level 2 crown plus a level 1 Ruby
            // Ring gives 3 × 0.5 = 1.5.
            attr.m_22118_(new AttributeModifier(
                    UUID_BREAKING_STANCE,
                    "Breaking Stance bonus",
                    level * 0.5,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }
}
