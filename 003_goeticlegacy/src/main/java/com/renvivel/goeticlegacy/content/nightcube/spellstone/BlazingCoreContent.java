/*
 * Protects the wearer against fire and strengthens both the wearer's nether-affinity servants and
 * its hellfire attacks. Every 20 ticks, tick() visits each servant that GoetyServantHelper returns
 * for NETHER. It refreshes two attribute modifiers with fixed UUIDs and applies a 40-tick effect
 * scaled from the servant's BUFF level, and onRemoved() takes those same UUIDs off again. Hurt
 * hooks triple hellfire damage dealt by the player or a nether servant. Damage hooks then drain a
 * flat-plus-percent amount of health from non-player targets. Hits of the three checked fire-type
 * damage types on the wearer are cancelled and half their amount is healed instead.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.init.ModAttributes;
import com.Polarice3.Goety.init.ModTags;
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 烈阳之核 NightCube content.
 *
 * Registry: enigmaticlegacy:blazing_core
 *
 * Features:
 * - Immune to fire and lava damage: heal by 50% of fire damage
 * - Nether potency +2
 * - 3x hellfire damage to enemies
 * - Hellfire hits drain an extra 2% max HP + 1 from non-player targets
 * - Nether servant resistance = 2 when buff >= 9, 1 when buff >= 4
 * - Nether servant armor +8, toughness +8
 */
public class BlazingCoreContent implements INightCubeContent {

    /**
     * Fixed UUIDs mark the servant modifiers, so tick() can replace exactly these two entries and
     * onRemoved() can remove them.
     */
    private static final UUID ARMOR_UUID = UUID.fromString("536ba3b5-4321-4cb7-a2f1-77caae68e6e1");
    private static final UUID TOUGHNESS_UUID = UUID.fromString("a933fce3-8747-4bd7-9468-4f01061ae71b");

    public static final BlazingCoreContent INSTANCE = new BlazingCoreContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "blazing_core"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Work runs once every 20 ticks of f_19797_; the 40-tick effect below outlasts that gap,
        // so it never lapses between refreshes.
        if (player.f_19797_ % 20 != 0) return;

        for (Summoned servant : GoetyServantHelper.getServants(player, ServantAffinity.NETHER)) {
            // Armor +8
            AttributeInstance armorAttr = servant.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) {
                // Removing by UUID before adding keeps a single +8 entry, rather than stacking on
                // or colliding with the one added 20 ticks earlier.
                armorAttr.m_22120_(ARMOR_UUID);
                armorAttr.m_22118_(new AttributeModifier(ARMOR_UUID,
                        "abyss_armor_bonus", 8.0, AttributeModifier.Operation.ADDITION));
            }

            // Armor Toughness +8
            AttributeInstance toughnessAttr = servant.m_21051_(Attributes.f_22285_);
            if (toughnessAttr != null) {
                // Same replace-then-add step as the armor modifier, here for f_22285_.
                toughnessAttr.m_22120_(TOUGHNESS_UUID);
                toughnessAttr.m_22118_(new AttributeModifier(TOUGHNESS_UUID,
                        "abyss_toughness_bonus", 8.0, AttributeModifier.Operation.ADDITION));
            }

            // Resistance based on Buff effect level
            MobEffectInstance buff = servant.m_21124_(GoetyEffects.BUFF.get());
            // Servants without BUFF get no effect from this loop; an effect already applied runs
            // out within 40 ticks.
            if (buff != null) {
                // m_19564_ is 0-based. Level 5 maps to 1 and level 10 to 2, while levels 0 to 3
                // still get the effect at 0.
                int level = buff.m_19564_();
                int resistanceLevel;
                if (level >= 9) {
                    resistanceLevel = 2;
                } else if (level >= 4) {
                    resistanceLevel = 1;
                } else {
                    resistanceLevel = 0;
                }
                // Re-adding with duration 40 on each cycle renews the effect. onRemoved() does not
                // touch it, so it ends within 40 ticks after the core is taken off.
                servant.m_7292_(new MobEffectInstance(
                        MobEffects.f_19606_, 40, resistanceLevel,
                        false, false, true));
            }
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        // The servant modifiers are taken off by their fixed UUIDs, so servants lose the bonus
        // with the core.
        for (Summoned servant : GoetyServantHelper.getServants(player, ServantAffinity.NETHER)) {
            AttributeInstance armorAttr = servant.m_21051_(Attributes.f_22284_);
            // Only servants returned for NETHER at removal time lose the two modifiers.
            if (armorAttr != null) armorAttr.m_22120_(ARMOR_UUID);
            AttributeInstance toughnessAttr = servant.m_21051_(Attributes.f_22285_);
            if (toughnessAttr != null) toughnessAttr.m_22120_(TOUGHNESS_UUID);
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        bundle.add(ModAttributes.NETHER_POTENCY.get(), 2, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 3x hellfire damage
        if (event.getSource().m_269533_(ModTags.DamageTypes.HELLFIRE)) {
            // A 4.0 hellfire hit becomes 12.0.
            event.setAmount(event.getAmount() * 3.0f);
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Skips events where the hurt entity is not the wearer.
        if (!event.getEntity().equals(player)) return;
        // Lava and fire damage is converted to healing (50% of damage)
        if (event.getSource().m_276093_(DamageTypes.f_268631_) ||
            event.getSource().m_276093_(DamageTypes.f_268468_) ||
            event.getSource().m_276093_(DamageTypes.f_268546_)) {
            // At 10 health of 20 max, a 6.0 hit of a checked type heals 3 to reach 13; at 19
            // health the result is capped at 20. Cancelling then keeps the hit from dealing any
            // damage.
            float heal = event.getAmount() * 0.5f;
            player.m_21153_(Math.min(player.m_21233_(), player.m_21223_() + heal));
            event.setCanceled(true);
        }
    }

    // --- Servant hooks ---

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // m_7639_ gives the entity credited with the hit; only a Summoned with NETHER affinity
        // qualifies, so other servants deal normal damage.
        if (event.getSource().m_7639_() instanceof Summoned servant) {
            if (GoetyServantHelper.isAffinity(servant, ServantAffinity.NETHER)) {
                // 3x hellfire damage (servant)
                if (event.getSource().m_269533_(ModTags.DamageTypes.HELLFIRE)) {
                    event.setAmount(event.getAmount() * 3.0f);
                }
            }
        }
    }

    // --- Shared NightCube custom logic ---

    /**
     * Drains an extra 2% max HP + 1 from non-player targets hit by hellfire.
     * Triggered by {@link LivingDamageEvent}.
     */
    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Players are excluded, so the drain falls only on other living targets.
        if (event.getSource().m_269533_(ModTags.DamageTypes.HELLFIRE) && !(target instanceof Player)) {
            applyHellfireExtraDrain(target);
        }
    }

    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Same rule as onTargetDamage, but for hits credited to servants; both paths feed the one
        // helper.
        if (event.getSource().m_269533_(ModTags.DamageTypes.HELLFIRE) && !(target instanceof Player)) {
            applyHellfireExtraDrain(target);
        }
    }

    /**
     * Apply the 2% max HP + 1.0 flat drain by setting health directly,
     * without attack-strength scaling. The drain never kills: health
     * is left at 1 if it would drop to 0 or below.
     */
    private void applyHellfireExtraDrain(LivingEntity target) {
        float maxHp = target.m_21233_();
        float percentDrain = maxHp * 0.02f;
        float fixedDrain = 1.0f;
        // With max 100 and health 30, health drops to 30 - 2 - 1 = 27. The drain is written with
        // m_21153_ directly, and the event's own amount is left unchanged.
        float newHealth = target.m_21223_() - percentDrain - fixedDrain;
        // The clamp also sets 1.0 when health was below 1. For example, 0.5 of 20 max gives -0.9,
        // which is raised to 1.
        if (newHealth <= 0.0f) {
            newHealth = 1.0f;
        }
        target.m_21153_(newHealth);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // A gold bold header, then rows colored by group: gray for fire, red for potency, dark
        // purple for servant effects.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("烈阳之核").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("• 免疫火焰与熔岩").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 受到的50%火焰伤害转化为治疗").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• +2下界法术强效").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• 下界仆从+8点护甲值和盔甲韧性").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("• 下界仆从会根据强健效果等级").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  获得抗性提升，最高三级").m_130940_(ChatFormatting.DARK_PURPLE));
    }
}
