/*
 * Spellstone entry that strengthens a player's servants with cold and adds freeze and stun effects
 * to hits. Every 20 ticks, tick walks the servant list from GoetyServantHelper. It refreshes a
 * short Chill Hide effect on each IServant, and servants the FROST affinity accepts also get four
 * attribute modifiers keyed by fixed UUIDs. onRemoved removes those same UUIDs again. Hits by the
 * player only roll for a stun. Hits by servants always apply Freezing, scale freeze damage and
 * then roll for a stun too. The UUID constants are the only link between adding and removing, so
 * both paths must use the same values.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.ServantAffinity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 【久远之冰】
 * 统计：仆从获得 Chill Hide（寒冷遮蔽）；
 *       冰系仆从额外获得：攻击力提升、护甲与护甲韧性提升、最大生命值增加
 * 攻击：附加冻结、硬直效果；仆从造成的冰冻伤害提升
 * 类：NightCube 被动
 */
public class ForgottenIceContent implements INightCubeContent {

    /**
     * Shared singleton; modifier identity comes from the static UUIDs, not from this object, so
     * one instance serves every player.
     */
    public static final ForgottenIceContent INSTANCE = new ForgottenIceContent();
    /**
     * Returned by getItemId; matches builds an equal id on its own, so both must name the same
     * item.
     */
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "forgotten_ice");

    /**
     * 用于标识修改器、方便移除
     */
    private static final UUID FROST_DAMAGE_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000001");
    /**
     * Each modifier has its own UUID, which tick checks before adding and onRemoved uses to remove
     * it from the matching attribute.
     */
    private static final UUID FROST_RESIST_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000002");
    private static final UUID FROST_HEALTH_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000003");
    private static final UUID FROST_TOUGHNESS_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000004");

    /**
     * Hands the shared instance to NightCubeContentHandler so its hooks are called.
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key gives null and counts as a non-match.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "forgotten_ice"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Runs once every 20 player ticks; the 40-tick Chill Hide outlasts that gap so the effect
        // never lapses while equipped.
        if (player.f_19797_ % 20 != 0) return;
        // The servant list is fetched again on every pass, so a newly summoned servant gets the
        // effect within 20 ticks.
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            // Only Goety servants get effects or modifiers; other entities from the helper are
            // skipped.
            if (!(servant instanceof IServant)) continue;
            // The ambient flag is set and particles are hidden, so refreshing every second adds no
            // visible clutter.
            servant.m_7292_(new MobEffectInstance(
                    GoetyEffects.CHILL_HIDE.get(), 40, Config.FORGOTTEN_ICE.chillHideAmplifier.get(), true, false));

            // Modifiers are added once per UUID and never refreshed, so config changes take effect
            // only after onRemoved clears them.
            if (isFrostServant(servant)) {
                // MULTIPLY_TOTAL, e.g. 0.3 raises a total attack of 10 to 13.
                tryAddModifier(servant, Attributes.f_22281_, FROST_DAMAGE_UUID,
                        "forgotten_ice_frost_damage", Config.FORGOTTEN_ICE.frostDamageMultiplier.get(),
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                // ADDITION on armor, e.g. a bonus of 4 adds four armor points to the servant's
                // total.
                tryAddModifier(servant, Attributes.f_22284_, FROST_RESIST_UUID,
                        "forgotten_ice_frost_armor", Config.FORGOTTEN_ICE.frostArmorBonus.get(),
                        AttributeModifier.Operation.ADDITION);
                // MULTIPLY_TOTAL on max health, e.g. 0.5 turns a max health of 20 into 30.
                tryAddModifier(servant, Attributes.f_22276_, FROST_HEALTH_UUID,
                        "forgotten_ice_frost_health", Config.FORGOTTEN_ICE.frostHealthMultiplier.get(),
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                // ADDITION on armor toughness, added straight onto the servant's toughness value.
                tryAddModifier(servant, Attributes.f_22285_, FROST_TOUGHNESS_UUID,
                        "forgotten_ice_frost_toughness", Config.FORGOTTEN_ICE.frostArmorToughness.get(),
                        AttributeModifier.Operation.ADDITION);
            }
        }
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // In this hook the hurt entity is the player's target, so it is the one rolled for a stun.
        LivingEntity target = event.getEntity();
        // 玩家攻击命中：按配置概率硬直(Stun)
        tryHardFreeze(target);
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The hurt entity here is the servant's target; it receives Freezing, a possible damage
        // boost and the stun roll.
        LivingEntity target = event.getEntity();
        // 仆从攻击命中：附加冻结(Freezing)
        applyFreezing(target);
        // 仆从造成冰冻伤害：按配置倍率增伤
        if (event.getSource().m_276093_(DamageTypes.f_268444_)) {
            // Boosts only freeze damage dealt by servants, e.g. multiplier 1.5 makes 4 become 6.
            event.setAmount(event.getAmount() * Config.FORGOTTEN_ICE.servantFreezeDamageMultiplier.get().floatValue());
        }
        // 仆从攻击也可触发硬直
        tryHardFreeze(target);
    }

    /**
     * 为目标附加冻结(Freezing)效果
     */
    private void applyFreezing(LivingEntity target) {
        // Applied on every servant hit with no chance roll. The amplifier is fixed at 0; only the
        // duration in ticks comes from config.
        target.m_7292_(new MobEffectInstance(
                GoetyEffects.FREEZING.get(), Config.FORGOTTEN_ICE.freezingDuration.get(), 0));
    }

    /**
     * 按配置概率硬直（对目标附加 Stunned 效果，并清除移速）
     */
    private void tryHardFreeze(LivingEntity target) {
        // Random float in [0,1) against the chance, so 0.1 succeeds about one hit in ten; 0 never
        // triggers and 1 always does.
        if (target.m_9236_().f_46441_.m_188501_() < Config.FORGOTTEN_ICE.hardFreezeChance.get().floatValue()) {
            // Duration and amplifier both come from config, so changing them affects the next
            // successful roll.
            target.m_7292_(new MobEffectInstance(
                    GoetyEffects.STUNNED.get(), Config.FORGOTTEN_ICE.hardFreezeDuration.get(), Config.FORGOTTEN_ICE.hardFreezeAmplifier.get()));
            // Zeroes motion so the stunned target stops at once.
            target.m_20334_(0.0, 0.0, 0.0);
        }
    }

    /**
     * 判断仆从是否属于冰系
     */
    private boolean isFrostServant(LivingEntity servant) {
        // Frost membership is left to ServantAffinity.FROST, so tick follows whatever that check
        // accepts.
        return ServantAffinity.FROST.matches(servant);
    }

    private static void tryAddModifier(LivingEntity entity, Attribute attr,
                                        UUID uuid, String name, double value, AttributeModifier.Operation op) {
        AttributeInstance instance = entity.m_21051_(attr);
        // Skips when the attribute is missing or the modifier with this UUID is already present,
        // since adding a duplicate UUID would fail.
        if (instance != null && instance.m_22111_(uuid) == null) {
            instance.m_22118_(new AttributeModifier(uuid, name, value, op));
        }
    }

    /**
     * Removing a UUID the attribute does not carry changes nothing, so onRemoved can call this on
     * servants that never received the modifiers.
     */
    private static void removeModifier(LivingEntity entity, Attribute attr, UUID uuid) {
        AttributeInstance instance = entity.m_21051_(attr);
        if (instance != null) {
            instance.m_22120_(uuid);
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        // 移除仆从修改器，但不移除寒冷遮蔽效果（效果自然会消失）
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            // Uses the same IServant filter as tick but no frost check; calling removal on
            // non-frost servants does no harm.
            if (!(servant instanceof IServant)) continue;
            removeModifier(servant, Attributes.f_22281_, FROST_DAMAGE_UUID);
            removeModifier(servant, Attributes.f_22284_, FROST_RESIST_UUID);
            removeModifier(servant, Attributes.f_22276_, FROST_HEALTH_UUID);
            removeModifier(servant, Attributes.f_22285_, FROST_TOUGHNESS_UUID);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Multipliers are shown as truncated percentages, e.g. 0.3 shows +30%. Armor and toughness
        // use %.0f, which rounds half up, so 2.5 shows as +3.
        int dmgPct = (int) (Config.FORGOTTEN_ICE.frostDamageMultiplier.get() * 100);
        double armor = Config.FORGOTTEN_ICE.frostArmorBonus.get();
        double toughness = Config.FORGOTTEN_ICE.frostArmorToughness.get();
        int healthPct = (int) (Config.FORGOTTEN_ICE.frostHealthMultiplier.get() * 100);
        // Empty components act as spacer lines between the sections. The general and attack
        // sections are fixed translation keys with no config values filled in.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.forgotten_ice.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_all_title"),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_all_effect"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_frost_title"),
                Component.m_237110_("nightcube.spellstone.forgotten_ice.line_frost_damage",
                        Component.m_237113_("+" + dmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.forgotten_ice.line_frost_armor",
                        Component.m_237113_("+" + String.format("%.0f", armor)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.forgotten_ice.line_frost_toughness",
                        Component.m_237113_("+" + String.format("%.0f", toughness)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.forgotten_ice.line_frost_health",
                        Component.m_237113_("+" + healthPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_attack_title"),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_attack_stun"),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_attack_freezing"));
    }
}
