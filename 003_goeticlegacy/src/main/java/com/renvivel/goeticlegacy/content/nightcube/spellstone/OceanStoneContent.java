/*
 * Supplies the Night Cube spellstone behaviour for the enigmaticlegacy ocean_stone item through
 * the INightCubeContent hooks, with one shared INSTANCE handed to NightCubeContentHandler by
 * register(). tick gives the player effects while in water and removes this stone's short night
 * vision on leaving it. Every 20 ticks, tick also reapplies fixed armour and toughness modifiers
 * to the player's ABYSS servants and adds two effects to those servants that are in water.
 * onRemoved takes the same UUID-keyed modifiers off again. applyAttributes feeds three bonuses
 * into the bundle, and onPlayerHurt scales down damage from Enemy sources while the player is in
 * water.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.init.ModAttributes;
import com.aizistral.enigmaticlegacy.items.OceanStone;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class OceanStoneContent implements INightCubeContent {
    /**
     * Fixed UUIDs let tick replace, and onRemoved find, exactly the modifiers this class added,
     * leaving any other modifiers on the same attributes untouched.
     */
    private static final UUID ABYSS_ARMOR_UUID = UUID.fromString("089c6a2e-b4e7-4103-9433-82502835ae7e");
    private static final UUID ABYSS_TOUGHNESS_UUID = UUID.fromString("bf1a2eac-5bfa-4de2-abea-6afca7081578");

    /**
     * The class holds no per-player state, only static constants, so this one object serves every
     * wearer.
     */
    public static final OceanStoneContent INSTANCE = new OceanStoneContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Matching is by registry name, so the item is looked up on each call; an item with no
        // registry key gives null and does not match.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "ocean_stone"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        boolean inWater = player.m_204029_(FluidTags.f_13131_);
        if (inWater) {
            // Night vision runs 310 ticks and is refreshed each tick in water, so it never drops
            // below the range where it starts flickering. Leaving water removes this stone's own
            // night vision at once.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 310, 0, true, false));
            player.m_20301_(player.m_6062_());
            // A 40-tick effect refreshed every tick stays on while in water, and nothing else here
            // removes it, so it runs out about two seconds after the player leaves.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 40, 0, true, false));
        } else {
            MobEffectInstance nightVision = player.m_21124_(MobEffects.f_19611_);
            // The m_19571_ check and the 310-tick bound pick out the instance this stone applies;
            // an instance with more than 310 ticks left is always kept.
            if (nightVision != null && nightVision.m_19571_() && nightVision.m_19557_() <= 310) {
                player.m_21195_(MobEffects.f_19611_);
            }
        }

        // Servant upkeep runs when the player's tick counter f_19797_ is a multiple of 20, for
        // example at 20, 40 and 60 but not at 21.
        if (player.f_19797_ % 20 == 0) {
            for (Summoned servant : GoetyServantHelper.getServants(player, ServantAffinity.ABYSS)) {
                AttributeInstance armorAttr = servant.m_21051_(Attributes.f_22284_);
                if (armorAttr != null) {
                    // Removing before adding keeps exactly one +8 modifier under this UUID, so
                    // repeated passes never stack the bonus.
                    armorAttr.m_22120_(ABYSS_ARMOR_UUID);
                    armorAttr.m_22118_(new AttributeModifier(ABYSS_ARMOR_UUID, "abyss_armor_bonus", 8.0, AttributeModifier.Operation.ADDITION));
                }

                AttributeInstance toughnessAttr = servant.m_21051_(Attributes.f_22285_);
                if (toughnessAttr != null) {
                    // Same replace step as the armour, under its own UUID so that the two can be
                    // removed separately.
                    toughnessAttr.m_22120_(ABYSS_TOUGHNESS_UUID);
                    toughnessAttr.m_22118_(new AttributeModifier(ABYSS_TOUGHNESS_UUID, "abyss_toughness_bonus", 8.0, AttributeModifier.Operation.ADDITION));
                }

                if (servant.m_204029_(FluidTags.f_13131_)) {
                    // These effects are granted only while the servant is itself in water; the
                    // player's position is not checked here. Regeneration lasts 60 ticks so its
                    // countdown passes 50, where a level-one heal occurs.
                    servant.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false));
                    // 40 ticks outlasts the 20-tick gap between passes, so the effect does not
                    // lapse between refreshes while the servant stays in water.
                    servant.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, true, false));
                }
            }
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        // The servant modifiers are taken off by their fixed UUIDs, so servants lose the bonus
        // with the stone.
        for (Summoned servant : GoetyServantHelper.getServants(player, ServantAffinity.ABYSS)) {
            // A servant without the attribute instance is skipped, as in tick.
            AttributeInstance armorAttr = servant.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) armorAttr.m_22120_(ABYSS_ARMOR_UUID);
            AttributeInstance toughnessAttr = servant.m_21051_(Attributes.f_22285_);
            if (toughnessAttr != null) toughnessAttr.m_22120_(ABYSS_TOUGHNESS_UUID);
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // Swim speed takes the OceanStone config value as a multiplier and applies it with
        // MULTIPLY_BASE, so it scales the base value instead of adding a flat amount.
        bundle.add(ForgeMod.SWIM_SPEED.get(), OceanStone.swimminSpeedBoost.getValue().asMultiplier(false), AttributeModifier.Operation.MULTIPLY_BASE);
        // Flat additions of 0.2 and 2.0; all three entries go into the bundle supplied by the
        // caller, which this method only fills.
        bundle.add(Attributes.f_22278_, 0.2, AttributeModifier.Operation.ADDITION);
        bundle.add(ModAttributes.ABYSS_POTENCY.get(), 2.0, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if (player.m_204029_(FluidTags.f_13131_)) {
            // The check is on the source's m_7639_ entity, not on the damage type; a null entity
            // is not an Enemy, so it gets no reduction.
            if (event.getSource().m_7639_() instanceof Enemy) {
                float reduction = OceanStone.underwaterCreaturesResistance.getValue().asModifier();
                // Example: with a configured reduction of 0.3, 10 damage becomes 10 * 0.7 = 7.
                event.setAmount(event.getAmount() * (1.0f - reduction));
            }
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // All lines go under the SPELLSTONE section of the shared tooltip, with the bold heading
        // first.
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
            Component.m_237113_("海洋意志").m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD),
            Component.m_237113_("• 水中获得夜视、无限氧气").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 大幅提升游泳速度").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 水中受到伤害减少").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• +2深渊法术强效").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 深渊仆从获得护甲与韧性").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 水中时深渊仆从获得再生与抗性").m_130940_(ChatFormatting.AQUA)
        );
    }
}
