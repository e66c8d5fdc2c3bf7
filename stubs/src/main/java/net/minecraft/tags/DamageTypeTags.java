// Stand-in for net.minecraft.tags.DamageTypeTags (host/library type; only what the mod uses).
// Tag keys the mod names; the ids of SRG-named fields are stand-in ids made from the field names, except the
// tags that the stand-in's vanilla data fills (data/minecraft/tags/damage_type), which have the game's ids.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268413_ = create("f_268413_");
    public static final TagKey<DamageType> f_268415_ = create("f_268415_");
    public static final TagKey<DamageType> f_268437_ = create("f_268437_");
    public static final TagKey<DamageType> f_268490_ = create("bypasses_armor");
    public static final TagKey<DamageType> f_268524_ = create("f_268524_");
    public static final TagKey<DamageType> f_268630_ = create("f_268630_");
    public static final TagKey<DamageType> f_268718_ = create("f_268718_");
    public static final TagKey<DamageType> f_268731_ = create("witch_resistant_to");
    public static final TagKey<DamageType> f_268738_ = create("f_268738_");
    public static final TagKey<DamageType> f_268745_ = create("f_268745_");
    public static final TagKey<DamageType> f_273918_ = create("f_273918_");
    public static final TagKey<DamageType> f_276146_ = create("bypasses_shield");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }
}
