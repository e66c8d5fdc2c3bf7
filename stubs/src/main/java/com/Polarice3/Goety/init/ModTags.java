// Stand-in for the Goety mod's com.Polarice3.Goety.init.ModTags (other mod; only what this add-on uses).
package com.Polarice3.Goety.init;

import com.Polarice3.Goety.Goety;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;

public class ModTags {
    public static class EntityTypes {
        public static final TagKey<EntityType<?>> ABYSS_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "abyss_heal"));
        public static final TagKey<EntityType<?>> FROST_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "frost_heal"));
        public static final TagKey<EntityType<?>> GEO_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "geo_heal"));
        public static final TagKey<EntityType<?>> NECRO_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "necro_heal"));
        public static final TagKey<EntityType<?>> NETHER_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "nether_heal"));
        public static final TagKey<EntityType<?>> NO_HEAL_SERVANTS = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "no_heal_servants"));
        public static final TagKey<EntityType<?>> STORM_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "storm_heal"));
        public static final TagKey<EntityType<?>> WILD_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "wild_heal"));
        public static final TagKey<EntityType<?>> WIND_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "wind_heal"));
        public static final TagKey<EntityType<?>> VOID_HEAL = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(Goety.MOD_ID, "void_heal"));
    }

    public static class DamageTypes {
        public static final TagKey<DamageType> HELLFIRE = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(Goety.MOD_ID, "hellfire"));
    }
}
