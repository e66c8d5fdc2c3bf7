/*
 * Confluent Jade. While active, it sets a servant final-damage modifier computed from the player's
 * luck and curse, and copies the player's curio stat bonuses onto each owned IServant. Clear sets
 * that modifier to 0 and strips the bonuses. The tooltip shows configured coefficients while shift
 * is held. When the client player has the Jade equipped, it also shows current values, drawn from
 * a static curio-scan cache that refreshes every 20 ticks.
 */
package com.renvivel.goeticlegacy.common.item.curios.jade;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.List;
import java.util.UUID;
import java.util.function.DoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ConfluentJadeItem extends AbstractJadeItem {

    /**
     * Tooltip-only cache shared by all instances. It records which player was scanned and the tick
     * of the scan, and holds the result.
     */
    private static @Nullable UUID cachedPlayerId;
    private static long cachedTick = Long.MIN_VALUE;
    private static JadeAttunement.CurioBonuses cachedBonuses;

    public ConfluentJadeItem() {
        super(new Properties().m_41497_(Rarity.EPIC));
    }

    @Override
    protected JadeAttunement.Kind kind() {
        return JadeAttunement.Kind.CONFLUENT;
    }

    @Override
    protected void sync(Player player) {
        double fraction = JadeAttunement.confluentDamageFraction(JadeAttunement.getLuck(player), JadeAttunement.getCurse(player));
        // The same per-kind UUID and name are passed in clear with amount 0.0, so sync and clear
        // address one modifier.
        JadeAttunement.syncModifier(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), JadeAttunement.uuidFor(JadeAttunement.Kind.CONFLUENT), "confluent_jade_servant_damage", fraction, AttributeModifier.Operation.ADDITION);

        // sync scans fresh each time. The cache below is used only for tooltips.
        JadeAttunement.CurioBonuses bonuses = JadeAttunement.scanCurioBonuses(player);
        applyToServants(player, bonuses);
    }

    @Override
    protected void clear(Player player) {
        JadeAttunement.syncModifier(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), JadeAttunement.uuidFor(JadeAttunement.Kind.CONFLUENT), "confluent_jade_servant_damage", 0.0, AttributeModifier.Operation.ADDITION);
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            // Entities returned by the helper that are not IServant are skipped, matching
            // applyToServants.
            if (!(servant instanceof IServant)) continue;
            JadeAttunement.clearBonusesFromServant(servant);
        }
    }

    private static void applyToServants(Player player, JadeAttunement.CurioBonuses bonuses) {
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            if (!(servant instanceof IServant)) continue;
            JadeAttunement.applyBonusesToServant(servant, bonuses);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        Player player = getClientPlayerOrNull();
        // Each ratio is a fraction read once and used both in the shift text and in the current
        // values.
        double attackRatio = Config.read(Config.ITEMS.jadeAttunement.attackDamageToServantRatio);
        double healthRatio = Config.read(Config.ITEMS.jadeAttunement.maxHealthToServantRatio);

        voidLine(tooltip);
        if (hasShiftDown()) {
            // Each per-point rate is scaled by the confluent multiplier. For example, 2.0 × 1.5 =
            // 3.0 is shown as "3.0%".
            double luckCoefficient = Config.read(Config.ITEMS.jadeAttunement.luckDamagePercentPerPoint) * Config.read(Config.ITEMS.jadeAttunement.confluentMultiplier);
            double curseCoefficient = Config.read(Config.ITEMS.jadeAttunement.curseDamagePercentPerCurse) * Config.read(Config.ITEMS.jadeAttunement.confluentMultiplier);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.confluent.per_point"));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.confluent.trait", gold(joinPercent(luckCoefficient, curseCoefficient))));
            voidLine(tooltip);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.confluent.desc_convert1"));
            // The fractions are shown as percentages. For example, 0.25 becomes "25.0%".
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.confluent.desc_convert2", gold(joinPercent(attackRatio * 100.0, healthRatio * 100.0))));
        } else {
            appendShiftHint(tooltip);
        }

        // Requires equipped rather than active, so current values appear even while the Jade is
        // not in effect.
        if (player != null && JadeAttunement.isEquipped(player, kind())) {
            // Fraction converted to percent. For example, 0.125 shows as "+12.5%".
            double damagePercent = JadeAttunement.confluentDamageFraction(JadeAttunement.getLuck(player), JadeAttunement.getCurse(player)) * 100.0;
            JadeAttunement.CurioBonuses bonuses = getCachedBonuses(player);
            voidLine(tooltip);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.current_title"));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.current_trait", gold(signed(damagePercent, ConfluentJadeItem::percent))));
            // Each converted bonus is the player's bonus times the matching ratio. For example, an
            // attack addition of 4.0 at ratio 0.5 shows "+2.0".
            appendCurrentTrait(tooltip, "tooltip.goeticlegacy.jade.current_trait", bonuses.attackAddition * attackRatio, ConfluentJadeItem::amount);
            // Base and total multipliers are summed, then scaled. For example, (0.1 + 0.2) × 0.5 ×
            // 100 = 15.0 shows "+15.0%".
            appendCurrentTrait(tooltip, "tooltip.goeticlegacy.jade.current_trait", (bonuses.attackMultiplyBase + bonuses.attackMultiplyTotal) * attackRatio * 100.0, ConfluentJadeItem::percent);
            appendCurrentTrait(tooltip, "tooltip.goeticlegacy.jade.current_trait_health", bonuses.healthAddition * healthRatio, ConfluentJadeItem::amount);
            appendCurrentTrait(tooltip, "tooltip.goeticlegacy.jade.current_trait_health", (bonuses.healthMultiplyBase + bonuses.healthMultiplyTotal) * healthRatio * 100.0, ConfluentJadeItem::percent);
        }

        voidLine(tooltip);
        appendExclusiveFooter(tooltip, player);
    }

    private static void appendCurrentTrait(List<Component> tooltip, String key, double value, DoubleFunction<String> formatter) {
        // Only an exact zero is hidden. Negative values are still listed.
        if (value == 0.0) return;
        tooltip.add(Component.m_237110_(key, gold(signed(value, formatter))));
    }

    private static String joinPercent(double first, double second) {
        // Values closer than 0.05 print as one percentage. For example, 3.0 and 3.04 give "3.0%",
        // while 3.0 and 4.5 give "3.0% / 4.5%".
        if (Math.abs(first - second) < 0.05) return percent(first);
        return percent(first) + " / " + percent(second);
    }

    private static JadeAttunement.CurioBonuses getCachedBonuses(Player player) {
        long tick = player.f_19797_;
        // A recreated player entity restarts its tick count, so a tick behind the cached one also refreshes
        if (cachedBonuses == null || !player.m_20148_().equals(cachedPlayerId) || tick < cachedTick || tick - cachedTick >= 20) {
            cachedBonuses = JadeAttunement.scanCurioBonuses(player);
            cachedPlayerId = player.m_20148_();
            cachedTick = tick;
        }
        return cachedBonuses;
    }
}
