/*
 * Each living tick on a player, adds up the Bulwark levels on equipped robes, Ruby Rings and Jade
 * Amulets and maps the total through a saturating curve into an additive modifier on
 * SERVANT_DAMAGE_REDUCTION_RATIO. Unlike the other enchantment handlers, there is no per-item cap;
 * the curve keeps the result below the configured maximum when halfLevel is positive. The modifier
 * is rebuilt every tick from the current gear under the fixed BULWARK_UUID.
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
public class BulwarkEnchantment {

    /**
     * Public, so other code can refer to this modifier by the same identity.
     */
    public static final UUID BULWARK_UUID =
            UUID.fromString("b75e5025-bb44-4b91-9101-8e2a96a500d7");

    @SubscribeEvent
    public static void onPlayerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        AttributeInstance attr = player.m_21051_(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get());
        if (attr == null) return;

        int level = 0;

        // Robe levels are summed with no item-type check and no per-item cap.
        for (ItemStack robe : CuriosHelper.getEquippedRobes(player)) {
            level += EnchantmentHelper.m_44843_(ModEnchantments.BULWARK.get(), robe);
        }
        for (ItemStack ring : CuriosHelper.getEquippedRings(player)) {
            if (ring.m_41720_() instanceof RubyRingItem) {
                level += EnchantmentHelper.m_44843_(ModEnchantments.BULWARK.get(), ring);
            }
        }
        for (ItemStack amulet : CuriosHelper.getEquippedAmulets(player)) {
            if (amulet.m_41720_() instanceof JadeAmuletItem) {
                level += EnchantmentHelper.m_44843_(ModEnchantments.BULWARK.get(), amulet);
            }
        }

        // This is called before the level test, so a tick with no Bulwark still passes this UUID
        // here and then adds nothing.
        attr.m_22120_(BULWARK_UUID);

        if (level > 0) {
            // Both config values are read only when some Bulwark is present.
            double maxReduction = Config.BULWARK.bulwarkMaxReduction.get();
            double halfLevel = Config.BULWARK.bulwarkHalfLevel.get();

            // The value is max·L/(halfLevel+L). It reaches half of max when L equals halfLevel and
            // approaches max as L grows. For example, with max 0.5 and halfLevel 4, L = 4 gives
            // 0.25 and L = 12 gives 0.375.
            double value = (maxReduction * level) / (halfLevel + level);

            attr.m_22118_(new AttributeModifier(
                    BULWARK_UUID,
                    "Bulwark damage reduction",
                    value,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }
}
