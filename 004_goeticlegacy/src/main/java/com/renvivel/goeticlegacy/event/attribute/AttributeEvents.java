/*
 * Adds twelve mod attributes to the attribute set of the entity type EntityType.f_20532_ when
 * Forge asks mods to extend existing entity attribute maps. Because it listens on the MOD bus,
 * this runs during loading, once the registries behind ModAttributes are filled. Each add uses the
 * attribute's own default value, since no value is passed.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD)
public class AttributeEvents {

    /**
     * Each .get() resolves a registry object, which only works after registration has run, as it
     * has by the time this event fires.
     */
    @SubscribeEvent
    public static void modifyAttributes(EntityAttributeModificationEvent event) {
        // Adding the same attribute twice for one type would just repeat the entry. The order of
        // these calls does not matter.
        event.add(EntityType.f_20532_, ModAttributes.CASTING_RATE.get());
        event.add(EntityType.f_20532_, ModAttributes.FOCUS_COOLDOWN_SPEED.get());
        event.add(EntityType.f_20532_, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        event.add(EntityType.f_20532_, ModAttributes.MAGIC_INVUL_REDUCTION.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_INVUL_REDUCTION.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_AOE_RESISTANCE.get());
        event.add(EntityType.f_20532_, ModAttributes.TRUE_DAMAGE_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.TRUE_DAMAGE_FIX.get());
        event.add(EntityType.f_20532_, ModAttributes.SOUL_REGEN.get());
        event.add(EntityType.f_20532_, ModAttributes.SOUL_REGEN_RATIO.get());
    }

}
