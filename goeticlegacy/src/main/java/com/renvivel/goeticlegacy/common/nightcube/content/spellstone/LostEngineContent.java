/*
 * Supplies a spellstone effect that strengthens the player's golem-like servants and gives all
 * servants an invulnerability-time bonus. Each time the player's f_19797_ is a multiple of 20,
 * tick walks the player's servants and picks the golems through isGolemServant. For each golem it
 * hands four config-sized attribute modifiers to NightCubeServantModifiers.apply, passing the
 * player and this content along with each one. The all-servant bonus is not applied to entities
 * here; applyAttributes adds it to the NightCubeAttributeBundle instead. appendTooltip turns the
 * same config values into percentages and plain numbers.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeServantModifiers;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class LostEngineContent implements INightCubeContent {

    /**
     * Singleton that register passes to NightCubeContentHandler; matches compares a stack's item
     * registry key against ITEM_ID, and a null key never matches.
     */
    public static final LostEngineContent INSTANCE = new LostEngineContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "lost_engine");

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    /**
     * Constant and distinct, one per attribute, so each pass's modifier carries the same identity
     * as the one before it.
     */
    private static final UUID GOLEM_ARMOR_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final UUID GOLEM_TOUGHNESS_UUID = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");
    private static final UUID GOLEM_RESISTANCE_UUID = UUID.fromString("c3d4e5f6-a7b8-9012-cdef-123456789012");
    private static final UUID GOLEM_DAMAGE_UUID = UUID.fromString("d4e5f6a7-b8c9-0123-defa-234567890123");

    @Override
    public void tick(Player player, ItemStack stack) {
        // Work happens only when f_19797_ is a multiple of 20.
        if (player.f_19797_ % 20 != 0) return;

        List<LivingEntity> servants = GoetyServantHelper.getServants(player);

        for (LivingEntity entity : servants) {
            // Non-golem servants get nothing here; their only bonus comes from applyAttributes.
            if (!isGolemServant(entity)) continue;

            // Golem servants: re-apply the stat modifiers
            AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
            if (armor != null) {
                // Applied as a tracked grant under its fixed UUID, so re-applying every second
                // keeps one copy and the grant comes off when the engine stops functioning.
                NightCubeServantModifiers.apply(player, this, entity, armor, new AttributeModifier(GOLEM_ARMOR_UUID, "lost_engine_golem_armor",
                    Config.LOST_ENGINE.golemArmorMultiplier.get(), AttributeModifier.Operation.MULTIPLY_TOTAL));
            }

            // Toughness and damage use MULTIPLY_TOTAL like armor, so a config value of 0.5
            // multiplies the final value by 1.5; an attribute the entity lacks returns null and is
            // skipped.
            AttributeInstance toughness = entity.m_21051_(Attributes.f_22285_);
            if (toughness != null) {
                NightCubeServantModifiers.apply(player, this, entity, toughness, new AttributeModifier(GOLEM_TOUGHNESS_UUID, "lost_engine_golem_toughness",
                    Config.LOST_ENGINE.golemToughnessMultiplier.get(), AttributeModifier.Operation.MULTIPLY_TOTAL));
            }

            AttributeInstance knockback = entity.m_21051_(Attributes.f_22278_);
            if (knockback != null) {
                // This modifier is an ADDITION instead, so the config value is added as a flat
                // amount rather than scaling the total.
                NightCubeServantModifiers.apply(player, this, entity, knockback, new AttributeModifier(GOLEM_RESISTANCE_UUID, "lost_engine_golem_kb_resistance",
                    Config.LOST_ENGINE.golemKnockbackResistance.get(), AttributeModifier.Operation.ADDITION));
            }

            AttributeInstance damage = entity.m_21051_(Attributes.f_22281_);
            if (damage != null) {
                NightCubeServantModifiers.apply(player, this, entity, damage, new AttributeModifier(GOLEM_DAMAGE_UUID, "lost_engine_golem_damage",
                    Config.LOST_ENGINE.golemDamageMultiplier.get(), AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    /**
     * Contributes a flat ADDITION on SERVANT_INVUL_REDUCTION to the bundle rather than touching
     * any entity; the integer config value is widened to double.
     */
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // All servants: invulnerability time reduction
        bundle.add(ModAttributes.SERVANT_INVUL_REDUCTION.get(),
            Config.LOST_ENGINE.servantInvulReduction.get().doubleValue(),
            AttributeModifier.Operation.ADDITION);
    }

    /**
     * Three tests in order, and the first match wins: the entity class's full name contains a
     * .golem. package segment, the entity is an instance of Goety's IGolem loaded by name, or its
     * entity type key is goetyawaken:mushroom_monstrosity.
     */
    private boolean isGolemServant(LivingEntity entity) {
        String className = entity.getClass().getName();
        if (className.contains(".golem.")) return true;

        // Check if entity implements Goety's IGolem interface
        try {
            // Looked up by name on every call; if the class cannot be found, the exception is
            // swallowed and the registry check still runs.
            Class<?> iGolemClass = Class.forName("com.Polarice3.Goety.api.entities.IGolem");
            if (iGolemClass.isInstance(entity)) return true;
        } catch (ClassNotFoundException ignored) {}

        // Check registry name for mushroom monstrosity
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("goetyawaken", "mushroom_monstrosity"));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Multipliers become whole percentages by multiplying by 100 and truncating, so 0.5 shows
        // +50% and 0.333 shows +33%; knockback keeps one decimal, and invulnerability is shown as
        // the raw integer.
        int armorPct = (int)(Config.LOST_ENGINE.golemArmorMultiplier.get() * 100);
        int toughnessPct = (int)(Config.LOST_ENGINE.golemToughnessMultiplier.get() * 100);
        String kbResist = String.format("%.1f", Config.LOST_ENGINE.golemKnockbackResistance.get());
        int dmgPct = (int)(Config.LOST_ENGINE.golemDamageMultiplier.get() * 100);
        int invul = Config.LOST_ENGINE.servantInvulReduction.get();

        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
            Component.m_237115_("nightcube.spellstone.lost_engine.title"),
            Component.m_237119_(),
            Component.m_237115_("nightcube.spellstone.lost_engine.line_golem_title"),
            Component.m_237110_("nightcube.spellstone.lost_engine.line1",
                Component.m_237113_("+" + armorPct + "%").m_130940_(ChatFormatting.GOLD)),
            Component.m_237110_("nightcube.spellstone.lost_engine.line2",
                Component.m_237113_("+" + toughnessPct + "%").m_130940_(ChatFormatting.GOLD)),
            Component.m_237110_("nightcube.spellstone.lost_engine.line3",
                Component.m_237113_("+" + kbResist).m_130940_(ChatFormatting.GOLD)),
            Component.m_237110_("nightcube.spellstone.lost_engine.line4",
                Component.m_237113_("+" + dmgPct + "%").m_130940_(ChatFormatting.GOLD)),
            Component.m_237119_(),
            Component.m_237115_("nightcube.spellstone.lost_engine.line_all_title"),
            Component.m_237110_("nightcube.spellstone.lost_engine.line5",
                Component.m_237113_("+" + invul).m_130940_(ChatFormatting.GOLD))
        );
    }
}
