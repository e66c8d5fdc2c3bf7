/*
 * Handles the night cube entry matched to enigmaticlegacy:ocean_stone. Every 20 ticks, tick finds
 * the player's ABYSS-affinity servants and gives each servant that is an IServant armor and
 * toughness bonuses through NightCubeServantModifiers, under fixed UUIDs. While such a servant is
 * in the fluid tag f_13131_, it also renews two hidden, ambient effects on it. onServantHurt caps
 * any single hit on a servant at 49% of its m_21233_, except for damage with the goety.dismissed
 * message id. The tooltip shows the two configured bonuses.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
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

@SuppressWarnings("null")
public class OceanStoneContent implements INightCubeContent {

    /**
     * The same UUID is passed to apply on every pass; the comment in tick relies on that to keep
     * one copy per servant.
     */
    private static final UUID ABYSS_ARMOR_UUID = UUID.fromString("089c6a2e-b4e7-4103-9433-82502835ae7e");
    private static final UUID ABYSS_TOUGHNESS_UUID = UUID.fromString("bf1a2eac-5bfa-4de2-abea-6afca7081578");

    public static final OceanStoneContent INSTANCE = new OceanStoneContent();

    /**
     * Returned by getItemId. matches builds an equal location on each call instead of reading this
     * field.
     */
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "ocean_stone");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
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
        // The modifier refresh and the effect renewal both run only when f_19797_ is a multiple of
        // 20.
        if (player.f_19797_ % 20 != 0) return;

        // Filtering happens in GoetyServantHelper through the ABYSS predicate, so servants of
        // other affinities get nothing.
        for (LivingEntity entity : GoetyServantHelper.getServants(player, ServantAffinity.ABYSS::matches)) {
            if (!(entity instanceof IServant)) continue;

            // A servant without this attribute simply gets no armor grant; the toughness grant
            // below is handled on its own.
            AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) {
                // Applied as a tracked grant under its fixed UUID, so each pass keeps one copy,
                // picks up changed config values, and the grant comes off when the stone stops
                // functioning.
                NightCubeServantModifiers.apply(player, this, entity, armorAttr, new AttributeModifier(ABYSS_ARMOR_UUID,
                    "abyss_armor_bonus", Config.OCEAN_STONE.servantArmorBonus.get(), AttributeModifier.Operation.ADDITION));
            }

            AttributeInstance toughnessAttr = entity.m_21051_(Attributes.f_22285_);
            if (toughnessAttr != null) {
                NightCubeServantModifiers.apply(player, this, entity, toughnessAttr, new AttributeModifier(ABYSS_TOUGHNESS_UUID,
                    "abyss_toughness_bonus", Config.OCEAN_STONE.servantToughnessBonus.get(), AttributeModifier.Operation.ADDITION));
            }

            // The effects are renewed every 20 ticks, so they do not lapse between passes
            // while the servant stays in the tagged fluid. Regeneration lasts 60 ticks so its
            // countdown passes 50, where a level-one heal occurs.
            if (entity.m_204029_(FluidTags.f_13131_)) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false));
                // This effect lasts 40 ticks, twice the interval between passes, so one missed
                // pass does not let it lapse.
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, true, false));
            }
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();
        // Dismissal damage is exempt, so dismissing a servant is not limited by the cap.
        if ("goety.dismissed".equals(event.getSource().m_19385_())) return;
        // For example, at an m_21233_ of 40 the cap is 19.6: a hit of 30 becomes 19.6, and two
        // capped hits deal 39.2, so a servant at full health survives any two hits.
        float maxDamage = servant.m_21233_() * 0.49f;
        if (event.getAmount() > maxDamage) {
            event.setAmount(maxDamage);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Each bonus is shown with "%.0f", so any fractional part is rounded away; for example,
        // 4.0 shows as "+4".
        double armor = Config.OCEAN_STONE.servantArmorBonus.get();
        double toughness = Config.OCEAN_STONE.servantToughnessBonus.get();
        tooltip.add(
            NightCubeTooltip.SlotType.SPELLSTONE,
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
