/*
 * Confluent jade. When active, sync sets a servant final-damage modifier on the player from
 * getLuck and getCurse, then copies a config ratio of the player's curio attack and health
 * modifiers onto each IServant servant; clear removes both. The tooltip shows config coefficients
 * when shift is held, and current values when the client player has the jade equipped. Those
 * current values come from a static cache shared by every instance, rescanned when the player
 * changes or 20 ticks pass.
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
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 聚合翡翠
 */
public class ConfluentJadeItem extends AbstractJadeItem {
    /**
     * Tooltip cache: the scanned bonuses, the player UUID they belong to and the f_19797_ value at
     * scan time. It is static, so all instances and all tooltips share one entry.
     */
    private static UUID cachedPlayerId;
    /**
     * Long.MIN_VALUE is never subtracted from: cachedBonuses starts null, so the null check
     * short-circuits before the tick difference until both fields are set together.
     */
    private static long cachedTick = Long.MIN_VALUE;
    private static JadeAttunement.CurioBonuses cachedBonuses;

    public ConfluentJadeItem() {
        super(new Item.Properties().m_41497_(Rarity.EPIC));
    }

    @Override
    protected JadeAttunement.Kind kind() {
        return JadeAttunement.Kind.CONFLUENT;
    }

    @Override
    protected void sync(Player player) {
        // The result is a fraction, not a percent. Example: luck 4 at 5 per point, curse 2 at 10
        // per curse and multiplier 1.5 give (0.2 + 0.2) * 1.5 = 0.6.
        double fraction = JadeAttunement.confluentDamageFraction(
                JadeAttunement.getLuck(player),
                JadeAttunement.getCurse(player));
        // Goes onto the player under the CONFLUENT UUID as ADDITION; syncModifier skips the write
        // if the amount is unchanged.
        JadeAttunement.syncModifier(player, (Attribute) ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                JadeAttunement.uuidFor(JadeAttunement.Kind.CONFLUENT),
                "confluent_jade_servant_damage", fraction, AttributeModifier.Operation.ADDITION);

        // The server path scans fresh each interval and does not use the tooltip cache.
        JadeAttunement.CurioBonuses bonuses = JadeAttunement.scanCurioBonuses(player);
        applyToServants(player, bonuses);
    }

    @Override
    protected void clear(Player player) {
        // Passing 0.0 makes syncModifier remove the modifier, so the name and operation here do
        // not matter.
        JadeAttunement.syncModifier(player, (Attribute) ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                JadeAttunement.uuidFor(JadeAttunement.Kind.CONFLUENT),
                "confluent_jade_servant_damage", 0.0, AttributeModifier.Operation.ADDITION);
        // Uses the same IServant filter as applyToServants, so exactly the servants that could
        // have received bonuses are cleared.
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            if (!(servant instanceof IServant)) {
                continue;
            }
            JadeAttunement.clearBonusesFromServant(servant);
        }
    }

    private static void applyToServants(Player player, JadeAttunement.CurioBonuses bonuses) {
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            if (!(servant instanceof IServant)) {
                continue;
            }
            JadeAttunement.applyBonusesToServant(servant, bonuses);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        Player player = getClientPlayerOrNull();

        double attackRatio = Config.JADE_ATTUNEMENT.attackDamageToServantRatio.get();
        double healthRatio = Config.JADE_ATTUNEMENT.maxHealthToServantRatio.get();

        voidLine(tooltip);

        if (hasShiftDown()) {
            // Coefficients shown are percent per point scaled by confluentMultiplier: 5 per luck
            // with multiplier 1.5 shows 7.5%.
            double luckCoefficient = Config.JADE_ATTUNEMENT.luckDamagePercentPerPoint.get()
                    * Config.JADE_ATTUNEMENT.confluentMultiplier.get();
            double curseCoefficient = Config.JADE_ATTUNEMENT.curseDamagePercentPerCurse.get()
                    * Config.JADE_ATTUNEMENT.confluentMultiplier.get();
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.confluent.per_point"));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.confluent.trait",
                    gold(joinPercent(luckCoefficient, curseCoefficient))));
            voidLine(tooltip);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.confluent.desc_convert1"));
            // Config ratios are fractions, so a ratio of 0.25 displays as 25.0%.
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.confluent.desc_convert2",
                    gold(joinPercent(attackRatio * 100.0, healthRatio * 100.0))));
        } else {
            appendShiftHint(tooltip);
        }

        // CONFLUENT has top priority, so being equipped here also means being active.
        if (player != null && JadeAttunement.isEquipped(player, kind())) {
            double damagePercent = JadeAttunement.confluentDamageFraction(
                    JadeAttunement.getLuck(player),
                    JadeAttunement.getCurse(player)) * 100.0;
            // Read through getCachedBonuses, so the shown values can lag the worn curios by up to
            // 20 ticks.
            JadeAttunement.CurioBonuses bonuses = getCachedBonuses(player);
            voidLine(tooltip);
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.current_title"));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.current_trait",
                    gold(percent(damagePercent))));
            appendCurrentTrait(tooltip, "tooltip.goeticlegacy.jade.current_trait",
                    bonuses.attackAddition * attackRatio, AbstractJadeItem::amount);
            // Base and total multipliers are summed before scaling: base 0.1 and total 0.2 at
            // ratio 0.5 show 0.3 * 0.5 * 100 = 15.0%.
            appendCurrentTrait(tooltip, "tooltip.goeticlegacy.jade.current_trait",
                    (bonuses.attackMultiplyBase + bonuses.attackMultiplyTotal) * attackRatio * 100.0,
                    AbstractJadeItem::percent);
            appendCurrentTrait(tooltip, "tooltip.goeticlegacy.jade.current_trait_health",
                    bonuses.healthAddition * healthRatio, AbstractJadeItem::amount);
            appendCurrentTrait(tooltip, "tooltip.goeticlegacy.jade.current_trait_health",
                    (bonuses.healthMultiplyBase + bonuses.healthMultiplyTotal) * healthRatio * 100.0,
                    AbstractJadeItem::percent);
        }

        voidLine(tooltip);
        appendExclusiveFooter(tooltip, player);
    }

    private static void appendCurrentTrait(List<Component> tooltip, String key, double value,
                                           DoubleFunction<String> formatter) {
        // Only an exact 0.0 is skipped, so a tiny non-zero value still prints a "0.0" line.
        if (value == 0.0) {
            return;
        }
        tooltip.add(Component.m_237110_(key, gold(formatter.apply(value))));
    }

    private static String joinPercent(double first, double second) {
        // Values within 0.05 print once: 7.5 and 7.52 give "7.5%", while 7.5 and 10 give "7.5% /
        // 10.0%".
        if (Math.abs(first - second) < 0.05) {
            return percent(first);
        }
        return percent(first) + " / " + percent(second);
    }

    private static JadeAttunement.CurioBonuses getCachedBonuses(Player player) {
        long tick = player.f_19797_;
        // Rescans when nothing is cached, when a different player UUID asks, or when at least 20
        // ticks have passed. If f_19797_ is below cachedTick, the difference is negative and the
        // old entry is kept.
        if (cachedBonuses == null
                || !player.m_20148_().equals(cachedPlayerId)
                || tick - cachedTick >= 20L) {
            cachedBonuses = JadeAttunement.scanCurioBonuses(player);
            cachedPlayerId = player.m_20148_();
            cachedTick = tick;
        }
        return cachedBonuses;
    }
}
