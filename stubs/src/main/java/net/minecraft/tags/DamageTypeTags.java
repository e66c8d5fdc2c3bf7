// Stand-in for net.minecraft.tags.DamageTypeTags (host/library type; only what the mod uses).
// Tag keys the mod names, with the game's ids (the stand-in's vanilla data, data/minecraft/tags/damage_type, fills
// them), except f_268413_, which keeps a stand-in id made from its field name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268413_ = create("f_268413_");
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    public static final TagKey<DamageType> f_268437_ = create("bypasses_effects");
    public static final TagKey<DamageType> f_268490_ = create("bypasses_armor");
    public static final TagKey<DamageType> f_268524_ = create("is_projectile");
    public static final TagKey<DamageType> f_268630_ = create("bypasses_resistance");
    public static final TagKey<DamageType> f_268718_ = create("no_anger");
    public static final TagKey<DamageType> f_268731_ = create("witch_resistant_to");
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
    public static final TagKey<DamageType> f_268745_ = create("is_fire");
    public static final TagKey<DamageType> f_273918_ = create("bypasses_cooldown");
    public static final TagKey<DamageType> f_276146_ = create("bypasses_shield");
    public static final TagKey<DamageType> BYPASSES_ENCHANTMENTS = create("bypasses_enchantments");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }
}
