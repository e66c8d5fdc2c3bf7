/*
 * Samples four attribute values from an entity, or reads them back from a soul tag, and writes
 * them as a GENERIC soul payload. sample and read both return empty unless valid accepts the
 * result. For each attribute, terminal computes the value on a detached copy, so the live entity
 * is not changed. The two ratio helpers choose config values by the correction flag.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.Config;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Attribute profile of a sampled entity, leaving out modifiers that come from its equipment and
 * active effects.
 */
public record LanternSoulGenericSnapshot(
        ResourceLocation source,
        double health,
        double damage,
        double armor,
        double toughness
) {
    /**
     * The four attributes map in order to health, damage, armor and toughness.
     */
    public static Optional<LanternSoulGenericSnapshot> sample(LivingEntity victim) {
        var source = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        var snapshot = new LanternSoulGenericSnapshot(source,
                terminal(victim, Attributes.f_22276_),
                terminal(victim, Attributes.f_22281_),
                terminal(victim, Attributes.f_22284_),
                terminal(victim, Attributes.f_22285_));
        return snapshot.valid() ? Optional.of(snapshot) : Optional.empty();
    }

    private static double terminal(LivingEntity victim, Attribute attribute) {
        var instance = victim.m_21051_(attribute);
        if (instance == null) return 0.0D;
        Set<UUID> excluded = new HashSet<>();
        for (var slot : EquipmentSlot.values()) {
            // Collects the modifiers that the item in each slot declares for this attribute.
            for (var modifier : victim.m_6844_(slot).m_41638_(slot).get(attribute)) {
                excludeMatching(instance, modifier, modifier.m_22218_(), excluded);
            }
        }
        for (var effect : victim.m_21220_()) {
            var definition = effect.m_19544_();
            var modifier = definition.m_19485_().get(attribute);
            if (modifier == null) continue;
            // The expected amount of an effect modifier comes from m_7048_ with the effect's
            // m_19564_, so it matches what the effect would have applied at that level.
            excludeMatching(instance, modifier, definition.m_7048_(effect.m_19564_(), modifier), excluded);
        }
        // The copy has a no-op callback and starts from the live instance's m_22115_. It receives
        // only modifiers that are not excluded, so m_22135_ is computed on it without touching the
        // entity.
        var copy = new AttributeInstance(attribute, ignored -> {});
        copy.m_22100_(instance.m_22115_());
        for (var modifier : instance.m_22122_()) {
            if (!excluded.contains(modifier.m_22209_())) copy.m_22118_(modifier);
        }
        return copy.m_22135_();
    }

    private static void excludeMatching(AttributeInstance instance, AttributeModifier declared, double amount,
                                        Set<UUID> excluded) {
        var actual = instance.m_22111_(declared.m_22209_());
        // Excludes only an exact match on UUID, operation and amount; a modifier that shares the
        // UUID but differs in either of the others stays in the result.
        if (actual != null && actual.m_22217_() == declared.m_22217_()
                && Double.compare(actual.m_22218_(), amount) == 0) excluded.add(actual.m_22209_());
    }

    private boolean valid() {
        // Requires all four values to be finite and non-negative, with at least one above zero, so
        // an all-zero profile is rejected.
        return source != null && source.toString().length() <= 256
                && ForgeRegistries.ENTITY_TYPES.containsKey(source)
                && finite(health) && finite(damage) && finite(armor) && finite(toughness)
                && (health > 0.0D || damage > 0.0D || armor > 0.0D || toughness > 0.0D);
    }

    private static boolean finite(double value) {
        return Double.isFinite(value) && value >= 0.0D;
    }

    public static Optional<LanternSoulGenericSnapshot> read(@Nullable CompoundTag soul) {
        // The Source length is checked here and again in valid, after parsing.
        if (soul == null || !soul.m_128425_("Source", Tag.TAG_STRING)
                || soul.m_128461_("Source").length() > 256 || !soul.m_128425_("Attributes", Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        var tag = soul.m_128469_("Attributes");
        // Three-value payloads have no toughness entry, which then reads as zero.
        if ((tag.m_128431_().size() != 3 && tag.m_128431_().size() != 4)
                || (tag.m_128431_().size() == 4 && !tag.m_128425_("ArmorToughness", Tag.TAG_DOUBLE))
                || (tag.m_128441_("ArmorToughness") && !tag.m_128425_("ArmorToughness", Tag.TAG_DOUBLE))
                || !tag.m_128425_("MaxHealth", Tag.TAG_DOUBLE)
                || !tag.m_128425_("AttackDamage", Tag.TAG_DOUBLE)
                || !tag.m_128425_("Armor", Tag.TAG_DOUBLE)) return Optional.empty();
        // A missing ArmorToughness reads as 0 here. valid then requires the parsed source to be
        // non-null and a registered entity type.
        var snapshot = new LanternSoulGenericSnapshot(ResourceLocation.m_135820_(soul.m_128461_("Source")),
                tag.m_128459_("MaxHealth"), tag.m_128459_("AttackDamage"),
                tag.m_128459_("Armor"), tag.m_128459_("ArmorToughness"));
        return snapshot.valid() ? Optional.of(snapshot) : Optional.empty();
    }

    public static double healthRatio(boolean corrected) {
        return Config.read(corrected ? Config.LANTERN_SOULS.genericCorrectedHealthRatio
                : Config.LANTERN_SOULS.genericHealthRatio);
    }

    public static double combatRatio(boolean corrected) {
        return Config.read(corrected ? Config.LANTERN_SOULS.genericCorrectedCombatRatio
                : Config.LANTERN_SOULS.genericCombatRatio);
    }

    public CompoundTag payload() {
        // Always writes all four keys, which gives the four-entry form that read accepts.
        var soul = LanternSoulData.payload(LanternSoulKind.GENERIC);
        soul.m_128359_("Source", source.toString());
        var attributes = new CompoundTag();
        attributes.m_128347_("MaxHealth", health);
        attributes.m_128347_("AttackDamage", damage);
        attributes.m_128347_("Armor", armor);
        attributes.m_128347_("ArmorToughness", toughness);
        soul.m_128365_("Attributes", attributes);
        return soul;
    }
}
