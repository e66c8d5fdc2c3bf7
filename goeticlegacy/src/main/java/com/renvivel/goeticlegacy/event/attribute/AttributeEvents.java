/*
 * On the MOD event bus, attaches this mod's attributes to entity types when attribute modification
 * runs. Casting, cooldown, per-school, servant, true-damage and soul-regen attributes go only to
 * EntityType.f_20532_. MAGIC_DAMAGE_MULTIPLIER and Attributes.f_22283_ go to every type in
 * event.getTypes() that lacks them. MagicDamageHandler reads MAGIC_DAMAGE_MULTIPLIER from the
 * caster and skips scaling when the caster has no instance of it.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD)
public class AttributeEvents {

    @SubscribeEvent
    public static void modifyAttributes(EntityAttributeModificationEvent event) {
        event.add(EntityType.f_20532_, ModAttributes.CASTING_RATE.get());
        event.add(EntityType.f_20532_, ModAttributes.FOCUS_COOLDOWN_SPEED.get());
        // Every entry of the three maps is attached, so a school added to a map needs no change
        // here.
        ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.values().forEach(attribute -> event.add(EntityType.f_20532_, attribute.get()));
        ModAttributes.SERVANT_SCHOOL_DAMAGE_MULTIPLIERS.values().forEach(attribute -> event.add(EntityType.f_20532_, attribute.get()));
        ModAttributes.SERVANT_SCHOOL_DAMAGE_REDUCTIONS.values().forEach(attribute -> event.add(EntityType.f_20532_, attribute.get()));

        for (EntityType<? extends LivingEntity> type : event.getTypes()) {
            // The has() checks keep a type that already carries the attribute from getting it a
            // second time.
            if (!event.has(type, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get())) {
                event.add(type, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
            }
            if (!event.has(type, Attributes.f_22283_)) {
                event.add(type, Attributes.f_22283_);
            }
        }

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
