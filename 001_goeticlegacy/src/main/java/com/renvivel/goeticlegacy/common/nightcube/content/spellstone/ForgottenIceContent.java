/*
 * Gives spellstone effects to a player's servants and to the entities they hurt. On every
 * twentieth tick count, tick gives each IServant servant CHILL_HIDE, and gives frost-affinity
 * servants four attribute modifiers keyed by the fixed UUIDs below. onRemoved strips those same
 * UUIDs from every IServant servant. The two hurt hooks apply FREEZING, a damage scale and a
 * random stun to the event's entity, and appendTooltip shows the configured bonuses. Every tunable
 * number is read from Config.FORGOTTEN_ICE at the moment it is used.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeServantModifiers;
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

public class ForgottenIceContent implements INightCubeContent {

    public static final ForgottenIceContent INSTANCE = new ForgottenIceContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "forgotten_ice");

    /**
     * Fixed UUIDs let tryAddModifier detect a bonus that is already applied and let onRemoved
     * remove exactly these modifiers. Changing one would leave earlier modifiers on servants where
     * onRemoved can no longer find them.
     */
    private static final UUID FROST_DAMAGE_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000001");
    private static final UUID FROST_RESIST_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000002");
    private static final UUID FROST_HEALTH_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000003");
    private static final UUID FROST_TOUGHNESS_UUID = UUID.fromString("91a7b2c3-d4e5-6789-abcd-ef0000000004");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key yields null, so the match fails instead of throwing.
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
        // Runs once per second
        if (player.f_19797_ % 20 != 0) return;
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            // getServants returns plain LivingEntity values, so only Goety servants get effects
            // here; onRemoved filters the same way and so reaches the same set.
            if (!(servant instanceof IServant)) continue;

            // A 40-tick duration is twice the 20-tick refresh interval, so the effect is renewed
            // before it runs out. The last two flags make it ambient and hide its particles.
            servant.m_7292_(new MobEffectInstance(GoetyEffects.CHILL_HIDE.get(), 40,
                    Config.FORGOTTEN_ICE.chillHideAmplifier.get(), true, false));

            // Only frost-affinity servants get stat bonuses. A servant that loses the affinity
            // keeps its modifiers until onRemoved runs, because nothing here removes them per
            // servant.
            if (isFrostServant(servant)) {
                // MULTIPLY_TOTAL scales the final value by one plus the amount, so a
                // frostDamageMultiplier of 0.5 turns 10 damage into 15. ADDITION, used for armor
                // and toughness, adds the raw amount.
                tryAddModifier(player, servant, Attributes.f_22281_, FROST_DAMAGE_UUID,
                        "forgotten_ice_frost_damage", Config.FORGOTTEN_ICE.frostDamageMultiplier.get(), AttributeModifier.Operation.MULTIPLY_TOTAL);

                tryAddModifier(player, servant, Attributes.f_22284_, FROST_RESIST_UUID,
                        "forgotten_ice_frost_armor", Config.FORGOTTEN_ICE.frostArmorBonus.get(), AttributeModifier.Operation.ADDITION);

                tryAddModifier(player, servant, Attributes.f_22276_, FROST_HEALTH_UUID,
                        "forgotten_ice_frost_health", Config.FORGOTTEN_ICE.frostHealthMultiplier.get(), AttributeModifier.Operation.MULTIPLY_TOTAL);

                tryAddModifier(player, servant, Attributes.f_22285_, FROST_TOUGHNESS_UUID,
                        "forgotten_ice_frost_toughness", Config.FORGOTTEN_ICE.frostArmorToughness.get(), AttributeModifier.Operation.ADDITION);
            }
        }
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Unlike onServantTargetHurt, this path applies no FREEZING and leaves the damage
        // unchanged; only the stun roll runs.
        LivingEntity target = event.getEntity();
        tryHardFreeze(target);
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        applyFreezing(target);

        // Only hits whose source has the damage type tested here are scaled, so with
        // servantFreezeDamageMultiplier 2.0 a 3-point hit becomes 6. FREEZING is applied before
        // this check, so every servant hit freezes whatever its type.
        if (event.getSource().m_276093_(DamageTypes.f_268444_)) {
            event.setAmount(event.getAmount() * Config.FORGOTTEN_ICE.servantFreezeDamageMultiplier.get().floatValue());
        }

        tryHardFreeze(target);
    }

    private void applyFreezing(LivingEntity target) {
        target.m_7292_(new MobEffectInstance(GoetyEffects.FREEZING.get(),
                Config.FORGOTTEN_ICE.freezingDuration.get(), 0));
    }

    private void tryHardFreeze(LivingEntity target) {
        // Draws one random float from the target's level and compares it with hardFreezeChance. A
        // chance of 0.15 stuns when the draw falls below 0.15, and each call draws once.
        if (target.m_9236_().f_46441_.m_188501_() < Config.FORGOTTEN_ICE.hardFreezeChance.get().floatValue()) {
            target.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(),
                    Config.FORGOTTEN_ICE.hardFreezeDuration.get(),
                    Config.FORGOTTEN_ICE.hardFreezeAmplifier.get()));
            target.m_20334_(0, 0, 0);
        }
    }

    private boolean isFrostServant(LivingEntity servant) {
        return ServantAffinity.FROST.matches(servant);
    }

    private static void tryAddModifier(Player player, LivingEntity entity, Attribute attr, UUID uuid, String name, double value, AttributeModifier.Operation op) {
        AttributeInstance inst = entity.m_21051_(attr);
        // Skips when a modifier with this UUID is already present, so the repeating tick never
        // stacks duplicates. It also means a changed config value only takes effect after
        // onRemoved clears the old modifier. A null instance means the entity lacks the attribute,
        // and nothing is added.
        if (inst != null && inst.m_22111_(uuid) == null) {
            NightCubeServantModifiers.apply(player, INSTANCE, entity, inst, new AttributeModifier(uuid, name, value, op));
        }
    }

    private static void removeModifier(LivingEntity entity, Attribute attr, UUID uuid) {
        AttributeInstance inst = entity.m_21051_(attr);
        if (inst != null) inst.m_22120_(uuid);
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        // Covers every IServant servant, not only frost ones, so a servant that lost frost
        // affinity is cleared too. Servants that getServants no longer returns keep their
        // modifiers.
        for (LivingEntity servant : GoetyServantHelper.getServants(player)) {
            if (!(servant instanceof IServant)) continue;
            removeModifier(servant, Attributes.f_22281_, FROST_DAMAGE_UUID);
            removeModifier(servant, Attributes.f_22284_, FROST_RESIST_UUID);
            removeModifier(servant, Attributes.f_22276_, FROST_HEALTH_UUID);
            removeModifier(servant, Attributes.f_22285_, FROST_TOUGHNESS_UUID);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Multipliers become whole percentages by truncation, so both 0.25 and 0.259 show "+25%".
        // Armor and toughness go through %.0f, which rounds, so 2.5 shows "+3".
        int dmgPct = (int)(Config.FORGOTTEN_ICE.frostDamageMultiplier.get() * 100);
        double armor = Config.FORGOTTEN_ICE.frostArmorBonus.get();
        double toughness = Config.FORGOTTEN_ICE.frostArmorToughness.get();
        int healthPct = (int)(Config.FORGOTTEN_ICE.frostHealthMultiplier.get() * 100);

        // Empty components separate the general, frost-only and on-attack groups. Only the four
        // frost lines take arguments, each drawn in gold.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.forgotten_ice.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_all_title"),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_all_effect"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_frost_title"),
                Component.m_237110_("nightcube.spellstone.forgotten_ice.line_frost_damage",
                        new Object[]{Component.m_237113_("+" + dmgPct + "%").m_130940_(ChatFormatting.GOLD)}),
                Component.m_237110_("nightcube.spellstone.forgotten_ice.line_frost_armor",
                        new Object[]{Component.m_237113_("+" + String.format("%.0f", armor)).m_130940_(ChatFormatting.GOLD)}),
                Component.m_237110_("nightcube.spellstone.forgotten_ice.line_frost_toughness",
                        new Object[]{Component.m_237113_("+" + String.format("%.0f", toughness)).m_130940_(ChatFormatting.GOLD)}),
                Component.m_237110_("nightcube.spellstone.forgotten_ice.line_frost_health",
                        new Object[]{Component.m_237113_("+" + healthPct + "%").m_130940_(ChatFormatting.GOLD)}),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_attack_title"),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_attack_stun"),
                Component.m_237115_("nightcube.spellstone.forgotten_ice.line_attack_freezing")
        );
    }
}
