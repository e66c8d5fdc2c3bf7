/*
 * Defines a curio item that is created with fixed properties, always accepts being equipped from
 * use, and builds a tooltip. The tooltip method reads two config numbers, then adds either one
 * hold-shift line or the full active, passive and curse sections, and ends with the keybind line
 * in both cases.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class SculkHeartItem extends Item implements ICurioItem {

    public SculkHeartItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public int m_6473_() {
        return 15;
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Returns true for every slot context and stack, so this item never refuses the Curios
        // use-to-equip path.
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Config values must be Doubles or the cast fails. They are truncated for display, so 2.9
        // shows as 2.
        int unarmedDmg = Config.read(Config.ITEMS.sculkHeart.unarmedDamageBonus).intValue();
        // Read the same way as the damage bonus, so a config value of 12.5 becomes 12.
        int soulPct = Config.read(Config.ITEMS.sculkHeart.soulGainPercent).intValue();
        // The leading blank line is added before the shift check, so it appears in both branches.
        tooltip.add(Component.m_237113_(""));
        // Details are only shown on the client while shift is held
        boolean hideDetails = (level != null && !level.f_46443_) || !FMLEnvironment.dist.isClient() || !ClientDistUtil.hasShiftDown();
        if (hideDetails) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.holdShift"));
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.activeTitle"));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.activeDesc"));
            // Blank lines split the active section from its cooldown and the cooldown from the
            // passive section.
            tooltip.add(Component.m_237113_(""));
            // The cooldown shown is a fixed 4, not a config value.
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.sculkHeart.activeCooldown", 4)
                    .m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.passiveTitle"));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.passiveBlindness"));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.passiveSculk"));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.passiveWarden"));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.sculkHeart.passiveUnarmed", unarmedDmg)
                    .m_130940_(ChatFormatting.GOLD));
            // The percent sign is passed as its own argument so the translation decides where it
            // goes.
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.sculkHeart.passiveSoul", soulPct, "%")
                    .m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.curseXp"));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.sculkHeart.curseDeath"));
        }
        // This blank line and the keybind line are added after both branches, so they close every
        // tooltip.
        tooltip.add(Component.m_237113_(""));
        // The key is always shown as the literal K.
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.sculkHeart.keybind", "K")
                .m_130940_(ChatFormatting.GOLD));
    }
}
