/*
 * A rare jade curio that scales a servant final-damage bonus with the wearer's luck. sync turns
 * the luck value into a fraction through JadeAttunement.lumenDamageFraction and writes it as an
 * ADDITION modifier on SERVANT_FINAL_DAMAGE_MULTIPLIER, keyed by the LUMEN UUID. clear writes the
 * same modifier with a value of zero. The tooltip shows the configured rate per luck point while
 * shift is held, and the wearer's current bonus when this jade is equipped.
 */
package com.renvivel.goeticlegacy.common.item.curios.jade;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class LumenJadeItem extends AbstractJadeItem {

    public LumenJadeItem() {
        super(new Item.Properties().m_41497_(Rarity.RARE));
    }

    @Override
    protected JadeAttunement.Kind kind() {
        return JadeAttunement.Kind.LUMEN;
    }

    @Override
    protected void sync(Player player) {
        // The bonus is recomputed from the current luck on every call, so a change in luck shows
        // up at the next sync.
        double value = JadeAttunement.lumenDamageFraction(JadeAttunement.getLuck(player));
        JadeAttunement.syncModifier(player,
                (Attribute) ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                JadeAttunement.uuidFor(JadeAttunement.Kind.LUMEN),
                "lumen_jade_servant_damage",
                value,
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    protected void clear(Player player) {
        // The same UUID and name as in sync address the same modifier slot, so writing zero
        // cancels the bonus sync applied.
        JadeAttunement.syncModifier(player,
                (Attribute) ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                JadeAttunement.uuidFor(JadeAttunement.Kind.LUMEN),
                "lumen_jade_servant_damage",
                0.0D,
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        Player player = getClientPlayerOrNull();

        voidLine(tooltip);

        if (hasShiftDown()) {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.lumen.trait",
                    gold(percent(Config.JADE_ATTUNEMENT.luckDamagePercentPerPoint.get()))));
            voidLine(tooltip);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.lumen.desc1"));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.lumen.desc2"));
        } else {
            appendShiftHint(tooltip);
        }

        // The live bonus is shown only when a client player exists and has a jade of this kind
        // equipped.
        if (player != null && JadeAttunement.isEquipped(player, kind())) {
            voidLine(tooltip);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.current_title"));
            // The fraction is multiplied by 100 because percent() takes a percent value, like the
            // config rate above; for example, 0.15 becomes 15.
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.current_trait",
                    gold(percent(JadeAttunement.lumenDamageFraction(JadeAttunement.getLuck(player)) * 100.0D))));
        }

        voidLine(tooltip);
        appendExclusiveFooter(tooltip, player);
    }
}
