/*
 * Hooks the mod-bus attribute modification event and adds seventeen attributes from ModAttributes
 * to the entity type EntityType.f_20532_, so entities of that type carry them alongside their
 * existing attributes. Each attribute object is fetched with get() at event time, once per add
 * call. No values are set here, so each attribute starts at the default it was registered with.
 * Giving this type one more attribute means adding one more add line.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The attribute modification event is posted on the mod event bus, so the subscriber must name
 * Bus.MOD; on the default bus this static method would never be called.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD)
public class AttributeEvents {

    @SubscribeEvent
    public static void modifyAttributes(EntityAttributeModificationEvent event) {
        event.add(EntityType.f_20532_, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        event.add(EntityType.f_20532_, ModAttributes.MAGIC_INVUL_REDUCTION.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_INVUL_REDUCTION.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_DAMAGE_REDUCTION_FIX.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_AOE_RESISTANCE.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_FIX.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_FIX.get());
        event.add(EntityType.f_20532_, ModAttributes.FINAL_DAMAGE_MULTIPLIER.get());
        event.add(EntityType.f_20532_, ModAttributes.TRUE_DAMAGE_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.TRUE_DAMAGE_FIX.get());
        event.add(EntityType.f_20532_, ModAttributes.SOUL_REGEN.get());
        event.add(EntityType.f_20532_, ModAttributes.SOUL_REGEN_RATIO.get());
        event.add(EntityType.f_20532_, ModAttributes.CREATIVE_FLIGHT.get());
    }


}
