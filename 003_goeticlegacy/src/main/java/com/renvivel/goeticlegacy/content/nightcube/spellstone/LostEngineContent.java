/*
 * Implements a night-cube spellstone effect for the enigmaticaddons lost_engine item, which
 * matches() recognises by registry key. applyAttributes() gives the player bonuses read from
 * LostEngine's configured modifiers, plus a flat storm potency bonus. onPlayerHurt() scales
 * incoming damage for four damage types. On calls where f_19797_ is a multiple of 20, tick()
 * reapplies four fixed-UUID modifiers to every golem servant and heals each golem by 2% of its
 * m_21233_. onRemoved() strips the same UUIDs again, so tick and onRemoved must share one UUID per
 * attribute.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import auviotre.enigmatic.addon.contents.items.LostEngine;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.golem.AbstractGolemServant;
import com.Polarice3.Goety.init.ModAttributes;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class LostEngineContent implements INightCubeContent {
    public static final LostEngineContent INSTANCE = new LostEngineContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    /**
     * Fixed ids let tick remove and re-add each golem modifier without piling up copies, and let
     * onRemoved find them. There is one id per attribute, and all four must stay distinct.
     */
    private static final UUID GOLEM_ARMOR_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final UUID GOLEM_TOUGHNESS_UUID = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");
    private static final UUID GOLEM_RESISTANCE_UUID = UUID.fromString("c3d4e5f6-a7b8-9012-cdef-123456789012");
    private static final UUID GOLEM_DAMAGE_UUID = UUID.fromString("d4e5f6a7-b8c9-0123-defa-234567890123");

    @Override
    public boolean matches(ItemStack stack) {
        var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "lost_engine"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SPELLSTONE; }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // The configured gravity value is negated before use. For example, a gravityModifier of
        // 0.2 becomes -0.2 under MULTIPLY_TOTAL, which multiplies the total by 0.8.
        bundle.add(ForgeMod.ENTITY_GRAVITY.get(), -LostEngine.gravityModifier.getValue(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        bundle.add(Attributes.f_22279_, LostEngine.speedModifier.getValue(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        bundle.add(Attributes.f_22285_, LostEngine.toughnessModifier.getValue(), AttributeModifier.Operation.ADDITION);
        bundle.add(Attributes.f_22278_, LostEngine.KRModifier.getValue(), AttributeModifier.Operation.ADDITION);
        // Uses ADDITION, so the storm potency bonus is a flat 2 and does not scale with the
        // current value.
        bundle.add(ModAttributes.STORM_POTENCY.get(), 2.0, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The first three damage types share the configured vulnerabilityModifier; for example,
        // with a factor of 1.5, 4 damage becomes 6. The fourth type is checked only when none of
        // the first three matched, and it doubles the damage: 6 becomes 12.
        if (event.getSource().m_276093_(DamageTypes.f_268515_)
                || event.getSource().m_276093_(DamageTypes.f_268493_)
                || event.getSource().m_276093_(DamageTypes.f_268482_)) {
            event.setAmount(event.getAmount() * (float) LostEngine.vulnerabilityModifier.getValue());
        } else if (event.getSource().m_276093_(DamageTypes.f_268450_)) {
            event.setAmount(event.getAmount() * 2.0f);
        }
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // The golem work below runs only on calls where f_19797_ is a multiple of 20.
        if (player.f_19797_ % 20 != 0) return;

        // Only AbstractGolemServant instances are changed; every other servant is skipped.
        for (Summoned servant : GoetyServantHelper.getServants(player)) {
            if (!(servant instanceof AbstractGolemServant golem)) continue;

            // Each attribute is handled by removing its modifier by UUID and then adding it again.
            // This lets the same modifier be reapplied on every pass without a second copy. A
            // golem that lacks the attribute is skipped.
            AttributeInstance armor = golem.m_21051_(Attributes.f_22284_);
            if (armor != null) {
                armor.m_22120_(GOLEM_ARMOR_UUID);
                // A value of 1.0 under MULTIPLY_TOTAL doubles the total; for example, 10 becomes
                // 20. The toughness modifier below works the same way.
                armor.m_22118_(new AttributeModifier(GOLEM_ARMOR_UUID,
                        "lost_engine_golem_armor", 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }

            AttributeInstance toughness = golem.m_21051_(Attributes.f_22285_);
            if (toughness != null) {
                toughness.m_22120_(GOLEM_TOUGHNESS_UUID);
                toughness.m_22118_(new AttributeModifier(GOLEM_TOUGHNESS_UUID,
                        "lost_engine_golem_toughness", 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }

            AttributeInstance kr = golem.m_21051_(Attributes.f_22278_);
            if (kr != null) {
                kr.m_22120_(GOLEM_RESISTANCE_UUID);
                // Uses ADDITION, so 0.5 is added as a flat amount rather than scaling the total.
                kr.m_22118_(new AttributeModifier(GOLEM_RESISTANCE_UUID,
                        "lost_engine_golem_kb_resistance", 0.5, AttributeModifier.Operation.ADDITION));
            }

            AttributeInstance damage = golem.m_21051_(Attributes.f_22281_);
            if (damage != null) {
                damage.m_22120_(GOLEM_DAMAGE_UUID);
                // A value of 0.5 under MULTIPLY_TOTAL multiplies the total by 1.5; for example, 8
                // becomes 12.
                damage.m_22118_(new AttributeModifier(GOLEM_DAMAGE_UUID,
                        "lost_engine_golem_damage", 0.5, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }

            // Heals only a golem for which m_21224_ is false and whose m_21223_ is below its
            // m_21233_. The amount is 2% of m_21233_, for example 2 when m_21233_ is 100.
            if (!golem.m_21224_() && golem.m_21223_() < golem.m_21233_()) {
                golem.m_5634_(golem.m_21233_() * 0.02f);
            }
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        // The golem modifiers are taken off by their fixed UUIDs, so golems lose the buffs with
        // the engine.
        for (Summoned servant : GoetyServantHelper.getServants(player)) {
            if (!(servant instanceof AbstractGolemServant golem)) continue;
            AttributeInstance armor = golem.m_21051_(Attributes.f_22284_);
            if (armor != null) armor.m_22120_(GOLEM_ARMOR_UUID);
            AttributeInstance toughness = golem.m_21051_(Attributes.f_22285_);
            if (toughness != null) toughness.m_22120_(GOLEM_TOUGHNESS_UUID);
            AttributeInstance kr = golem.m_21051_(Attributes.f_22278_);
            if (kr != null) kr.m_22120_(GOLEM_RESISTANCE_UUID);
            AttributeInstance damage = golem.m_21051_(Attributes.f_22281_);
            if (damage != null) damage.m_22120_(GOLEM_DAMAGE_UUID);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Adds the lines under the SPELLSTONE section. Keep the text in step with applyAttributes,
        // onPlayerHurt and tick when those change.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("失落引擎").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("• 降低重力，提升移速").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 提升盔甲韧性与击退抗性").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 受到魔法/凋零/龙息伤害时易伤").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• 受到闪电伤害时大幅易伤").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• +2风暴法术强效等级").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 傀儡仆从：护甲、韧性、抗性与伤害大幅提升").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• 傀儡仆从：每秒自动回复少量生命值").m_130940_(ChatFormatting.AQUA)
        );
    }
}
