/*
 * Gives frost effects to the wearer's attacks and to the wearer's summoned servants. Every 20
 * ticks, tick gives each servant from GoetyServantHelper a short effect. Servants of the frost
 * affinity also get two attribute modifiers with fixed UUIDs. Both hurt hooks call applyFreezing
 * and then tryHardFreeze, and differ only in how much they raise one damage type. applyAttributes
 * adds one potency bonus to the bundle.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.init.ModAttributes;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.ServantAffinity;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The only fields are the shared INSTANCE and two constant UUIDs, so one object can serve every
 * caller without per-player state.
 */
public class ForgottenIceContent implements INightCubeContent {

    public static final ForgottenIceContent INSTANCE = new ForgottenIceContent();

    // 固定 UUID（Forge 属性修饰符，跨 tick 稳定匹配）
    private static final UUID FROST_DAMAGE_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000001");
    private static final UUID FROST_RESIST_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000002");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "forgotten_ice"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // The servant pass runs only when the player's f_19797_ counter is a multiple of 20, for
        // example on 40 and 60 but not 41. The effect lasts 40 ticks, so it is renewed before it
        // can run out between passes.
        if (player.f_19797_ % 20 != 0) return;

        // 所有召唤物获得寒蔽效果
        for (Summoned servant : GoetyServantHelper.getServants(player)) {
            servant.m_7292_(new MobEffectInstance(GoetyEffects.CHILL_HIDE.get(), 40, 2, true, false));

            // Only servants that pass the frost-affinity check get the attribute modifiers; all
            // other servants keep just the effect.
            if (isFrostServant(servant)) {
                // 冰霜仆从额外强化
                AttributeInstance dmg = servant.m_21051_(Attributes.f_22281_);
                // If the servant has no instance of this attribute, the damage bonus is skipped,
                // and the armor step below still runs.
                if (dmg != null) {
                    // This call takes the fixed UUID just before a new modifier with the same UUID
                    // is attached. Each 20-tick refresh therefore replaces the bonus instead of
                    // stacking another copy.
                    dmg.m_22120_(FROST_DAMAGE_UUID);
                    // With MULTIPLY_TOTAL and 0.60, the final value is scaled by 1.6, so a servant
                    // dealing 10 damage deals 16.
                    dmg.m_22118_(new AttributeModifier(
                            FROST_DAMAGE_UUID, "forgotten_ice_frost_damage", 0.60,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
                }

                AttributeInstance armor = servant.m_21051_(Attributes.f_22284_);
                if (armor != null) {
                    armor.m_22120_(FROST_RESIST_UUID);
                    // This is a flat +6 of armor, replaced each refresh through the same
                    // remove-then-add step as the damage modifier.
                    armor.m_22118_(new AttributeModifier(
                            FROST_RESIST_UUID, "forgotten_ice_frost_resist", 6.0,
                            AttributeModifier.Operation.ADDITION));
                }
            }

        }
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The hurt entity always gets freezing first. The damage may then be scaled, and the
        // hard-freeze roll comes last, so a failed roll still leaves the shorter freeze in place.
        LivingEntity target = event.getEntity();
        // 施加冰冻
        applyFreezing(target);
        // 冰冻伤害提高
        if (event.getSource().m_276093_(DamageTypes.f_268444_)) {
            // Only this damage type is raised: a 10-point hit becomes 14, and other damage types
            // are left as they are.
            event.setAmount(event.getAmount() * 1.40f);
        }
        // 概率造成硬冻结（15%）
        tryHardFreeze(target);
    }

    /**
     * Follows the same steps as onTargetHurt for hits made by servants, but with a smaller
     * multiplier, so a 10-point hit becomes 13.
     */
    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        applyFreezing(target);
        if (event.getSource().m_276093_(DamageTypes.f_268444_)) {
            event.setAmount(event.getAmount() * 1.30f);
        }
        tryHardFreeze(target);
    }

    private void applyFreezing(LivingEntity target) {
        // Each hit applies a new 60-tick instance at amplifier 0.
        target.m_7292_(new MobEffectInstance(GoetyEffects.FREEZING.get(), 60, 0));
    }

    private void tryHardFreeze(LivingEntity target) {
        // Succeeds when the drawn value is below 0.15, which is the 15% chance. On success it
        // applies a longer (100 ticks) and stronger (amplifier 2) freeze than applyFreezing, then
        // calls m_20334_ with 0, 0, 0.
        if (target.m_9236_().f_46441_.m_188501_() < 0.15f) {
            target.m_7292_(new MobEffectInstance(GoetyEffects.FREEZING.get(), 100, 2));
            target.m_20334_(0, 0, 0);
        }
    }

    /**
     * 判定冰霜类仆从
     */
    private boolean isFrostServant(Summoned servant) {
        // The frost rule lives in ServantAffinity.FROST, so tick does not test servant types here.
        return ServantAffinity.FROST.matches(servant);
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle attributesToAdd) {
        // +2 霜冻法术强效等级
        attributesToAdd.add(ModAttributes.FROST_POTENCY.get(), 2.0,
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Six effect lines follow the header, all in the spellstone section.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("忘却冰晶").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.m_237113_("• 仆从获得寒蔽效果").m_130940_(ChatFormatting.WHITE),
                Component.m_237113_("• 攻击附加冰冻效果").m_130940_(ChatFormatting.WHITE),
                Component.m_237113_("• 冰霜仆从大幅强化").m_130940_(ChatFormatting.WHITE),
                Component.m_237113_("• 冰冻伤害提高").m_130940_(ChatFormatting.WHITE),
                Component.m_237113_("• 攻击概率造成硬冻结").m_130940_(ChatFormatting.WHITE),
                Component.m_237113_("• +2霜冻法术强效等级").m_130940_(ChatFormatting.WHITE)
        );
    }
}
