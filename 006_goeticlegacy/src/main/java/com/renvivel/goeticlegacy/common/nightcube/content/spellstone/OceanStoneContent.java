/*
 * Gives a player's Abyss-affinity Goety servants flat armor and toughness modifiers, plus
 * regeneration and resistance while they are in water, as long as the enigmaticlegacy ocean stone
 * sits in the night cube. It also caps the damage a servant takes from one hit.
 * NightCubeContentHandler is given the single INSTANCE through register, and the INightCubeContent
 * overrides are its hooks. tick and onRemoved share the two fixed modifier UUIDs: tick re-adds the
 * modifiers once a second, and onRemoved strips them by the same UUIDs. The modifier amounts and
 * the tooltip numbers both come from Config.OCEAN_STONE.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class OceanStoneContent implements INightCubeContent {

    /**
     * Fixed UUIDs mark this stone's modifiers on every servant, so tick can find and replace its
     * own modifier and onRemoved can take it off without touching modifiers from other sources.
     */
    private static final UUID ABYSS_ARMOR_UUID = UUID.fromString("089c6a2e-b4e7-4103-9433-82502835ae7e");
    private static final UUID ABYSS_TOUGHNESS_UUID = UUID.fromString("bf1a2eac-5bfa-4de2-abea-6afca7081578");

    public static final OceanStoneContent INSTANCE = new OceanStoneContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "ocean_stone");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Looks up the registry key of the stack's item; an item with no key gives null and fails
        // the match instead of throwing.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "ocean_stone"));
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
        // Apply Abyss servant bonuses every 20 ticks
        if (player.f_19797_ % 20 != 0) return;

        // Only servants with the Abyss affinity get these bonuses; onRemoved strips the modifiers
        // when the stone is removed.
        for (LivingEntity entity : GoetyServantHelper.getServants(player, ServantAffinity.ABYSS::matches)) {
            // Entities the helper returns that are not IServant are skipped.
            if (!(entity instanceof IServant)) continue;

            // Armor bonus
            AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) {
                // Removing the old modifier by its UUID before adding a new one leaves one copy
                // per servant instead of clashing with a duplicate UUID. It also means a changed
                // config value takes effect on the next one-second pass.
                armorAttr.m_22120_(ABYSS_ARMOR_UUID);
                // ADDITION adds the config value to the attribute's base, e.g. a bonus of 4 turns
                // 2 armor into 6.
                armorAttr.m_22118_(new AttributeModifier(ABYSS_ARMOR_UUID, "abyss_armor_bonus", Config.OCEAN_STONE.servantArmorBonus.get(), AttributeModifier.Operation.ADDITION));
            }

            // Toughness bonus
            AttributeInstance toughnessAttr = entity.m_21051_(Attributes.f_22285_);
            if (toughnessAttr != null) {
                toughnessAttr.m_22120_(ABYSS_TOUGHNESS_UUID);
                toughnessAttr.m_22118_(new AttributeModifier(ABYSS_TOUGHNESS_UUID, "abyss_toughness_bonus", Config.OCEAN_STONE.servantToughnessBonus.get(), AttributeModifier.Operation.ADDITION));
            }

            // Regeneration + resistance while submerged in water
            if (entity.m_204029_(FluidTags.f_13131_)) {
                // Effects last 40 ticks (regeneration 60, so its countdown passes 50, where a
                // level-one heal occurs) and are refreshed every 20, so they never lapse while the
                // servant stays in water and fade within 3 seconds of leaving it.
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false));
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, true, false));
            }
        }
    }

    /**
     * Only the servants the helper returns for the Abyss affinity at the moment of removal are
     * visited, and both modifiers are removed from each one that has the attribute.
     */
    @Override
    public void onRemoved(Player player, ItemStack stack) {
        // The servant modifiers are taken off by their fixed UUIDs, so servants lose the bonus
        // with the stone.
        for (LivingEntity entity : GoetyServantHelper.getServants(player, ServantAffinity.ABYSS::matches)) {
            AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) armorAttr.m_22120_(ABYSS_ARMOR_UUID);
            AttributeInstance toughnessAttr = entity.m_21051_(Attributes.f_22285_);
            if (toughnessAttr != null) toughnessAttr.m_22120_(ABYSS_TOUGHNESS_UUID);
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();

        // Do NOT cap dismiss damage
        if ("goety.dismissed".equals(event.getSource().m_19385_())) return;

        // The cap is 49% of the servant's max health, whatever its current health. For a 40-health
        // servant hit for 30, the amount becomes 19.6. So a servant above 49% health survives any
        // single capped hit, and two capped hits from full health leave it at 2%.
        float maxDamage = servant.m_21233_() * 0.49F;
        if (event.getAmount() > maxDamage) {
            event.setAmount(maxDamage);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        double armor = Config.OCEAN_STONE.servantArmorBonus.get();
        double toughness = Config.OCEAN_STONE.servantToughnessBonus.get();

        // "%.0f" rounds the config doubles to whole numbers for display, e.g. 4.0 shows as "+4"
        // and 2.5 as "+3".
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.ocean_stone.title"),
                Component.m_237110_("nightcube.spellstone.ocean_stone.line1",
                        Component.m_237113_("+" + String.format("%.0f", armor)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.ocean_stone.line2",
                        Component.m_237113_("+" + String.format("%.0f", toughness)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.spellstone.ocean_stone.line3"),
                Component.m_237115_("nightcube.spellstone.ocean_stone.line4")
        );
    }
}
