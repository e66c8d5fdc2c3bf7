/*
 * Holds an entity's registry key plus four base attribute values. sample builds it from a live
 * entity, read builds it from a soul tag, and payload writes it back. Both entry points pass
 * through valid, so any snapshot they return has a registered source of at most 256 characters,
 * four finite non-negative values and at least one positive value. The ratio helpers turn stored
 * values into the bonuses LanternSoulGenericEffects applies.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/** Base attribute snapshot of a captured entity, stored in the lantern soul tag. */
public record LanternSoulGenericSnapshot(ResourceLocation source, double health, double damage, double armor, double toughness) {
    public static Optional<LanternSoulGenericSnapshot> sample(LivingEntity victim) {
        var source = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        var snapshot = new LanternSoulGenericSnapshot(source, base(victim, Attributes.f_22276_),
                base(victim, Attributes.f_22281_), base(victim, Attributes.f_22284_), base(victim, Attributes.f_22285_));
        return snapshot.valid() ? Optional.of(snapshot) : Optional.empty();
    }
    private static double base(LivingEntity victim, Attribute attribute) {
        // An attribute the entity lacks contributes 0 instead of failing.
        AttributeInstance instance = victim.m_21051_(attribute); return instance == null ? 0.0 : instance.m_22115_();
    }
    private boolean valid() {
        // An all-zero snapshot is rejected, so an entity with none of the four attributes cannot
        // be captured. NaN, infinite or negative values and unregistered types are rejected too.
        return source != null && source.toString().length() <= 256 && ForgeRegistries.ENTITY_TYPES.containsKey(source)
                && finite(health) && finite(damage) && finite(armor) && finite(toughness)
                && (health > 0 || damage > 0 || armor > 0 || toughness > 0);
    }
    private static boolean finite(double value) { return Double.isFinite(value) && value >= 0.0; }

    public static Optional<LanternSoulGenericSnapshot> read(@Nullable CompoundTag soul) {
        // Source must be a string tag (type 8) of at most 256 characters, and Attributes must be a
        // compound (type 10).
        if (soul == null || !soul.m_128425_("Source", 8) || soul.m_128461_("Source").length() > 256
                || !soul.m_128425_("Attributes", 10)) return Optional.empty();
        var values = soul.m_128469_("Attributes");
        // The compound must hold exactly 3 or 4 keys. MaxHealth, AttackDamage and Armor must be
        // doubles (type 6), and ArmorToughness is an optional double. A three-key tag with some
        // other extra name fails, because one required key is then missing. A three-key tag reads
        // toughness as 0.
        if (values.m_128431_().size() != 3 && values.m_128431_().size() != 4
                || (values.m_128431_().size() == 4 && !values.m_128425_("ArmorToughness", 6))
                || (values.m_128441_("ArmorToughness") && !values.m_128425_("ArmorToughness", 6))
                || !values.m_128425_("MaxHealth", 6)
                || !values.m_128425_("AttackDamage", 6) || !values.m_128425_("Armor", 6)) return Optional.empty();
        // If parsing the source yields null, valid rejects the snapshot.
        var snapshot = new LanternSoulGenericSnapshot(ResourceLocation.m_135820_(soul.m_128461_("Source")),
                values.m_128459_("MaxHealth"), values.m_128459_("AttackDamage"), values.m_128459_("Armor"),
                values.m_128459_("ArmorToughness"));
        return snapshot.valid() ? Optional.of(snapshot) : Optional.empty();
    }
    /**
     * Example: stored health 20 gives 1.0 uncorrected or 2.0 corrected. Combat values are scaled
     * by a quarter, or by a half when corrected.
     */
    public static double healthRatio(boolean corrected) { return corrected ? 0.10 : 0.05; }
    public static double combatRatio(boolean corrected) { return corrected ? 0.50 : 0.25; }

    /**
     * Always writes ArmorToughness as well, so a tag it writes has four attribute keys and passes
     * read's count check.
     */
    public CompoundTag payload() {
        var soul = LanternSoulData.payload(LanternSoulKind.GENERIC);
        soul.m_128359_("Source", source.toString());
        var values = new CompoundTag();
        values.m_128347_("MaxHealth", health); values.m_128347_("AttackDamage", damage);
        values.m_128347_("Armor", armor); values.m_128347_("ArmorToughness", toughness); soul.m_128365_("Attributes", values);
        return soul;
    }
}
