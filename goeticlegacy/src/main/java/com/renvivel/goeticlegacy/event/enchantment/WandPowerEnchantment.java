/*
 * Each living tick on a player, adds 0.05 per Wand Power level on each IWand held in either hand,
 * on Ruby Rings and on Jade Amulets. Each item's level is capped at the configured per-item
 * maximum first. The summed bonus is applied as an additive modifier on MAGIC_DAMAGE_MULTIPLIER,
 * under a UUID that is the same on every tick. The bonus is totalled before the attribute is
 * looked up.
 */
package com.renvivel.goeticlegacy.event.enchantment;

import com.Polarice3.Goety.api.items.magic.IWand;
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
public class WandPowerEnchantment {

    @SubscribeEvent
    public static void onPlayerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        double bonus = 0.0;
        // Each item's level is clamped to this value before it is scaled by 0.05.
        int maxPerItem = Config.WAND_POWER.maxPerItemLevel.get();

        // wands in hands
        for (ItemStack stack : new ItemStack[]{ player.m_21205_(), player.m_21206_() }) {
            // Main hand and off hand are checked in turn, so a wand in each hand both count. An
            // enchanted stack whose item is not an IWand adds nothing.
            if (stack.m_41720_() instanceof IWand) {
                // With a cap of 5, a level 3 main-hand wand adds 0.15. A level 2 Ruby Ring then
                // adds 0.10, for a total of 0.25.
                int level = Math.min(maxPerItem, EnchantmentHelper.m_44843_(ModEnchantments.WAND_POWER.get(), stack));
                if (level > 0) bonus += level * 0.05;
            }
        }

        // ruby rings
        for (ItemStack ring : CuriosHelper.getEquippedRings(player)) {
            if (ring.m_41720_() instanceof RubyRingItem) {
                int level = Math.min(maxPerItem, EnchantmentHelper.m_44843_(ModEnchantments.WAND_POWER.get(), ring));
                if (level > 0) bonus += level * 0.05;
            }
        }

        // jade amulets
        for (ItemStack amulet : CuriosHelper.getEquippedAmulets(player)) {
            if (amulet.m_41720_() instanceof JadeAmuletItem) {
                int level = Math.min(maxPerItem, EnchantmentHelper.m_44843_(ModEnchantments.WAND_POWER.get(), amulet));
                if (level > 0) bonus += level * 0.05;
            }
        }

        // This lookup comes after the summing, so a player without the attribute has the bonus
        // computed and then dropped.
        AttributeInstance attr = player.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (attr == null) return;

        // The UUID is parsed anew on each tick but from the same text, so m_22120_ and the new
        // modifier share one identity across ticks.
        UUID uuid = UUID.fromString("8103a8bd-ddd3-4de0-a180-10a014e549e2");
        attr.m_22120_(uuid);

        // When the bonus is zero, nothing is passed to m_22118_.
        if (bonus > 0) {
            attr.m_22118_(new AttributeModifier(
                    uuid,
                    "wand enchant bonus",
                    bonus,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }
}
