/*
 * A rare jade curio that ties a servant final-damage bonus to how much curse the wearer carries,
 * measured by JadeAttunement.getCurse. sync passes that value through umbraDamageFraction and
 * writes the result as an ADDITION modifier on SERVANT_FINAL_DAMAGE_MULTIPLIER under the UMBRA
 * UUID. clear writes zero to the same slot. The tooltip has the same structure as the other jades:
 * the configured rate per curse while shift is held, then the current bonus if this kind is worn,
 * then the shared exclusivity footer.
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

public class UmbraJadeItem extends AbstractJadeItem {

    public UmbraJadeItem() {
        super(new Item.Properties().m_41497_(Rarity.RARE));
    }

    @Override
    protected JadeAttunement.Kind kind() {
        return JadeAttunement.Kind.UMBRA;
    }

    @Override
    protected void sync(Player player) {
        // The value is derived again from the current curse on each sync, so it follows changes
        // without any cached state.
        double value = JadeAttunement.umbraDamageFraction(JadeAttunement.getCurse(player));
        JadeAttunement.syncModifier(player,
                (Attribute) ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                JadeAttunement.uuidFor(JadeAttunement.Kind.UMBRA),
                "umbra_jade_servant_damage",
                value,
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    protected void clear(Player player) {
        // The UMBRA UUID and name must match sync so that this zero lands on the modifier sync
        // created and not on a new one.
        JadeAttunement.syncModifier(player,
                (Attribute) ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                JadeAttunement.uuidFor(JadeAttunement.Kind.UMBRA),
                "umbra_jade_servant_damage",
                0.0D,
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        Player player = getClientPlayerOrNull();

        voidLine(tooltip);

        if (hasShiftDown()) {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.umbra.trait",
                    gold(percent(Config.JADE_ATTUNEMENT.curseDamagePercentPerCurse.get()))));
            voidLine(tooltip);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.umbra.desc1"));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.umbra.desc2"));
        } else {
            appendShiftHint(tooltip);
        }

        // The current bonus block needs both a client player and an equipped jade of this kind.
        if (player != null && JadeAttunement.isEquipped(player, kind())) {
            voidLine(tooltip);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.current_title"));
            // The fraction times 100 matches the percent scale of the config rate; for example,
            // 0.08 becomes 8.
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.current_trait",
                    gold(percent(JadeAttunement.umbraDamageFraction(JadeAttunement.getCurse(player)) * 100.0D))));
        }

        voidLine(tooltip);
        appendExclusiveFooter(tooltip, player);
    }
}
