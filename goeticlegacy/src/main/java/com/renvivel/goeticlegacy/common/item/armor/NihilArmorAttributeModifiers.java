/*
 * Rebuilds an armor piece's modifier map so that armor, toughness and knockback resistance carry
 * configured amounts instead of the constructor's defaults. configured copies the inherited map
 * into a mutable ArrayListMultimap and picks one fallback UUID. It then calls
 * replaceConfiguredModifier once per attribute, which uses matches to tell untouched defaults
 * apart from modifiers that differ.
 */
package com.renvivel.goeticlegacy.common.item.armor;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

final class NihilArmorAttributeModifiers {

    private NihilArmorAttributeModifiers() {
    }

    static Multimap<Attribute, AttributeModifier> configured(
            Multimap<Attribute, AttributeModifier> inheritedModifiers,
            Multimap<Attribute, AttributeModifier> constructorDefaults,
            UUID fallbackId,
            Attribute armorAttribute,
            Attribute toughnessAttribute,
            Attribute knockbackResistanceAttribute,
            int armor,
            float toughness,
            double knockbackResistance) {
        // The inherited map is copied so it is never edited, and the result is frozen again with
        // ImmutableMultimap.copyOf.
        ArrayListMultimap<Attribute, AttributeModifier> multimap = ArrayListMultimap.create(inheritedModifiers);
        AttributeModifier baseArmor = constructorDefaults.get(armorAttribute).stream().findFirst().orElse(null);
        // The first default armor modifier's UUID becomes the fallback for all three attributes,
        // so toughness or knockback without a default of its own still gets that id.
        UUID slotFallbackId = baseArmor == null ? fallbackId : baseArmor.m_22209_();

        replaceConfiguredModifier(
                multimap,
                constructorDefaults,
                armorAttribute,
                slotFallbackId,
                "Armor modifier",
                armor,
                true);
        replaceConfiguredModifier(
                multimap,
                constructorDefaults,
                toughnessAttribute,
                slotFallbackId,
                "Armor toughness",
                toughness,
                true);
        replaceConfiguredModifier(
                multimap,
                constructorDefaults,
                knockbackResistanceAttribute,
                slotFallbackId,
                "Armor knockback resistance",
                knockbackResistance,
                knockbackResistance > 0.0);

        return ImmutableMultimap.copyOf(multimap);
    }

    private static void replaceConfiguredModifier(
            Multimap<Attribute, AttributeModifier> values,
            Multimap<Attribute, AttributeModifier> constructorDefaults,
            Attribute attribute,
            UUID fallbackId,
            String fallbackName,
            double amount,
            boolean enabled) {
        AttributeModifier original = constructorDefaults.get(attribute).stream().findFirst().orElse(null);
        UUID id = original == null ? fallbackId : original.m_22209_();
        // values.get returns a live view, so removeIf and add below write straight into the
        // multimap.
        Collection<AttributeModifier> modifiers = values.get(attribute);

        if (original != null) {
            // Only a modifier equal to the default in all four fields is removed. For example, a
            // default armor of 3 is replaced by a configured 5, but an inherited armor of 4 with
            // the same id stays and blocks the add.
            modifiers.removeIf(modifier -> matches(modifier, original));
        }
        // Keep an existing modifier with the same id instead of adding a duplicate.
        if (modifiers.stream().anyMatch(modifier -> modifier.m_22209_().equals(id))) {
            return;
        }
        if (enabled) {
            String name = original == null ? fallbackName : original.m_22214_();
            AttributeModifier.Operation operation = original == null ? AttributeModifier.Operation.ADDITION : original.m_22217_();
            modifiers.add(new AttributeModifier(id, name, amount, operation));
        }
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
     */
    private static boolean matches(AttributeModifier left, AttributeModifier right) {
        return left.m_22209_().equals(right.m_22209_())
                && left.m_22214_().equals(right.m_22214_())
                && Double.compare(left.m_22218_(), right.m_22218_()) == 0
                && left.m_22217_() == right.m_22217_();
    }
}
