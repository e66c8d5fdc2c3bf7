/*
 * Registers the mod's fifteen custom attributes on entity type f_20532_ through Forge's mod-bus
 * EntityAttributeModificationEvent. Entities of that type then carry these attributes, which the
 * damage, invulnerability, true-damage and soul handlers read from the player.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles custom attribute initialization for players.
 * This ensures that the server can load, save, and sync the attribute values correctly.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD)
public class AttributeEvents {

    /**
     * Each event.add call attaches one attribute at its default value. A handler that reads the
     * attribute gets that default until modifiers change it.
     */
    @SubscribeEvent
    public static void modifyAttributes(EntityAttributeModificationEvent event) {
        // Each get() resolves a registered attribute, so the registry must be filled before this
        // event fires.
        event.add(EntityType.f_20532_, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        event.add(EntityType.f_20532_, ModAttributes.MAGIC_INVUL_REDUCTION.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_INVUL_REDUCTION.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_DAMAGE_REDUCTION_FIX.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_FIX.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_FIX.get());
        // Read by FinalDamageHandler through the attribute instance lookup.
        event.add(EntityType.f_20532_, ModAttributes.FINAL_DAMAGE_MULTIPLIER.get());
        event.add(EntityType.f_20532_, ModAttributes.TRUE_DAMAGE_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.TRUE_DAMAGE_FIX.get());
        // SOUL_REGEN and SOUL_REGEN_RATIO are read each second by SoulRegenHandler.
        event.add(EntityType.f_20532_, ModAttributes.SOUL_REGEN.get());
        event.add(EntityType.f_20532_, ModAttributes.SOUL_REGEN_RATIO.get());
    }
}
